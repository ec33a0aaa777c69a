/*
 * Tries each AssetPathHandler in list order against the URL's path and returns the first non-null
 * response, so earlier handlers win when prefixes overlap; the result is null when none answers or
 * the list is empty.
 */
package webassets;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.util.List;

/**
 * Gives a URL the answer of the first handler that has one.
 */
public final class AssetRequestInterceptor {
    public final List<AssetPathHandler> handlers;

    public AssetRequestInterceptor(List<AssetPathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        for (AssetPathHandler handler : handlers) {
            WebResourceResponse response = handler.handle(url.getPath());
            if (response != null) {
                return response;
            }
        }
        return null;
    }
}
