/*
 * Encodes PCM buffers to AAC with a MediaCodec and passes each encoded frame to an AacFileWriter.
 * The caller's thread queues input through write(), while this object, itself a Thread started by
 * open(), drains encoder output in a loop until it sees the end-of-stream flag. close() queues
 * that flag, joins the drain thread, then stops the codec and closes the writer, so calls must go
 * constructor, open(), any number of write(), then close() once; afterwards codec is null.
 */
package com.solsalia.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.solsalia.audio.writer.AacFileWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacAudioOutput extends Thread implements AudioOutput {
	
	private MediaCodec codec;
	private MediaFormat format;
	private int maxInputSize, sampleRate;
	private AacFileWriter writer;
	private int writeOffset;
	private boolean running;
	/**
	 * The last failure to write an encoded frame; close() reports it
	 */
	private IOException failure;
	private ByteBuffer[] outputBuffers, inputBuffers;
	/**
	 * Both dequeue calls wait at most 120000 microseconds, which is 120 ms; write() drops its data
	 * when no input buffer comes free within that time.
	 */
	private final long timeoutUs = 120000L;
	private int bytesQueued = 0; 
	/**
	 * Counts the buffers queued so far, and each is stamped 20 ms after the one before it, so the
	 * fourth buffer (count 3) gets 60000 microseconds.
	 */
	private long frameCount = 0;

	public AacAudioOutput(int sampleRate, int aBitrate, int channelCount,
			int aFrameSize, int aMaxInputSize) throws IOException {
		maxInputSize = aMaxInputSize;
		this.sampleRate = sampleRate;
		Log.i( "AACAudioOutput", "Max Buffer size = " + maxInputSize);
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		format = MediaFormat.createAudioFormat( "audio/mp4a-latm", sampleRate, channelCount );
		
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, aBitrate);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

		Log.i( "AACAudioOutput", "BitRate = " + aBitrate);

		codec.configure(format, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	
	@Override
	public void open( String fileName, boolean append) throws FileNotFoundException {
		
		writer = new AacFileWriter( fileName, 2048, sampleRate );
		writeOffset = 0;
		writer.open();
		// The codec must be started before its buffer arrays can be fetched, and both arrays are
		// set before start() so the drain thread sees them.
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		start();
		
	}

	@Override
	public void close()  throws IOException {
		// The end of stream goes in behind the last buffer, and the drain thread ends when it comes
		// out, so every frame queued before is written.
		codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, frameCount * 20 * 1000,
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		// join() makes the drain thread's last write of failure visible here before it is checked.
		try {
			// Wait for audio recording thread to complete.
			join();
		} catch (InterruptedException e) {
			Log.e("AACAudioOutput", "InterruptedException", e );
		}
		finally
		{
			// This runs even when join() is interrupted, so the codec and the writer are released
			// either way, and the stored failure is thrown only after that.
			codec.stop();
			codec.release();
			codec = null;
			writer.close();
		}
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public void write( byte[] buffer, int offset, int size )  {
		// A negative index means no buffer came free in time, and then the data is lost and
		// frameCount is not advanced.
		int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);

		if (inputBufIndex >= 0 && size > 0 ) {
			ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
			((Buffer) inputBuffer).clear();
			inputBuffer.put( buffer, offset, size);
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
			Log.e("AACAudioOutput", "Failed to consume encoded frame", e );
		}
	}

	public void drainOutput() throws IOException {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		// Negative results other than the two handled below, such as a timeout, just return, and
		// the loop calls again.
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
			running = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			// Indices from later dequeues refer to the new array, so the cached one must be
			// replaced.
			outputBuffers = codec.getOutputBuffers();
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
		}
	}

	public void writeSample(ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) throws IOException {
		// Empty buffers, such as the final end-of-stream one with size 0, are not passed to the
		// writer.
		if (bufferInfo.size - bufferInfo.offset > 0) {
			writer.writeSample( writeOffset, outBuf, bufferInfo);
		}

	}




}
