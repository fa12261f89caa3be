/*
 * Walks through a first app start. It resets state, reruns the Application's onCreate and checks
 * the daily reminder alarm. It then lets the launcher hand off to the list activity, shows the
 * list and checks its rows. The zh-rCN qualifier loads the Chinese resources, and native graphics
 * make the drawn window a real rendering.
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belberix.days.AppTestState;
import com.belberix.days.DaysApplication;
import com.belberix.days.R;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way Android does: the Application, then the launcher, then the main looper
 * past the splash. Prints the rows the list shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN")
public class AppStartTest {

    @Test
    public void firstStartSchedulesTheReminderAndOpensTheList() throws Exception {
        AppTestState.reset();
        // A new install: the Application starts with no stored settings.
        RuntimeEnvironment.getApplication().onCreate();
        AlarmManager alarmManager = (AlarmManager) DaysApplication.appContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        long nineToday = DateUtils.getTimeOfDayMillis(9, 0);
        // The first alarm falls at 9:00 today, or at 9:00 tomorrow once 9:00 has passed. For
        // example, after a start at 10:00 the expected value is nineToday plus one day.
        long expected = System.currentTimeMillis() > nineToday ? nineToday + AlarmManager.INTERVAL_DAY : nineToday;
        // Allows up to an hour either way between the computed time and the alarm's trigger time.
        assertEquals(expected, alarm.triggerAtTime, 3600_000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("com.belberix.days.action.NOTIFICATION", shadowOf(alarm.operation).getSavedIntent().getAction());
        // After onCreate, the flag for the automatic alarm set-up reads as done.
        assertTrue(PreferenceUtils.isFirstEnableAutoAlarmDone());

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Two seconds of looper time let the splash's delayed step run. By then the launcher has
        // started the list and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DaysListActivity.class.getName(), next.getComponent().getClassName());

        // The launcher's own intent is passed on. visible() attaches the window so that the rows
        // lay out and the decor can be drawn.
        DaysListActivity list = Robolectric.buildActivity(DaysListActivity.class, next).setup().visible().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.days_rv);
        // Idling runs the posted work, so the rows are in place before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The two rows are the events that a reset database starts with.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println(text(row, R.id.event_title_tv) + "  " + text(row, R.id.event_days_tv) + " "
                    + text(row, R.id.event_days_text_tv) + "  " + text(row, R.id.event_end_date_tv));
        }

        View decor = list.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size. ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screenshot.getAbsolutePath());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
