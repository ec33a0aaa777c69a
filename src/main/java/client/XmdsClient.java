package client;

import android.content.Context;

import okhttp3.Request;
import okhttp3.Response;

import report.LogMessage;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * Plain HTTP client for the CMS's XMDS service.
 */
public class XmdsClient {

    /**
     * Asks the CMS address for its XMDS version: the answer's body is the number.
     *
     * @return the version, or -1 when it cannot be had
     */
    public static int getVersion(Context context, String url, boolean reportErrors) {
        try (Response response = XmdsLicence.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                return Integer.parseInt(response.body().string().trim());
            }
            throw new Exception("HTTP " + response.code());
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 2, "XmdsClient:getVersion", url + ": " + e.getMessage()), reportErrors);
            return -1;
        }
    }
}
