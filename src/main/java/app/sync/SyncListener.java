/*
 * A callback for each sync message; an implementation may throw RemoteException to its caller.
 */
package app.sync;

import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

/**
 * Receives the messages of a sync group, errors included.
 */
public interface SyncListener {
    void onMessage(SyncMessage message) throws RemoteException;
}
