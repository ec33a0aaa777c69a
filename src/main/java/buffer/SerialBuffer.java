/*
 * Builds a linked pair of buffers: the read-side constructor makes its own write side and keeps it
 * as inner. Both fields are untyped, so callers cast data to ByteBuffer or ByteQueue according to
 * the side.
 */
package buffer;

import bytes.ByteQueue;

import java.nio.ByteBuffer;

/**
 * The data of one side of a serial connection. The read side's data is a 16384-byte ByteBuffer
 * that bulk IN reads fill; its inner buffer is the write side, whose data is a ByteQueue of the
 * bytes waiting to go out. Users lock a buffer while they touch its data.
 */
public final class SerialBuffer {
    /** Size of the read buffer, the most one bulk IN read can return here. */
    public static final int READ_SIZE = 16384;

    public final Object data;
    public final Object inner;

    /**
     * @param kind selects the side: 0 makes the read side (with its write side as inner), any
     *     other value a write side alone
     * @param flags passed on to the write side as given; no flag changes how either side works
     */
    public SerialBuffer(byte kind, int flags) {
        if (kind == 0) {
            data = ByteBuffer.allocate(READ_SIZE);
            // The inner side gets kind 1 and the same flags, and its own inner is null, so nesting
            // stops at two levels.
            inner = new SerialBuffer((byte) 1, flags);
        } else {
            data = new ByteQueue();
            inner = null;
        }
    }
}
