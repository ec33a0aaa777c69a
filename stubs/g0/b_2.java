/*
 * Stand-in for a library internal: the helper that drags views and settles them. o is the edge
 * size in pixels; state is the drag state (0 idle, 1 dragging, 2 settling).
 */
package g0;

import android.view.View;

public class b_2 {
    public int o;
    public int state;

    /** Sets the drag state. */
    public void q(final int state) {
        this.state = state;
    }

    /** Moves the view to left, top at once. */
    public void s(final View view, final int left, final int top) {
        view.offsetLeftAndRight(left - view.getLeft());
        view.offsetTopAndBottom(top - view.getTop());
    }
}
