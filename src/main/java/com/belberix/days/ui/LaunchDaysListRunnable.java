/*
 * Opens the days list screen, then finishes the launcher so back does not return to it.
 */
package com.belberix.days.ui;

final class LaunchDaysListRunnable implements Runnable {

	final LauncherActivity activity;

	LaunchDaysListRunnable(LauncherActivity activity) {

		this.activity = activity;

	}

	@Override
	public void run() {

		activity.openActivity(DaysListActivity.class);
		activity.finish();

	}

}
