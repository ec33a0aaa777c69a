/*
 * Base type of the items a region shows: it holds the view, the expiry timing flags and the links
 * back to the owning Region and its view holder. Region fills in region and viewHolder when it
 * takes the item. Expiry goes through forceExpire, which lets the region mark its current item and
 * move on; for an item outside any region it only sets expired.
 */
package media;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.emoji2.text.MediaViewHolder;

import app.sync.RunnableTask;

/**
 * One item shown in a region. Its expiryRunnable, posted on handler for expiresAt, ends it once
 * its duration has elapsed.
 */
public class Media {
    public final Object lock = new Object();
    public final String mediaId;
    /**
     * Bound to the main looper, so whatever is posted here, such as expiryRunnable, runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable expiryRunnable = new RunnableTask(this, 12);
    /** Uptime (SystemClock.uptimeMillis()) at which the duration has elapsed. */
    public volatile long expiresAt;
    public volatile boolean expireWithoutDelay;
    public volatile boolean durationElapsedCalled;
    /** A follower in a sync group; it waits one extra delay before it expires. */
    public volatile boolean syncFollower;
    public volatile boolean expiryDelayed;
    /** When set, this is expired in the media's place once its duration has elapsed. */
    public volatile Media linkedMedia;
    public volatile Region region;
    /** Holds the region's layout, in which the media's view is shown. */
    public volatile MediaViewHolder viewHolder;
    /** Cleared when the media fails to load. */
    public volatile boolean loaded = true;
    public volatile boolean expired;
    protected final View view;

    public Media(final String mediaId, final View view) {
        this.mediaId = mediaId;
        this.view = view;
    }

    /**
     * Marks the media expired: through its region when it has one, else alone.
     */
    public static void expire(final Media media) {
        // Only a static wrapper; the outcome is the same as calling media.forceExpire().
        media.forceExpire();
    }

    /**
     * Marks this media expired: through its region when it has one, else alone.
     */
    public void forceExpire() {
        if (region != null) {
            region.mediaExpired();
        } else {
            expired = true;
        }
    }

    public String getLogId() {
        // Example: a PackagedHtml with mediaId 7 gives "PackagedHtml/7", and getViewTag gives
        // "media_7".
        return getClass().getSimpleName() + "/" + mediaId;
    }

    public View getView() {
        return view;
    }

    public String getViewTag() {
        return "media_" + mediaId;
    }

    public void setLoaded(final boolean loaded) {
        this.loaded = loaded;
    }
}
