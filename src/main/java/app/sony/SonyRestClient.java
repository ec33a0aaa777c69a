package app.sony;

import com.google.common.base.Strings;

import devices.BaseDevice;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.AppLog;

/**
 * Helpers for the Sony TV's local REST API.
 */
public final class SonyRestClient {

    public static final MediaType JSON = MediaType.get("application/json");

    /**
     * The pre-shared key sent in the X-Auth-PSK header, the value SonyDevice sends.
     */
    public static final String PSK = "SONY_REST_PSK_PLACEHOLDER";

    /**
     * Parse a system.getNetworkSettings response and return the best hwAddr
     * for use as the MAC address.
     *
     * The response has the shape:
     *   {"result":[[ {"netif":"eth0","hwAddr":"...", ...},
     *                {"netif":"wlan0","hwAddr":"...", ...}, ...]], ...}
     *
     * The first eth0 hwAddr wins if present, then the first wlan0 hwAddr,
     * otherwise the first usable hwAddr.
     */
    public static String parseMacAddress(final String responseText) throws JSONException {
        // Throws JSONException on text that is not a JSON object. The caller catches it and logs
        // it.
        final JSONObject response = new JSONObject(responseText);
        if (response.has("error")) {
            AppLog.get("SonyRestClient").error("parseMacAddress: %s", response.get("error").toString());
            return null;
        }

        // Only the first inner array of "result" is read. A missing or empty "result" throws.
        final JSONArray interfaces = response.getJSONArray("result").getJSONArray(0);
        String wlan0Mac = null;
        String firstMac = null;

        for (int i = 0; i < interfaces.length(); ++i) {
            final JSONObject interfaceSettings = interfaces.getJSONObject(i);
            // treat blank hwAddr as absent so we never return an empty MAC.
            final String hwAddr = interfaceSettings.optString("hwAddr", null);
            if (BaseDevice.isBlank(hwAddr)) {
                continue;
            }

            final String netif = interfaceSettings.optString("netif", "");
            // The first usable eth0 entry returns at once, so later entries are never read.
            if ("eth0".equals(netif)) {
                return hwAddr;
            }
            // Only the first usable wlan0 address is kept. Later ones only matter for firstMac if
            // nothing came before them.
            if ("wlan0".equals(netif) && wlan0Mac == null) {
                wlan0Mac = hwAddr;
            }

            if (firstMac == null) {
                firstMac = hwAddr;
            }
        }

        // "" is as unusable as null for callers checking with
        // Strings.isNullOrEmpty(), so guard both with the same check.
        String mac = !Strings.isNullOrEmpty(wlan0Mac) ? wlan0Mac
                : firstMac;

        // mac is null when the array is empty or every hwAddr is blank.
        if (Strings.isNullOrEmpty(mac)) {
            AppLog.get("SonyRestClient").warn("parseMacAddress: no usable hwAddr in response");
        }

        return mac;
    }
}
