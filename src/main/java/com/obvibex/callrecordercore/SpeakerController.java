package com.obvibex.callrecordercore;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Per-call decisions of RecordingService: speakerphone, whether to record and whether to save
 * to the cloud. A new instance is made whenever the settings or contact lists change.
 */
public class SpeakerController {

    private Context context;
    private boolean autoSpeaker;

    public SpeakerController(Context context, RecordingDatabase database) {
        this.context = context;
        this.autoSpeaker = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("auto_speaker", true);
    }

    public void setAutoSpeaker(boolean autoSpeaker) {
        this.autoSpeaker = autoSpeaker;
    }

    public boolean isSpeakerOn() {
        return autoSpeaker;
    }

    /**
     * A recording forced by hand always records; otherwise ignored contacts are not recorded.
     */
    public boolean shouldRecord(int direction, String number, CallStateManager.CallStatus status) {
        if (status == CallStateManager.CallStatus.RECORDING)
            return true;
        return !IgnoredContacts.getOrCreateInstance(context).containsNumber(context, number);
    }

    public boolean shouldSave(int direction, String number) {
        return AutoSaveContacts.getOrCreateInstance(context).containsNumber(context, number);
    }
}
