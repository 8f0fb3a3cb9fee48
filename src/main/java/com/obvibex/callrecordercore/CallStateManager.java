/*
 * Forwards the phone's call state and the system's outgoing call broadcast as local broadcasts,
 * and builds the ongoing status notification that RecordingService shows. The ringing or dialled
 * number is kept between callbacks so it can be attached at off-hook, together with a direction
 * taken from the previous state. start() must run before stop(), since stop() uses the
 * TelephonyManager that start() fetches. The recording and manualMode flags are set when a
 * recording is shown and cleared when a call ends, a recording stops, or refresh finds the service
 * not running.
 */
package com.obvibex.callrecordercore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obvibex.callrecorder.R;

/**
 * Turns the phone's call state into the local CALL_NUMBER and OUTGOING_NUMBER broadcasts that
 * RecordingService acts on, and keeps the service's status notification.
 */
public class CallStateManager {

    /**
     * SettingsKeys.recordingState holds one of these; showRecordingNotification treats RECORDING
     * as a manual start.
     */
    public enum CallStatus {
        EMPTY, RECORDING, NOT_RECORDING
    }

    private static CallStateManager instance = null;

    /**
     * True for a recording started by hand (START.STOP toggle or shake); cleared when the call ends.
     */
    public static boolean manualMode = false;

    /**
     * True while a recording runs.
     */
    public boolean recording = false;

    private Context context;
    private TelephonyManager telephonyManager;
    /**
     * Remembered after each callback so that off-hook can tell an answered call from a dialled
     * one.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    // incoming number while ringing, or the dialled number of an outgoing call
    private String number = null;

    public static CallStateManager getInstance(Context context) {
        if (instance == null)
            instance = new CallStateManager(context.getApplicationContext());
        return instance;
    }

    private CallStateManager(Context context) {
        this.context = context;
    }

    public void start() {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // This receiver fills in the dialled number before the phone goes off-hook.
        context.registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    public void stop() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        context.unregisterReceiver(outgoingCallReceiver);
    }

    /**
     * Clears the recording flags once the service no longer handles a call (e.g. it was stopped).
     */
    public void refresh() {
        if (!RecordingService.isRunning()) {
            recording = false;
            manualMode = false;
        }
    }

    public void onCallStarted() {
        updateNewCallStatusNotification();
    }

    public void onCallEnded() {
        // Clears both flags, unlike onRecordingStopped, which leaves manualMode set until the call
        // ends.
        recording = false;
        manualMode = false;
        RecordingService.getInstance().hideNotification();
    }

    public void onRecordingSkipped() {
        recording = false;
        // The notification stays up but now reads "not recording".
        updateRecordingStatusNotification();
    }

    public void onRecordingStopped() {
        recording = false;
        RecordingService.getInstance().hideNotification();
    }

    public void showRecordingNotification() {
        recording = true;
        // only the manual toggle sets RECORDING
        if (SettingsKeys.recordingState == CallStatus.RECORDING)
            manualMode = true;
        updateRecordingStatusNotification();
    }

    public void updateRecordingStatusNotification() {
        showStatusNotification(recording ? R.string.calls_notification_recording
                : R.string.calls_notification_not_recording);
    }

    public void updateNewCallStatusNotification() {
        showStatusNotification(R.string.calls_notification_new_call);
    }

    public void updateNotification(Notification notification, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under the caller's id directly, without going through RecordingService.
        manager.notify(id, notification);
    }

    private void showStatusNotification(int textId) {
        Intent intent = new Intent(context, RecordingsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Ongoing, so it can't be swiped away; tapping it opens RecordingsActivity.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(SettingsKeys.notificationIcon)
                .setContentTitle(SettingsKeys.appName)
                .setContentText(context.getString(textId))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        RecordingService.getInstance().showNotification(notification);
    }

    private void sendCallNumber(int state, String phoneNumber, int callDirection) {
        Intent intent = new Intent("solsalia.callrecorder.custom.intent.CALL_NUMBER");
        intent.putExtra("state", state);
        // Number and direction travel only with the off-hook state; ringing and idle carry the
        // state alone.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("callDirection", callDirection);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendOutgoingNumber(String phoneNumber) {
        Intent intent = new Intent("solsalia.callrecorder.custom.intent.OUTGOING_NUMBER");
        intent.putExtra("phoneNumber", phoneNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Kept for the off-hook callback that follows if the call is answered.
                    number = incomingNumber;
                    // RecordingService keeps this number and uses it at off-hook
                    sendOutgoingNumber(incomingNumber);
                    sendCallNumber(state, null, 0);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // answered after ringing is incoming (0), otherwise outgoing (1)
                    sendCallNumber(state, number,
                            lastState == TelephonyManager.CALL_STATE_RINGING ? 0 : 1);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Cleared at hang-up; the next call's number comes from ringing or from the
                    // outgoing call receiver.
                    number = null;
                    sendCallNumber(state, null, 0);
                    break;
            }
            // e.g. IDLE, RINGING, OFFHOOK gives direction 0; IDLE then OFFHOOK gives 1 with the
            // number from the outgoing call receiver.
            lastState = state;
        }
    };

    private final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // Sent at dial time, before off-hook, so an outgoing number reaches RecordingService
            // the same way a ringing one does.
            sendOutgoingNumber(number);
        }
    };
}
