/*
 * Shows a dialog with a seek bar running from 0 to 40 that sets the player's extra loudness,
 * starting from the level and auto-hide flag given to newInstance. While the dialog is resumed it
 * takes volume key presses. Each press moves the level one step and, with auto-hide on, restarts a
 * 3000 ms timer that removes the fragment from a Timer thread. The seek bar listener passes each
 * new value to the PlayerControl given by setListener, but only once that player reports prepared.
 * onPause stores the level under "low-level-recording-gain-decibels" and reports it to the host
 * activity, which must implement LoudnessListener.
 */
package com.obvibex.callrecordercore.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.solsalia.audio.player.PlayerControl;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.SettingsKeys;

import java.util.Timer;
import java.util.TimerTask;

public class LoudnessDialogFragment extends DialogFragment implements
		View.OnKeyListener {
	/**
	 * Both the seek bar maximum and the upper limit in increaseLoudness, so the level has 41
	 * positions, 0 to 40.
	 */
	private final int maxLoudness = 40;
	private final int autoHideDelayMs = 3000;

	private PlayerControl listener = null;
	private View rootView = null;
	private final int seekBarId = R.id.seekBarLoudness;
	private int loudness = 0;
	private boolean autoHide = true;
	private SeekBar seekBar = null;
	private Timer hideTimer = null;
	private VolumeObserver volumeObserver = null;

	public static LoudnessDialogFragment newInstance(int loudness,
			boolean autoHide) {
		LoudnessDialogFragment f = new LoudnessDialogFragment();

		// Pass loudness and auto-hide flag as arguments.
		Bundle args = new Bundle();
		args.putInt("loudness", loudness);
		args.putBoolean("dialog-auto-hide", autoHide);
		f.setArguments(args);

		return f;
	}

	public LoudnessDialogFragment() {
		super();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume, so each resume and pause pair registers
		// exactly one observer.
		if (volumeObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					volumeObserver);
		}
		SettingsKeys.setIntPref(getActivity(),
				"low-level-recording-gain-decibels", loudness);
		((LoudnessListener) getActivity()).onLoudnessChanged(loudness);
	}

	@Override
	public void onResume() {
		super.onResume();
		volumeObserver = new VolumeObserver(getActivity(), new Handler());
		if (volumeObserver != null) {
			getActivity().getContentResolver().registerContentObserver(
					Settings.System.CONTENT_URI, true, volumeObserver);
		}
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// A press sends a down and an up event; only the down event counts, so a press is
				// one step.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return true;
				}
				// With no player, or a stopped one, the dialog is dismissed but the key is still
				// applied below and consumed.
				if ((listener == null) || !listener.isPlaying()) {
					dialog.dismiss();
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					increaseLoudness();
					// setProgress fires onProgressChanged when the value changes, and that
					// callback forwards the new level to the player.
					seekBar.setProgress(loudness);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					decreaseLoudness();
					seekBar.setProgress(loudness);
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}

		});
	}

	/**
	 * At 40 an up press changes nothing and does not extend the hide timer.
	 */
	private synchronized void increaseLoudness() {
		if (loudness < maxLoudness) {
			scheduleAutoHide();
			loudness++;
		}
	}

	/**
	 * A down press at 0 closes the dialog at once; for example, level 1 goes to 0 and stays open,
	 * and the next down press removes it.
	 */
	private synchronized void decreaseLoudness() {
		if (loudness <= 0) {
			getFragmentManager().beginTransaction().remove(this).commit();
		} else {
			loudness--;
			scheduleAutoHide();
		}
	}

	public void setListener(PlayerControl player) {
		this.listener = player;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Starting the timer here means a dialog nobody touches also hides after 3000 ms.
		scheduleAutoHide();
		return dialog;
	}
	
	private void scheduleAutoHide() {
		if (autoHide) {
			// Cancelling the previous timer makes only the latest step's delay count. The removal
			// is committed from the Timer thread, also when the activity has saved its state.
			if (hideTimer != null) {
				hideTimer.cancel();
			}
			hideTimer = new Timer();

			hideTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					FragmentManager fm = getFragmentManager();
					if (fm != null) {
						fm.beginTransaction().remove(
								LoudnessDialogFragment.this).commitAllowingStateLoss();
					}
				}
			}, autoHideDelayMs);
		}
	}

	@Override
	public void onDestroy() {
		// A pending auto-hide goes with the dialog, and its timer thread ends.
		if (hideTimer != null) {
			hideTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read without a null check, so the fragment must be built through
		// newInstance.
		loudness = getArguments().getInt("loudness");
		autoHide = getArguments().getBoolean("dialog-auto-hide");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.loudness_player_seekbar,
				container);

		seekBar = ((SeekBar) rootView.findViewById(R.id.seekBarLoudness));
		seekBar.setMax(maxLoudness);
		updateSeekBar(loudness);

		return rootView;
	}

	public void updateSeekBar(int value) {
		// The bar is looked up from rootView, so this only works after onCreateView has inflated
		// it.
		SeekBar seekBar = (SeekBar) rootView.findViewById(seekBarId);
		seekBar.setProgress(value);
		// The player is captured when the bar is set up, so setListener must be called before the
		// dialog is shown.
		final PlayerControl control = listener;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressValue = 0;

			@Override
			public void onProgressChanged(SeekBar seekbar, int value,
					boolean fromuser) {
				progressValue = value;
				// loudness follows the bar only while the player is prepared; otherwise onPause
				// reports the last value accepted.
				if (control != null && listener.isPrepared()) {
					control.setLoudness(value);
					loudness = value;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}
		});
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes nothing at view level; keys are handled by the dialog key listener installed in
		// onResume.
		return false;
	}

	public interface LoudnessListener {
		public void onLoudnessChanged(int level);
	}
}
