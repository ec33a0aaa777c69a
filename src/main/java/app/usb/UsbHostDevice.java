/*
 * Sends every setting as a vendor request to one port index, chosen from the interface count.
 * process opens interface 0, then resets the chip and sets baud, 8N1, DTR, RTS and a 16 ms
 * latency. It then marks pending and starts transfers. A failed open returns before any request is
 * sent.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import devicestate.DeviceState;

/**
 * Driver for FTDI serial chips, opened at 9600 baud 8N1 on the first port. The chip starts every
 * 64-byte block it sends with two status bytes, which the reader strips.
 */
public class UsbHostDevice extends UsbHostConnection {
    private static final int SIO_RESET = 0;
    private static final int SIO_MODEM_CTRL = 1;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int SIO_SET_LATENCY_TIMER = 9;
    /** 8 data bits, no parity, 1 stop bit; bit 14 adds a break. */
    private static final int DATA_8N1 = 0x0008;
    private static final int DATA_BREAK = 0x4000;

    /**
     * Built by a field initialiser, which runs before the constructor body, so device and port are
     * still unset when DeviceState receives this.
     */
    public final DeviceState state = new DeviceState(this);
    /** Set when the device is opened, cleared by the reader when the first data arrives. */
    public volatile boolean pending;
    private final UsbDevice device;
    /** The index SIO requests carry: 0 on a single-port chip, 1 (port A) on a multi-port one. */
    private final int port;

    public UsbHostDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(connection);
        this.device = device;
        // Example: a chip with two interfaces gets index 1 on every request, and a chip with one
        // interface gets 0.
        this.port = device.getInterfaceCount() > 1 ? 1 : 0;
    }

    /** Sends a vendor request to the port. */
    private void sio(int request, int value) {
        control(0x40, request, value, port, null);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void process() {
        if (!open(device.getInterface(0))) {
            return;
        }
        sio(SIO_RESET, 0);
        // 9600 baud: the 3 MHz clock divided by 312.5 (0x138, with 0x4000 for the half)
        sio(SIO_SET_BAUD_RATE, 0x4138);
        sio(SIO_SET_DATA, DATA_8N1);
        setDtr(1);
        setRts(1);
        setLatency(16);
        // Raised only after all set-up requests and just before transfers start.
        pending = true;
        startTransfers();
    }

    /** Bit 8 lets the request change DTR, bit 0 is its level. */
    @Override
    public void setDtr(int mask) {
        // Example: setDtr(1) sends 0x0101 and setDtr(0) sends 0x0100; the RTS bits are zero in
        // both, so RTS is left as it was.
        sio(SIO_MODEM_CTRL, mask != 0 ? 0x0101 : 0x0100);
    }

    /** Bit 9 lets the request change RTS, bit 1 is its level. */
    @Override
    public void setRts(int mask) {
        sio(SIO_MODEM_CTRL, mask != 0 ? 0x0202 : 0x0200);
    }

    @Override
    public void setBreak(int mask) {
        // The break bit lives in the data-format value, so the 8N1 bits are resent with it;
        // clearing the break sends plain 8N1 again.
        sio(SIO_SET_DATA, mask != 0 ? DATA_8N1 | DATA_BREAK : DATA_8N1);
    }

    /** Milliseconds the chip waits before it sends a part-filled block. */
    @Override
    public void setLatency(int mask) {
        sio(SIO_SET_LATENCY_TIMER, mask);
    }

    /** The chip has no timeout request: the value is kept for this driver's control transfers. */
    @Override
    public void setTimeout(int mask) {
        timeout = mask;
    }
}
