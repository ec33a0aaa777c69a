package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import buffer.SerialBuffer;

import bytes.ByteQueue;

import idlookup.DeviceIdLookup;

import usbids.GenericDeviceIds;
import usbids.HostDeviceIds;
import usbids.InterfaceDeviceIds;
import usbids.SingleInterfaceDeviceIds;

/**
 * Base class for serial connections over a UsbDeviceConnection. Each connection has at most one
 * reader thread and one writer thread.
 */
public abstract class UsbHostConnection {
    public UsbInputThread readerThread;
    public UsbOutputThread writerThread;
    public final UsbDeviceConnection connection;
    public final SerialBuffer buffer;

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
            // Busy-waits so that the caller returns only once the thread is alive.
            do {
                // spin until the thread is running
            } while (!readerThread.isAlive());
        }
    }

    public final void startWriter() {
        if (writerThread == null) {
            writerThread = new UsbOutputThread(this);
            writerThread.start();
            do {
                // spin until the thread is running
            } while (!writerThread.isAlive());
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
            if (device.getInterface(i).getInterfaceClass() == 10) {
                return new UsbCdcDevice(device, connection);
            }
        }
        return null;
    }
}
