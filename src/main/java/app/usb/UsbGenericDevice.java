/*
 * Reuses the CDC driver but always takes interface 0 as the data interface. In startUp it sends
 * the vendor writes before the parent's line set-up.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Driver for Prolific PL2303 bridges. After its vendor set-up the chip takes the CDC-ACM line
 * requests on interface 0, which also carries the bulk endpoints.
 */
public class UsbGenericDevice extends UsbCdcDevice {
    /** Vendor writes {value, index} that set the chip up. */
    private static final int[][] VENDOR_WRITES = {{0x0404, 0}, {0x0404, 1}, {0, 1}, {1, 0}, {2, 0x44}};

    public UsbGenericDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
        dataInterface = device.getInterface(0);
    }

    @Override
    void startUp() {
        for (int[] write : VENDOR_WRITES) {
            // 0x40 is a host-to-device vendor request to the device; the pairs go out in table
            // order, one request each.
            control(0x40, 0x01, write[0], write[1], null);
        }
        super.startUp();
    }
}
