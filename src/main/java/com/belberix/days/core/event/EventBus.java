/*
 * Delivers event types to listener lists held in a shared static map keyed by type. dispatch posts
 * one DispatchTask per listener to a main-looper Handler, so listeners run later on the main
 * thread in list order and never inside the dispatch call; unregister removes a listener from its
 * type's list.
 */
package com.belberix.days.core.event;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventBus {

    public static final Map<EventType, List<Listener>> listeners = Collections.synchronizedMap(new HashMap<EventType, List<Listener>>());
    private static final EventBus instance = new EventBus();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    boolean dispatching = false;

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public final synchronized void unregister(EventType eventType, Listener listener) {
        List<Listener> listeners = EventBus.listeners.get(eventType);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public final void dispatch(EventType eventType) {
        List<Listener> listeners = EventBus.listeners.get(eventType);
        // A type with no list is ignored.
        if (listeners != null) {
            for (Listener listener : listeners) {
                mainHandler.post(new DispatchTask(this, listener, eventType));
            }
        }
    }
}
