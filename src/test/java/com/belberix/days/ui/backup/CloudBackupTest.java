/*
 * Robolectric tests for the cloud-disk login page and backup page. They run against a local server
 * that Stub starts once for the whole class and that keeps its files under a temporary folder.
 * REMOTE is the folder where uploads land, so tests write into it or list it directly to arrange
 * and check the remote state. Login is driven by passing redirect URLs to the WebView's client.
 * Backup, restore and delete go through the page's button, list and dialog. Each background task
 * is awaited by watching the latest progress dialog close. setUp() resets app state, marks storage
 * mounted and removes REMOTE before each test.
 */
package com.belberix.days.ui.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belberix.days.AppTestState;
import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.DaysEventService;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.core.service.SettingService;
import com.belberix.days.stub.CloudDiskStubServer;
import com.belberix.days.token.CloudDiskClient;
import com.belberix.days.token.api.ApiConfig;
import com.belberix.days.ui.DaysFragmentActivity;
import com.belberix.days.ui.SettingsFragment;
import com.belberix.days.util.BackupUtils;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /** One stand-in on the port that the build reserves and hands to ApiConfig (pom.xml). */
    private static final class Stub {
        /**
         * Shared by every test and by restart(), so remote files outlive a server restart.
         */
        static final File FOLDER;
        static CloudDiskStubServer server;

        static {
            try {
                FOLDER = Files.createTempDirectory("cloud-disk").toFile();
                server = CloudDiskStubServer.start(URI.create(ApiConfig.API_SERVER).getPort(), FOLDER);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /** The server comes back on its port with a new token; the old one is refused. */
        static void restart() throws IOException {
            // The same port and folder are reused, so the page reaches the server again while
            // existing files stay in place.
            server = CloudDiskStubServer.start(server.getPort(), FOLDER);
        }
    }

    private static final File REMOTE = new File(Stub.FOLDER, "backup");
    /**
     * These names follow the backup_yyyy-MM-dd-HH.kbf pattern checked for uploads, and OLD sorts
     * before NEW.
     */
    private static final String OLD = "backup_2020-01-01-09.kbf";
    private static final String NEW = "backup_2021-05-06-10.kbf";

    @Before
    public void setUp() {
        AppTestState.reset();
        // Set again for each test because one test switches storage to removed part-way through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removing REMOTE gives each test a remote side with no backup folder at all.
        deleteTree(REMOTE);
    }

    @Test
    public void loginTradesTheCodeAndOpensTheBackupPage() {
        // A stored access token with no refresh token still sends the cloud entry to the login
        // page.
        PreferenceUtils.setSinaVdiskAccessToken("without a refresh token");
        DaysFragmentActivity activity = openCloudEntry();
        assertTrue(page(activity) instanceof VdiskLoginFragment);
        // The login URL carries the redirect address percent-encoded in its query.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl()
                .contains("redirect_uri=http%3A%2F%2Fwww.redirect.example%2F"));
        // A URL that is not the redirect address is left for the WebView to load, so the client
        // returns false.
        assertFalse(redirect(activity, "https://auth.example/next"));
        // The redirect carrying a valid code is consumed. The code exchange then runs in the
        // background until the bind toast shows.
        assertTrue(redirect(activity, "http://www.redirect.example/?code=" + Stub.server.getAuthCode() + "&state=1"));
        AppTestState.idleUntil(() -> ShadowToast.showedToast("绑定成功"));
        assertEquals(Stub.server.getAccessToken(), PreferenceUtils.getSinaVdiskAccessToken());
        assertFalse(PreferenceUtils.getSinaVdiskRefreshToken().isEmpty());
        // 86400 is the expiry that the local server returns with its token.
        assertEquals(86400, PreferenceUtils.getSinaVdiskExpiresIn());
        AppTestState.idle();
        assertTrue(page(activity) instanceof VdiskBackupFragment);
        // The page built before login lists and uploads with the new token.
        awaitTask();
        assertFalse(ShadowToast.showedToast("加载备份文件异常，请重试"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup_empty_tv).getVisibility());
        activity.findViewById(R.id.backup_btn).performClick();
        // Two waits are needed: one for the upload, then one for the list reload it triggers.
        awaitTask();
        assertEquals("备份成功", toast());
        awaitTask();
        assertEquals(1, REMOTE.list().length);
        assertEquals(List.of(REMOTE.list()[0]), rows(activity));
    }

    @Test
    public void loginWithoutAGoodCodeFailsAndCanBeTriedAgainOnTheSamePage() {
        DaysFragmentActivity activity = openCloudEntry();
        // An error redirect without a code fails the bind and returns to the settings page.
        redirect(activity, "http://www.redirect.example/?error=denied");
        AppTestState.idle();
        assertEquals("绑定失败，请重试", toast());
        assertTrue(page(activity) instanceof SettingsFragment);

        AppTestState.tapSettingsEntry(activity, "vdisk_backup_pref_key");
        // A code followed by "&" is parsed up to that character. The server rejects this code, so
        // the token stays empty.
        assertTrue(redirect(activity, "http://www.redirect.example/?code=stale&"));
        AppTestState.idleUntil(() -> ShadowToast.showedToast("登录授权失败，请重试"));
        assertTrue(page(activity) instanceof SettingsFragment);
        assertEquals("", PreferenceUtils.getSinaVdiskAccessToken());

        // The code may also come last, with nothing after it.
        AppTestState.tapSettingsEntry(activity, "vdisk_backup_pref_key");
        // Here the code is the last parameter, so it is read to the end of the URL.
        assertTrue(redirect(activity, "http://www.redirect.example/?state=1&code=" + Stub.server.getAuthCode()));
        AppTestState.idleUntil(() -> ShadowToast.showedToast("绑定成功"));
        AppTestState.idle();
        assertTrue(page(activity) instanceof VdiskBackupFragment);
        awaitTask();
    }

    @Test
    public void listShowsTheRemoteBackupsAndMakesTheFolderWhenMissing() throws IOException {
        storeTokens(Stub.server.getAccessToken());
        DaysFragmentActivity activity = openBackupPage();
        // Opening the page with no remote folder creates it.
        assertTrue(REMOTE.isDirectory());
        assertEquals(List.of(), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup_empty_tv).getVisibility());

        // Only .kbf files are listed. The text file and the directory whose name ends in .kbf are
        // both left out, and the backups appear in this order.
        remoteFile(OLD);
        remoteFile(NEW);
        remoteFile("notes.txt");
        new File(REMOTE, "old.kbf").mkdir();
        assertEquals(List.of(OLD, NEW), rows(openBackupPage()));
    }

    @Test
    public void backupUploadsALocalBackupAndListsIt() throws IOException {
        storeTokens(Stub.server.getAccessToken());
        DaysFragmentActivity activity = openBackupPage();
        // With storage removed, tapping backup gives a toast straight away and starts no task.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.backup_btn).performClick();
        assertEquals("SD卡不可用", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.backup_btn).performClick();
        awaitTask();
        assertEquals("备份成功", toast());
        awaitTask();

        String[] uploaded = REMOTE.list();
        assertEquals(1, uploaded.length);
        // An uploaded name has the form backup_yyyy-MM-dd-HH.kbf.
        assertTrue(uploaded[0].matches("backup_\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.kbf"));
        File local = new File(BackupUtils.BACKUP_DIR, uploaded[0]);
        // The upload is byte-for-byte the local backup with the same name.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(REMOTE, uploaded[0]).toPath()));
        assertEquals(List.of(uploaded[0]), rows(activity));
    }

    @Test
    public void restoreDownloadsTheChosenBackupAndRestoresIt() throws IOException {
        storeTokens(Stub.server.getAccessToken());
        DaysEventService service = ServiceManager.getInstance().getDaysEventService();
        addEvent(service, "backed up");
        List<String> backedUp = titles(service);
        // A real local backup is made while the first event exists and is copied into REMOTE. The
        // event added afterwards must disappear after the restore.
        File backup = new File(SettingService.createBackupPath());
        REMOTE.mkdirs();
        Files.copy(backup.toPath(), new File(REMOTE, backup.getName()).toPath());
        addEvent(service, "added later");

        DaysFragmentActivity activity = openBackupPage();
        choose(activity, 0, 0);
        awaitTask();
        assertEquals("恢复成功", toast());
        // titles() sorts, so the comparison ignores list order.
        assertEquals(backedUp, titles(service));
        // The downloaded copy is removed once the restore finishes.
        assertFalse(new File(CloudDiskClient.DOWNLOAD_DIR, backup.getName()).exists());
    }

    @Test
    public void deleteRemovesTheChosenBackupAndReloads() throws IOException {
        storeTokens(Stub.server.getAccessToken());
        remoteFile(OLD);
        remoteFile(NEW);
        DaysFragmentActivity activity = openBackupPage();
        // Row 0 is OLD. Item 1 in the dialog deletes it, then the list reloads.
        choose(activity, 0, 1);
        awaitTask();
        assertEquals("删除成功", toast());
        awaitTask();
        assertEquals(List.of(NEW), rows(activity));
        assertArrayEquals(new String[]{NEW}, REMOTE.list());
    }

    @Test
    public void refusedOrDownServerGivesTheFailureToasts() throws IOException {
        // A token the server refuses makes the listing come back empty and makes the backup fail.
        storeTokens("wrong");
        remoteFile(OLD);
        DaysFragmentActivity activity = openBackupPage();
        // A refused listing answers no metadata, which the page shows as an empty list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backup_empty_tv).getVisibility());
        activity.findViewById(R.id.backup_btn).performClick();
        awaitTask();
        assertEquals("备份失败，请重试", toast());

        // A page that listed; the server goes down, then comes back with a new token.
        storeTokens(Stub.server.getAccessToken());
        activity = openBackupPage();
        // From here the server is down. finally restarts it so later tests, which share the static
        // server, still reach it.
        Stub.server.stop();
        try {
            activity.findViewById(R.id.backup_btn).performClick();
            awaitTask();
            assertEquals("连接云盘失败，请检查网络后重试", toast());
            choose(activity, 0, 1);
            awaitTask();
            assertEquals("删除失败，请重试", toast());
            // Opening the page while the server is down gives the load error toast.
            openBackupPage();
            assertEquals("加载备份文件异常，请重试", toast());
        } finally {
            Stub.restart();
        }
        // After the restart the server issues a new token, so the page's stored token is refused
        // and the restore fails.
        choose(activity, 0, 0);
        awaitTask();
        assertEquals("恢复失败，请重试", toast());
        // Both the failed delete and the failed restore left the remote file in place.
        assertArrayEquals(new String[]{OLD}, REMOTE.list());
    }

    /** Opens the settings page and clicks the cloud entry. */
    private static DaysFragmentActivity openCloudEntry() {
        return AppTestState.openSettingsEntry("vdisk_backup_pref_key");
    }

    /** With tokens stored, the cloud entry opens the backup page; this waits for its list. */
    private static DaysFragmentActivity openBackupPage() {
        DaysFragmentActivity activity = openCloudEntry();
        assertTrue(page(activity) instanceof VdiskBackupFragment);
        awaitTask();
        return activity;
    }

    /** Waits until the task behind the latest progress dialog has finished. */
    private static void awaitTask() {
        // The dialog is captured before idling, because a dialog shown later would not be the one
        // this task closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        AppTestState.idleUntil(() -> !progress.isShowing());
    }

    /** Hands the URL to the login page's WebViewClient, as its WebView would. */
    private static boolean redirect(DaysFragmentActivity activity, String url) {
        WebView webView = (WebView) activity.findViewById(R.id.wv);
        // Returns true when the client consumed the URL itself.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Clicks the row, then the item of the restore/delete dialog. */
    private static void choose(DaysFragmentActivity activity, int row, int item) {
        ListView list = (ListView) activity.findViewById(R.id.backup_lv);
        // A row click opens the dialog whose item 0 restores and item 1 deletes.
        list.performItemClick(null, row, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
    }

    private static Fragment page(DaysFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fl);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> rows(DaysFragmentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.backup_lv);
        List<String> rows = new ArrayList<>();
        // A page that never set an adapter yields an empty list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void storeTokens(String accessToken) {
        PreferenceUtils.setSinaVdiskAccessToken(accessToken);
        // A non-empty refresh token, together with any access token, is enough for the cloud entry
        // to open the backup page.
        PreferenceUtils.setSinaVdiskRefreshToken("refresh");
    }

    private static void remoteFile(String name) throws IOException {
        REMOTE.mkdirs();
        // Each remote file holds its own name as content.
        Files.write(new File(REMOTE, name).toPath(), name.getBytes());
    }

    private static void addEvent(DaysEventService service, String title) {
        DaysEvent event = new DaysEvent();
        event.title = title;
        event.date = DateUtils.getTodayMillis();
        service.addEvent(event);
    }

    private static List<String> titles(DaysEventService service) {
        return service.listEvents(-1, 0).stream().map(event -> event.title).sorted().collect(Collectors.toList());
    }

    private static void deleteTree(File file) {
        // A missing file is not a directory, so nothing is visited, and the failed delete is
        // ignored.
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            deleteTree(child);
        }
        file.delete();
    }
}
