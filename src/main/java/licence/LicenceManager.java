/*
 * Keeps two lazily created singletons: the manager, bound to the application context, and the one
 * DeviceLicence. It also provides the blocking licence check that DeviceLicence.refresh calls from
 * its own thread. check posts the key and code as a form to licenceServerUrl and reads a JSON
 * answer. The rest are device helpers: setting the clock through AlarmManager, and testing the
 * manufacturer and the storage type.
 */
package licence;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.common.base.Strings;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * Holds the device licence and talks to the licence server.
 */
public final class LicenceManager {
    /**
     * The licence server's address. With none, every check is refused without a call.
     */
    public static volatile String licenceServerUrl = "";

    /**
     * Created once by getInstance; later calls return it even when given another Context, since
     * only the first one's application context is kept.
     */
    private static LicenceManager instance;
    private static DeviceLicence licence;

    public final Context context;

    private LicenceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LicenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenceManager(context);
        }
        return instance;
    }

    /**
     * The one device licence; its load starts on the first call.
     */
    public static synchronized DeviceLicence get(Context context) {
        if (licence == null) {
            licence = new DeviceLicence(context.getApplicationContext());
            licence.load();
        }
        return licence;
    }

    /**
     * Asks the licence server whether this hardware key and code hold a licence.
     *
     * @return null when the licence is held, else the server's reason for refusing
     * @throws IOException when the server cannot be reached
     */
    public static String check(String hardwareKey, String licenceCode) throws IOException {
        // Null and empty both count as unset, and the refusal is returned rather than thrown, so
        // callers record it as not licensed.
        if (Strings.isNullOrEmpty(licenceServerUrl)) {
            return "No licence server is configured";
        }
        Request request = new Request.Builder()
                .url(licenceServerUrl)
                .post(new FormBody.Builder()
                        .add("hardwareKey", Strings.nullToEmpty(hardwareKey))
                        .add("licenceCode", Strings.nullToEmpty(licenceCode))
                        .build())
                .build();
        try (Response response = XmdsLicence.httpClient.newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            // Example: {"licensed":true} gives null; {"licensed":false}, or an answer without that
            // key, gives the message field, or "Licence refused" when that is missing too.
            return answer.optBoolean("licensed", false) ? null : answer.optString("message", "Licence refused");
        } catch (JSONException e) {
            // Wrapping the parse error as IOException makes an unreadable answer look like an
            // unreachable server, so DeviceLicence.refresh records nothing for it.
            throw new IOException("Unreadable licence server answer: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the device clock.
     */
    public void adjustTime(LocalDateTime dateTime) {
        AppLog.tag("LicenceManager").info("adjustTime: %s", dateTime);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(dateTime.toDate().getTime());
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Devices whose primary storage is a physical volume, not an emulated one, need all-files
     * access to keep the library there.
     */
    public static boolean needsManageStorage() {
        return !Environment.isExternalStorageEmulated();
    }
}
