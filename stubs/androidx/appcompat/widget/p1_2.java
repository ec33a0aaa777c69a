/*
 * Stand-in for a library internal: a view whose drawable state refresh is put off to a task held
 * in r until it runs.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class p1_2 extends View {
    public Runnable r;

    public p1_2(final Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
