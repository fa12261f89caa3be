/*
 * Exercises DaysListActivity: list order under both sort settings, deleting from the long-press
 * dialog, the version dialog, menu and row navigation, and reloading when EventBus events arrive.
 * Events are written through the DaysEventService from ServiceManager and read back both from the
 * service and from the RecyclerView. Rows are read by forcing a measure and layout and then taking
 * the holder views. After a reset, two events titled "新年" and "开始记录日子" are already stored, as the
 * assertions show. AppTestState.idle() follows each action that posts work, so the list has
 * reloaded before it is read.
 */
package com.belberix.days.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.event.EventBus;
import com.belberix.days.core.event.EventType;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaysListTest {

    private DaysEventService service;

    @Before
    public void setUp() {
        AppTestState.reset();
        // The version dialog has its own test; the others start with this version confirmed.
        PreferenceUtils.setVersionCode(AppHelper.getVersionCode());
        // The same service instance the activity uses; listEvents(-1, 0) reads back everything
        // stored.
        service = ServiceManager.getInstance().getDaysEventService();
    }

    @Test
    public void listShowsTheSeededEventsInTheStoredOrder() {
        // One event 10 days in the past and one 400 days ahead, added after the seeded ones.
        addEvent("past", DateUtils.getTodayMillis() - 10 * DAY);
        addEvent("far", DateUtils.getTodayMillis() + 400 * DAY);
        DaysListActivity activity = open();
        List<String> rows = titles(activity);
        // 0: newest first.
        assertEquals(List.of("far", "past", "新年", "开始记录日子"), rows);
        // Row 2 is the seeded "新年". Its days count and date text must match what the service
        // computes for it.
        View newYear = row(activity, 2);
        DaysEvent seeded = service.listEvents(-1, 0).get(2);
        assertEquals("" + seeded.days, text(newYear, R.id.event_days_tv));
        assertEquals(seeded.dateText, text(newYear, R.id.event_end_date_tv));
        // Its date text starts with a 1 January date in yyyy-MM-dd form.
        assertTrue(seeded.dateText.matches("\\d{4}-01-01 .*"));

        // 1: unexpired before expired, each nearest first.
        PreferenceUtils.setSortBy(1);
        // Storing the preference alone does not resort the open list. The SORT_UPDATE dispatch
        // plus idle makes it reload.
        EventBus.getInstance().dispatch(EventType.SORT_UPDATE);
        AppTestState.idle();
        // "新年" comes first because the next 1 January is at most 366 days away, nearer than "far"
        // at 400. After it come the expired "past" and then "开始记录日子".
        assertEquals(List.of("新年", "far", "past", "开始记录日子"), titles(activity));
    }

    @Test
    public void longPressDeletesTheEventAndCancelKeepsIt() {
        DaysListActivity activity = open();
        // Row 0 is "新年", because only the seeded events are stored.
        row(activity, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog and leaves both seeded events stored.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestState.idle();
        assertEquals(2, service.listEvents(-1, 0).size());

        row(activity, 0).performLongClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item of the dialog's list deletes the event.
        dialog.getListView().performItemClick(null, 0, 0);
        AppTestState.idle();
        assertEquals(List.of("开始记录日子"), titles(activity));
        assertEquals(1, service.listEvents(-1, 0).size());
    }

    @Test
    public void versionDialogShowsUntilConfirmed() {
        // A stored version code of 0 makes the activity show the version dialog when it opens.
        PreferenceUtils.setVersionCode(0);
        open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the dialog. The stored code stays 0, so the next open
        // shows it again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestState.idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, PreferenceUtils.getVersionCode());

        open();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button stores the app's current version code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestState.idle();
        assertEquals(AppHelper.getVersionCode(), PreferenceUtils.getVersionCode());

        // Clearing the dialog record makes getLatestDialog return null unless this open shows a
        // new dialog.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuAndRowsReachTheOtherScreens() {
        DaysListActivity activity = open();
        // Menu item id 1 opens the add form. Ids 2 to 6 open DaysFragmentActivity pages, named in
        // the order of the pages array.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(AddOrEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String[] pages = {"settings", "theme", "wallpaper", "widget", "calendar_fragment"};
        for (int i = 0; i < pages.length; i++) {
            activity.onOptionsItemSelected(new RoboMenuItem(2 + i));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(DaysFragmentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(pages[i], intent.getStringExtra("fragment"));
        }

        // A row tap opens ViewDayActivity. The row's event is passed as a Parcelable under this
        // extra key.
        row(activity, 0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewDayActivity.class.getName(), view.getComponent().getClassName());
        DaysEvent event = view.getParcelableExtra("two_component_pass_data_parcelable");
        assertEquals("新年", event.title);
    }

    @Test
    public void listReloadsOnBusEventsAndRecreatesOnThemeSwitch() {
        DaysListActivity activity = open();
        // Starts at the two seeded events.
        int expected = 2;
        for (EventType type : new EventType[]{EventType.ADD_EVNET, EventType.UPDATE_EVNET, EventType.DELETE_EVNET,
                EventType.SORT_UPDATE, EventType.DATA_RECOVER}) {
            // The quiet insert leaves the shown count unchanged until the matching bus event is
            // dispatched. Each of the five types must then trigger a reload.
            addEventQuietly(type.name());
            assertEquals(expected, titles(activity).size());
            EventBus.getInstance().dispatch(type);
            AppTestState.idle();
            assertEquals(type.name(), ++expected, titles(activity).size());
        }

        // A theme switch must recreate the activity, which destroys the open instance.
        EventBus.getInstance().dispatch(EventType.SWITCH_THEME);
        AppTestState.idle();
        assertTrue(activity.isDestroyed());
    }

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private void addEvent(String title, long date) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        event.date = date;
        service.addEvent(event);
    }

    /**
     * Inserts a row without posting a bus event, as another process or a restore would.
     */
    private void addEventQuietly(String title) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("title", title);
        values.put("date", DateUtils.getTodayMillis());
        // Writes straight to the "days_event" table through the service's dao, bypassing addEvent.
        service.dao.insert("days_event", values);
    }

    private DaysListActivity open() {
        DaysListActivity activity = Robolectric.buildActivity(DaysListActivity.class).setup().visible().get();
        // Idles once so work posted during startup, such as the list load or the version dialog,
        // has run before the test reads anything.
        AppTestState.idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.days_rv);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // An exact 480 x 1600 measure and layout makes the RecyclerView bind holders. Only
        // positions laid out within that height have a holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter; each title is read from a bound row view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(row(activity, i), R.id.event_title_tv));
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
