/*
 * Sink for recorded PCM buffers, which is opened on a file, written repeatedly, then closed.
 */
package com.solsalia.audio.recorder;

import java.io.IOException;

/**
 * Interface for writing audio frames
 */
public interface AudioOutput {
	void open( String fileName, boolean append) throws IOException;
	void close() throws IOException;
	void write( byte[] buffer, int offset, int size) throws IOException ;
}
