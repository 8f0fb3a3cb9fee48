/*
 * Reads Android build properties and the OS version so that rules can match on them and so that
 * diagnostics can be produced. It also stores the build fingerprint and SDK level in preferences,
 * which lets it notice across app runs that the system was updated. Two of the update checks cache
 * their answer in static fields, so the first call in a process decides the result for every
 * instance. getReport combines build data with app preferences, the carrier name, the package
 * version and the saved size from the recording database into one multi-line text.
 */
package com.obvibex.callrecordercore.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.SettingsKeys;
import com.obvibex.callrecordercore.cloud.CloudStatus;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DeviceInfo {
    /**
     * Used only by the preference-backed methods and by getReport; the build getters read static
     * Build fields and ignore it.
     */
    private Context context = null;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getOsVersion() {
        // Returns the JVM's os.version property, which is separate from the Android SDK level
        // returned below.
        return System.getProperty("os.version");
    }

    public int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getDevice() {
        return android.os.Build.DEVICE;
    }

    public String getModel() {
        return android.os.Build.MODEL;
    }

    public String getProduct() {
        return android.os.Build.PRODUCT;
    }

    public String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public String getBrand() {
        return android.os.Build.BRAND;
    }

    public String getVersionIncremental() {
        return android.os.Build.VERSION.INCREMENTAL;
    }

    public String getHardware() {
        return android.os.Build.HARDWARE;
    }

    public String getFingerprint() {
        return android.os.Build.FINGERPRINT;
    }

    @Override
    public String toString() {
        // Short summary with five fields, each on its own line that ends in a newline; getReport
        // builds the fuller text.
        return String.format("Device: %s\n" +
                        "Model: %s\n" +
                        "OS Version: %s\n" +
                        "SDK level: %d\n" +
                        "Product: %s\n",
                getDevice(),
                getModel(),
                getOsVersion(),
                getSdkVersion(),
                getProduct()
        );
    }

    /**
     * Process-wide caches shared by every DeviceInfo; null means not yet computed, and once set,
     * later calls return the cached answer without reading preferences again.
     */
    private static Boolean fingerprintChanged = null;
    private static Boolean sdkChanged = null;

    // true when a stored build fingerprint exists and differs from the current one; the current one is stored
    public Boolean isFingerprintChanged() {
        if (fingerprintChanged != null)
            return fingerprintChanged;

        String fp = getFingerprint();
        boolean ret = false;
        // The null test here always holds because of the early return above; the stored value is
        // compared, and an unequal value leads to a save.
        if (fingerprintChanged == null && !getFingerprint().equals(loadFingerprint())) {
            // An empty stored value means nothing was saved before: the current fingerprint is
            // stored and no change is reported; for example, stored "A" and current "B" gives true
            // and stores "B".
            if (loadFingerprint().isEmpty()) {
                ret = false;
            } else {
                ret = true;
            }

            saveFingerprint(fp);
        }

        // Cached even when false, so an equal fingerprint is not read from preferences again in
        // this process.
        fingerprintChanged = ret;

        return fingerprintChanged;
    }

    // true when the stored SDK level is Marshmallow and the current one is newer
    public Boolean isUpgradedFromMarshmallow() {
        // Not cached; storing the new level when returning true makes the next call return false,
        // for example stored 23 and running 24 gives true once and then false.
        boolean ret = false;

        if (getSdkVersion() > android.os.Build.VERSION_CODES.M && loadSdkVersion() == android.os.Build.VERSION_CODES.M) {
            saveSdkVersion();
            ret = true;
        }

        return ret;
    }

    // true when the device runs Marshmallow and a lower SDK level was stored before
    public Boolean isUpgradedToMarshmallow() {
        if (sdkChanged != null)
            return sdkChanged;

        int sdk = getSdkVersion();
        int oldSdk = loadSdkVersion();

        // 0 is the default from loadSdkVersion, meaning no level was stored; the current level is
        // saved and no upgrade is reported.
        if (oldSdk == 0) {
            saveSdkVersion(); // first run

            sdkChanged = false;
        } else if (sdkChanged == null && getSdkVersion() == android.os.Build.VERSION_CODES.M && getSdkVersion() > oldSdk) {
            if (oldSdk == 0) {
                sdkChanged = false;
            } else {
                sdkChanged = true;
            }

            saveSdkVersion();
        } else {
            // Covers every other case, such as stored 22 and running 24, and leaves the stored
            // level unchanged.
            sdkChanged = false;
        }

        return sdkChanged;
    }

    private void saveFingerprint(String value) {
        SettingsKeys.setStringPref(context, "device-version-fingerprint", value);
    }

    private String loadFingerprint() {
        return SettingsKeys.getStringPref(context, "device-version-fingerprint", "");
    }

    /**
     * Both upgrade checks read and write this one key, so a save by either one changes what the
     * other returns later.
     */
    private void saveSdkVersion() {
        SettingsKeys.setIntPref(context, "device-version-sdk", getSdkVersion());
    }

    private int loadSdkVersion() {
        return SettingsKeys.getIntPref(context, "device-version-sdk", 0);
    }

    public String getReport() {
        // Both preferences are stored as strings and are parsed with Integer.valueOf further down,
        // so a non-numeric value throws NumberFormatException.
        String currentAudioSource = SettingsKeys.getStringPref(context, "audio_source", SettingsKeys.getSchemaVersion());
        // Maps the stored value to its display label through the two parallel resource arrays.
        String sourceName = AppUtils.getEntryForValue(context, currentAudioSource, R.array.AudioSourceModes, R.array.AudioSourceModeValues);

        String currentFileType = SettingsKeys.getStringPref(context, "file_type", SettingsKeys.getSchemaVersion());
        String typeName = AppUtils.getEntryForValue(context, currentFileType, R.array.FileTypeModes, R.array.FileTypeModeValues);

        String proVersion = SettingsKeys.isProBuild ?
                "Pro" :
                "Free";

        String cloud = CloudStatus.getSummary(context);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the network operator from the telephony service, used in the report's carrier
        // line.
        String carrier = telephonyManager.getNetworkOperatorName();

        int delayCallIn = SettingsKeys.getIntPref(context, "delay_call_in", 500);
        int delayCallOut = SettingsKeys.getIntPref(context, "delay_call_out", 1000);

        // Stays empty when the package lookup fails, because the exception is swallowed and the
        // report is still built.
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = String.format("%s %s (%d)",
                    proVersion,
                    pInfo.versionName,
                    pInfo.versionCode
            );
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Read once here and used only by the loudness line in the low-level format branch.
        int gain = SettingsKeys.getIntPref(context, "low-level-recording-gain-decibels", 0);

        // Base report; the optional sections below are appended in a fixed order: format details,
        // voice call, cloud, delays, player loudness.
        String result = String.format(
                "Brand: %s\nDevice: %s\nManufacturer: %s\n" +
                        "Hardware: %s\nModel: %s\n" +
                        "Time: %s\n" +
                        "Carrier name: %s\n" +
                        "OSVersion: %s\nProduct: %s\nSDKVersion: %s\nVersionIncremental: %s\n" +
                        "Audio source: %s\nAudio format: %s\nVersion: %s\nSaved size: %d",
                getBrand(),
                getDevice(),
                getManufacturer(),
                getHardware(),
                getModel(),
                timestamp(),
                carrier,
                getOsVersion(),
                getProduct(),
                getSdkVersion(),
                getVersionIncremental(),
                sourceName,
                typeName,
                version,
                savedSize()
        );

        // For low-level formats the loudness line appears only when the gain is positive, and the
        // FVC line always appears.
        if (AppUtils.isLowLevelFormat(Integer.valueOf(currentFileType))) {
            Boolean val = SettingsKeys.getBoolPref(context, "is-force-voicecall", false);

            if (gain > 0) {
                result = String.format("%s\nLoudness value: %d",
                        result,
                        gain
                );
            }

            result = String.format("%s\nFVC: %s",
                    result,
                    String.valueOf(val)
            );
        }

        // The VC line is added only when the audio source is the voice call.
        if (Integer.valueOf(currentAudioSource) == MediaRecorder.AudioSource.VOICE_CALL) {
            boolean val = SettingsKeys.getBoolPref(context, "audio-source-voice-call-enabled", false);

            result = String.format("%s\nVC: %s",
                    result,
                    String.valueOf(val)
            );
        }

        // The cloud line is added only when the summary is non-empty.
        if (!cloud.isEmpty()) {
            result = String.format("%s\nCloud: %s",
                    result,
                    cloud
            );
        }

        // The delay lines are omitted only when both delays are 0; with the defaults of 500 and
        // 1000 they are shown.
        if (delayCallIn != 0 || delayCallOut != 0) {
            result = String.format("%s\nDelay call in: %d\nDelay call out: %d",
                    result,
                    delayCallIn,
                    delayCallOut);
        }

        String playerImplName = SettingsKeys.getStringPref(context, "audio-player-impl", "");
        if (playerImplName.equals("player-custom")) {
            // Reads the same gain key as above, so this line repeats that value when the custom
            // player is chosen.
            int level = SettingsKeys.getIntPref(context, "low-level-recording-gain-decibels", 0); // decibels

            result = String.format("%s\nPlayer loudness: %d",
                    result,
                    level
            );
        }

        return result;
    }

    private String timestamp() {
        // Appends the default time zone's raw offset, which excludes daylight saving, converted to
        // whole hours with truncation: -18000000 ms gives "-5", and 19800000 ms gives "5".
        TimeZone tz = new GregorianCalendar().getTimeZone();
        int timezoneOffset = tz.getRawOffset();
        String name = String.valueOf(TimeUnit.HOURS.convert(timezoneOffset, TimeUnit.MILLISECONDS));

        return String.format("%s%s",
                DateFormat.format("HHmmssddMMyy", new Date()).toString(),
                name);
    }

    private int savedSize() {
        // Opens a new database connection on each call and closes it after reading a single value.
        RecordingDatabase database = new RecordingDatabase(context);
        database.open();
        int newSize = database.getSavedSize();
        database.close();

        return newSize;
    }

}
