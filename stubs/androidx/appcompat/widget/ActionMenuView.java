/*
 * Stand-in for a library internal: a toolbar's menu view; z presents its overflow menu, or is null.
 */
package androidx.appcompat.widget;

public class ActionMenuView {
    public Overflow z;

    /** Presents the overflow menu. */
    public static class Overflow {
        public boolean showing;

        /** Shows the overflow menu. */
        public void l() {
            showing = true;
        }
    }
}
