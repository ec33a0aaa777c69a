/*
 * Robolectric tests that run the sync services' threads over real ZeroMQ sockets on localhost. The
 * publisher service publishes on port and answers requests on port + 1. The subscriber service
 * turns received messages into ACTION_MESSAGE broadcasts with type, payload and isError extras.
 * Every thread and ZContext a test creates is recorded so that stop can interrupt, close and join
 * them all.
 */
package app.sync;

import static org.junit.Assert.*;

import android.content.Intent;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final List<Thread> threads = new ArrayList<>();
    private final List<ZContext> contexts = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so each test gets its own port pair.
     */
    private final int port = freePort();

    private static int freePort() {
        // Finds a port whose next port is also free, since the responder uses port + 1; if either
        // bind fails, it tries again with a new pair.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(a.getLocalPort() + 1)) {
            return a.getLocalPort();
        } catch (Exception e) {
            return freePort();
        }
    }

    @After
    public void stop() throws Exception {
        // Interrupting threads and closing contexts first wakes threads blocked in socket calls;
        // each thread must then end within 5 s.
        for (Thread t : threads) t.interrupt();
        for (ZContext c : contexts) c.close();
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    private SyncPublisherService publisher() {
        SyncPublisherService s = Robolectric.buildService(SyncPublisherService.class,
                new Intent().putExtra(SyncPublisherService.EXTRA_PORT, port)).create().startCommand(0, 1).get();
        contexts.add(s.context);
        threads.add(s.publisherThread);
        threads.add(s.responderThread);
        return s;
    }

    private SyncSubscriberService subscriber(String channel) {
        SyncSubscriberService s = Robolectric.buildService(SyncSubscriberService.class,
                new Intent().putExtra(SyncSubscriberService.EXTRA_CHANNEL, channel)).create().startCommand(0, 1).get();
        contexts.add(s.context);
        threads.add(s.sender);
        threads.add(s.heartbeatThread);
        threads.add(s.subscriberThread);
        return s;
    }

    // Waits for a first message over a new connection outlast the 30 s handshake timer after which
    // JeroMQ drops a connect whose handshake stuck and connects again.
    private ZMQ.Socket socket(SocketType type) {
        ZContext c = new ZContext();
        contexts.add(c);
        ZMQ.Socket s = c.createSocket(type);
        s.setReceiveTimeOut(40000);
        return s;
    }

    private static Intent broadcast(String type, boolean error, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            // A copy is read because service threads may broadcast during the scan; a null type
            // matches any type.
            for (Intent in : new ArrayList<>(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
                if (SyncSubscriberService.ACTION_MESSAGE.equals(in.getAction())
                        && in.getBooleanExtra("isError", false) == error
                        && (type == null || type.equals(in.getStringExtra("type")))) return in;
            }
            // The total wait is up to tries × 100 ms.
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void responderAnswersUntilStopFrame() throws Exception {
        SyncPublisherService s = publisher();
        ZMQ.Socket req = socket(SocketType.REQ);
        req.connect("tcp://127.0.0.1:" + (port + 1));
        req.send("PING");
        // The responder answers PING with a positive number.
        assertTrue(Long.parseLong(req.recvStr()) > 0);
        // Stopping the publisher thread must also end the responder thread.
        s.publisherThread.requestStop();
        s.responderThread.join(5000);
        assertFalse(s.responderThread.isAlive());
    }

    @Test
    public void publisherSendsHeartbeatEverySecond() throws Exception {
        publisher();
        ZMQ.Socket sub = socket(SocketType.SUB);
        sub.connect("tcp://127.0.0.1:" + port);
        // Subscribing to "H" receives only heartbeats, each a topic frame followed by a number
        // frame; the two heartbeats received must be more than 0.8 s apart.
        sub.subscribe("H".getBytes());
        assertEquals("H", sub.recvStr());
        Long.parseLong(sub.recvStr());
        long start = System.nanoTime();
        assertEquals("H", sub.recvStr());
        Long.parseLong(sub.recvStr());
        assertTrue(System.nanoTime() - start > 800_000_000L);
    }

    @Test
    public void subscriberBroadcastsMessagesAndErrors() throws Exception {
        ZMQ.Socket pub = socket(SocketType.PUB);
        pub.bind("tcp://127.0.0.1:" + port);
        SyncSubscriberService s = subscriber("tcp://127.0.0.1:" + port);
        Intent m = null;
        // PUB drops messages sent before the subscriber has connected and subscribed, so all three
        // are resent, for up to 200 rounds of about 200 ms, until M arrives.
        for (int i = 0; i < 200 && m == null; i++) {
            pub.sendMore("H");
            pub.send("12");
            pub.sendMore("X");
            pub.send("no");
            pub.sendMore("M");
            pub.send("play");
            m = broadcast("M", false, 2);
        }
        assertEquals("play", m.getStringExtra("payload"));
        assertEquals("12", broadcast("H", false, 1).getStringExtra("payload"));
        // The X message must not be broadcast.
        assertNull(broadcast("X", false, 1));

        // An unparsable endpoint must produce an error broadcast within about 5 s; the listener is
        // set by hand because the service did not start this thread.
        SyncSubscriberThread bad = new SyncSubscriberThread(s.context, "tcp://127.0.0.1:x");
        bad.listener = s;
        bad.start();
        threads.add(bad);
        assertNotNull(broadcast(null, true, 50));
    }

    @Test
    public void heartbeatPingsResponder() throws Exception {
        publisher();
        SyncSubscriberService s = subscriber("tcp://127.0.0.1:" + port);
        // Waits up to 60 s for the first heartbeat and reads it under the sender's lock.
        for (int i = 0; i < 600 && s.sender.lastHeartbeat == 0; i++) Thread.sleep(100);
        synchronized (s.sender) {
            assertTrue(s.sender.lastHeartbeat > 0);
        }
    }

    @Test
    public void outOfSyncOnlyWithChannel() throws Exception {
        // The service is created but not started, so no threads run; the sender gets no context or
        // endpoint and is never started, and only its queue and listener are used.
        SyncSubscriberService s = Robolectric.buildService(SyncSubscriberService.class).create().get();
        s.sender = new SyncSenderThread(null, null);
        List<SyncMessage> got = new ArrayList<>();
        s.sender.listener = got::add;
        // The last heartbeat is set 31 s in the past; each SubscriberTask kind 0 run lasts 500 ms
        // and is then interrupted.
        s.sender.lastHeartbeat = System.currentTimeMillis() - 31000;
        for (String channel : new String[] {null, "tcp://127.0.0.1:1"}) {
            s.channel = channel;
            Thread t = new Thread(new SubscriberTask(s, 0));
            threads.add(t);
            t.start();
            Thread.sleep(500);
            t.interrupt();
            t.join(5000);
        }
        // Expects exactly one "T" message, queued and passed to the listener, so only the run with
        // a channel produced it.
        assertEquals(1, s.sender.queue.size());
        assertEquals("T", got.get(0).type);
        assertEquals(1, got.size());
    }

    @Test
    public void destroyingSubscriberEndsThreadsAndContext() throws Exception {
        publisher();
        SyncSubscriberService s = subscriber("tcp://127.0.0.1:" + port);
        for (int i = 0; i < 600 && s.sender.lastHeartbeat == 0; i++) Thread.sleep(100);
        stopAndCheck(s);
        // After destroy, no error broadcast may appear within 500 ms.
        assertNull(broadcast(null, true, 5));
    }

    private void stopAndCheck(SyncSubscriberService s) throws Exception {
        // Saved before onDestroy so the same context can be checked afterwards.
        ZContext c = s.context;
        Thread[] all = {s.sender, s.heartbeatThread, s.subscriberThread};
        s.onDestroy();
        for (Thread t : all) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
        // The context may close after the threads end, so this polls for up to 5 s.
        for (int i = 0; i < 50 && !c.isClosed(); i++) Thread.sleep(100);
        assertTrue(c.isClosed());
    }

    @Test
    public void senderStopEndsSubscriberLoop() throws Exception {
        ZContext c = new ZContext();
        contexts.add(c);
        SyncSenderThread sender = new SyncSenderThread(c, "tcp://127.0.0.1:" + port);
        SyncSubscriberThread sub = new SyncSubscriberThread(c, "tcp://127.0.0.1:" + port);
        threads.add(sender);
        threads.add(sub);
        sub.start();
        sender.start();
        Thread.sleep(300);
        // Sender and subscriber share one context; stopping the sender must end the subscriber
        // within 5 s, with no publisher running on the port.
        sender.requestStop();
        sub.join(5000);
        assertFalse(sub.isAlive());
    }
}
