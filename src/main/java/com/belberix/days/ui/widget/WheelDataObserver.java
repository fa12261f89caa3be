package com.belberix.days.ui.widget;

import android.database.DataSetObserver;

/**
 * Rebuilds a wheel's rows when its adapter's data changes.
 */
class WheelDataObserver extends DataSetObserver {

	private final WheelView wheel;

	WheelDataObserver(final WheelView wheel) {
		this.wheel = wheel;
	}

	@Override
	public void onChanged() {
		this.wheel.rebuildItems(false);
	}
}
