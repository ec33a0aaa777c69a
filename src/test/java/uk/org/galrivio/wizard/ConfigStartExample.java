/*
 * Launches ConfigActivity under Robolectric and opens every explicit intent it started as a
 * LoadingActivity, running that screen until it finishes. After each one it brings the config
 * screen back with pause and resume. Finally it prints the config screen's last loaded URL and its
 * settings.
 */
package uk.org.galrivio.wizard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: launches ConfigActivity as Android would, with Robolectric as the host, and prints
 * what the screen holds. Run: mvn -q test -Dtest=ConfigStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStartExample {
    @Test
    public void start() throws Exception {
        ActivityController<ConfigActivity> config = Robolectric.buildActivity(ConfigActivity.class).setup();
        ShadowApplication app = shadowOf(config.get().getApplication());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null) {
            // Action-only intents, such as settings screens, have no component and are skipped.
            if (next.getComponent() == null) {
                continue;
            }
            // The host opens the loading screen and lets it run until it closes itself.
            ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, next).setup();
            long deadline = System.currentTimeMillis() + 10000;
            // Each 50 ms pass idles the main looper so posted work runs; after 10 seconds the loop
            // gives up and moves on.
            while (!loading.get().isFinishing() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            loading.pause().stop().destroy();
            config.pause().resume();
        }
        System.out.println("Loaded URL: " + shadowOf(config.get().webView).getLastLoadedUrl());
        System.out.println("Settings: " + config.get().webBridge.getSettings());
    }
}
