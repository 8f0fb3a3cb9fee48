package com.solsalia.audio.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Needs API 18 for MediaMuxer, which writes the encoded AAC into an MPEG-4 container instead of a
 * raw stream.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class M4aAudioOutput extends Thread implements AudioOutput {

	private MediaCodec codec;
	MediaFormat format;
	private MediaMuxer muxer;
	private int trackIndex;
	private boolean running;
	private ByteBuffer[] outputBuffers, inputBuffers;
	private final long timeoutUs = 120000L;
	private int bytesQueued = 0; 
	private int frameSize, sampleRate;
	private long frameCount;

	public M4aAudioOutput( int sampleRate, int aBitrate,
			int channelCount, int aFrameSize, int aMaxInputSize) throws IOException {
		bytesQueued = 0;
		frameSize = aFrameSize;
		this.sampleRate = sampleRate;
		frameCount = 0;
		codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		format = MediaFormat.createAudioFormat( "audio/mp4a-latm", sampleRate,
				channelCount );
		format.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, aBitrate);

		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, aMaxInputSize);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

		Log.i( "M4AAudioOutput", "BitRate = " + aBitrate);

				
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}
	
	@Override
	public void open( String fileName, boolean append) throws IOException
	{
		muxer = new MediaMuxer( fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// The track is added and the muxer started by the drain thread, once the codec gives its
		// output format.
		codec.start();
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();		
		start();
	}

	@Override
	public void close() throws IOException {
		// The end of stream goes in behind the last buffer, and the drain thread ends when it comes
		// out, so every frame queued before is written.
		codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0,
				frameCount * frameSize * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		try {
			// Wait for audio recording thread to complete.
			join();
		} catch (InterruptedException e) {
			Log.e("M4AAudioOutput", "InterruptedException", e );
		}
		finally
		{
			// The muxer is stopped before the codec so the container is finalised from the samples
			// already written; stop() throws if no sample was ever written, reported once both are
			// released.
			try {
				muxer.stop();
			} catch (IllegalStateException e) {
				throw new IOException(e);
			} finally {
				muxer.release();
				codec.stop();
				codec.release();
				codec = null;
			}
			
		}
	}

	@Override
	public void write( byte[] buffer, int offset, int size )  {
		// If no input buffer frees up within the timeout, or size is zero, this chunk is dropped.
		int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);

		if (inputBufIndex >= 0 && size > 0 ) {
			ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
			((Buffer) inputBuffer).clear();
			inputBuffer.put( buffer, offset, size);
			// Each buffer holds frameSize samples: at 8000 Hz with 160, frame 5 is stamped at 100000
			// microseconds.
			codec.queueInputBuffer(inputBufIndex, 0, size,
					frameCount++ * frameSize * 1000000L / sampleRate, 0);
			bytesQueued += size;
		} 
	}

	@Override
	public void run() {
		running = true;

		while ( running )
		{
			// A failure here ends the thread with an unchecked exception, since this variant
			// declares none.
			drainOutput();
		}
	}

	public void drainOutput() {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
		
		if (outputBufIndex >= 0) {
			ByteBuffer outBuf = outputBuffers[outputBufIndex];
 
			((Buffer) outBuf).position(bufferInfo.offset);
			((Buffer) outBuf).limit(bufferInfo.size);

			writeSample(outBuf, bufferInfo);
			
			
			// Releasing the buffer after the muxer copies it keeps the encoder from stalling.
			codec.releaseOutputBuffer(outputBufIndex, false);
			((Buffer) outBuf).clear();
			running = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			outputBuffers = codec.getOutputBuffers();
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.i("M4aAudioOutput", "Media format is " + codec.getOutputFormat().toString());
			// The output format carries the codec's config data; a muxer accepts no tracks after
			// start().
			trackIndex = muxer.addTrack(codec.getOutputFormat());
			muxer.start();
		}
	}

	public void writeSample(ByteBuffer outBuf, MediaCodec.BufferInfo bufferInfo) {
		// Config data went to the track with the output format, so it is no sample.
		if (bufferInfo.size - bufferInfo.offset > 0
				&& (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			muxer.writeSampleData(trackIndex, outBuf, bufferInfo);
		}

	}

}
