/*
 * Sends bytes queued by the owner's write() to the device. Each transfer() call waits on the write
 * buffer's lock until write() notifies. It then takes up to 16384 bytes and sends them in one bulk
 * transfer on the endpoint that startTransfers() set.
 */
package app.usb;

import android.hardware.usb.UsbEndpoint;

import buffer.SerialBuffer;

import bytes.ByteQueue;

import java.io.EOFException;

public final class UsbOutputThread extends TransferThread {
    public UsbEndpoint endpoint;
    public final UsbHostConnection owner;

    public UsbOutputThread(UsbHostConnection owner) {
        this.owner=owner;
    }

    @Override
    public final void transfer() {
        // take up to 16384 queued bytes and send them to the device
        SerialBuffer writeBuffer = (SerialBuffer) owner.buffer.inner;
        byte[] data;
        synchronized (writeBuffer) {
            // wait until write() queues something
            if (((ByteQueue) writeBuffer.data).size == 0L) {
                try {
                    writeBuffer.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ByteQueue queue = (ByteQueue) writeBuffer.data;
            long size = queue.size;
            // With 20000 bytes queued, one call sends 16384 and leaves 3616 for the next; a wakeup
            // with nothing queued reads an empty array and sends nothing.
            if (size <= 16384L) {
                data = queue.readByteArray(size);
            } else {
                try {
                    data = queue.readByteArray(16384L);
                } catch (Exception e) {
                    if (!(e instanceof EOFException)) {
                        throw e;
                    }
                    e.printStackTrace();
                    data = new byte[0];
                }
            }
        }
        if (data.length > 0) {
            // A timeout of 0 waits without limit for the transfer to finish.
            owner.connection.bulkTransfer(endpoint, data, data.length, 0);
        }
    }
}
