/*
 * Stand-in for a library internal: the activity base class whose static e runs a back press.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    /** Runs the activity's back press. */
    public static void e(final ComponentActivity activity) {
        activity.onBackPressed();
    }
}
