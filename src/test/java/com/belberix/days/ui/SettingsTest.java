/*
 * Drives SettingsFragment hosted in DaysFragmentActivity opened with the "settings" extra. open()
 * rebuilds the activity and fragment fields, so every test calls it before anything else. Rows are
 * tapped through the fragment's ListView by matching the Preference object (click, choose). Each
 * test then checks the value PreferenceUtils stores, the row summary, and the side effect: a
 * resorted open list, a scheduled alarm, the stored ringtone, or the backup page shown. nextAlarm
 * and titles are static helpers.
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.backup.LocalBackupFragment;
import com.belberix.days.ui.backup.VdiskBackupFragment;
import com.belberix.days.ui.backup.VdiskLoginFragment;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private DaysFragmentActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        AppTestState.reset();
        // Confirms the current version so the version dialog stays out of these tests.
        PreferenceUtils.setVersionCode(AppHelper.getVersionCode());
    }

    @Test
    public void sortOrderIsStoredShownAndResortsTheOpenList() {
        DaysEvent past = new DaysEvent();
        past.title = "past";
        // Ten days in the past, added after the seeded events.
        past.date = DateUtils.getTodayMillis() - 10 * AlarmManager.INTERVAL_DAY;
        ServiceManager.getInstance().getDaysEventService().addEvent(past);
        // The list is open before the setting changes, so the test sees an already shown list
        // resort itself.
        DaysListActivity list = Robolectric.buildActivity(DaysListActivity.class).setup().get();
        open();
        choose("sort_pref_key", 1);
        assertEquals(1, PreferenceUtils.getSortBy());
        assertEquals("按天数", pref("sort_pref_key").getSummary());
        // By days: the upcoming "新年" first, then the expired "past", then "开始记录日子".
        assertEquals(List.of("新年", "past", "开始记录日子"), titles(list));

        choose("sort_pref_key", 0);
        assertEquals(0, PreferenceUtils.getSortBy());
        assertEquals("按添加时间", pref("sort_pref_key").getSummary());
        // By time added: "past" was added last, so it comes first.
        assertEquals(List.of("past", "新年", "开始记录日子"), titles(list));
    }

    @Test
    public void reminderTimeIsStoredShownAndScheduled() {
        open();
        // The picker starts at 9:00. After each pick it must open at the time just stored.
        int[] shown = {9, 0};
        for (int[] time : new int[][]{{7, 5}, {13, 30}}) {
            click("reminder_time_pref_key");
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            assertEquals(shown[0] + ":" + shown[1], shadowOf(dialog).getHourOfDay() + ":" + shadowOf(dialog).getMinute());
            dialog.updateTime(time[0], time[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String text = String.format("%02d:%02d", time[0], time[1]);
            assertEquals(text, pref("reminder_time_pref_key").getSummary());
            assertEquals(text, PreferenceUtils.getAlarmRingtoneTime());
            ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            // Exactly one alarm stays scheduled; the second pick replaces the first.
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(nextAlarm(time[0], time[1]), alarms.peekNextScheduledAlarm().triggerAtTime);
            shown = time;
        }
    }

    @Test
    public void ringtonePickStoresItsNameAndUriSilentOrUnplayableStoreSilent() {
        open();
        click("reminder_ring_pref_key");
        // Tapping the ringtone row launches the platform ringtone picker.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, shadowOf(activity).getNextStartedActivity().getAction());
        // A ringtone the platform can play; it is named after its file.
        Uri bell = Uri.parse("file:///system/media/audio/ringtones/Bell.ogg");
        // Registers the file with ShadowMediaPlayer, 1000 ms long with no preparation delay, so it
        // counts as playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, bell), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertRingtone(bell, "Bell.ogg", bell.toString());

        // A cancelled pick leaves the stored ringtone unchanged.
        fragment.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("Bell.ogg", PreferenceUtils.getNotificationRingtoneName());
        // A null pick stores "静音" with an empty uri.
        assertRingtone(null, "静音", "");
        assertRingtone(bell, "Bell.ogg", bell.toString());
        // A content uri never registered with ShadowMediaPlayer is unplayable, so it also stores
        // "静音".
        assertRingtone(Uri.parse("content://media/internal/audio/media/99"), "静音", "");
    }

    @Test
    public void vibrateAndPreReminderDaysAreStoredAndShown() {
        open();
        // Defaults: vibration on, and a one-day pre-reminder.
        assertTrue(((SwitchPreference) pref("reminder_vibrate_pref_key")).isChecked());
        assertEquals("1天", pref("reminder_pre_day_pref_key").getSummary());
        click("reminder_vibrate_pref_key");
        assertFalse(PreferenceUtils.isNotificationVibrate());
        // Entry 4 stores 7 days.
        choose("reminder_pre_day_pref_key", 4);
        assertEquals(7, PreferenceUtils.getNotificationPreReminderDay());
        // Right after the pick the summary reads "7 天", with a space. After reopening it reads
        // "7天".
        assertEquals("7 天", pref("reminder_pre_day_pref_key").getSummary());

        open();
        // Reopening reads both stored values back.
        assertFalse(((SwitchPreference) pref("reminder_vibrate_pref_key")).isChecked());
        assertEquals("7天", pref("reminder_pre_day_pref_key").getSummary());
    }

    @Test
    public void backupEntriesOpenTheirPagesAndBackReturns() {
        open();
        click("local_backup_pref_key");
        assertTrue(page() instanceof LocalBackupFragment);
        assertEquals("本地备份与恢复", activity.getSupportActionBar().getTitle());
        back();

        click("vdisk_backup_pref_key");
        // With no tokens stored, the cloud backup row opens the login page.
        assertTrue(page() instanceof VdiskLoginFragment);
        assertEquals("云盘备份与恢复", activity.getSupportActionBar().getTitle());
        back();

        // With both tokens stored, the same row opens the backup page instead.
        PreferenceUtils.setSinaVdiskAccessToken("a");
        PreferenceUtils.setSinaVdiskRefreshToken("r");
        click("vdisk_backup_pref_key");
        assertTrue(page() instanceof VdiskBackupFragment);
        // It loads its list from a cloud disk that is not there.
        Dialog loading = ShadowDialog.getLatestDialog();
        // That page shows a loading dialog; the test waits until the failed load dismisses it
        // before going back.
        AppTestState.idleUntil(() -> !loading.isShowing());
        back();
    }

    private void assertRingtone(Uri picked, String name, String uri) {
        // Feeds the fragment the picker's result with request code 1, carrying the picked uri or
        // null.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(name, PreferenceUtils.getNotificationRingtoneName());
        assertEquals(uri, PreferenceUtils.getNotificationRingtoneUri());
        assertEquals(name, pref("reminder_ring_pref_key").getSummary());
    }

    private void back() {
        // Back pops the pushed page, restoring SettingsFragment and the "设置" title.
        activity.onBackPressed();
        AppTestState.idle();
        assertTrue(page() instanceof SettingsFragment);
        assertEquals("设置", activity.getSupportActionBar().getTitle());
    }

    private Object page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fl);
    }

    private void open() {
        activity = Robolectric.buildActivity(DaysFragmentActivity.class, new Intent().putExtra("fragment", "settings")).setup().get();
        AppTestState.useSandboxClassLoader(activity);
        fragment = (SettingsFragment) page();
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Finds the row whose adapter item is the same Preference instance and clicks it. A key
        // with no row fails the test.
        ListView rows = fragment.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == pref(key)) {
                rows.performItemClick(null, i, i);
                AppTestState.idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Taps a list preference's row, then an entry of its dialog.
     */
    private void choose(String key, int entry) {
        click(key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        // Idles so the chosen value is stored and applied before the test checks it.
        AppTestState.idle();
    }

    /**
     * The daily alarm's next time for hour:minute, as a user expects it.
     */
    public static long nextAlarm(int hour, int minute) {
        Calendar next = Calendar.getInstance();
        // Today's hour:minute, moved to tomorrow if already past. At 10:00, 07:05 gives tomorrow
        // 07:05 and 13:30 gives today 13:30.
        next.setTimeInMillis(DateUtils.getTimeOfDayMillis(hour, minute));
        if (next.getTimeInMillis() < System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * The titles the open list holds, in its order.
     */
    public static List<String> titles(DaysListActivity list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.days_rv);
        // Reads the adapter's events field directly, so no measure or layout is needed.
        return ((EventListAdapter) rows.getAdapter()).events.stream().map(e -> e.title).collect(Collectors.toList());
    }
}
