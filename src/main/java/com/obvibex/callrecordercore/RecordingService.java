/*
 * Records phone calls as an abstract Android service driven by call-state and Bluetooth
 * broadcasts. Local and system broadcasts, plus intents passed to onStartCommand, all go through
 * handleAction, which calls updateState. updateState hands starts and stops to a one-thread
 * executor, and each scheduled task posts its work back to the handler's thread. There
 * startCallRecording decides whether to record and startRecorder creates the AudioRecorder, while
 * stopCall stops it, saves the duration, queues a cloud upload and may open the details screen.
 * Static fields such as recordingState, callState and the Bluetooth flags carry call state shared
 * across calls and exposed to other classes.
 */
package com.obvibex.callrecordercore;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.solsalia.naudio.Conf;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.device.RecorderRules;
import com.obvibex.callrecordercore.cloud.CloudService;
import com.obvibex.callrecordercore.cloud.CloudServiceSelector;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RecordingService extends Service {

    /**
     * Holds TelephonyManager constants: OFFHOOK while startCallRecording has a recording under
     * way, IDLE after a skipped start or an idle transition. This is distinct from
     * SettingsKeys.recordingState, which holds CallStateManager.CallStatus values.
     */
    public static int recordingState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * The last state passed to updateState, including states it then ignores. handleAction
     * compares it against RINGING when an OFFHOOK broadcast arrives, and onDestroy resets it to
     * IDLE.
     */
    public static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Set to the newest service in onCreate; getInstance returns it.
     */
    public static RecordingService instance = null;

    /**
     * True when startCallRecording found Bluetooth A2DP or SCO audio on during a non-forced start
     * with "disable_bt" set; the recording is then skipped.
     */
    public static boolean bluetoothAudioActive = false;

    public static boolean isStarted = false;

    /**
     * Static so the direction of the last automatic start is kept for forced starts. Manual
     * toggles carry no direction of their own and reuse it.
     */
    public static int savedCallDirection = 0;


    // Is Bluetooth connected (bluetooth headset)
    public static boolean bluetoothConnected = false;

    /**
     * Set true when startCallRecording begins, and false on an idle transition or destroy;
     * isRunning exposes it.
     */
    private static boolean running = false;

    private static AtomicBoolean atomicFlag = new AtomicBoolean();

    public static RecordingService getInstance() {
        return instance;
    }

    /**
     * Has a single thread, so scheduled start and stop tasks never run at the same time. Each task
     * only posts to handler, so the recording work itself runs on the thread that created handler
     * in onCreate.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * The pending or last start task. scheduleStartRecording only schedules a new one when this is
     * null, cancelled or done, and scheduleStopCall tries to cancel it.
     */
    private ScheduledFuture<?> scheduledTask;

    private Handler handler;

    // Application's context
    private Context appContext = null;

    // Shared preferences for the service...
    private SharedPreferences preferences;

    /**
     * Number of the current call. It is set from the OUTGOING_NUMBER broadcast or a non-empty
     * number on an off-hook update, and cleared when a CALL_NUMBER broadcast reports idle.
     */
    private String phoneNumber;

    private CallDatabase database;

    private CloudServiceSelector cloudManager;
    private CloudService cloudProvider;

    private SpeakerController speakerController;

    private AudioRecorder audioRecorder = null;

    private AudioManager audioManager;

    private SensorManager sensorManager;

    private Sensor accelerometer;
    private ShakeDetector shakeDetector;

    String label = "";

    // Call direction (incoming / outgoing)
    public int callDirection = 0;

    private Resources resources = null;

    /**
     * Id returned by AudioRecorder.startRecording; 0 means no recording, and stopCall resets it to
     * 0.
     */
    int recordId = 0;

    /**
     * True once onCreate finishes and false after the first CALL_NUMBER broadcast. While it is
     * false and recordingState is OFFHOOK, updateState drops every non-idle state.
     */
    public boolean ready = false;

    private boolean foregroundStarted = false;

    /**
     * When this returns false, sensorManager, accelerometer and shakeDetector are never created
     * and stay null.
     */
    public abstract boolean supportsShake();

    @Override
    public IBinder onBind(Intent intent) {
        // We do not need an IBinder for this service
        return null;
    }

    /**
     * This method is called when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Created with no looper argument, so it posts to the looper of the thread running
        // onCreate.
        handler = new Handler();

        running = false;

        appContext = getBaseContext();

        resources = getResources();

        scheduledTask = null;
        executor = new ScheduledThreadPoolExecutor(1);

        // registering receivers via local manager makes them local only
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Every filter points at the same receiver, which forwards to handleAction.
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.CONTACTS.LIST"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.DEFAULT.MODE"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.SPEAKER"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.START.STOP.RECORDING"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.CALL_NUMBER"));
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilter("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER"));

        Logger.debug("RecordingService", "Receiver registered");

        // Special case for bluetooth related intents so coming from outside the app
        // Pre-HoneyComb:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // These two system-wide registrations, and the one below, are undone by the plain
            // unregisterReceiver call in onDestroy.
            registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        } else {
            // Honeycomb and above
            registerReceiver(receiver, new IntentFilter(
                    BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (supportsShake()) {
            // Init shake recognition:
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            shakeDetector = new ShakeDetector(this);
            // A shake only acts when SettingsKeys.recordingState is not RECORDING. The listener is
            // removed first so one shake sends one toggle, and the START.STOP broadcast comes back
            // through handleAction as a forced start.
            shakeDetector.setListener(new ShakeDetector.ShakeListener() {

                @Override
                public void onShake() {
                    if (SettingsKeys.recordingState != CallStateManager.CallStatus.RECORDING) {
                        sensorManager.unregisterListener(shakeDetector);
                        Intent intent = new Intent();
                        intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            });
        }

        ready = true;

        SettingsKeys.initPrefs(appContext);

        // Paired with the stop call in onDestroy.
        CallStateManager.getInstance(appContext).start();

        // State of the phone:
        audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);


        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        database = new CallDatabase(this, 1);

        // Init speaker controller:
        speakerController = new SpeakerController(this, database);
        cloudManager = new CloudServiceSelector(this);
        cloudProvider = cloudManager.createCloudService();
        if (cloudProvider != null) cloudProvider.connect();
    }

    /**
     * This method called when the RecordingService instance is started by
     * the Android OS.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service with no pending intent; in that
        // case only the default return value matters.
        if (intent != null) handleAction(this, intent);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        running = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any recording in progress is stopped here, before the database closes and Conf is torn
        // down. A start still waiting on the executor is cancelled instead, as in scheduleStopCall.
        if (scheduledTask == null || !scheduledTask.cancel(false)) stopCall(false, recordId);

        // shutdown lets already queued tasks run but accepts no new ones. The wait is capped at
        // two seconds, and an interrupt cancels what is left with shutdownNow.
        executor.shutdown();
        try {
            executor.awaitTermination(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.debug("RecordingService", "iterrupted");
            executor.shutdownNow();
        }

        callState = TelephonyManager.CALL_STATE_IDLE;
        CallStateManager.getInstance(appContext).stop();

        // The receiver was registered with both the local manager and the context, so it is
        // removed from both.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        Logger.debug("RecordingService", "Receiver Unregistered");

        database.close();

        // Conf is torn down last, after the recording has stopped.
        Conf.destroyInstance();

        super.onDestroy();
    }

    private void handleAction(Context context, final Intent intent) {
        // Get current action
        String action = intent.getAction();
        Logger.debug("RecordingService", "Received Action: " + (action != null ? action : "null"));
        if (action != null) {
            BluetoothDevice bluetoothDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A new SpeakerController reads the current contact lists and mode settings.
            if (action.equals("solsalia.callrecorder.custom.intent.CONTACTS.LIST")
                    || action.equals("solsalia.callrecorder.custom.intent.DEFAULT.MODE")) {
                System.out.println("GOT THE INTENT");
                // Reload the speaker settings
                resetSpeakerController();
            } else if (action.equals("solsalia.callrecorder.custom.intent.RECORDING.STATUS.NOTIFICATION")) {
                CallStateManager.getInstance(appContext).updateRecordingStatusNotification();
            } else if (action.equals("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION")) {
                CallStateManager.getInstance(appContext).updateNewCallStatusNotification();
            } else if (action.equals("solsalia.callrecorder.custom.intent.SPEAKER")) { // speaker mode is requested
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                speakerController.setAutoSpeaker(prefs.getBoolean("auto_speaker", true));
            } else if (action.equals("solsalia.callrecorder.custom.intent.START.STOP.RECORDING")) { // record manually
                // Both branches pass force=true, so the start has no delay and reuses
                // savedCallDirection, and the stop skips nothing.
                if (CallStateManager.getInstance(appContext).recording) {
                    // Currently recording, stop:
                    SettingsKeys.recordingState = CallStateManager.CallStatus.NOT_RECORDING;
                    updateState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                } else {
                    // Currently not recording, start:
                    SettingsKeys.recordingState = CallStateManager.CallStatus.RECORDING;
                    updateState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                }
            } else if (action.equals("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS")) {
                resetSpeakerController();
            } else if (action
                    .equals("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER")) { // in case of outgoing call
                // Kept for later: an off-hook update with no number, an outgoing start, and an
                // OFFHOOK broadcast that follows RINGING all fall back to this value.
                phoneNumber = intent.getStringExtra("phoneNumber");
            } else if (action.equals("solsalia.callrecorder.custom.intent.CALL_NUMBER")) {
                int newState = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);

                String newPhoneNumber = intent.getStringExtra("phoneNumber");
                // On idle, the call cache and stored number are cleared and the status becomes
                // EMPTY, so stopCall will not report onRecordingStopped.
                if (newState == TelephonyManager.CALL_STATE_IDLE) {
                    SettingsKeys.recordingState = CallStateManager.CallStatus.EMPTY;
                    CallCache.getInstance().clear();
                    CallStateManager.getInstance(appContext).onCallEnded();
                    phoneNumber = null;
                } else if (newState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    callDirection = intent.getIntExtra("callDirection", 0);
                    // The previous state was ringing: take the stored number
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        newPhoneNumber = phoneNumber;
                    }
                    CallStateManager.getInstance(appContext).onCallStarted();
                }
                // force is false here, so scheduleStartRecording applies the per-direction delay.
                updateState(newState, newPhoneNumber, false);
                // After the first call-state broadcast, later non-idle states are ignored while
                // recordingState is CALL_STATE_OFFHOOK.
                ready = false;
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Logger.debug("RecordingService", "ACTION_CONNECTION_STATE_CHANGED");

                // The -1 default matches neither case below, so a broadcast without the extra
                // changes nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // In manual mode with "disable_bt" on (the default), connecting Bluetooth
                        // forces a stop, and disconnecting forces a start with status EMPTY.
                        bluetoothConnected = true;
                        if ((CallStateManager.manualMode)
                                && (preferences.getBoolean("disable_bt",
                                true))) {
                            SettingsKeys.recordingState = CallStateManager.CallStatus.NOT_RECORDING;
                            updateState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        bluetoothConnected = false;
                        if ((CallStateManager.manualMode)
                                && (preferences.getBoolean("disable_bt",
                                true))) {
                            SettingsKeys.recordingState = CallStateManager.CallStatus.EMPTY;
                            updateState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                        }
                        break;
                }

            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                bluetoothConnected = true;
                if ((CallStateManager.manualMode) && (preferences.getBoolean("disable_bt", true))) {
                    SettingsKeys.recordingState = CallStateManager.CallStatus.NOT_RECORDING;
                    updateState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                bluetoothConnected = false;
                if ((CallStateManager.manualMode) && (preferences.getBoolean("disable_bt", true))) {
                    SettingsKeys.recordingState = CallStateManager.CallStatus.EMPTY;
                    updateState(TelephonyManager.CALL_STATE_OFFHOOK, phoneNumber, true);
                }
            }
        }
    }

    /**
     * Recreates the speaker controller with the current settings
     */
    private void resetSpeakerController() {
        speakerController = new SpeakerController(this, database);
    }

    /**
     * Prepares the bluetooth audio before a recording starts.
     */
    private void prepareForCall() {
        if (RecorderRules.matchesConnectionRule(appContext)) {
            try {
                AppUtils.startBluetoothSco(RecordingService.this); // start SCO
                AppUtils.stopBluetoothA2dp(RecordingService.this); // stop BT A2DP
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores the bluetooth audio after the call.
     */
    private void releaseAfterCall() {
        if (RecorderRules.matchesConnectionRule(appContext)) {
            try {
                AppUtils.stopBluetoothSco(RecordingService.this); // stop SCO
                AppUtils.startBluetoothA2dp(RecordingService.this); // start BT A2DP
            } catch (Exception e) {
            }
        }
    }

    /**
     * Process a call state transition.
     */
    public void updateState(int state, String incomingNumber, boolean force) {
        Logger.debug("RecordingService", String.format("Current state= %d", state));

        // Stored before any check, so even a state ignored below becomes the callState seen by the
        // next OFFHOOK broadcast.
        callState = state;

        Resources resources = getResources();
        try {
            // Outgoing call special case :)
            if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && (incomingNumber != null)) {
                // Only a non-empty number replaces the stored one; null or "" keeps the earlier
                // number.
                if (incomingNumber.length() != 0) phoneNumber = incomingNumber;
            }

            // Ignore the new state while a recording is active and the service is not ready
            if ((state != TelephonyManager.CALL_STATE_IDLE)
                    && (recordingState == TelephonyManager.CALL_STATE_OFFHOOK)
                    && (!ready)) {
                return;
            }

            // RINGING and any other state only update callState.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // When SettingsKeys.refreshProState returns true, the start is abandoned
                    // before isServiceRun is checked.
                    if (SettingsKeys.refreshProState(appContext)) return;
                    // May need to start the service:
                    if (SettingsKeys.isServiceRun(appContext)) scheduleStartRecording(incomingNumber, force);
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // May need to stop the service (if running):
                    recordingState = state;
                    running = false;
                    scheduleStopCall(force, recordId);
                    break;
            }
        } catch (Exception e) {
            // Any exception from the steps above ends in this toast instead of leaving the method
            // by throwing.
            Toast.makeText(appContext, resources.getString(R.string.problem_with_the_recording_only_app), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Open recording details activity
     * if immediate action is enabled
     */
    private void showRecordingDetails() {
        // Opening the details activity:
        if (preferences.getBoolean("immediate_action", false)) {
            Intent intent = new Intent(this, RecordingDetailsActivity.class);
            // A service is not an activity, so the activity needs a new task to start from here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            CallRecord record = database.getLastRecording();

            if (record != null) {
                // Put information in the intent extras:
                intent.putExtra("name", record.getDisplayName(this));
                intent.putExtra("phoneNumber", record.getPhoneNumber());
                intent.putExtra("time", record.getDate().getTime());
                intent.putExtra("path", record.getPath());
                intent.putExtra("id", record.getId());
                intent.putExtra("contactkey", record.getContactKey());
                intent.putExtra("contactid", record.getContactId());
                intent.putExtra("status", record.getStatus());
                intent.putExtra("call_type", record.getCallType());

                intent.putExtra("duration", record.getDuration()); // add duration field
                intent.putExtra("cloud_location", record.getCloudLocation()); // add cloud location
                intent.putExtra("cloud_path", record.getCloudPath()); // add cloud path
                intent.putExtra("cloud_meta_path", record.getCloudMetaPath());
                // Besides the record's fields, the extra "count_down" is always true here.
                intent.putExtra("count_down", true);

                startActivity(intent);
            }
        }
    }

    /**
     * Actually start recording the call
     *
     * @param force
     */
    private void startCallRecording(String incomingNumber, boolean force) {
        running = true;

        // Example: an incoming call stores direction 0 in savedCallDirection; a later manual
        // toggle (force) reuses that 0 instead of its own value.
        if (force) {
            callDirection = savedCallDirection;
        } else {
            savedCallDirection = callDirection;
        }

        // Bump the number of times we record a call:
        incrementRateCounter();

        // An outgoing call (direction 1) with no number falls back to the stored phoneNumber.
        if ((incomingNumber == null || incomingNumber.length() == 0)
                && callDirection == 1) {
            // outgoing call - has this phone number
            incomingNumber = phoneNumber;
        }

        SettingsKeys.sourceName = ((incomingNumber == null || incomingNumber.length() == 0) ? ""
                : incomingNumber);

        // The off-hook state marks recording in progress. It is reset to idle below when recording
        // is skipped.
        recordingState = TelephonyManager.CALL_STATE_OFFHOOK;

        // set speaker before starting recording
        if (speakerController.isSpeakerOn()
                && speakerController.shouldRecord(callDirection,
                SettingsKeys.sourceName, SettingsKeys.recordingState)) {
            audioManager.setSpeakerphoneOn(true);
        }

        // Start recording when bluetooth available - this monitors the bluetooth and only records while BT is on
        if (!force
                && preferences.getBoolean("disable_bt", true)
                && (audioManager.isBluetoothA2dpOn() || audioManager
                .isBluetoothScoOn())) {
            // We need to perform the recording only when we get an event
            // saying bluetooth is connected
            bluetoothAudioActive = true;
            SettingsKeys.setBluetoothMessageFlag(appContext, true);
        } else {
            bluetoothAudioActive = false;

        }

        // The call is skipped when Bluetooth audio is active or the controller says not to record
        // it. If shake is enabled, the listener is registered so a shake can start a manual
        // recording.
        if (bluetoothAudioActive
                || (!(speakerController.shouldRecord(callDirection, SettingsKeys.sourceName, SettingsKeys.recordingState)))) {
            if (preferences.getBoolean("shake_enable", false)) {
                sensorManager.registerListener(shakeDetector, accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
            // The speaker turned on above for a call that Bluetooth now skips is turned off again;
            // stopCall turns it off only after a recording.
            if (bluetoothAudioActive && speakerController.isSpeakerOn()
                    && speakerController.shouldRecord(callDirection, SettingsKeys.sourceName, SettingsKeys.recordingState)) {
                audioManager.setSpeakerphoneOn(false);
            }
            recordingState = TelephonyManager.CALL_STATE_IDLE;
            CallStateManager.getInstance(appContext).onRecordingSkipped();
        } else {
            // Go ahead and actually record the call
            startRecorder(SettingsKeys.sourceName.replace('*', 'x'));
        }

        // In manual mode with "disable_bt" on, a Bluetooth connection seen earlier forces an
        // immediate stop. Clearing bluetoothConnected keeps that from repeating on the next start
        // until Bluetooth connects again.
        if (bluetoothConnected && CallStateManager.manualMode && (preferences.getBoolean("disable_bt", true))) {
            SettingsKeys.recordingState = CallStateManager.CallStatus.NOT_RECORDING;
            updateState(TelephonyManager.CALL_STATE_IDLE, phoneNumber, true);
            bluetoothConnected = false;
        }
    }

    /**
     * schedules call recording
     */
    private void scheduleStartRecording(final String incomingNumber, final boolean force) {
        Logger.debug("RecordingService", "schedule startRecording");

        // A second start request while one is still pending is dropped, so rapid repeated OFFHOOK
        // states schedule one recording.
        if ((scheduledTask == null) || scheduledTask.isCancelled() || scheduledTask.isDone()) {
            int delay = 0;
            String recordNumber = incomingNumber;

            // Forced starts use no delay. Otherwise incoming calls (0) wait "delay_call_in"
            // (default 500 ms), and outgoing calls (1) wait "delay_call_out" (default 1000 ms) and
            // use the stored phoneNumber. Any other direction gets no delay and keeps the given
            // number.
            if (!force) {
                switch (callDirection) {
                    case 0: {
                        delay = SettingsKeys.getIntPref(this, "delay_call_in", 500);
                        break;
                    }
                    case 1: {
                        recordNumber = phoneNumber;
                        delay = SettingsKeys.getIntPref(this, "delay_call_out", 1000);
                        break;
                    }
                }
            }

            Logger.debug("RecordingService", String.format("delay = %d", delay));

            final String scheduledNumber = recordNumber;
            scheduledTask = executor.schedule(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The executor thread only waits out the delay; startCallRecording
                            // itself runs through the handler.
                            RecordingService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    startCallRecording(scheduledNumber, force);
                                }
                            });
                        }
                    },
                    delay,
                    TimeUnit.MILLISECONDS
            );

        }
    }

    /**
     * Actually start recording
     */
    private void startRecorder(String number) {
        Logger.debug("RecordingService", "startRecording");

        // When RecorderRules matches the connection rule, Bluetooth SCO is started and A2DP
        // stopped before the recorder opens; stopCall undoes this through releaseAfterCall.
        prepareForCall(); // start capturing the audio

        audioRecorder = new AudioRecorder(this, database, number, callDirection);
        Logger.debug("RecordingService", "AudioRecorder created");

        // Start recording and retrieve the recording ID
        try {
            // If this throws, recordId keeps its earlier value (0 after stopCall), so no duration
            // or upload is handled for the failed start.
            recordId = audioRecorder.startRecording(callDirection);
            Logger.debug("RecordingService", "Recording stated");

            // Shows notification on the status bar:
            CallStateManager.getInstance(appContext).showRecordingNotification();
            Logger.debug("RecordingService", "recording notification");

        } catch (SQLiteException e) {
            Toast.makeText(appContext, SettingsKeys.appName + ": Error 2453",
                    Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // The toast is shown only for a "start failed" message. The speaker is turned off and
            // audioRecorder is set to null, so stopCall skips the stop steps.
            if (e.getMessage() != null && e.getMessage().contains("start failed")) {
                Toast.makeText(appContext,
                        resources.getString(
                                R.string.problem_with_the_recording_only_app),
                        Toast.LENGTH_LONG).show();
            }

            // Deactivate the speaker:
            if (speakerController.isSpeakerOn()) {
                audioManager.setSpeakerphoneOn(false);
            }

            e.printStackTrace();
            audioRecorder = null;
        } catch (Exception e) {
            // Other exceptions are only logged, and audioRecorder stays set.
            Logger.debug("RecordingService", "Recording failed", e);
        }
        Logger.debug("RecordingService", "startRecording Done");
    }

    private void scheduleStopCall(final boolean force, final int recId) {
        Logger.debug("RecordingService", "schedule stopCall");

        if (scheduledTask != null) {
            // cancel succeeds only while the start task has not run yet: nothing was recorded, so
            // there is nothing to stop. A finished or cancelled task is simply cleared and the
            // stop proceeds.
            if (scheduledTask.cancel(false)) {
                scheduledTask = null;
                return;
            } else if (scheduledTask.isDone() || scheduledTask.isCancelled()) {
                scheduledTask = null;
            }
        }

        // recId is captured now, so the stop works on the recording id known at scheduling time.
        executor.schedule(
                new Runnable() {
                    @Override
                    public void run() {
                        RecordingService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopCall(force, recId);
                            }
                        });
                    }
                },
                0,
                TimeUnit.MILLISECONDS
        );
    }

    private void stopCall(boolean force, int recId) {
        // Runs even when no recorder exists, so the Bluetooth audio is restored after a skipped
        // call too.
        releaseAfterCall(); // release the audio capture

        if (audioRecorder != null) {
            Logger.debug("RecordingService", "stopCall");

            // Stop the recording:
            try {
                try {
                    // A recorder that is already stopped is tolerated and the cleanup below still
                    // runs.
                    audioRecorder.stopRecording();
                } catch (IllegalStateException e) {
                    Logger.debug("RecordingService", "Recording already stopped");
                }

                // Deactivate the speaker:
                if (speakerController.isSpeakerOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }

                // Add the length of the recording to the current
                // recording in the database
                if (recId != 0) {
                    // Update the recording duration
                    try {
                        // Failures while reading the duration are swallowed, so the stop still
                        // completes.
                        saveRecordingDuration(database.getRecording(recId));
                    } catch (Exception e) {
                    }
                }

                Log.v("RecordingService", "lastCallerNumber = " + phoneNumber);

                // EMPTY is set when a call ends or Bluetooth disconnects in manual mode; in that
                // case onRecordingStopped is not called.
                if (CallStateManager.CallStatus.EMPTY != SettingsKeys.recordingState) {
                    CallStateManager.getInstance(appContext).onRecordingStopped();
                }
                database.notifyRecordingsChanged();
            } catch (IOException e) {
            }

            // Reset the audio recorder:
            audioRecorder = null;

            // Only a real recording (recId not 0) that the controller says to save is marked in
            // progress. Only then is a cloud upload considered.
            if (speakerController.shouldSave(callDirection, SettingsKeys.sourceName) && (recId != 0)) {
                // Mark the recording as IN-PROGRESS
                database.markInProgress(recId);

                // first, setup the cloud provider.
                cloudProvider = cloudManager.createCloudService();
                if (cloudProvider != null) cloudProvider.connect();

                // Upload the recording if required:
                if (cloudProvider != null
                        && (cloudProvider.isConnected() || cloudProvider.isAvailable())
                        && (SettingsKeys.isAutoSaveToCloud(this))) {

                    CallRecord record = database.getRecording(recId);

                    database.queueUpload(record);

                    database.startPendingUploads();
                }
            }
        }

        // Resets the direction to incoming (0), so the next call starts from that value unless a
        // broadcast sets it.
        callDirection = 0;

        // Show the details of the new recording
        if (recordId != 0) {
            showRecordingDetails();
        }
        recordId = 0;

        // Mirrors the registration made when a call was skipped.
        if (preferences.getBoolean("shake_enable", false)) {
            sensorManager.unregisterListener(shakeDetector);
        }

        Logger.debug("RecordingService", "stopCall Done");

    }

    /**
     * updates the duration of the last recording in order to display it in
     * recordings activity
     */
    private void saveRecordingDuration(CallRecord callRecord) {
        // Go over the recording and update the duration if possible
        if (callRecord != null) {
            int recordingId = callRecord.getId();

            String path = AppUtils.normalizePath(callRecord.getPath());
            int durationInMsec = AppUtils.getAudioDuration(appContext, path);

            // getAudioDuration returning -1 leaves the stored duration unchanged.
            if (durationInMsec != -1) updateDuration(recordingId, durationInMsec);
        }
    }

    /**
     * Update the duration of recording in the database.
     *
     * @param recordingId
     * @param durationInMiliseconds
     */
    private void updateDuration(int recordingId, int durationInMiliseconds) {
        try {
            database.updateDuration(recordingId, durationInMiliseconds);
        } catch (SQLiteException exception) {
            // A database failure is logged and not rethrown, so stopCall carries on.
            Logger.error("RecordingService", "Failed to update recording duration", exception);
        }
    }

    /**
     * This method assumes that the preference key is a
     * counter Its value is incremented by one every time
     * this method is called
     */
    private void incrementRateCounter() {
        // Get the rate counter:
        int count = preferences.getInt("rate_counter", 0);
        // Restrict dynamic increment to certain values:
        if (count < 100000) {
            SharedPreferences.Editor myEditor = preferences.edit();
            count++;
            myEditor.putInt("rate_counter", count);
            myEditor.commit();
        }
    }

    /**
     * Establishes a foreground service for the application
     *
     * @param notification the notification that will be shown in the status
     *                     bar
     */
    public void showNotification(Notification notification) {
        // The first call makes the service foreground with id 1234. Later calls replace that same
        // notification through CallStateManager.
        if (!foregroundStarted) {
            startForeground(1234,
                    notification);
            foregroundStarted = true;
        } else {
            CallStateManager.getInstance(appContext).updateNotification(notification,
                    1234);
        }
    }

    /**
     * This method ends the foreground service of the application
     */
    public void hideNotification() {
        // Removes the notification and clears the flag, so the next showNotification calls
        // startForeground again.
        stopForeground(true);
        foregroundStarted = false;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Used for both local and system registrations; both routes end in handleAction.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            handleAction(context, intent);
        }
    };

}
