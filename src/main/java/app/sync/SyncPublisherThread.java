/*
 * On a shadow of the shared ZContext, binds a PAIR control socket and a PUB socket on the given
 * TCP port. It then publishes a two-frame heartbeat until requestStop counts the latch down.
 * Leaving the loop sends STOP on the control socket without blocking, so the thread paired with it
 * ends too, and closing the shadow closes both sockets. An interrupt ends the thread quietly; any
 * other exception is logged.
 */
package app.sync;

import android.os.SystemClock;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.log.Logger;

/**
 * Publishes a heartbeat (frames "H" and the elapsed realtime) every second, and binds the
 * responder's control channel so that a stop also ends the responder.
 */
public final class SyncPublisherThread extends Thread {
    private static final Logger LOG = AppLog.get("XFA:SyncPublisher");

    private final ZContext context;
    private final int port;
    private final CountDownLatch stop = new CountDownLatch(1);

    public SyncPublisherThread(final ZContext context, final int port) {
        this.context = context;
        this.port = port;
    }

    /**
     * Sends the stop frame to the responder and leaves.
     */
    public void requestStop() {
        stop.countDown();
    }

    @Override
    public void run() {
        try (ZContext shadow = ZContext.shadow(context)) {
            final ZMQ.Socket control = shadow.createSocket(SocketType.PAIR);
            control.bind("inproc://pubctl");
            final ZMQ.Socket publisher = shadow.createSocket(SocketType.PUB);
            publisher.bind("tcp://*:" + port);
            do {
                publisher.sendMore("H");
                publisher.send("" + SystemClock.elapsedRealtime());
            } while (!stop.await(1, TimeUnit.SECONDS));
            control.send("STOP", ZMQ.DONTWAIT);
        } catch (InterruptedException e) {
            // Stopped
        } catch (Exception e) {
            LOG.error("run: %s/%s", e.getClass(), e.getMessage());
        }
    }
}
