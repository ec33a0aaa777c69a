package app.sync;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.ThreadLocalRandom;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncSubscriberService;

public final class SubscriberTask implements Runnable {

    public final SyncSubscriberService service;
    public final int kind;

    public SubscriberTask(final SyncSubscriberService service,
                          final int kind
    ) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    // An interrupt during put or sleep lands in the InterruptedException catch, so
                    // the loop ends within one wait.
                    while (!Thread.currentThread().isInterrupted()) {
                        // Send a ping over the inproc channel to the subscriber thread, at a random interval of 1 to 15 seconds
                        //  -> cancelled internally if we don't have a channel
                        if (!Strings.isNullOrEmpty(service.channel)) {
                            // Read once: the stop task may null the field while this loop runs.
                            final SyncSenderThread sender = service.sender;
                            if (sender != null) {
                                sender.queue.put("PING");

                                // Check that the publisher is still responsive (had a heartbeat received in the last 30 seconds)
                                // If not -> report that we're out of sync
                                long lastHeartbeat;
                                // Copied under the sender's monitor; the comparison runs after the
                                // monitor is released.
                                synchronized (sender) {
                                    lastHeartbeat = sender.lastHeartbeat;
                                }
                                // Stale when more than 30000 ms old: a heartbeat at 100000 counts
                                // as lost from 130001 on.
                                if ((lastHeartbeat + 30000) < System.currentTimeMillis()) {
                                    // Create a network event informing everyone that we're "out of sync"
                                    if (sender.listener != null) {
                                        sender.listener.onMessage(new SyncMessage("T", ""));
                                    }
                                }
                            }
                        }

                        // nextLong excludes its upper bound, so each wait lasts 1000 to 14999 ms.
                        Thread.sleep(ThreadLocalRandom.current().nextLong(1000, 15000));
                    }
                } catch (InterruptedException e) {
                    // Not a problem
                } catch (Exception e) {
                    // Appear to have died due to an unhandled exception, record that fact in the log
                    Log.e("XFA:SyncSubService", "mHeartbeat: " + e.getClass() + "/" + e.getMessage());
                }
            break;
            default:
                // The stop requests come before the context is closed and the threads are joined;
                // each join has no timeout.
                try {
                    // Signal the heartbeat and sender threads to stop
                    // A repeated stop finds the fields of threads it already stopped nulled.
                    if (service.heartbeatThread != null) {
                        service.heartbeatThread.requestStop();
                    }
                    if (service.sender != null) {
                        service.sender.requestStop();
                    }

                    // Give the threads a moment to finish
                    Thread.sleep(100);


                    // Terminate the context
                    if (service.context != null) {
                        service.context.close();
                        // Nulled so a repeated stop does not close it again.
                        service.context = null;
                    }

                    // Stop the listener thread
                    if (service.listenerThread != null && service.listenerThread.isAlive()) {
                        try {
                            service.listenerThread.interrupt();
                            service.listenerThread.join();
                            // The field is cleared only after a completed join; an interrupted
                            // join leaves it set.
                            service.listenerThread = null;
                        } catch (InterruptedException e) {

                        }
                    }

                    // Stop the sender
                    if (service.sender != null && service.sender.isAlive()) {
                        try {
                            service.sender.interrupt();
                            service.sender.join();
                            service.sender = null;
                        } catch (InterruptedException e) {

                        }
                    }


                    // Stop the subscriber thread
                    if (service.subscriberThread != null && service.subscriberThread.isAlive()) {
                        try {
                            service.subscriberThread.interrupt();
                            service.subscriberThread.join();
                            service.subscriberThread = null;
                        } catch (InterruptedException e) {

                        }
                    }

                    // Stop the heartbeat thread
                    if (service.heartbeatThread != null && service.heartbeatThread.isAlive()) {
                        try {
                            service.heartbeatThread.interrupt();
                            service.heartbeatThread.join();
                            service.heartbeatThread = null;
                        } catch (InterruptedException e) {

                        }
                    }
                } catch (Exception e) {
                    // An exception at any step skips all later steps and is only logged.
                    Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
                }
            break;
        }
    }
}
