/*
 * Stand-in for a library internal: the running property animators of views.
 */
package a0;

import android.view.View;

import java.util.WeakHashMap;

public final class q0_2 {
    public static final WeakHashMap<View, Object> a = new WeakHashMap<>();
}
