package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ActivityTask;

import wizardui.AnimationEndListener;
import wizardui.LicenceButtonListener;
import wizardui.LicenceSession;
import wizardui.SuccessFadeListener;

import com.signage.niaplpodfl.R;

import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * This class manages the licence check, prompting the user to enter a licence code.
 */
public class LicenceCheckActivity extends Activity {
    public static final int DEFAULT_STATE = 0;

    // License session
    public LicenceSession licenceTask = null;

    // UI references.
    public EditText licenceCodeInput;
    public View scrollView;
    public View successMessageView;
    public View progressView;

    public final ActivityTask deferredTask = new ActivityTask(
            this, 7);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        // Populate existing value and control based on managed mode
        licenceCodeInput = findViewById(R.id.wizard_licence_code);
        licenceCodeInput.setText(XmdsConfig.licenceCode);

        // In managed mode the code cannot be edited and the "email in CMS" hint stays visible.
        // Otherwise the hint is hidden and the field is editable.
        if (XmdsConfig.managed) {
            licenceCodeInput.setEnabled(false);
        } else {
            findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);

            // Set the cursor to the end of text in the edit box
            Editable etext = licenceCodeInput.getText();
            // Puts the cursor after any prefilled code so typing appends to it.
            Selection.setSelection(etext, etext.length());
        }

        // Set the text of the current state
        TextView licenceStatus = findViewById(R.id.wizard_licence_existing_info);
        String stateTxt;

        if (XmdsLicence.isLicensed(getApplicationContext())) {
            if (XmdsLicence.licenceType.equals("trial")) {
                // Trials show the remaining days, formatted into the string resource.
                stateTxt = String.format(getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), XmdsLicence.getTrialDaysLeft(getApplicationContext()));
            } else {
                stateTxt = getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }

            // Display the licence status textview
            licenceStatus.setVisibility(View.VISIBLE);
        } else {
            // The text is still set below even though the view is hidden.
            stateTxt = getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
            // Hide the licence status textview
            licenceStatus.setVisibility(View.GONE);
        }

        // Set the licence status text
        licenceStatus.setText(stateTxt);

        Button saveLicenceButton = findViewById(R.id.wizard_licence_button);
        // Both buttons share the listener class. The second argument is all that tells save (0)
        // and skip (1) apart.
        saveLicenceButton.setOnClickListener(new LicenceButtonListener(this, 0));

        Button skipLicenceButton = findViewById(R.id.wizard_licence_skip);
        skipLicenceButton.setOnClickListener(new LicenceButtonListener(this, 1));

        scrollView = findViewById(R.id.licence_check_scroll);
        successMessageView = findViewById(R.id.wizard_licence_success_message);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Animates between 3 states: The entry form, the success message and the spinner
     *
     * @param inProgress Whether to show the progress spinner or not
     * @param success    Whether to show the success message or not
     */
    public final void animateLicenceState(final boolean inProgress, final boolean success) {
        // Visibilities the views take for the new state
        final int progressViewVisibility = inProgress ? View.VISIBLE : View.GONE;
        // The form is visible only when neither in progress nor successful. For example,
        // inProgress=false and success=true hide the form and spinner and fade the success message
        // in.
        final int scrollViewVisibility = success || inProgress? View.GONE : View.VISIBLE;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Fade the 3 views to their new state
        scrollView.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 0 : 1).setListener(new AnimationEndListener(this, scrollViewVisibility, 0));

        successMessageView.animate().setDuration(shortAnimTime).alpha(
                success ? 1 : 0).setListener(new SuccessFadeListener(this, success));

        // The spinner is made visible before fading so a fade-in can be seen. Its end listener
        // receives the visibility for the new state.
        progressView.setVisibility(progressViewVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(
                inProgress ? 1 : 0).setListener(new AnimationEndListener(this, progressViewVisibility,1));
    }

}
