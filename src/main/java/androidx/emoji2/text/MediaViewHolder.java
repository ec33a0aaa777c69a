/*
 * A mutable holder with one untyped field; callers cast layout back to the type they stored.
 */
package androidx.emoji2.text;

/**
 * A media item's view holder: layout is the layout of the region the media is shown in.
 */
public final class MediaViewHolder {
    public Object layout;
}
