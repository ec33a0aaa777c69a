/*
 * Exercises UsbHostConnection and the device classes its create() picks, under Robolectric,
 * through a UsbDeviceConnection subclass that records every interface claim, control request and
 * bulk OUT length in the shared log and sent lists. start() runs process() on its own thread and
 * feeds most of the first read, and open() completes that read. The @After stop() ends any reader
 * and writer threads a test left running. The tests check the driver chosen for each id and
 * interface layout, the exact request sequences, how writes are split, how the reader hands data
 * on, and ByteQueue's end-of-data rule.
 */
package app.usb;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.*;
import bytes.ByteQueue;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbHostConnectionTest {
    /** Claims and control requests ("type request value index", hex), and bulk OUT lengths. */
    final List<String> log = new Vector<>();
    /**
     * Both lists are Vectors because process() and the worker threads append to them while the
     * test thread reads them.
     */
    final List<Integer> sent = new Vector<>();
    /**
     * Holds the timeout of the latest control request, so a setTimeout() shows up in the request
     * that follows it.
     */
    int timeout;
    /**
     * Set by start(); stop() uses it to find the threads to end, and it stays null in tests that
     * never call start().
     */
    UsbHostConnection c;

    /**
     * Builds one interface per class given, numbered by position, each with a 64-byte bulk IN
     * endpoint 0x81 and a bulk OUT endpoint 2. Returns whatever UsbHostConnection.create() chooses
     * for the ids, which may be null.
     */
    UsbHostConnection create(int vid, int pid, int... classes) {
        UsbInterface[] f = new UsbInterface[classes.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new UsbInterface(i, 0, null, classes[i], 0, 0);
            f[i].setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
        }
        UsbConfiguration cf = new UsbConfiguration(1, null, 0, 0);
        cf.setInterfaces(f);
        UsbDevice d = new UsbDevice.Builder("d", vid, pid, 0, 0, 0, null, null, "1",
                new UsbConfiguration[] {cf}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Each override records the call and then calls super, so the Robolectric shadow still
        // handles the transfer.
        return UsbHostConnection.create(d, new UsbDeviceConnection(d) {
            @Override public boolean claimInterface(UsbInterface i, boolean force) {
                log.add("claim " + i.getId());
                return super.claimInterface(i, force);
            }
            @Override public int controlTransfer(int t, int r, int v, int i, byte[] b, int l, int to) {
                // Logged in hex without a prefix: controlTransfer(0x40, 3, 0x4138, 0, ...) becomes
                // "40 3 4138 0".
                log.add(String.format("%x %x %x %x", t, r, v, i));
                timeout = to;
                return super.controlTransfer(t, r, v, i, b, l, to);
            }
            @Override public int bulkTransfer(UsbEndpoint e, byte[] b, int l, int to) {
                sent.add(l);
                return super.bulkTransfer(e, b, l, to);
            }
        });
    }

    /** Runs process() and lets the device send all but the last byte of the first read. */
    Thread start(UsbHostConnection d) throws Exception {
        // Set before the thread starts, so stop() can clean up even if a later assertion fails.
        c = d;
        Thread p = new Thread(d::process);
        p.start();
        // The shadow throws until process() has queued a read; retrying every 10 ms for up to 500
        // tries gives it about 5 seconds.
        for (int i = 0; ; i++) {
            try {
                // 16383 bytes plus the single byte from open() make 16384, the block length the
                // reader later hands on whole.
                shadowOf(d.connection).writeIncomingData(new byte[16383]);
                return p;
            } catch (IllegalStateException e) { // no read queued yet
                assertTrue(i < 500);
                Thread.sleep(10);
            }
        }
    }

    /** Sends the last byte, which completes the first read and lets process() return. */
    void open(Thread p) throws Exception {
        shadowOf(c.connection).writeIncomingData(new byte[1]);
        // A process() that never returns fails here after 5 seconds instead of hanging the run.
        p.join(5000);
        assertFalse(p.isAlive());
    }

    static void await(BooleanSupplier s) throws Exception {
        for (int i = 0; i < 500 && !s.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(s.getAsBoolean());
    }

    @After
    public void stop() throws Exception {
        // Returns early when no threads were started. It also returns early on the second call
        // after a test has run stop() itself, because stopping clears readerThread.
        if (c == null || c.readerThread == null) return;
        // Read before stopReader() and stopWriter(), which leave both fields null.
        Thread r = c.readerThread, w = c.writerThread;
        c.stopReader();
        c.stopWriter();
        r.interrupt(); // ends the reader's wait for data
        // notify() needs the monitor held, or it throws IllegalMonitorStateException.
        synchronized (c.buffer.inner) {
            c.buffer.inner.notify(); // wakes the writer, as write() does
        }
        r.join(5000);
        w.join(5000);
        assertFalse(r.isAlive() || w.isAlive());
    }

    @Test
    public void createPicksTheDriverByTheTablesInOrder() {
        assertEquals(UsbHostDevice.class, create(0x403, 0x6001, 255).getClass());
        assertTrue(((UsbInterfaceDevice) create(0x10C4, 0xEA60, 255)).hasDtr);
        assertEquals(UsbGenericDevice.class, create(0x67B, 0x2303, 255).getClass());
        // Two interfaces are present, yet the driver uses interface 0 and drives no modem lines.
        UsbInterfaceDevice single = (UsbInterfaceDevice) create(0xFCF, 0x1004, 255, 255);
        assertFalse(single.hasCts || single.hasDsr || single.hasDtr || single.hasRts);
        assertEquals(0, single.usbInterface.getId());
        // Ids found in no table fall back to the interface classes: 2 with 10 gives UsbCdcDevice,
        // while 255 alone gives null.
        assertEquals(UsbCdcDevice.class, create(0x1234, 1, 2, 10).getClass());
        assertNull(create(0x1234, 1, 255));
    }

    @Test
    public void processOpensTheDevice() throws Exception {
        UsbHostConnection d = create(0x403, 0x6001, 255);
        assertFalse(d.isConnected());
        open(start(d));
        // The claim comes before every control request, and the requests must go out in exactly
        // this order.
        assertEquals(asList("claim 0", "40 0 0 0", "40 3 4138 0", "40 4 8 0", "40 1 101 0",
                "40 1 202 0", "40 9 10 0"), log);
        assertTrue(d.isConnected() && d.readerThread.isAlive() && d.writerThread.isAlive());
    }

    @Test
    public void writeSendsPiecesOfAtMost16384Bytes() throws Exception {
        open(start(create(0x10C4, 0xEA60, 255)));
        c.write(null);
        c.write(new byte[0]);
        // 20000 = 16384 + 3616, hence two bulk transfers; the nonzero last byte makes a lost tail
        // visible against the zero-filled got array.
        byte[] data = new byte[20000], got = new byte[20000];
        data[19999] = 7;
        c.write(data);
        InputStream out = shadowOf(c.connection).getOutgoingDataStream();
        // readFully blocks until all 20000 bytes arrive, so it runs on its own thread. The
        // interrupt after the 5-second join keeps a short send from hanging the test.
        Thread t = new Thread(() -> {
            try {
                new DataInputStream(out).readFully(got);
            } catch (IOException e) { // interrupted
            }
        });
        t.start();
        t.join(5000);
        t.interrupt();
        assertArrayEquals(data, got);
        // Only two entries appear, so neither the null nor the empty write reached bulkTransfer.
        assertEquals(asList(16384, 3616), sent);
    }

    @Test
    public void readerClearsPendingResetsAndQueuesTheBufferAgain() throws Exception {
        UsbHostDevice d = (UsbHostDevice) create(0x403, 0x6001, 255);
        Thread p = start(d);
        assertTrue(d.pending);
        open(p);
        // TIMED_WAITING shows the reader has cleared pending and is waiting for its next read.
        await(() -> !d.pending && d.readerThread.getState() == Thread.State.TIMED_WAITING);
        // Position 0 shows the buffer was rewound before it was queued again.
        assertEquals(0, ((ByteBuffer) d.buffer.data).position());
    }

    @Test
    public void readerHandsOnTheDataWithoutFtdiStatusBytes() throws Exception {
        List<byte[]> got = new Vector<>();
        UsbHostConnection ftdi = create(0x403, 0x6001, 255);
        ftdi.readCallback = got::add;
        open(start(ftdi));
        await(() -> got.size() == 1 && ftdi.readerThread.getState() == Thread.State.TIMED_WAITING);
        byte[] data = new byte[16384], payload = new byte[16384 - 256 * 2];
        for (int i = 0; i < data.length; i++) {
            // 16384 bytes make 256 blocks of 64, and each block keeps 62 bytes, so 16384 - 512 =
            // 15872 reach the callback. Payload byte i comes from block i / 62; for example, byte
            // 62 is the first data byte of block 1.
            data[i] = (byte) (i % 64 < 2 ? 1 : i / 64); // each 64-byte block opens with 2 status bytes
        }
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i / 62);
        shadowOf(ftdi.connection).writeIncomingData(data);
        await(() -> got.size() == 2);
        assertArrayEquals(payload, got.get(1));
        // Ends this connection's threads before the next one starts; the @After stop() then stops
        // cp210x.
        stop();
        UsbHostConnection cp210x = create(0x10C4, 0xEA60, 255);
        cp210x.readCallback = got::add;
        open(start(cp210x));
        await(() -> got.size() == 3);
        // This driver passes the 16384-byte block on unchanged.
        assertEquals(16384, got.get(2).length);
    }

    @Test
    public void settersSendTheChipsRequests() {
        UsbHostConnection f = create(0x403, 0x6010, 255, 255); // two ports: A is index 1
        f.setDtr(0);
        f.setRts(1);
        f.setBreak(1);
        f.setLatency(2);
        // Sends nothing by itself; the setBreak(0) after it carries the 100 ms timeout checked
        // below.
        f.setTimeout(100);
        f.setBreak(0);
        assertEquals(100, timeout);
        UsbHostConnection single = create(0xFCF, 0x1004, 255);
        // For this device setDtr and setRts log nothing; only its break request appears, with type
        // 41 and index 0.
        single.setDtr(1);
        single.setRts(1);
        single.setBreak(1);
        assertEquals(asList("40 1 100 1", "40 1 202 1", "40 4 4008 1", "40 9 2 1", "40 4 8 1",
                "41 5 1 0"), log);
    }

    @Test
    public void cdcAndPl2303SendDtrAndRtsTogether() {
        // Interface 1 is the class-2 interface, and every request to this device names index 1.
        UsbCdcDevice cdc = (UsbCdcDevice) create(0x1234, 1, 255, 2, 10);
        // Each change sends both lines in one value: after setRts(1) the value is 2, after adding
        // DTR it is 3, and after dropping RTS it is 1.
        cdc.setRts(1);
        cdc.setDtr(1);
        cdc.setRts(0);
        cdc.setBreak(1);
        ((UsbCdcDevice) create(0x67B, 0x2303, 255)).startUp();
        assertEquals(asList("21 22 2 1", "21 22 3 1", "21 22 1 1", "21 23 ffff 1", "40 1 404 0",
                "40 1 404 1", "40 1 0 1", "40 1 1 0", "40 1 2 44", "21 20 0 0", "21 22 1 0",
                "21 22 3 0"), log);
    }

    @Test
    public void withoutItsInterfaceADeviceIsNotOpened() {
        // Built straight from the connection rather than by create(), so process() finds nothing
        // to open and starts no threads.
        UsbInterfaceDevice d = new UsbInterfaceDevice(create(0x10C4, 0xEA60, 255).connection);
        d.process();
        assertFalse(d.isConnected());
        assertNull(d.readerThread);
        assertTrue(log.isEmpty());
    }

    @Test
    public void stopReaderAndStopWriterEndTheThreads() throws Exception {
        open(start(create(0x67B, 0x2303, 255)));
        // Both fields are null after this call, so the @After stop() returns at once.
        stop();
        assertNull(c.readerThread);
        assertNull(c.writerThread);
    }

    @Test
    public void byteQueueReadsNoFurtherThanItsSize() {
        ByteQueue q = new ByteQueue();
        q.write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2}, q.readByteArray(2));
        try {
            // A read longer than what is left throws EOFException and takes nothing, so the one
            // remaining byte stays.
            q.readByteArray(2);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof EOFException);
        }
        assertEquals(1, q.size);
    }
}
