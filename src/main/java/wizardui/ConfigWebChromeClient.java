/*
 * Forwards each WebView console message, with its source and line number, to the app log under the
 * "ConfigPage" tag.
 */
package wizardui;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import uk.org.galrivio.log.AppLog;

/**
 * Sends the config page's console messages to the log.
 */
public final class ConfigWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppLog.tag("ConfigPage").info("%s (%s:%d)", consoleMessage.message(),
                consoleMessage.sourceId(), consoleMessage.lineNumber());
        // Returning true marks the message as handled by this client.
        return true;
    }
}
