/*
 * Records straight to a file through Android's MediaRecorder and picks the container and encoder
 * from the path's extension: amr, m4a or aac, in any letter case. start() releases any earlier
 * recorder first. stop() releases the current one and may be called when none exists.
 */
package com.solsalia.audio.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

public class HighLevelRecorder  implements Recorder {
	
	private int audioSource;
	private long startTime = 0; 
	private AudioSettings settings;
	
	/**
	 * Encapsulates the high level recorder
	 */
	public HighLevelRecorder(AudioSettings settings)
	{
		// The audio source is read once here, while the rates and bitrate are read from settings
		// on every start().
		this.audioSource = settings.audioSource();
		this.settings = settings;
	}

	private MediaRecorder recorder;

	
	private String fileExtension( String fileName ) {
		String ext = "";

		// Names shorter than 4 characters or without a dot give "", and "take.M4A" gives "M4A".
		if (fileName.length() < 4) return ext;
		
		int sep = fileName.lastIndexOf('.');
		
		if ( sep < 0) return ext;
		
		ext = fileName.substring( sep+1);
		
		return ext;
		
	}
	
	/**
	 * Starts the high level recorder
	 * @param path the file path for the new recording. Using the path's extension to set the format
	 * @return true on success
	 */
	@Override
	public boolean start( String path )
	{
		
		boolean result = true;
		
		if ( recorder != null ) {
			  stop();
		}

		// Check format
		String ext = fileExtension(path);

		recorder = new MediaRecorder();
		if ( ext.equalsIgnoreCase( "amr" )  ) {
			// MediaRecorder requires the source before the output format, and the format before
			// the encoder and its settings.
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setOutputFile( path );
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		} else if ( ext.equalsIgnoreCase( "m4a" ) ) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile( path );
			recorder.setAudioSamplingRate( settings.encodedSampleRate() );
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// Kbps from settings become bits per second, so 64 gives 64000.
			recorder.setAudioEncodingBitRate(settings.bitrateKbps()*1000);
		}
		else 	if ( ext.equalsIgnoreCase( "aac" ) ) {
			recorder.setAudioSource(audioSource);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			recorder.setOutputFile( path );
			recorder.setAudioSamplingRate( settings.encodedSampleRate() );
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setAudioEncodingBitRate(settings.bitrateKbps()*1000);

		}
		
		try {
			recorder.prepare();
			recorder.start();

			startTime = new Date().getTime();
		} catch (IOException e) {
			Log.e("ERROR", "prepare() failed", e );
			// A failed prepare() releases the recorder, so a later start() begins from nothing.
			stop();
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Stops the high level recorder
	 */
	@Override
	public void stop()
	{
		if ( recorder != null ) {
			recorder.release();
			recorder = null;
		}
	}


	@Override
	public int getSessionId() {
		// No audio session is reported, and -1 matches the value RawAudioRecorder gives when it
		// has no recorder.
		return -1;
	}
	
}
