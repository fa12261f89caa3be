/*
 * Robolectric tests for the local backup page opened from settings. They back up through its
 * button and restore or delete through a row's dialog, then compare the stored events, the list
 * rows and the files in BackupUtils.BACKUP_DIR. Each action waits until the latest progress dialog
 * closes and then idles, so the list reload finishes before rows() reads it. SEEDED holds the two
 * event titles present after AppTestState.reset(), in the order listEvents returns them.
 */
package com.belberix.days.ui.backup;

import static com.belberix.days.ui.SettingsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.DaysFragmentActivity;
import com.belberix.days.ui.DaysListActivity;
import com.belberix.days.ui.SettingsTest;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.BackupUtils;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    /**
     * The year 2000 makes this name sort older than any backup made during the test.
     */
    private static final String OLD = "backup_2000-01-01-09.kbf";
    private static final List<String> SEEDED = List.of("新年", "开始记录日子");

    private DaysFragmentActivity activity;
    private DaysEventService service;

    @Before
    public void setUp() {
        AppTestState.reset();
        PreferenceUtils.setVersionCode(AppHelper.getVersionCode());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = ServiceManager.getInstance().getDaysEventService();
    }

    @Test
    public void backupWritesAZipOfTheDataAndListsItNewestFirst() throws Exception {
        // A non-.kbf file in the folder is not listed.
        files(OLD, "notes.txt");
        open();
        assertEquals(List.of(OLD), rows());
        // The hour key is read before and after the backup, because the task may cross an hour
        // boundary. The name must match one of the two.
        String hour = DateUtils.getCurrentHourKey();
        backUp();
        assertEquals("备份成功", ShadowToast.getTextOfLatestToast());
        String name = rows().get(0);
        assertTrue(name, List.of("backup_" + hour + ".kbf", "backup_" + DateUtils.getCurrentHourKey() + ".kbf").contains(name));
        // The new backup is listed above the older one, so rows run newest first.
        assertEquals(List.of(name, OLD), rows());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(BackupUtils.BACKUP_DIR, name))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        entries.sort(null);
        // A backup is a zip with exactly two entries, the events database and the preferences
        // file, sorted here by name.
        assertEquals(List.of("databases/DaysMatter", "shared_prefs/PreferenceUtils.xml"), entries);
    }

    @Test
    public void emptyFolderShowsTheEmptyViewAndUnmountedStorageWritesNothing() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup_empty_tv).getVisibility());
        // With no backups, the list itself is hidden and only the empty view shows.
        assertEquals(View.GONE, activity.findViewById(R.id.backup_lv).getVisibility());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.backup_btn).performClick();
        AppTestState.idle();
        assertEquals("SD卡不可用", ShadowToast.getTextOfLatestToast());
        // Unmounted storage gives a toast and leaves the backup folder empty.
        assertEquals(0, new File(BackupUtils.BACKUP_DIR).list().length);
    }

    @Test
    public void restoreBringsTheBackedUpEventsBack() {
        // The list activity is started first so it can be checked after each restore.
        DaysListActivity list = Robolectric.buildActivity(DaysListActivity.class).setup().get();
        open();
        backUp();
        // As if made an hour earlier.
        assertTrue(new File(BackupUtils.BACKUP_DIR, rows().get(0)).renameTo(new File(BackupUtils.BACKUP_DIR, OLD)));
        addEvent("kept");
        backUp();
        // Index 1 is the first seeded event, which leaves the two titles asserted next.
        service.deleteEvent(service.listEvents(-1, 0).get(1).id);
        assertEquals(List.of("kept", "开始记录日子"), stored());
        // Row 1 is OLD, taken before "kept" was added, so restoring it brings back exactly the
        // seeded events.
        choose(1, 0);
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        assertEquals(SEEDED, stored());
        assertEquals(SEEDED, titles(list));

        // One insert each: the backup and the open database now differ in content only.
        addEvent("lost");
        // Row 0 is the second backup, which holds "kept". Restoring it drops "lost".
        choose(0, 0);
        assertEquals(List.of("kept", "新年", "开始记录日子"), stored());
        assertEquals(List.of("kept", "新年", "开始记录日子"), titles(list));
    }

    @Test
    public void aBrokenBackupFailsAndKeepsTheEvents() throws Exception {
        files(OLD);
        open();
        // OLD is an empty file, so restoring it fails and the seeded events stay.
        choose(0, 0);
        assertEquals("恢复失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(SEEDED, stored());
    }

    @Test
    public void deleteRemovesTheChosenBackup() throws Exception {
        files(OLD, "backup_2001-01-01-09.kbf");
        open();
        // Rows run newest first, so row 1 is OLD and deleting it leaves the 2001 file.
        choose(1, 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(BackupUtils.BACKUP_DIR, OLD).exists());
        assertEquals(List.of("backup_2001-01-01-09.kbf"), rows());
        choose(0, 1);
        assertEquals(List.of(), rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup_empty_tv).getVisibility());
    }

    /**
     * Creates empty files. They are listed by name but do not hold a valid backup.
     */
    private static void files(String... names) throws Exception {
        new File(BackupUtils.BACKUP_DIR).mkdirs();
        for (String name : names) {
            new File(BackupUtils.BACKUP_DIR, name).createNewFile();
        }
    }

    private void addEvent(String title) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        event.date = DateUtils.getTodayMillis();
        service.addEvent(event);
    }

    /**
     * Titles come back in the service's order, not sorted.
     */
    private List<String> stored() {
        return service.listEvents(-1, 0).stream().map(e -> e.title).collect(Collectors.toList());
    }

    private void backUp() {
        activity.findViewById(R.id.backup_btn).performClick();
        waitForTask();
    }

    /**
     * Taps a backup row, then restore (0) or delete (1).
     */
    private void choose(int row, int item) {
        ((ListView) activity.findViewById(R.id.backup_lv)).performItemClick(null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        waitForTask();
    }

    private void waitForTask() {
        Dialog progress = ShadowDialog.getLatestDialog();
        AppTestState.idleUntil(() -> !progress.isShowing());
        // The extra idle lets the list reload posted after the dialog closes run before rows() is
        // read.
        AppTestState.idle();
    }

    private List<String> rows() {
        ListView rows = (ListView) activity.findViewById(R.id.backup_lv);
        List<String> names = new ArrayList<>();
        // This expects the adapter to be set, which open() has done by the time rows() is called.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(rows.getAdapter().getItem(i).toString());
        }
        return names;
    }

    /**
     * Opens the settings page, then its local backup entry.
     */
    private void open() {
        activity = AppTestState.openSettingsEntry("local_backup_pref_key");
    }
}
