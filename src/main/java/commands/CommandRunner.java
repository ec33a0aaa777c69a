/*
 * Checks the command type, maps the action to one JSON-RPC method on the TV's local REST endpoint,
 * and returns the result. Screen on and off become a single power-status call with a boolean.
 * macaddress asks for the network settings of the named interface and keeps only the MAC parsed
 * from the answer. Each call copies the shared OkHttp client with this runner's call timeout and
 * sends the pre-shared key header. A call succeeds only on a 2xx answer whose JSON has no error
 * member.
 */
package commands;

import app.sony.SonyCommandResult;
import app.sony.SonyRestClient;

import devices.BaseDevice;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * Runs commands. Type {@code sony} goes to the Sony TV's local REST API:
 * {@code sony|screenon}, {@code sony|screenoff} and {@code sony|macaddress|<netif>}.
 */
public final class CommandRunner {
    private static final String SONY_SYSTEM_URL = "http://localhost/sony/system";

    private final int timeoutSeconds;

    /**
     * @param timeoutSeconds the time a command may take
     */
    public CommandRunner(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public CommandResult run(Command command) throws IOException, JSONException {
        // Other types throw IllegalArgumentException instead of returning a failed result, and so
        // does an unknown action below.
        if (!"sony".equals(command.type)) {
            throw new IllegalArgumentException("Unknown command type: " + command.type);
        }
        switch (command.action) {
            case "screenon":
            case "screenoff":
                // screenon sends true and screenoff sends false.
                return callSony("setPowerStatus", new JSONObject().put("status", "screenon".equals(command.action)));
            case "macaddress":
                SonyCommandResult answer = callSony("getNetworkSettings",
                        new JSONObject().put("netif", command.arguments.length > 0 ? command.arguments[0] : ""));
                if (!answer.success) {
                    return answer;
                }
                String mac = SonyRestClient.parseMacAddress(answer.output());
                // A null or blank MAC counts as failure, with that value as the output.
                return new SonyCommandResult(!BaseDevice.isBlank(mac), mac);
            default:
                throw new IllegalArgumentException("Unknown sony command: " + command.action);
        }
    }

    /**
     * Posts one JSON-RPC call to the TV; it succeeds when the TV answers without an error.
     */
    private SonyCommandResult callSony(String method, JSONObject params) throws IOException, JSONException {
        String request = new JSONObject()
                .put("method", method)
                .put("id", 1)
                .put("params", new JSONArray().put(params))
                .put("version", "1.0")
                .toString();
        // newBuilder shares the shared client's connection pool and settings; only this copy gets
        // the call timeout.
        try (Response response = XmdsLicence.httpClient.newBuilder()
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
                .newCall(new Request.Builder()
                        .url(SONY_SYSTEM_URL)
                        .header("X-Auth-PSK", SonyRestClient.PSK)
                        .post(RequestBody.create(request, SonyRestClient.JSON))
                        .build())
                .execute()) {
            String text = response.body() != null ? response.body().string() : "";
            // The short-circuit parses the body only on a 2xx answer; a body that is not a JSON
            // object then throws JSONException out of run.
            boolean success = response.isSuccessful() && !new JSONObject(text).has("error");
            if (!success) {
                AppLog.get("CommandRunner").error("sony %s: status code = %d, body = %s", method, response.code(), text);
            }
            return new SonyCommandResult(success, text);
        }
    }
}
