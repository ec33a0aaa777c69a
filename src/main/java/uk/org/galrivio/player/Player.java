/*
 * Holds what the periodic state check needs: a main-looper handler, the interval, the runnable of
 * kind STATE_CHECK_KIND and the time of the last check. checkState does the check itself: it
 * stamps lastStateCheck with the wall clock and logs the licence status summary.
 */
package uk.org.galrivio.player;

import android.os.Handler;
import android.os.Looper;

import app.sync.RunnableTask;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * The player's periodic state check. Posting checkRunnable on handler starts it; each run posts it
 * again after checkInterval ms.
 */
public class Player {
    /**
     * The RunnableTask kind of the state check. It has no case of its own, so it runs the default
     * branch.
     */
    public static final int STATE_CHECK_KIND = 99;

    /**
     * Main looper, so checkRunnable always runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two state checks; zero or less means 60 s. */
    public volatile int checkInterval;
    public final Runnable checkRunnable = new RunnableTask(this, STATE_CHECK_KIND);
    /** Set by every run of the periodic check. */
    public volatile boolean checkRan;
    /** When the state was last checked (System.currentTimeMillis()), 0 before the first check. */
    public volatile long lastStateCheck;

    /**
     * Records the time of this state check and logs the licence status summary.
     */
    public void checkState(final boolean force, final boolean notify) {
        lastStateCheck = System.currentTimeMillis();
        AppLog.get("XFA:Player").info("checkState: %s", XmdsLicence.getStatusSummary());
    }
}
