/*
 * Static helpers. Library paths resolve names against FileStore's library folder, and unzip writes
 * every entry of an archive under a target folder. Because FileOutputStream truncates, an entry
 * whose file already exists replaces it.
 */
package core;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import storage.FileStore;

/**
 * The library folder, where the player keeps the files it has downloaded, and zip extraction.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static String getLibraryPath(final Context context) {
        return FileStore.getLibraryFolder(context).getPath();
    }

    public static File getLibraryFile(final Context context, final String name) {
        // The folder is looked up again on every call, so the name resolves against whatever
        // FileStore returns at that moment.
        return new File(getLibraryPath(context), name);
    }

    /**
     * Extracts every entry of the zip archive into the folder, which is made when the archive opens.
     *
     * @throws IOException when the archive is missing or not a zip, or a file cannot be written
     */
    public static void unzip(final File archive, final File folder) throws IOException {
        try (ZipFile zip = new ZipFile(archive)) {
            folder.mkdirs();
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // Entry names may contain folder separators, so files can land in subfolders of
                // the target.
                final File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives need not list folder entries before their files, so each file's parent
                // is made before writing.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    // Copies the whole entry, and both streams close before the next entry is
                    // read.
                    ByteStreams.copy(in, out);
                }
            }
        }
    }
}
