/*
 * Fixed table of two USB vendor and product ID pairs, vendor first in each two-element row; the
 * private constructor keeps the class from being instantiated.
 */
package usbids;

/**
 * Single-port products built on a CP210x bridge, driven by UsbInterfaceDevice on interface 0
 * without modem lines.
 */
public final class SingleInterfaceDeviceIds {
    private SingleInterfaceDeviceIds() {
    }

    /** {vendor, product}: Dynastream ANT development board, ANT2USB stick. */
    public static final int[][] ids = {
        {0x0FCF, 0x1003}, {0x0FCF, 0x1004},
    };
}
