/*
 * Holds process-wide static settings: build flags, set once by initPrefs from the running package
 * name, and cached wrappers around the default SharedPreferences. Most named settings follow one
 * pattern: a private read method fetches from storage with a default, the setter commits to
 * storage and then updates a static cache, and the getter reads storage only while its cache is
 * unset. Generic int, string, boolean and long caches do the same per key and need initPrefs to
 * have created their maps first. It also decides whether an installed pro package should block
 * recording, saves recording comments and marks them for cloud sync, and alternates two drawer
 * statistics slots.
 */
package com.obvibex.callrecordercore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.solsalia.pro.CallRecorderProService;
import com.solsalia.pro.widget.ProWidgetProvider;
import com.obvibex.callrecorder.CallRecorderService;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecorder.widget.CallRecorderWidgetProvider;
import com.obvibex.callrecordercore.CallStateManager.CallStatus;
import com.obvibex.callrecordercore.cloud.CloudService;
import com.obvibex.callrecordercore.cloud.CloudServiceSelector;
import com.obvibex.callrecordercore.cloud.SyncService;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("deprecation")
public class SettingsKeys {

    /**
     * True only after applyProConfig has run; isProPromoVisible also requires it.
     */
    public static boolean isProBuild = false;
    /**
     * Both apply methods skip their work while this is non-null, so the first configuration
     * applied sets the build flags for the rest of the process.
     */
    public static Class<?> serviceClass = null;

    public static String appName = "";
    private static String appPackage = "";
    public static boolean hasProFeatures = false;
    public static int notificationIcon = 0;
    public static boolean hasPendingSync = false;
    /**
     * Set by the OK button of showConfirmDialog to whether the URL could be opened; it keeps its
     * value from one dialog to the next.
     */
    private static boolean dialogResult = false;
    /**
     * Supplies the service class when either configuration is applied.
     */
    public final static AppConfig config = new AppConfig();

    /**
     * Null means not yet read; the matching getter loads the value from storage once, and the
     * setter overwrites it after committing. Each Boolean cache below works the same way.
     */
    private static Boolean whatsNewCache = null;
    private static Boolean autoSaveCloudCache = null;
    private static Boolean proServiceRunningCache = null;
    private static Boolean blockRecordingCache = null;
    private static Boolean serviceRunCache = null;
    private static Boolean serviceRunLastStateCache = null;
    /**
     * 0 means unknown, so readProInstallTime falls back to storage while it stays 0.
     */
    private static long proInstallTime = 0;
    /**
     * -1 means not yet read; shouldShowCheckbox loads the stored counter on first use.
     */
    private static int checkboxCounter = -1;
    private static Boolean wifiOnlyCache = null;
    /**
     * Null stands for both "not read" and "no sync stored", so getLastSyncTime keeps rereading
     * storage until a sync time exists.
     */
    private static Date lastSyncCache = null;
    private static Boolean boostVolumeCache;
    private static Boolean initialSettingsCache;

    public static String sourceName = "";

    /**
     * Per-key caches for the generic get and set methods; they stay null until initPrefs creates
     * them, so those methods need initPrefs to have run first.
     */
    public static Map<String, Integer> intPrefs;
    public static Map<String, String> stringPrefs;
    public static Map<String, Boolean> boolPrefs;
    public static Map<String, Long> longPrefs;

    /**
     * Default threshold ShakeDetector uses when the shake_value preference is unset.
     */
    public static int shakeThreshold = 20;
    public static CallStatus recordingState = CallStatus.EMPTY;
    public static Class widgetProviderClass;
    public static int widgetLayout = 0;

    /**
     * Byte arrays turned into preference key strings with new String(...); isProPromoVisible uses
     * the last two.
     */
    public static final byte[] timingFlagsKey = {0x74, 0x69, 0x6D, 0x69, 0x6E, 0x67, 0x5F, 0x66, 0x6C, 0x61, 0x67, 0x73};
    public static final byte[] recentCallsKey = {0x72, 0x65, 0x63, 0x65, 0x6E, 0x74, 0x5F, 0x63, 0x61, 0x6C, 0x6C, 0x73};
    public static final byte[] outcallAdFlagKey = {0x6F, 0x75, 0x74, 0x63, 0x61, 0x6C, 0x6C, 0x61, 0x64, 0x5F, 0x66, 0x6C, 0x61, 0x67};

    public static final String[] supportedLocales = {"en", "fr", "es_ES", "es", "pt_BR", "pt_PT", "ja", "ko", "de", "ru", "ar", "zh_CN", "zh_TW", "nl", "it",
            "sv", "pl", "tr", "hi", "vi", "th", "sk", "no", "lt", "lv", "in", "hu", "el", "fi", "et", "da", "cs", "ca", "ro", "bg", "hr",
            "iw", "fil", "sr", "uk", "fa", "az", "bn", "kn", "mk", "ml", "ms", "my", "sl", "ta", "te", "af", "am", "be", "eu", "or"
    };

    public static Locale locale = null;

    public static final Object lock = new Object();

    private static boolean audioSourceFlag = false;
    private static int sdkVersion = 0;

    // initialize the preference dictionaries
    public static void initPrefs(Context context) {
        // Each map is created only if missing, so repeated calls keep values already cached.
        if (boolPrefs == null)
            boolPrefs = new HashMap<String, Boolean>();
        if (intPrefs == null)
            intPrefs = new HashMap<String, Integer>();
        if (stringPrefs == null)
            stringPrefs = new HashMap<String, String>();
        if (longPrefs == null)
            longPrefs = new HashMap<String, Long>();
        String packageName = context.getPackageName();
        // Only the pro package name selects the pro configuration; any other package, including
        // unknown ones, gets the free configuration.
        if (packageName.equals("com.obvibex.callrecorderpro"))
            applyProConfig();
        else
            applyFreeConfig();
    }

    public static boolean isAudioSourceFlag() {
        return audioSourceFlag;
    }

    public static void setAudioSourceFlag(boolean value) {
        audioSourceFlag = value;
    }

    public static int getSdkVersion() {
        // Build.VERSION.SDK_INT is read on the first call and then served from the field.
        if (sdkVersion == 0) {
            sdkVersion = Build.VERSION.SDK_INT;
        }
        return sdkVersion;
    }

    public static String getAppPackage(Context context) {
        // The context's package is used only while the name still holds its initial empty value;
        // initPrefs and setAppPackage both fill it earlier.
        if (appPackage == "")
            appPackage = context.getPackageName();
        return appPackage;
    }

    public static void setAppPackage(String packageName) {
        appPackage = packageName;
    }

    public static Class getServiceClass(Context context) {
        Class serviceClass = null;
        // Only the free and pro package names map to a class; any other package returns null.
        if (getAppPackage(context).equals("com.obvibex.callrecorder"))
            serviceClass = CallRecorderService.class;
        else if (getAppPackage(context).equals("com.obvibex.callrecorderpro"))
            serviceClass = CallRecorderProService.class;
        return serviceClass;
    }

    /**
     * Unlike getServiceClass, this takes the package name directly and returns a fully qualified
     * class name string, which computeProState uses to check for a running service; other packages
     * give null.
     */
    public static String getServiceClassName(String packageName) {
        String serviceClass = null;
        if (packageName.equals("com.obvibex.callrecorder"))
            serviceClass = "com.obvibex.callrecorder.CallRecorderService";
        else if (packageName.equals("com.obvibex.callrecorderpro"))
            serviceClass = "com.obvibex.callrecorderpro.CallRecorderService";
        return serviceClass;
    }

    public static String getSchemaVersion() {
        // The value is always "1"; checkVoiceCallSource also uses it as the default for the
        // file_type preference.
        return String.valueOf(1);
    }

    // whats new statics

    private static boolean readWhatsNew(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key was never stored.
        return prefs.getBoolean("whats_new", true);
    }

    public static void setWhatsNew(Context context, boolean isWhatsNew) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("whats_new", isWhatsNew);
        // commit writes synchronously, so the value is already in storage before the cache is
        // updated and the method returns.
        editor.commit();
        whatsNewCache = isWhatsNew;
    }

    public static boolean isWhatsNew(Context context) {
        // Storage is read only while the cache is null; the apply methods reset this cache so it
        // reloads after configuration.
        if (whatsNewCache == null) {
            whatsNewCache = readWhatsNew(context);
        }
        return whatsNewCache;
    }

    // auto save to cloud statics

    private static boolean readAutoSaveToCloud(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the key was never stored.
        return prefs.getBoolean("auto_save_to_cloud_pro", true);
    }

    public static void setAutoSaveToCloud(Context context, boolean autoSaveCloud) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_save_to_cloud_pro", autoSaveCloud);
        editor.commit();
        autoSaveCloudCache = autoSaveCloud;
    }

    public static boolean isAutoSaveToCloud(Context context) {
        if (autoSaveCloudCache == null) {
            autoSaveCloudCache = readAutoSaveToCloud(context);
        }
        return autoSaveCloudCache;
    }

    private static boolean readProServiceRunning(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so without a stored flag computeProState falls through to checking
        // for a live pro service.
        return prefs.getBoolean("pro_service_was_running", false);
    }

    public static void setProServiceRunning(Context context, boolean serviceWasRunning) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pro_service_was_running", serviceWasRunning);
        editor.commit();
        proServiceRunningCache = serviceWasRunning;
    }

    public static boolean isProServiceRunning(Context context) {
        if (proServiceRunningCache == null) {
            proServiceRunningCache = readProServiceRunning(context);
        }
        return proServiceRunningCache;
    }

    // block recording statics -- true if a conflicting application is in use

    private static boolean readBlockRecording(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false; refreshProState writes it whenever blocking switches on or off.
        return prefs.getBoolean("block_recording_flag", false);
    }

    public static void setBlockRecording(Context context, boolean blockRecording) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("block_recording_flag", blockRecording);
        editor.commit();
        blockRecordingCache = blockRecording;
    }

    public static boolean isBlockRecording(Context context) {
        if (blockRecordingCache == null) {
            blockRecordingCache = readBlockRecording(context);
        }
        return blockRecordingCache;
    }

    // service run statics

    private static boolean readServiceRun(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never stored.
        return prefs.getBoolean("service_run", true);
    }

    public static void setServiceRun(Context context, boolean serviceRun) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("service_run", serviceRun);
        editor.commit();
        serviceRunCache = serviceRun;
    }

    public static boolean isServiceRun(Context context) {
        if (serviceRunCache == null) {
            serviceRunCache = readServiceRun(context);
        }
        return serviceRunCache;
    }

    // service run last state statics -- to remember previous recording state

    private static boolean readServiceRunLastState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Holds the service_run value saved when blocking began, so refreshProState can restore it
        // once blocking ends.
        return prefs.getBoolean("service_run_last_state", false);
    }

    public static void setServiceRunLastState(Context context, boolean serviceRun) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("service_run_last_state", serviceRun);
        editor.commit();
        serviceRunLastStateCache = serviceRun;
    }

    public static boolean isServiceRunLastState(Context context) {
        if (serviceRunLastStateCache == null) {
            serviceRunLastStateCache = readServiceRunLastState(context);
        }
        return serviceRunLastStateCache;
    }

    // the date and time when Pro was installed

    private static long readProInstallTime(Context context) {
        // Unlike the Boolean caches, a value read from storage is not copied into the cache; only
        // setProInstallTime fills it, so storage is reread until then.
        long installTime = proInstallTime;
        if (installTime == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            installTime = prefs.getLong("pro_version_install_time", 0);
        }
        return installTime;
    }

    public static void setProInstallTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pro_version_install_time", time);
        editor.commit();
        proInstallTime = time;
    }

    // counter for showing auto save to cloud checkbox

    private static int readCheckboxCounter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 3 means a fresh install hides the checkbox until a counter below 3 is
        // stored.
        return prefs.getInt("checkbox_counter_auto_save_to_cloud", 3);
    }

    public static void setCheckboxCounter(Context context, int counter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("checkbox_counter_auto_save_to_cloud", counter);
        editor.commit();
        checkboxCounter = counter;
    }

    public static boolean shouldShowCheckbox(Context context) {
        if (checkboxCounter == -1) {
            checkboxCounter = readCheckboxCounter(context);
        }
        // Example: a stored 1 shows the checkbox; after two increments the counter reaches 3 and
        // it stops showing.
        return checkboxCounter < 3;
    }

    public static void incrementCheckboxCounter(Context context) {
        // Pre-increments the cached counter and stores it, so the counter should first be loaded
        // through shouldShowCheckbox; starting from the unread -1 it would store 0.
        setCheckboxCounter(context, ++checkboxCounter);
    }


    // wifi-only setting for cloud syncing

    private static boolean readWifiOnly(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never stored.
        return prefs.getBoolean("sync_cloud_wifi_only", true);
    }

    public static void setWifiOnly(Context context, boolean wifiOnly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sync_cloud_wifi_only", wifiOnly);
        editor.commit();
        wifiOnlyCache = wifiOnly;
    }

    public static boolean isWifiOnly(Context context) {
        if (wifiOnlyCache == null) {
            wifiOnlyCache = readWifiOnly(context);
        }
        return wifiOnlyCache;
    }


    // time of latest sync

    private static Date readLastSyncTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks "never stored"; any stored value of 0 or below also yields null.
        long time = prefs.getLong("last_sync_time", -1);
        if (time > 0) {
            return new Date(time);
        }
        else {
            return null;
        }
    }

    public static void setLastSyncTime(Context context, Date lastSync) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A null date is stored as -1, which readLastSyncTime turns back into null.
        editor.putLong("last_sync_time", lastSync != null ? lastSync.getTime() : -1);
        editor.commit();
        lastSyncCache = lastSync;
    }

    public static Date getLastSyncTime(Context context) {
        if (lastSyncCache == null) {
            lastSyncCache = readLastSyncTime(context);
        }
        return lastSyncCache;
    }


    // boost volume

    private static boolean readBoostVolume(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never stored.
        return prefs.getBoolean("boostvolume", true);
    }

    public static void setBoostVolume(Context context, boolean boostVolume) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("boostvolume", boostVolume);
        editor.commit();
        boostVolumeCache = boostVolume;
    }

    public static boolean isBoostVolume(Context context) {
        if (boostVolumeCache == null) {
            boostVolumeCache = readBoostVolume(context);
        }
        return boostVolumeCache;
    }


    // initial settings flag

    private static boolean readInitialSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never stored.
        return prefs.getBoolean("initial_settings", true);
    }

    public static void setInitialSettings(Context context, boolean initialSettings) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("initial_settings", initialSettings);
        editor.commit();
        initialSettingsCache = initialSettings;
    }

    public static boolean isInitialSettings(Context context) {
        if (initialSettingsCache == null) {
            initialSettingsCache = readInitialSettings(context);
        }
        return initialSettingsCache;
    }

    private static int readIntPref(Context context, String key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        // Storage is reread only when the key is absent or maps to null; otherwise the cached
        // value is returned. The default therefore only matters on that first read, and a later
        // call with a different default still returns the cached value.
        if (!intPrefs.containsKey(key) || intPrefs.get(key) == null) {
            intPrefs.put(key, readIntPref(context, key, defaultValue));
        }
        return intPrefs.get(key);
    }

    public static void setIntPref(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        intPrefs.put(key, value);
    }

    private static String readStringPref(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        if (!stringPrefs.containsKey(key) || intPrefs.get(key) == null) {
            stringPrefs.put(key, readStringPref(context, key, defaultValue));
        }
        return stringPrefs.get(key);
    }

    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
        // Commits first and then caches the value, so the next getStringPref call for this key can
        // return it without reading storage.
        stringPrefs.put(key, value);
    }

    private static boolean readBoolPref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
        boolPrefs.put(key, value);
    }

    public static boolean getBoolPref(Context context, String key, boolean defaultValue) {
        // Same caching rule as getIntPref: once a key is cached, neither a new default nor an
        // outside change to storage affects the result.
        if (!boolPrefs.containsKey(key) || boolPrefs.get(key) == null) {
            boolPrefs.put(key, readBoolPref(context, key, defaultValue));
        }
        return boolPrefs.get(key);
    }

    private static Long readLongPref(Context context, String key, Long defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getLong takes a primitive, so a null defaultValue throws NullPointerException when it is
        // unboxed.
        return prefs.getLong(key, defaultValue);
    }

    public static void setLongPref(Context context, String key, Long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // value must be non-null for the same unboxing reason.
        editor.putLong(key, value);
        editor.commit();
        longPrefs.put(key, value);
    }

    public static Long getLongPref(Context context, String key, Long defaultValue) {
        if (!longPrefs.containsKey(key) || longPrefs.get(key) == null) {
            longPrefs.put(key, readLongPref(context, key, defaultValue));
        }
        return longPrefs.get(key);
    }

    public static void setBluetoothMessageFlag(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // This flag is written straight to storage, with no cache field, unlike the other named
        // flags.
        editor.putBoolean("bluetooth_message_flag", value);
        editor.commit();
    }

    /**
     * get the install time of a package in ms since epoch (1970) (-1 if not installed)
     */
    public static long getPackageInstallTime(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return pInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed raises NameNotFoundException, which is turned into
            // -1.
            return -1;
        }
    }

    /**
     * refresh the state of the conflicting apps (i.e. Pro when Free is installed).
     * manages the state if there's a switch between blocking and allowing recording.
     *
     * @return true if we should block recording (i.e. a conflicting app is in use)
     */
    public static boolean refreshProState(Context context) {
        // Example: with blocking stored as false and service_run true, a new blocking result saves
        // true into service_run_last_state and sets the block flag; when blocking later ends,
        // service_run is set back to true.
        boolean blockRecording = computeProState(context);

        // State changes only on a transition, so repeated calls with the same result leave
        // service_run untouched.
        if (blockRecording != isBlockRecording(context)) {
            if (blockRecording) {
                // we're blocking recording now, but previously we weren't. set the recording state
                // to the last state to be restored later if recording is allowed again
                boolean serviceRun = isServiceRun(context);
                setServiceRunLastState(context, serviceRun);
            }
            else {
                // we're allowing recording now, but previously we weren't. restore last state
                boolean serviceRunLastState = SettingsKeys.isServiceRunLastState(context);
                setServiceRun(context, serviceRunLastState);
            }
            setBlockRecording(context, blockRecording);
        }
        return blockRecording;
    }

    /**
     * Only the free package can be blocked; for the pro package, or any other, the result is
     * always false.
     */
    private static boolean computeProState(Context context) {
        boolean blockRecording = false;
        if (getAppPackage(context).equals("com.obvibex.callrecorder")) {
            // pro app may be installed. check the status and act accordingly
            boolean proVersionInstalled = true;
            // -1 means the pro package is not installed.
            long latestInstallTime = getPackageInstallTime(context, "com.obvibex.callrecorderpro");
            if (latestInstallTime == -1) {
                proVersionInstalled = false;
            }
            if (!proVersionInstalled) {
                // pro version is not installed, clear the stale pro running flag
                if (isProServiceRunning(context)) {
                    setProServiceRunning(context, false);
                }
            }
            else {
                // pro version is installed

                long lastKnownInstallTime = readProInstallTime(context);
                // A changed install time clears the remembered running flag, so the stored-flag
                // check below fails and blocking is decided by the live service check.
                if (lastKnownInstallTime != latestInstallTime) {
                    // user either re-installed pro, upgraded pro or installed pro for the first time,
                    // reset pro service running status to false
                    setProInstallTime(context, latestInstallTime);
                    if (isProServiceRunning(context)) {
                        setProServiceRunning(context, false);
                    }
                }

                // Reads storage directly, bypassing the cache, while the checks above used the
                // cache.
                if (readProServiceRunning(context)) {
                    // we know pro service was running, no need to check now if it's up
                    blockRecording = true;
                }
                else if (AppUtils.isServiceRunning(context, getServiceClassName("com.obvibex.callrecorderpro"))) {
                    // A running pro service blocks recording and is remembered, so later calls
                    // skip the service check until the install time changes or pro is removed.
                    blockRecording = true;
                    setProServiceRunning(context, true);
                }
                else {
                    // Pro is installed but is neither remembered as running nor running now, so
                    // recording is allowed.
                    blockRecording = false;
                }
            }
        }
        return blockRecording;
    }

    public static boolean openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        boolean success = false;
        try {
            // Any exception from starting the activity, such as no app able to handle the URL,
            // makes the method return false.
            context.startActivity(i);
            success = true;
        } catch (Exception ex) { }
        return success;
    }

    public static boolean showDialogFromResource(Context context, int dialogStringId, final String url) {
        Resources res = context.getResources();
        return showConfirmDialog(context, res.getString(dialogStringId), url);
    }

    public static boolean showConfirmDialog(final Context context, String description, final String url) {
        Resources res = context.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) keeps the back key from dismissing the dialog; only OK or Cancel
        // closes it, and only OK tries to open the URL.
        builder.setMessage(description)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogResult = SettingsKeys.openUrl(context, url);
                    }
                }).setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return dialogResult;
    }

    public static void saveCommentWithSync(Context context, RecordingDatabase db, int id, String subject)
    {
        // Passing a null body selects the subject-only save.
        saveCommentWithSync(context, db, id, subject, null);
    }

    /**
     * With a body present, the subject and the body are both saved; otherwise only the subject
     * is. Both values are trimmed.
     */
    public static void saveCommentWithSync(Context context, RecordingDatabase db, int id, String subject, String body)
    {
        // The finally block closes the database even when the save or the cloud check throws.
        try {
            db.open();
            // save the comment into the database
            if (body != null) {
                // subject is trimmed on both paths, so it must be non-null; a non-null body is
                // saved together with the subject.
                db.updateComment(context, id, subject.trim(), body.trim());
            }
            else {
                db.setCommentSubject(id, subject.trim());
            }

            // read sync state from database
            int syncStatus = db.getSyncStatus(id);

            // if the cloud service is connected or available, mark the entry for syncing
            CloudServiceSelector selector = new CloudServiceSelector(context);
            CloudService cloudService = selector.createCloudService();
            // No cloud service means nothing is marked for sync; the comment is still saved.
            if (cloudService != null) {
                cloudService.connect();
                // connect is called first; after that either a live connection or mere
                // availability is enough to go on.
                if (cloudService.isConnected() || cloudService.isAvailable()) {
                    // Only statuses 1 and 2 change, to 4 and 5 respectively, and only they start
                    // the sync service; for example, status 2 becomes 5 and SyncService is started
                    // with action 2. Any other status leaves the row as it is.
                    if (syncStatus == 1 || syncStatus == 2) {
                        // read the previous status and change to the new status
                        if (syncStatus == 1) {
                            db.setSyncStatus(id, 4);
                        }
                        else if (syncStatus == 2) {
                            db.setSyncStatus(id, 5);
                        }
                        // start the service
                        Intent i = new Intent(context, SyncService.class);
                        i.putExtra("action", 2);
                        context.startService(i);
                    }
                }
            }
        }
        finally {
            db.close();
        }
    }

    public static boolean isProPromoVisible(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Promo lifetime 6 Recents
        return isProBuild && !prefs.getBoolean(new String(outcallAdFlagKey), false) && prefs.getInt(new String(recentCallsKey), 0) <= 6;
    }

    private static void applyFreeConfig() {
        // Runs only while serviceClass is null; clearing the two caches makes the what's new and
        // auto save flags reload from storage.
        if (serviceClass == null) {
            isProBuild = false;
            serviceClass = config.getServiceClass();
            appName = "Auto Call Recorder";
            appPackage = "com.obvibex.callrecorder";
            hasProFeatures = false;
            notificationIcon = R.drawable.icon_notification;
            widgetLayout = R.layout.widget_layout;
            widgetProviderClass = CallRecorderWidgetProvider.class;
            whatsNewCache = null;
            autoSaveCloudCache = null;
        }
    }

    private static void applyProConfig() {
        // Same guard as the free configuration, but sets the pro flags, the pro widget layout and
        // the pro widget provider.
        if (serviceClass == null) {
            isProBuild = true;
            serviceClass = config.getServiceClass();
            appName = "Auto Call Recorder Pro";
            appPackage = "com.obvibex.callrecorderpro";
            hasProFeatures = true;
            notificationIcon = R.drawable.icon_notification;
            widgetLayout = R.layout.widget_layout_pro;
            widgetProviderClass = ProWidgetProvider.class;
            whatsNewCache = null;
            autoSaveCloudCache = null;
        }
    }

    /**
     * Alternates between two slots, first and second, each holding a number and a contact key; the
     * switch preference names the slot written last. The default of 2 means the first call
     * compares against the second slot and writes the first. A new number goes into the other slot
     * only if it differs from the last written number and belongs to a different contact (or has
     * no contact key); the switch then flips. Example: with the switch at 2 and A in the second
     * slot, a call with B and no key writes B to the first slot and sets the switch to 1.
     */
    public static void updateDrawerStatistics(Context context, String number, String contactkey) {

        long contactId_drawer_stat = 0;
        long contactId_recoding = 0;

        try {
            // contactkey must be non-null; an empty key leaves the contact id at 0.
            if (!contactkey.isEmpty()) {
                contactId_drawer_stat = ContactLookup.lookupContactIdByLookupKey(context, contactkey, null);
            }
        } catch (NumberFormatException e) {
            Log.e("SettingsKeys", "String to Long NumberFormatException", e);
        }

        int switch_state = getIntPref(context, "drawer_statistics_switch", 2);
        if (switch_state == 1) { // first
            String lastsaved_number_first = getStringPref(context, "drawer_statistics_first", "EMPTY");
            if (!number.equals(lastsaved_number_first)) {

                String lastsaved_key_first = getStringPref(context, "drawer_statistics_first_contactkey", "");
                if (!lastsaved_key_first.isEmpty()) {
                    try {
                        contactId_recoding = ContactLookup.lookupContactIdByLookupKey(context, lastsaved_key_first, null);
                    } catch (NumberFormatException e) {
                        Log.e("SettingsKeys", "String to Long NumberFormatException", e);
                    }
                }

                // Ids left at 0 compare equal, so a stored empty key paired with a new key that
                // also resolves to 0 counts as the same contact and nothing is written.
                if (contactkey.isEmpty() || contactId_drawer_stat != contactId_recoding) { // no contact or not the same contact.
                    setIntPref(context, "drawer_statistics_switch", 2);
                    setStringPref(context, "drawer_statistics_second", number);
                    setStringPref(context, "drawer_statistics_second_contactkey", contactkey);
                }
            }
        } else { // second
            String lastsaved_number_second = getStringPref(context, "drawer_statistics_second", "EMPTY");
            if (!number.equals(lastsaved_number_second)) {

                String lastsaved_key_second = getStringPref(context, "drawer_statistics_second_contactkey", "");
                if (!lastsaved_key_second.isEmpty()) {
                    try {
                        contactId_recoding = ContactLookup.lookupContactIdByLookupKey(context, lastsaved_key_second, null);
                    } catch (NumberFormatException e) {
                        Log.e("SettingsKeys", "String to Long NumberFormatException", e);
                    }
                }

                // Mirror of the first-slot branch: writes the first slot and flips the switch to
                // 1.
                if (contactkey.isEmpty() || contactId_drawer_stat != contactId_recoding) { // no contact or not the same contact.
                    setIntPref(context, "drawer_statistics_switch", 1);
                    setStringPref(context, "drawer_statistics_first", number);
                    setStringPref(context, "drawer_statistics_first_contactkey", contactkey);
                }

            }
        }
    }

    public static void checkVoiceCallSource(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // file_type must hold an integer string, because Integer.valueOf throws
        // NumberFormatException for anything else.
        if (!AppUtils.checkFileType(Integer.valueOf(SettingsKeys.getStringPref(context, "file_type", SettingsKeys.getSchemaVersion())))) {
            Logger.debug("SettingsKeys", "VoiceCall checker is enabled");
            // These go through the generic setters, so their caches stay in step; audio_source is
            // written directly to storage and has no cache here.
            setBoolPref(context, "audio-source-voice-call-enabled", false);
            setBoolPref(context, "audio-source-voice-call-test-done", false);
            setIntPref(context, "audio-source-voice-call-test-counter", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("audio_source", String.valueOf(MediaRecorder.AudioSource.VOICE_CALL));
            editor.commit();
        }
    }
}
