/*
 * Cycles through a fixed list of media in one AbsoluteLayout. The constructor links every item to
 * this region and its shared view holder, then adds the first view. Each mediaExpired removes the
 * current view, advances the index and adds the next one.
 */
package media;

import android.view.View;
import android.widget.AbsoluteLayout;

import androidx.emoji2.text.MediaViewHolder;

import java.util.Arrays;
import java.util.List;

/**
 * A part of the screen that shows its media one after another, in order, in its layout.
 */
public class Region {
    public final List<Media> media;
    public final MediaViewHolder viewHolder = new MediaViewHolder();
    private int current;

    /**
     * Needs at least one media; with none, show() fails on media.get(0).
     */
    public Region(final AbsoluteLayout layout, final Media... media) {
        viewHolder.layout = layout;
        this.media = Arrays.asList(media);
        for (final Media item : media) {
            item.region = this;
            item.viewHolder = viewHolder;
        }
        show();
    }

    public synchronized Media current() {
        return media.get(current);
    }

    /**
     * The current media has expired: marks it so and moves to the next, after the last back to the
     * first.
     */
    public synchronized void mediaExpired() {
        final Media done = media.get(current);
        done.expired = true;
        ((AbsoluteLayout) viewHolder.layout).removeView(done.getView());
        // Example with three items: index 2 wraps to (2 + 1) % 3 = 0.
        current = (current + 1) % media.size();
        show();
    }

    private void show() {
        final View view = media.get(current).getView();
        if (view != null) {
            ((AbsoluteLayout) viewHolder.layout).addView(view);
        }
    }
}
