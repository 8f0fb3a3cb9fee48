package com.obvibex.callrecordercore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * The old recording implementation: records 3gp, AMR and AAC files with MediaRecorder, and tests
 * whether an audio source can be recorded from (with MediaRecorder for AMR, with AudioRecord for
 * WAV). The MediaRecorder is made in setup(), so a recorder that is only released holds nothing.
 */
public class RecorderFactory {

	private static final String TAG = "RecorderFactory";
	/**
	 * How long the AMR test records; MediaRecorder.stop() fails when no audio data arrived yet
	 */
	private static final int TEST_RECORDING_MS = 500;
	private static final int TEST_SAMPLE_RATE = 44100;

	private Context context;
	private int audioSource, outputFormat, audioEncoder;
	/**
	 * testAudioSource() uses AudioRecord, as WAV recordings do
	 */
	private boolean wav;
	private boolean audioSourceSupported = false;
	private MediaRecorder recorder;

	private RecorderFactory(Context context, int audioSource, int outputFormat, int audioEncoder, boolean wav) {
		this.context = context;
		this.audioSource = audioSource;
		this.outputFormat = outputFormat;
		this.audioEncoder = audioEncoder;
		this.wav = wav;
	}

	/**
	 * fileType 0 3gp, 1 AMR, 3 AAC. WAV (2) and AAC 2 (4) are recorded by the audio library, and
	 * get the 3gp settings here.
	 */
	public static RecorderFactory create(Context context, int fileType, int audioSource) {
		switch (fileType) {
			case 1:
				return createAmrRecorder(context, audioSource);
			case 3:
				return new RecorderFactory(context, audioSource, MediaRecorder.OutputFormat.AAC_ADTS,
						MediaRecorder.AudioEncoder.AAC, false);
			default:
				return new RecorderFactory(context, audioSource, MediaRecorder.OutputFormat.THREE_GPP,
						MediaRecorder.AudioEncoder.AMR_NB, false);
		}
	}

	public static RecorderFactory createAmrRecorder(Context context, int audioSource) {
		return new RecorderFactory(context, audioSource, MediaRecorder.OutputFormat.AMR_NB,
				MediaRecorder.AudioEncoder.AMR_NB, false);
	}

	/**
	 * Only for testAudioSource(); WAV files are recorded by the audio library
	 */
	public static RecorderFactory createWavRecorder(Context context, int audioSource) {
		return new RecorderFactory(context, audioSource, MediaRecorder.OutputFormat.DEFAULT,
				MediaRecorder.AudioEncoder.DEFAULT, true);
	}

	/**
	 * Records briefly from the audio source. Returns whether audio arrived; throws when the
	 * recording could not be set up or started.
	 */
	public boolean testAudioSource() throws RecorderException {
		audioSourceSupported = wav ? testAudioRecord() : testMediaRecorder();
		return audioSourceSupported;
	}

	private boolean testMediaRecorder() throws RecorderException {
		MediaRecorder test = new MediaRecorder();
		File file = null;
		try {
			file = File.createTempFile("audio-source-test", ".amr", context.getCacheDir());
			test.setAudioSource(audioSource);
			test.setOutputFormat(outputFormat);
			test.setAudioEncoder(audioEncoder);
			test.setOutputFile(file.getPath());
			test.prepare();
			test.start();
			Thread.sleep(TEST_RECORDING_MS);
			try {
				test.stop();
				return true;
			} catch (RuntimeException e) {
				// stop() fails when no audio data was received from the source
				return false;
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			throw new RecorderException("Could not record from audio source " + audioSource, e);
		} finally {
			test.release();
			if (file != null) {
				file.delete();
			}
		}
	}

	private boolean testAudioRecord() throws RecorderException {
		AudioRecord test = null;
		try {
			int size = AudioRecord.getMinBufferSize(TEST_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			test = new AudioRecord(audioSource, TEST_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			// Throws IllegalStateException when the AudioRecord did not initialise
			test.startRecording();
			if (test.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new RecorderException("Audio source " + audioSource + " did not start recording", null);
			}
			return test.read(new byte[size], 0, size) > 0;
		} catch (RuntimeException e) {
			throw new RecorderException("Could not record from audio source " + audioSource, e);
		} finally {
			if (test != null) {
				test.release();
			}
		}
	}

	/**
	 * Result of the last testAudioSource()
	 */
	public boolean isAudioSourceSupported() {
		return audioSourceSupported;
	}

	public void setup() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(audioSource);
		recorder.setOutputFormat(outputFormat);
		recorder.setAudioEncoder(audioEncoder);
	}

	public void setOutputFile(String path) {
		recorder.setOutputFile(AppUtils.resolvePath(path));
	}

	/**
	 * A failure is logged; start() then throws.
	 */
	public void prepare() {
		try {
			recorder.prepare();
		} catch (IOException e) {
			Logger.error(TAG, "prepare() failed", e);
		}
	}

	public void start() throws RecorderException {
		try {
			recorder.start();
		} catch (RuntimeException e) {
			throw new RecorderException("Could not start recording from audio source " + audioSource, e);
		}
	}

	/**
	 * A failed stop (nothing recorded, or never started) is logged.
	 */
	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Logger.warn(TAG, "stop() failed: " + e.getMessage());
			}
		}
	}

	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
