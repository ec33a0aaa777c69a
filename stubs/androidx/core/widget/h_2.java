/*
 * Stand-in for a library internal: the helper that scrolls a list by itself while a touch rests
 * near its edge. u is set while it runs, s asks for the scroller's times to be reset and t for a
 * cancel to go to the view first.
 */
package androidx.core.widget;

import android.view.View;
import android.widget.ListView;

public class h_2 {
    public boolean u;
    public boolean s;
    public boolean t;
    public final a_2 c = new a_2();
    public final View f;
    public final ListView w;

    public h_2(final ListView list) {
        f = list;
        w = list;
    }

    /** Whether the list can still scroll in the scroller's direction. */
    public boolean e() {
        return w.canScrollList(c.d < 0 ? -1 : 1);
    }
}
