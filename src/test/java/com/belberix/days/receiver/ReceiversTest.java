/*
 * Exercises the app's broadcast receivers under Robolectric. The reminder broadcast posts a
 * notification for each event inside the reminder window, the boot broadcast sets the repeating
 * daily alarm again from the stored time, and the push callbacks run without throwing. setUp
 * clears app state and the seeded events. addEvent stores events dated relative to today, and
 * remind() fires the reminder and waits for its notifications.
 */
package com.belberix.days.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belberix.days.AppTestState;
import com.belberix.days.DaysApplication;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.DaysListActivity;
import com.belberix.days.ui.SettingsTest;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Context context;
    private DaysEventService service;

    @Before
    public void setUp() {
        AppTestState.reset();
        context = DaysApplication.appContext;
        service = ServiceManager.getInstance().getDaysEventService();
        // The seeded events' next dates depend on today.
        for (DaysEvent seeded : service.listEvents(-1, 0)) {
            // Removing every listed event leaves only what each test adds, so the notification
            // counts do not depend on today's date.
            service.deleteEvent(seeded.id);
        }
    }

    @Test
    public void dailyReminderNotifiesAnEventDueWithinTheWindow() {
        // addEvent returns the id of the first listed event just after adding it. Each
        // notification is then looked up under its event's id.
        int due = addEvent("明天", 1, 0);
        addEvent("later", 2, 0);
        addEvent("past", -3, 0);

        ShadowNotificationManager notifications = remind();
        // With the stored settings cleared, only tomorrow's event falls in the window. The events
        // two days ahead and three days past post nothing.
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(due);
        assertEquals("倒数日", n.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("距离明天还有1天", n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(DaysListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Vibration is on when the settings are cleared. The next test turns it off and expects no
        // pattern.
        assertArrayEquals(new long[]{100, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000}, n.vibrate);
    }

    @Test
    public void windowTakesTodayRepeatsAndThePreReminderDays() {
        // Three pre-reminder days stretch the window from today to three days ahead. The event
        // four days on stays out, which is why three notifications are expected.
        PreferenceUtils.setNotificationPreReminderDay(3);
        PreferenceUtils.setNotificationVibrate(false);
        // The weekly one from six days ago comes again tomorrow.
        List<Integer> due = List.of(addEvent("today", 0, 0), addEvent("in 3 days", 3, 0), addEvent("weekly", -6, 1));
        addEvent("in 4 days", 4, 0);

        ShadowNotificationManager notifications = remind();
        assertEquals(3, notifications.size());
        for (int id : due) {
            // With vibration off in the preferences, each posted notification carries no vibrate
            // pattern.
            assertNull(notifications.getNotification(id).vibrate);
        }
    }

    @Test
    public void bootSetsTheDailyAlarmAgainFromTheStoredTime() {
        // The boot receiver reads this stored time back, and SettingsTest.nextAlarm(6, 30) gives
        // the trigger time it should produce.
        PreferenceUtils.setAlarmRingtoneTime("06:30");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper delivers the broadcast before the alarms are read.
        AppTestState.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // There should be exactly one alarm. It repeats daily and fires the same NOTIFICATION
        // action that remind() sends by hand.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SettingsTest.nextAlarm(6, 30), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("com.belberix.days.action.NOTIFICATION", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void pushCallbacksRun() throws Exception {
        // getReceiverInfo throws when the receiver is not declared, which fails the test.
        context.getPackageManager().getReceiverInfo(new ComponentName(context, DaysPushMessageReceiver.class), 0);
        DaysPushMessageReceiver receiver = new DaysPushMessageReceiver();
        // The callbacks are called directly with plain values, and the test passes as long as none
        // of them throws.
        receiver.onBind(context, 0, "app", "user", "channel", "request");
        receiver.onUnbind(context, 0, "request");
        receiver.onMessage(context, "message", null);
        receiver.onNotificationArrived(context, "title", "description", null);
        receiver.onNotificationClicked(context, "title", "description", "{}");
        receiver.onSetTags(context, 0, List.of("a"), List.of(), "request");
        receiver.onDelTags(context, 1, List.of(), List.of("a"), "request");
        receiver.onListTags(context, 0, null, "request");
    }

    private int addEvent(String title, int days, int repeatType) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        // days whole-day intervals are added to today's millis from DateUtils, so a negative value
        // dates the event in the past.
        event.date = DateUtils.getTodayMillis() + days * AlarmManager.INTERVAL_DAY;
        event.repeatType = repeatType;
        service.addEvent(event);
        return service.listEvents(-1, 0).get(0).id;
    }

    /**
     * Sends the daily alarm's broadcast and waits for its notifications.
     */
    private ShadowNotificationManager remind() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        context.sendBroadcast(new Intent("com.belberix.days.action.NOTIFICATION"));
        // idleUntil keeps running the main looper until at least one notification is posted, and
        // fails with an AssertionError if none arrives within its tries.
        AppTestState.idleUntil(() -> notifications.size() > 0);
        return notifications;
    }
}
