package com.solsalia.audio.recorder;

/**
 * Recording settings read by the recorder factory and the recorders
 */
public interface AudioSettings {
	int sampleRate();
	/**
	 * Sample rate for the encoded formats (m4a, aac)
	 */
	int encodedSampleRate();
	int bitrateKbps();
	int audioSource();
	/**
	 * AudioFormat channel configuration, e.g. AudioFormat.CHANNEL_IN_MONO
	 */
	int channelConfig();
	/**
	 * AudioFormat encoding, e.g. AudioFormat.ENCODING_PCM_16BIT
	 */
	int audioEncoding();
	/**
	 * 0 for no spectrum analyzer
	 */
	int analyzerId();
	/**
	 * Gain applied to 16 bit samples of low level recordings, 0 for none
	 */
	int gainDecibels();
	boolean useLowLevel( String format );
}
