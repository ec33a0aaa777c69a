/*
 * Runs ChunkDownloadTask jobs on the test thread against a local server from XmdsServerStandIn,
 * which serves files from the temporary cms folder and stores what it receives under cms/received.
 * The int passed with the payload chooses the job: 0 downloads a FileDownloadTask, 1 sends a
 * Bitmap as a screenshot, 2 follows a status task built from a JSONObject, and 3 hands a
 * producer's result to a consumer. Events posted through EventBus are collected in events. The
 * static config and counters set for each test are put back afterwards.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import callback.ResultConsumer;
import callback.ResultProducer;
import events.DownloadsCompleteEvent;
import events.LayoutDownloadedEvent;
import storage.FileStore;
import xmdsserver.XmdsServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChunkDownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context c = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;
    private File cms;

    @Before
    public void setUp() throws Exception {
        cms = tmp.newFolder();
        server = XmdsServerStandIn.start(cms, 0);
        XmdsConfig.xmdsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        XmdsConfig.hardwareKey = "hw1";
        // Starting at 1, a finished download brings the counter to 0 and a DownloadsCompleteEvent
        // follows; starting at 2, a failed download only drops it to 1.
        FileStore.pendingDownloads = 1;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from receiving events in later tests.
        EventBus.getDefault().unregister(this);
        server.stop(0);
        XmdsConfig.xmdsUrl = "";
        XmdsConfig.hardwareKey = null;
        XmdsConfig.offline = false;
        XmdsConfig.screenShotSize = 0;
        XmdsConfig.layoutEventsEnabled = false;
        XmdsLicence.licenceMode = 0;
        FileStore.pendingDownloads = 0;
    }

    @Subscribe
    public void layout(LayoutDownloadedEvent e) {
        events.add(e.layoutId);
    }

    @Subscribe
    public void done(DownloadsCompleteEvent e) {
        events.add("done");
    }

    private String put(String name, int n) throws Exception {
        byte[] b = new byte[n];
        // Seeding by n makes the bytes the same on every run; the returned digest is lowercase
        // hex.
        new Random(n).nextBytes(b);
        // Needed for nested names such as fonts/a.ttf.
        new File(cms, name).getParentFile().mkdirs();
        Files.write(new File(cms, name).toPath(), b);
        return Hashing.md5().hashBytes(b).toString();
    }

    private FileDownloadTask task(String id, String name, String type, String md5, long size) {
        FileDownloadTask t = new FileDownloadTask();
        t.id = id;
        t.fileName = name;
        t.fileType = type;
        t.md5 = md5;
        t.size = size;
        // Only a starting chunk size: the task may change it, as the 2500-byte download ends with
        // 500.
        t.chunkSize = 1000;
        return t;
    }

    private FileDownloadTask get(FileDownloadTask t) {
        run(0, t);
        return t;
    }

    private void run(int type, Object payload) {
        ChunkDownloadTask task = new ChunkDownloadTask(c, payload, type);
        task.owner = new ErrorReporter();
        task.run();
    }

    private ShadowLog.LogItem lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("XFA:GetFile");
        // Returns the last entry under the download tag, and throws when nothing was logged.
        return logs.get(logs.size() - 1);
    }

    private File got(String name) {
        return new File(cms, "received/" + name);
    }

    @Test
    public void downloadsMediaInChunks() throws Exception {
        String md5 = put("7.bin", 2500);
        // Hex digests that differ only in case match
        FileDownloadTask t = get(task("7", "m.bin", "media", md5.toUpperCase(), 2500));
        // The server keeps media 7 as 7.bin, while the task stores it locally as m.bin.
        assertEquals(md5, FileDownloadTask.calculateMd5(FileStore.getFile(c, "m.bin")));
        assertTrue(t.complete);
        assertEquals(500, t.chunkSize);
        assertEquals(0, FileStore.pendingDownloads);
        assertEquals(Arrays.asList("done"), events);
        assertTrue(new String(Files.readAllBytes(new File(c.getFilesDir(), "library.properties").toPath())).contains("m.bin="));
    }

    @Test
    public void wrongMd5RemovesFileAndEmptyChunkStopsLoop() throws Exception {
        put("7.bin", 2500);
        FileStore.pendingDownloads = 2;
        // "00" never equals a real digest, so the file is deleted and the task stays incomplete.
        assertFalse(get(task("7", "m.bin", "media", "00", 2500)).complete);
        assertFalse(FileStore.getFile(c, "m.bin").exists());
        assertEquals(1, FileStore.pendingDownloads);
        assertTrue(events.isEmpty());

        // With 4000 bytes promised and 2500 held, requests go out at 0, 1000 and 2000. The offset
        // moves by the chunk size to 3000 even though only 2500 bytes came, and the empty answer
        // at 3000 ends the loop.
        FileDownloadTask t = get(task("7", "m.bin", "media", "00", 4000));
        assertEquals(3000, t.offset);
        assertEquals(2500, FileStore.getFile(c, "m.bin").length());
        assertEquals("Empty response from web service", lastLog().msg);
    }

    @Test
    public void layoutDependencyAndModeThreeAskTheRightFile() throws Exception {
        XmdsConfig.layoutEventsEnabled = true;
        assertTrue(get(task("12", "12.xlf", "layout", put("12.xlf", 900), 900)).complete);
        // The layout id arrives as an Integer, before the completion event.
        assertEquals(Arrays.asList(12, "done"), events);

        FileDownloadTask d = task("f1", "a.ttf", "dependency", put("fonts/a.ttf", 1500), 1500);
        // Dependencies are fetched by path, here from a subfolder on the server.
        d.path = "fonts/a.ttf";
        assertTrue(get(d).complete);

        String md5 = put("clip.mp4", 300);
        // The server holds clip.mp4 under that name rather than as 99.bin, so asking by id fails
        // with an error log; in licence mode 3 the same task succeeds.
        assertFalse(get(task("99", "clip.mp4", "media", md5, 300)).complete);
        ShadowLog.LogItem error = lastLog();
        assertEquals(Log.ERROR, error.type);
        assertEquals("Unknown file 99", error.msg);
        XmdsLicence.licenceMode = 3;
        assertTrue(get(task("99", "clip.mp4", "media", md5, 300)).complete);
    }

    private void shot(int w, int h, int sentW, int sentH, int n) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        run(1, b);
        assertTrue(b.isRecycled());
        byte[] jpeg = Files.readAllBytes(got("screenshot-" + n + ".jpg").toPath());
        // Every JPEG starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(sentW + "x" + sentH, sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void screenShotsAreScaledAndSent() throws Exception {
        XmdsConfig.screenShotSize = 800;
        // With a limit of 800, the longer side becomes 800 and the other side keeps the ratio:
        // 1080 * 800 / 1920 = 450.
        shot(1920, 1080, 800, 450, 1);
        shot(1080, 1920, 450, 800, 2);
        XmdsConfig.screenShotSize = 0;
        // A limit of 0 sends the image at its own size; the server numbers screenshots 1, 2 and 3
        // across the calls.
        shot(300, 200, 300, 200, 3);
    }

    @Test
    public void modeThreeAndOfflineSendNoScreenShot() {
        XmdsLicence.licenceMode = 3;
        Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        run(1, b);
        // The bitmap is still recycled even though nothing is sent.
        assertTrue(b.isRecycled());
        XmdsLicence.licenceMode = 0;
        XmdsConfig.offline = true;
        run(1, Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        // Neither run sends anything, so the received folder is never created.
        assertFalse(got("").exists());
    }

    @Test
    public void statusUpdateReachesCms() throws Exception {
        ChunkDownloadTask t = new ChunkDownloadTask(c, new JSONObject().put("state", "ok"));
        t.owner = new ErrorReporter();
        t.run();
        run(2, "");
        assertEquals("{\"state\":\"ok\"}", new String(Files.readAllBytes(got("status-1.json").toPath())));
        // Exactly one file, status-1.json holding the JSON text, ends up on the server.
        assertEquals(1, got("").list().length);
    }

    private ChunkDownloadTask callable(ResultProducer producer, ResultConsumer consumer) {
        // Type 3 reuses the fields: owner is the consumer, context the producer, and payload the
        // handler that delivers the result.
        ChunkDownloadTask t = new ChunkDownloadTask(3);
        t.owner = consumer;
        t.context = producer;
        t.payload = new Handler(Looper.getMainLooper());
        return t;
    }

    @Test
    public void callableResultReachesConsumerOnHandlerThread() throws Exception {
        List<Object> results = new ArrayList<>();
        ResultConsumer consumer = r -> {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            results.add(r);
        };
        ChunkDownloadTask ok = callable(() -> 42, consumer);
        ChunkDownloadTask fails = callable(() -> { throw new Exception("no"); }, consumer);
        Thread worker = new Thread(() -> { ok.run(); fails.run(); });
        worker.start();
        worker.join(5000);
        // The worker has finished, yet nothing has arrived, because results are posted to the main
        // looper.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The failing producer yields null rather than an exception, and the assertion inside the
        // consumer shows both results ran on the main thread.
        assertEquals(Arrays.asList(42, null), results);
    }
}
