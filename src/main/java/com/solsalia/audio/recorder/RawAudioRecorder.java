package com.solsalia.audio.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solsalia.audio.analyzer.SpectrumAnalyzer;

import java.io.IOException;
import java.util.Date;

/**
 * Low level recorder
 */
public class RawAudioRecorder implements AudioRecord.OnRecordPositionUpdateListener, Recorder {

	private static String logTag = "RawAudioRecorder";

	// Is recording in progress?
	private boolean recording = false;

	// Was recording paused?
	private boolean paused = false;

	private int sampleRate, bitrate, bufferSize, channelConfig,
			audioFormat, samplesPerBuffer, audioSource;

	private String format, path;

	private short bitsPerSample, channelCount;

	private Thread thread;
	// Recorder used for uncompressed recording
	private AudioRecord recorder = null;

	// Buffer for output(not audio) data
	private byte[] buffer;

	/**
	 * Time when recording started (ms)
	 */
	private long startTime;

	private AudioOutput output;

	/**
	 * Audio spectrum analyzer - can be null if not running...
	 */
	private SpectrumAnalyzer analyzer;
	private Handler handler;

	/**
	 * Factor applied to 16 bit samples before they are written, 1 for none
	 */
	private double gain = 1;

	
	


	/**
	 * 
	 * @param aFormat
	 *            - the recording format: "wav", "amr", "m4a", "aac"
	 * @throws Exception
	 */
	public RawAudioRecorder(String aFormat, int aAudioSource, int aSampleRate,
			int aAudioFormat, int aChannelConfig, int aBitrate) throws Exception {
		channelConfig = aChannelConfig;
		sampleRate = aSampleRate;

		// In case the recording format is AMR, set the sample rate to 8000 per
		// amr spec.
		if (aFormat.equals("amr")) {
			sampleRate = 8000;
		}

		audioFormat = aAudioFormat;
		format = aFormat;
		audioSource = aAudioSource;
		bitrate = aBitrate;

		configure();

	}

	private void configure() throws Exception {

		
		// Set the bits per sample
		switch (audioFormat) {
		case AudioFormat.ENCODING_PCM_16BIT:
			bitsPerSample = 16;
			break;
		default:
			bitsPerSample = 8;

		}

		// Set the channel count to either 2 for stereo, or 1 for mono
		switch (channelConfig) {
		case AudioFormat.CHANNEL_IN_MONO:
			channelCount = 1;
			break;
		default:
			channelCount = 2;
		}

		// Set the buffer size to be about 20ms of recording
		samplesPerBuffer = sampleRate * 20 / 1000;

		// Use at least the minimum buffer size
		bufferSize = samplesPerBuffer * 2 * bitsPerSample * channelCount / 8;
		if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, audioFormat)) {
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
					audioFormat);
			// samplesPerBuffer is rederived as half the enlarged buffer, so each read stays half
			// the driver buffer.
			samplesPerBuffer = bufferSize / (bitsPerSample * 2 * channelCount / 8);
		}
		
		// The read buffer holds one notification period, half of bufferSize.
		buffer = new byte[samplesPerBuffer * bitsPerSample * channelCount / 8];

		recorder = new AudioRecord(audioSource, sampleRate, channelConfig,
				audioFormat, bufferSize);

		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			// A failed AudioRecord is released before throwing so the factory can retry another
			// rate without leaking the device.
			throw new Exception();
		}

		// Each callback fires after samplesPerBuffer frames, matching the size of the buffer read
		// there.
		recorder.setPositionNotificationPeriod( samplesPerBuffer );

		if (format.equalsIgnoreCase("wav")) {
			output = new WavAudioOutput(sampleRate, bitsPerSample,
					channelConfig, channelCount);
		} else if (format.equalsIgnoreCase("m4a")) {
			output = new M4aAudioOutput(sampleRate, bitrate, channelCount,
					samplesPerBuffer, bufferSize);
		} else if (format.equalsIgnoreCase("amr")) {
			output = new AmrAudioOutput(sampleRate, bitrate, channelCount,
					samplesPerBuffer, bufferSize);
		} else if (format.equalsIgnoreCase("aac")) {
			output = new AacAudioOutput(sampleRate, bitrate, channelCount,
					samplesPerBuffer, bufferSize);
		} else {
			throw new IllegalArgumentException( format );
		}

	}

	@Override
	public boolean start( String fileName ) throws IOException {
		path = fileName;
		return startRecording( path, false );
	}

	public boolean startRecording(String fileName, boolean append)
			throws IOException {
		// The caller holds this monitor until wait(), so the thread's notifyAll cannot fire before
		// the caller is waiting.
		synchronized (this) {
			path = fileName;
			output.open(path, append);
			recording = true;
			paused = false;

			startTime = new Date().getTime();
			thread = new Thread( new Runnable() {

				 public void run() {
		            // The recording thread gets its own Looper, so AudioRecord callbacks and stop
		            // messages are delivered on it.
		            Looper.prepare();
		            
		            synchronized (RawAudioRecorder.this) {
						recorder.setRecordPositionUpdateListener(RawAudioRecorder.this, new Handler());
						recorder.startRecording();
			            /**
			             * Flush the buffer without writing to the file. The buffer has
			             * maximum size of current configuration; by reading it, we are
			             * effectively making sure that it is empty, e.g. no extra data
			             * prior to the start event.
			             */
			            recorder.read(buffer, 0, buffer.length);
			            RawAudioRecorder.this.notifyAll();
			            Log.d( logTag, "Notify recording started");
			            // The handler is created inside the monitor, so stop() finds it set once
			            // startRecording returns.
			            handler = new Handler() {
				            public void handleMessage(Message msg) {
				                switch(msg.what) {
				                    case 0: 
					                    // Stopping runs on the recording thread so it never races
					                    // with onPeriodicNotification on the same thread.
					                    stopRecording();
		            					Looper.myLooper().quit();
		            					break;
				                }
				            }
				        };		            	
		            }
		            

		            
		            Looper.loop();
		        }
		    } );
			
			thread.start();		
			
			try {
				Log.d( logTag, "Waiting for recording to start in thread");
				// Releases the monitor so the recording thread can enter it and signal that
				// capture began.
				wait();
				Log.d( logTag, "Recording stared - continue");
			} catch( InterruptedException ex ) {
				Log.d( logTag, "Intrupted" );
			}
			return true;
		}
	}

	private void closeOutput() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				Log.e("ERROR", "Failed to close stream: ", e);
			}
		}
	}

	/**
	 * Stops the current recording. Runs in the recording thread
	 */
	public void stopRecording() {
		recording = false;
		paused = false;
		if (recorder != null) {
			recorder.stop();
			recorder.release();

			closeOutput();

			recorder = null;
		}
	}

	/**
	 * Stops the low level recorder
	 */
	@Override
	public void stop() {
		// Calling stop before any start is rejected.
		if ( handler == null ) {
			throw new IllegalStateException(); 
		}
		
		Message msg = new Message();
		msg.what = 0;
		handler.sendMessage(msg);
		
		try {
			// Waits until the looper quits, so the output is fully closed when stop returns.
			thread.join();
			thread = null;
		} catch (InterruptedException e) {
			Log.e("ERROR", "Error waiting for thread: ", e);
		}

	}


	// Implements AudioRecord.OnRecordPositionUpdateListener
	@Override
	public void onMarkerReached(AudioRecord recorder) {
		// NOT USED
	}

	public void setAnalyzer(int analyzerId) {
		if (analyzerId != 0) {
			analyzer = new SpectrumAnalyzer(analyzerId, bitsPerSample);
		} else {
			analyzer = null;
		}
	}

	/**
	 * Sets the gain applied to 16 bit samples, in decibels; 0 leaves them unchanged
	 */
	public void setGain(int decibels) {
		gain = Math.pow(10, decibels / 20.0);
	}

	/**
	 * Multiplies each 16 bit little endian sample by the gain, clipping to the 16 bit range
	 */
	private void applyGain(byte[] data) {
		for (int i = 0; i + 1 < data.length; i += 2) {
			short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			long value = Math.round(sample * gain);
			value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
			data[i] = (byte) value;
			data[i + 1] = (byte) (value >> 8);
		}
	}

	// Implements AudioRecord.OnRecordPositionUpdateListener.
	// Called to indicate that an AudioRecord has periodically reported the
	// position of a notification marker.
	@Override
	public void onPeriodicNotification(AudioRecord aRecorder) {
		// Reads even when paused, so the driver buffer keeps draining while the audio is thrown
		// away.
		if (recording || paused) {
			// read the data into the buffer
			aRecorder.read(buffer, 0, buffer.length);
			if (paused) {
				// Do nothing - discard in paused mode
			} else {
				try {
					if (gain != 1 && bitsPerSample == 16) {
						applyGain(buffer);
					}
					if (analyzer != null) {
						analyzer.analyze(buffer);
					}
					// Writes take the whole buffer, since the encoded outputs assume its full
					// length.
					output.write(buffer, 0, buffer.length);
				} catch (IOException e) {
					Log.e("ERROR", "Failed to write to file: ", e);
				}
			}
		}
	}

	@Override
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	public int getSessionId() {
		return recorder != null ? recorder.getAudioSessionId() : -1;
	}
}
