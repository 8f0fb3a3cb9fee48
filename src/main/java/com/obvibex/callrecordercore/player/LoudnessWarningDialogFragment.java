/*
 * Shows an alert that warns about raising loudness and records whether the user pressed OK. Only
 * the positive button sets confirmed to true; the negative button, the back key and a key
 * dismissal all leave it false. Each time the dialog pauses, onPause reports confirmed and the
 * auto-hide flag from newInstance to the host activity, which must implement WarningListener.
 * While the dialog is resumed, it registers a VolumeObserver on system settings and handles key
 * presses itself.
 */
package com.obvibex.callrecordercore.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solsalia.audio.player.PlayerControl;
import com.obvibex.callrecorder.R;

public class LoudnessWarningDialogFragment extends DialogFragment{

	private boolean confirmed = false;
	/**
	 * Not used by this dialog's own behaviour; it is only passed back through onWarningResult.
	 */
	private boolean autoHide = true;
	private PlayerControl listener = null;
	private VolumeObserver volumeObserver = null;
	
	public static LoudnessWarningDialogFragment newInstance(boolean autoHide){
		LoudnessWarningDialogFragment f = new LoudnessWarningDialogFragment();

		// Pass the auto-hide flag as an argument.
		Bundle args = new Bundle();
		args.putBoolean("dialog-auto-hide", autoHide);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		volumeObserver = new VolumeObserver(getActivity(), new Handler());
		if (volumeObserver!=null){
			getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
		}
		getDialog().setOnKeyListener(new Dialog.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
			// With a playing player, volume down or back dismisses the dialog and other keys are
			// swallowed. With no player, or a stopped one, any key dismisses it. Returning true
			// keeps volume up from reaching the activity.
			if (listener != null && listener.isPlaying()){
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
					dialog.dismiss();
				}else if (keyCode == KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
				}
			}else{
				dialog.dismiss();
			}
				return true;
			}});
	}

	public void setListener(PlayerControl player) {
		this.listener = player;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		autoHide = getArguments().getBoolean("dialog-auto-hide");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (volumeObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					volumeObserver);
		}
		((WarningListener)getActivity()).onWarningResult(confirmed, autoHide);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.player_loudness_warrning)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								confirmed = true;
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		return builder.create();
	}

	public interface WarningListener {
		public void onWarningResult(boolean result, boolean autoHide);
	}
}
