/*
 * Process-wide CMS settings in static volatile fields, so a write on one thread is seen by the
 * next read on another; nothing validates them.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import time.DateTimeParser;
import uk.org.galrivio.log.AppLog;

/**
 * The player's settings for talking to the CMS.
 */
public final class XmdsConfig {
    public static volatile String hardwareKey;
    public static volatile String licenceCode = "";
    public static volatile boolean managed = false;
    public static volatile boolean offline = false;
    public static volatile String xmdsUrl = "";
    /**
     * The longest side of a screenshot in pixels; 0 sends full size.
     */
    public static volatile int screenShotSize = 0;
    public static volatile boolean layoutEventsEnabled = false;
    /**
     * Shared by all callers, since Joda formatters are immutable; HH reads a 24-hour clock.
     */
    public static final DateTimeParser dateParser = new DateTimeParser("yyyy-MM-dd HH:mm:ss");

    private XmdsConfig() {
    }

    public static void setHardwareKey(Context context, String key) {
        AppLog.tag("XmdsConfig").info("setHardwareKey: %s", key);
        hardwareKey = key;
    }
}
