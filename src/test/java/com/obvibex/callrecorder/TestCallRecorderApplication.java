/*
 * Resets the static fields of app and core classes to the values a new process has, then runs the
 * normal application start. Robolectric keeps classes loaded across tests, so each test would
 * otherwise begin with whatever an earlier test left behind. FRESH holds the targets, and onCreate
 * writes them by reflection before calling super.onCreate().
 */
package com.obvibex.callrecorder;

import android.support.v4.content.LocalBroadcastManager;

import com.obvibex.callrecordercore.AutoSaveContacts;
import com.obvibex.callrecordercore.CallStateManager;
import com.obvibex.callrecordercore.IgnoredContacts;
import com.obvibex.callrecordercore.RecordedContacts;
import com.obvibex.callrecordercore.RecordingDetailsActivity;
import com.obvibex.callrecordercore.RecordingService;
import com.obvibex.callrecordercore.SettingsKeys;
import com.obvibex.callrecordercore.cloud.CloudServiceSelector;
import com.obvibex.callrecordercore.cloud.DropboxClient;
import com.obvibex.callrecordercore.device.DeviceInfo;
import com.obvibex.callrecordercore.player.CommentsFragment;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the manifest names it, started with the static state a fresh process has: Robolectric keeps one
 * class loader for all tests, so what an earlier test left in static fields is put back first.
 */
public class TestCallRecorderApplication extends CallRecorderApplication {

    /**
     * Each row is a class followed by field name and value pairs, so a complete row has an odd
     * length. A row missing its last value makes fields[i + 1] run past the end of the array. The
     * values are the fresh-process starting values, for example -1 for checkboxCounter and
     * CallStatus.EMPTY for recordingState.
     */
    private static final Object[][] FRESH = {
            {SettingsKeys.class, "serviceClass", null, "intPrefs", null, "stringPrefs", null,
                    "boolPrefs", null, "longPrefs", null, "whatsNewCache", null, "autoSaveCloudCache", null,
                    "proServiceRunningCache", null, "blockRecordingCache", null, "serviceRunCache", null,
                    "serviceRunLastStateCache", null, "proInstallTime", 0L, "checkboxCounter", -1, "wifiOnlyCache", null,
                    "lastSyncCache", null, "boostVolumeCache", null, "initialSettingsCache", null, "sourceName", "",
                    "recordingState", CallStateManager.CallStatus.EMPTY, "appPackage", "", "locale", null},
            {CloudServiceSelector.class, "cachedType", -1},
            {DropboxClient.class, "client", null},
            {RecordedContacts.class, "instance", null},
            {IgnoredContacts.class, "instance", null},
            {AutoSaveContacts.class, "instance", null},
            {CallStateManager.class, "instance", null, "manualMode", false},
            {RecordingDetailsActivity.class, "instance", null},
            {DeviceInfo.class, "fingerprintChanged", null, "sdkChanged", null},
            {RecordingService.class, "recordingState", 0, "callState", 0, "instance", null,
                    "bluetoothAudioActive", false, "savedCallDirection", 0, "bluetoothConnected", false, "running", false},
            {CommentsFragment.class, "subjectEdit", null, "bodyEdit", null},
            // its receivers would be the services and screens of earlier tests
            {LocalBroadcastManager.class, "mInstance", null},
    };

    @Override
    public void onCreate() {
        // i starts at 1 and steps by 2. For {CloudServiceSelector.class, "cachedType", -1}, i = 1
        // sets cachedType to -1, and the loop ends at i = 3.
        for (Object[] fields : FRESH) {
            for (int i = 1; i < fields.length; i += 2)
                ReflectionHelpers.setStaticField((Class<?>) fields[0], (String) fields[i], fields[i + 1]);
        }
        // The reset comes first, so the application's own start sees cleared state, not the values
        // an earlier test left behind.
        super.onCreate();
    }
}
