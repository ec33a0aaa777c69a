/*
 * The constructor picks the communication and data interfaces. process claims the first, opens the
 * second through the parent, then sends the line set-up and starts transfers. DTR and RTS share
 * the lines bitmask, so each setter changes only its own bit and resends both bits. startUp is the
 * hook subclasses extend to send requests before the line set-up.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Driver for CDC-ACM devices, opened at 9600 baud 8N1. The bulk endpoints are on the data
 * interface (class 10); the class requests name the communication interface (class 2).
 */
public class UsbCdcDevice extends UsbHostConnection {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    /** 9600 baud (little-endian), 1 stop bit, no parity, 8 data bits. */
    private static final byte[] LINE_CODING = {(byte) 0x80, 0x25, 0, 0, 0, 0, 8};

    UsbInterface controlInterface;
    UsbInterface dataInterface;
    /** The line state SET_CONTROL_LINE_STATE sends: DTR in bit 0, RTS in bit 1. */
    private int lines;

    public UsbCdcDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(connection);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // A later communication interface replaces an earlier one, but only the first data
            // interface is kept.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
    }

    /** Sends a class request to the communication interface, or interface 0 if there is none. */
    private void request(int request, int value, byte[] data) {
        // Class requests carry the interface number in wIndex; 0 is used when no communication
        // interface was found.
        int index = controlInterface == null ? 0 : controlInterface.getId();
        // 0x21 is the standard request type for a host-to-device class request sent to an
        // interface.
        control(0x21, request, value, index, data);
    }

    /** The requests that set the line up once the interface is claimed. */
    void startUp() {
        request(SET_LINE_CODING, 0, LINE_CODING);
        // Example: lines starts at 0, so setDtr(1) sends 1 and then setRts(1) sends 3, leaving
        // both lines raised.
        setDtr(1);
        setRts(1);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void process() {
        if (controlInterface != null) {
            // Claimed with force, which detaches any kernel driver holding the interface.
            connection.claimInterface(controlInterface, true);
        }
        // When the data interface cannot be opened, no request is sent and no transfer starts.
        if (!open(dataInterface)) {
            return;
        }
        startUp();
        startTransfers();
    }

    @Override
    public void setDtr(int mask) {
        // Example: with lines at 3, setDtr(0) gives 2, so RTS stays raised.
        lines = mask != 0 ? lines | 1 : lines & ~1;
        request(SET_CONTROL_LINE_STATE, lines, null);
    }

    @Override
    public void setRts(int mask) {
        lines = mask != 0 ? lines | 2 : lines & ~2;
        request(SET_CONTROL_LINE_STATE, lines, null);
    }

    /** 0xFFFF holds the break until a request with 0 ends it. */
    @Override
    public void setBreak(int mask) {
        request(SEND_BREAK, mask != 0 ? 0xFFFF : 0, null);
    }

    /** The device has no latency request: it sends a part-filled packet on its own. */
    @Override
    public void setLatency(int mask) {
    }

    /** The device has no timeout request: the value is kept for this driver's control transfers. */
    @Override
    public void setTimeout(int mask) {
        timeout = mask;
    }
}
