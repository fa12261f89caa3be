/*
 * Stores user settings, widget choices and cloud-disk tokens as typed getter/setter pairs over one
 * private SharedPreferences file named "PreferenceUtils". BackupUtils looks for that name as a
 * prefix, so renaming the file drops the settings from backups. The file is opened when the class
 * first loads, using DaysApplication.appContext, which must already be set. Setters use apply(),
 * which updates the values in memory at once and writes them to disk in the background.
 */
package com.belberix.days.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.text.TextUtils;

import com.belberix.days.DaysApplication;
import com.belberix.days.R;

public final class PreferenceUtils {

    private static final SharedPreferences prefs = DaysApplication.appContext.getSharedPreferences("PreferenceUtils",
            Context.MODE_PRIVATE);

    public static boolean isFirstEnableAutoAlarmDone(){
        // This stays false until markFirstEnableAutoAlarmDone runs, which DaysApplication calls
        // after scheduling the first alarm.
        return prefs.getBoolean("first_enable_auto_alarm",false);
    }
    public static void markFirstEnableAutoAlarmDone(){
        Editor e=prefs.edit();
        e.putBoolean("first_enable_auto_alarm", true);
        e.apply();
    }

    public static int getVersionCode(){
        return prefs.getInt("version_code", 0);
    }
    public static void setVersionCode(int versionCode){
        Editor e = prefs.edit();
        e.putInt("version_code", versionCode);
        e.apply();
    }

    public static int getSortBy(){
        return prefs.getInt("sort_by",0);
    }
    public static void setSortBy(int sort){
        Editor e=prefs.edit();
        e.putInt("sort_by",sort);
        e.apply();
    }

    public static String getAlarmRingtoneTime(){
        // DaysApplication splits this value with DateUtils.parseHourMinute, so stored values must
        // keep the hour:minute form of the default.
        return prefs.getString("alarm_ringtone_time","09:00");
    }
    public static void setAlarmRingtoneTime(String hourMinute){
        Editor e=prefs.edit();
        e.putString("alarm_ringtone_time",hourMinute);
        e.apply();
    }

    public static String getNotificationRingtoneName(){
        // The default is read from string resources on every call, so it follows the current
        // configuration's language.
        return prefs.getString("notification_ringtone_name", DaysApplication.appContext.getString(R.string.silent));
    }
    public static void setNotificationRingtoneName(String ringtoneName){
        Editor e=prefs.edit();
        e.putString("notification_ringtone_name",ringtoneName);
        e.apply();
    }

    public static String getNotificationRingtoneUri(){
        return prefs.getString("notification_ringtone_uri", "");
    }
    public static void setNotificationRingtoneUri(String ringtoneUri){
        Editor e=prefs.edit();
        e.putString("notification_ringtone_uri", ringtoneUri);
        e.apply();
    }

    public static boolean isNotificationVibrate(){
        return prefs.getBoolean("notification_vibrate",true);
    }
    public static void setNotificationVibrate(boolean vibrate){
        Editor e=prefs.edit();
        e.putBoolean("notification_vibrate",vibrate);
        e.apply();
    }

    public static int getNotificationPreReminderDay(){
        return prefs.getInt("notification_pre_reminder_day", 1);
    }
    public static void setNotificationPreReminderDay(int t){
        Editor e=prefs.edit();
        e.putInt("notification_pre_reminder_day", t);
        e.apply();
    }

    public static int getAppWidgetEventId(int appWidgetId){
        // There is one key for each widget id, for example "appwidget_event_id_7". It returns 0
        // when nothing is stored for that widget.
        return prefs.getInt("appwidget_event_id_" + appWidgetId, 0);
    }
    public static void setAppWidgetEventId(int appWidgetId, int eventId){
        Editor e=prefs.edit();
        e.putInt("appwidget_event_id_" + appWidgetId, eventId);
        e.apply();
    }

    public static String getTheme(){
        String s=prefs.getString("theme","");
        // An empty stored value reads as "bg1", so setTheme("") resets to the default background.
        // ThemeResolver relies on this after a custom image goes missing.
        return TextUtils.isEmpty(s) ? "bg1" : s;
    }
    public static void setTheme(String theme){
        Editor e=prefs.edit();
        e.putString("theme",theme);
        e.apply();
    }

    public static String getAppTheme(){
        String s=prefs.getString("app_theme","");
        // ThemeResolver.getThemeStyle looks this name up as a style and falls back to its own
        // default when no style matches.
        return TextUtils.isEmpty(s) ? "Theme.Days.Light.Green" : s;
    }
    public static void setAppTheme(String theme){
        Editor e=prefs.edit();
        e.putString("app_theme", theme);
        e.apply();
    }

    public static void setSinaVdiskAccessToken(String accessToken){
    	Editor e=prefs.edit();
        e.putString("sina_vdisk_access_token",accessToken);
        e.apply();
    }
    public static String getSinaVdiskAccessToken(){
        // The token getters return an empty string when nothing has been stored. The expiry getter
        // returns 0.
        return prefs.getString("sina_vdisk_access_token", "");
    }

    public static void setSinaVdiskRefreshToken(String refreshToken){
    	Editor e=prefs.edit();
        e.putString("sina_vdisk_refresh_token",refreshToken);
        e.apply();
    }
    public static String getSinaVdiskRefreshToken(){
        return prefs.getString("sina_vdisk_refresh_token", "");
    }

    public static void setSinaVdiskExpiresIn(long expiresIn){
    	Editor e=prefs.edit();
        e.putLong("sina_vdisk_expires_in",expiresIn);
        e.apply();
    }
    public static long getSinaVdiskExpiresIn(){
        return prefs.getLong("sina_vdisk_expires_in", 0);
    }

    public static void setWidgetBgColor(int c){
        Editor e=prefs.edit();
        e.putInt("widget_bg_color",c);
        e.apply();
    }
    public static int getWidgetBgColor(){
        // The default is ARGB 0x66888888: alpha 0x66, which is 102 of 255 or about 40% opaque,
        // over mid-grey 0x888888.
        return prefs.getInt("widget_bg_color", 0x66888888);
    }

    public static void setWidgetTextColor(int c){
        Editor e=prefs.edit();
        e.putInt("widget_text_color",c);
        e.apply();
    }
    public static int getWidgetTextColor(){
        return prefs.getInt("widget_text_color", Color.WHITE);
    }
}
