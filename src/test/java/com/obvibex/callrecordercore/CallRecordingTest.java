/*
 * Runs call recording end to end under Robolectric, from the app's own start. Each test starts
 * CallRecorderService from the intent the app queued, then changes the shadowed TelephonyManager's
 * call state, sends broadcasts, clicks the widget or sends accelerometer events. Assertions read
 * the rows through CallDatabase and the files under AppUtils.recordingsDir. The service starts and
 * stops recordings from its executor thread, so waitFor and settle alternate idling the main
 * looper with short sleeps. tearDown destroys any service a test left running.
 */
package com.obvibex.callrecordercore;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obvibex.callrecorder.CallRecorderService;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecorder.widget.CallRecorderWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Call recording, run from the app's start: the phone's call state (through CallStateManager's listener),
 * the manual toggle, the widget and shakes make the recording service record into a WAV file and a row.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private Application app;
    private ServiceController<CallRecorderService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The names the rows get come from FakeContacts, for example Alice for 5551234.
        FakeContacts.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Short start delays, so recording begins soon after the call goes off hook; the delay
        // test raises the incoming delay to 60000 instead.
        SettingsKeys.setIntPref(app, "delay_call_in", 10);
        SettingsKeys.setIntPref(app, "delay_call_out", 10);
    }

    @After
    public void tearDown() {
        // service stays null when a test never started it or destroyed it itself.
        if (service != null)
            service.destroy();
    }

    @Test
    public void appStartUpgradesContactListsAndStartsRecordingService() {
        // The app's start queues UtilsIntentService first, with action 8, and then the recording
        // service.
        Intent upgrade = shadowOf(app).getNextStartedService();
        assertEquals(UtilsIntentService.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(8, upgrade.getIntExtra("action", 0));
        Intent recording = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), recording.getComponent().getClassName());

        Robolectric.buildService(UtilsIntentService.class, upgrade).create().startCommand(0, 1);
        // The three flags appear only once the service's work has run, so the test polls for them.
        waitFor(() -> SettingsKeys.getBoolPref(app, "db-upgrade-contacts-to-ignore-flag", false)
                && SettingsKeys.getBoolPref(app, "db-upgrade-contacts-to-record-flag", false)
                && SettingsKeys.getBoolPref(app, "db-upgrade-contacts-to-auto-save-flag", false));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CallRecordings").getPath(),
                AppUtils.recordingsDir);
    }

    @Test
    public void laterStartAfterUpgradeWithServiceOffStartsNoService() {
        Robolectric.buildService(UtilsIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> SettingsKeys.getBoolPref(app, "db-upgrade-contacts-to-auto-save-flag", false));
        SettingsKeys.setServiceRun(app, false);
        // Clears the starts queued so far, so only a start caused by the second onCreate could
        // show up.
        shadowOf(app).clearStartedServices();

        app.onCreate();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void incomingCallIsRecordedIntoWavFileAndRow() throws Exception {
        FakeContacts.add("Alice", "5551234");
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        // RINGING with the number and then OFFHOOK is an answered incoming call, recorded as call
        // type 0.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        CallRecord record = waitForRecording();
        assertEquals("5551234", record.getNumber());
        assertEquals("Alice", record.getName());
        assertEquals(0, record.getCallType());
        // Speakerphone is on while recording and off again once the call ends.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals(app.getString(R.string.calls_notification_recording), notificationText());
        // Robolectric knows no real durations, so 4200 ms is registered for this file path; the
        // row takes that value after the call ends.
        ShadowMediaMetadataRetriever.addMetadata(localFile(record).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        waitFor(() -> onlyRecording().getDuration() == 4200);

        File file = localFile(onlyRecording());
        // The name is "call_", then three two-digit groups, the direction IN and the number; the
        // folder is the call's date as yyyy-MM-dd.
        assertTrue(file.getName().matches("call_\\d\\d-\\d\\d-\\d\\d_IN_5551234\\.wav"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(record.getDate()), file.getParentFile().getName());
        assertEquals("RIFF", header(file).substring(0, 4));
        assertEquals("WAVE", header(file).substring(8, 12));
        assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // One finished call raises rate_counter to 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("rate_counter", 0));
    }

    @Test
    public void outgoingCallIsRecordedWithDialledNumberAndOpensDetails() throws Exception {
        FakeContacts.add("Bob", "5559876");
        // immediate_action makes the details screen open for the new recording once the call ends.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("immediate_action", true).commit();
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        // The outgoing call broadcast carries the dialled number; the later OFFHOOK state has
        // none, so the row's number comes from this broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        // Delivers the broadcast before the call state changes.
        ShadowLooper.idleMainLooper();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        CallRecord record = waitForRecording();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        Intent details = waitForStartedActivity();

        assertEquals("5559876", record.getNumber());
        assertEquals("Bob", record.getName());
        assertEquals(1, record.getCallType());
        assertTrue(localFile(record).getName().matches("call_.*_OUT_5559876\\.wav"));
        assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(record.getId(), details.getIntExtra("id", 0));
    }

    @Test
    public void destroyingTheServiceDuringACallStopsTheRecordingBeforeItEnds() throws Exception {
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        ShadowMediaMetadataRetriever.addMetadata(localFile(waitForRecording()).getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        // The system's destroy call, with nothing run on the main thread after it.
        service.get().onDestroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;

        // The duration is already stored right after onDestroy with no looper run, so the
        // recording was stopped and saved within onDestroy.
        assertEquals(4200, onlyRecording().getDuration());
    }

    @Test
    public void widgetButtonStartsAndStopsRecording() throws Exception {
        startService();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(CallRecorderWidgetProvider.class, R.layout.widget_layout);

        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button).performClick();
        CallRecord record = waitForRecording();
        // The widget click sets CallStateManager's recording flag, which the second click clears.
        assertTrue(CallStateManager.getInstance(app).recording);
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_button).performClick();
        waitFor(() -> !CallStateManager.getInstance(app).recording);

        assertTrue(localFile(record).getName().endsWith(".wav"));
    }

    @Test
    public void callOnBluetoothHeadsetIsSkippedAndThreeShakesRecordIt() throws Exception {
        // Shake detection is switched on and Robolectric given an accelerometer, so the service
        // can listen for shakes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shake_enable", true).commit();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // With Bluetooth SCO on, the call is not recorded automatically.
        app.getSystemService(AudioManager.class).setBluetoothScoOn(true);
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        // The accelerometer listener registers once the call is off hook and skipped.
        waitFor(() -> !shadowOf(sensors).getListeners().isEmpty());
        assertTrue(recordings().isEmpty());

        for (float z : new float[]{9.8f, 35f, 9.8f}) {
            // The 100 ms gaps spread the events out in time.
            sleep(100);
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
        }
        // The three events so far leave the listener registered and start no recording; one more
        // event at 35 follows.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 35f}).build());
        CallRecord record = waitForRecording();

        assertEquals("5551234", record.getNumber());
        // The listener is unregistered once the shake starts the recording.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void headsetConnectingStopsManualRecordingAndDisconnectingResumesIt() throws Exception {
        startService();
        // This local broadcast toggles manual recording.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("solsalia.callrecorder.custom.intent.START.STOP.RECORDING"));
        waitForRecording();

        // An A2DP connection stops the manual recording, keeping its one row; the disconnection
        // starts a new recording, a second row.
        app.sendBroadcast(headset(BluetoothProfile.STATE_CONNECTED));
        waitFor(() -> !CallStateManager.getInstance(app).recording);
        assertEquals(1, recordings().size());

        app.sendBroadcast(headset(BluetoothProfile.STATE_DISCONNECTED));
        waitFor(() -> recordings().size() == 2);
        assertTrue(CallStateManager.getInstance(app).recording);
    }

    @Test
    public void ignoredContactsCallLeavesNoRecording() throws Exception {
        FakeContacts.add("Carol", "5550000");
        // Calls from this number are ignored, so the service shows its not-recording notification
        // and writes nothing.
        IgnoredContacts.getOrCreateInstance(app).addNumber("5550000");
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550000");
        waitFor(() -> app.getString(R.string.calls_notification_not_recording).equals(notificationText()));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        settle();

        assertTrue(recordings().isEmpty());
        // Searches the whole recordings tree, date folders included.
        assertFalse(hasWavFile(new File(AppUtils.recordingsDir)));
    }

    @Test
    public void runningProServiceBlocksRecordingUntilProIsRemoved() throws Exception {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.obvibex.callrecorderpro";
        pro.firstInstallTime = 1000;
        // The installed Pro package and its running service together block recording here.
        shadowOf(app.getPackageManager()).installPackage(pro);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(pro.packageName, "com.obvibex.callrecorderpro.CallRecorderService");
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        settle();
        assertTrue(recordings().isEmpty());

        // With both the package and its running service gone, the next call is recorded.
        shadowOf(app.getPackageManager()).deletePackage(pro.packageName);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        waitForRecording();
    }

    @Test
    public void callEndingWithinItsStartDelayLeavesNoRecording() throws Exception {
        // A start delay far longer than the call, so the call ends before recording would begin.
        SettingsKeys.setIntPref(app, "delay_call_in", 60000);
        startService();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        settle();

        assertTrue(recordings().isEmpty());
    }

    /** Starts the recording service the app asked for, and lets it handle the idle state it starts in. */
    private void startService() throws Exception {
        Intent intent;
        // Skips other queued starts, such as UtilsIntentService, until it finds the recording
        // service's intent.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(CallRecorderService.class.getName()));
        service = Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1);
        // Waits for an empty task on the service's executor, then idles the main looper to run
        // what that work posted.
        ReflectionHelpers.<ScheduledThreadPoolExecutor>getField(service.get(), "executor").submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    private static Intent headset(int state) {
        return new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    private List<FileRecord> recordings() {
        CallDatabase database = new CallDatabase(app);
        database.open();
        // The database is opened fresh on each call and closed in finally, even when the query
        // throws.
        try {
            return database.getRecordsByTime();
        } finally {
            database.close();
        }
    }

    private CallRecord onlyRecording() {
        List<FileRecord> records = recordings();
        assertEquals(1, records.size());
        return records.get(0);
    }

    /**
     * Waits for the one recording's row and for its file, which the recorder's thread creates.
     */
    private CallRecord waitForRecording() {
        // Waits for both the row and the file, since the row can exist before the recorder's
        // thread creates the file.
        waitFor(() -> recordings().size() == 1 && localFile(recordings().get(0)).exists());
        return onlyRecording();
    }

    private Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        // The array cell keeps the polled intent, because getNextStartedActivity() removes it from
        // the queue.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static File localFile(CallRecord record) {
        return new File(AppUtils.normalizePath(record.getPath()));
    }

    private static String header(File file) throws IOException {
        byte[] bytes = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            // All 12 bytes must be read: "RIFF", the 4-byte size and "WAVE".
            assertEquals(12, in.read(bytes));
        }
        return new String(bytes, "US-ASCII");
    }

    private static boolean hasWavFile(File dir) {
        File[] files = dir.listFiles();
        // listFiles() gives null for a missing or unreadable folder, which counts as holding no
        // WAV file.
        if (files == null)
            return false;
        for (File file : files) {
            // && binds tighter than ||, so this matches a .wav name, or a folder that holds one at
            // any depth.
            if (file.getName().endsWith(".wav") || file.isDirectory() && hasWavFile(file))
                return true;
        }
        return false;
    }

    /**
     * The text of the service's status notification.
     */
    private String notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1234);
        // null when the notification with id 1234 has not been posted.
        return notification == null ? null : shadowOf(notification).getContentText().toString();
    }

    /**
     * Runs the main looper until the condition holds; the service's starts and stops come from its executor thread.
     */
    private static void waitFor(BooleanSupplier condition) {
        // A 10 second deadline.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Idles before each check, so work the executor posted to the main thread has run
            // before the condition is read.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.nanoTime() < end);
            sleep(20);
        }
    }

    /**
     * Gives the executor time to run what a short delay scheduled, then runs what it posted.
     */
    private static void settle() {
        // About 300 ms of idling and sleeping, plus a final idle for anything posted during the
        // last sleep.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers and lambdas need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}
