/*
 * Common start and stop contract for MediaRecorder-based and AudioRecord-based recording.
 */
package com.solsalia.audio.recorder;

import java.io.IOException;

/**
 * Generic recorder interface
 */
public interface Recorder {
	boolean start( String path ) throws IOException;
	void stop(); 
	int getSessionId();
}
