package androidx.emoji2.text;

/**
 * A media item's view holder: d is the layout of the region the media is shown in.
 */
public final class q_2 {
    public Object d;
}
