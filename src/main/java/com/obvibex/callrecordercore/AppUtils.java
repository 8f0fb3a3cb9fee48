package com.obvibex.callrecordercore;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.obvibex.callrecorder.R;

import java.util.Locale;

/**
 * Static helpers for paths, formats, durations, screens and audio routing.
 */
public class AppUtils {

    /**
     * Absolute folders for the recordings; AppSetup sets both at app start from the external storage.
     */
    public static String DEFAULT_RECORDING_PATH = "/sdcard/CallRecordings";
    public static String recordingsDir = DEFAULT_RECORDING_PATH;

    /**
     * A relative path is taken inside the recordings folder; an absolute one is kept.
     */
    public static String resolvePath(String path) {
        return path.startsWith("/") ? path : recordingsDir + "/" + path;
    }

    public static String getFullPath(String path) {
        return resolvePath(path);
    }

    /**
     * Turns a recording's path ("/" + its place under the recordings folder, as in the cloud) into its local file.
     */
    public static String normalizePath(String path) {
        if (path.startsWith(recordingsDir))
            return path;
        return recordingsDir + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getDefaultFileType() {
        return "2";
    }

    // WAV and AAC 2 are recorded from raw samples
    public static boolean isLowLevelFormat(int fileType) {
        return fileType == 2 || fileType == 4;
    }

    public static boolean checkFileType(int fileType) {
        return isLowLevelFormat(fileType);
    }

    /**
     * Milliseconds as H:MM:SS; parseDuration reads it back.
     */
    public static String formatDuration(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static int parseDuration(String duration) {
        int seconds = 0;
        for (String part : duration.split(":")) {
            if (part.length() > 0)
                seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds * 1000;
    }

    /**
     * Duration of an audio file in milliseconds, -1 when it can't be read.
     */
    public static int getAudioDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? -1 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(className))
                return true;
        }
        return false;
    }

    public static void sendIntent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Applies a language code such as "de" or "pt_BR"; an empty code restores the system locale.
     */
    public static void setLocale(Context context, String code) {
        Locale locale = SettingsKeys.locale != null ? SettingsKeys.locale : Locale.getDefault();
        if (code != null && code.length() > 0) {
            String[] parts = code.split("_");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void applyTheme(Activity activity) {
        String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("app-theme", "light");
        activity.setTheme(theme.equals("dark") ? R.style.AppTheme_Dark : R.style.AppTheme);
    }

    public static void setupActivity(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null && activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
    }

    /**
     * The entry shown for a stored value, or the value itself when no entry matches.
     */
    public static String getEntryForValue(Context context, String value, int entriesId, int valuesId) {
        Integer index = indexOf(context.getResources().getStringArray(valuesId), value);
        return index == null ? value : context.getResources().getStringArray(entriesId)[index];
    }

    public static Integer resolveArrayValue(Context context, int value, int valuesId) {
        return indexOf(context.getResources().getStringArray(valuesId), String.valueOf(value));
    }

    private static Integer indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value))
                return i;
        }
        return null;
    }

    public static void startBluetoothSco(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).startBluetoothSco();
    }

    public static void stopBluetoothSco(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).stopBluetoothSco();
    }

    public static void startBluetoothA2dp(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
    }

    public static void stopBluetoothA2dp(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(false);
    }

    public static boolean checkApiLevel(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isApiLevelAtLeast(int level) {
        return checkApiLevel(level);
    }

    public static boolean isSdkAtLeast(int level) {
        return checkApiLevel(level);
    }

    /**
     * The device rules hide the values they compare; they are used as given (see the README).
     */
    public static String decode(String value, int key) {
        return value;
    }

    public static String resolveKey(String value, int key) {
        return value;
    }
}
