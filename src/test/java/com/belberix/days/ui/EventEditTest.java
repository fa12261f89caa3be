/*
 * Exercises adding, editing, viewing and deleting events across DaysListActivity,
 * AddOrEditActivity and ViewDayActivity. Screens are chained by start(), which takes the intent
 * the previous activity launched and builds the target activity from it, extras included. Text
 * fields are set directly, dates go through the picker dialog's WheelViews, and save() presses
 * menu item 2 and waits for a new toast. The list and page fields hold the current test's screens,
 * so openPage() or an explicit build must run before row() or assertPage(). Stored dates are
 * compared as local-midnight millis from millis().
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.widget.WheelView;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventEditTest {

    /**
     * Captured once per test instance. Every expected day count and date is derived from it.
     */
    private final LocalDate today = LocalDate.now();
    private DaysEventService service;
    private DaysListActivity list;
    private ViewDayActivity page;

    @Before
    public void setUp() {
        AppTestState.reset();
        service = ServiceManager.getInstance().getDaysEventService();
    }

    @Test
    public void addSavesTheFormAndTheListShowsIt() {
        // A pinned event stored beforehand shows that saving a new pinned event clears the old
        // pin.
        DaysEvent pinned = add("pinned", today, 1);
        pinned.top = 1;
        service.updateEvent(pinned, false);
        list = Robolectric.buildActivity(DaysListActivity.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(1));
        AddOrEditActivity form = start(list, AddOrEditActivity.class);
        // Saving with an empty title shows the error toast and keeps the form open. Nothing is
        // added, so the count stays at the two seeded events plus "pinned".
        save(form);
        assertEquals(form.getString(R.string.title_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(3, service.listEvents(-1, 0).size());

        LocalDate date = today.plusDays(10);
        set(form, R.id.event_title_et, "exam");
        // Not Chinese: no solar/lunar switch.
        assertEquals(View.GONE, pickDate(form, false, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()));
        // Category entry 1, then the pin toggle, then repeat entry 3. These show up as category 1,
        // top 1 and repeatType 3 below.
        choose(form, R.id.event_category_rl, 1);
        form.findViewById(R.id.event_top_rl).performClick();
        choose(form, R.id.event_repeat_type_rl, 3);
        set(form, R.id.event_memo_et, "room 5");
        save(form);
        assertEquals(form.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        DaysEvent saved = find("exam");
        assertEquals(millis(date), saved.date);
        // calendar 1 records the solar pick; the lunar test below stores 0.
        assertEquals(List.of(1, 1, 1, 3, "room 5"), List.of(saved.calendar, saved.category, saved.top, saved.repeatType, saved.memo));
        // The earlier pinned event has lost its pin.
        assertEquals(0, find("pinned").top);
        // The new pinned event is row 0 and counts 10 days.
        assertRow("exam", 10);

        // Left untouched, the date is today at midnight, as the picker's dates are.
        list.onOptionsItemSelected(new RoboMenuItem(1));
        form = start(list, AddOrEditActivity.class);
        set(form, R.id.event_title_et, "today");
        save(form);
        // An untouched date is saved as today's local midnight.
        assertEquals(millis(today), find("today").date);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void lunarPickIsSavedAsLunarWithItsSolarDay() {
        AddOrEditActivity form = Robolectric.buildActivity(AddOrEditActivity.class).setup().get();
        set(form, R.id.event_title_et, "生日");
        // 2023's month rows: 正月, 二月, 闰二月, ...; 闰二月十五 is 2023-04-05.
        assertEquals(View.VISIBLE, pickDate(form, true, 2023, 2, 15));
        // The form shows the lunar date as text after the pick.
        assertEquals("农历二零二三年闰二月十五", text(form, R.id.event_date_tv));
        save(form);
        DaysEvent saved = find("生日");
        // A lunar pick is stored with calendar 0, and its date as the matching solar day.
        assertEquals(0, saved.calendar);
        assertEquals(millis(LocalDate.of(2023, 4, 5)), saved.date);
    }

    @Test
    public void aTapOnARowOpensTheEventPage() {
        // A lunar event in the past, added before the solar "trip" five days ahead, so "trip" is
        // row 0 and this event is row 1.
        add("节日", LocalDate.of(2023, 4, 5), 0);
        openPage("trip");
        // A solar event's page date starts with the ISO date and a space.
        assertPage("trip", 5, today.plusDays(5) + " ");
        row(1).performClick();
        page = start(list, ViewDayActivity.class);
        // For a past date the page shows the days since it, positive. A lunar event's page shows
        // its lunar date text.
        assertPage("节日", today.toEpochDay() - LocalDate.of(2023, 4, 5).toEpochDay(), "农历二零二三年闰二月十五");
    }

    @Test
    public void aYearlyLunarEventsPageNamesTheLunarDateItCountsTo() {
        // 农历2020年八月十五
        DaysEvent midAutumn = add("中秋", LocalDate.of(2020, 10, 1), 0);
        // Repeat type 3 makes the event yearly.
        midAutumn.repeatType = 3;
        service.updateEvent(midAutumn, false);
        list = Robolectric.buildActivity(DaysListActivity.class).setup().get();
        row(0).performClick();
        page = start(list, ViewDayActivity.class);

        int year = today.getYear() - 1;
        // Finds the first lunar year whose 八月十五 falls on or after today, starting one year back.
        // With today at 10 January 2025, 2024's falls on 17 September 2024, which is past, so the
        // loop stops at 2025's, 6 October 2025.
        while (solar(Lunar.fromYmd(year, 8, 15).getSolar()).isBefore(today)) {
            year++;
        }
        StringBuilder lunarYear = new StringBuilder();
        // Spells each digit of the year with the numeral at that index, so 2025 becomes 二零二五.
        for (char digit : String.valueOf(year).toCharArray()) {
            lunarYear.append("零一二三四五六七八九".charAt(digit - '0'));
        }
        // Days from today to that date, the count the page should show.
        long days = solar(Lunar.fromYmd(year, 8, 15).getSolar()).toEpochDay() - today.toEpochDay();
        assertPage("中秋", days, "农历" + lunarYear + "年八月十五");
    }

    @Test
    public void editFromTheEventPageUpdatesThePageAndTheList() {
        AddOrEditActivity form = openForm();
        assertEquals("trip", text(form, R.id.event_title_et));
        LocalDate date = today.plusDays(40);
        set(form, R.id.event_title_et, "long trip");
        // Moves the date 40 days ahead.
        pickDate(form, false, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Leaving for another app and coming back keeps the edits not yet saved.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start without a destroy, the path an activity takes when the user
        // returns to it.
        instrumentation.callActivityOnStop(form);
        instrumentation.callActivityOnRestart(form);
        instrumentation.callActivityOnStart(form);
        save(form);
        // Saving refreshes both the open page and the list.
        assertPage("long trip", 40, date + " ");
        assertRow("long trip", 40);
        // Still two seeded events plus "trip": the edit updated the stored event rather than
        // adding one.
        assertEquals(3, service.listEvents(-1, 0).size());
    }

    @Test
    public void deleteFromTheFormRemovesTheEventAndClosesItsPage() {
        AddOrEditActivity form = openForm();
        form.findViewById(R.id.event_delete_btn).performClick();
        // Waits for the form to finish, then idles for the rest of the posted work. By then the
        // event is gone, its page is finishing, and the list is back to the seeded two.
        AppTestState.idleUntil(form::isFinishing);
        AppTestState.idle();
        assertNull(find("trip"));
        assertTrue(page.isFinishing());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.days_rv)).getAdapter().getItemCount());
    }

    @Test
    public void dragAndFlingMoveTheWheel() {
        // visible() makes the picker's wheels get a real height, which the row math below needs.
        AddOrEditActivity form = Robolectric.buildActivity(AddOrEditActivity.class).setup().visible().get();
        form.findViewById(R.id.event_date_rl).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Idles so the dialog is laid out before the wheel's height is read.
        AppTestState.idle();
        WheelView years = (WheelView) picker.findViewById(R.id.year_wv);
        // Year row 100 is 2001, since row index is year - 1901.
        years.setCurrentItem(100);
        // A wheel shows 4.8 rows.
        int row = years.getHeight() * 5 / 24;

        // A slow drag up by 2.2 rows.
        touch(years, MotionEvent.ACTION_DOWN, 0, 100);
        // A drag of 2.2 rows spread over a full second is too slow to fling, so the wheel settles
        // on the nearest row: 100 + 2 = 102.
        touch(years, MotionEvent.ACTION_MOVE, 1000, 100 - row * 11 / 5);
        touch(years, MotionEvent.ACTION_UP, 2000, 100 - row * 11 / 5);
        // Advances the main looper by two seconds so the settle animation completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(102, years.getCurrentItem());

        // A quick flick of two rows flings on.
        touch(years, MotionEvent.ACTION_DOWN, 3000, 100);
        // The same kind of drag, two rows in 30 ms, is fast enough to fling. The wheel must end
        // more than three rows past 102.
        touch(years, MotionEvent.ACTION_MOVE, 3010, 100 - row);
        touch(years, MotionEvent.ACTION_MOVE, 3020, 100 - 2 * row);
        touch(years, MotionEvent.ACTION_UP, 3030, 100 - 2 * row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int flung = years.getCurrentItem();
        assertTrue("" + flung, flung > 105);
        picker.findViewById(R.id.ok_btn).performClick();
        // The chosen year in the form is 1901 plus the final row.
        assertTrue(text(form, R.id.event_date_tv).startsWith((1901 + flung) + "-"));
    }

    private static void touch(View view, int action, long time, int y) {
        // Down time and event time are the same; x stays at 20, so only y moves.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 20, y, 0));
    }

    private DaysEvent add(String title, LocalDate date, int calendar) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        event.date = millis(date);
        event.calendar = calendar;
        service.addEvent(event);
        // Returns the copy read back from the service, not the local object, so later updateEvent
        // calls work on the event as stored.
        return find(title);
    }

    private DaysEvent find(String title) {
        // The first stored event with that exact title, or null when none exists.
        return service.listEvents(-1, 0).stream().filter(e -> e.title.equals(title)).findFirst().orElse(null);
    }

    private static long millis(LocalDate date) {
        // Local midnight of the date, in the system time zone, as epoch millis.
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDate solar(Solar solar) {
        return LocalDate.of(solar.getYear(), solar.getMonth(), solar.getDay());
    }

    private void openPage(String title) {
        // The new solar event is row 0 because the list is newest first.
        add(title, today.plusDays(5), 1);
        list = Robolectric.buildActivity(DaysListActivity.class).setup().get();
        row(0).performClick();
        page = start(list, ViewDayActivity.class);
    }

    private AddOrEditActivity openForm() {
        openPage("trip");
        // On the event page, menu item 1 opens the edit form.
        page.onOptionsItemSelected(new RoboMenuItem(1));
        return start(page, AddOrEditActivity.class);
    }

    private static void save(AddOrEditActivity form) {
        AppTestState.useSandboxClassLoader(form);
        // Counts toasts before saving, then waits for a new one, then idles for any posted work
        // after it.
        int toasts = ShadowToast.shownToastCount();
        form.onOptionsItemSelected(new RoboMenuItem(2));
        AppTestState.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        AppTestState.idle();
    }

    /**
     * Returns the visibility of the dialog's solar/lunar switch.
     */
    private static int pickDate(Activity form, boolean lunar, int year, int monthRow, int day) {
        form.findViewById(R.id.event_date_rl).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        if (lunar) {
            // Switches to lunar before the wheels are set, so the rows below index lunar months
            // and days.
            picker.findViewById(R.id.lunar_rb).performClick();
        }
        ((WheelView) picker.findViewById(R.id.year_wv)).setCurrentItem(year - 1901);
        ((WheelView) picker.findViewById(R.id.month_wv)).setCurrentItem(monthRow);
        ((WheelView) picker.findViewById(R.id.day_wv)).setCurrentItem(day - 1);
        // The switch's visibility is read after OK, from the same dialog's views.
        picker.findViewById(R.id.ok_btn).performClick();
        return picker.findViewById(R.id.calendar_rg).getVisibility();
    }

    private static void choose(Activity form, int id, int which) {
        // Opens the field's choice dialog, then picks entry which by its list position.
        form.findViewById(id).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // Fails unless the last launched activity is of the expected class, then builds it from
        // that exact intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private View row(int position) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.days_rv);
        // A 1600 px square is enough for every row these tests read to get a holder.
        int size = View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY);
        rows.measure(size, size);
        rows.layout(0, 0, 1600, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertPage(String title, long days, String date) {
        assertEquals(title, text(page, R.id.view_title_tv));
        assertEquals("" + days, text(page, R.id.view_days_tv));
        // Only the start of the date text is checked.
        assertTrue(text(page, R.id.view_date_tv).startsWith(date));
    }

    private void assertRow(String title, int days) {
        assertEquals(title, text(row(0), R.id.event_title_tv));
        assertEquals("" + days, text(row(0), R.id.event_days_tv));
    }

    private static void set(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
