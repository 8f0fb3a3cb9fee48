/*
 * Adapts the app's getter-style settings to the AudioSettings the recorders read: each
 * AudioSettings method forwards to its matching abstract getter, except analyzerId and
 * useLowLevel, which return fixed values.
 */
package com.solsalia.audio.recorder;

/**
 * Recording settings as the app supplies them, mapped onto AudioSettings.
 * Every format is recorded low level, without a spectrum analyzer.
 */
public abstract class RecorderConfig implements AudioSettings {

	public abstract int getSampleRate();
	public abstract int getEncoderSampleRate();
	public abstract int getBitRateKbps();
	public abstract int getAudioSource();
	public abstract int getAudioEncoding();
	public abstract int getChannelConfig();
	public abstract boolean onFileCreated( String path );
	public abstract int getGainDecibels();

	@Override
	public int sampleRate() {
		return getSampleRate();
	}

	@Override
	public int encodedSampleRate() {
		return getEncoderSampleRate();
	}

	@Override
	public int bitrateKbps() {
		return getBitRateKbps();
	}

	@Override
	public int audioSource() {
		return getAudioSource();
	}

	@Override
	public int channelConfig() {
		return getChannelConfig();
	}

	@Override
	public int audioEncoding() {
		return getAudioEncoding();
	}

	@Override
	public int analyzerId() {
		// Per AudioSettings, 0 means callers set up no spectrum analyzer.
		return 0;
	}

	@Override
	public int gainDecibels() {
		// Passed through unchanged; since useLowLevel is true for every format, this gain applies
		// to any recording made with 16-bit samples.
		return getGainDecibels();
	}

	@Override
	public boolean useLowLevel( String format ) {
		return true;
	}
}
