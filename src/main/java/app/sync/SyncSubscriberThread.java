package app.sync;

import android.os.RemoteException;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import uk.org.galrivio.sync.SyncMessage;

public final class SyncSubscriberThread extends Thread {
    public final ZContext context;
    public SyncListener listener;
    public final String topic;

    public SyncSubscriberThread(final ZContext context, final String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    public final void run() {
        try {
            final ZContext shadow = ZContext.shadow(this.context);
            try {
                final ZMQ.Poller poller = shadow.createPoller(2);
                final ZMQ.Socket control = shadow.createSocket(SocketType.PAIR);
                control.connect("inproc://subctl");
                final ZMQ.Socket subscriber = shadow.createSocket(SocketType.SUB);
                subscriber.connect(this.topic);
                // Only messages whose first frame starts with H or M are delivered; the socket
                // drops anything else the publisher sends.
                subscriber.subscribe("H".getBytes());
                subscriber.subscribe("M".getBytes());
                poller.register(control, ZMQ.Poller.POLLIN);
                poller.register(subscriber, ZMQ.Poller.POLLIN);

                // Start listening
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        poller.poll();
                        if (poller.pollin(0)) {
                            // The control message is consumed before the loop is left.
                            control.recvStr();
                            break;
                        }
                        if (poller.pollin(1)) {
                            final SyncMessage message = new SyncMessage();
                            // Every message is assumed to have exactly two parts; a third part
                            // would be read as the next message's type.
                            message.type = subscriber.recvStr();
                            message.payload = subscriber.recvStr();
                            // listener is read without locking and may be null, in which case the
                            // message is dropped.
                            if (this.listener != null) {
                                this.listener.onMessage(message);
                            }
                        }
                    } catch (ZMQException ex) {
                        if (ex.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                            break;
                        }
                        Log.e("XFA:SyncSubscriber",
                                "Error processing message: " + ex.getMessage());
                        final SyncMessage message = new SyncMessage();
                        message.payload = ex.getMessage();
                        message.isError = true;
                        if (this.listener != null) {
                            this.listener.onMessage(message);
                        }
                    }
                }
            } catch (Throwable t) {
                try {
                    shadow.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }

                throw t;
            }

            shadow.close();
        } catch (Exception ex) {
            Log.e("XFA:SyncSubscriber",
                    "Unable to start Sync queue: " + ex.getClass() + "/" + ex.getMessage());
            // Failures outside the receive loop, such as during socket setup, end the thread after
            // a single error message to the listener.
            if (this.listener != null) {
                // Create an error message and send it to our handler
                final SyncMessage message = new SyncMessage();
                message.payload = ex.getMessage();
                message.isError = true;
                try {
                    this.listener.onMessage(message);
                } catch (RemoteException remoteException) {
                    Log.e("XFA:SyncSubscriber",
                            "Unable to start XMR queue: " + remoteException.getClass() + "/" + remoteException.getMessage());
                }
            }
        }
    }
}
