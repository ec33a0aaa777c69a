/*
 * Keeps one FileStore per library folder. Each store holds a Properties map of complete file names
 * to MD5 sums, loaded from library.properties in the app's files folder when the store is built.
 * markComplete and removeFile change only the map (removeFile also deletes the file), so save must
 * be called for the record to outlive the process. The static pendingDownloads counter and
 * onDownloadsComplete are separate from the instance and hold no per-file state.
 */
package storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import report.LogMessage;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * The player's library of downloaded files, with a record of those that are complete (name to MD5).
 */
public final class FileStore {
    /**
     * Guards pendingDownloads.
     */
    public static final Object lock = new Object();

    /**
     * The number of downloads started and not yet finished.
     */
    public static volatile int pendingDownloads = 0;

    private static FileStore instance;

    private final File folder;
    private final File record;
    private final Properties complete = new Properties();

    private FileStore(Context context) {
        folder = getLibraryFolder(context);
        record = new File(context.getFilesDir(), "library.properties");
        if (record.exists()) {
            try (InputStream in = new FileInputStream(record)) {
                // A failed read is only reported as a warning; the store goes on with whatever
                // entries were loaded, possibly none.
                complete.load(in);
            } catch (IOException e) {
                ErrorReporter.report(new LogMessage(context, 2, "FileStore", "Cannot read the library record: " + e.getMessage()), true);
            }
        }
    }

    /**
     * The store of the context's library folder.
     */
    public static synchronized FileStore getInstance(Context context) {
        // A context whose files folder differs gets a fresh store that replaces the old one; the
        // old one's unsaved changes are not written.
        if (instance == null || !instance.folder.equals(getLibraryFolder(context))) {
            instance = new FileStore(context);
        }
        return instance;
    }

    /**
     * The folder downloads are kept in, created when missing.
     */
    public static File getLibraryFolder(Context context) {
        File folder = new File(context.getFilesDir(), "library");
        // The mkdirs result is ignored; it also returns false when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * The file of that name in the library folder.
     */
    public static File getFile(Context context, String name) {
        return new File(getLibraryFolder(context), name);
    }

    public synchronized void markComplete(String name, String md5) {
        complete.setProperty(name, md5);
    }

    /**
     * Drops the file's record and deletes the file.
     */
    public synchronized void removeFile(String name) {
        complete.remove(name);
        File file = new File(folder, name);
        if (file.exists() && !file.delete()) {
            AppLog.tag("FileStore").warn("removeFile: cannot delete %s", file.getAbsolutePath());
        }
    }

    /**
     * Writes the record of complete files.
     */
    public synchronized void save(Context context) {
        // The record path was fixed when the store was built; context is only used to report a
        // failure.
        try (OutputStream out = new FileOutputStream(record)) {
            complete.store(out, null);
        } catch (IOException e) {
            ErrorReporter.report(new LogMessage(context, 2, "FileStore", "Cannot save the library record: " + e.getMessage()), true);
        }
    }

    public static int getPendingDownloads() {
        return pendingDownloads;
    }

    public static void onDownloadsComplete(Context context) {
        AppLog.tag("FileStore").info("onDownloadsComplete: no downloads pending");
    }
}
