/*
 * Maps a request path to an asset: it cuts off the prefix, opens the rest through AssetLoader and
 * wraps the stream in a WebResourceResponse. A null answer means the path is not handled here, and
 * AssetRequestInterceptor then tries its next handler.
 */
package webassets;

import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;

import uk.org.galrivio.log.AppLog;

/**
 * Answers request paths under a prefix with the asset the rest of the path names.
 */
public final class AssetPathHandler {
    public final String prefix;
    public final AssetLoader loader;

    public AssetPathHandler(String prefix, AssetLoader loader) {
        this.prefix = prefix;
        this.loader = loader;
    }

    /**
     * @return the asset's response, or null when the path is not under the prefix or the asset
     * cannot be opened
     */
    public WebResourceResponse handle(String path) {
        if (path == null || !path.startsWith(prefix)) {
            return null;
        }
        // This is a plain string match, so prefix "/app/" with path "/app/js/main.js" gives
        // "js/main.js", while prefix "/a" would also match "/ab/x.css" and give "b/x.css".
        String name = path.substring(prefix.length());
        try {
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(name), null, loader.open(name));
        } catch (IOException e) {
            AppLog.tag("AssetPathHandler").error("handle: no asset %s", name);
            return null;
        }
    }
}
