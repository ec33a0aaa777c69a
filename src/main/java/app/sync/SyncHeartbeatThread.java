/*
 * Wraps a SubscriberTask of kind 0 in a thread; requestStop only interrupts that thread.
 */
package app.sync;

import uk.org.galrivio.sync.SyncSubscriberService;

/**
 * Runs the subscriber's heartbeat loop (SubscriberTask kind 0).
 */
public final class SyncHeartbeatThread extends Thread {

    public SyncHeartbeatThread(final SyncSubscriberService service) {
        super(new SubscriberTask(service, 0));
    }

    public void requestStop() {
        interrupt();
    }
}
