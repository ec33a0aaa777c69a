/*
 * Robolectric tests for SonyDevice against a TV server that the test starts on port 80 and stops
 * after each test. They cover power off and on, the reboot broadcast and MAC lookup. The MAC tests
 * compare the device's answer with this machine's own interfaces through nics and best, and detect
 * the fallback path by its "falling back" log line.
 */
package app.sony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import org.robolectric.RuntimeEnvironment;
import java.net.NetworkInterface;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONException;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import sonytv.SonyTvStandIn;

@RunWith(RobolectricTestRunner.class)
public class SonyDeviceTest {
    Application app = RuntimeEnvironment.getApplication();
    SonyDevice device = new SonyDevice(app);
    SonyTvStandIn tv;

    @Before public void up() throws Exception { tv = SonyTvStandIn.start(80); }
    @After public void down() { tv.server.stop(0); }

    /** Rank (0 eth0, 1 wlan0, 2 other) to MAC of this machine's first interface of each rank. */
    static TreeMap<Integer, String> nics() throws Exception {
        // TreeMap keeps the ranks sorted, and putIfAbsent keeps the first interface seen per rank,
        // so a later interface of the same rank never replaces it.
        TreeMap<Integer, String> m = new TreeMap<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] a = n.getHardwareAddress();
            if (a == null || a.length == 0) continue;
            StringJoiner s = new StringJoiner(":");
            // Each byte becomes two lowercase hex digits, so bytes 0x0a,0xff give "0a:ff".
            for (byte b : a) s.add(String.format("%02x", b));
            m.putIfAbsent(n.getName().equals("eth0") ? 0 : n.getName().equals("wlan0") ? 1 : 2, s.toString());
        }
        return m;
    }

    static String best() throws Exception {
        // The lowest rank wins: eth0 if present, else wlan0, else the first other interface; the
        // result is null when no interface has a MAC.
        return nics().isEmpty() ? null : nics().firstEntry().getValue();
    }

    String offMain() throws Exception {
        // The lookup runs on a fresh worker thread because on the main thread getMacAddress only
        // returns the cached value; the wait is at most 20 s.
        return Executors.newSingleThreadExecutor().submit(device::getMacAddress).get(20, TimeUnit.SECONDS);
    }

    static boolean fellBack() {
        return ShadowLog.getLogsForTag("Sony").stream().anyMatch(l -> l.msg.contains("falling back"));
    }

    @Test public void screenOffAndOnReachTheTv() {
        device.screenOff();
        assertFalse(tv.powerOn);
        device.screenOn();
        assertTrue(tv.powerOn);
    }

    @Test public void rebootSendsTheSonyBroadcast() {
        device.reboot();
        assertEquals("com.sony.dtv.b2b.intent.action.REBOOT", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test public void macFromTheTvIsCachedAndOnlyTheCacheServesTheMainThread() throws Exception {
        assertNull(device.getMacAddress());
        String mac = offMain();
        assertEquals(best(), mac);
        // A fallback line is expected exactly when the lookup came back null.
        assertEquals(mac == null, fellBack());
        tv.server.stop(0);
        // With the server stopped, the same MAC still comes back and no new fallback is logged, so
        // the cached value is what answered.
        assertEquals(mac, offMain());
        assertEquals(mac, device.getMacAddress());
        assertEquals(mac == null, fellBack());
    }

    @Test public void unreachableTvFallsBackToTheGenericLookup() throws Exception {
        // The server is down before any lookup, so the answer must come from local interfaces and
        // the fallback is always logged.
        tv.server.stop(0);
        assertEquals(best(), offMain());
        assertTrue(fellBack());
    }

    @Test public void belowApi34TheCommandAsksEth0ThenWlan0() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Reflection sets API level 33; the finally block restores the real level so later tests
        // are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            assertEquals(best(), offMain());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        TreeMap<Integer, String> n = nics();
        // The fallback is expected when neither eth0 nor wlan0 exists (first rank 2) or when no
        // interface has a MAC.
        assertEquals(n.isEmpty() || n.firstKey() == 2, fellBack());
    }

    @Test public void parseMacAddressRules() throws Exception {
        // An error reply gives null. eth0 beats wlan0 whatever the order, and a blank hwAddr such
        // as " " is skipped. After that wlan0 beats other names, and otherwise the first non-empty
        // address wins. Non-JSON input throws JSONException.
        assertNull(SonyRestClient.parseMacAddress("{\"error\":[403,\"Forbidden\"]}"));
        assertEquals("bb", SonyRestClient.parseMacAddress("{\"result\":[[{\"netif\":\"wlan0\",\"hwAddr\":\"aa\"},{\"netif\":\"eth0\",\"hwAddr\":\"bb\"}]]}"));
        assertEquals("cc", SonyRestClient.parseMacAddress("{\"result\":[[{\"netif\":\"eth0\",\"hwAddr\":\" \"},{\"netif\":\"x\",\"hwAddr\":\"dd\"},{\"netif\":\"wlan0\",\"hwAddr\":\"cc\"}]]}"));
        assertEquals("dd", SonyRestClient.parseMacAddress("{\"result\":[[{\"netif\":\"x\",\"hwAddr\":\"\"},{\"netif\":\"y\",\"hwAddr\":\"dd\"}]]}"));
        try {
            SonyRestClient.parseMacAddress("<html>");
            fail();
        } catch (JSONException expected) {
        }
    }
}
