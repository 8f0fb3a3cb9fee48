package com.solsalia.audio.writer;

import android.media.MediaCodec;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Writes AMR-NB frames from an encoder into an .amr file: the "#!AMR\n" magic, then the frames
 * as the encoder gives them (each with its own header byte).
 */
public class AmrFileWriter {

	private String path;
	private OutputStream out;

	public AmrFileWriter(String path) {
		this.path = path;
	}

	public void open() throws IOException {
		out = new BufferedOutputStream(new FileOutputStream(path));
		out.write("#!AMR\n".getBytes("US-ASCII"));
	}

	/**
	 * Writes the frames from the buffer's position (skipping offset bytes) to its limit
	 */
	public void writeSample(int offset, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
		((Buffer) buffer).position(buffer.position() + offset);
		byte[] frames = new byte[buffer.remaining()];
		buffer.get(frames);
		out.write(frames);
	}

	public void close() throws IOException {
		out.close();
	}
}
