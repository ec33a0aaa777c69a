/*
 * A plain mutable record of one requested file; downloading and complete are boxed Booleans that
 * start as FALSE.
 */
package uk.org.galrivio.xmds;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * A file the CMS asks the player to download, and how far its download has got.
 */
public final class FileDownloadTask {
    public String id;
    public String fileName;
    /**
     * "layout", "media", "dependency", ...
     */
    public String fileType;
    /**
     * The path of a dependency on the CMS.
     */
    public String path;
    public String md5;
    public long size;
    public long offset;
    public long chunkSize;
    public Boolean downloading = Boolean.FALSE;
    public Boolean complete = Boolean.FALSE;

    /**
     * The MD5 digest of the file, in lower-case hex.
     */
    @SuppressWarnings("deprecation")
    public static String calculateMd5(File file) throws IOException {
        // Reads the whole file through Guava's byte source; a missing file throws IOException.
        // Guava marks MD5 as deprecated, hence the suppression.
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }
}
