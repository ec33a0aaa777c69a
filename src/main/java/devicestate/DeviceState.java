/*
 * Wraps one UsbHostConnection in an immutable holder whose final field only the constructor sets.
 */
package devicestate;

import app.usb.UsbHostConnection;

/**
 * The state the reader looks up for a connection: the driver it belongs to.
 */
public final class DeviceState {
    public final UsbHostConnection device;

    public DeviceState(UsbHostConnection device) {
        this.device = device;
    }
}
