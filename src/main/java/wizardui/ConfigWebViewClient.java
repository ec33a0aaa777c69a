/*
 * WebViewClient that hands the URL of every resource request to an AssetRequestInterceptor.
 */
package wizardui;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import webassets.AssetRequestInterceptor;

/**
 * Serves the config page's assets through the interceptor.
 */
public final class ConfigWebViewClient extends WebViewClient {
    public final AssetRequestInterceptor interceptor;

    public ConfigWebViewClient(AssetRequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebView calls this off the UI thread, so assets are opened there; a null result lets
        // WebView load the URL in its usual way.
        return interceptor.shouldInterceptRequest(request.getUrl());
    }
}
