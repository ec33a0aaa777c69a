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
public final class k_2 implements Runnable {
    public final Object target;
    public final int kind;
    public final Object first;
    public final Object second;

    public k_2(Object target, int kind, Object first, Object second) {
        this.target = target;
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                LoadingActivity activity = (LoadingActivity) target;
                ((AtomicInteger) first).incrementAndGet();
                if (Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
                    DeviceLicence licence = LicenceManager.get(activity.getApplicationContext());
                    if (!licence.isLoading()) {
                        XmdsConfig.setHardwareKey(activity.getApplicationContext(), licence.getHardwareKey());
                    }
                }
                if (!Strings.isNullOrEmpty(XmdsConfig.hardwareKey)) {
                    ((Handler) second).post(activity::finish);
                }
                break;
            }
            default:
                break;
        }
    }
}
