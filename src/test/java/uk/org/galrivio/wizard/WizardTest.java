/*
 * Drives the wizard screens ConfigActivity, LoadingActivity and LicenceCheckActivity under
 * Robolectric, checking what they load, start, request and store. XmdsConfig and XmdsLicence keep
 * their state in static fields, so reset() sets them to known values before every test. restore()
 * puts back Build.MANUFACTURER, which one test changes. await() idles the main looper between
 * polls so that callbacks posted by background work get to run.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import com.signage.niaplpodfl.R;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import licence.LicenceManager;
import licenceserver.LicenceServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.xmds.XmdsConfig;
import uk.org.galrivio.xmds.XmdsLicence;
import wizardui.WebBridge;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Static fields outlive a test, so a value left by one test would leak into the next.
        XmdsConfig.hardwareKey = "key";
        XmdsConfig.xmdsUrl = "";
        XmdsConfig.managed = false;
        XmdsLicence.licensed = null;
        XmdsLicence.installDate = null;
    }

    @After
    public void restore() {
        // Runs even when a test fails.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for about 10 seconds: 200 passes of 50 ms each.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void configScreenLoadsPageWithBridgeAndStopsIt() throws Exception {
        Intent alarm = new Intent(context, XmdsServiceReceiver.class);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Scheduled before the screen opens, so the empty alarm list checked below shows that
        // opening the config screen removes it.
        alarms.set(AlarmManager.RTC, 1000, PendingIntent.getBroadcast(context, 0, alarm, PendingIntent.FLAG_IMMUTABLE));
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity activity = controller.get();

        assertEquals("file:///android_asset/config/config.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity.webBridge, shadowOf(activity.webView).getJavascriptInterface("Android"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        String actions = "";
        // Drains every started intent; explicit intents have a null action and add the text
        // "null", which the contains check ignores.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions += i.getAction();
        }
        assertTrue(actions.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // A script under the assets path is served by the screen's WebViewClient with the
        // JavaScript MIME type.
        Uri script = Uri.parse("file:///assets/config/config.js");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return script; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        assertEquals("text/javascript", shadowOf(activity.webView).getWebViewClient()
                .shouldInterceptRequest(activity.webView, request).getMimeType());

        WebBridge bridge = activity.webBridge;
        // An empty address is refused, while a full address is accepted.
        assertFalse(bridge.saveSettings(""));
        assertTrue(bridge.saveSettings("http://127.0.0.1:9/xmds.php"));
        // Waits for a no-op task on the bridge's executor before the saved result is read.
        bridge.executor.submit(() -> { }).get();
        // With the static address cleared, a new WebBridge is built over the same config, and the
        // old bridge's settings JSON still holds the saved address, with slashes escaped as \/.
        XmdsConfig.xmdsUrl = "";
        new WebBridge(context, activity.webView, bridge.config);
        assertTrue(bridge.getSettings().contains("\"cmsAddress\":\"http:\\/\\/127.0.0.1:9\\/xmds.php\""));
        // Saving leads to exactly one reload of the page.
        await(() -> shadowOf(activity.webView).getReloadInvocations() == 1);

        bridge.openLicence();
        assertEquals(LicenceCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Destroying the screen shuts down the bridge's executor, and a save after that returns
        // false.
        controller.pause().stop().destroy();
        assertTrue(bridge.executor.isShutdown());
        assertFalse(bridge.saveSettings("http://127.0.0.1:9/"));
    }

    @Test
    public void loadingScreenClosesOnceKeyIsSetAndAsksAmazonOnly() throws Exception {
        // No key is set yet, so the loading screen has work to do; it finishes once the key from
        // LicenceManager is in XmdsConfig.
        XmdsConfig.hardwareKey = null;
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        // No permission is requested under the default manufacturer value.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        await(controller.get()::isFinishing);
        assertEquals(LicenceManager.get(context).getHardwareKey(), XmdsConfig.hardwareKey);
        controller.pause().stop();
        controller.restart().stop(); // a restart schedules the check on a new executor
        // Waits for the restarted screen's executor to end after stop().
        assertTrue(controller.get().executor.awaitTermination(5, TimeUnit.SECONDS));

        XmdsConfig.hardwareKey = null;
        // Under this manufacturer value the screen asks for a device management permission first.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        LoadingActivity amazon = Robolectric.buildActivity(LoadingActivity.class).create().get();
        assertEquals("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT", shadowOf(amazon).getLastRequestedPermission().requestedPermissions[0]);
        // The screen was only created, never stopped, so its executor is shut down here.
        amazon.executor.shutdown();
    }

    String stateText(LicenceCheckActivity activity) {
        return ((TextView) activity.findViewById(R.id.wizard_licence_existing_info)).getText().toString();
    }

    @Test
    public void licenceScreenShowsStateAndServerRefusal() throws Exception {
        LicenceCheckActivity trial = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        // With no install date stored, a fresh trial starts with 14 days.
        assertEquals("Trial licence: 14 days left", stateText(trial));
        LicenceCheckActivity activity = trial;
        // Hidden while XmdsConfig.managed is false.
        assertEquals(View.GONE, activity.findViewById(R.id.wizard_licence_email_in_cms).getVisibility());

        activity.findViewById(R.id.wizard_licence_button).performClick();
        assertEquals(context.getString(R.string.wizard_licence_code_required), activity.licenceCodeInput.getError().toString());
        // An empty code sets an error and starts no task.
        assertNull(activity.licenceTask);

        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = LicenceServerStandIn.start(0);
        LicenceManager.licenceServerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            activity.licenceCodeInput.setText("CODE-1");
            activity.findViewById(R.id.wizard_licence_button).performClick();
            assertEquals(View.VISIBLE, activity.progressView.getVisibility());
            // trial and activity are the same screen; the task field is cleared once the server's
            // answer has been handled.
            await(() -> trial.licenceTask == null);
            // The server's refusal text becomes the input's error, and the licence check still
            // fails.
            assertEquals(LicenceServerStandIn.REFUSAL, activity.licenceCodeInput.getError().toString());
            assertFalse(XmdsLicence.checkLicence(context, false));
        } finally {
            LicenceManager.licenceServerUrl = "";
            server.stop(0);
        }
        activity.findViewById(R.id.wizard_licence_skip).performClick();
        assertTrue(activity.isFinishing());

        // A licensed, managed player shows the licensed state, locks the code field and shows the
        // CMS email hint.
        XmdsLicence.setLicensed(context, true, false);
        XmdsConfig.managed = true;
        activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        assertEquals(context.getString(R.string.licence_dialog_currentstate_licenced), stateText(activity));
        assertFalse(activity.licenceCodeInput.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard_licence_email_in_cms).getVisibility());

        XmdsLicence.setLicensed(context, false, false);
        // Date(0) is far more than 14 days back, so the trial has run out and the screen reports
        // no licence.
        XmdsLicence.installDate = new java.util.Date(0);
        activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        assertEquals(context.getString(R.string.licence_dialog_currentstate_not_licenced), stateText(activity));
    }
}
