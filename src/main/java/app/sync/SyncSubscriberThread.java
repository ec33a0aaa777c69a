package app.sync;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

import uk.org.galrivio.sync.SyncMessage;

public final class SyncSubscriberThread extends Thread {
    public final e6.b_2 context;
    /**
     * Checked before every call, so it may be null or be set after the thread starts.
     */
    public SyncListener listener;
    public final String topic;

    public SyncSubscriberThread(final e6.b_2 context, final String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    public final void run() {
        try {
            final e6.b_2 shadow = e6.b_2.c(this.context);
            try {
                final e6.f_2 poller = new e6.f_2(shadow.c);
                // Index 0 in the loop is the control socket and index 1 the subscriber, matching
                // the registration order below.
                final e6.g control = shadow.b(0);
                control.b("inproc://subctl");
                final e6.g subscriber = shadow.b(2);
                subscriber.b(this.topic);
                subscriber.p(6, "H".getBytes());
                subscriber.p(6, "M".getBytes());
                poller.e(control);
                poller.e(subscriber);

                // Start listening
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        poller.b();
                        if (poller.c(0)) {
                            control.e();
                            break;
                        }
                        if (poller.c(1)) {
                            final SyncMessage message = new SyncMessage();
                            // Each message is two frames read in order: type first, then payload.
                            message.type = subscriber.e();
                            message.payload = subscriber.e();
                            if (this.listener != null) {
                                this.listener.onMessage(message);
                            }
                        }
                    } catch (e6.i_2 ex) {
                        final HashMap errors = e6.d.f;
                        // Only this code ends the loop quietly; any other error is logged, passed
                        // to the listener with isError set, and polling continues.
                        if (ex.c == 156384765) {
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
                // The context is closed on both paths, with a close failure kept as suppressed. A
                // thrown Error escapes the catch below.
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
            // A RemoteException from onMessage inside the loop also ends up here after the context
            // is closed, so the listener is called once more.
            if (this.listener != null) {
                // Create an error message and send it to our handler
                final SyncMessage message = new SyncMessage();
                message.payload = ex.getMessage();
                message.isError = true;
                try {
                    this.listener.onMessage(message);
                } catch (RemoteException ex3) {
                    Log.e("XFA:SyncSubscriber",
                            "Unable to start XMR queue: " + ex3.getClass() + "/" + ex3.getMessage());
                }
            }
        }
    }
}
