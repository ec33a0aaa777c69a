/*
 * Each transfer() call handles one finished read on the owner's shared buffer and then queues the
 * same request again. For UsbHostDevice owners, the two status bytes that start every 64-byte
 * block are removed before delivery, and the pending flag of the peer state's device is reset.
 * Every access to the buffer holds its lock, because startTransfers() queues the first read under
 * the same lock.
 */
package app.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbRequest;

import buffer.SerialBuffer;

import devicestate.DeviceState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import usbio.ReadRequest;

/**
 * Handles one completed bulk IN read per call: copies what the owner's buffer received, hands it
 * to the owner's read callback, resets the buffer and queues it again for the next read.
 */
public final class UsbInputThread extends TransferThread {
    public ReadRequest requestQueue;
    public final UsbHostConnection owner;
    public final UsbHostConnection peer;

    public UsbInputThread(UsbHostConnection owner, UsbHostConnection peer){
        this.owner = owner;
        this.peer = peer;
    }

    @Override
    public final void transfer() {
        // blocking wait
        UsbRequest request = owner.connection.requestWait();
        // requestWait() returns whichever request on the connection completed; anything other than
        // a bulk IN read is ignored and nothing is queued again.
        if (request != null && request.getEndpoint().getType() ==
            UsbConstants.USB_ENDPOINT_XFER_BULK &&
            request.getEndpoint().getDirection() == UsbConstants.USB_DIR_IN) {
            final int BLOCKSIZE = 64;
            final int FTDI_PACKET_SIZE = 2;
            SerialBuffer buffer = owner.buffer;
            int length;
            byte[] packet;
            synchronized (buffer) {
                ByteBuffer readBuffer = (ByteBuffer) buffer.data;
                // The completed read leaves the position just past the last received byte, so the
                // position is the byte count.
                length = readBuffer.position();
                packet = new byte[length];
                ((Buffer) readBuffer).position(0);
                readBuffer.get(packet, 0, length);
            }
            if (owner instanceof UsbHostDevice) {
                DeviceState state = ((UsbHostDevice) peer).state;
                if (length != 0) {
                    UsbHostDevice device = (UsbHostDevice) state.device;
                    // Any received bytes clear the pending flag on the device held by the peer's
                    // state.
                    if (device.pending) {
                        device.pending = false;
                    }
                }
                synchronized (buffer) {
                    ((Buffer) buffer.data).clear();
                }
                if (length > FTDI_PACKET_SIZE) {
                    // FTDI prefixes every endpoint block with two status bytes,
                    // so strip them from each block to get the payload
                    if (length > BLOCKSIZE) {
                        // Counts the 64-byte blocks, the last one possibly partial: for length 130
                        // the loop stops at blocks = 3, so data holds 130 - 6 = 124 bytes.
                        int blocks = 1;
                        for (int end = BLOCKSIZE; end < length; end = blocks * BLOCKSIZE) {
                            blocks++;
                        }
                        byte[] data = new byte[length - blocks * FTDI_PACKET_SIZE];
                        int i = FTDI_PACKET_SIZE;
                        int j = 0;
                        // Copies the 62 payload bytes of each full block: for length 130 it copies
                        // from offsets 2 and 66, leaving i = 130 and j = 124, so the leftover
                        // below is 0.
                        while (i - FTDI_PACKET_SIZE <= length - BLOCKSIZE) {
                            System.arraycopy(packet, i, data, j, BLOCKSIZE - FTDI_PACKET_SIZE);
                            i += BLOCKSIZE;
                            j += BLOCKSIZE - FTDI_PACKET_SIZE;
                        }
                        int leftover = length - i;
                        if (leftover + FTDI_PACKET_SIZE > 0) {
                            System.arraycopy(packet, i, data, j, leftover);
                        }
                        deliver(data);
                    } else if (length != FTDI_PACKET_SIZE) {
                        // A read of at most one block loses only its two leading status bytes.
                        deliver(Arrays.copyOfRange(packet, FTDI_PACKET_SIZE, length));
                    }
                }
            } else {
                synchronized (buffer) {
                    ((Buffer) buffer.data).clear();
                }
                deliver(packet);
            }
            ByteBuffer nextBuffer;
            synchronized (buffer) {
                nextBuffer = (ByteBuffer) buffer.data;
            }
            // Re-arms the same request on the cleared buffer so that the next read starts at
            // position 0.
            requestQueue.queue(nextBuffer, SerialBuffer.READ_SIZE);
        }
    }

    /** Hands data to the owner's read callback; with no callback or no data it is dropped. */
    private void deliver(byte[] data) {
        UsbHostConnection.ReadCallback callback = owner.readCallback;
        if (callback != null && data.length > 0) {
            callback.onReceivedData(data);
        }
    }
}
