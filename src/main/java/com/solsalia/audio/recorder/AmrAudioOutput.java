/*
 * Encodes PCM buffers to AMR narrowband through a MediaCodec and passes encoded frames to an
 * AmrFileWriter. write() queues input on the caller's thread, while run(), started from open(),
 * drains output until end of stream. The encoder is fixed at 8000 Hz and 12200 bit/s whatever rate
 * and bitrate the constructor receives, and the frame size argument is not read.
 */
package com.solsalia.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.solsalia.audio.writer.AmrFileWriter;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AmrAudioOutput extends Thread implements AudioOutput {
	
	private MediaCodec codec;
	MediaFormat format;
	private AmrFileWriter writer;
	private int writeOffset;
	private boolean running;
	/**
	 * The last failure to write an encoded frame; close() reports it
	 */
	private IOException failure;
	private ByteBuffer[] outputBuffers, inputBuffers;
	private final long timeoutUs = 120000L;
	private int bytesQueued = 0; 
	private long frameCount = 0;
	
	final int[] bitrateTable = new int[] { 4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200 };

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public AmrAudioOutput( int sampleRate, int aBitrate,
			int channelCount, int aFrameSize, int aMaxInputSize) throws IOException {
		// "audio/3gpp" is the MIME type MediaCodec uses for the AMR narrowband encoder.
		codec = MediaCodec.createEncoderByType("audio/3gpp");
		format = MediaFormat.createAudioFormat( "audio/3gpp", 8000,
				channelCount );
		
		format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, aMaxInputSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
		
		Log.i( "AMRAudioOutput", "BitRate = " + 12200);

				
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	@Override
	public void open( String fileName, boolean append) throws IOException {
		writer = new AmrFileWriter( fileName );
		writeOffset = 0;
		// The writer is opened before the codec starts, so any frame drained afterwards has
		// somewhere to go.
		writer.open();
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();		
		start();
	}

	@Override
	public void close() throws IOException {
		// The end of stream goes in behind the last buffer, and the drain thread ends when it comes
		// out, so every frame queued before is written.
		codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, frameCount * 20 * 1000,
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		// This blocks until run() has written the end-of-stream buffer; an interrupt skips the
		// wait, but the finally block still releases everything.
		try {
			// Wait for audio recording thread to complete.
			join();
		} catch (InterruptedException e) {
			Log.e("AMRAudioOutput", "InterruptedException", e );
		}
		finally
		{
			codec.stop();
			codec.release();
			codec = null;
			writer.close();
		}
		// A write failure in the drain thread does not stop draining, and only the last one is
		// kept and thrown here.
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public void write( byte[] buffer, int offset, int size ) {
		int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);

		if (inputBufIndex >= 0 && size > 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
			((Buffer) inputBuffer).clear();
			inputBuffer.put( buffer, offset, size);
			// Timestamps assume 20 ms per buffer, so buffer 2 is stamped 2 * 20 * 1000 = 40000
			// microseconds.
			codec.queueInputBuffer(inputBufIndex, 0, size, frameCount++ * 20 * 1000, 0);
			bytesQueued += size;
		} 
	}

	@Override
	public void run() {
		running = true;

		try {
			while ( running )
			{
				drainOutput();
			}

		}
		catch (IOException e) {
			Log.e("AMRAudioOutput", "Failed to consume encoded frame", e );
		}
	}

	public void drainOutput() throws IOException {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		// This waits up to 120 ms, and a timeout returns a negative code that none of the branches
		// handles, so run() simply calls again.
		int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
		
		if (outputBufIndex >= 0) {
			ByteBuffer outBuf = outputBuffers[outputBufIndex];
 
			((Buffer) outBuf).position(bufferInfo.offset);
			((Buffer) outBuf).limit(bufferInfo.size);

			try {
				writeSample(outBuf, bufferInfo);
			} catch (IOException e) {
				// Draining goes on to the end of stream, so the encoder never runs out of buffers.
				failure = e;
			}
			
			
			codec.releaseOutputBuffer(outputBufIndex, false);
			((Buffer) outBuf).clear();
			// This is checked after the buffer is released, so the end-of-stream buffer is handed
			// back to the codec before the loop ends.
			running = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			outputBuffers = codec.getOutputBuffers();
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("AMRAudioOutput", "Media format is " + codec.getOutputFormat().toString());
		}
	}

	public void writeSample(ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) throws IOException {
		// The writer gets writeOffset, which open() sets to 0.
		if (bufferInfo.size - bufferInfo.offset > 0) {
			writer.writeSample(writeOffset, outBuf, bufferInfo);
		}

	}
}
