/*
 * Handles the alarm broadcast only by logging the received intent at debug level under its own
 * tag; nothing else happens.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.AppLog;

/**
 * Receives the XMDS service alarm.
 */
public final class XmdsServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.tag("XmdsServiceReceiver").debug("onReceive: %s", intent);
    }
}
