/*
 * Drives the call-recording player through the real screens under Robolectric, the way a user
 * reaches it. `setUp` stores one recording row and its file and registers fake media info for that
 * path. `open` then clicks that row in `RecordingsActivity` and builds `PlayerActivityLowLevel`
 * from the intent the click starts. The helpers press its buttons, keys and toolbar item, walk its
 * fragments for the loudness dialogs, and read the boost gain by reflection. The tests cover
 * playback, a file that fails to open, saving a comment, the photo page, and the loudness boost
 * with what resets it.
 */
package com.obvibex.callrecordercore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.FakeContacts;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.RecordingsActivity;
import com.obvibex.callrecordercore.cloud.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The player as a user meets it: a recording clicked in the list, played and paused, its comment, and the
 * loudness boost above the maximum volume with what resets it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Application context shared by the helpers, broadcasts and started-service checks.
     */
    private Application app;
    /**
     * Used by the tests to move the music stream volume to its maximum or below it.
     */
    private AudioManager audio;
    /**
     * Row id returned by `insertRecord`, used to read and set that recording's sync status.
     */
    private int id;
    /**
     * Absolute path of the recording file; it is also the data source key for the registered media
     * info and exception.
     */
    private String path;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        FakeContacts.install();
        // A recording as AudioRecorder stores it: the row with its absolute path, and the file.
        path = AppUtils.recordingsDir + "/2026-12-18/call_12-00-00_IN_555.wav";
        FakeContacts.add("Ann", "555");
        RecordingDatabase db = new RecordingDatabase(app);
        db.open();
        // Only this row is inserted, so it is at position 0 when `open` clicks the list.
        id = db.insertRecord("", path, "555", 0, "Ann");
        db.close();
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The content is 100 zero bytes; only the file's presence matters here, because the
            // shadowed player takes the duration from the media info below.
            out.write(new byte[100]);
        }
        // Registers a 5000 ms duration with no preparation delay for this path, so idling the
        // looper 5000 ms plays the recording to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Clicks the recording in the list and starts the player from the intent the click fires. */
    private ActivityController<PlayerActivityLowLevel> open() {
        RecordingsActivity list = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        // Drains posted work so the list has its row before the click.
        ShadowLooper.idleMainLooper();
        ListView rows = list.findViewById(android.R.id.list);
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Confirms that the click, not the test, chooses the player activity.
        assertEquals(PlayerActivityLowLevel.class.getName(), intent.getComponent().getClassName());
        // The player is built from the captured intent, so it sees whatever extras the list put on
        // it.
        ActivityController<PlayerActivityLowLevel> player = Robolectric.buildActivity(PlayerActivityLowLevel.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static void clickPlay(PlayerActivityLowLevel player) {
        player.findViewById(R.id.imageButtonPlayPause).performClick();
    }

    /**
     * Triggers the toolbar item with id 3, which the tests treat as the boost entry because it
     * opens the loudness warning and its visibility is checked.
     */
    private static void clickMenuItem(PlayerActivityLowLevel player) {
        Toolbar toolbar = player.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(3, 0);
        ShadowLooper.idleMainLooper();
    }

    /** A press of a key on the activity or a dialog: its down and its up event. */
    private static void press(Window.Callback target, int code) {
        // Sends both a down and an up event so any handler acting on either sees a complete press;
        // the looper is then drained to run posted work.
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Fragment> T fragment(PlayerActivityLowLevel player, Class<T> type) {
        // Returns the first attached fragment of the type, or null when none is attached; the
        // tests use null to check that a dialog was closed.
        for (Fragment f : player.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        return null;
    }

    /** OK in the warning; returns the boost dialog's bar that follows. */
    private static SeekBar confirmWarning(PlayerActivityLowLevel player) {
        AlertDialog warning = (AlertDialog) fragment(player, LoudnessWarningDialogFragment.class).getDialog();
        // Accepting the warning is the only path to the boost dialog, whose bar is returned for
        // the caller to move.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return fragment(player, LoudnessDialogFragment.class).getDialog().findViewById(R.id.seekBarLoudness);
    }

    /** The menu item, OK in the warning, then the boost dialog's bar moved to level. */
    private static void boost(PlayerActivityLowLevel player, int level) {
        clickMenuItem(player);
        confirmWarning(player).setProgress(level);
    }

    /** The gain on the player's output, in millibels. */
    private static float gain(PlayerActivityLowLevel player) {
        // Reads the private `enhancer` field of the activity's player by reflection and returns
        // its target gain.
        return ReflectionHelpers.<LoudnessEnhancer>getField(player.player, "enhancer").getTargetGain();
    }

    private static boolean menuItemVisible(PlayerActivityLowLevel player) {
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(3).isVisible();
    }

    @Test
    public void playsAndPausesTheRecordingAndClosesTheDialogsAtItsEnd() {
        PlayerActivityLowLevel player = open().get();
        clickPlay(player);
        assertTrue(player.player.isPlaying());
        clickPlay(player);
        assertFalse(player.player.isPlaying());

        // Playback is started again so the warning is open while the recording reaches its end.
        clickPlay(player);
        clickMenuItem(player);
        assertNotNull(fragment(player, LoudnessWarningDialogFragment.class));
        // Advancing 5000 ms, the registered duration, completes playback; the player must stop and
        // close the open warning.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertFalse(player.player.isPlaying());
        assertNull(fragment(player, LoudnessWarningDialogFragment.class));
    }

    @Test
    public void aRecordingThatCannotBeOpenedSaysSoAndDoesNotPlay() {
        // Makes opening this data source throw, so the player must show its cannot-open toast and
        // ignore play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("broken file"));
        PlayerActivityLowLevel player = open().get();
        assertEquals(app.getString(R.string.player_cannot_open), ShadowToast.getTextOfLatestToast());
        clickPlay(player);
        assertFalse(player.player.isPlaying());
    }

    @Test
    public void commentTypedInThePlayerIsSavedOnLeavingAndMarkedForTheCloud() {
        RecordingDatabase db = new RecordingDatabase(app);
        // The status is set beforehand, so the later value of 5 shows that leaving the player
        // changed it.
        db.setSyncStatus(id, 2);
        // A value under `dropbox_auth_key` is stored because the test expects a `SyncService`
        // start when the player is left.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dropbox_auth_key", "token").commit();
        ActivityController<PlayerActivityLowLevel> player = open();
        ((EditText) player.get().findViewById(R.id.editTextCommentSubjectFragment)).setText("Call back");
        ((EditText) player.get().findViewById(R.id.editTextCommentBodyFragment)).setText("About the offer");
        // Clears earlier service starts so that the next started service is one launched during
        // teardown.
        shadowOf(app).clearStartedServices();
        // The whole leave sequence runs, because the comment is expected to be saved and the sync
        // queued by the time `destroy` returns.
        player.pause().stop().destroy();

        assertEquals(5, db.getSyncStatus(id));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(2, sync.getIntExtra("action", 0));
        // A fresh player opened from the list must show the stored subject and body, so the
        // comment came from storage, not from the old views.
        PlayerActivityLowLevel again = open().get();
        assertEquals("Call back", ((EditText) again.findViewById(R.id.editTextCommentSubjectFragment)).getText().toString());
        assertEquals("About the offer", ((EditText) again.findViewById(R.id.editTextCommentBodyFragment)).getText().toString());
    }

    @Test
    public void withoutProFeaturesThePhotoPageShowsTheAdsPanelAndTouchingACommentPauses() {
        PlayerActivityLowLevel player = open().get();
        ViewGroup photoPage = (ViewGroup) fragment(player, PlayerPhotoFragment.class).getView();
        // The first child of the photo page must be the ads panel, identified by its text.
        assertEquals("Ad", ((TextView) photoPage.getChildAt(0)).getText().toString());

        clickPlay(player);
        // A click on the comment field must pause the running playback.
        player.findViewById(R.id.editTextCommentBodyFragment).performClick();
        assertFalse(player.player.isPlaying());
    }

    @Test
    public void withoutProFeaturesAContactsPhotoShowsOnThePhotoPage() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a tiny valid 4 by 4 PNG so the contact photo can be decoded into a drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FakeContacts.photo = png.toByteArray();
        PlayerActivityLowLevel player = open().get();
        ImageView photo = fragment(player, PlayerPhotoFragment.class).getView().findViewById(R.id.imageViewPlayer);
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void warningThenBoostDialogSetThePlayersLoudness() {
        PlayerActivityLowLevel player = open().get();
        boost(player, 20);
        // A bar level of 20 gives 1000 millibels, that is 50 millibels per step (20 × 50).
        assertEquals(1000, gain(player), 0);

        fragment(player, LoudnessDialogFragment.class).dismiss();
        ShadowLooper.idleMainLooper();
        clickPlay(player);
        // The gain is checked again after the dialog closes and playback starts, so closing the
        // dialog and playing do not reset the boost.
        assertEquals(1000, gain(player), 0);
    }

    @Test
    public void volumeKeysWhilePlayingAtMaxVolumeOpenTheWarningThenStepTheBoost() throws Exception {
        ActivityController<PlayerActivityLowLevel> controller = open();
        PlayerActivityLowLevel player = controller.get();
        clickPlay(player);
        press(player, KeyEvent.KEYCODE_VOLUME_UP);
        // At the default volume, volume up acts as a normal key and opens no warning.
        assertNull(fragment(player, LoudnessWarningDialogFragment.class));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        press(player, KeyEvent.KEYCODE_VOLUME_UP);
        SeekBar bar = confirmWarning(player);
        // The key goes to the boost dialog's window; one press moves the bar from 0 to 1, which is
        // 50 millibels.
        press(fragment(player, LoudnessDialogFragment.class).getDialog(), KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, bar.getProgress());
        assertEquals(50, gain(player), 0);

        // Leaving the player before the dialog's 3 s auto-hide: the hide from its timer does not crash the app.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The default handler is swapped so an exception thrown on the auto-hide timer's thread is
        // recorded instead of ending the run; the old handler is restored afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        controller.pause().stop();
        // Waits 3500 ms in real time, longer than the dialog's 3 s auto-hide, with the activity
        // stopped.
        Thread.sleep(3500);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertNull(crash.get());
        controller.destroy();
    }

    @Test
    public void aHeadsetOrBluetoothAudioResetsTheBoostAndHidesTheItem() {
        PlayerActivityLowLevel player = open().get();
        boost(player, 20);
        // A headset plugged in (`state` 1) must close the boost dialog, hide the item and leave no
        // gain on the next playback.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertNull(fragment(player, LoudnessDialogFragment.class));
        assertFalse(menuItemVisible(player));
        clickPlay(player);
        assertEquals(0, gain(player), 0);

        // Unplugging (`state` 0) shows the item again, and a connected Bluetooth A2DP device hides
        // it again.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertTrue(menuItemVisible(player));
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_CONNECTED));
        ShadowLooper.idleMainLooper();
        assertFalse(menuItemVisible(player));
    }

    @Test
    public void aVolumeDropResetsTheBoost() {
        PlayerActivityLowLevel player = open().get();
        boost(player, 20);
        // Drops the volume below maximum, then notifies the volume setting's URI so the player's
        // observer runs.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        ShadowLooper.idleMainLooper();
        assertNull(fragment(player, LoudnessDialogFragment.class));
        assertEquals(0, gain(player), 0);

        // Raising the volume back to maximum does not restore the boost; the gain stays 0 when
        // playback starts.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        clickPlay(player);
        assertEquals(0, gain(player), 0);
    }
}
