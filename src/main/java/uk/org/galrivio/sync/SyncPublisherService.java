/*
 * A started service that cannot be bound. On its first start with an intent, it builds one
 * ZContext and shares it between a publisher thread on the given port and a responder thread on
 * the port plus one. onDestroy hands teardown to a new thread and returns without waiting for it.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.RunnableTask;
import app.sync.SyncPublisherThread;
import app.sync.SyncResponderThread;

import org.zeromq.ZContext;

/**
 * Leads a sync group: publishes heartbeats on the port given in the start intent and answers
 * requests on the port after it.
 */
public class SyncPublisherService extends Service {
    /** Intent extra: the publisher's port (int). */
    public static final String EXTRA_PORT = "port";

    public ZContext context;
    public SyncPublisherThread publisherThread;
    public SyncResponderThread responderThread;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Later starts do nothing while context is set. Example: port 5000 puts the responder on
        // 5001; a missing extra gives 0 and 1.
        if (context == null && intent != null) {
            final int port = intent.getIntExtra(EXTRA_PORT, 0);
            context = new ZContext();
            publisherThread = new SyncPublisherThread(context, port);
            publisherThread.start();
            responderThread = new SyncResponderThread();
            responderThread.context = context;
            responderThread.port = port + 1;
            responderThread.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the threads and closes the context on a new thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        new Thread(new RunnableTask(this, 0)).start();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
