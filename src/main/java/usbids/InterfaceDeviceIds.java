/*
 * Fixed table of three USB vendor and product ID pairs, vendor first in each row, all sharing one
 * vendor ID.
 */
package usbids;

/**
 * Silicon Labs CP210x bridges, driven by UsbInterfaceDevice.
 */
public final class InterfaceDeviceIds {
    private InterfaceDeviceIds() {
    }

    /** {vendor, product}: CP2102/CP2109, CP2105, CP2108. */
    public static final int[][] ids = {
        {0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71},
    };
}
