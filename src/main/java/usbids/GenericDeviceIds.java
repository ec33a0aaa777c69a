/*
 * Fixed table of USB vendor and product ID pairs, one two-element row each, vendor first.
 */
package usbids;

/**
 * Prolific PL2303 bridges, driven by UsbGenericDevice.
 */
public final class GenericDeviceIds {
    private GenericDeviceIds() {
    }

    /** {vendor, product}: PL2303 (HX family), ATEN UC-232A. */
    public static final int[][] ids = {
        {0x067B, 0x2303}, {0x0557, 0x2008},
    };
}
