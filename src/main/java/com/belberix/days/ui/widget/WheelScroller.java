package com.belberix.days.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * Drives a wheel's motion after the finger: a fling keeps scrolling through flinger, and once the
 * motion ends the wheel is justified onto the nearest item.
 */
public class WheelScroller {

	/**
	 * Receives the scroll steps and the start and end of a scroll.
	 */
	public interface WheelScrollListener {
		void scrollBy(int distance);

		void onStarted();

		/**
		 * Called when the motion stops; may start a scroll that settles the wheel on an item.
		 */
		void onJustify();

		void onFinished();
	}

	private static final int FRAME_DELAY = 10;
	private static final int JUSTIFY_DURATION = 200;

	Scroller flinger;
	Context context;
	float startY;
	WheelScrollListener scrollHandler;
	GestureDetector gestureDetector;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int lastY;
	private boolean started;

	/**
	 * One animation frame: hands the flinger's progress on as a scroll, then goes on or justifies.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			Scroller flinger = WheelScroller.this.flinger;
			flinger.computeScrollOffset();
			int y = flinger.getCurrY();
			int delta = y - WheelScroller.this.lastY;
			WheelScroller.this.lastY = y;
			if (delta != 0) {
				WheelScroller.this.scrollHandler.scrollBy(delta);
			}
			if (flinger.isFinished()) {
				WheelScroller.this.justify();
			} else {
				WheelScroller.this.handler.postDelayed(this, FRAME_DELAY);
			}
		}
	};

	public WheelScroller(final Context context, final WheelScrollListener listener) {
		this.context = context;
		this.scrollHandler = listener;
		this.flinger = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				WheelScroller.this.lastY = 0;
				WheelScroller.this.flinger.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				WheelScroller.this.animate();
				return true;
			}
		});
		this.gestureDetector.setIsLongpressEnabled(false);
	}

	/**
	 * A finger went down: stops any running motion.
	 */
	public void startTouch() {
		this.handler.removeCallbacks(this.step);
	}

	/**
	 * The finger moved: the scroll starts, once per gesture.
	 */
	public void beginMove() {
		if (!this.started) {
			this.started = true;
			this.scrollHandler.onStarted();
		}
	}

	/**
	 * The finger went up without a fling: the wheel settles on an item.
	 */
	public void endTouch() {
		if (this.flinger.isFinished()) {
			this.justify();
		}
	}

	/**
	 * Scrolls the wheel by distance pixels over the justify time.
	 */
	void scroll(final int distance) {
		this.lastY = 0;
		this.flinger.startScroll(0, 0, 0, distance, JUSTIFY_DURATION);
		this.animate();
	}

	private void animate() {
		this.handler.removeCallbacks(this.step);
		this.handler.post(this.step);
	}

	private void justify() {
		this.scrollHandler.onJustify();
		if (this.flinger.isFinished()) {
			this.started = false;
			this.scrollHandler.onFinished();
		}
	}
}
