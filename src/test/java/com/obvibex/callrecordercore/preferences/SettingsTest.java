/*
 * Exercises the settings screens as a user reaches them: `openSettings` opens `SettingsActivity`
 * from the recordings list menu and keeps its controller in a field. `page` selects a tab and
 * returns that tab's preference fragment, and `choose`, `press` and `drag` work that screen's
 * dialogs, lists and bars. The tests then check the effects outside the screen: stored
 * preferences, local broadcasts, the recorder's source and format, the app locale, and the toolbar
 * colour of activities opened later. Every test calls `openSettings`, directly or through
 * `chooseLanguage`, before `page`, because `page` reads the controller field.
 */
package com.obvibex.callrecordercore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AudioRecorder;
import com.obvibex.callrecordercore.LanguageSettingsActivity;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.RecordingsActivity;
import com.obvibex.callrecordercore.SettingsActivity;
import com.obvibex.callrecordercore.SettingsKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The settings screens as a user meets them: opened from the recordings list's menu, with the general, recording
 * and shake tabs, the language list and the theme.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Set by `openSettings`; `page`, `chooseLanguage` and the theme test all use this same
     * activity instance.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void settingsOpenFromTheRecordingsMenuWithTheirThreeScreens() {
        SettingsActivity settings = openSettings();

        TabLayout tabs = (TabLayout) settings.findViewById(R.id.settings_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("General", tabs.getTabAt(0).getText().toString());
        assertEquals("Recording", tabs.getTabAt(1).getText().toString());
        assertEquals("Shake", tabs.getTabAt(2).getText().toString());
        PreferenceFragmentCompat general = page(0);
        assertTrue(general instanceof GeneralSettingsFragment);
        // On a fresh install, the summaries show the defaults for language, theme, file type and
        // audio source, and the shake switch is off.
        assertEquals("System default", summary(general, "language_change"));
        assertEquals("Light", summary(general, "app-theme"));
        PreferenceFragmentCompat recording = page(1);
        assertTrue(recording instanceof RecordingSettingsFragment);
        assertEquals("WAV", summary(recording, "file_type"));
        assertEquals("Mic", summary(recording, "audio_source"));
        PreferenceFragmentCompat shake = page(2);
        assertTrue(shake instanceof ShakeSettingsFragment);
        assertFalse(((TwoStatePreference) shake.findPreference("shake_enable")).isChecked());
        assertNotNull(shake.findPreference("get_auto_call_recorder_pro"));
    }

    @Test
    public void chosenFileTypeAndAudioSourceShowAndReachTheNextRecording() throws Exception {
        // Marks external storage as mounted before the recorder is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSettings();
        PreferenceFragmentCompat recording = page(1);

        choose(recording, "file_type", "AMR");
        choose(recording, "audio_source", "Voice Communication");

        assertEquals("AMR", summary(recording, "file_type"));
        assertEquals("Voice Communication", summary(recording, "audio_source"));
        // A recorder built after the choices must pick them up, with no step beyond storing the
        // preferences.
        AudioRecorder recorder = new AudioRecorder(context, new RecordingDatabase(context), "555", 0);
        recorder.startRecording(0);
        // Recording starts on another thread, so the `MediaRecorder` is found by polling rather
        // than read right away.
        ShadowMediaRecorder started = shadowOf(startedMediaRecorder(recorder));
        recorder.stopRecording();
        // The file name ends with the number and the `amr` extension, so the file type reached the
        // recorder as well.
        assertTrue(recorder.filePath, recorder.filePath.endsWith("_IN_555.amr"));
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, started.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, started.getOutputFormat());
    }

    @Test
    public void recommendedSourceAndFormatAreMarkedWhenBothAreForced() {
        // Both forced recommendations are set before the screen opens, so both lists are built
        // with their recommended entries marked.
        SettingsKeys.setIntPref(context, "force-voicecall-recommended-audio-source", MediaRecorder.AudioSource.VOICE_CALL);
        SettingsKeys.setIntPref(context, "force-voicecall-recommended-audio-format", 1);
        openSettings();
        PreferenceFragmentCompat recording = page(1);

        CharSequence[] sources = ((ListPreference) recording.findPreference("audio_source")).getEntries();
        CharSequence[] types = ((ListPreference) recording.findPreference("file_type")).getEntries();

        // The source entry gets its mark after a line break, and the type entry gets it with no
        // separator; unmarked entries such as Mic and WAV keep their plain names.
        assertEquals("Voice Call\n(recommended)", sources[3].toString());
        assertEquals("Mic", sources[0].toString());
        assertEquals("AMR(recommended)", types[1].toString());
        assertEquals("WAV", types[2].toString());
    }

    @Test
    public void voiceCallAfterAFailedTestAsksFirstAndCancelKeepsTheOldSource() {
        // A failed earlier test (voice call disabled, test done) is the state in which choosing
        // Voice Call must ask first.
        SettingsKeys.setBoolPref(context, "audio-source-voice-call-enabled", false);
        SettingsKeys.setBoolPref(context, "audio-source-voice-call-test-done", true);
        openSettings();
        PreferenceFragmentCompat recording = page(1);

        choose(recording, "audio_source", "Voice Call");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voice call did not work on this device before. Try it again?", shadowOf(warning).getMessage().toString());
        press(warning, AlertDialog.BUTTON_NEGATIVE);

        // Cancel keeps the stored source at "1", shown as Mic, and leaves the test-done flag set.
        assertEquals("1", prefs.getString("audio_source", ""));
        assertEquals("Mic", summary(recording, "audio_source"));
        assertTrue(prefs.getBoolean("audio-source-voice-call-test-done", false));

        choose(recording, "audio_source", "Voice Call");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // OK stores "4", shown as Voice Call, and clears the test-done flag.
        assertEquals("4", prefs.getString("audio_source", ""));
        assertEquals("Voice Call", summary(recording, "audio_source"));
        assertFalse(prefs.getBoolean("audio-source-voice-call-test-done", true));
    }

    @Test
    public void turningOffTheBluetoothPauseAsksFirstAndTurningItOnDoesNot() {
        openSettings();
        PreferenceFragmentCompat recording = page(1);
        TwoStatePreference disableBt = (TwoStatePreference) recording.findPreference("disable_bt");

        // `disable_bt` starts checked, so this first click asks before turning it off.
        disableBt.performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calls on a Bluetooth headset will be recorded. Continue?", shadowOf(warning).getMessage().toString());
        press(warning, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(disableBt.isChecked());
        assertTrue(prefs.getBoolean("disable_bt", false));

        disableBt.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(disableBt.isChecked());
        assertFalse(prefs.getBoolean("disable_bt", true));

        // The latest dialog is captured so the next assertion can show that turning the switch
        // back on shows no new one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        disableBt.performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("disable_bt", false));
    }

    @Test
    public void speakerSwitchSendsTheSpeakerBroadcastAndBoostSwitchReachesTheCachedSetting() {
        List<String> received = new ArrayList<>();
        // The receiver is registered before any click, so it can count how many SPEAKER broadcasts
        // the switch sends through `LocalBroadcastManager`.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("solsalia.callrecorder.custom.intent.SPEAKER"));
        // The boost is on by default, so a single click must turn the cached value off.
        assertTrue(SettingsKeys.isBoostVolume(context));
        openSettings();
        PreferenceFragmentCompat recording = page(1);

        recording.findPreference("auto_speaker").performClick();
        recording.findPreference("boostvolume").performClick();
        // Runs the posted work, including delivery of the local broadcast, before counting.
        ShadowLooper.idleMainLooper();

        // Exactly one SPEAKER broadcast is expected, and `auto_speaker` is stored as false after a
        // single click.
        assertEquals(1, received.size());
        assertFalse(prefs.getBoolean("auto_speaker", true));
        assertFalse(SettingsKeys.isBoostVolume(context));
    }

    @Test
    public void delayDialogStoresTheMovedDelayAndResetRestoresTheDefaults() {
        openSettings();
        PreferenceFragmentCompat recording = page(1);

        recording.findPreference("delayed_recording").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar incoming = (SeekBar) dialog.findViewById(R.id.seekBar1);
        SeekBar outgoing = (SeekBar) dialog.findViewById(R.id.seekBar2);
        // Default positions are 1 for incoming and 2 for outgoing; each bar step is 500 ms, so 1
        // shows "0.5 sec".
        assertEquals(1, incoming.getProgress());
        assertEquals(2, outgoing.getProgress());
        assertEquals("0.5 sec", text(dialog, R.id.textSec1));

        // Steps of 500 ms: 3 stores 1500 and 6 stores 3000, and the label follows as "1.5 sec".
        drag(incoming, 3);
        drag(outgoing, 6);
        assertEquals(1500, prefs.getInt("delay_call_in", 0));
        assertEquals(3000, prefs.getInt("delay_call_out", 0));
        assertEquals("1.5 sec", text(dialog, R.id.textSec1));

        // The negative button resets both delays to their defaults (500 and 1000 ms) without
        // closing the dialog, and the bars and labels follow.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(500, prefs.getInt("delay_call_in", 0));
        assertEquals(1000, prefs.getInt("delay_call_out", 0));
        assertEquals(1, incoming.getProgress());
        assertEquals("1.0 sec", text(dialog, R.id.textSec2));
        // Dragging back to the default position still stores 500, so a drag to an unchanged value
        // is saved too.
        drag(incoming, 1);
        assertEquals(500, prefs.getInt("delay_call_in", 0));
    }

    @Test
    public void shakeScreenFollowsTheSwitchStoresTheSensitivityAndLinksToTheStore() {
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat shake = page(2);
        Preference sensitivity = shake.findPreference("shake_sensitivity");

        // Turning the switch on enables the sensitivity entry, which is disabled while shake is
        // off.
        shake.findPreference("shake_enable").performClick();
        assertTrue(sensitivity.isEnabled());
        sensitivity.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view has the bar as its first child, because no id is used to find it.
        SeekBar bar = (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(54, bar.getProgress());
        // Dragging to the current position 54 stores `SettingsKeys.shakeThreshold`, and position
        // 100 stores 3.
        drag(bar, 54);
        assertEquals(SettingsKeys.shakeThreshold, prefs.getInt("shake_value", 0));
        drag(bar, 100);
        assertEquals(3, prefs.getInt("shake_value", 0));
        shake.findPreference("shake_enable").performClick();
        assertFalse(sensitivity.isEnabled());
        assertFalse(prefs.getBoolean("shake_enable", true));

        shake.findPreference("get_auto_call_recorder_pro").performClick();
        // Accepting the pro dialog must start a view intent for the store page of the pro package.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.obvibex.callrecorderpro"), store.getData());
    }

    @Test
    public void chosenLanguageIsStoredAppliedAndShownOnTheGeneralScreen() {
        chooseLanguage("Deutsch");

        // The choice must be stored, set as the default locale and applied to the resources
        // configuration.
        assertEquals("de", prefs.getString("language_selected", ""));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", context.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Deutsch", summary(page(0), "language_change"));

        // a code with a region is shown by its language
        chooseLanguage("português (Brasil)");
        // A code with a region is stored in full as "pt_BR", but the summary shows only the
        // language name.
        assertEquals("pt_BR", prefs.getString("language_selected", ""));
        assertEquals("português", summary(page(0), "language_change"));

        chooseLanguage("System default");

        // System default stores an empty string, and the locale returns to English, the language
        // the test setup runs in.
        assertEquals("", prefs.getString("language_selected", "x"));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("System default", summary(page(0), "language_change"));
    }

    @Test
    public void chosenThemeAppliesToTheScreensOpenedAfter() {
        openSettings();
        PreferenceFragmentCompat general = page(0);

        choose(general, "app-theme", "Dark");
        assertEquals("Dark", summary(general, "app-theme"));
        // The settings activity goes through stop and restart, because the theme is expected to
        // apply to screens shown after the choice.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();

        // The same toolbar colour is expected both on the restarted settings screen and on a
        // recordings list built afterwards.
        assertEquals(0xFF37474F, toolbarColor(controller.get()));
        assertEquals(0xFF37474F, toolbarColor(Robolectric.buildActivity(RecordingsActivity.class).setup().get()));
    }

    /** Starts the app's recordings list and opens the settings from its menu */
    private SettingsActivity openSettings() {
        Activity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // `clickMenuItem` returns true only when the activity handled the item.
        assertTrue(shadowOf(recordings).clickMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(recordings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the captured intent and its controller is kept for `page` and
        // the lifecycle calls.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Selects the tab and returns its settings screen */
    private PreferenceFragmentCompat page(int index) {
        SettingsActivity settings = controller.get();
        ((TabLayout) settings.findViewById(R.id.settings_tabs)).getTabAt(index).select();
        // Selecting a tab may create its page through the pager, so the looper is drained before
        // the lookup.
        ShadowLooper.idleMainLooper();
        // Fragments added by `FragmentPagerAdapter` are tagged with the pager id and the position,
        // so this tag finds the page at `index`.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.settings_pager + ":" + index);
    }

    /** Opens the list preference's dialog and picks the entry */
    private static void choose(PreferenceFragmentCompat screen, String key, String entry) {
        screen.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        // The preference's dialog is shown as a fragment under this tag in the screen's fragment
        // manager.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView list = ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed text, recommendation marks included.
            if (items.getItem(i).toString().equals(entry)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing entry fails the test and names the key, instead of passing silently.
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    /** From the general screen to the language list and back, picking the language there */
    private void chooseLanguage(String name) {
        // Opens the settings only the first time, so later calls in one test reuse the same
        // controller.
        if (controller == null)
            openSettings();
        page(0).findPreference("language_change").performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LanguageSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings is paused and stopped as it would be when the language screen covers it.
        controller.pause().stop();
        LanguageSettingsActivity languages = Robolectric.buildActivity(LanguageSettingsActivity.class, intent).setup().get();
        ListView list = (ListView) languages.findViewById(R.id.language_list);
        // Every matching row is clicked, with no early exit; picking a row must finish the
        // language screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(name))
                list.performItemClick(null, i, i);
        }
        assertTrue(languages.isFinishing());
        // Restarting settings lets it show the new language summary and the applied locale.
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    private static CharSequence summary(PreferenceFragmentCompat screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    /**
     * The looper is drained after the click so posted work from the button handler runs before the
     * test checks.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger moving the bar to the progress */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking surround `setProgress` as a finger would; the stop callback runs
        // even when `setProgress` leaves the value unchanged.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int toolbarColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    /** The MediaRecorder the recording thread has started */
    private static MediaRecorder startedMediaRecorder(AudioRecorder recorder) throws InterruptedException {
        // Polls for up to 5 s, every 10 ms, because the recording thread creates and starts the
        // recorder asynchronously.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Reads the private `activeRecorder` field, then its `recorder` field; either can
            // still be null early in the start.
            Object factory = ReflectionHelpers.getField(recorder, "activeRecorder");
            MediaRecorder mediaRecorder = factory == null ? null : ReflectionHelpers.getField(factory, "recorder");
            // A recorder counts only once its shadow reports the recording state, so one that is
            // merely created is skipped.
            if (mediaRecorder != null && shadowOf(mediaRecorder).getState() == ShadowMediaRecorder.STATE_RECORDING)
                return mediaRecorder;
            Thread.sleep(10);
        }
        // Fails the test if no recorder reached the recording state within 5 s.
        throw new AssertionError("no MediaRecorder started");
    }
}
