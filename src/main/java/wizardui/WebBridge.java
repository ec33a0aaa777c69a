/*
 * JavaScript interface for the config page. The constructor loads the stored CMS address and
 * licence code into XmdsConfig, keeping the current value when a key is absent. getSettings reads
 * the values back as JSON. saveSettings writes the address on a single-thread executor, so saves
 * apply in call order. Every method does nothing once running is false.
 */
package wizardui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.base.Strings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import bridge.BridgeConfig;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;

/**
 * The config page's bridge, exposed to it as "Android".
 */
public final class WebBridge {
    public final Context context;
    public final WebView webView;
    public final BridgeConfig config;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the bridge thread and the executor thread both read it.
     */
    public volatile boolean running = true;

    public WebBridge(Context context, WebView webView, BridgeConfig config) {
        this.context = context;
        this.webView = webView;
        this.config = config;

        SharedPreferences preferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        XmdsConfig.xmdsUrl = preferences.getString("XMDS_URL", XmdsConfig.xmdsUrl);
        XmdsConfig.licenceCode = preferences.getString("LICENCE_CODE", XmdsConfig.licenceCode);
    }

    /**
     * The CMS address, hardware key and licence type, as JSON.
     */
    @JavascriptInterface
    public String getSettings() throws JSONException {
        if (!running) {
            return "{}";
        }
        XmdsLicence.isLicensed(context);
        // The page receives a JSON string and must parse it itself.
        return new JSONObject()
                .put("cmsAddress", XmdsConfig.xmdsUrl)
                .put("hardwareKey", XmdsConfig.hardwareKey)
                .put("licenceType", XmdsLicence.getLicenceType())
                .toString();
    }

    /**
     * Stores the CMS address and reloads the page. An empty address is refused.
     */
    @JavascriptInterface
    public boolean saveSettings(String cmsAddress) {
        // Checked on the calling bridge thread, so the page gets false at once; true means only
        // that the save was queued, not that it was written.
        if (!running || Strings.isNullOrEmpty(cmsAddress)) {
            return false;
        }
        executor.execute(() -> {
            // Checked again because running may have changed while the task waited in the queue.
            if (!running) {
                return;
            }
            XmdsConfig.xmdsUrl = cmsAddress;
            // commit blocks until the value is written; it runs on the executor thread, so the
            // page's call has already returned.
            context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit()
                    .putString("XMDS_URL", cmsAddress).commit();
            AppLog.tag("WebBridge").info("saveSettings: %s", cmsAddress);
            // The reload is posted to the WebView's thread; with delayPageLoad it waits 1000 ms,
            // otherwise 0.
            webView.postDelayed(webView::reload, config.delayPageLoad ? 1000 : 0);
        });
        return true;
    }

    @JavascriptInterface
    public void openLicence() {
        if (running) {
            config.activity.startActivity(new Intent(config.activity, LicenceCheckActivity.class));
        }
    }
}
