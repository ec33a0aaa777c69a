/*
 * An immutable record of context, level, method and message that ErrorReporter.report turns into a
 * log line, using method as the tag.
 */
package report;

import android.content.Context;

/**
 * A message for the player's log: 1 error, 2 warning, 3 information, anything else debug.
 */
public class LogMessage {
    public final Context context;
    public final int level;
    public final String method;
    public final String message;

    public LogMessage(Context context, int level, String method, String message) {
        this.context = context;
        this.level = level;
        this.method = method;
        this.message = message;
    }

    /**
     * An error message.
     */
    public LogMessage(Context context, String method, String message) {
        // Delegates with level 1, so this form always makes an error.
        this(context, 1, method, message);
    }
}
