/*
 * Finds or creates the device's hardware key and checks it with the licence server, each on a
 * thread of its own. load() runs first: it reads the stored installation id, or derives one from
 * device values, then publishes it through the volatile hardwareKey while loading reports
 * progress. refresh() reads hardwareKey at the moment its thread runs and passes it with
 * XmdsConfig.licenceCode to LicenceManager.check, then records the verdict in XmdsLicence.
 */
package licence;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * The device's licence: its hardware key, loaded in the background, and the licence server's
 * answer for it.
 */
public final class DeviceLicence {
    public final Context context;
    private volatile boolean loading = false;
    private volatile String hardwareKey;

    public DeviceLicence(Context context) {
        this.context = context;
    }

    public boolean isLoading() {
        return loading;
    }

    public String getHardwareKey() {
        return hardwareKey;
    }

    /**
     * Loads the hardware key on a background thread: the stored installation id, or a new one
     * derived from the device and stored.
     */
    public synchronized void load() {
        // Set before the thread starts, so isLoading() is already true when load() returns.
        loading = true;
        new Thread(() -> {
            try {
                String key = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getString("INSTALLATION", null);
                if (Strings.isNullOrEmpty(key)) {
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // nameUUIDFromBytes builds a name-based (MD5) UUID, so the same Android ID,
                    // manufacturer, model and serial always give the same key again.
                    key = UUID.nameUUIDFromBytes((androidId + Build.MANUFACTURER + Build.MODEL + Build.SERIAL)
                            .getBytes(StandardCharsets.UTF_8)).toString();
                    XmdsLicence.setInstallationId(context, key);
                } else {
                    XmdsLicence.installationId = key;
                }
                hardwareKey = key;
            } finally {
                // Cleared in finally, so isLoading() turns false even when reading or deriving
                // throws; hardwareKey then stays null.
                loading = false;
            }
        }, "LicenceLoad").start();
    }

    /**
     * Asks the licence server, in the background, whether the hardware key and licence code hold a
     * licence, and records the answer. Nothing is recorded when the server cannot be reached.
     */
    public void refresh() {
        new Thread(() -> {
            try {
                // If load() has not finished, hardwareKey is still null here, and check sends it
                // as an empty string.
                String refusal = LicenceManager.check(hardwareKey, XmdsConfig.licenceCode);
                if (refusal != null) {
                    AppLog.tag("DeviceLicence").warn("refresh: %s", refusal);
                }
                XmdsLicence.setLicensed(context, refusal == null, true);
            } catch (IOException e) {
                AppLog.tag("DeviceLicence").error("refresh: licence server unreachable: %s", e.getMessage());
            }
        }, "LicenceRefresh").start();
    }
}
