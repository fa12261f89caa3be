/*
 * Makes, restores and deletes backup files of the event database, all through static methods.
 * Backups sit in BackupUtils.BACKUP_DIR under names starting with backup_. A restore replaces the
 * database file under the SQLiteManager write lock and then posts DATA_RECOVER. Failures are
 * logged and reported as an empty path or false.
 */
package com.belberix.days.core.service;

import android.text.TextUtils;

import com.belberix.days.core.cache.SQLiteManager;
import com.belberix.days.core.event.EventType;
import com.belberix.days.util.BackupUtils;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;

public final class SettingService extends BaseService {
    public SettingService(ConfigProvider provider) {
        super(provider);
    }

    /**
     * Returns the full path written, or an empty string when export throws. Two backups made under
     * the same hour key get the same name.
     */
    public static String createBackupPath() {
        String backupFileName = BackupUtils.BACKUP_DIR + "backup_" + DateUtils.getCurrentHourKey() + ".kbf";
        try {
            BackupUtils.exportBackup(backupFileName);
        } catch (Exception e) {
            Logger.logError("SettingService", e);
            backupFileName = "";
        }
        return backupFileName;
    }

    /**
     * path is a name inside the backup directory, while restoreFromPath takes a full path.
     * DATA_RECOVER is posted only after the import returns.
     */
    public static boolean restoreBackup(String path) {
        String backupFilePath = BackupUtils.BACKUP_DIR + path;
        try {
            importBackup(backupFilePath);
            postEvent(EventType.DATA_RECOVER);
            return true;
        } catch (Exception e) {
            Logger.logError("SettingService", e);
            return false;
        }
    }

    public static boolean restoreFromPath(String path) {
        try {
            importBackup(path);
            postEvent(EventType.DATA_RECOVER);
            return true;
        } catch (Exception e) {
            Logger.logError("SettingService", e);
            return false;
        }
    }

    /**
     * Replaces the database file under the write lock, with the open connection closed: that
     * connection keeps the pages it read and trusts them while the new file's header matches the
     * old one's, and a query during the copy would reopen the file half written.
     */
    private static void importBackup(String path) throws IOException {
        // The Config comes from the setting service's provider, so the lock belongs to the same
        // SQLiteManager config the services use.
        SQLiteManager manager = SQLiteManager.getInstance(ServiceManager.getInstance().getSettingService().provider.getConfig());
        manager.writeLock.lock();
        try {
            manager.helper.close();
            BackupUtils.importBackup(path);
        } finally {
            manager.writeLock.unlock();
        }
    }

    /**
     * An empty or null path deletes nothing. The result of File.delete is not checked, so true
     * means only that nothing threw.
     */
    public static Boolean deleteBackup(String path) {
        String backupFilePath = BackupUtils.BACKUP_DIR;
        try {
            if (!TextUtils.isEmpty(path)) {
                File backupFile = new File(backupFilePath + path);
                backupFile.delete();
            }
            return true;
        } catch (Exception e) {
            Logger.logError("SettingService", e);
            return false;
        }
    }

    /**
     * Matches the backup_ prefix that createBackupPath puts on each file name.
     */
    public final class BackupFileFilter implements FilenameFilter {

        public BackupFileFilter() {
        }

        public final boolean accept(File dir, String filename) {
            return filename.startsWith("backup_");
        }
    }

    public final class ReverseOrderComparator implements Comparator<String> {

        public ReverseOrderComparator() {
        }

        public final int compare(String o, String o2) {
            // Descending string order.
            return o2.compareTo(o);
        }
    }
}
