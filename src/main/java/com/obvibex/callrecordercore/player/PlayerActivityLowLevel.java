package com.obvibex.callrecordercore.player;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Player activity that lets the user raise the playback loudness above the
 * maximum stream volume.
 */
public class PlayerActivityLowLevel extends PlayerActivity implements View.OnTouchListener,
		LoudnessDialogFragment.LoudnessListener, LoudnessWarningDialogFragment.WarningListener {
	/**
	 * Static, so the level and the mode are shared by the whole class; onCreate resets both to 0
	 * and false. A level of 0 means no extra loudness on top of the stream volume.
	 */
	public static int loudnessLevel = 0;
	public static boolean lowLevelMode = false;

	/**
	 * compareAndSet on these flags stops a second copy of a dialog from opening. The flag stays
	 * set until that dialog's onPause callback clears it.
	 */
	private AtomicBoolean lowLevelDialogShowing = null;
	private AtomicBoolean warningDialogShowing = null;
	private LoudnessDialogFragment loudnessDialog = null;
	private LoudnessWarningDialogFragment warningDialog = null;

	private IntentFilter aclConnectedFilter = null;
	private IntentFilter aclDisconnectedFilter = null;
	private IntentFilter a2dpStateFilter = null;
	private HeadsetReceiver headsetReceiver = null;
	private Menu optionsMenu = null;

	private IntentFilter headsetPlugFilter = null;
	private boolean headsetPlugged = false;

	private AudioManager audioManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lowLevelDialogShowing = new AtomicBoolean(false);
		warningDialogShowing = new AtomicBoolean(false);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		headsetReceiver = new HeadsetReceiver();
		headsetPlugFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		aclConnectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		aclDisconnectedFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		a2dpStateFilter = new IntentFilter(
				android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

		resetLoudness();
		lowLevelMode = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so output changes are tracked only while
		// the activity is in front. All filters share one receiver, so a single unregisterReceiver
		// removes every registration. ACTION_HEADSET_PLUG is sticky, so registering delivers the
		// current plug state right away.
		registerReceiver(headsetReceiver, headsetPlugFilter);
		// The A2DP connection-state broadcast does not exist before HONEYCOMB, so ACL link events
		// stand in for it there.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			registerReceiver(headsetReceiver, aclConnectedFilter);
			registerReceiver(headsetReceiver, aclDisconnectedFilter);
		} else {
			registerReceiver(headsetReceiver, a2dpStateFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(headsetReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		MenuItem item = null;
		// Item id 3 must match the id that setLoudnessMenuVisible looks up with findItem(3).
		item = menu.add(Menu.NONE, 3, Menu.NONE, context.getString(R.string.loudness_level));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
		// Extra loudness is offered only on the speaker path. The item is hidden while a wired
		// headset or bluetooth audio is active.
		if (isHeadsetPlugged() || isBluetoothAudioOn()) {
			setLoudnessMenuVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			// The loudness item is matched by its title string, not by id 3, so both must stay in
			// step.
			String title = (item != null) ? item.getTitle().toString() : "";
			if (title.equals(context.getString(R.string.loudness_level))) {
				// The boost is meant to sit on top of the maximum stream volume, so the volume is
				// raised to max first.
				if (!isVolumeMax()) {
					setVolumeMax();
				}
				showLoudnessDialog(false);
			}
		}
		return handled;
	}

	@Override
	protected void applyLoudness() {
		// Any boost is dropped once the stream volume is below max, and the player then gets 0.
		if (!isVolumeMax() && loudnessLevel > 0) {
			loudnessLevel = 0;
		}
		if (player != null && player.isPrepared()) {
			player.setLoudness(loudnessLevel);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		super.onCompletion(mp);
		dismissDialogs();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Volume keys are intercepted only while playing; otherwise they get the default handling.
		if (player != null && (player == null || player.isPlaying())) {
			int code = event.getKeyCode();

			// Below max, volume up changes the system volume as usual and clears the boost. At max
			// it opens the warning or the loudness dialog instead.
			if (code == KeyEvent.KEYCODE_VOLUME_UP) {
				if (!isVolumeMax()) {
					loudnessLevel = 0;
					return super.dispatchKeyEvent(event);
				}
				result = showLoudnessDialog(true);
			} else if (code == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Volume down lowers the boost first. It reaches the system volume only when the
				// boost is 0 or the volume is below max.
				if (loudnessLevel > 0 && isVolumeMax()) {
					result = showLoudnessDialog(true);
				} else {
					loudnessLevel = 0;
					return super.dispatchKeyEvent(event);
				}
			}
		}
		if (!result) {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	private boolean showLoudnessDialog(boolean autoHide) {
		if (!((loudnessDialog != null && loudnessDialog.isVisible())
				|| isHeadsetPlugged() || isBluetoothAudioOn())) {
			// Check if loudness was allready enabled.
			// If yes show directly seekbar dialog.
			if (lowLevelMode) {
				return showLowLevelDialog(autoHide);
			}
			// If not show warning
			return showWarningDialog(autoHide);
		}
		// No dialog while the loudness dialog is visible or headset or
		// bluetooth audio is on
		return false;
	}

	/**
	 * Called from the loudness dialog's onPause, so the showing flag is cleared however the dialog
	 * was closed.
	 */
	@Override
	public void onLoudnessChanged(int level) {
		loudnessLevel = level;
		lowLevelDialogShowing.set(false);
	}

	@Override
	public void onWarningResult(boolean result, boolean autoHide) {
		// Called from the warning dialog's onPause. Any answer other than OK leaves low level mode
		// off; OK opens the seekbar dialog.
		lowLevelMode = result;
		warningDialogShowing.set(false);
		if (result) {
			showLowLevelDialog(autoHide);
		}
	}

	private boolean showWarningDialog(boolean autoHide) {
		// While the warning is already up, another call opens nothing but still reports true, so
		// the key counts as handled.
		if (warningDialogShowing.compareAndSet(false, true)) {
			try {
				warningDialog = LoudnessWarningDialogFragment
						.newInstance(autoHide);
				warningDialog.setListener(player);
				FragmentManager fm = getSupportFragmentManager();
				warningDialog.show(fm, "");
			} catch (Exception exc) {
				warningDialogShowing.set(false);
				return false;
			}
		}
		return true;
	}

	private boolean showLowLevelDialog(boolean autoHide) {
		boolean result = false;
		// Returns false and shows nothing unless the warning was confirmed.
		if (lowLevelMode) {
			result = true;
			if (lowLevelDialogShowing.compareAndSet(false, true)) {
				try {
					loudnessDialog = LoudnessDialogFragment.newInstance(
							loudnessLevel, autoHide);
					loudnessDialog.setListener(player);
					FragmentManager fm = getSupportFragmentManager();
					loudnessDialog.show(fm, "");
				} catch (Exception exc) {
					lowLevelDialogShowing.set(false);
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Check if wired headset is connected to phone.
	 * 
	 * @return true if plugged.
	 */
	private boolean isHeadsetPlugged() {
		return headsetPlugged;
	}

	/**
	 * Check if bluetooth audio is on.
	 * 
	 * @return true if bluetooth audio is on
	 */
	private boolean isBluetoothAudioOn() {
		boolean result = false;
		// Without an AudioManager, bluetooth audio is treated as off.
		if (audioManager != null) {
			result = audioManager.isBluetoothA2dpOn()
					| audioManager.isBluetoothScoOn();
		}
		return result;
	}

	/**
	 * Check if current output volume is max. Volume is checked only for
	 * STREAM_MUSIC level.
	 * 
	 * @return true if volume is max
	 */
	private boolean isVolumeMax() {
		// Without an AudioManager, the volume counts as max.
		boolean result = true;
		if (audioManager != null) {
			int current = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			result = max <= current;
		}
		return result;
	}

	/**
	 * Set max volume for STREAM_MUSIC level. Used only when loudness menu is
	 * pressed.
	 */
	private void setVolumeMax() {
		if (audioManager != null) {
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Flags 0 set the volume without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		}
	}

	/**
	 * Reset loudness. Used when a headset is plugged in, a bluetooth
	 * connection comes up or the volume drops below max.
	 * 
	 * @param showMenuItem
	 *            whether the loudness menu item is visible afterwards.
	 */
	public void reloadLoudness(boolean showMenuItem) {
		dismissDialogs();
		// The loudness dialog reports its level from onPause, so it is closed before the reset.
		getSupportFragmentManager().executePendingTransactions();
		resetLoudness();
		setLoudnessMenuVisible(showMenuItem);
	}

	/**
	 * Show loudness menu item if losing A2DP connection or unplugged headset.
	 * Item is shown only if headset is not plugged.
	 */
	private void showLoudnessMenuItem() {
		setLoudnessMenuVisible(true);
	}

	/**
	 * Dismiss the loudness dialog and, unless low level mode is on, the
	 * warning dialog.
	 */
	private synchronized void dismissDialogs() {
		// The isAdded check skips a dialog that was never shown or is already removed.
		if (loudnessDialog != null && loudnessDialog.isAdded()) {
			loudnessDialog.dismiss();
		}
		if (!lowLevelMode && warningDialog != null && warningDialog.isAdded()) {
			warningDialog.dismiss();
		}
	}

	/**
	 * Shows or hides loudness menu item.
	 * 
	 * @param show
	 *            if true loudness menu item is visible.
	 */
	private void setLoudnessMenuVisible(boolean show) {
		if (optionsMenu != null) {
			// Does nothing until onCreateOptionsMenu has stored the menu.
			optionsMenu.findItem(3).setVisible(show);
		}
	}

	/**
	 * Reset loudness level and apply it to the player.
	 */
	protected void resetLoudness() {
		loudnessLevel = 0;
		if (player != null && player.isPrepared()) {
			player.setLoudness(loudnessLevel);
		}
	}

	/**
	 * One receiver serves the wired headset and bluetooth. Connecting either output resets the
	 * boost and hides the item. Disconnecting shows the item again only if the other output is
	 * also off.
	 */
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				Logger.debug("PlayerActivityLowLevel",
						"ACTION_CONNECTION_STATE_CHANGED");
				// -1 for a missing extra falls through to the default case.
				int state = intent.getIntExtra(
						android.bluetooth.BluetoothA2dp.EXTRA_STATE, -1);
				switch (state) {
				case BluetoothA2dp.STATE_CONNECTED:
					reloadLoudness(false);
					break;
				case BluetoothA2dp.STATE_DISCONNECTED:
					if (!isHeadsetPlugged()) {
						showLoudnessMenuItem();
					}
					break;
				default:
					break;
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				reloadLoudness(false);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				if (!isHeadsetPlugged()) {
					showLoudnessMenuItem();
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// The "state" extra is 0 when unplugged and 1 when plugged; other values are
				// ignored. headsetPlugged is written only here.
				switch (intent.getIntExtra("state", -1)) {
				case 0:
					headsetPlugged = false;
					if (!isBluetoothAudioOn()) {
						showLoudnessMenuItem();
					}
					break;
				case 1:
					headsetPlugged = true;
					reloadLoudness(false);
					break;
				default:
					break;
				}
			}
		}
	}
}
