/*
 * Wraps an okio Buffer and copies its length into size after each write or read, so callers can
 * read size without touching the buffer.
 */
package bytes;

import java.io.EOFException;

import okio.Buffer;

/**
 * A first-in first-out queue of bytes over an okio Buffer.
 */
public final class ByteQueue {
    private final Buffer buffer = new Buffer();
    /** The number of bytes queued. */
    public long size;

    public void write(byte[] data) {
        buffer.write(data);
        size = buffer.size();
    }

    /**
     * Takes the first byteCount bytes off the queue. Asking for more than is queued takes nothing
     * and throws the EOFException unchanged but undeclared, as the writer catches it by its type.
     */
    public byte[] readByteArray(long byteCount) {
        try {
            return buffer.readByteArray(byteCount);
        } catch (EOFException e) {
            throw ByteQueue.<RuntimeException>undeclared(e);
        } finally {
            // In finally, so size is refreshed even when the read throws.
            size = buffer.size();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T undeclared(Throwable e) throws T {
        // The cast to T is erased at run time, so the checked exception leaves without a
        // declaration or a wrapper.
        throw (T) e;
    }
}
