/*
 * Drives a chip whose ports are separate interfaces, so every vendor request names usbInterface's
 * id. process opens that interface, enables it, sets the baud divisor and the line format, raises
 * DTR and RTS, then starts transfers. The hasDtr and hasRts flags decide whether those lines are
 * ever driven. Latency requests are ignored and timeout is only stored.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Driver for Silicon Labs CP210x bridges, opened at 9600 baud 8N1. Each port of the chip is an
 * interface, and its vendor requests name that interface.
 */
public class UsbInterfaceDevice extends UsbHostConnection {
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_BAUDDIV = 0x01;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BREAK = 0x05;
    private static final int SET_MHS = 0x07;

    /** The modem lines the device has. CTS and DSR are inputs; DTR and RTS are driven if present. */
    public boolean hasCts = true;
    public boolean hasDsr = true;
    public boolean hasDtr = true;
    public boolean hasRts = true;
    /** The interface of the port. */
    public UsbInterface usbInterface;

    public UsbInterfaceDevice(UsbDevice device, UsbDeviceConnection connection) {
        this(connection);
        // Takes the first interface, the chip's first port.
        usbInterface = device.getInterface(0);
    }

    /** The caller sets usbInterface before process(). */
    public UsbInterfaceDevice(UsbDeviceConnection connection) {
        // usbInterface stays null here, and any request sent before it is set throws
        // NullPointerException at getId.
        super(connection);
    }

    private void request(int request, int value) {
        // 0x41 is the standard request type for a host-to-device vendor request to an interface,
        // matching the id in wIndex.
        control(0x41, request, value, usbInterface.getId(), null);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void process() {
        if (!open(usbInterface)) {
            return;
        }
        request(IFC_ENABLE, 1);
        // 9600 baud: the 3.6864 MHz clock divided by 384
        request(SET_BAUDDIV, 384);
        // 8 data bits, no parity, 1 stop bit
        request(SET_LINE_CTL, 0x0800);
        // If hasDtr or hasRts is cleared before process, the matching request is skipped here and
        // in later calls.
        setDtr(1);
        setRts(1);
        startTransfers();
    }

    /** Bit 8 lets the request change DTR, bit 0 is its level. */
    @Override
    public void setDtr(int mask) {
        if (hasDtr) {
            request(SET_MHS, mask != 0 ? 0x0101 : 0x0100);
        }
    }

    /** Bit 9 lets the request change RTS, bit 1 is its level. */
    @Override
    public void setRts(int mask) {
        if (hasRts) {
            request(SET_MHS, mask != 0 ? 0x0202 : 0x0200);
        }
    }

    @Override
    public void setBreak(int mask) {
        // Unlike DTR and RTS, the break request has no flag guarding it.
        request(SET_BREAK, mask != 0 ? 1 : 0);
    }

    /** The chip has no latency request: it sends a part-filled packet by its own timer. */
    @Override
    public void setLatency(int mask) {
    }

    /** The chip has no timeout request: the value is kept for this driver's control transfers. */
    @Override
    public void setTimeout(int mask) {
        timeout = mask;
    }
}
