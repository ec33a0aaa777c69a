/*
 * Process-wide start date and last-tick time. initialise is synchronized, so concurrent first
 * calls set startDate only once, while tick just overwrites lastTick with the wall clock.
 */
package uk.org.galrivio.player;

import java.util.Date;

/**
 * The player's static state: when it started and when it last ticked.
 */
public final class Xibo {
    public static volatile Date startDate;
    public static volatile long lastTick;

    private Xibo() {
    }

    /**
     * Sets the start date the first time only.
     */
    public static synchronized void initialise() {
        if (startDate == null) {
            startDate = new Date();
        }
    }

    public static void tick() {
        lastTick = System.currentTimeMillis();
    }
}
