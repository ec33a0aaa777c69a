/*
 * Maps a LogMessage to AppLog: method becomes the tag, and levels 1, 2 and 3 go to error, warn and
 * info, any other level to debug.
 */
package uk.org.galrivio.xmds;

import report.LogMessage;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.log.Logger;

/**
 * Reports log messages. Instances serve as locks for their owners.
 */
public final class ErrorReporter {
    public ErrorReporter() {
    }

    /**
     * Writes the message to AppLog at its level when log is true.
     */
    public static void report(Object message, boolean log) {
        if (!log) {
            return;
        }
        // Any argument other than a LogMessage or null throws ClassCastException. The text is
        // passed with no arguments, so it is never run through String.format.
        LogMessage logMessage = (LogMessage) message;
        Logger logger = AppLog.get(logMessage.method);
        String text = String.valueOf(logMessage.message);
        switch (logMessage.level) {
            case 1:
                logger.error(text);
                break;
            case 2:
                logger.warn(text);
                break;
            case 3:
                logger.info(text);
                break;
            default:
                logger.debug(text);
                break;
        }
    }
}
