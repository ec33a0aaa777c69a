/*
 * Shows an unpacked HTML package in a WebView. preLoad() raises extracting and starts the
 * unpacking thread. start() checks that flag and, while it is set, only records startRequested
 * instead of loading. startRunnable is start() as a Runnable, ready to be posted.
 */
package media;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import app.sync.RunnableTask;

import core.FileUtil;

import java.io.File;

/**
 * An HTML package: a zip archive in the library, unpacked once into its own folder, whose
 * index.html is shown in a WebView.
 */
public class PackagedHtml extends Media {
    public final Activity activity;
    public final MediaOptions options;
    /** The archive's name in the library folder. */
    public final String fileName;
    public volatile boolean extracting;
    /** Set by a start asked for while the package is being unpacked. */
    public volatile boolean startRequested;
    public final Runnable startRunnable = this::start;

    public PackagedHtml(final Activity activity, final String mediaId, final String fileName,
            final MediaOptions options) {
        super(mediaId, new WebView(activity));
        this.activity = activity;
        this.fileName = fileName;
        this.options = options;
        ((WebView) view).getSettings().setAllowFileAccess(true);
    }

    /**
     * Unpacks the package on a new thread; a start asked for meanwhile runs once it is done.
     */
    public void preLoad() {
        // Set before the thread starts, so a start() that follows preLoad() at once is already
        // deferred.
        extracting = true;
        new Thread(new RunnableTask(this, 13)).start();
    }

    /**
     * Shows the package's index.html, or, while the package is being unpacked, asks for that to be
     * done afterwards.
     */
    public void start() {
        if (extracting) {
            startRequested = true;
            return;
        }
        // The folder is named after the fileId option, falling back to mediaId: fileId 42 gives
        // <library>/package_42/index.html.
        final File index = new File(FileUtil.getLibraryPath(activity.getApplicationContext())
                + File.separator + "package_" + options.getOption("fileId", mediaId), "index.html");
        ((WebView) view).loadUrl(Uri.fromFile(index).toString());
    }
}
