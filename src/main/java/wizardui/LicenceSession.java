/*
 * Checks a licence code on a new thread: run asks LicenceManager, turns an IOException into a
 * refusal text and posts finish to the UI thread. finish clears activity.licenceTask. It then
 * either shows the refusal on the input, or stores the code in XmdsConfig and in the preferences
 * that WebBridge reads, marks the app licensed and plays the success animation.
 */
package wizardui;

import android.content.Context;

import java.io.IOException;

import licence.LicenceManager;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * Checks a typed licence code with the licence server off the UI thread, and shows the answer.
 */
public final class LicenceSession implements Runnable {
    public final LicenceCheckActivity activity;
    public final String code;

    public LicenceSession(LicenceCheckActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    public void start() {
        new Thread(this, "LicenceSession").start();
    }

    @Override
    public void run() {
        String refusal;
        try {
            // finish treats a null result as acceptance; any text is the refusal shown to the
            // user.
            refusal = LicenceManager.check(XmdsConfig.hardwareKey, code);
        } catch (IOException e) {
            AppLog.tag("LicenceSession").error("run: %s", e.getMessage());
            refusal = "Unable to reach the licence server: " + e.getMessage();
        }
        // A final copy is needed because the lambda can only capture an effectively final value.
        final String message = refusal;
        activity.runOnUiThread(() -> finish(message));
    }

    private void finish(String refusal) {
        activity.licenceTask = null;
        if (refusal != null) {
            activity.animateLicenceState(false, false);
            activity.licenceCodeInput.setError(refusal);
            activity.licenceCodeInput.requestFocus();
            return;
        }
        Context context = activity.getApplicationContext();
        XmdsConfig.licenceCode = code;
        context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit().putString("LICENCE_CODE", code).apply();
        XmdsLicence.setLicensed(context, true, true);
        activity.animateLicenceState(false, true);
    }
}
