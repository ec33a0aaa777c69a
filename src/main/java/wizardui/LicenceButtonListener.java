/*
 * Click handler for the licence screen. One value closes the activity; the other checks the typed
 * code and starts a LicenceSession, stored on the activity, after the busy animation begins.
 */
package wizardui;

import android.view.View;

import com.signage.niaplpodfl.R;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * The licence screen's buttons: 0 saves the typed code, 1 skips the screen.
 */
public final class LicenceButtonListener implements View.OnClickListener {
    public final LicenceCheckActivity activity;
    public final int which;

    public LicenceButtonListener(LicenceCheckActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        // Only 1 skips the screen; any other value, not just 0, takes the save path.
        if (which == 1) {
            activity.finish();
            return;
        }
        String code = activity.licenceCodeInput.getText().toString();
        // Whitespace-only input is not empty, so it goes to the server exactly as typed.
        if (code.isEmpty()) {
            activity.licenceCodeInput.setError(activity.getString(R.string.wizard_licence_code_required));
            return;
        }
        activity.animateLicenceState(true, false);
        activity.licenceTask = new LicenceSession(activity, code);
        activity.licenceTask.start();
    }
}
