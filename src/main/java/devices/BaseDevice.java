/*
 * An abstract device: the capability checks and actions are left to subclasses, and a MAC lookup
 * and a blank-text test are shared. getMacAddress tries two named interfaces, then scans them all,
 * and formats the first hardware address it finds through hardwareAddress.
 */
package devices;

import android.content.Context;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import uk.org.galrivio.log.AppLog;

/**
 * A kind of device the player runs on: screen power, reboot, install and the MAC address.
 */
public abstract class BaseDevice {

    /**
     * The context is the subclass's to keep; the generic lookups here need none.
     */
    protected BaseDevice(Context context) {
    }

    public abstract boolean supportsStatusCheck();

    public abstract void screenOn();

    public abstract void screenOff();

    public abstract boolean isSupported();

    public abstract void reboot();

    public abstract boolean supportsRemoteInstall();

    public abstract void install(File file, boolean deleteFile);

    /**
     * The generic MAC address lookup through the OS: eth0, then wlan0, then the first interface
     * with a hardware address, formatted {@code aa:bb:cc:dd:ee:ff}. Null when none has one.
     */
    public String getMacAddress() {
        try {
            String mac = hardwareAddress(NetworkInterface.getByName("eth0"));
            if (mac == null) {
                mac = hardwareAddress(NetworkInterface.getByName("wlan0"));
            }
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // The scan runs only while mac is null and skips a null list; it revisits eth0 and
            // wlan0, which give null again.
            while (mac == null && all != null && all.hasMoreElements()) {
                mac = hardwareAddress(all.nextElement());
            }
            return mac;
        } catch (SocketException e) {
            AppLog.get("BaseDevice").error("getMacAddress: %s", e.getMessage());
            return null;
        }
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        // trim drops every character up to U+0020, so text made only of spaces, tabs or newlines
        // counts as blank.
        return text == null || text.trim().isEmpty();
    }

    private static String hardwareAddress(NetworkInterface networkInterface) throws SocketException {
        // A missing interface, or one without a hardware address, gives null or no bytes and is
        // skipped.
        byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
        if (address == null || address.length == 0) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            // For hex, the formatter treats a negative byte as unsigned. Example: bytes 0, 26 and
            // -1 give 00:1a:ff.
            mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return mac.toString();
    }
}
