package com.solsalia.audio.recorder;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes audio buffers into standard WAV file
 */
public class WavAudioOutput implements AudioOutput{

	/**
	 * Header layout is the 44-byte canonical PCM WAV, so the data chunk size sits at offset 40 and
	 * the RIFF size at offset 4.
	 */
	private RandomAccessFile file;
	private String path;
    private int dataLength = 0, sampleRate;
    private short bitsPerSample, channelCount;
    private int channelConfig;

	/**
	 * Constructor
	 * 
	 * @param aSampleRate Recording sample rate - used in header.
	 * @param aBitsPerSample Bits per sample 
	 * @param aChannelConfig Channel configuration
	 * @param aChannelCount Number of channels
	 */
	public WavAudioOutput(int aSampleRate, short aBitsPerSample, int aChannelConfig, short aChannelCount) 
	{
		sampleRate = aSampleRate;
		bitsPerSample = aBitsPerSample;
		channelConfig = aChannelConfig;
		channelCount = aChannelCount;
	}
	
	@Override
	public void open(String fileName, boolean append) throws IOException {
		this.path = fileName;
        file = null;

        try {
        	file = new RandomAccessFile(path, "rw");

            // When appending, the existing header is kept and the size is recovered from it, so
            // later bytes are counted on top of the old payload.
            if ( append ) {
                readDataLength(file);
                file.seek(file.length());
            } else {
                writeHeader(file);
                dataLength = 0;
            }
        } catch (FileNotFoundException e) {
            // On failure file stays null, so close() does nothing, and the caller gets the error.
            Log.e("ERROR", "Cant open file: ", e);
            throw e;
        } catch (IOException e) {
            throw e;
        }		
	}
	
	@Override
	public void close() throws IOException {
        if (file != null) {
            updateHeader(file);
            file.close();
            file = null;
            
        }		
	}
	
	@Override
	public void write( byte[] buffer, int offset, int size ) throws IOException
	{
        // Only the size bytes from offset are written and counted.
        file.write( buffer, offset, size);
        dataLength += size;
	}
	
	
    /**
     * Writes wave file header for a recorder configured
     * with the given parameters
     */
    private void writeHeader(RandomAccessFile out) throws IOException {
        // Truncates any old content so a fresh recording never keeps stale trailing bytes.
        out.setLength( 0 );
    	out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so every numeric field except these zero
        // placeholders is byte-reversed to the little-endian order WAV needs.
        out.writeInt(0); // Final file size not known yet, write 0 
        out.writeBytes("WAVE");
        out.writeBytes("fmt ");
        out.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
        out.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
        out.writeShort(Short.reverseBytes(channelCount));// Number of channels, 1 for mono, 2 for stereo
        out.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
        // For example, 44100 Hz, 16 bits, 2 channels gives 44100 * 16 * 2 / 8 = 176400 bytes per
        // second.
        out.writeInt(Integer.reverseBytes(sampleRate*bitsPerSample*channelCount/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        out.writeShort(Short.reverseBytes((short)(channelCount*bitsPerSample/8))); // Block align, NumberOfChannels*BitsPerSample/8
        out.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
        out.writeBytes("data");
        out.writeInt(0); // Data chunk size not known yet, write 0
        
    }
   
    /**
     * Reads the payload size from the wave file header 
     */
    public int readDataLength(RandomAccessFile in) throws IOException {
    	in.seek( 4 );
    	// The RIFF size is payload plus 36 header bytes after that field, so a stored 1036 means
    	// 1000 data bytes.
    	dataLength = Integer.reverseBytes(in.readInt()) - 36;
    	return dataLength;
    }    
    
    /**
     * Fixes the header chunk sizes when the total sizes are known
     */
    private void updateHeader(RandomAccessFile out) throws IOException {
        // Write size to RIFF header
        out.seek( 4);
        // Must run after the last write so both sizes match the payload; with none written, 36 and
        // 0 are stored.
        out.writeInt(Integer.reverseBytes( dataLength + 36 ));

        // Write size to SubChunk2Size field
        out.seek( 40 );
        out.writeInt(Integer.reverseBytes( dataLength ));
    }
}
