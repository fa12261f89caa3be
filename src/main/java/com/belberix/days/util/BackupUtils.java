/*
 * Backs up and restores the app's database and preference files as a zip archive. Export walks the
 * app data directory and keeps only files named like the main database or the PreferenceUtils
 * preferences. It stores each one under its path relative to that directory. Import reads those
 * entry names back and writes them to matching paths, creating folders as needed. Both read the
 * app context through a static field, so DaysApplication must have started first.
 */
package com.belberix.days.util;

import com.belberix.days.DaysApplication;
import com.belberix.days.image.StorageDirs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class BackupUtils {

    public static final String BACKUP_DIR = StorageDirs.baseDir + "/backup/";

    /**
     * The parent of the files directory is the app's data root, which holds folders such as
     * databases and shared_prefs.
     */
    private static final File dataDir = DaysApplication.appContext.getFilesDir().getParentFile();

    public static void exportBackup(String file) throws IOException {
        List<File> fileList = listBackupFiles(dataDir);
        File backupDirectory = new File(BACKUP_DIR);
        if (!backupDirectory.exists())
            backupDirectory.mkdirs();
        File zipFile = new File(file);
        // An existing archive at this path is replaced, not added to.
        if (zipFile.exists())
            zipFile.delete();
        zipFile.createNewFile();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
        InputStream is;
        ZipEntry e;

        byte[] bt = new byte[1024];
        int bytesRead;
        File fsrc;
        try {
            for (int i = 0; i < fileList.size(); i++) {
                fsrc = fileList.get(i);
                // A regular file passes only when its name starts with "DaysMatter" or
                // "PreferenceUtils". A directory would pass only as databases or shared_prefs, but
                // listBackupFiles returns files alone.
                if (!(fsrc.isDirectory() ? "databases".equals(fsrc.getName()) || "shared_prefs".equals(fsrc.getName())
                        : fsrc.getName().startsWith("DaysMatter") || fsrc.getName().startsWith("PreferenceUtils")))
                        continue;

                // Entry names take a form such as "shared_prefs/PreferenceUtils.xml", which is the
                // prefix form that importBackup matches.
                e = new ZipEntry(relativePath(dataDir.getAbsolutePath(), fsrc));
                e.setSize(fsrc.length());
                e.setTime(fsrc.lastModified());
                zos.putNextEntry(e);
                is = new BufferedInputStream(new FileInputStream(fsrc));
                try {
                    while ((bytesRead = is.read(bt, 0, 1024)) != -1) {
                        zos.write(bt, 0, bytesRead);
                    }
                } finally {
                    is.close();
                }
            }
        } finally {
            zos.close();
        }
    }

    private static String relativePath(String base, File f) {
        File root = new File(base);

        StringBuilder path = new StringBuilder(f.getName());
        // Prepends each ancestor's name until the base is reached, so dataDir/databases/DaysMatter
        // yields "databases/DaysMatter". If the base is never reached, the walk goes up to the
        // filesystem root and every ancestor ends up in the name.
        while ((f = f.getParentFile()) != null) {
            if (f.equals(root)) {
                break;
            }
            path.insert(0, f.getName() + "/");
        }

        return path.toString();
    }

    private static List<File> listBackupFiles(File base) {
        List<File> list = new ArrayList<File>();
        for (File f : base.listFiles()) {
            if (f.isFile())
                list.add(f);

            if (f.isDirectory()) {
                // Directories whose names start with "cache" are not searched. Every other
                // directory is searched recursively, and only files are collected.
                if (!f.getName().startsWith("cache"))
                    list.addAll(listBackupFiles(f));
            }
        }
        return list;
    }

    public static void importBackup(String file) throws IOException {
        ZipFile zf = new ZipFile(file);
        ZipEntry e;
        Enumeration<? extends ZipEntry> em = zf.entries();
        OutputStream os;
        InputStream is;
        byte[] bt = new byte[1024];
        int bytesRead;

        try {
            while (em.hasMoreElements()) {
                e = em.nextElement();
                if (e.isDirectory()) {
                    if (!("databases".equals(e.getName()) || "shared_prefs".equals(e.getName())))
                        continue;
                    new File(dataDir + e.getName()).mkdirs();
                } else {
                    // Only these two name prefixes are restored, and all other entries are
                    // ignored. An existing file at the target is overwritten.
                    if (e.getName().startsWith("databases/DaysMatter") || e.getName().startsWith("shared_prefs/PreferenceUtils")) {
                        File target = ensureEntryFile(dataDir.getAbsolutePath(), e.getName());
                        // skip entries that would be written outside the data directory
                        if (!target.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator))
                            continue;
                        os = new BufferedOutputStream(new FileOutputStream(target));
                        is = null;
                        try {
                            is = new BufferedInputStream(zf.getInputStream(e));
                            while ((bytesRead = is.read(bt, 0, 1024)) != -1) {
                                os.write(bt, 0, bytesRead);
                            }
                        } finally {
                            if (is != null)
                                is.close();
                            os.close();
                        }
                    }
                }
            }
        } finally {
            zf.close();
        }
    }

    private static File ensureEntryFile(String base, String name) {
        String[] parts = name.split("/");
        File f = new File(base);
        // Creates every folder named before the last slash and returns the file inside it. A name
        // with no slash returns the base directory itself; importBackup only passes names that
        // have a folder prefix.
        if (parts.length > 1) {
            for (int i = 0; i < parts.length - 1; i++) {
                f = new File(f, parts[i]);
            }
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(f, parts[parts.length - 1]);
        }
        return f;
    }
}
