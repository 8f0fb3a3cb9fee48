package com.solsalia.audio.player;

import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;

import java.io.IOException;

/**
 * Plays one audio file. Extra loudness is real gain on the output: a LoudnessEnhancer on the
 * player's audio session (API 19 and up; below that setLoudness has no effect).
 */
public class PlayerControl {
	/**
	 * Gain of one loudness step in millibels: 0.5 dB, so the 40 steps of the loudness dialog
	 * reach +20 dB.
	 */
	private static final int GAIN_PER_STEP_MB = 50;

	private MediaPlayer mediaPlayer = null;
	private LoudnessEnhancer enhancer = null;
	private boolean prepared = false;

	/**
	 * Opens and prepares the file; the listener is called when playback reaches the end.
	 */
	public void open(String path, MediaPlayer.OnCompletionListener listener) throws IOException {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(listener);
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepare();
		prepared = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			enhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
		}
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	public void play() {
		if (prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * @param level loudness steps above the stream volume, 0 to 40; 0 turns the boost off.
	 */
	public void setLoudness(int level) {
		if (enhancer != null) {
			enhancer.setTargetGain(level * GAIN_PER_STEP_MB);
			enhancer.setEnabled(level > 0);
		}
	}

	public void release() {
		if (enhancer != null) {
			enhancer.release();
			enhancer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
	}
}
