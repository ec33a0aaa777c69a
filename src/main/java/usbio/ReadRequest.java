/*
 * A UsbRequest that records the endpoint passed to initialize and returns that recorded endpoint
 * from getEndpoint instead of the platform's value.
 */
package usbio;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

/**
 * The bulk IN request a reader queues. It keeps the endpoint it was initialized on and answers
 * getEndpoint() from it, so the reader can tell its request apart on any USB host.
 */
public class ReadRequest extends UsbRequest {
    private UsbEndpoint endpoint;

    @Override
    public boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        // Stored before the platform call, so the endpoint is kept even when initialize returns
        // false.
        this.endpoint = endpoint;
        return super.initialize(connection, endpoint);
    }

    @Override
    public UsbEndpoint getEndpoint() {
        // Null until initialize has been called on this request.
        return endpoint;
    }
}
