package com.belberix.days.ui;

import android.os.Bundle;
import android.os.Handler;

import com.belberix.days.R;

/**
 * The launcher screen. It shows the app name, then opens the event list and finishes.
 */
public class LauncherActivity extends BaseDaysActivity {

	private static final long LAUNCH_DELAY = 1500;

	@Override
	protected final int getLayoutResId() {
		return R.layout.launcher_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Handler().postDelayed(new LaunchDaysListRunnable(this), LAUNCH_DELAY);
	}
}
