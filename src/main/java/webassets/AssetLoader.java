/*
 * Opens app asset files through the context's AssetManager, with a new stream on each call.
 */
package webassets;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's assets by path.
 */
public final class AssetLoader {
    public final Context context;

    public AssetLoader(Context context) {
        this.context = context;
    }

    public InputStream open(String path) throws IOException {
        // A missing asset surfaces as IOException; the caller owns the returned stream and must
        // close it.
        return context.getAssets().open(path);
    }
}
