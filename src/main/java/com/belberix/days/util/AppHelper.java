/*
 * Reads the installed package's version, checks the external storage state and sets the repeating
 * daily alarm. Version lookups go through the static application context, so they work only after
 * DaysApplication.onCreate has run.
 */
package com.belberix.days.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.belberix.days.DaysApplication;

import java.util.Calendar;

public final class AppHelper {

    public static String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        // A package with versionName 1.2 gives "V1.2". A package that is not found gives an empty
        // string.
        return packageInfo==null ? "" : "V" + packageInfo.versionName;
    }
    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo==null ? 0 : packageInfo.versionCode;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void scheduleDailyAlarm(Context context,int hour,int minute){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        long time = DateUtils.getTimeOfDayMillis(hour,minute);
        // When today's time has already passed, for example 09:00 asked for at 10:30, the first
        // alarm moves to the same time tomorrow. Adding a calendar day keeps the clock time,
        // rather than adding a fixed 24 hours.
        if (cal.getTimeInMillis() > time) {
            cal.setTimeInMillis(time);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            time = cal.getTimeInMillis();
        }

        Intent intent = new Intent("com.belberix.days.action.NOTIFICATION");
        // Request code 0 with the same action yields a matching PendingIntent on each call, so
        // AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY,pendingIntent);
    }

    private static PackageInfo getPackageInfo(){
        PackageManager packageManager = DaysApplication.appContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(DaysApplication.appContext.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }
}
