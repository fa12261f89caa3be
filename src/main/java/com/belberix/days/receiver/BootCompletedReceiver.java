/*
 * When its broadcast arrives, reads the saved alarm ringtone time, splits it into hour and minute
 * and schedules the daily alarm at that time, opening and closing an analytics session around the
 * work.
 */
package com.belberix.days.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belberix.days.util.AppHelper;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 监听:开机启动广播接收者
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MobclickAgent.onResume(context);
        int[] time = DateUtils.parseHourMinute(PreferenceUtils.getAlarmRingtoneTime());
        int hour = time[0];
        int minute = time[1];
        AppHelper.scheduleDailyAlarm(context, hour, minute);
        MobclickAgent.onPause(context);
    }
}
