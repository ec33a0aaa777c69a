/*
 * Runs work by kind, and only kind 1 does anything: the loading screen's repeated check for a
 * hardware key. Each run bumps the shared AtomicInteger. While XmdsConfig has no key, it asks the
 * device licence and copies the licence's key once the licence has finished loading. As soon as a
 * key is set, it posts the activity's finish to the given Handler. All other kinds return at once.
 */
package androidx.emoji2.text;

import android.os.Handler;

import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicInteger;

import licence.DeviceLicence;
import licence.LicenceManager;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.XmdsConfig;

/**
 * A Runnable over several kinds of work; kind 1 is the loading screen's check each second.
 */
public final class LoadingTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object runCount;
    public final Object handler;

    public LoadingTask(Object target, int kind, Object runCount, Object handler) {
        this.target = target;
        this.kind = kind;
        this.runCount = runCount;
        this.handler = handler;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                LoadingActivity activity = (LoadingActivity) target;
                ((AtomicInteger) runCount).incrementAndGet();
                // The counter goes up before any check, so runs that find no key are counted too;
                // a licence still loading is left for a later run.
                if (Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
                    DeviceLicence licence = LicenceManager.get(activity.getApplicationContext());
                    if (!licence.isLoading()) {
                        XmdsConfig.setHardwareKey(activity.getApplicationContext(), licence.getHardwareKey());
                    }
                }
                // Tested again because the step above may have just set the key, which lets the
                // same run post the finish.
                if (!Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
                    ((Handler) handler).post(activity::finish);
                }
                break;
            }
            default:
                break;
        }
    }
}
