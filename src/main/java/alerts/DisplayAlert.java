/*
 * A log message that adds nothing of its own: the constructor passes its four arguments straight
 * to LogMessage.
 */
package alerts;

import android.content.Context;

import report.LogMessage;

/**
 * A log message that is also an alert for the display.
 */
public final class DisplayAlert extends LogMessage {
    public DisplayAlert(Context context, int level, String method, String message) {
        super(context, level, method, message);
    }
}
