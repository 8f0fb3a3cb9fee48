/*
 * Records audio through AudioRecorder and the audio library against Robolectric fakes, then checks
 * the exact bytes and settings each path leaves. Feed stands in for the microphone: every
 * AudioRecord reads a known sample sequence, and deliver() fires the position events that make the
 * recording thread read. PhoneMediaRecorder queues each MediaRecorder that starts and can refuse
 * the voice call source. Muxer logs track keys and sample times, and addEncoder registers fake
 * MediaCodec encoders that copy or cut their input. The voice call tests set what the first
 * AudioRecord's reads return, which steers the source fallback, and then check the preferences
 * that remain.
 */
package com.obvibex.callrecordercore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.Surface;

import com.solsalia.audio.recorder.AacAudioOutput;
import com.solsalia.audio.recorder.AmrAudioOutput;
import com.solsalia.audio.recorder.AudioOutput;
import com.solsalia.audio.recorder.Recorder;
import com.solsalia.audio.recorder.RecorderConfig;
import com.solsalia.audio.recorder.WavAudioOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A call is recorded in every file type the settings offer: WAV and AAC 2 through the audio library from the
 * samples AudioRecord delivers, 3gp, AMR and AAC through MediaRecorder; the library's AMR and M4A recorders; and the
 * voice call source test that decides the fallbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioRecordingTest.PhoneMediaRecorder.class, AudioRecordingTest.Muxer.class})
public class AudioRecordingTest {

    /** Bytes per read at 44100 Hz mono: half of Robolectric's minimum AudioRecord buffer */
    private static final int CHUNK = 11024;
    /** Bytes the fake AAC encoder keeps of each buffer as its frame */
    private static final int AAC_FRAME = 64;

    private Context context;
    private SharedPreferences prefs;
    // A new Feed each test, because its latch counts down only once and its first AudioRecord
    // alone gets failFirst.
    private Feed feed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        feed = new Feed();
        // From here on, every AudioRecord Robolectric creates reads through this feed.
        ShadowAudioRecord.setSourceProvider(feed);
        // PhoneMediaRecorder's fields are static and outlive a test, so a recorder queued by an
        // earlier test could otherwise be returned by next().
        PhoneMediaRecorder.started.clear();
        PhoneMediaRecorder.voiceCallFails = false;
    }

    @Test
    public void wavCallHoldsTheFedSamplesWithTheGain() throws Exception {
        // File type "2" records WAV through the library, here from the microphone.
        settings("2", MediaRecorder.AudioSource.MIC);
        // 20 dB is a factor of 10 in amplitude (10^(20/20)), which is the gain the expected
        // samples use.
        SettingsKeys.setIntPref(context, "low-level-recording-gain-decibels", 20);
        RecordingDatabase database = new RecordingDatabase(context);
        // Number "555" with direction 0 gives a name ending _IN_555; the AAC test passes 1 and
        // gets _OUT_555.
        AudioRecorder recorder = new AudioRecorder(context, database, "555", 0);

        // The returned row id is used below to check that the database row holds the same path.
        int id = recorder.startRecording(0);
        // Three position events give three reads of CHUNK bytes each into the file.
        feed.deliver(3);
        recorder.stopRecording();

        assertTrue(recorder.filePath.endsWith("_IN_555.wav"));
        assertEquals(recorder.filePath, database.getRecording(id).getLocalPath());
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(recorder.filePath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 3 * 11024 = 33072 data bytes, 33116 in all.
        assertEquals(44 + 3 * CHUNK, wav.limit());
        assertEquals("RIFF", ascii(wav, 0, 4));
        // The RIFF size counts everything after its own 8 bytes: 36 + 33072.
        assertEquals(36 + 3 * CHUNK, wav.getInt(4));
        assertEquals("WAVEfmt ", ascii(wav, 8, 8));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));       // PCM
        assertEquals(1, wav.getShort(22));       // mono
        assertEquals(44100, wav.getInt(24));
        // 44100 samples per second * 2 bytes * 1 channel = 88200.
        assertEquals(88200, wav.getInt(28));     // bytes per second
        assertEquals(2, wav.getShort(32));       // block align
        assertEquals(16, wav.getShort(34));      // bits per sample
        assertEquals("data", ascii(wav, 36, 4));
        // The expected data starts at sample 5512 (CHUNK / 2 samples, the bytes of the discarded
        // first read) and spans 16536 samples. A sample of 1000 is written as 10000, and samples
        // beyond ±3276 clip at the 16-bit limits.
        assertEquals(3 * CHUNK, wav.getInt(40));
        // the first read only empties the buffer; 20 dB multiplies by 10
        assertArrayEquals(Feed.bytes(CHUNK / 2, 3 * CHUNK / 2, 10), Arrays.copyOfRange(wav.array(), 44, wav.limit()));
        // feed.record is the AudioRecord with a position listener, so this checks the source the
        // recording itself used.
        assertEquals(MediaRecorder.AudioSource.MIC, feed.record.getAudioSource());
    }

    @Test
    public void aac2CallHoldsAnAdtsFrameForEachFedBuffer() throws Exception {
        // The fake encoder keeps at most AAC_FRAME bytes of each input buffer, which is the first
        // 32 samples of each read.
        addEncoder("audio/mp4a-latm", (in, out) -> {
            in.limit(Math.min(in.limit(), in.position() + AAC_FRAME));
            out.put(in);
        });
        // File type "4" is AAC 2, encoded by the library from AudioRecord samples.
        settings("4", MediaRecorder.AudioSource.MIC);
        SettingsKeys.setIntPref(context, "low-level-recording-gain-decibels", 20);
        AudioRecorder recorder = new AudioRecorder(context, new RecordingDatabase(context), "555", 1);

        recorder.startRecording(1);
        feed.deliver(3);
        recorder.stopRecording();

        assertTrue(recorder.filePath.endsWith("_OUT_555.aac"));
        byte[] aac = Files.readAllBytes(new File(recorder.filePath).toPath());
        // Each frame is a 7-byte ADTS header plus 64 bytes, 71 in all; three frames make 213.
        assertEquals(3 * (7 + AAC_FRAME), aac.length);
        for (int f = 0; f < 3; f++) {
            int at = f * (7 + AAC_FRAME);
            // With length 71 the header's fourth byte is 0x40 (71 >> 11 is 0), the fifth is 8 (71
            // >> 3), and the sixth is 0xff ((71 & 7) << 5 is 0xe0, combined with 0x1f).
            int length = 7 + AAC_FRAME;
            // sync word, MPEG-4 without CRC; AAC LC, 44100 Hz (index 4), mono; frame length; buffer fullness 0x7ff
            assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xf1, (byte) (1 << 6 | 4 << 2), (byte) (1 << 6 | length >> 11),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc}, Arrays.copyOfRange(aac, at, at + 7));
            // Frame 0 comes from the second read, starting at sample 5512, because the first read
            // is dropped here too. Frame f holds the first 32 samples of read f + 1, times 10.
            assertArrayEquals("frame " + f, Feed.bytes(CHUNK / 2 * (f + 1), AAC_FRAME / 2, 10), Arrays.copyOfRange(aac, at + 7, at + length));
        }
    }

    @Test
    public void mediaRecorderCallsUseTheChosenSourceFormatAndPath() throws Exception {
        // These file types go through MediaRecorder, unlike WAV and AAC 2, which read AudioRecord
        // samples.
        int[][] cases = {
                // file type, output format, encoder
                {0, MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB},
                {1, MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.AudioEncoder.AMR_NB},
                {3, MediaRecorder.OutputFormat.AAC_ADTS, MediaRecorder.AudioEncoder.AAC},
        };
        String[] extensions = {".3gp", ".amr", ".aac"};
        // One database serves all three cases; each case checks only its own recorder's path.
        RecordingDatabase database = new RecordingDatabase(context);
        for (int i = 0; i < cases.length; i++) {
            settings(String.valueOf(cases[i][0]), MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            AudioRecorder recorder = new AudioRecorder(context, database, "555", 0);

            recorder.startRecording(0);
            // Takes the shadow before stopping, so its source, format and path can be read once it
            // is released.
            ShadowMediaRecorder started = PhoneMediaRecorder.next();
            recorder.stopRecording();

            assertTrue(recorder.filePath, recorder.filePath.endsWith(extensions[i]));
            assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, started.getAudioSource());
            assertEquals(cases[i][1], started.getOutputFormat());
            assertEquals(cases[i][2], started.getAudioEncoder());
            assertEquals(recorder.filePath, started.getOutputPath());
            // stopRecording() releases the MediaRecorder, not just stops it.
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, started.getState());
        }
    }

    @Test
    public void libraryAmrRecorderWritesTheEncodedFrames() throws Exception {
        // one 12.2 kbit/s frame (header 0x3c and 31 bytes) for each buffer
        addEncoder("audio/3gpp", (in, out) -> {
            // An input buffer with nothing left yields no frame, so only reads that carried
            // samples appear in the file.
            if (in.hasRemaining()) {
                out.put((byte) 0x3c);
                in.limit(Math.min(in.limit(), in.position() + 31));
                out.put(in);
            }
        });
        File file = new File(context.getCacheDir(), "library.amr");
        // Builds the library's AMR recorder directly, bypassing AudioRecorder and the app
        // settings, using the test Config.
        Recorder recorder = new com.solsalia.audio.recorder.RecorderFactory(context, new Config()).createRecorder("amr");

        recorder.start(file.getPath());
        feed.deliver(2);
        recorder.stop();

        // at 8000 Hz Robolectric's buffer is 4000 bytes, read in halves
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The file starts with the 6-byte AMR header before the frames.
        expected.write("#!AMR\n".getBytes("US-ASCII"));
        // Each read is 2000 bytes (1000 samples), and the first is dropped, so frame f starts at
        // sample 1000 * f. Feed.bytes gives 32 bytes, and the encoder keeps 31 of them.
        for (int f = 1; f <= 2; f++) {
            expected.write(0x3c);
            expected.write(Arrays.copyOf(Feed.bytes(1000 * f, 16, 1), 31));
        }
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void libraryM4aRecorderWritesTheEncodedFrames() throws Exception {
        addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
                in.limit(Math.min(in.limit(), in.position() + AAC_FRAME));
                out.put(in);
            }

            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Codec config data set here must reach the muxer's track, which the keys check
                // below confirms.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
            }
        });
        File file = new File(context.getCacheDir(), "library.m4a");
        Recorder recorder = new com.solsalia.audio.recorder.RecorderFactory(context, new Config()).createRecorder("m4a");

        recorder.start(file.getPath());
        feed.deliver(2);
        recorder.stop();

        // Robolectric's muxer writes the samples as they come
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Gain 1, because Config asks for 0 dB; the two frames are the first 32 samples of reads
        // starting at samples 5512 and 11024.
        expected.write(Feed.bytes(CHUNK / 2, AAC_FRAME / 2, 1));
        expected.write(Feed.bytes(CHUNK, AAC_FRAME / 2, 1));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        // Muxer.times gives the second sample 5512 * 1000000 / 44100 = 124988 microseconds, using
        // integer division.
        assertTrue("the track has the encoder's config data", Muxer.keys.contains("csd-0"));
        // each buffer lasts its CHUNK / 2 samples
        assertEquals(Arrays.asList(0L, CHUNK / 2 * 1000000L / 44100), Muxer.times);
    }

    @Test(timeout = 30000)
    public void encodedOutputsReportAFullDiskAndStillClose() throws Exception {
        // Pass-through encoders turn every input into output, so every buffer produces a frame
        // that must be written.
        addEncoder("audio/mp4a-latm", (in, out) -> out.put(in));
        addEncoder("audio/3gpp", (in, out) -> out.put(in));
        for (AudioOutput output : new AudioOutput[]{new AacAudioOutput(44100, 64000, 1, CHUNK / 2, CHUNK),
                new AmrAudioOutput(8000, 12200, 1, CHUNK / 2, CHUNK)}) {
            // /dev/full opens normally, but every write to it fails for lack of space.
            output.open("/dev/full", false);
            // more buffers than the encoder has, each frame failing to be written
            for (int i = 0; i < 12; i++)
                output.write(new byte[CHUNK], 0, CHUNK);
            // close() must raise the IOException from the failed frame writes; the 30 second
            // timeout turns a close that never returns into a failure.
            try {
                output.close();
                fail("closed without the write failure");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void wavOutputWritesOnlyTheGivenBytes() throws Exception {
        File file = new File(context.getCacheDir(), "part.wav");
        // 8000 Hz, 16-bit, mono.
        WavAudioOutput output = new WavAudioOutput(8000, (short) 16, 16, (short) 1);
        output.open(file.getPath(), false);
        // Offset 1 and length 4 select bytes 2 to 5; the bytes outside that range must not reach
        // the file.
        output.write(new byte[]{1, 2, 3, 4, 5, 6}, 1, 4);
        output.close();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus the 4 given bytes.
        assertEquals(48, wav.limit());
        assertEquals(4, wav.getInt(40));
        assertArrayEquals(new byte[]{2, 3, 4, 5}, Arrays.copyOfRange(wav.array(), 44, 48));
    }

    @Test
    public void unreadableVoiceCallFallsBackToVoiceCommunication() throws Exception {
        settings("2", MediaRecorder.AudioSource.VOICE_CALL);
        // The first AudioRecord is the voice call test recording, so only its reads fail; the
        // recording made afterwards reads samples normally.
        feed.failFirst = -3; // ERROR_INVALID_OPERATION from the test recording's read
        AudioRecorder recorder = new AudioRecorder(context, new RecordingDatabase(context), "555", 0);

        recorder.startRecording(0);
        feed.deliver(1);
        recorder.stopRecording();

        // The failed test switches the recording to VOICE_COMMUNICATION, stores that as the
        // source, and marks the test done with voice call disabled.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, feed.record.getAudioSource());
        assertEquals(String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION), prefs.getString("audio_source", ""));
        assertTrue(prefs.getBoolean("audio-source-voice-call-test-done", false));
        assertFalse(prefs.getBoolean("audio-source-voice-call-enabled", true));
        // The fallback recording still holds the one delivered buffer.
        assertEquals(44 + CHUNK, new File(recorder.filePath).length());
    }

    @Test
    public void voiceCallOnlyForMediaRecorderSwitchesWavToAmr() throws Exception {
        settings("2", MediaRecorder.AudioSource.VOICE_CALL);
        // The throwing read makes the AudioRecord path unusable, so the recorder tries voice call
        // through MediaRecorder instead.
        feed.failFirst = Integer.MIN_VALUE; // the test recording's read throws
        RecordingDatabase database = new RecordingDatabase(context);
        AudioRecorder recorder = new AudioRecorder(context, database, "555", 0);

        int id = recorder.startRecording(0);
        PhoneMediaRecorder.next(); // the AMR check's
        // The second MediaRecorder started is the call's own recording, from VOICE_CALL in AMR.
        ShadowMediaRecorder started = PhoneMediaRecorder.next();
        recorder.stopRecording();

        assertTrue(recorder.filePath.endsWith("_IN_555.amr"));
        assertEquals(recorder.filePath, database.getRecording(id).getLocalPath());
        // The switch to AMR is stored, so later calls also use file type "1".
        assertEquals("1", prefs.getString("file_type", ""));
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, started.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, started.getOutputFormat());
        assertEquals(recorder.filePath, started.getOutputPath());
        // MediaRecorder could record the voice call, so voice call stays enabled.
        assertTrue(prefs.getBoolean("audio-source-voice-call-enabled", false));
    }

    @Test
    public void voiceCallUnavailableFallsBackToTheMicrophone() throws Exception {
        settings("2", MediaRecorder.AudioSource.VOICE_CALL);
        feed.failFirst = Integer.MIN_VALUE;
        // With both the AudioRecord and MediaRecorder voice call paths failing, the recorder falls
        // back to the microphone.
        PhoneMediaRecorder.voiceCallFails = true;
        AudioRecorder recorder = new AudioRecorder(context, new RecordingDatabase(context), "555", 0);

        recorder.startRecording(0);
        feed.deliver(1);
        recorder.stopRecording();

        assertEquals(MediaRecorder.AudioSource.MIC, feed.record.getAudioSource());
        assertEquals(44 + CHUNK, new File(recorder.filePath).length());
        // recording from the microphone worked, so it becomes the source
        assertEquals(String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION), prefs.getString("audio_source", ""));
        assertTrue(prefs.getBoolean("audio-source-voice-call-test-done", false));
        assertFalse(prefs.getBoolean("audio-source-voice-call-enabled", true));
    }

    @Test
    public void workingVoiceCallIsKeptAndRecorded() throws Exception {
        // No reads fail, so the voice call test passes and VOICE_CALL is kept as the source.
        settings("2", MediaRecorder.AudioSource.VOICE_CALL);
        AudioRecorder recorder = new AudioRecorder(context, new RecordingDatabase(context), "555", 0);

        recorder.startRecording(0);
        feed.deliver(1);
        recorder.stopRecording();

        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, feed.record.getAudioSource());
        assertEquals(44 + CHUNK, new File(recorder.filePath).length());
        assertEquals(String.valueOf(MediaRecorder.AudioSource.VOICE_CALL), prefs.getString("audio_source", ""));
        assertTrue(prefs.getBoolean("audio-source-voice-call-test-done", false));
        assertTrue(prefs.getBoolean("audio-source-voice-call-enabled", false));
    }

    private void settings(String fileType, int audioSource) {
        // commit() writes synchronously, so the settings are in place before the recorder reads
        // them.
        prefs.edit().putString("file_type", fileType).putString("audio_source", String.valueOf(audioSource)).commit();
    }

    private static void addEncoder(String type, ShadowMediaCodec.CodecConfig.Codec transform) {
        // Input and output buffers are both 16384 bytes; the transform gets each input buffer and
        // writes its frame into the output buffer.
        ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(16384, 16384, transform));
    }

    private static String ascii(ByteBuffer buffer, int at, int length) {
        // Uses the platform's default charset; the header fields checked are plain ASCII.
        return new String(buffer.array(), at, length);
    }

    /**
     * The phone's MediaRecorder: keeps the recorders started, and when voiceCallFails refuses to start from the voice
     * call, as phones that keep the call audio away from apps do.
     */
    @Implements(MediaRecorder.class)
    public static class PhoneMediaRecorder extends ShadowMediaRecorder {
        /**
         * Shared between the recording thread, which adds, and the test thread, which polls.
         */
        static final BlockingQueue<ShadowMediaRecorder> started = new LinkedBlockingQueue<>();
        /**
         * Volatile, because setUp and the tests write it while the recording thread reads it in
         * start().
         */
        static volatile boolean voiceCallFails;

        @Implementation
        @Override
        protected void start() {
            // Throws before super.start(), so a refused recorder is never queued and next() will
            // not return it.
            if (voiceCallFails && getAudioSource() == MediaRecorder.AudioSource.VOICE_CALL)
                throw new IllegalStateException("start failed");
            super.start();
            // Queued only after a successful start, so next() returns only recorders that really
            // started.
            started.add(this);
        }

        /** The next recorder the recording thread starts */
        static ShadowMediaRecorder next() throws InterruptedException {
            // Waits up to 5 seconds for the recording thread; a timeout gives null and fails the
            // assertion.
            ShadowMediaRecorder recorder = started.poll(5, TimeUnit.SECONDS);
            assertNotNull("MediaRecorder started", recorder);
            return recorder;
        }
    }

    /** Robolectric's muxer, keeping the keys of each track's format and the time of each sample */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * Vectors, because the muxer's native calls may come from a thread other than the test's.
         */
        static final List<String> keys = new Vector<>();
        static final List<Long> times = new Vector<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] trackKeys, Object[] values) {
            keys.addAll(Arrays.asList(trackKeys));
            // Delegates after logging, so Robolectric's muxer still adds the track and writes the
            // file.
            return ShadowMediaMuxer.nativeAddTrack(muxer, trackKeys, values);
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                long time, int flags) {
            times.add(time);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, time, flags);
        }
    }

    /** Settings of the app's low level recordings */
    private static class Config extends RecorderConfig {
        public int getSampleRate() { return 44100; }
        public int getEncoderSampleRate() { return 44100; }
        public int getBitRateKbps() { return 64; }
        public int getAudioSource() { return MediaRecorder.AudioSource.MIC; }
        public int getAudioEncoding() { return 2; }
        public int getChannelConfig() { return 16; }
        public boolean onFileCreated(String path) { return true; }
        /**
         * 0 dB keeps samples unchanged, so the library tests expect Feed.bytes with gain 1.
         */
        public int getGainDecibels() { return 0; }
    }

    /**
     * The microphone: each AudioRecord reads the same known 16 bit samples from the start. Robolectric never calls
     * the position listener, so deliver() posts the notifications a recording waits for to its thread and runs them.
     */
    private static class Feed implements ShadowAudioRecord.AudioRecordSourceProvider {
        /** The recording's AudioRecord (the one with a position listener) and its thread's looper, at its first read */
        volatile AudioRecord record;
        volatile Looper looper;
        /** What the first AudioRecord's reads give: an error code, or Integer.MIN_VALUE to throw; 0 for samples */
        int failFirst;
        /**
         * Keyed by identity, so each AudioRecord keeps its own read position and failure mode.
         */
        private final Map<AudioRecord, Source> sources = new IdentityHashMap<>();
        /**
         * Counts down once, when the recording's listener-bearing AudioRecord first reads.
         */
        private final CountDownLatch started = new CountDownLatch(1);

        static int sample(int n) {
            // Values run from -4000 to 3999. For example, n = 0 gives -4000, and n = 1000 gives
            // 37000 % 8000 - 4000 = 1000.
            return (n * 37) % 8000 - 4000;
        }

        /** The little endian bytes of count samples from sample first, multiplied by gain and clipped to 16 bits */
        static byte[] bytes(int first, int count, int gain) {
            ByteBuffer buffer = ByteBuffer.allocate(2 * count).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < count; i++)
                buffer.putShort((short) Math.max(-32768, Math.min(32767, sample(first + i) * gain)));
            return buffer.array();
        }

        @Override
        public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
            // Only the first AudioRecord created gets failFirst, and later ones read samples. The
            // method is synchronized because AudioRecords may be created on different threads.
            return sources.computeIfAbsent(audioRecord, r -> new Source(r, sources.isEmpty() ? failFirst : 0));
        }

        private class Source implements ShadowAudioRecord.AudioRecordSource {
            private final AudioRecord audioRecord;
            private final int fail;
            private int position;

            Source(AudioRecord audioRecord, int fail) {
                this.audioRecord = audioRecord;
                this.fail = fail;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (fail == Integer.MIN_VALUE)
                    throw new IllegalStateException("no audio");
                // A negative value here is returned as the read's error code, in place of a byte
                // count.
                if (fail != 0)
                    return fail;
                // position counts bytes, so position / 2 is the next sample index; each read
                // continues where the previous one stopped.
                byte[] samples = bytes(position / 2, size / 2, 1);
                System.arraycopy(samples, 0, data, offset, samples.length);
                position += samples.length;
                // mEventHandler is set only once a position listener is registered, so an
                // AudioRecord read without a listener is never taken as the recording.
                if (record == null && ReflectionHelpers.getField(audioRecord, "mEventHandler") != null) {
                    record = audioRecord;
                    // The reading thread's looper, where the listener's events are handled.
                    looper = Looper.myLooper();
                    started.countDown();
                }
                return samples.length;
            }
        }

        /** Waits for the recording to start and lets it read count buffers */
        void deliver(int count) throws InterruptedException {
            // Waits up to 5 seconds for the recording's first read.
            assertTrue("recording started", started.await(5, TimeUnit.SECONDS));
            for (int i = 0; i < count; i++) {
                // postEventFromNative is AudioRecord's static entry for native events. Each
                // position event makes the recording read one more buffer, so deliver(3) adds 3 *
                // CHUNK bytes to a WAV file.
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(record)),
                        ClassParameter.from(int.class, 3), // NATIVE_EVENT_NEW_POS
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
            }
            // Runs the queued events on the recording thread's looper, so the reads are done when
            // deliver returns.
            shadowOf(looper).idle();
        }
    }
}
