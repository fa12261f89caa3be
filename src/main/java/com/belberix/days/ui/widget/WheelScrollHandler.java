package com.belberix.days.ui.widget;

/**
 * Applies a WheelScroller's motion to its wheel.
 */
class WheelScrollHandler implements WheelScroller.WheelScrollListener {

	/**
	 * Offsets this small are left for onFinished to clear.
	 */
	private static final int MIN_JUSTIFY_OFFSET = 1;

	private final WheelView wheel;

	WheelScrollHandler(final WheelView wheel) {
		this.wheel = wheel;
	}

	@Override
	public void scrollBy(final int distance) {
		WheelView.doScroll(this.wheel, distance);
	}

	@Override
	public void onStarted() {
		this.wheel.scrolling = true;
	}

	@Override
	public void onJustify() {
		if (Math.abs(this.wheel.scrollOffset) > MIN_JUSTIFY_OFFSET) {
			this.wheel.scroller.scroll(-this.wheel.scrollOffset);
		}
	}

	@Override
	public void onFinished() {
		this.wheel.scrolling = false;
		this.wheel.scrollOffset = 0;
		this.wheel.invalidate();
	}
}
