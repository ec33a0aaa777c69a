/*
 * Builds each request URL from the service address, the call name and the shared hardware key,
 * then sends it through the shared OkHttp client held by XmdsLicence. File calls GET a chunk and
 * return its bytes. Screenshot and status calls POST a body and drop the answer. Every non-2xx
 * answer becomes an XmdsException, and network failures surface as IOException. getVersion stands
 * apart: it never throws, but reports through ErrorReporter and returns -1.
 */
package client;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import report.LogMessage;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * Plain HTTP client for the CMS's XMDS service.
 * <p>
 * Each call is the service address with the call's name as the first query parameter, then
 * {@code hardwareKey} and the call's own parameters, e.g.
 * {@code <xmdsUrl>?getFile&hardwareKey=K&fileId=12&fileType=media&chunkOffset=0&chunkSize=1000}.
 * Files come back as the chunk's bytes; screenshots and status updates are POSTed as the body.
 * Any answer other than 2xx is an error whose body is the reason. The version query is
 * {@code <xmdsUrl>?what} and its body is the number.
 */
public class XmdsClient {
    private final Context context;
    private final String url;

    public XmdsClient(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * The licence mode in force: in mode 3 files are asked for by name.
     */
    public int getMode() {
        // Read on every call, so a change of licence mode is seen without building a new client.
        return XmdsLicence.getLicenceMode(context);
    }

    /**
     * The bytes of a chunk of a file, asked for by id (by name in mode 3).
     */
    public byte[] getFile(String idOrName, String fileType, long offset, long size) throws IOException, XmdsException {
        return send(address("getFile").addQueryParameter("fileId", idOrName).addQueryParameter("fileType", fileType)
                .addQueryParameter("chunkOffset", String.valueOf(offset)).addQueryParameter("chunkSize", String.valueOf(size)), null);
    }

    /**
     * The bytes of a chunk of a dependency, asked for by its path.
     */
    public byte[] getDependency(String path, String id, long offset, long size) throws IOException, XmdsException {
        // Same query as getFile, except that path follows fileId and no fileType is sent.
        return send(address("getDependency").addQueryParameter("fileId", id).addQueryParameter("path", path)
                .addQueryParameter("chunkOffset", String.valueOf(offset)).addQueryParameter("chunkSize", String.valueOf(size)), null);
    }

    /**
     * Sends a JPEG screenshot.
     */
    public void submitScreenShot(byte[] jpeg) throws IOException, XmdsException {
        // The reply body is read and dropped; only a non-2xx status reaches the caller, as
        // XmdsException.
        send(address("submitScreenShot"), RequestBody.create(jpeg, MediaType.get("image/jpeg")));
    }

    /**
     * Sends the player's status as JSON.
     */
    public void notifyStatus(String json) throws IOException, XmdsException {
        send(address("notifyStatus"), RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
    }

    private HttpUrl.Builder address(String name) {
        // A null value makes the call name a bare parameter with no equals sign. The key is read
        // on each call, and a null key likewise goes out bare.
        return HttpUrl.get(url).newBuilder().addQueryParameter(name, null)
                .addQueryParameter("hardwareKey", XmdsConfig.hardwareKey);
    }

    /**
     * GETs the address, or POSTs the body when there is one, and returns the answer's bytes.
     */
    private byte[] send(HttpUrl.Builder address, RequestBody body) throws IOException, XmdsException {
        Request.Builder request = new Request.Builder().url(address.build());
        if (body != null) {
            request.post(body);
        }
        try (Response response = XmdsLicence.httpClient.newCall(request.build()).execute()) {
            // The body is read before the status check so that an error reply's text can become
            // the reason.
            byte[] bytes = response.body().bytes();
            if (!response.isSuccessful()) {
                // Example: a 404 with an empty body gives the reason HTTP 404, while a non-empty
                // body is decoded as UTF-8.
                throw new XmdsException(bytes.length > 0 ? new String(bytes, "UTF-8") : "HTTP " + response.code());
            }
            return bytes;
        }
    }

    /**
     * Asks the CMS address for its XMDS version: the answer's body is the number.
     *
     * @return the version, or -1 when it cannot be had
     */
    public static int getVersion(Context context, String url, boolean reportErrors) {
        // A plain GET of the given address, with no call name or hardware key added.
        try (Response response = XmdsLicence.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.isSuccessful()) {
                // A non-numeric body throws NumberFormatException, which the catch below turns
                // into -1 like every other failure.
                return Integer.parseInt(response.body().string().trim());
            }
            throw new Exception("HTTP " + response.code());
        } catch (Exception e) {
            // The message is the address followed by the cause, at level 2; reportErrors goes to
            // ErrorReporter unchanged.
            ErrorReporter.report(new LogMessage(context, 2, "XmdsClient:getVersion", url + ": " + e.getMessage()), reportErrors);
            return -1;
        }
    }
}
