/*
 * Takes texts from its queue and sends each to the responder as a request, waiting up to
 * ANSWER_TIMEOUT for the reply. Every reply stamps lastHeartbeat, which readers must take under
 * this thread's monitor. requestStop only counts down the latch, and the loop sees that within one
 * poll. The thread then sends STOP without blocking on its bound PAIR socket, so the thread paired
 * with it ends too. The shadow context closes both sockets when run returns.
 */
package app.sync;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.log.Logger;

/**
 * Sends each queued text to the publisher's responder and records when an answer comes. It also
 * binds the subscriber thread's control channel and, when stopped, sends it the stop frame.
 */
public final class SyncSenderThread extends Thread {
    private static final Logger LOG = AppLog.get("XFA:SyncSender");
    /** How long a request waits for its answer, in ms. */
    private static final int ANSWER_TIMEOUT = 5000;

    /**
     * The queue is unbounded and thread-safe, so any thread may offer texts; texts still queued
     * when the loop stops are never sent.
     */
    public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * When the responder last answered (System.currentTimeMillis()); guarded by this thread's
     * monitor.
     */
    public long lastHeartbeat;
    public SyncListener listener;
    private final ZContext context;
    private final String address;
    private final CountDownLatch stop = new CountDownLatch(1);

    /**
     * @param address the responder's tcp://host:port
     */
    public SyncSenderThread(final ZContext context, final String address) {
        this.context = context;
        this.address = address;
    }

    /**
     * Ends the loop; the stop frame then goes to the subscriber thread.
     */
    public void requestStop() {
        stop.countDown();
    }

    @Override
    public void run() {
        try (ZContext shadow = ZContext.shadow(context)) {
            final ZMQ.Socket control = shadow.createSocket(SocketType.PAIR);
            control.bind("inproc://subctl");
            final ZMQ.Socket request = shadow.createSocket(SocketType.REQ);
            // An unanswered request must not block the next one.
            request.setReqRelaxed(true);
            // Each request is tagged, so a late reply to an earlier request is discarded rather
            // than read as this one's answer.
            request.setReqCorrelate(true);
            // After the timeout recvStr returns null, so a lost reply holds the loop for at most
            // five seconds.
            request.setReceiveTimeOut(ANSWER_TIMEOUT);
            request.connect(address);
            while (stop.getCount() > 0) {
                // Shorter than the 100 ms SubscriberTask gives before it closes the context.
                final String text = queue.poll(50, TimeUnit.MILLISECONDS);
                if (text == null) {
                    continue;
                }
                request.send(text);
                if (request.recvStr() != null) {
                    // Synchronized so a reader on another thread sees the whole long as written,
                    // never half of an update.
                    synchronized (this) {
                        lastHeartbeat = System.currentTimeMillis();
                    }
                }
            }
            control.send("STOP", ZMQ.DONTWAIT);
        } catch (InterruptedException e) {
            // Stopped
        } catch (Exception e) {
            LOG.error("run: %s/%s", e.getClass(), e.getMessage());
        }
    }
}
