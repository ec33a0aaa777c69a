/*
 * Stand-in for a library internal: the scroller of an auto-scroll helper. e is the start time, f
 * the time of the last step and g the stop time (-1 while running), all in animation ms; i is the
 * ramp-down time in ms after g, h the ramp value (0.5 at full speed) and d the speed in pixels per
 * ms, its sign the direction.
 */
package androidx.core.widget;

public class a_2 {
    public long e;
    public long f;
    public long g = -1L;
    public float h;
    public int i;
    public float d;

    /** The ramp value at the time; this stand-in keeps it at h. */
    public float a(final long time) {
        return h;
    }
}
