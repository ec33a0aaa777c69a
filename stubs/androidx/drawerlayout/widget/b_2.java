/*
 * Stand-in for a library internal: the drag callback of one edge of a drawer layout. i drags, h is
 * the edge's gravity (3 left, 5 right) and k the layout.
 */
package androidx.drawerlayout.widget;

public class b_2 {
    public final g0.b_2 i;
    public final int h;
    public final DrawerLayout k;

    public b_2(final DrawerLayout k, final int h, final g0.b_2 i) {
        this.k = k;
        this.h = h;
        this.i = i;
    }
}
