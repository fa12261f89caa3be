/*
 * Shows a month calendar grid inside a ViewFlipper and lets the user move between months with
 * arrow buttons, horizontal flings or a button that returns to today. Each move builds a fresh
 * GridView and gives it a new CalendarAdapter made from today's date plus the month offset. The
 * grid is added to the flipper, animated into view, and the previous grid is removed, so the
 * flipper holds one grid once the switch ends. The title is read back from the adapter's showYear
 * and showMonth after each switch. Touches on the grid reach the gesture detector through
 * GridTouchListener, so the detector must exist before the first grid is built.
 */
package com.belberix.days.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.privetro.calendar.CalendarAdapter;
import com.belberix.days.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CalendarFragment extends Fragment implements View.OnClickListener {

	/**
	 * Months away from today. It is static, so it is shared by every instance and survives the
	 * fragment being recreated while the process lives.
	 */
	private static int yearOffset = 0;
	private static int monthOffset = 0;

	/**
	 * Package-visible so GridTouchListener can feed it touch events; it stays null until
	 * onActivityCreated.
	 */
	GestureDetector gestureDetector = null;
	private CalendarAdapter adapter = null;
	private ViewFlipper flipper = null;
	private GridView gridView = null;

	/**
	 * 当前年.
	 */
	private int currentYear = 0;

	/**
	 * 当前月.
	 */
	private int currentMonth = 0;

	/**
	 * 当前日期.
	 */
	private int currentDay = 0;
	private FloatingActionButton todayButton;

	private String todayText = "";

	private int currentPosition = 0;

	private Activity activity;
	private TextView monthTitle;
	private ImageView nextMonthButton;
	private ImageView prevMonthButton;

	public CalendarFragment() {
		// Get current date.
		final Date todayDate = new Date();
		// The unpadded pattern gives month and day without leading zeros. Splitting on the dash
		// yields year, month (1-12) and day, which stay fixed for the fragment while monthOffset
		// moves the view.
		todayText = new SimpleDateFormat("yyyy-M-d").format(todayDate);
		currentYear = Integer.parseInt(todayText.split("-")[0]);
		currentMonth = Integer.parseInt(todayText.split("-")[1]);
		currentDay = Integer.parseInt(todayText.split("-")[2]);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		activity = getActivity();

		nextMonthButton = (ImageView) activity.findViewById(R.id.next_month_iv);
		prevMonthButton = (ImageView) activity.findViewById(R.id.prev_month_iv);
		monthTitle = (TextView) activity.findViewById(R.id.current_month_iv);
		todayButton = (FloatingActionButton) activity.findViewById(R.id.today_fab);

		// 设置相关监听器.
		prevMonthButton.setOnClickListener(this);
		nextMonthButton.setOnClickListener(this);
		todayButton.setOnClickListener(this);

		gestureDetector = new GestureDetector(activity, new SwipeGestureListener());

		flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
		// Clearing first leaves the new grid as the flipper's only child.
		flipper.removeAllViews();
		// Uses the stored static offset, so a recreated fragment reopens on the month last shown.
		adapter = new CalendarAdapter(activity, monthOffset, currentYear, currentMonth, currentDay);

		// rebuildGrid assigns the new grid to gridView, so it must run before setAdapter and
		// addView below.
		rebuildGrid();
		gridView.setAdapter(adapter);
		flipper.addView(gridView, 0);
		updateMonthTitle(monthTitle);

	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart("CalendarFragment");

	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("CalendarFragment");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.calendar_fragment, container, false);

	}

	/**
	 * Show next month.
	 */
	private void showNextMonth(final int currentPosition) {

		rebuildGrid();

		// Incremented after rebuildGrid but before the adapter is built, so the adapter sees the
		// new offset; for example, offset 0 becomes 1, one month after today.
		monthOffset++;
		adapter = new CalendarAdapter(activity, monthOffset, currentYear, currentMonth, currentDay);

		gridView.setAdapter(adapter);
		updateMonthTitle(monthTitle);

		// With currentPosition 0 the new grid goes in at index 1, after the shown grid, so
		// showNext moves to it and removeViewAt(0) drops the old one.
		flipper.addView(gridView, currentPosition + 1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);

	}

	/**
	 * Show previous month.
	 */
	private void showPreviousMonth(final int currentPosition) {

		rebuildGrid();

		// Decremented so the adapter shows one month earlier. The new grid still sits after the
		// old one, and showPrevious wraps round to it because the flipper has two children.
		monthOffset--;
		adapter = new CalendarAdapter(activity, monthOffset, currentYear, currentMonth, currentDay);

		gridView.setAdapter(adapter);
		updateMonthTitle(monthTitle);

		flipper.addView(gridView, currentPosition + 1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_right_out));
		flipper.showPrevious();
		flipper.removeViewAt(0);

	}

	private void updateMonthTitle(final TextView monthTitle) {

		StringBuffer textDate = new StringBuffer();
		// The title follows the adapter's own showYear and showMonth, read after the adapter is
		// built, not the raw offset.
		textDate.append(adapter.showYear).append("年").append(adapter.showMonth).append("月\t");
		monthTitle.setText(textDate);

	}

	/**
	 * Build grid view.
	 * 
	 */
	private void rebuildGrid() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		// Each call makes a new seven-column grid with its own touch listener; the caller sets the
		// adapter and adds it to the flipper.
		gridView = new GridView(activity);
		gridView.setNumColumns(7);
		gridView.setColumnWidth(40);

		if (displayWidth == 720 && displayHeight == 1280) {

			gridView.setColumnWidth(40);

		}

		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去除默认选中效果.
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnTouchListener(new GridTouchListener(this));
		gridView.setLayoutParams(params);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.prev_month_iv:
				showPreviousMonth(currentPosition);
				break;
			case R.id.next_month_iv:
				showNextMonth(currentPosition);
				break;
			case R.id.today_fab:
				// Acts only when another month is shown. It resets the offset to 0 and slides
				// today's month in with the left-push animation whatever the direction.
				if (monthOffset != 0) {
					rebuildGrid();
					monthOffset = 0;
					adapter = new CalendarAdapter(activity, monthOffset, currentYear, currentMonth, currentDay);

					gridView.setAdapter(adapter);
					updateMonthTitle(monthTitle);

					flipper.addView(gridView, currentPosition + 1);
					flipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_in));
					flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_left_out));
					flipper.showNext();
					flipper.removeViewAt(0);
				}

				break;
		}

	}

	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean fling = false;

			// Only horizontal distance counts. A start x of 500 and end x of 300 gives 200 > 120
			// pixels, a leftward swipe, which shows the next month; moves under 120 either way are
			// ignored and return false.
			if (e1.getX() - e2.getX() > 120) {

				// 当前位置+1.
				showNextMonth(0);
				fling = true;

			} else if (e1.getX() - e2.getX() < -120) {

				// 当前位置-1.
				showPreviousMonth(0);
				fling = true;

			}

			// Returning true tells the detector the fling was consumed.
			return fling;

		}

	}

}
