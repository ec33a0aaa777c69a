package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import callback.ResultConsumer;
import callback.ResultProducer;
import client.XmdsClient;
import client.XmdsException;
import dispatch.ResultDelivery;
import events.DownloadsCompleteEvent;
import events.LayoutDownloadedEvent;
import provider.XmdsClientProvider;
import report.LogMessage;
import storage.FileStore;
import uk.org.galrivio.log.AppLog;

/**
 * Thread to carry out a dispatch
 */
public final class ChunkDownloadTask implements Runnable {
    /**
     * The lock to wait on before dispatching, or the result consumer for a callable dispatch
     */
    public Object owner;

    /**
     * The kind of dispatch: 0 file download, 1 screen shot, 2 status update, otherwise a callable
     */
    public final int type;

    /**
     * Holds the Context for the download, screen shot and status types, and the ResultProducer for
     * any other type.
     */
    public Object context;

    /**
     * FileDownloadTask for type 0, Bitmap for type 1, JSON String for type 2, and the Handler that
     * receives the result for any other type.
     */
    public Object payload;

    /**
     * Only the type is set here, so the caller must fill in owner, context and payload before run.
     */
    public ChunkDownloadTask(int type) {
        this.type = type;
    }

    public ChunkDownloadTask(final Context context, final Object object, int type) {
        this.type = type;
        this.context = context;
        this.payload = object;
    }

    public ChunkDownloadTask(final Context context, final JSONObject parameters) {
        this.type = 2;
        this.context = context;
        this.payload = parameters.toString();
    }

    /**
     * If building the JSON fails, payload stays null and run then sends nothing for this task.
     */
    public ChunkDownloadTask(Context context, String key, String value) {
        this.type = 2;
        this.context = context;

        try {

            JSONObject parameters = new JSONObject();
            parameters.put(key, value);
            parameters.put("packageName", XmdsLicence.getPackageName(context));
            parameters.put("applicationName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

            this.payload = parameters.toString();

        } catch (Exception ex) {
            ErrorReporter.report(new LogMessage(context, 2, "XFA:StatusUpdateDispatch", ex.getMessage()), true);
        }
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                // Wait until the owner releases its lock
                synchronized ((ErrorReporter) owner) {
                }

                // The task is marked as downloading before the first chunk, so it is not started
                // twice while in progress.
                FileDownloadTask task = (FileDownloadTask) payload;
                task.downloading = Boolean.TRUE;

                try {
                    // Fetch chunks until the file is complete
                    while (!task.complete) {
                        downloadChunk();
                        advanceChunk();
                    }

                    task.downloading = Boolean.FALSE;

                    // Check the downloaded file against the expected MD5
                    String md5 = FileDownloadTask.calculateMd5(FileStore.getFile((Context) context, task.fileName));
                    FileStore fileStore = FileStore.getInstance((Context) context);

                    // Case is ignored because the two hex digests may differ only in letter case.
                    if (md5.equalsIgnoreCase(task.md5)) {
                        task.complete = Boolean.TRUE;
                        fileStore.markComplete(task.fileName, task.md5);
                    } else {
                        AppLog.tag("XFA:GetFile").error("MD5 error for downloaded file: %s. [Calculated: %s] [Xmds: %s]",
                                task.fileName, md5, task.md5);
                        // A file that fails the check is removed, so the next attempt starts from
                        // an empty file at offset zero.
                        fileStore.removeFile(task.fileName);
                        task.complete = Boolean.FALSE;
                    }

                    // The store is saved whether the file passed or failed the check.
                    fileStore.save((Context) context);
                } catch (XmdsException e) {
                    ErrorReporter.report(new LogMessage((Context) context, "XFA:GetFile", e.reason), true);
                } catch (Exception e) {
                    ErrorReporter.report(new LogMessage((Context) context, 2, "XFA:GetFile", e.getMessage()), true);
                }

                // This is posted even when the download failed. An id that is not a number posts
                // no event.
                if (XmdsConfig.layoutEventsEnabled && task.fileType.equals("layout")) {
                    try {
                        EventBus.getDefault().post(new LayoutDownloadedEvent(Integer.parseInt(task.id)));
                    } catch (NumberFormatException ignored) {
                    }
                }

                // Cleared again here because an exception skips the earlier clear.
                task.downloading = Boolean.FALSE;

                // Every started task decrements exactly once, whatever the outcome, so the count
                // only reaches zero when all have finished.
                // The count is read under the same lock, so only the last task to finish sees zero.
                int pending;
                synchronized (FileStore.lock) {
                    pending = --FileStore.pendingDownloads;
                }

                // Nothing left to download
                if (pending <= 0) {
                    FileStore.onDownloadsComplete((Context) context);
                    EventBus.getDefault().post(new DownloadsCompleteEvent());
                }
                return;
            }
            case 1:
                try {
                    // Wait until the owner releases its lock
                    synchronized ((ErrorReporter) owner) {
                    }

                    if (!XmdsConfig.offline) {
                        XmdsClient xmds = XmdsClientProvider.getClient((Context) context);
                        // In mode 3 nothing is submitted, but the bitmap is still recycled below.
                        if (xmds.getMode() != 3) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            Bitmap screenShot = (Bitmap) payload;

                            // A size of 0 sends the image at full resolution.
                            if (XmdsConfig.screenShotSize != 0) {
                                // Scale the longest side down to the configured size, keeping the aspect ratio
                                int width = XmdsConfig.screenShotSize;
                                int height = XmdsConfig.screenShotSize;
                                if (screenShot.getWidth() > screenShot.getHeight()) {
                                    // Landscape 1920x1080 with size 800 gives 800x450, because the
                                    // height is 800 / 1.777 = 450.
                                    height = (int) (height / ((float) screenShot.getWidth() / screenShot.getHeight()));
                                } else {
                                    // Portrait 1080x1920 with size 800 gives 450x800. A square
                                    // image also comes here and keeps 800x800.
                                    width = (int) ((float) screenShot.getWidth() / screenShot.getHeight() * width);
                                }

                                Bitmap scaled = Bitmap.createScaledBitmap(screenShot, width, height, true);
                                scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                                // Only the scaled copy is recycled here. The original is recycled
                                // after submission.
                                scaled.recycle();
                            } else {
                                screenShot.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            }

                            xmds.submitScreenShot(stream.toByteArray());
                        }

                        ((Bitmap) payload).recycle();
                        // Dropping the reference stops a recycled bitmap from being used again.
                        payload = null;
                    }
                } catch (Exception e) {
                    ErrorReporter.report(new LogMessage((Context) context, "XFA:ScreenShotDispatch - Run", e.getMessage()), true);
                }
                return;
            case 2:
                // A null or empty payload sends nothing and does not wait on the owner.
                if (!Strings.isNullOrEmpty((String) payload)) {
                    try {
                        // Wait until the owner releases its lock
                        synchronized ((ErrorReporter) owner) {
                        }

                        if (!XmdsConfig.offline) {
                            XmdsClientProvider.getClient((Context) context).notifyStatus((String) payload);
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(new LogMessage((Context) context, "XFA:StatusUpdateDispatch - Run", e.getMessage()), true);
                    }
                }
                return;
            default: {
                // Run the callable and hand its result (or null on failure) to the consumer on the handler
                Object result = null;
                try {
                    // Any failure of the callable is swallowed, and the consumer receives null.
                    result = ((ResultProducer) context).call();
                } catch (Exception ignored) {
                }

                // The consumer is called on the handler's thread, not on this one.
                ResultDelivery delivery = new ResultDelivery((ResultConsumer) owner, 6, result);
                ((Handler) payload).post(delivery);
                return;
            }
        }
    }

    /**
     * Make a single call to XMDS for a chunk of a file
     * @throws Exception
     */
    public void downloadChunk() throws Exception {
        FileDownloadTask task = (FileDownloadTask)this.payload;

        // Download this file.
        XmdsClient xmds = XmdsClientProvider.getClient((Context) this.context);

        byte[] fileChunk;

        if (task.fileType.equalsIgnoreCase("dependency")) {
            // Dependencies are requested by path and id rather than by file name.
            fileChunk = xmds.getDependency(task.path, task.id, task.offset, task.chunkSize);
        } else {
            fileChunk = xmds.getFile(
                (xmds.getMode() == 3) ? task.fileName : task.id + "", task.fileType, task.offset, task.chunkSize);
        }

        // Nothing has been written for this chunk, and the exception stops the download loop in
        // run.
        if (fileChunk.length == 0) {
            // no more bytes to write - exception
            throw new Exception("Empty response from web service");
        }

        File file = FileStore.getFile((Context) this.context, task.fileName);

        // Open the file for appending
        try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
            outputStream.write(fileChunk);
        } catch (Exception e) {
            // clean up partial file on error
            try {
                // The whole file is deleted, including chunks written earlier, and the error is
                // rethrown to stop the loop.
                if (file.exists() && !file.delete()) {
                    AppLog.tag("XFA:GetFile")
                        .warn("downloadChunk: failed to delete partial file %s after write error",
                            file.getAbsolutePath());
                }
            } catch (Exception ignored) {
            }

            throw e;
        }
    }

    /**
     * Move the offset on to the next chunk, marking the task complete once the end is reached
     */
    public void advanceChunk() {
        FileDownloadTask task = (FileDownloadTask)this.payload;

        // Layouts are not chunked, a single call fetches the whole file
        if (task.fileType.equals("layout")) {
            task.complete = true;
        } else {
            // With size 2500 and chunk 1000, the offsets run 1000, 2000, 2500. The last chunk
            // shrinks to 500 and then the task is complete.
            task.offset = task.offset + task.chunkSize;

            if (task.size > task.offset) {
                long remainingBytes = task.size - task.offset;

                if (remainingBytes < task.chunkSize) {
                    // The smaller chunk size stays on the task for all later calls.
                    task.chunkSize = remainingBytes;
                }
                // Otherwise the next iteration of the loop will use the current chunk size.
            } else {
                task.complete = true;
            }
        }
    }
}
