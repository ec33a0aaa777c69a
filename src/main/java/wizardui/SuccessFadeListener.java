/*
 * Animator listener for the success message: at the fade's end it shows or removes the message,
 * and on success it posts activity.deferredTask to run 2000 ms later on the message view's
 * handler.
 */
package wizardui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Shows or hides the success message once its fade ends; on success the screen closes shortly
 * after.
 */
public final class SuccessFadeListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final boolean success;

    public SuccessFadeListener(LicenceCheckActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE rather than INVISIBLE, so the hidden message takes no layout space.
        activity.successMessageView.setVisibility(success ? View.VISIBLE : View.GONE);
        if (success) {
            activity.successMessageView.postDelayed(activity.deferredTask, 2000);
        }
    }
}
