/*
 * Sets up process-wide state at start: it stores the application context in a static field that
 * other helpers read. It turns off automatic activity-duration tracking in the analytics library,
 * schedules the daily reminder alarm on the first run only, and sends a widget update broadcast on
 * every start.
 */
package com.belberix.days;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belberix.days.util.AppHelper;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

public class DaysApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before PreferenceUtils is first touched, because that class reads this
        // context in a static field when it loads.
        appContext = this.getApplicationContext();

        MobclickAgent.openActivityDurationTrack(false);

        if (!PreferenceUtils.isFirstEnableAutoAlarmDone()){
            int[] hourMinute = DateUtils.parseHourMinute(PreferenceUtils.getAlarmRingtoneTime());
            // With the default "09:00" this schedules an alarm at 09:00 each day. The flag set
            // next stops later starts from scheduling it again.
            AppHelper.scheduleDailyAlarm(appContext, hourMinute[0], hourMinute[1]);
            PreferenceUtils.markFirstEnableAutoAlarmDone();
        }
        // This is sent on every process start, so receivers of the widget update action refresh.
        Intent intent = new Intent("com.belberix.days.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        appContext = null;
    }
}
