package com.solsalia.audio.recorder;

import android.content.Context;
import android.util.Log;

/**
 * This class creates recorders for the requested formats
 */
public class RecorderFactory {
	
	// Commonly supported recording rates, order by desceding rate
	private final static int[] COMMON_SAMPLE_RATES = { 44100, 32000, 22050, 16000, 11025, 8000 };

	private Context context;
	protected AudioSettings settings;
	
	private int sampleRate, channelConfig, audioEncoding, bitrate, audioSource;

	
	public RecorderFactory( Context aContext, AudioSettings aSettings ) {
		context = aContext;
		settings = aSettings;
		
		sampleRate = settings.sampleRate();
		bitrate = settings.bitrateKbps()*1000;
		audioSource = settings.audioSource();
		channelConfig = settings.channelConfig();
		audioEncoding = settings.audioEncoding();
	}
	
	/**
	 * Create a "wav" recorder for the given sample rate
	 */
	private Recorder createWavRecorder( int aRate ) throws Exception
	{
		// Arguments follow RawAudioRecorder's order, which puts the audio format (audioEncoding) before
		// the channel config (channelConfig).
		RawAudioRecorder recorder = new RawAudioRecorder("wav", audioSource, aRate, audioEncoding, channelConfig, bitrate);
		recorder.setAnalyzer( settings.analyzerId() );
		recorder.setGain( settings.gainDecibels() );
		return recorder;
	}
	
	private Recorder createM4aRecorder( int aRate, int aBitrate ) throws Exception
	{
		// These builders use the sampleRate field, not aRate.
		RawAudioRecorder recorder = new RawAudioRecorder("m4a", audioSource, sampleRate, audioEncoding, channelConfig, aBitrate);
		recorder.setAnalyzer( settings.analyzerId() );
		recorder.setGain( settings.gainDecibels() );
		return recorder;
	}

	private Recorder createAmrRecorder( int aRate, int aBitrate ) throws Exception
	{
		RawAudioRecorder recorder = new RawAudioRecorder("amr", audioSource, sampleRate, audioEncoding, channelConfig, aBitrate);
		recorder.setAnalyzer( settings.analyzerId() );
		recorder.setGain( settings.gainDecibels() );
		return recorder;	
	}
	
	private Recorder createAacRecorder( int aRate, int aBitrate ) throws Exception
	{
		RawAudioRecorder recorder = new RawAudioRecorder("aac", audioSource, sampleRate, audioEncoding, channelConfig, aBitrate);
		recorder.setAnalyzer( settings.analyzerId() );
		recorder.setGain( settings.gainDecibels() );
		return recorder;
	}
	
	/**
	 * Creates a recorder based on the given format. 
	 * High level where possible and low level in all other cases.
	 * When a supported sample rate was not found, the method will also try a set of common
	 * sample rates before giving up.
	 */
	public Recorder createRecorder( String format ) 
	{
		   // WAV always goes low level, since the high level recorder has no WAV mode.
		   if ( settings.useLowLevel( format ) || format.equalsIgnoreCase("wav") ) {
			   /*
				* Low level recording 
				*/
				Log.d( "SoundRecorderFactory", "LOW level recording");

				if ( format.equalsIgnoreCase( "wav" ) ) {
					sampleRate = settings.sampleRate();
					
				} else if ( format.equalsIgnoreCase("m4a") ||  format.equalsIgnoreCase("aac") ) {
					sampleRate = settings.encodedSampleRate();
				}
				
				// Converts kbps to bps, so 64 becomes 64000.
				bitrate = settings.bitrateKbps()*1000;
				
				try {
					if ( format.equalsIgnoreCase( "wav" ) ) {
						return createWavRecorder( sampleRate );
					} else if ( format.equalsIgnoreCase( "m4a" ) ) {
						return createM4aRecorder( sampleRate, bitrate );
					} else if ( format.equalsIgnoreCase( "aac" ) ) {
						return createAacRecorder( sampleRate, bitrate );
					} else {
						Log.d( "SoundRecorderFactory", "New AMR output!!!!!" );
						return createAmrRecorder( sampleRate, bitrate );
					}
				} catch (Exception e) {
					Log.e("ERROR", String.format( "RawRecorder Initialization failed for sample rate %s", sampleRate ), e );
				}
				
				// If here - we failed to create a recorder for this format and sample rate.
				// Lets go down the list and look for a sample rate that is supported
				for( int i=0; i<COMMON_SAMPLE_RATES.length; i++ ) {
					// Only rates below the failed one are tried, highest first, and always as WAV
					// recorders whatever format was asked.
					if ( COMMON_SAMPLE_RATES[ i ] < sampleRate ) {
						try {
							return createWavRecorder( COMMON_SAMPLE_RATES[ i ] );
						} catch (Exception e) {
							Log.e("ERROR", String.format( "RawRecorder Initialization failed for sample rate %s", COMMON_SAMPLE_RATES[ i ] ), e );
						}
					}
				}
				// If we get here we failed to find a supported format.
				return null;

		    } else if ( format.equalsIgnoreCase("amr") || format.equalsIgnoreCase("m4a") || format.equalsIgnoreCase("aac") ) {
		       // Use high level recording API
		    	Log.d( "SoundRecorderFactory", "HIGH level recording");
				// Each call builds a new recorder; any other format returns null.
				return new HighLevelRecorder(settings);			
			}
		   // Unsupported format
		   return null;
	}
}
