/*
 * Holds process-wide static state for the XMDS connection, licensing, XMR status and the XMR RSA
 * key pair, and mirrors the lasting parts into the "XIBO" shared preferences. Most getters load
 * lazily: a sentinel in the static field (0, null or an empty string) triggers a read from
 * preferences, and the matching setter writes both the field and the preference. The licence
 * checks build on the install date and the last licence check time. The clock helpers compare
 * device time with reference times and hand corrections to the licence manager.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

import client.XmdsClient;
import licence.LicenceManager;
import report.LogMessage;
import security.KeyUnavailableException;
import time.DateTimeParser;
import uk.org.galrivio.log.AppLog;

/**
 * Keep details about XMDS protocol
 */
public abstract class XmdsLicence {

    /**
     * Keep track of the installation id
     */
    public static volatile String installationId;

    public static volatile String displayName;

    /**
     * All three XMR status strings start as "Not Active"; nothing shown here changes them, and the
     * getters below only read them.
     */
    public static volatile String xmrStatus = "Not Active";
    public static volatile String xmrSubStatus = "Not Active";
    public static volatile String xmrPubStatus = "Not Active";

    /// <summary>
    /// Record whether we have a XMR connection
    /// </summary>
    public static volatile Boolean xmrConnected = false;

    /// <summary>
    /// Retry count for XMR
    /// </summary>
    public static volatile int xmrRetryCount = 0;

    public static volatile String xmrStateText = "Initialised";

    /**
     * Cache the installation date - set when first used
     */
    public static volatile Date installDate;

    /**
     * Null means the licensed flag has not been read from preferences yet; checkLicence loads it
     * on first use.
     */
    public static volatile Boolean licensed = null;

    /**
     * Set by checkLicence to "full", "trial" or "" to describe the result of the last check.
     */
    public static volatile String licenceType = "";

    /**
     * The current licence mode, 0 until it has been loaded.
     */
    public static volatile int licenceMode = 0;

    public static volatile String versionName;
    public static volatile int versionCode;
    public static volatile LocalDateTime lastLicenceCheckTime;
    public static volatile boolean dateChecked = false;
    /**
     * Null until ensureXmrKeyPair loads or generates the pair; the key getters depend on that call
     * running first.
     */
    public static volatile KeyPair xmrKeyPair;

    /**
     * The XMDS version in use
     */
    public static volatile int xmdsVersion;
    public static volatile String infoText = "";
    public static volatile String detailText = "";
    public static volatile String extraText = "";
    public static volatile String noteText = "";
    public static volatile int sessionCount = 0;

    /**
     * Cache package name
     */
    public static volatile String packageName = "";

    public static int getSessionCount() {
        return sessionCount;
    }

    public static String getXmrStatus() {
        return xmrStatus;
    }

    public static String getXmrPubStatus() {
        return xmrPubStatus;
    }

    public static String getXmrSubStatus() {
        return xmrSubStatus;
    }

    public static int getXmdsVersion(Context context, boolean def) {
        // Zero means no version is cached in memory, so the stored value is read; preferences also
        // default to 0 when none was saved.
        if (xmdsVersion == 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            xmdsVersion = sharedPreferences.getInt("XMDS_VERSION", 0);
        }

        // Fetch the version if we haven't got one, or when asked to refresh while offline
        if (xmdsVersion == 0 || (XmdsConfig.offline && def)) {
            // Asks the server for its version by appending "?what" to the configured XMDS URL; a
            // result of 0 or less is treated as failure and leaves the cached value unchanged.
            int version = XmdsClient.getVersion(
                context,
                XmdsConfig.xmdsUrl + "?what",
                false
            );

            if (version > 0) {
                // Only positive versions are persisted, so a failed fetch leaves the version at 0
                // and the next call tries again.
                XmdsLicence.setXmdsVersion(context, version);
            }
        }

        return xmdsVersion;
    }

    public static void setXmdsVersion(Context context, int schemeVersion) {
        // Updates memory first so callers on this thread see the new version at once; apply writes
        // the preference asynchronously.
        xmdsVersion = schemeVersion;

        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putInt("XMDS_VERSION", xmdsVersion);
        settings.apply();
    }

    /**
     * Shared HTTP client
     */
    public static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Get or generate the RSA private key
     *
     * @param context
     * @return
     */
    public static RSAPrivateKey getXmrPrivateKey(Context context) throws KeyUnavailableException {
        try {
            // Never returns null: any failure in loading or generating the pair is logged twice,
            // once with the exception class and once with its message, and then turned into
            // KeyUnavailableException.
            ensureXmrKeyPair(context);
            return (RSAPrivateKey) xmrKeyPair.getPrivate();
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 1, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
            ErrorReporter.report(new LogMessage(context, 2, "getXmrPrivateKey", e.getMessage()), true);
        }

        throw new KeyUnavailableException("Cannot get Private RSA Key");
    }

    /**
     * Get or generate the RSA public key, Base64 encoded
     *
     * @param context
     * @return
     */
    public static String getXmrPublicKeyString(Context context) throws KeyUnavailableException {
        try {
            // The public key's encoded bytes are Base64 encoded with default flags, which insert
            // line breaks into the output string.
            ensureXmrKeyPair(context);
            return Base64.encodeToString(xmrKeyPair.getPublic().getEncoded(), Base64.DEFAULT);
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 1, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
            ErrorReporter.report(new LogMessage(context, 2, "getXmrPubKeyString", e.getMessage()), true);
        }

        throw new KeyUnavailableException("Cannot get Public RSA Key");
    }

    /**
     * Synchronized so that two threads arriving with no pair cannot both generate and save
     * different keys; the early return makes later calls cheap.
     */
    public static synchronized void ensureXmrKeyPair(Context context) throws IOException, NoSuchAlgorithmException {
        if (xmrKeyPair != null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        String encodedKeyPair = sharedPreferences.getString("xmrKey", "");
        // No stored pair yet, so a fresh 2048-bit RSA pair is created and saved before returning.
        if (Strings.isNullOrEmpty(encodedKeyPair)) {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            xmrKeyPair = keyPairGenerator.generateKeyPair();
            saveXmrKey(sharedPreferences);
            return;
        }

        try {
            // The stored pair is a Java-serialized KeyPair in Base64; any decoding or
            // deserialization error falls through to regenerating.
            byte[] decode = Base64.decode(encodedKeyPair, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(decode);
            ObjectInput in = new ObjectInputStream(bis);
            xmrKeyPair = (KeyPair) in.readObject();
        } catch (Exception re) {
            // Regeneration overwrites the stored pair, so any public key handed out earlier no
            // longer matches the new private key.
            ErrorReporter.report(new LogMessage(context, 2, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + re.getMessage()), true);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            xmrKeyPair = keyPairGenerator.generateKeyPair();
            saveXmrKey(sharedPreferences);
        }
    }

    /**
     * Serializes whatever xmrKeyPair currently holds, so the field must be set before this is
     * called.
     */
    public static void saveXmrKey(SharedPreferences sharedPreferences) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(baos);
        out.writeObject(xmrKeyPair);

        String encodedKeyPair = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        sharedPreferences.edit().putString("xmrKey", encodedKeyPair).apply();
    }

    /**
     * The number of days left in the trial
     */
    public static int getTrialDaysLeft(Context context) {
        int trialPeriod = 14;

        // Days since installation
        long currentTime = new Date().getTime();
        // Whole days since the install date, truncated by integer division; 1000*60*60*24 is
        // 86,400,000 and fits in an int. Example: 3.5 days elapsed gives 3.
        int nDays = (int)((currentTime - getInstallDate(context).getTime()) / (1000 * 60 * 60 * 24));

        // Example: 3 days elapsed gives 14 - 3 = 11 days left; 20 days elapsed gives -6, which the
        // line below clamps to 0.
        int daysLeft = trialPeriod - nDays;

        // Cant return less than 0
        return Math.max(0, daysLeft);
    }

    public static synchronized Boolean getXmrConnected() {
        return xmrConnected;
    }

    /**
     * Record the XMR connection state, counting retries while disconnected
     */
    public static synchronized void setXmrConnected(Boolean connected) {
        // Each report of a disconnection adds one retry, and a connection resets the count; three
        // false calls in a row give xmrRetryCount 3.
        xmrConnected = connected;
        if (connected) {
            xmrRetryCount = 0;
        } else {
            xmrRetryCount++;
        }
    }

    public static String getVersionName(Context context) {
        if (versionName == null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Keeps only the first character of the version name, so "4.0.1" is cached as "4".
                // On failure "Unknown" is stored, which is not null, so the lookup is not retried.
                versionName = pinfo.versionName.substring(0, 1);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter.report(new LogMessage(context, "Installation", "Unable to get version name"), true);
                versionName = "Unknown";
            }
        }

        return versionName;
    }

    public static int getVersionCode(Context context) {
        // On failure versionCode becomes -1 rather than staying 0, so a failed lookup is not
        // repeated on every call.
        if (versionCode == 0) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pinfo.versionName.substring(0, 1);
                versionCode = pinfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter.report(new LogMessage(context, "Installation", "Unable to get version code"), true);
                versionName = "Unknown";
                versionCode = -1;
            }
        }

        return versionCode;
    }

    /**
     * Last time the application was updated, falling back to the first install time
     *
     * @param context
     * @return
     */
    public static long getLastUpdateTime(Context context) {
        long lastUpdateTime = 0L;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
            // A zero update time falls back to the first install time; if the package cannot be
            // found the method returns 0.
            if (lastUpdateTime == 0) {
                lastUpdateTime = packageInfo.firstInstallTime;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return lastUpdateTime;
    }

    public static synchronized void setInstallationId(Context context, String hardwareKey) {
        installationId = hardwareKey;

        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putString("INSTALLATION", installationId);
        // commit writes synchronously, so the installation id is on disk before the method
        // returns, unlike the apply calls used elsewhere.
        settings.commit();
    }

    public static synchronized Boolean isLicensed(Context context) {
        // Always permits the trial period, so during the first 14 days this returns true even when
        // no full licence is stored.
        return checkLicence(context, true);
    }

    public static synchronized Boolean checkLicence(Context context, boolean allowTrial) {
        if (licensed == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);

            // Missing preference defaults to false, so a new install counts as unlicensed until
            // setLicensed stores true.
            licensed = sharedPreferences.getBoolean("LICENSED", false);
        }

        if (licensed) {
            licenceType = "full";
            return true;
        }

        // Without trial allowed, an unlicensed device returns false at once and licenceType keeps
        // whatever the previous check left in it.
        if (!allowTrial) {
            return false;
        }

        licenceType = "";

        // Is this a trial
        Calendar cal = Calendar.getInstance();
        cal.setTime(getInstallDate(context));
        // The trial ends 14 calendar days after the install date. Example: installed on the 1st at
        // noon, the trial holds until the 15th at noon; at or after that instant after() is false
        // and the method returns false.
        cal.add(Calendar.DATE, 14);

        Date currentDate = new Date();
        Date trialEnd = cal.getTime();

        if (trialEnd.after(currentDate)) {
            licenceType = "trial";
            return true;
        }

        return false;
    }

    /**
     * Set the licensed state and, optionally, the last licence check time.
     *
     * @param context
     * @param willConnect
     */
    public static synchronized void setLicensed(Context context, boolean isLicenced, boolean willConnect) {
        // Updates the cached flag so checkLicence sees it at once without reading preferences
        // again.
        licensed = isLicenced;
        Date now = new Date();

        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putBoolean("LICENSED", licensed);

        // The last check time only moves when willConnect is true, which is what
        // isLicenceCheckOverdue and assertSensibleDateTime later read.
        if (willConnect) {
            settings.putLong("LAST_LICENSE_CHECK", now.getTime());
        }

        settings.apply();
    }

    public static synchronized Date getInstallDate(Context context) {
        if (XmdsLicence.installDate == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            long installDateMilliseconds = sharedPreferences.getLong("INSTALL_DATE", 0L);
            // A missing or non-positive stored value means no install date yet, so the first call
            // records the current time; the trial therefore starts when this is first called.
            if (installDateMilliseconds <= 0L) {
                // Set the install date
                XmdsLicence.installDate = new Date();
                SharedPreferences.Editor settings = sharedPreferences.edit();
                settings.putLong("INSTALL_DATE", XmdsLicence.installDate.getTime());
                settings.apply();
            } else {
                XmdsLicence.installDate = new Date(installDateMilliseconds);
            }
        }

        return XmdsLicence.installDate;
    }

    /**
     * When was the last time the licence was checked?
     *
     * @param context
     * @return
     */
    public static Date getLastLicenceCheck(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        // Missing value defaults to 0, the epoch, which makes a device that was never checked look
        // overdue at once.
        return new Date(sharedPreferences.getLong("LAST_LICENSE_CHECK", 0L));
    }

    /**
     * Was the licence check overdue?
     *
     * @param context
     * @return
     */
    public static synchronized boolean isLicenceCheckOverdue(Context context) {
        boolean isOverdue = false;

        // The overdue date
        int daysAllowedSinceLastCheck = 30;

        // Get the current date and time
        Date currentDateAndTime = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(getLastLicenceCheck(context));
        cal.add(Calendar.DATE, daysAllowedSinceLastCheck);
        Date checkIfPastDateTime = cal.getTime();

        // Overdue when the last check plus 30 days is not after now. Example: checked on the 1st,
        // the check becomes overdue at the same time on the 31st; never checked, the epoch plus 30
        // days is long past, so it is overdue.
        if (!checkIfPastDateTime.after(currentDateAndTime)) {
            isOverdue = true;
        }

        return isOverdue;
    }

    public static int getLicenceMode(Context context) {
        // Zero means not loaded; the stored mode defaults to 1. Setting mode 0 would send the next
        // call back to preferences.
        if (XmdsLicence.licenceMode == 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            XmdsLicence.licenceMode = sharedPreferences.getInt("LICENCE_MODE", 1);
        }

        return XmdsLicence.licenceMode;
    }

    public static void setLicenceMode(Context context, int mode) {
        XmdsLicence.licenceMode = mode;

        SharedPreferences sharedPreferences = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor settings = sharedPreferences.edit();
        settings.putInt("LICENCE_MODE", XmdsLicence.licenceMode);
        // commit writes synchronously, so the new mode is persisted before the method returns.
        settings.commit();
    }

    /**
     * Get the package name
     *
     * @param context
     * @return
     */
    public static String getPackageName(Context context) {
        // get PackageName - it isnt going to change
        if (Strings.isNullOrEmpty(XmdsLicence.packageName)) {
            // An empty string marks the package name as not cached yet; once set it is reused for
            // the life of the process.
            XmdsLicence.packageName = context.getPackageName();
        }

        return XmdsLicence.packageName;
    }

    /**
     * Make sure we have a sensible date and time set
     * on the device.
     *
     * @param context
     */
    public static void assertSensibleDateTime(Context context) {
        // The oldest acceptable time
        LocalDateTime minDate = XmdsConfig.dateParser.parse("2024-01-01 00:00:00");

        // If the current date falls after the min date, then assume all is well
        // if not its a candidate for correction
        if (new LocalDateTime().isBefore(minDate)) {
            // Only a device clock earlier than 2024-01-01 00:00:00 reaches this branch; any later
            // time is left alone.
            AppLog.tag("Installation").info("assertSensibleDateTime: Not sensible");

            // Get the last licence check date
            LocalDateTime lastActivity = new LocalDateTime(XmdsLicence.getLastLicenceCheck(context));

            // if that is sensible, then always go with it.
            if (new LocalDateTime().isBefore(lastActivity) && lastActivity.isAfter(minDate)) {
                // The clock is moved only when the last licence check lies both after the current
                // device time and after the minimum date, so a never-checked device stays as it
                // is.
                AppLog.tag("Installation").info("assertSensibleDateTime: Setting to last activity date");

                LicenceManager l = LicenceManager.getInstance(context);
                // The correction goes through the licence manager rather than changing the device
                // clock directly.
                l.adjustTime(lastActivity);
            }
        }
    }

    /**
     * Adjust the licence manager's time when the given date time string differs by more than 3 minutes
     *
     * @param context
     * @param xmlAttribute
     * @param timeProvider
     */
    public static void syncClock(Context context, String xmlAttribute, DateTimeParser timeProvider) {
        // A null or empty attribute means no reference time, so nothing is compared or adjusted.
        if (!Strings.isNullOrEmpty(xmlAttribute)) {
            LocalDateTime now  = new LocalDateTime();

            // Parse the supplied date time
            LocalDateTime adjusted = timeProvider.parse(xmlAttribute);

            // Joda counts whole minutes and truncates, so a gap of 3 minutes 59 seconds counts as
            // 3.
            Minutes offset = Minutes.minutesBetween(now, adjusted);

            // If the change is more than 3 minutes, update
            if (Math.abs(offset.getMinutes()) > 3) {
                LicenceManager l = LicenceManager.getInstance(context);
                l.adjustTime(adjusted);
            }
        }
    }

    public static String getLicenceType() {
        return licenceType;
    }

    public static String getStatusSummary() {
        // Always prefixes "Normal: " to the current XMR state text, which starts as "Initialised".
        return "Normal: " + XmdsLicence.xmrStateText;
    }
}
