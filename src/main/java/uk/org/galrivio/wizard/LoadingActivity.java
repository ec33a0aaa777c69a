/*
 * Waiting screen shown while the licence loads. onCreate closes the screen at once if a hardware
 * key is already configured, and on Amazon devices it asks once for the device-management
 * permission. Each onStart schedules a LoadingTask every second on a single background thread,
 * with a fresh counter and a main-thread Handler, and onStop shuts that executor down.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.LoadingTask;

import com.google.common.base.Strings;
import com.signage.niaplpodfl.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import licence.LicenceManager;

import uk.org.galrivio.log.AppLog;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsConfig;

public class LoadingActivity extends Activity {
    // Constants
    public static final int DEFAULT_VALUE = 0;
    // Executor definition
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set before the request and cleared in onRequestPermissionsResult, so a pending request is
     * not issued a second time.
     */
    public boolean permissionRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppLog.tag("LoadingActivity").debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Xibo.initialise();

        if (!Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
            AppLog.tag("LoadingActivity").debug("onStart: hardware key already set");
            // With a key already set, there is nothing to wait for; returning here skips the
            // permission request.
            finish();
            return;
        }

        if (!permissionRequested && LicenceManager.isAmazonDevice()) {
            if (checkSelfPermission("com.amazon.ads.ema.permission.DEVICE_MANAGEMENT")
                    != PackageManager.PERMISSION_GRANTED) {
                permissionRequested = true;
                // Request code 1001 is the value matched in onRequestPermissionsResult.
                requestPermissions(
                        new String[]{"com.amazon.ads.ema.permission.DEVICE_MANAGEMENT"},
                        1001
                );
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        permissionRequested = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1001:
                // Permissions and results share one order, so the index pairs each result with its
                // permission name.
                int index = 0;
                for (int result : grantResults) {
                    String permission = permissions[index];
                    index++;
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        AppLog.tag("LoadingActivity").info("onRequestPermissionsResult: %s permission granted", permission);
                    } else {
                        AppLog.tag("LoadingActivity").error("onRequestPermissionsResult: %s permission denied", permission);
                    }
                }
                break;
        }
    }

    @Override
    public final void onStart() {
        AppLog.tag("LoadingActivity").debug("onStart");
        super.onStart();

        // Run a check every second on a single thread
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The counter restarts at zero on every start and is handed to the task.
        AtomicInteger count = new AtomicInteger(DEFAULT_VALUE);

        // onStop shut the last one down, so a restart gets a new executor.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        // The first run is immediate (0 s), and each later run starts one second after the
        // previous one ends, so runs never overlap on the single thread.
        executor.scheduleWithFixedDelay(
                new LoadingTask(this, 1, count, mainHandler),
                0L,
                1L,
                TimeUnit.SECONDS
        );
    }

    @Override
    public final void onStop() {
        AppLog.tag("LoadingActivity").debug("onStop");

        // After shutdown the periodic task is not run again; onStart replaces the executor on the
        // next start.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }

        super.onStop();
    }
}
