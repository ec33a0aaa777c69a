/*
 * Robolectric tests for RunnableTask and for the runnables of Player, Media, Region, PackagedHtml
 * and SyncPublisherService. RunnableTask takes a target and an int kind and acts on the target
 * according to kind. The main looper is paused, so idle moves its clock forward and runs whatever
 * is due, which makes exact delays testable. waitFor polls for work that finishes on other
 * threads.
 */
package app.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.*;
import androidx.core.widget.h_2;
import androidx.drawerlayout.widget.*;
import androidx.lifecycle.v_2;
import androidx.viewpager.widget.ViewPager;
import core.DeferredTask;
import events.MediaErrorEvent;
import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;
import k4.j_2;
import media.*;
import org.greenrobot.eventbus.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import uk.org.galrivio.player.*;
import uk.org.galrivio.sync.SyncPublisherService;

@RunWith(RobolectricTestRunner.class)
public class RunnableTaskTest {
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private int errors;

    @Subscribe
    public void on(MediaErrorEvent e) {
        errors++;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, then asserts, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    static void run(Object target, int kind) {
        new RunnableTask(target, kind).run();
    }

    @Test
    public void playerCheckRepostsItself() {
        var p = new Player();
        p.checkInterval = 5000;
        p.handler.post(p.checkRunnable);
        idle(0);
        assertTrue(p.checkRan && p.lastStateCheck > 0 && Xibo.lastTick >= p.lastStateCheck);
        // The run due at 5000 ms was scheduled with the old interval of 5000. With the interval
        // now 0, the next run comes 60000 ms later, so each wait is checked 1 ms early and then
        // exactly on time.
        p.checkInterval = 0;
        for (int wait : new int[] {5000, 60000}) {
            p.checkRan = false;
            idle(wait - 1);
            assertFalse(p.checkRan);
            idle(1);
            assertTrue(p.checkRan);
        }
    }

    private Media media(String id) {
        return new Media(id, new View(act));
    }

    @Test
    public void durationElapsedMovesRegionOn() {
        Media a = media("a"), b = media("b");
        var box = new AbsoluteLayout(act);
        var r = new Region(box, a, b);
        // Expiry is 1 ms ahead, so the first run is early and must not count as elapsed. After
        // idle(1) the same runnable expires a and the region shows b's view as its first child.
        a.expiresAt = SystemClock.uptimeMillis() + 1;
        a.expiryRunnable.run();
        assertFalse(a.durationElapsedCalled);
        idle(1);
        a.expiryRunnable.run();
        assertTrue(a.expired && a.expireWithoutDelay && r.current() == b && box.getChildAt(0) == b.getView());
        a.expiryRunnable.run();
        assertFalse(b.expired);
    }

    @Test
    public void syncFollowerWaits3sOnceLinkedFirst() {
        Media a = media("a"), l = media("l"), x = media("x");
        a.linkedMedia = l;
        a.syncFollower = true;
        // For a follower with linked media, the linked one expires 3000 ms later, checked at 2999
        // and at 3000, while a itself stays unexpired; x has no link and expires at once.
        a.expiryRunnable.run();
        idle(2999);
        assertFalse(l.expired);
        idle(1);
        assertTrue(l.expired && !a.expired);
        x.expiryRunnable.run();
        assertTrue(x.expired);
    }

    @Test
    public void expiryFailurePostsError() {
        Media a = media("a");
        var box = new AbsoluteLayout(act);
        new Region(box, a) {
            public void mediaExpired() {
                throw new IllegalStateException();
            }
        };
        EventBus bus = EventBus.getDefault();
        // Registered on the default bus to count MediaErrorEvent posts; the finally block
        // unregisters it so a failing run cannot leave this instance subscribed for later tests.
        bus.register(this);
        try {
            a.expiryRunnable.run();
        } finally {
            bus.unregister(this);
        }
        // Expects one error event, an emptied box and the view tagged "media_" plus the id.
        assertTrue(errors == 1 && box.getChildCount() == 0 && "media_a".equals(a.getView().getTag()));
    }

    private PackagedHtml html(String fileId, boolean start) throws Exception {
        var h = new PackagedHtml(act, "7", "p.zip", new MediaOptions(Map.of("fileId", fileId)));
        // Set before start so the test can wait for it to clear after start and preLoad.
        h.extracting = start;
        h.start();
        h.preLoad();
        waitFor(() -> !h.extracting);
        return h;
    }

    @Test
    public void packagedHtmlUnzipsOnce() throws Exception {
        File lib = new File(act.getFilesDir(), "library"), zip = new File(lib, "p.zip");
        lib.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("index.html"));
        }
        WebView web = (WebView) html("42", true).getView();
        // Calling idle(0) inside the poll lets the load posted to the main looper run.
        waitFor(() -> {
            idle(0);
            return shadowOf(web).getLastLoadedUrl() != null;
        });
        assertEquals(Uri.fromFile(new File(lib, "package_42/index.html")).toString(), shadowOf(web).getLastLoadedUrl());
        // Truncates the zip. Id 42 still loads from its earlier extraction with no log, while id
        // 43 has to use the broken zip, is not loaded and logs one line.
        new FileOutputStream(zip).close();
        assertTrue(html("42", false).loaded && ShadowLog.getLogsForTag("XFA:PackagedHtml").isEmpty());
        assertFalse(html("43", false).loaded);
        assertEquals(1, ShadowLog.getLogsForTag("XFA:PackagedHtml").size());
    }

    @Test
    public void publisherStop() throws Exception {
        // Binding port 0 yields a free loopback port, which is closed again so the service can
        // bind it.
        var free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        free.close();
        var c = Robolectric.buildService(SyncPublisherService.class,
                new Intent().putExtra(SyncPublisherService.EXTRA_PORT, free.getLocalPort())).create().startCommand(0, 1);
        var s = c.get();
        c.destroy();
        // Destroying the service must close its ZContext and end both threads.
        waitFor(() -> s.context.isClosed() && !s.publisherThread.isAlive() && !s.responderThread.isAlive());
    }

    @Test
    public void deferredTask() {
        var t = new RunnableTask(new DeferredTask("p"), 3);
        t.run();
        // Kind 3 on a DeferredTask target is expected to leave kind at 14.
        assertEquals(14, t.kind);
    }

    static class Back extends ComponentActivity {
        RuntimeException x;

        public void onBackPressed() {
            throw x;
        }
    }

    @Test
    public void libraryKinds() throws Exception {
        var back = new Back();
        back.x = new IllegalStateException("Can not perform this action after onSaveInstanceState");
        // Kind 1 swallows exceptions with these two messages; an IllegalStateException without
        // either message is rethrown.
        run(back, 1);
        back.x = new NullPointerException("Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference");
        run(back, 1);
        back.x = new IllegalStateException();
        assertThrows(IllegalStateException.class, () -> run(back, 1));
        // A single-element array lets the anonymous classes and lambdas write a result the test
        // reads back.
        int[] seen = {0};
        p1_2 w = new p1_2(act) {
            public void drawableStateChanged() {
                seen[0] = r == null ? 1 : 2;
            }
        };
        w.r = w::invalidate;
        run(w, 2);
        var bar = new Toolbar();
        bar.c = new ActionMenuView();
        bar.c.z = new ActionMenuView.Overflow();
        run(bar, 3);
        h_2 h = new h_2(new ListView(act)) {
            public boolean e() {
                return true;
            }
        };
        h.u = h.s = true;
        run(h, 4);
        assertTrue(h.u && !h.s && h.c.f > 0);
        h.c.g = 1;
        run(h, 4);
        v_2 v = new v_2();
        v.f = "x";
        run(v, 5);
        var g = new g0.b_2();
        g.q(2);
        run(g, 6);
        var vp = new ViewPager();
        vp.setScrollState(2);
        run(vp, 8);
        // One combined check of what the runs of kinds 2 to 6 and 8 were expected to change.
        assertTrue(seen[0] == 1 && bar.c.z.showing && !h.u && v.e == "x" && v.f == v_2.k_3 && v.g == 1
                && g.state == 0 && vp.scrollState == 0);
        var dl = new DrawerLayout(act);
        View left = new View(act);
        var lp = new DrawerLayout.LayoutParams(300, 3);
        dl.addView(left, lp);
        // The child is laid out from -300 to 0; after kind 7 its left edge is expected at -280, 20
        // further right, which is the value placed in g.o.
        left.layout(-300, 0, 0, 9);
        g.o = 20;
        run(new b_2(dl, 3, g), 7);
        assertTrue(left.getLeft() == -280 && lp.c && dl.w);
        j_2 k = new j_2();
        var t = k.t = Executors.newSingleThreadExecutor();
        k.j = 1;
        k.w = true;
        k.d = "q";
        k.K = (r, a, b) -> seen[0] = r;
        run(k, 9);
        // Run twice so the check covers the state after the second run.
        run(k, 9);
        assertTrue(seen[0] == -1 && k.A == 2 && k.x && t.isShutdown() && k.t == null);
        (k.N = new HandlerThread("n")).start();
        k.c = new Handler(k.N.getLooper());
        k.z = 1;
        var quit = new RunnableTask(k, 10);
        quit.run();
        // With k.z at 1 the task is expected to be posted again on k.c; with 0, a run is expected
        // to stop k.N within 5 s.
        assertTrue(k.c.hasCallbacks(quit));
        k.z = 0;
        quit.run();
        k.N.join(5000);
        assertFalse(k.N.isAlive());
        // Kind 11 invokes the target, so seen[0] becomes 11.
        run((o1.n_2) () -> seen[0] = 11, 11);
        assertEquals(11, seen[0]);
    }
}
