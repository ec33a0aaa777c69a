/*
 * Builds a new XmdsClient on every call from the address in force at that moment, so a changed
 * XmdsConfig.xmdsUrl takes effect on the next call.
 */
package provider;

import android.content.Context;

import client.XmdsClient;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Hands out the XMDS client for the CMS address in force.
 */
public final class XmdsClientProvider {
    private XmdsClientProvider() {
    }

    /**
     * The client for the current XmdsConfig.xmdsUrl.
     */
    public static XmdsClient getClient(Context context) {
        return new XmdsClient(context, XmdsConfig.xmdsUrl);
    }
}
