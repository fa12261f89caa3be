/*
 * Listener registered on the event bus that passes each event type straight to its owning
 * activity's onEventChanged.
 */
package com.belberix.days.ui;

import com.belberix.days.core.event.EventType;
import com.belberix.days.core.event.Listener;

/**
 * ObserverBridge links the eventBus and the ObserverActivity.
 * 
 */
final class ObserverBridge implements Listener {

	final ObserverActivity observerOwner;

	ObserverBridge(ObserverActivity host) {

		observerOwner = host;

	}

	@Override
	public final void onEvent(EventType eventType) {

		observerOwner.onEventChanged(eventType);

	}

}
