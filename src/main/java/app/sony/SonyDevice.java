/*
 * Controls a Sony display: screen on and off run command strings through a CommandRunner, reboot
 * sends a broadcast, and install and status checks are not supported. The MAC address lookup asks
 * the TV's local REST API on SDK 34 and later, or runs per-interface commands below that. If
 * neither gives an address it falls back to the base device lookup. The first non-empty result is
 * kept in cachedMac so later calls skip the lookup.
 */
package app.sony;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.common.base.Strings;

import commands.CommandResult;
import commands.CommandRunner;

import devices.BaseDevice;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.XmdsLicence;

public final class SonyDevice extends BaseDevice {
    public final Context context;
    /**
     * Null until a lookup finds a non-empty address; an empty or failed result is never stored, so
     * the next call off the main thread tries again.
     */
    public String cachedMac = null;

    public SonyDevice(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * Any exception from the runner is logged with the command string and swallowed, giving null,
     * so callers check the result before reading it.
     */
    public static SonyCommandResult runSonyCommand(String commandString) {
        CommandResult result = null;

        try
        {
            CommandRunner commandProcessor = new CommandRunner(3);
            result = commandProcessor.run(new Command(commandString));
        }
        catch (Exception e)
        {
            AppLog.get("Sony").error("%s: %s", commandString, e.getMessage());
        }

        return (SonyCommandResult) result;
    }

    @Override
    public final boolean supportsStatusCheck() {
        return  false;
    }

    @Override
    public final void screenOn() {
        AppLog.get("Sony").info("screenOn");
        runSonyCommand("sony|screenon");
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final void reboot() {
        Intent intent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
        context.sendBroadcast(intent);
    }

    @Override
    public final boolean supportsRemoteInstall() {
        return false;
    }

    @Override
    public final void install(File file, boolean deletefile) {
        AppLog.get("Sony").error("Sony install should be done via RDM");
    }

    @Override
    public final void screenOff() {
        AppLog.get("Sony").info("screenOff");
        runSonyCommand("sony|screenoff");
    }

    @Override
    public final String getMacAddress() {
        // The main thread gets only the cached value, possibly null, because the lookups below
        // block on network or command calls.
        if (Looper.getMainLooper().isCurrentThread()) {
            return cachedMac;
        } else if (!Strings.isNullOrEmpty(cachedMac)) {
            return cachedMac;
        }

        String mac = null;
        if (Build.VERSION.SDK_INT >= 34) {
            // ask the TV's local REST API for its network settings
            final String commandString = "{\"method\":\"getNetworkSettings\",\"id\":1,\"params\":[{\"netif\":\"\"}],\"version\":\"1.0\"}";

            // A client derived from the shared one, so these short limits of 2 s to connect and 5
            // s per call do not change the shared client; the response is closed when the block
            // ends.
            try (final Response response = XmdsLicence.httpClient.newBuilder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .callTimeout(5, TimeUnit.SECONDS)
                    .build()
                    .newCall(
                        new Request.Builder()
                            .url("http://localhost/sony/system")
                            .header("X-Auth-PSK", "SONY_REST_PSK_PLACEHOLDER")
                            .post(RequestBody.create(commandString, SonyRestClient.JSON))
                            .build())
                    .execute()) {

                // A failed status or missing body leaves mac null and logs the status and any body
                // text, so the generic fallback below runs.
                if (!response.isSuccessful() || response.body() == null) {
                    final String responseText = response.body() != null ? response.body().string() : "";
                    AppLog.get("SonyRestClient").error("getMacAddress: REST call failed, status code = %d, body = %s", response.code(), responseText);
                } else {
                    mac = SonyRestClient.parseMacAddress(response.body().string());
                }
            }
            catch (Exception e) {
                // Timeouts, I/O errors and JSON parse errors all end here with mac still null.
                AppLog.get("SonyRestClient").error("getMacAddress: %s", e.getMessage());
            }
        } else {
            SonyCommandResult result =
                SonyDevice.runSonyCommand("sony|macaddress|" + "eth0");
            if (result != null && result.success)
            {
                mac = result.output();
            }

            // wlan0 is tried only when eth0 gave no output, so a wired address wins.
            if (Strings.isNullOrEmpty(mac)) {
                result =
                    SonyDevice.runSonyCommand("sony|macaddress|" + "wlan0");
                if (result != null && result.success)
                {
                    mac = result.output();
                }
            }
        }

        if (Strings.isNullOrEmpty(mac)) {
            AppLog.get("Sony").warn("getMacAddress: Sony MAC lookup unavailable, falling back to generic OS lookup");
            // Used whenever the Sony-specific path yields null or empty, on either SDK branch.
            mac = super.getMacAddress();
        }

        if (!Strings.isNullOrEmpty(mac)) {
            cachedMac = mac;
        }

        AppLog.get("Sony").info("getMacAddress: %s", cachedMac);
        return cachedMac;
    }
}
