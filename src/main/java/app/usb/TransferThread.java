/*
 * Subclasses supply transfer. Because running is volatile, another thread can clear it and the
 * loop sees the change at its next check, but a transfer that never returns keeps the thread
 * alive.
 */
package app.usb;

/**
 * A thread that repeats one transfer until its running flag is cleared.
 */
public abstract class TransferThread extends Thread {
    /** Cleared to stop the thread; the loop ends once the transfer in progress returns. */
    public volatile boolean running = true;

    /** Does one transfer; may block until there is something to transfer. */
    public abstract void transfer();

    @Override
    public void run() {
        while (running) {
            transfer();
        }
    }
}
