/*
 * A plain mutable holder: the activity and whether page loading is put off.
 */
package bridge;

import android.app.Activity;

/**
 * What the config page's bridge needs from its screen.
 */
public final class BridgeConfig {
    public Activity activity;
    public boolean delayPageLoad;
}
