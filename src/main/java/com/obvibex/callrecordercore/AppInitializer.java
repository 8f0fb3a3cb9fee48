/*
 * Runs the one-time startup work for the application object. onAppCreate records the package name,
 * opens the call database once and applies the saved language. It then upgrades the contact flags,
 * migrates the audio source setting, runs AppSetup and applies the device recording defaults, in
 * that order. The prefs field is filled by initLocale and reused by applyLanguage.
 */
package com.obvibex.callrecordercore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.obvibex.callrecordercore.device.DeviceInfo;

import java.util.Locale;

/**
 * Helper class, use in the CallRecorderApplication class to do needed initialization.
 */
public class AppInitializer {

    /**
     * Stays null until initLocale runs; applyLanguage reads it, so applyLanguage must only be
     * called after initLocale.
     */
    private SharedPreferences prefs = null;

    private String packageName = "";

    public AppInitializer() {
    }

    /**
     * Loads the AsyncTask class ahead of its first use.
     */
    private void preloadAsyncTask() {
        try {
            // Any failure while loading the class is swallowed, so startup carries on regardless.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void initDatabase(Application app) {
        // Open the database
        CallDatabase myDb = new CallDatabase(app);

        // The database is opened and closed at once, only so that an open failure shows up during
        // startup; an SQLiteException is logged and startup continues.
        try {
            myDb.open();
            myDb.close();
        } catch (SQLiteException e) {
            Log.e("CallRecorderApplication", "Failed to open database", e);
        }
    }

    public void initLocale(Application app
            ) {
        // The system default locale is stored before the saved language is applied on the next
        // lines.
        SettingsKeys.locale = Locale.getDefault();

        // Get locale:
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // An empty string is the fallback when no language has been chosen.
        AppUtils.setLocale(app.getBaseContext(), prefs.getString("language_selected", ""));
    }

    public void applyLanguage(Application app) {
        // reapply language
        AppUtils.setLocale(app.getBaseContext(), prefs.getString("language_selected", ""));
    }

    public void onAppCreate(Application app
            ) {
        preloadAsyncTask();

        setPackageName(app.getPackageName());

        SettingsKeys.setAppPackage(app.getPackageName());

        // The database and locale are set up before the preference migrations below, and both
        // steps run after SettingsKeys has been given the package name.
        initDatabase(app);
        initLocale(app);

        // Modify the flags of contacts
        upgradeContactFlags(app.getBaseContext());

        // fix the audio source
        migrateAudioSource(app.getBaseContext());

        emptyHook(app.getBaseContext());

        AppSetup.setup(app.getApplicationContext());

        DeviceDefaultsApplier applier = new DeviceDefaultsApplier(app.getBaseContext());
        applier.applyRecordingDefaults();

    }

    /**
     * The check only runs when AppUtils.checkApiLevel accepts M. The stored "audio_source" is
     * parsed as an int, defaulting to VOICE_CALL, and checkVoiceCallSource runs only when that
     * value is VOICE_CALL and DeviceInfo reports a changed fingerprint.
     */
    private void migrateAudioSource(Context context) {
        DeviceInfo devInfo = new DeviceInfo(context);
        boolean isFingerprintChanged = devInfo.isFingerprintChanged();

        if (AppUtils.checkApiLevel(Build.VERSION_CODES.M)) {
            int pref = Integer.valueOf(SettingsKeys.getStringPref(context, "audio_source",
                    String.valueOf(MediaRecorder.AudioSource.VOICE_CALL)));
            if (pref == MediaRecorder.AudioSource.VOICE_CALL) {
                if (isFingerprintChanged) SettingsKeys.checkVoiceCallSource(context);
            }
        }
    }

    private void upgradeContactFlags(Context baseContext) {
        // Update the contacts if needed
        boolean upgradePersistantFlagsToContact =
                SettingsKeys.getBoolPref(baseContext,
                        "db-upgrade-contacts-to-ignore-flag", false) &&
                        SettingsKeys.getBoolPref(baseContext,
                                "db-upgrade-contacts-to-record-flag", false) &&
                        SettingsKeys.getBoolPref(baseContext,
                                "db-upgrade-contacts-to-auto-save-flag", false);


        // The service is skipped only when all three upgrade flags are true. With any flag false
        // or absent (for example, ignore and record upgraded but auto-save not),
        // UtilsIntentService is started with action 8.
        if (!upgradePersistantFlagsToContact) {
            Intent upgradeIntent = new Intent(baseContext, UtilsIntentService.class);
            upgradeIntent.putExtra("action", 8);
            baseContext.startService(upgradeIntent);
        }
    }


    private void emptyHook(Context baseContext) {
    }
}
