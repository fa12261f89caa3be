/*
 * Receives each dispatched EventType, called on the main thread.
 */
package com.belberix.days.core.event;

public interface Listener {
    void onEvent(EventType eventType);
}
