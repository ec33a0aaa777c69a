/*
 * Fixed table of five USB vendor and product ID pairs, vendor first in each row, all sharing one
 * vendor ID.
 */
package usbids;

/**
 * FTDI serial chips, driven by UsbHostDevice.
 */
public final class HostDeviceIds {
    private HostDeviceIds() {
    }

    /** {vendor, product}: FT232R, FT2232, FT4232, FT232H, FT-X. */
    public static final int[][] ids = {
        {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015},
    };
}
