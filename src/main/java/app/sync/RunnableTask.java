/*
 * Runs one deferred action, chosen by an integer kind that is fixed when the object is built, and
 * casts the shared target to the type that branch expects. Kinds 0 to 3, 5 to 8, 11 and 14 run
 * inline in the public run. Kinds 4, 9, 10, 12 and 13 forward to the private run with 0, 2, 3, 4
 * and 5. Any other kind treats the target as a Player whose periodic check reschedules itself. The
 * auto-scroll and handler-quit branches re-post this same object, so one instance can run many
 * times.
 */
package app.sync;

import alerts.DisplayAlert;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.p1_2;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import core.DeferredTask;
import core.FileUtil;

import events.MediaErrorEvent;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import media.Media;
import media.PackagedHtml;

import org.greenrobot.eventbus.EventBus;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.xmds.ErrorReporter;

// Runs one of several deferred actions, selected by kind.
public final class RunnableTask implements Runnable {

    /**
     * Selects the branch in run and never changes, so re-posting this instance always repeats the
     * same action.
     */
    public final int kind;
    /**
     * One field serves every kind, so its real type depends on kind; a mismatched pair fails with
     * ClassCastException when run casts it.
     */
    public final Object target;

    /**
     * Nothing checks that target suits kind until run executes.
     */
    public RunnableTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    // Always runs as kind 14, whatever kind is passed in.
    public RunnableTask(final DeferredTask task, final int kind) {
        this.kind = 14;
        this.target = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final SyncPublisherService service = (SyncPublisherService) target;
                try {
                    // Asks the publisher thread to stop, then waits half a second before closing
                    // the context, giving the thread time to act on the request before its context
                    // goes away.
                    service.publisherThread.requestStop();

                    Thread.sleep(500);

                    // Closing the context makes blocked socket calls in the threads fail with
                    // ETERM, which the responder loop treats as its signal to leave.
                    if (service.context != null)
                        service.context.close();

                    // Stop the publisher thread
                    if (service.publisherThread.isAlive()) {
                        try {
                            service.publisherThread.interrupt();
                            // join waits without a limit; an interrupt of the calling thread
                            // during the wait is swallowed and the remaining steps still run.
                            service.publisherThread.join();
                        } catch (InterruptedException e) {

                        }
                    }

                    // Stop the responder thread
                    if (service.responderThread.isAlive()) {
                        try {
                            service.responderThread.interrupt();
                            service.responderThread.join();
                        } catch (InterruptedException e) {

                        }
                    }
                } catch (Exception e) {
                    // Any other failure, such as a null thread field, ends the shutdown at that
                    // step, and the threads after it are left running.
                    Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                }
            }
            break;
            case 1:
                try {
                    // Each catch rethrows unless the message equals the given text exactly, so
                    // only those two messages are ignored; any other failure still propagates out
                    // of run.
                    ComponentActivity.e((ComponentActivity) target);
                } catch (IllegalStateException e) {
                    if (!TextUtils.equals(e.getMessage(),
                            "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    if (!TextUtils.equals(e.getMessage(), "Attempt to invoke virtual " +
                            "method 'android.os.Handler android.app.FragmentHostCallback" +
                            ".getHandler()' on a null object reference")) {
                        throw e;
                    }
                }
                break;
            case 2: {
                final p1_2 widget = (p1_2) target;
                widget.r = null;
                widget.drawableStateChanged();
                break;
            }
            case 3: {
                final ActionMenuView menuView = ((Toolbar) target).c;
                // Either the menu view or its z field may be null, and then this branch does
                // nothing.
                if (menuView != null) {
                    if (menuView.z != null) {
                        menuView.z.l();
                    }
                }
                break;
            }
            case 4:
                this.run(0);
                break;
            case 5: {
                final androidx.lifecycle.v_2 liveData = (androidx.lifecycle.v_2) target;
                Object pending;
                // f is read and reset to k_3 inside one lock on a_3, so no write to f under that
                // lock can fall between the read and the reset.
                synchronized (liveData.a_3) {
                    pending = liveData.f;
                    liveData.f = androidx.lifecycle.v_2.k_3;
                }
                // a runs before g and e change; if it throws, f has already been reset but e and g
                // are untouched.
                androidx.lifecycle.v_2.a("setValue");
                liveData.g++;
                liveData.e = pending;
                liveData.c(null);
                break;
            }
            case 6:
                ((g0.b_2) target).q(0);
                break;
            case 7: {
                final androidx.drawerlayout.widget.b_2 callback = (androidx.drawerlayout.widget.b_2) target;
                final int edgeSize = callback.i.o;
                final int gravity = callback.h;
                final boolean leftEdge = gravity == Gravity.LEFT;
                final DrawerLayout drawerLayout = callback.k;
                final View drawer;
                final int left;
                if (leftEdge) {
                    drawer = drawerLayout.d(Gravity.LEFT);
                    // For a left drawer 300 px wide and edgeSize 20, left = -300 + 20 = -280, so
                    // 20 px of the drawer show; with no left drawer, left is just edgeSize. For a
                    // right drawer in a 1080 px layout, left = 1080 - 20 = 1060.
                    left = (drawer != null ? -drawer.getWidth() : 0) + edgeSize;
                } else {
                    drawer = drawerLayout.d(Gravity.RIGHT);
                    left = drawerLayout.getWidth() - edgeSize;
                }
                // The drawer is moved only if it sits further off-screen than that position (left
                // of it for a left drawer, right of it for a right one) and drawerLayout.g returns
                // 0 for it.
                if (drawer != null && (leftEdge && drawer.getLeft() < left || !leftEdge && drawer.getLeft() > left)
                        && drawerLayout.g(drawer) == 0) {
                    final DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
                    callback.i.s(drawer, left, drawer.getTop());
                    layoutParams.c = true;
                    drawerLayout.invalidate();
                    final View otherDrawer = drawerLayout.d(gravity == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT);
                    if (otherDrawer != null) {
                        drawerLayout.b(otherDrawer);
                    }
                    // w makes the cancel go out only once; one event is dispatched to every child
                    // before it is recycled.
                    if (!drawerLayout.w) {
                        // Cancel any touch the children are currently handling
                        final long uptimeMillis = SystemClock.uptimeMillis();
                        final MotionEvent cancel = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        final int childCount = drawerLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            drawerLayout.getChildAt(i).dispatchTouchEvent(cancel);
                        }
                        cancel.recycle();
                        drawerLayout.w = true;
                    }
                }
                break;
            }
            case 8:
                ((ViewPager) this.target).setScrollState(0);
                break;
            case 9:
                this.run(2);
                break;
            case 10:
                this.run(3);
                break;
            case 11:
                ((o1.n_2)target).b();
                break;
            case 12:
                this.run(4);
                break;
            case 13:
                this.run(5);
                break;
            case 14: {
                final Object payload = ((DeferredTask) target).payload;
                break;
            }
            default: {
                final Player player = (Player) target;
                // checkRan is set before checkState runs, so it is already true while the check
                // executes.
                player.checkRan = true;
                player.checkState(false, false);
                Xibo.tick();
                final Handler handler = player.handler;
                final int interval = player.checkInterval;
                long delay;
                // A zero or negative checkInterval falls back to one minute: 0 gives 60000 ms, and
                // 30000 gives 30000 ms.
                if (interval > 0) {
                    delay = interval;
                } else {
                    delay = 60000L;
                }
                // Re-posting checkRunnable keeps the check periodic; if checkState or tick throws,
                // this post is never reached and the cycle stops.
                handler.postDelayed(player.checkRunnable, delay);
                break;
            }
        }
    }

    /**
     * Reached from the public run's kinds 4, 9, 10, 12 and 13 with n as 0, 2, 3, 4 or 5; any other
     * value does nothing.
     */
    private void run(final int n) {
        switch (n) {
            case 0:
            /* Auto-scroll step */
            {
                final androidx.core.widget.h_2 helper = (androidx.core.widget.h_2) target;
                if (helper.u) {
                    final androidx.core.widget.a_2 scroller = helper.c;
                    // A set helper.s restarts the timing: both timestamps take the current time
                    // and g becomes -1, which disables the stop test below until g is positive.
                    if (helper.s) {
                        helper.s = false;
                        final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentAnimationTimeMillis;
                        scroller.g = -1L;
                        scroller.f = currentAnimationTimeMillis;
                        scroller.h = 0.5f;
                    }

                    // Stops when g is positive and more than i ms have passed since g, or when
                    // helper.e() returns false. For example, with g = 1000 and i = 500, the loop
                    // ends at time 1600.
                    if ((scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !helper.e()) {
                        helper.u = false;
                    } else {
                        final View view = helper.f;
                        // The view receives one ACTION_CANCEL, and clearing t makes later frames
                        // skip it.
                        if (helper.t) {
                            helper.t = false;
                            final long uptimeMillis = SystemClock.uptimeMillis();
                            final MotionEvent cancel = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                            view.onTouchEvent(cancel);
                            cancel.recycle();
                        }

                        // f must hold the time of the last step; zero means no start time was
                        // stored, so elapsed could not be computed.
                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }

                        final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        final float value = scroller.a(currentAnimationTimeMillis);
                        final long elapsed = currentAnimationTimeMillis - scroller.f;
                        // f moves to the current time before scrolling, so the next frame's
                        // elapsed covers only the time since this step.
                        scroller.f = currentAnimationTimeMillis;
                        // The factor value*4 - 4*value² equals 4v(1-v) and peaks at 1 when value
                        // is 0.5. With 16 ms elapsed, value 0.5 and d 2.0, delta = (int)(16 * 1.0
                        // * 2.0) = 32; the cast truncates toward zero.
                        final int delta = (int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d);
                        helper.w.scrollListBy(delta);

                        // Re-posting this same object on the next animation frame repeats the step
                        // until the stop test above clears u.
                        view.postOnAnimation(this);
                    }
                }
            }
            break;
            case 2:
            /* Report the pending result and shut the executor down */
            {
                final k4.j_2 client = (k4.j_2) target;
                // The whole report runs under the client's monitor, so code that locks on client
                // never sees the fields below half reset.
                synchronized (client) {
                    // Does nothing when no executor is set or j is 0.
                    if (client.t != null && client.j != 0) {
                        int result;
                        if (!client.L()) {
                            client.d.toUpperCase(Locale.ENGLISH);
                            result = -2;
                        } else {
                            // While L() is true, each call only counts A up. With j = 3, the calls
                            // with A at 0, 1 and 2 return early and the fourth reports -1. When
                            // L() is false, the result is -2 at once.
                            if (client.A++ < client.j) {
                                return;
                            }
                            client.d.toUpperCase(Locale.ENGLISH);
                            result = -1;
                        }
                        if (client.K != null) {
                            // O receives the saved K, L and M together with the result before they
                            // are cleared; it is skipped when K is null.
                            client.O(client.K, result, client.L, client.M);
                        }
                        client.K = null;
                        client.L = null;
                        client.M = null;
                        client.x = true;
                        client.w = false;
                        // With t shut down and nulled, the check at the top turns any later run of
                        // this branch into a no-op until t is set again.
                        client.t.shutdown();
                        client.t = null;
                        client.M();
                    }
                }
            }
            break;
            case 3:
            /* Quit the handler thread once nothing is pending */
            {
                final k4.j_2 client = (k4.j_2) target;
                synchronized (client.E) {
                    // While z is above zero, this branch re-posts itself on client.c every second.
                    // Once z reaches zero, y() runs and then N.quitSafely(), all under the lock on
                    // client.E.
                    if (client.z > 0) {
                        client.c.postDelayed(this, 1000L);
                    } else {
                        client.y();
                        client.N.quitSafely();
                    }
                }
            }
            break;
            case 4:
            /* Duration elapsed runnable */
            {
                try {
                    final Media media = (Media) target;
                    // Every expiry decision runs under media.lock, so two calls cannot both pass
                    // the check below.
                    synchronized (media.lock) {
                        AppLog
                                .get("XFA:Media")
                                .debug("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s",
                                media.getLogId(), SystemClock.uptimeMillis(), media.expireWithoutDelay);

                        // Skips when expiry already ran or expiresAt has not yet been reached; a
                        // call that fires 50 ms before expiresAt is ignored.
                        if (media.durationElapsedCalled || SystemClock.uptimeMillis() < media.expiresAt) {
                            AppLog
                                    .get("XFA:Media")
                                    .debug("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s",
                                    media.getLogId(), media.durationElapsedCalled);
                        } else {
                            if (media.syncFollower) {
                                // Give a sync follower one extra delay before expiring
                                if (!media.expiryDelayed) {
                                    final Object logId = media.getLogId();
                                    AppLog.get("XFA:Media").debug("durationElapsed: %s, delaying expiry by %s", logId, 3000L);
                                    media.expiryDelayed = true;
                                    media.handler.postDelayed(media.expiryRunnable, 3000L);
                                    return;
                                }
                                AppLog.get("XFA:Media").debug("durationElapsed: %s, force expiry", media.getLogId());
                            } else {
                                AppLog.get("XFA:Media").debug("durationElapsed: not a sync follower, expire normally.");
                            }
                            // Both flags are set before expiring, so a repeat call is skipped by
                            // the check above even if expiring throws.
                            media.durationElapsedCalled = true;
                            media.expireWithoutDelay = true;
                            // Expiry goes to the linked media if there is one, otherwise to the
                            // region; only when neither exists does the media force its own
                            // expiry.
                            if (media.linkedMedia != null) {
                                Media.expire(media.linkedMedia);
                            } else if (media.region != null) {
                                media.region.mediaExpired();
                            } else {
                                AppLog.get("XFA:Media").warn("durationElapsed: %s. region is null?", media.getLogId());
                                media.forceExpire();
                            }
                        }
                    }
                } catch (Exception e) {
                    // The view is detached from the holder's layout only when region, holder and
                    // view all exist. The MediaErrorEvent is posted in both cases, unless the
                    // removal throws.
                    final Media media = (Media) target;
                    AppLog
                            .get("XFA:Media")
                            .error("durationElapsed: %s. Exception expiring, e: %s", media.getLogId(), e.getMessage());

                    try {
                        if (media.region != null && media.viewHolder != null && media.getView() != null) {
                            AppLog.get("Scene").debug("durationElapsed: removing view on NPE.");
                            final androidx.emoji2.text.MediaViewHolder holder = media.viewHolder;
                            final String tag = media.getViewTag();
                            final View view = media.getView();
                            view.setTag(tag);
                            ((AbsoluteLayout) holder.layout).removeView(view);
                        }
                        EventBus.getDefault().post(new MediaErrorEvent());
                    } catch (Exception recoveryError) {
                        AppLog.get("XFA:Media").error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", media.getLogId(), e.getMessage());
                    }
                }
            }
            break;
            case 5:
            /* Start thread to unpack Packaged Html */
            {
                final PackagedHtml packagedHtml = (PackagedHtml) target;
                // The folder is the library path plus package_ and whatever getOption returns for
                // fileId, with mediaId passed as the second argument.
                final File file = new File(FileUtil.getLibraryPath(packagedHtml.activity.getApplicationContext())
                    + File.separator + "package_" + packagedHtml.options.getOption("fileId", packagedHtml.mediaId));
                final File archive = FileUtil.getLibraryFile(packagedHtml.activity.getApplicationContext(), packagedHtml.fileName);

                // Only extract when the package folder is not there yet
                if (!file.exists() || !file.isDirectory()) try {
                    FileUtil.unzip(archive, file);
                } catch (IOException e) {
                    ErrorReporter.report(new DisplayAlert(packagedHtml.activity.getApplicationContext(), 1, "XFA:PackagedHtml", "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                    // On failure the alert is reported and the package is marked not loaded, but
                    // extracting is still cleared and a requested start still runs.
                    packagedHtml.setLoaded(false);
                }

                packagedHtml.extracting = false;
                // A start that was requested earlier is now posted to the UI thread.
                if (packagedHtml.startRequested) {
                    packagedHtml.activity.runOnUiThread(packagedHtml.startRunnable);
                }
            }
            break;
            default: {
                break;
            }
        }
    }
}
