/*
 * Hosts the configuration screen in a WebView. onCreate asks for overlay access where needed,
 * routes "/assets/" requests through an AssetLoader, decides from the WebView provider's major
 * version whether page loads should be delayed, exposes a WebBridge to JavaScript as "Android",
 * and requests any missing runtime permissions. onStart and onResume both call loadConfigPage.
 * That method either hands off to LoadingActivity while the licence is still loading, or once
 * refreshes the licence, cancels the XmdsServiceReceiver alarm and loads the bundled config.html.
 * The public flags keep these repeated lifecycle calls from redoing work, and onDestroy stops the
 * bridge's executor.
 */
package uk.org.galrivio.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import wizardui.ConfigWebChromeClient;
import wizardui.ConfigWebViewClient;
import wizardui.WebBridge;

import com.google.common.base.Strings;
import com.signage.niaplpodfl.R;

import webassets.AssetLoader;
import webassets.AssetPathHandler;
import webassets.AssetRequestInterceptor;

import licence.DeviceLicence;
import licence.LicenceManager;

import bridge.BridgeConfig;
import util.PathAssetPair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * Activity containing a WebView for configuring the Xibo player.
 * The WebView bridge interface is initialised here.
 */
public class ConfigActivity extends Activity {
    /**
     * The WebView that shows config.html; loadConfigPage loads into it, so onCreate must have
     * assigned it before onStart runs.
     */
    public WebView webView;
    /**
     * The bridge is reachable from page JavaScript as the global "Android"; onDestroy reads its
     * executor and running flag, so it must have been created in onCreate.
     */
    public WebBridge webBridge;
    /**
     * Set just before requestPermissions and cleared in onRequestPermissionsResult, so while it is
     * true the permission block in onCreate is skipped.
     */
    public boolean permissionRequestPending = false;
    /**
     * Ensures LoadingActivity is started at most once, even though loadConfigPage runs on every
     * onStart and onResume while the licence is still loading.
     */
    public boolean loadingStarted = false;
    /**
     * Set on the first full load so that later onStart/onResume calls neither refresh the licence
     * again nor reload the page.
     */
    public boolean configLoaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppLog.tag("ConfigActivity").debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Xibo.initialise();

        // Open the overlay permission settings where the permission is needed and not yet granted
        String manufacturer = Build.MANUFACTURER;

        // Only API 30 (R) and above are checked, and Amino and Sony devices are skipped;
        // startActivity does not wait for the user, so setup carries on behind the settings
        // screen.
        if (!manufacturer.equalsIgnoreCase("Amino") && !manufacturer.equalsIgnoreCase("Sony") &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Settings.canDrawOverlays(getApplicationContext())) {
            AppLog.tag("ConfigActivity").info("onCreate: manage overlay permissions needed, requesting");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }

        // We are registering for the assets of the config page
        ArrayList<PathAssetPair> assetPairs = new ArrayList<>();
        // A single "/assets/" prefix is mapped to this loader; adding more pairs to the list would
        // register more prefixes through the same loop.
        AssetLoader configAssetLoader = new AssetLoader(this);
        assetPairs.add(new PathAssetPair("/assets/", configAssetLoader));

        ArrayList<AssetPathHandler> configPathHandlerList = new ArrayList<>();
        for (PathAssetPair assetPair : assetPairs) {
            String path = assetPair.first;
            AssetLoader assetLoader = assetPair.second;
            configPathHandlerList.add(new AssetPathHandler(path, assetLoader));
        }

        // The interceptor holds every path handler and is given to the WebView client, which is
        // how page requests reach the AssetLoader.
        AssetRequestInterceptor assetRequestInterceptor = new AssetRequestInterceptor(configPathHandlerList);

        // Initialise the webView and webViewClients
        webView = findViewById(R.id.configWebView);
        webView.setWebViewClient(new ConfigWebViewClient(assetRequestInterceptor));
        webView.setWebChromeClient(new ConfigWebChromeClient());

        // We need JavaScript to run the app
        webView.getSettings().setJavaScriptEnabled(true);

        // Load the page in overview mode for bigger pages
        webView.getSettings().setUseWideViewPort(true);
        // Wide view port plus overview mode makes the page zoom out to fit the screen width,
        // instead of rendering at the device's narrow default width.
        webView.getSettings().setLoadWithOverviewMode(true);

        // Check if we need to add a delay to loading a web page or not.
        // The delay is used for WebView providers older than version 80.
        boolean webViewDelay = true;

        // The flag starts true, so below API 26 (O), where no provider lookup is attempted, page
        // loads are always delayed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webViewInfo = WebView.getCurrentWebViewPackage();

                // getCurrentWebViewPackage can return null, for example when no provider is loaded
                // yet, so the package name is sought another way.
                if (webViewInfo == null) {
                    // Fall back to asking the WebView update service for the provider package name
                    try {
                        // The method is static, so invoke receives null as its target; any
                        // reflection or lookup failure is caught just below and treated as an
                        // unknown provider.
                        String providerPackage = (String) Class.forName("android.webkit.WebViewUpdateService")
                                .getMethod("getCurrentWebViewPackageName").invoke(null);
                        if (providerPackage != null) {
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            webViewInfo = packageManager.getPackageInfo(providerPackage, 0);
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                            | NoSuchMethodException | PackageManager.NameNotFoundException e) {
                        webViewInfo = null;
                    }
                }

                if (webViewInfo == null) {
                    // With no provider information the delay is turned off rather than assumed.
                    webViewDelay = false;
                } else {
                    String packageName = webViewInfo.packageName;
                    String version = webViewInfo.versionName;
                    int versionCode = webViewInfo.versionCode;

                    AppLog.tag("ConfigActivity").debug("onCreate: WebViewInfo, WebView Provider: " + packageName);
                    AppLog.tag("ConfigActivity").debug("onCreate: WebViewInfo, WebView Provider Version: " + version + " (" + versionCode + ")");

                    String[] versionComponents = version.split("\\.");

                    // Only the major number counts: "79.0.3945.136" gives 79 < 80, so the delay is
                    // on; "120.0.6099.0" gives 120, so it is off. A non-numeric first part throws
                    // and is caught below.
                    webViewDelay = Integer.parseInt(versionComponents[0]) < 80;
                }
            }
        } catch (Exception e) {
            // Any failure in detection, including a null versionName or an unparsable major
            // number, leaves the delay off.
            AppLog.tag("ConfigActivity").error("onCreate: unable to detect WebView version");
            webViewDelay = false;
        }

        // Expose the bridge to JavaScript
        BridgeConfig bridgeConfig = new BridgeConfig();
        bridgeConfig.activity = this;
        // The bridge receives the delay decision through BridgeConfig, and this activity
        // reference, before it is exposed to the page.
        bridgeConfig.delayPageLoad = webViewDelay;
        webBridge = new WebBridge(getApplicationContext(), webView, bridgeConfig);
        // "Android" is the name the page's JavaScript uses for the bridge object.
        webView.addJavascriptInterface(webBridge, "Android");

        // Each permission is added only if it is not already granted, so the request below asks
        // just for what is missing.
        if (!permissionRequestPending) {
            // Request runtime permissions if not already granted.
            List<String> permissionsNeeded = new ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }

            // Above Android 11 some devices need MANAGE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    (LicenceManager.needsManageStorage() || (Build.MANUFACTURER.equalsIgnoreCase("Giada") && Build.MODEL.equalsIgnoreCase("DN83")))) {
                if (checkSelfPermission(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
                }
            }

            // Android 13+ need READ_MEDIA_IMAGES (except Amino devices)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 &&
                    !Build.MANUFACTURER.equalsIgnoreCase("Amino")) {
                if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(android.Manifest.permission.READ_MEDIA_IMAGES);
                }
            }

            if (LicenceManager.isAmazonDevice()) {
                if (checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT");
                }
            }

            if (!permissionsNeeded.isEmpty()) {
                AppLog.tag("ConfigActivity").info("onStart: requesting %s.", permissionsNeeded.toString());
                permissionRequestPending = true;
                // Request code 1 is the value onRequestPermissionsResult matches in its case 1
                // branch.
                requestPermissions(permissionsNeeded.toArray(new String[0]), 1);
            } else {
                AppLog.tag("ConfigActivity").info("onStart: All protected permissions are granted.");
            }
        }
    }

    /**
     * Safe to call repeatedly: the loadingStarted and configLoaded flags make the hand-off and the
     * page load each happen at most once per activity instance.
     */
    public final void loadConfigPage() {
        // No hardware key yet: either hand over to the loading screen or set it from the licence
        if (Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
            DeviceLicence licence = LicenceManager.get(getApplicationContext());
            // While the licence is still loading, the config page is not loaded; when the user
            // returns from LoadingActivity, onStart/onResume call this method again and retry.
            if (licence.isLoading()) {
                if (!loadingStarted) {
                    loadingStarted = true;
                    startActivity(new Intent(this, LoadingActivity.class));
                }

                return;
            } else {
                // Once loading has finished, the licence's hardware key is stored, so later calls
                // skip this block.
                XmdsConfig.setHardwareKey(getApplicationContext(), licence.getHardwareKey());
            }
        }

        // Load config page only if needed
        if (!configLoaded) {
            configLoaded = true;

            DeviceLicence licence = LicenceManager.get(getApplicationContext());
            // The licence is refreshed only on the first load, not on every resume.
            licence.refresh();

            // Cancel the XMDS service alarm
            Context applicationContext = getApplicationContext();
            // Synchronizing on the XmdsServiceReceiver class object serialises this cancel with
            // any other code that locks the same class.
            synchronized (XmdsServiceReceiver.class) {
                AppLog.tag("XmdsServiceReceiver").debug("cancelAlarm");
                // AlarmManager cancels alarms whose PendingIntent matches this one (same request
                // code 0 and receiver intent), so these arguments must match those used when the
                // alarm was scheduled.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(applicationContext, 0,
                        new Intent(applicationContext, XmdsServiceReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                ((AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
            }

            // Load the local config page
            webView.loadUrl("file:///android_asset/config/config.html");
            // Focus is given to the WebView so that key input reaches the page.
            webView.requestFocus();
        }
    }

    @Override
    public final void onStart() {
        AppLog.tag("ConfigActivity").debug("onStart");
        super.onStart();
        // Calling loadConfigPage here as well as in onResume covers both a fresh start and a
        // return to the activity; the flags prevent double work.
        loadConfigPage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadConfigPage();
    }

    @Override
    public final void onDestroy() {
        // Stop the bridge
        AppLog.tag("ConfigInterface").debug("stop");
        // Shutting the executor down lets tasks already queued finish but accepts no new ones;
        // running=false is a separate signal the bridge can check.
        ExecutorService bridgeExecutor = webBridge.executor;
        if (!bridgeExecutor.isShutdown()) {
            bridgeExecutor.shutdown();
        }
        webBridge.running = false;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Cleared first, so the permission block in onCreate can run again whatever the outcome.
        permissionRequestPending = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // The index walks permissions in step with grantResults, since both arrays hold
                // the same requests in the same order.
                int index = 0;
                for (int result : grantResults) {
                    String permission = permissions[index];
                    index++;
                    // An interrupted request can deliver empty arrays, in which case nothing is
                    // logged.
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        AppLog.tag("ConfigActivity").info("onRequestPermissionsResult: %s permission granted", permission);
                    } else {
                        AppLog.tag("ConfigActivity").error("onRequestPermissionsResult: %s permission denied", permission);
                    }
                }
                break;
        }
    }
}
