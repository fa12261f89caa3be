package com.belberix.days.ui;

import android.os.Bundle;

import com.belberix.days.core.event.EventBus;
import com.belberix.days.core.event.EventType;
import com.belberix.days.core.event.Listener;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for screens that react to EventBus events; subclasses list the watched types in
 * getEventTypes and receive them in onEventChanged.
 */
public abstract class ObserverActivity extends BaseDaysActivity {
	/**
	 * The observer used by this activity.
	 */
	private Listener observer = new ObserverBridge(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 注册观察者.
		for (EventType eventType : getEventTypes()) {
			EventBus eventBus = EventBus.getInstance();
			if (observer == null) {
				throw new NullPointerException("observer == null");
			}
			// Locked on the bus instance so concurrent registrations don't race on the shared
			// lists. A type's list is created on first use, and the observer is added at most once
			// per type.
			synchronized (eventBus) {
				List<Listener> listeners = EventBus.listeners.get(eventType);
				if (listeners == null) {
					listeners = new ArrayList<>();
					EventBus.listeners.put(eventType, listeners);
				}
				if (!listeners.contains(observer)) {
					listeners.add(observer);
				}
			}
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// 反注册观察者.
		for (EventType eventType : getEventTypes()) {
			// Only the types returned now are unregistered, so getEventTypes must return the same
			// types here as in onCreate.
			EventBus.getInstance().unregister(eventType, observer);
		}
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * This method is invoked whenever a event gets dispatched. You have to
	 * override this method in your subclass implementation to take action in
	 * response of the data change.
	 * 
	 * @param eventType
	 *            The {@link EventType} of the event
	 */
	protected abstract void onEventChanged(EventType eventType);

	/**
	 * In this method, you have to define a array of {@link EventType}s which
	 * you want to watch.
	 * 
	 * @return A array of {@link EventType}s
	 * @see {@link EventType}
	 */
	protected abstract EventType[] getEventTypes();
}
