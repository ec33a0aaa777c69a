/*
 * Runs deferred work by kind. Kind 7 casts target to an Activity and finishes it; every other kind
 * does nothing.
 */
package androidx.activity;

import android.app.Activity;

/**
 * A Runnable over several kinds of deferred work; kind 7 finishes an activity.
 */
public final class ActivityTask implements Runnable {
    public final Object target;
    public final int kind;

    public ActivityTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // A target that is not an Activity throws ClassCastException when this case runs.
            case 7:
                ((Activity) target).finish();
                break;
            default:
                break;
        }
    }
}
