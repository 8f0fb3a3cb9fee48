/*
 * Watches the content it is registered on (system settings, in the loudness dialogs). Whenever the
 * music stream volume is below its maximum, it makes the owning PlayerActivityLowLevel reset
 * loudness with the menu item shown. The context must be that activity, or the cast fails.
 */
package com.obvibex.callrecordercore.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {

	private AudioManager audioManager = null;
	private Object lock = null;
	private Context context = null;

	public VolumeObserver(Context c, Handler handler) {
		super(handler);
		this.context = c;
		audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		lock = new Object();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		synchronized (lock) {
			int current = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			int max = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// For example, max 15 and current 14 trigger a reset, while 15 of 15 leaves the
			// loudness unchanged.
			if (max > current)
				((PlayerActivityLowLevel) context).reloadLoudness(true);
		}
	}
}
