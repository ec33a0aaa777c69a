/*
 * Pairs a request path prefix, held as Pair.first, with the AssetLoader for it, held as
 * Pair.second.
 */
package util;

import android.util.Pair;

import webassets.AssetLoader;

/**
 * A request path prefix and the loader of its assets.
 */
public final class PathAssetPair extends Pair<String, AssetLoader> {
    public PathAssetPair(String path, AssetLoader loader) {
        super(path, loader);
    }
}
