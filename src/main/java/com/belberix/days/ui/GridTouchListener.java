/*
 * Forwards every touch on a calendar grid to the fragment's gesture detector, whose return value
 * decides whether the touch is consumed.
 */
package com.belberix.days.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for {@link android.widget.GridView}.
 * 
 */
final class GridTouchListener implements View.OnTouchListener {

	final CalendarFragment fragment;

	GridTouchListener(CalendarFragment host) {

		this.fragment = host;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// 将动作识别给 gestureDetector.
		return fragment.gestureDetector.onTouchEvent(event);

	}

}
