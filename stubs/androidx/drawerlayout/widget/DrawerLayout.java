/*
 * Stand-in for a library internal: a layout whose children with gravity 3 (left) or 5 (right) are
 * drawers. w is set once a cancel has gone to the children.
 */
package androidx.drawerlayout.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public boolean w;

    public DrawerLayout(final Context context) {
        super(context);
    }

    /** The drawer with the gravity, or null. */
    public View d(final int gravity) {
        for (int n = 0; n < getChildCount(); n++) {
            final View child = getChildAt(n);
            if (((LayoutParams) child.getLayoutParams()).gravity == gravity) {
                return child;
            }
        }
        return null;
    }

    /** The drawer's lock mode: always 0 (unlocked), as this stand-in has no locks. */
    public int g(final View drawer) {
        return 0;
    }

    /** Closes the drawer: moves it wholly off its side and ends its peek. */
    public void b(final View drawer) {
        final LayoutParams params = (LayoutParams) drawer.getLayoutParams();
        drawer.offsetLeftAndRight((params.gravity == 3 ? -drawer.getWidth() : getWidth()) - drawer.getLeft());
        params.c = false;
    }

    /** A child's layout; c is set while the drawer peeks. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public boolean c;

        public LayoutParams(final int width, final int gravity) {
            super(width, MATCH_PARENT, gravity);
        }
    }
}
