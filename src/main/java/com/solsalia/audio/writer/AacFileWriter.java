package com.solsalia.audio.writer;

import android.media.MediaCodec;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Writes raw AAC frames from an encoder into an ADTS (.aac) file, each frame behind a 7-byte
 * ADTS header.
 */
public class AacFileWriter {

	private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
			22050, 16000, 12000, 11025, 8000, 7350 };

	private String path;
	private int bufferSize, sampleRateIndex;
	/**
	 * AAC LC mono unless the encoder's codec config says otherwise
	 */
	private int objectType = 2, channelConfig = 1;
	private OutputStream out;

	/**
	 * @param bufferSize size of the file output buffer
	 */
	public AacFileWriter(String path, int bufferSize, int sampleRate) {
		this.path = path;
		this.bufferSize = bufferSize;
		sampleRateIndex = 0;
		while (sampleRateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[sampleRateIndex] > sampleRate) {
			sampleRateIndex++;
		}
	}

	public void open() throws FileNotFoundException {
		out = new BufferedOutputStream(new FileOutputStream(path), bufferSize);
	}

	/**
	 * Writes the frame from the buffer's position (skipping offset bytes) to its limit. Codec
	 * config buffers are not written; their AudioSpecificConfig gives the object type and
	 * channel configuration used in the headers.
	 */
	public void writeSample(int offset, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
		((Buffer) buffer).position(buffer.position() + offset);
		byte[] frame = new byte[buffer.remaining()];
		buffer.get(frame);

		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			if (frame.length >= 2) {
				objectType = (frame[0] & 0xff) >> 3;
				channelConfig = (frame[1] >> 3) & 0x0f;
			}
			return;
		}

		int length = frame.length + 7;
		out.write(0xff);
		out.write(0xf1); // MPEG-4, layer 0, no CRC
		out.write(((objectType - 1) << 6) | (sampleRateIndex << 2) | (channelConfig >> 2));
		out.write(((channelConfig & 3) << 6) | (length >> 11));
		out.write((length >> 3) & 0xff);
		out.write(((length & 7) << 5) | 0x1f);
		out.write(0xfc);
		out.write(frame);
	}

	public void close() throws IOException {
		out.close();
	}
}
