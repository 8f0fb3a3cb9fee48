/*
 * Runs the recording settings screen: file type, audio source, speaker, Bluetooth, volume boost,
 * loudness gain and call-start delays. Stored numeric codes are turned into readable summaries,
 * and the loudness entry is removed on API 16 and up. Below API 16, loudness is enabled only for
 * the WAV and AAC 2 codes. Picking voice call after an earlier test, or turning the Bluetooth
 * option off, opens a confirmation dialog whose buttons finish or undo the change. The delay
 * dialog and the loudness dialog fragment save their seek bar values whenever a touch is released.
 */
package com.obvibex.callrecordercore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.SettingsKeys;

public class RecordingSettingsFragment extends BasePreferenceFragment {

    /**
     * Kept so that the Cancel branch of the voice call warning can put the list back to its
     * earlier value. It stays null until onCreatePreferences runs.
     */
    private ListPreference audioSourcePreference = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        fileTypePreference = (ListPreference) preferenceScreen.findPreference("file_type");
        fileTypePreference.setOnPreferenceChangeListener(this);
        // The summary is filled from the stored value straight away, so the screen opens with a
        // label and does not wait for a change.
        updatePreferenceSummary("file_type", fileTypePreference.getValue());

        audioSourcePreference = (ListPreference) preferenceScreen.findPreference("audio_source");
        audioSourcePreference.setOnPreferenceChangeListener(this);

        // listeners for the custom preferences in this screen
        preferenceManager.findPreference("auto_speaker").setOnPreferenceClickListener(this);

        preferenceManager.findPreference("disable_bt").setOnPreferenceChangeListener(this);

        preferenceManager.findPreference("boostvolume").setOnPreferenceClickListener(this);

        // Uses the same code-to-label mapping as later changes, so the summary matches the stored
        // source when the screen opens.
        updatePreferenceSummary("audio_source", audioSourcePreference.getValue());

        // listeners for the custom preferences in this screen
        preferenceScreen.findPreference("loudness_level").setOnPreferenceClickListener(this);

        // get custom preferences in this screen to hide/disable based on system capabilities
        Preference loudnessPreference = preferenceScreen.findPreference("loudness_level");

        // if device is using api >= 16, then loudness is not used
        if(AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            // Once removed, the loudness lookup returns null, which is why updatePreferenceSummary
            // checks it for null before use.
            PreferenceCategory audioCategory = (PreferenceCategory) findPreference("audio_category");
            audioCategory.removePreference(loudnessPreference);
        }
        // <16 then show loudness only if the file format is WAV or AAC 2
        else {
            fileTypePreference = (ListPreference) preferenceScreen.findPreference("file_type");

            // if has value WAV or AAC 2 -> show the gain as summary
            if(fileTypePreference.getValue().equals("2") || fileTypePreference.getValue().equals("4")){
                // The summary shows the stored gain as a plain number, with 0 as the default when
                // none has been saved.
                loudnessPreference.setSummary(String.valueOf(SettingsKeys.getIntPref(getActivity(), "low-level-recording-gain-decibels", 0)));
            }
            // otherwise disable loudness preference
            else {
                loudnessPreference.setEnabled(false);
            }
        }

        preferenceManager.findPreference("delayed_recording").setOnPreferenceClickListener(this);

        // Both recommended values must be non-zero; if either is 0, the list labels stay as
        // defined in the resources.
        if(SettingsKeys.getIntPref(getActivity(), "force-voicecall-recommended-audio-source", 0) != 0
                && SettingsKeys.getIntPref(getActivity(), "force-voicecall-recommended-audio-format", 0) != 0){
            applyRecommendedEntries();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);

        // This is the return value, so the change is saved unless the Bluetooth branch below
        // clears it.
        valueChanged = true;

        if (! currentKey.toString().equals("audio_source")) {

            // update preference summary value, just for the preferences we have under this menu
            updatePreferenceSummary(currentKey.toString(), newValue.toString());
        }
        else {

            // testing voice call
            if (Integer.parseInt(newValue.toString()) == MediaRecorder.AudioSource.VOICE_CALL) {
                // voice call was tested before but is not enabled, so warn first
                if (SettingsKeys.getBoolPref(this.getActivity(),
                        "audio-source-voice-call-enabled", false) == false &&
                        SettingsKeys.getBoolPref(this.getActivity(),
                                "audio-source-voice-call-test-done", false) == true) {

                    // Warns only when voice call has been tested but is still not enabled; when it
                    // is enabled, neither branch runs and no dialog appears.
                    showWarningDialog(WarningType.voice_call_warning);
                }
                else if (SettingsKeys.getBoolPref(this.getActivity(),
                        "audio-source-voice-call-enabled", false) == false) {
                    // reset test preference
                    SettingsKeys.setBoolPref(this.getActivity(),
                            "audio-source-voice-call-test-done", false);
                }
            }

            // update preference summary value, just for the preferences we have under this menu
            updatePreferenceSummary(currentKey.toString(), newValue.toString());
        }

        // onPreferenceChange runs before the new value is saved, so reading true here means the
        // box is being turned off. Returning false blocks that change, and the dialog's Yes
        // applies it later through setChecked(false).
        if(currentKey.equals("disable_bt") && sharedPreferences.getBoolean("disable_bt", false)){
            valueChanged = false;
            showWarningDialog(WarningType.bluetoothdisable);
        }

        return valueChanged;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        // use the string value of the key name
        if(currentKey.equals("loudness_level")) {
            // The dialog fragment gets this screen's preference manager so it can refresh the
            // loudness summary after saving a new gain.
            LoudnessDialogFragment loudnessDialogFragment = new LoudnessDialogFragment();
            // make dialog fragment use the current preference manager
            loudnessDialogFragment.setPreferenceManager(preferenceManager);
            // the key is used as the fragment tag
            loudnessDialogFragment.show(getFragmentManager(), currentKey);
        }
        else if(currentKey.equals("auto_speaker")) {
            intent = new Intent();
            // Sends an intent with a custom action; this click does not change any stored setting
            // here.
            intent.setAction("solsalia.callrecorder.custom.intent.SPEAKER");
            AppUtils.sendIntent(getActivity().getBaseContext(), intent);
        }
        // boostvolume checkbox clicked
        else if(currentKey.equals("boostvolume")) {
            // A click listener runs after the checkbox has toggled and saved its state, so this
            // reads the new value. True is used only if nothing is stored.
            SettingsKeys.setBoostVolume(this.getActivity(),
                    sharedPreferences.getBoolean("boostvolume", true));
        }
        else if (currentKey.equals("delayed_recording")){
            showDelayDialog(getActivity());
        }

        // False leaves the click unhandled, so the preference keeps its default click behaviour.
        return false;
    }

    @Override
    protected void updatePreferenceSummary(String key, String value) {

        if (key.equals("file_type")) {
            // An unknown code leaves the summary as it was, because no branch matches.
            if (value.equals("0")) {
                preferenceManager.findPreference("file_type").setSummary("3gp");
            } else if (value.equals("1")) {
                preferenceManager.findPreference("file_type").setSummary("AMR");
            } else if (value.equals("2")) {
                preferenceManager.findPreference("file_type").setSummary("WAV");
            } else if (value.equals("3")) {
                preferenceManager.findPreference("file_type").setSummary("AAC");
            } else if (value.equals("4")) {
                preferenceManager.findPreference("file_type").setSummary("AAC 2");
            }

            // Null on API 16 and up, where the entry was removed from its category when the screen
            // was created.
            Preference loudnessPreference = preferenceManager.findPreference("loudness_level");
            // enable loudness preference if WAV or AAC 2 selected
            if (loudnessPreference != null) {

                // Selecting WAV ("2") or AAC 2 ("4") turns loudness on and shows the stored gain.
                // Any other format clears the summary and disables the entry.
                if(value.equals("2") || value.equals("4")){
                    loudnessPreference.setSummary(String.valueOf(SettingsKeys.getIntPref(getActivity(), "low-level-recording-gain-decibels", 0)));
                    loudnessPreference.setEnabled(true);
                } else {
                    loudnessPreference.setSummary("");
                    loudnessPreference.setEnabled(false);
                }
            }
		}
		if (key.equals("audio_source")) {
			// "0" and any other unlisted code leave the audio source summary unchanged.
			if (value.equals("1")) {
				preferenceManager.findPreference("audio_source").setSummary("Mic");
			} else if (value.equals("4")) {
				preferenceManager.findPreference("audio_source").setSummary("Voice Call");
			} else if (value.equals("2")) {
				preferenceManager.findPreference("audio_source").setSummary("Voice Uplink");
			} else if (value.equals("3")) {
				preferenceManager.findPreference("audio_source").setSummary("Voice Downlink");
			} else if (value.equals("5")) {
				preferenceManager.findPreference("audio_source").setSummary("Camcorder");
			} else if (value.equals("6")) {
				preferenceManager.findPreference("audio_source").setSummary("Voice Recognition");
			} else if (value.equals("7")) {
				preferenceManager.findPreference("audio_source").setSummary("Voice Communication");
			}
		}
	}

    private void applyRecommendedEntries(){

        // The stored recommended audio source is resolved against the audio source values array.
        // The result picks which label in the display array gets the suffix.
        Integer recommendedAudioSourceIndex = AppUtils.resolveArrayValue(
                this.getActivity(),
                SettingsKeys.getIntPref(getActivity(), "force-voicecall-recommended-audio-source", 0),
                R.array.AudioSourceModeValues);

        Integer recommendedAudioFormatIndex = AppUtils.resolveArrayValue(
                this.getActivity(),
                SettingsKeys.getIntPref(getActivity(), "force-voicecall-recommended-audio-format", 0),
                R.array.FileTypeModeValues);

        // enact changes to audiosource list
        ((ListPreference) preferenceManager.findPreference("audio_source")).setEntries(
                getRecommendedEntries(R.array.AudioSourceModes, recommendedAudioSourceIndex,
                        String.format("\n(%s)",getResources().getString(R.string.recommended))));

        // enact changes to audiofiletype list
        ((ListPreference) preferenceManager.findPreference("file_type")).setEntries(
                getRecommendedEntries(R.array.FileTypeModes, recommendedAudioFormatIndex,
                        String.format("(%s)",getResources().getString(R.string.recommended))));
    }

    private void showDelayDialog(Context context) {

        final View mySeekBar;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate the view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On Honeycomb and later the layout is inflated with a root view; older versions use a
            // themed context and no root.
            mySeekBar = inflater.inflate(R.layout.my_seekbar, (ViewGroup)getActivity().findViewById(R.id.my_seekbar_id));
        } else {
            // older versions inflate with a themed context
            mySeekBar = View.inflate(new ContextThemeWrapper(this.getActivity(), R.style.AlertDialogGingerbread), R.layout.my_seekbar, null);
        }

        // Delays are kept in milliseconds, with defaults of 500 for incoming and 1000 for outgoing
        // calls.
        int progressDelayIncoming = SettingsKeys.getIntPref(this.getActivity(), "delay_call_in", 500);
        int progressDelayOutgoing = SettingsKeys.getIntPref(this.getActivity(), "delay_call_out", 1000);

        // bind seek bars
        bindDelaySeekBar(mySeekBar, R.id.seekBar1, R.id.textSec1, progressDelayIncoming, "in");
        bindDelaySeekBar(mySeekBar, R.id.seekBar2, R.id.textSec2, progressDelayOutgoing, "out");

        final AlertDialog delayAlertDialog = new AlertDialog.Builder(getActivity())
                .setView(mySeekBar)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.reset, null)
                .create();

        // Dialog buttons exist only once the dialog is shown, so the reset handler is attached in
        // onShow. Replacing the button's own click listener keeps the dialog open after a reset.
        delayAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button negativeButton = delayAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Rebinds both bars with the defaults to move the bars and labels. The
                        // defaults are then saved directly, because this path involves no touch
                        // release.
                        bindDelaySeekBar(mySeekBar, R.id.seekBar1, R.id.textSec1, 500, "in");
                        bindDelaySeekBar(mySeekBar, R.id.seekBar2, R.id.textSec2, 1000, "out");

                        // Builds the key "delay_call_in", the same key that is read when the
                        // dialog opens and written by the seek bar listener.
                        SettingsKeys.setIntPref(getActivity(), String.format("%s_%s", "delay_call", "in"), 500);

                        SettingsKeys.setIntPref(getActivity(), String.format("%s_%s", "delay_call", "out"), 1000);
                    }
                });
            }
        });

        // actually show dialog
        delayAlertDialog.show();
    }

    private void bindDelaySeekBar(final View delaySeekBar, int seekBarId, int seekBarTextViewId, final int progressValue, final String directionPrefix){

        // initialize components
        final SeekBar seekBar = (SeekBar) delaySeekBar.findViewById(seekBarId);
        // each seek bar step is 500 ms
        int convertedProgressValue = progressValue/500;
        seekBar.setProgress(convertedProgressValue);
        final TextView label = (TextView) delaySeekBar.findViewById(seekBarTextViewId);
        // Shows the stored milliseconds as seconds with one decimal, for example 1000 as "1.0"
        // followed by the localized unit.
        label.setText(String.format("%.1f %s", (float)progressValue/1000, getString(R.string.sec)));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Starts at the bound delay, so a touch that ends with no progress change keeps it.
            int value = progressValue;

            @Override
            public void onStopTrackingTouch(SeekBar bar) {

                // Saves only when the touch ends, so dragging produces a single write for the
                // final position.
                SettingsKeys.setIntPref(getActivity(), String.format("%s_%s", "delay_call", directionPrefix), (value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Each step is 500 ms: progress 3 stores 1500 and shows "1.5", the same value as
                // progress divided by 2.
                value = (progress*500);
                label.setText(String.format("%.1f %s", (float) progress / 2, getString(R.string.sec)));
            }
        });
    }

    @Override
    protected void showWarningDialog(final WarningType warningType) {

        // builder, dialogMessage and context are inherited fields; the builder is replaced each
        // time a warning is shown.
        builder = new AlertDialog.Builder(getActivity());

        // audio source value restored when the dialog is cancelled
        final SharedPreferences srcSharedPreferences = this.sharedPreferences;

        // Read before the pending change is saved, so this holds the source that was in effect
        // before voice call was picked. The schema version value is the fallback.
        final String previousAudioSource = srcSharedPreferences.getString("audio_source", SettingsKeys.getSchemaVersion());

        switch(warningType) {
            case voice_call_warning:
                dialogMessage = context.getString(R.string.are_you_sure_try_again_voice_call);
                break;
            case bluetoothdisable:
                dialogMessage = context.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
            default:
                break;
        }

        // Not cancelable, so the dialog closes only through Yes or Cancel.
        builder.setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch(warningType) {

                            case voice_call_warning:
                                // clear voice call test flag
                                if (SettingsKeys.getBoolPref(getActivity(), "audio-source-voice-call-enabled", false) == false) {
                                    SettingsKeys.setBoolPref(
                                            getActivity(),
                                            "audio-source-voice-call-test-done", false);
                                }
                                break;
                            case bluetoothdisable:
                                ((TwoStatePreference)preferenceManager.findPreference("disable_bt")).setChecked(false);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        switch(warningType) {
                            case voice_call_warning:
                                // Undoes the voice call choice by writing back the saved source,
                                // refreshing the summary and resetting the list so all three
                                // agree. currentKey is still the audio source key here.
                                SettingsKeys.setStringPref(getActivity(), "audio_source", previousAudioSource);
                                updatePreferenceSummary(currentKey.toString(), sharedPreferences.getString("audio_source", SettingsKeys.getSchemaVersion()));
                                if (audioSourcePreference != null) {
                                    audioSourcePreference.setValue(previousAudioSource);
                                }
                                break;
                            case bluetoothdisable:
                                // Nothing to undo, because the Bluetooth change was already turned
                                // down and the option stays checked.
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.create().show();
    }

    // defines the dialog fragment that provides the surface for the loudness seekbar
    public static class LoudnessDialogFragment extends DialogFragment {

        /**
         * Stays null if the fragment is created without setPreferenceManager; the summary update
         * is then skipped.
         */
        private PreferenceManager preferenceManager = null;

        @Override
        public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // request a window without the title
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        // used when the loudness preference is clicked
        public void setPreferenceManager(PreferenceManager preferenceManager) {
            this.preferenceManager = preferenceManager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.loudness_seekbar, container);
            // initialize components
            bindLoudnessSeekBar(v, R.id.seekBarLoudness, R.id.textLoudnessLevel,
                    SettingsKeys.getIntPref(getActivity(), "low-level-recording-gain-decibels", 0));
            return v;
        }

        private void bindLoudnessSeekBar(final View loudnessSeekbar, int seekBarId, int seekBarTextViewId, final int progressValue){

            // initialize components
            final SeekBar loudness = (SeekBar) loudnessSeekbar.findViewById(seekBarId);
            // Progress is the gain value itself, with no scaling, and the label shows the same
            // number.
            loudness.setProgress(progressValue);
            final TextView label = (TextView) loudnessSeekbar.findViewById(seekBarTextViewId);
            label.setText(String.format("%d", progressValue));

            loudness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Starts at the stored gain, so a tap that ends with no movement keeps it.
                int value = progressValue;

                @Override
                public void onStopTrackingTouch(SeekBar bar) {

                    // The new gain is saved first and then read back for the summary, so the
                    // summary shows exactly what was stored.
                    SettingsKeys.setIntPref(getActivity(), "low-level-recording-gain-decibels", (value));
                    // update summary
                    if (preferenceManager != null) {
                        preferenceManager.findPreference("loudness_level").setSummary(String.valueOf(SettingsKeys.getIntPref(getActivity(), "low-level-recording-gain-decibels", 0)));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                    // Updates only the pending value and the label; nothing is saved until the
                    // touch ends.
                    value = progress;
                    label.setText(String.format("%d", progress));
                }
            });
        }
    }
}
