/*
 * Stand-in for a library internal: an observable value. A value posted from any thread waits in f
 * (k_3 when none waits) under the lock a_3, and is applied on the main thread as e, version g.
 */
package androidx.lifecycle;

import android.os.Looper;

public class v_2 {
    /** Marks "no value". */
    public static final Object k_3 = new Object();
    public final Object a_3 = new Object();
    public volatile Object f = k_3;
    public volatile Object e = k_3;
    public int g;

    /** Throws unless called on the main thread; method names the caller. */
    public static void a(final String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot invoke " + method + " on a background thread");
        }
    }

    /** Tells the observers (null: all of them) of the value; this stand-in has none to tell. */
    public void c(final Object observer) {
    }
}
