package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import buffer.SerialBuffer;

import bytes.ByteQueue;

import idlookup.DeviceIdLookup;

import java.nio.ByteBuffer;

import usbio.ReadRequest;

import usbids.GenericDeviceIds;
import usbids.HostDeviceIds;
import usbids.InterfaceDeviceIds;
import usbids.SingleInterfaceDeviceIds;

/**
 * Base class for serial connections over a UsbDeviceConnection. Each connection has at most one
 * reader thread and one writer thread.
 */
public abstract class UsbHostConnection {
    /** Takes the data of each bulk IN read, FTDI status bytes stripped. */
    public interface ReadCallback {
        void onReceivedData(byte[] data);
    }

    /** Called on the reader thread with each read's data; while null, received data is dropped. */
    public volatile ReadCallback readCallback;
    public UsbInputThread readerThread;
    public UsbOutputThread writerThread;
    public final UsbDeviceConnection connection;
    public final SerialBuffer buffer;
    /** Set once process() has the reader and writer running. */
    protected boolean connected;
    /**
     * Timeout in milliseconds of the driver's own control transfers. No supported chip has a
     * timeout request, so setTimeout() keeps its value here.
     */
    protected int timeout = 5000;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    public abstract boolean isConnected();
    public abstract void process();
    public abstract void setDtr(int mask);
    public abstract void setRts(int mask);
    public abstract void setBreak(int mask);
    public abstract void setLatency(int mask);
    public abstract void setTimeout(int mask);

    public UsbHostConnection(UsbDeviceConnection connection) {
        this.connection = connection;
        this.buffer = new SerialBuffer((byte) 0, 29);
    }

    /**
     * Claims the interface and finds its bulk IN and OUT endpoints. Returns false if the claim
     * fails or an endpoint is missing.
     */
    protected final boolean open(UsbInterface usbInterface) {
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    /**
     * Starts the writer on the OUT endpoint and the reader with a read queued on the IN endpoint.
     * Each thread's lock is held until its endpoint or request is set, so neither runs without.
     */
    protected final void startTransfers() {
        synchronized (buffer.inner) {
            startWriter();
            writerThread.endpoint = outEndpoint;
        }
        ReadRequest request = new ReadRequest();
        if (!request.initialize(connection, inEndpoint)) {
            return;
        }
        synchronized (buffer) {
            startReader();
            readerThread.requestQueue = request;
            request.queue((ByteBuffer) buffer.data, SerialBuffer.READ_SIZE);
        }
        connected = true;
    }

    /** Sends a control request with no data stage, or with data to the device. */
    protected final int control(int type, int request, int value, int index, byte[] data) {
        int length = data == null ? 0 : data.length;
        return connection.controlTransfer(type, request, value, index, data, length, timeout);
    }

    /**
     * This only clears the running flag and drops the reference. The thread is not joined, so a
     * new reader can start while the old one is still in a transfer.
     */
    public final void stopReader() {
        if (readerThread != null) {
            readerThread.running = false;
            readerThread = null;
        }
    }

    public final void stopWriter() {
        if (writerThread != null) {
            writerThread.running = false;
            writerThread = null;
        }
    }

    public final void startReader() {
        if (readerThread == null) {
            // The connection is both owner and peer of its reader.
            readerThread = new UsbInputThread(this, this);
            readerThread.start();
            // Busy-waits so that the caller returns only once the thread has started; one that has
            // already ended does not hold it.
            do {
                // spin until the thread is running
            } while (readerThread.getState() == Thread.State.NEW);
        }
    }

    public final void startWriter() {
        if (writerThread == null) {
            writerThread = new UsbOutputThread(this);
            writerThread.start();
            do {
                // spin until the thread is running
            } while (writerThread.getState() == Thread.State.NEW);
        }
    }

    /**
     * A null or empty array returns without notifying, so the writer is not woken with nothing to
     * send. notify() must be called while holding the writeBuffer lock.
     */
    public final void write(byte[] data) {
        SerialBuffer writeBuffer = (SerialBuffer) buffer.inner;
        synchronized (writeBuffer) {
            if (data == null || data.length == 0) {
                return;
            }
            ((ByteQueue) writeBuffer.data).write(data);
            // wake the writer thread
            writeBuffer.notify();
        }
    }

    /**
     * The tables are checked in order and the first match wins, so an ID listed in more than one
     * table gets the earlier type. Returns null if nothing matches and no interface has class 10.
     */
    public static UsbHostConnection create(UsbDevice device, UsbDeviceConnection connection) {
        int vid = device.getVendorId();
        int pid = device.getProductId();

        if (DeviceIdLookup.contains(HostDeviceIds.ids, vid, pid))
            return new UsbHostDevice(device, connection);
        else if (DeviceIdLookup.contains(InterfaceDeviceIds.ids, vid, pid))
            return new UsbInterfaceDevice(device, connection);
        else if (DeviceIdLookup.contains(GenericDeviceIds.ids, vid, pid))
            return new UsbGenericDevice(device, connection);
        else if (DeviceIdLookup.contains(SingleInterfaceDeviceIds.ids, vid, pid)) {
            // Devices in this table get no modem control lines and always use interface 0.
            UsbInterfaceDevice interfaceDevice = new UsbInterfaceDevice(connection);
            interfaceDevice.hasCts = false;
            interfaceDevice.hasDsr = false;
            interfaceDevice.hasDtr = false;
            interfaceDevice.hasRts = false;
            interfaceDevice.usbInterface = device.getInterface(0);
            return interfaceDevice;
        }

        // otherwise accept any device exposing a CDC data interface (class 10)
        int interfaceCount = device.getInterfaceCount();
        // A device with no interfaces skips the loop and returns null.
        for (int i = 0; i <= interfaceCount - 1; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new UsbCdcDevice(device, connection);
            }
        }
        return null;
    }
}
