/*
 * Stand-in for a library internal: a pager; scrollState is 0 idle, 1 dragging, 2 settling.
 */
package androidx.viewpager.widget;

public class ViewPager {
    public int scrollState;

    public void setScrollState(final int state) {
        // Only the field changes here, whereas ViewPager also tells its page change listeners of a
        // new scroll state.
        scrollState = state;
    }
}
