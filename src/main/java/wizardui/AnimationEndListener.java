/*
 * Animator listener that sets a stored visibility on one of two LicenceCheckActivity views when an
 * animation ends.
 */
package wizardui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Gives a view of the licence screen its visibility once its fade ends: 0 the form, 1 the spinner.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final int visibility;
    public final int which;

    public AnimationEndListener(LicenceCheckActivity activity, int visibility, int which) {
        this.activity = activity;
        this.visibility = visibility;
        this.which = which;
    }

    /**
     * This runs only at the animation's end, so the view keeps its old visibility during the fade;
     * which 0 selects scrollView, and any other value, not only 1, selects progressView.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        (which == 0 ? activity.scrollView : activity.progressView).setVisibility(visibility);
    }
}
