/*
 * Tests XmdsLicence's trial, licence, mode, key pair, clock and XMDS version logic, which caches
 * values in static fields and keeps them in the app's SharedPreferences. Clock shadows
 * AlarmManager.setTime so that a clock change is recorded in Clock.set instead of applied. reset()
 * clears every cached field before and after each test, so values must come back from preferences
 * or be worked out again.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import xmdsserver.XmdsServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XmdsLicenceTest.Clock.class)
public class XmdsLicenceTest {
    /** Records the time the platform clock is set to. */
    @Implements(AlarmManager.class)
    public static class Clock extends ShadowAlarmManager {
        /**
         * Stays 0 unless setTime was called since reset().
         */
        static long set;

        @Implementation
        protected void setTime(long millis) {
            set = millis;
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Before
    @After
    public void reset() {
        XmdsLicence.licensed = null;
        XmdsLicence.installDate = null;
        XmdsLicence.licenceMode = 0;
        XmdsLicence.xmrKeyPair = null;
        XmdsLicence.xmdsVersion = 0;
        Clock.set = 0;
    }

    @Test
    public void trialRunsFourteenDaysUnlessFullyLicensed() {
        // With nothing stored, a trial begins now with 14 days, and its start is saved as
        // INSTALL_DATE.
        assertTrue(XmdsLicence.isLicensed(context));
        assertEquals("trial", XmdsLicence.getLicenceType());
        assertEquals(14, XmdsLicence.getTrialDaysLeft(context));
        assertFalse(XmdsLicence.checkLicence(context, false));
        assertEquals(XmdsLicence.installDate.getTime(), preferences.getLong("INSTALL_DATE", 0));

        // Exactly 14 days back leaves 0 days, so the player is not licensed and has no licence
        // type.
        XmdsLicence.installDate = new Date(System.currentTimeMillis() - 14 * DAY);
        assertFalse(XmdsLicence.isLicensed(context));
        assertEquals("", XmdsLicence.getLicenceType());
        assertEquals(0, XmdsLicence.getTrialDaysLeft(context));

        assertTrue(XmdsLicence.isLicenceCheckOverdue(context));
        XmdsLicence.setLicensed(context, true, true);
        // Clearing the cache makes checkLicence read the stored licence back.
        XmdsLicence.licensed = null;
        assertTrue(XmdsLicence.checkLicence(context, false));
        assertEquals("full", XmdsLicence.getLicenceType());
        assertFalse(XmdsLicence.isLicenceCheckOverdue(context));
        // A last check 30 days old makes the check overdue again.
        preferences.edit().putLong("LAST_LICENSE_CHECK", System.currentTimeMillis() - 30 * DAY).commit();
        assertTrue(XmdsLicence.isLicenceCheckOverdue(context));
    }

    @Test
    public void modeVersionAndKeyPairAreKept() throws Exception {
        assertEquals(1, XmdsLicence.getLicenceMode(context));
        XmdsLicence.setLicenceMode(context, 3);
        // Cleared so the mode is read back from preferences.
        XmdsLicence.licenceMode = 0;
        assertEquals(3, XmdsLicence.getLicenceMode(context));
        assertEquals("1", XmdsLicence.getVersionName(context));
        assertEquals(1, XmdsLicence.getVersionCode(context));

        String key = XmdsLicence.getXmrPublicKeyString(context);
        // With the cache cleared, the same key comes back from storage.
        XmdsLicence.xmrKeyPair = null;
        assertEquals(key, XmdsLicence.getXmrPublicKeyString(context));
        XmdsLicence.xmrKeyPair = null;
        // A different stored value yields a different public key, and a private key is still
        // returned.
        preferences.edit().putString("xmrKey", "bm90IGEga2V5").commit();
        assertNotEquals(key, XmdsLicence.getXmrPublicKeyString(context));
        assertNotNull(XmdsLicence.getXmrPrivateKey(context));
    }

    @Test
    public void clockIsAdjustedOnlyWhenOff() {
        // A clock two minutes off is left alone.
        XmdsLicence.syncClock(context, new LocalDateTime().plusMinutes(2).toString("yyyy-MM-dd HH:mm:ss"), XmdsConfig.dateParser);
        XmdsLicence.assertSensibleDateTime(context);
        assertEquals(0, Clock.set);
        // Milliseconds are zeroed because the string keeps only whole seconds, so the value set
        // must equal later exactly.
        LocalDateTime later = new LocalDateTime().plusMinutes(10).withMillisOfSecond(0);
        XmdsLicence.syncClock(context, later.toString("yyyy-MM-dd HH:mm:ss"), XmdsConfig.dateParser);
        assertEquals(later.toDate().getTime(), Clock.set);
    }

    @Test
    public void xmdsVersionIsAskedOfTheCmsAndStored() throws Exception {
        HttpServer cms = XmdsServerStandIn.start(context.getCacheDir(), 0);
        String url = XmdsConfig.xmdsUrl;
        try {
            XmdsConfig.xmdsUrl = "http://127.0.0.1:" + cms.getAddress().getPort() + "/xmds.php";
            // The version comes from the server and is stored under XMDS_VERSION.
            assertEquals(XmdsServerStandIn.VERSION, XmdsLicence.getXmdsVersion(context, false));
            assertEquals(XmdsServerStandIn.VERSION, preferences.getInt("XMDS_VERSION", 0));
            cms.stop(0);
            XmdsLicence.xmdsVersion = 0;
            preferences.edit().clear().commit();
            // With the server stopped and nothing cached or stored, 0 comes back.
            assertEquals(0, XmdsLicence.getXmdsVersion(context, false));
        } finally {
            // Restores the URL and stops the server even when an assertion fails.
            XmdsConfig.xmdsUrl = url;
            cms.stop(0);
        }
    }
}
