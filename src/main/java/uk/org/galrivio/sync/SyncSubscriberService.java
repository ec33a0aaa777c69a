/*
 * On the first start with an intent, builds one ZContext and shares it among three threads: a
 * sender aimed at the responder derived from the channel, a subscriber on the channel itself, and
 * a heartbeat thread given this service. The service is the listener of the sender and the
 * subscriber, so every message they pass to onMessage is rebroadcast with ACTION_MESSAGE.
 * onDestroy starts teardown on a new thread before the service is destroyed.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SubscriberTask;
import app.sync.SyncHeartbeatThread;
import app.sync.SyncListener;
import app.sync.SyncSenderThread;
import app.sync.SyncSubscriberThread;

import com.google.common.base.Strings;

import org.zeromq.ZContext;

/**
 * Follows a sync group: subscribes to the publisher's channel given in the start intent, pings its
 * responder, and sends each message on as a broadcast intent.
 */
public class SyncSubscriberService extends Service implements SyncListener {
    /** Intent extra: the publisher's channel, tcp://host:port. */
    public static final String EXTRA_CHANNEL = "channel";
    /** Action of the broadcast carrying each message, with extras type, payload and isError. */
    public static final String ACTION_MESSAGE = "uk.org.galrivio.sync.MESSAGE";

    public String channel;
    public ZContext context;
    public SyncSenderThread sender;
    public SyncHeartbeatThread heartbeatThread;
    public SyncSubscriberThread subscriberThread;
    public Thread listenerThread;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (context == null && intent != null) {
            channel = intent.getStringExtra(EXTRA_CHANNEL);
            context = new ZContext();
            sender = new SyncSenderThread(context, responderOf(channel));
            // The listener is set before start, so the thread cannot run before it has somewhere
            // to deliver.
            sender.listener = this;
            sender.start();
            subscriberThread = new SyncSubscriberThread(context, channel);
            subscriberThread.listener = this;
            subscriberThread.start();
            heartbeatThread = new SyncHeartbeatThread(this);
            heartbeatThread.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * The responder answers on the port after the publisher's, on the same host.
     */
    private static String responderOf(final String channel) {
        if (Strings.isNullOrEmpty(channel)) {
            return null;
        }
        final int colon = channel.lastIndexOf(':');
        return channel.substring(0, colon + 1) + (Integer.parseInt(channel.substring(colon + 1)) + 1);
    }

    @Override
    public void onMessage(final SyncMessage message) {
        sendBroadcast(new Intent(ACTION_MESSAGE)
                .putExtra("type", message.type)
                .putExtra("payload", message.payload)
                .putExtra("isError", message.isError));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Started before super.onDestroy(), and the service does not wait for it to finish.
        new Thread(new SubscriberTask(this, 1)).start();
        super.onDestroy();
    }
}
