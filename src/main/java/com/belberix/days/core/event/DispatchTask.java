/*
 * Holds one listener and event type, so the bus can post a single delivery to the main thread,
 * where run calls onEvent.
 */
package com.belberix.days.core.event;

//FileName: DispatchTask.java
//线程分发任务

final class DispatchTask implements Runnable {

    final EventBus bus;
    final Listener listener;
    final EventType event;

    DispatchTask(EventBus bus, Listener listener, EventType event) {
        this.bus = bus;
        this.listener = listener;
        this.event = event;
    }

    @Override
    public final void run() {
        listener.onEvent(event);
    }
}
