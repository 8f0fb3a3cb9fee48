/*
 * Builds a dated file path for a call, creates its folders and .nomedia markers, inserts the call
 * into the recordings database, and starts the recording on a separate high-priority thread.
 * startRecording holds lock while it inserts the row, and the thread takes the same lock, so the
 * thread's setup runs only once the row exists; stopRecording takes that lock too. On the thread,
 * a probe of the voice call source (WAV first, then AMR) stores its outcome in preferences and may
 * switch the file type to AMR or the source to the microphone; the probe repeats on later calls
 * until its done flag is stored. File types 2 and 4 on Jelly Bean and later record through
 * syncRecorder, the others through activeRecorder.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.solsalia.naudio.Conf;
import com.obvibex.callrecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a call into a file named after its date, time, direction and number.
 * The first time the voice call audio source is used it is tested on the
 * recording thread, and the audio source falls back to the microphone when
 * the test or the recording fails.
 */


public class AudioRecorder {

	private Context context;
	/**
	 * Path as built by buildFilePath, before AppUtils.resolvePath; the recording thread may
	 * replace it after switching WAV to AMR, and then moves the database row to the new path.
	 */
	public String filePath;
	private String phoneNumber;

	private RecordingDatabase callStore;
	/**
	 * File type code from the file_type preference: 0 is 3gp, 1 amr, 2 wav, 3 and 4 aac, and an
	 * unparsable value becomes 0; buildFilePath rewrites this field as a side effect.
	 */
	private int fileType;
	/**
	 * Source for this recording; the RecorderConfig handed to the new library reads it when asked,
	 * so it reflects any fallback made on the recording thread.
	 */
	private int audioSource;
	/**
	 * Serializes startRecording, the recording thread's setup and stopRecording.
	 */
	private Object lock;
	private Resources resources = null;
	private SharedPreferences prefs = null;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	/**
	 * Recorder for formats outside isNewLibraryFormat; released and set to null when the new
	 * library is used instead.
	 */
	private RecorderFactory activeRecorder = null;
	private com.solsalia.audio.recorder.RecorderFactory recorderFactory;
	/**
	 * Recorder for WAV and AAC from Jelly Bean on; stopRecording sets it to null after stopping.
	 */
	private com.solsalia.audio.recorder.Recorder syncRecorder;

	/**
	 * The path is built here, so the date and time in the file name are those of construction;
	 * prefs and both formats must be set before buildFilePath reads them. Direction 0 means
	 * incoming.
	 */
	public AudioRecorder(Context context,
						 RecordingDatabase callStore, String number,
						 int direction) {

		this.fileType = 0;
		this.context = context;
		lock = new Object();
		resources = context.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		timeFormat = new SimpleDateFormat("HH-mm-ss", Locale.ENGLISH);
		filePath = buildFilePath(number, direction);
		phoneNumber = number;
		try {
			this.callStore = callStore;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Probes VOICE_CALL with an AMR recorder and takes the probe's return value as the answer; a
	 * RecorderException from the probe goes to the caller.
	 */
	private boolean isVoiceCallSupportedFromRecorder() throws RecorderException {
		boolean supported = false;
		RecorderFactory voiceCallRec = RecorderFactory.createAmrRecorder(context, MediaRecorder.AudioSource.VOICE_CALL);
		supported = voiceCallRec.testAudioSource();
		if (supported)
			Log.i(getClass().getSimpleName(),"Voice Call audio source is supported");
		else {
			Log.i(getClass().getSimpleName(),"Voice Call audio source is NOT supported");
   		}
		return supported;
	}

	/**
	 * Probes VOICE_CALL with a WAV recorder, ignoring the probe's return value and asking
	 * isAudioSourceSupported afterwards instead.
	 */
	private boolean isVoiceCallSupportedFromFactory() throws RecorderException {
		boolean supported = false;
		RecorderFactory voiceCallRec = RecorderFactory.createWavRecorder(context, MediaRecorder.AudioSource.VOICE_CALL);
		voiceCallRec.testAudioSource();

		supported = voiceCallRec.isAudioSourceSupported();
		if (supported)
			Log.i(getClass().getSimpleName(),"Voice Call audio source is supported");
		else {
			Log.i(getClass().getSimpleName(),"Voice Call audio source is NOT supported");
		}
		return supported;
	}


	/**
	 * Derives the path from the recording_path preference, the current date and time, the
	 * direction and the number, and refreshes fileType on the way. Example: file type 2 with
	 * direction 0 gives <recording_path>/<yyyy-MM-dd>/call_<HH-mm-ss>_IN_<number>.wav, so each day
	 * gets its own folder.
	 */
	private String buildFilePath(String name, int direction) {
		Date date = new Date();
		String datePortion = dateFormat.format(date);
		String timePortion = timeFormat.format(date);
		String directionPortion = "OUT";
		String extension = "3gp";
		// Only 0 is written as IN; every other direction value is written as OUT.
		if (direction == 0) {
			directionPortion = "IN";
		}

		// A missing or non-numeric file_type becomes 0, the 3gp type.
		try {
			fileType = Integer.parseInt(prefs.getString(
				"file_type", AppUtils.getDefaultFileType()));
		} catch (Exception e) {
			fileType = 0;
		}


		// Codes outside 0 to 4 keep the 3gp extension set above.
		switch (fileType) {
			case 0:
				extension = "3gp";
				break;
			case 1:
				extension = "amr";
				break;
			case 2:
				extension = "wav";
				break;
			case 3:
			case 4:
				extension = "aac";
				break;
		}

		return String.format("%s/%s/call_%s_%s_%s.%s",
				prefs.getString("recording_path",
						AppUtils.DEFAULT_RECORDING_PATH), datePortion,
				timePortion, directionPortion, name,
				extension);
	}

	/**
	 * Unlike file_type, a non-numeric audio_source is not caught here, so the
	 * NumberFormatException from Integer.parseInt reaches the caller.
	 */
	private int getAudioSource() {
		return Integer.parseInt(prefs.getString("audio_source",
				SettingsKeys.getSchemaVersion()));
	}

	/**
	 * Stored as an int preference, 0 when unset, and passed to the new library through
	 * RecorderConfig.
	 */
	private int getGainDecibels() {
		return prefs.getInt("low-level-recording-gain-decibels", 0);
	}

	private boolean isForceVoiceCall() {
		return SettingsKeys.getBoolPref(context, "is-force-voicecall", false);
	}

	/**
	 * Checks storage, picks the recorder, starts the recording thread and returns the new database
	 * row id. The id comes back before recording begins, because the thread can't enter its
	 * synchronized block until this method leaves its own.
	 */
	public int startRecording(final int direction) throws IOException {
		int callRecordId;
		synchronized (lock) {

			// Without mounted external storage nothing is created, and the state string goes into
			// the error message.
			String extStorageState = Environment.getExternalStorageState();
			if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
				throw new IOException(String.format(
						resources.getString(R.string.sd_card_is_not_mounted),
						extStorageState));
			}


			if (Environment.getExternalStorageDirectory().canWrite())
			{
				// fall back to the default recording path if the directory can't be created
				File subPath = new File(AppUtils.resolvePath(filePath)).getParentFile();
				// When the chosen folder can't be made, the default path is saved to preferences
				// so later calls use it too; rebuilding the path also takes a fresh timestamp.
				if (!subPath.exists() && !subPath.mkdirs()) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("recording_path", AppUtils.DEFAULT_RECORDING_PATH);
					editor.commit();
					filePath = buildFilePath(phoneNumber, direction);
				}
			}


			// This check covers both the unchanged and the rebuilt path; failing here aborts
			// before any thread or row exists.
			File fAppDir = new File(AppUtils.resolvePath(filePath)).getParentFile();
			if (!fAppDir.exists() && !fAppDir.mkdirs()) {
				throw new IOException(
						resources
								.getString(R.string.path_to_file_could_not_created));
			}

			try {
				fileType = Integer.parseInt(prefs.getString(
					"file_type", AppUtils.getDefaultFileType()));
			} catch (Exception e) {
				fileType = 0;
			}

			audioSource = getAudioSource();
			// Created with the configured source; the thread may replace it after the voice call
			// probe.
			activeRecorder = RecorderFactory.create(context, fileType, audioSource);

			// Markers go in the day folder and in the recording root above it; any failure is
			// ignored so that recording still starts.
			try {
				String fullPath = AppUtils.resolvePath(filePath);
				File dir = new File(fullPath).getParentFile();
				File parentDir = new File(fullPath).getParentFile().getParentFile();
				createNoMediaFile(dir);
				createNoMediaFile(parentDir);
			}
			catch(Exception e) {

			}


			// The body runs under lock, so it starts only after this method has inserted the row
			// and returned.
			Thread t = new Thread() {
				public void run() {
					boolean fallbackToMic = false;
					boolean recFailed = true;
					synchronized (lock) {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
						// Counts failed probes that ended in a microphone fallback; it goes back
						// to 0 whenever the probe reaches a verdict.
						int counter = SettingsKeys.getIntPref(context, "audio-source-voice-call-test-counter", 0);


						// The probe runs only while the configured source is VOICE_CALL and no
						// verdict is stored; Looper.prepare runs on this new thread before the
						// probe recorders are made.
						if ((audioSource == MediaRecorder.AudioSource.VOICE_CALL) &&
							!SettingsKeys.getBoolPref(context, "audio-source-voice-call-test-done", false)) {
							Logger.info("AudioRecorder", "Checking voice call");

							Looper.prepare();

							// Check VC support
							recFailed = false;
							boolean voiceCallSupported = false;
							try {
								voiceCallSupported = isVoiceCallSupportedFromFactory();
								SettingsKeys.setBoolPref(context, "voice-call-not-Available-for-WAV", !voiceCallSupported);
								Logger.debug("AudioRecorder", "VoiceCall availabile WAV " + String.valueOf(voiceCallSupported));
							} catch (RecorderException e) {
								recFailed = true;
								Logger.error("AudioRecorder", "Failed to check Voice Call audio source WAV", e);
							} catch (IllegalStateException e) {
								recFailed = true;
								Logger.error("AudioRecorder", "Failed to check Voice Call audio source WAV", e);

							}

							// AMR is tried only when the WAV check threw; a WAV check that simply
							// answered no skips to the not-available branch below.
							if (recFailed && !voiceCallSupported) {
								SettingsKeys.setBoolPref(context, "voice-call-not-Available-for-WAV", true);
								recFailed = false;
								// The WAV check failed, so the voice call source is checked with AMR
								try {
									voiceCallSupported = isVoiceCallSupportedFromRecorder();
									SettingsKeys.setBoolPref(context, "voice-call-not-Available-for-AMR", !voiceCallSupported);
									// Switch WAV recordings to AMR
									if (voiceCallSupported && prefs.getString(
											"file_type", AppUtils.getDefaultFileType())
											.equals(String.valueOf(2))) {
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("file_type", String.valueOf(1));
										editor.commit();
										String oldPath = filePath;
										filePath = buildFilePath(phoneNumber, direction);
										callStore.updateFilePath(oldPath, filePath);
										audioSource = MediaRecorder.AudioSource.VOICE_CALL;
										activeRecorder = RecorderFactory.create(context, 1, audioSource);
									}
									Logger.debug("AudioRecorder", "VoiceCall availabile AMR " + String.valueOf(voiceCallSupported));
								} catch (RecorderException e) {
									recFailed = true;
									Logger.warn("AudioRecorder", "Failed to check Voice Call audio source AMR");
								} catch (IllegalStateException e) {
									recFailed = true;
									Logger.error("AudioRecorder", "Failed to check Voice Call audio source AMR", e);
								}
							} else {
								recFailed = false;
							}

							if (recFailed) { // WAV and AMR checks failed
								SettingsKeys.setBoolPref(context, "voice-call-not-Available-for-AMR", true);
								// fallback to mic if amr fails
								audioSource = MediaRecorder.AudioSource.MIC;
								activeRecorder = RecorderFactory.create(context, fileType, audioSource);
								fallbackToMic = true;
								// Each fallback raises the stored counter and leaves the verdict
								// unset, so the probe runs again on the next call.
								counter++;
								SettingsKeys.setIntPref(context, "audio-source-voice-call-test-counter", counter);

							} else if (voiceCallSupported){
								// A working source becomes the stored verdict, so later calls skip
								// the probe and use VOICE_CALL directly.
								SettingsKeys.setBoolPref(context, "audio-source-voice-call-enabled", voiceCallSupported);
								SettingsKeys.setBoolPref(context, "audio-source-voice-call-test-done", true);
								SettingsKeys.setIntPref(context, "audio-source-voice-call-test-counter", 0);
							} else {
								// The probe answered no without error: the verdict is stored,
								// resetAudioSourceToMic rewrites audio_source, and reading it back
								// makes this recording use the new source already.
								SettingsKeys.setBoolPref(context, "audio-source-voice-call-enabled", false);
								SettingsKeys.setBoolPref(context, "audio-source-voice-call-test-done", true);
								SettingsKeys.setIntPref(context, "audio-source-voice-call-test-counter", 0);
								// set to regular audio source settings
								resetAudioSourceToMic();
								audioSource = getAudioSource();
								activeRecorder = RecorderFactory.create(context, fileType, audioSource);

								Logger.info("AudioRecorder", "Voice Call not available: Settings Audio source to MIC");
							}
							Logger.info("AudioRecorder",String.format("VoiceCall Counter = %d",counter));
							Logger.debug("AudioRecorder", "Checking voice call done");
						}

						// The new library reads this config when it creates its recorder: 44100 Hz
						// mono 16-bit PCM at 64 kbps, with source and gain taken from this object
						// at each call.
						recorderFactory = new com.solsalia.audio.recorder.RecorderFactory(context, new com.solsalia.audio.recorder.RecorderConfig() {
							public int getSampleRate() {
								return 44100;
							}

							public int getEncoderSampleRate() {
								return 44100;
							}

							public int getBitRateKbps() {
								return 64;
							}

							public int getAudioSource() {
								return audioSource;
							}

							public int getAudioEncoding() {
								return AudioFormat.ENCODING_PCM_16BIT;
							}

							public int getChannelConfig() {

								return AudioFormat.CHANNEL_IN_MONO;
							}

							public boolean onFileCreated(String path) {
								return true;
							}

							@Override
							public int getGainDecibels() {
								return AudioRecorder.this.getGainDecibels();
							}
						});

						// Same code-to-extension mapping as buildFilePath, except that an unknown
						// code defaults to amr here.
						String extension = "amr";
						switch (fileType) {
							case 0:
								extension = "3gp";
								break;
							case 1:
								extension = "amr";
								break;
							case 2:
								extension = "wav";
								break;
							case 3:
							case 4:
								extension = "aac";
								break;
						}


						// One recorder stays in use: the new library takes WAV and AAC on Jelly
						// Bean and later and the spare activeRecorder is released; every other
						// format uses activeRecorder, prepared for filePath.
						if(isNewLibraryFormat(fileType)){
							syncRecorder = recorderFactory.createRecorder(extension);
							activeRecorder.release();
							activeRecorder = null;
						} else {
							activeRecorder.setup();
							activeRecorder.setOutputFile(filePath);
							activeRecorder.prepare();
						}

						try {
							Conf conf = null;
							boolean audioSetup = false;
							if (isNewLibraryFormat(fileType)) {
								Logger.debug("AudioRecorder", "RECORDING: Using New recording library");

								// With forced voice call, phase1 gets the recorder's session id
								// before start, and phase2 runs after start only when phase1
								// reported success.
								if(isForceVoiceCall() == true) {
									Logger.debug("AudioRecorder", "RECORDING: Force Voice Call");
									conf = Conf.getInstance();
									audioSetup = conf.phase1(syncRecorder.getSessionId());
								}

								syncRecorder.start(filePath);

								if(audioSetup == true && conf != null){
									conf.phase2();
								}
							} else {
								Logger.debug("AudioRecorder", "RECORDING: Using old implementation");
								activeRecorder.start();
							}

							recFailed = false;
						} catch (RecorderException r) {
							// a failed start only counts while falling back to the microphone
							recFailed = fallbackToMic;
							Logger.error("AudioRecorder", "Failed to start recording.", r);
						} catch (IOException e) {
							recFailed = fallbackToMic;
							Logger.error("AudioRecorder","Failed to start recording.", e);
						} catch (IllegalStateException e) {
							recFailed = fallbackToMic;
							Logger.error("AudioRecorder","Failed to start recording.", e);
						} catch (Exception e) {
							recFailed = fallbackToMic;
							Logger.error("AudioRecorder", "Failed to start recording", e);
						}

						// && binds before ||, so this reads (mic fallback started) or (mic
						// fallback failed to start and counter above 3). recFailed is true here
						// only after a fallback, so without one this never fires. Example: the
						// fourth failing probe raises counter to 4, and then even a failed mic
						// start stores the microphone setting and marks the test done.
						if (fallbackToMic && !recFailed || recFailed && counter > 3) {
							Logger.info("AudioRecorder", String.format("Settings Audio Source to MIC (counter = %d)",counter));
							resetAudioSourceToMic();
							SettingsKeys.setBoolPref(context, "audio-source-voice-call-enabled", false);
							SettingsKeys.setBoolPref(context, "audio-source-voice-call-test-done", true);
							SettingsKeys.setIntPref(context, "audio-source-voice-call-test-counter", 0);
						}
					}
				}
			};
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();

			// Incoming calls (direction 0) are stored under phoneNumber; any other direction uses
			// SettingsKeys.sourceName as the number. The row is inserted while lock is still held.
			if (direction == 0) {
				String displayName = resolveDisplayName(phoneNumber);
				callRecordId = callStore.insertRecord("", filePath, phoneNumber, 0, displayName);
			} else {
				String displayName = resolveDisplayName(SettingsKeys.sourceName);
				callRecordId = callStore.insertRecord("", filePath, SettingsKeys.sourceName, 1, displayName);
			}
		}
		return callRecordId;
	}

	/**
	 * Stores VOICE_COMMUNICATION as the source from Lollipop on and plain MIC before; commit
	 * persists it before the caller reads it back.
	 */
	private void resetAudioSourceToMic() {
		SharedPreferences.Editor editor = prefs.edit();
		if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			editor.putString("audio_source",
				String.valueOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION));
		} else {
			editor.putString("audio_source",
				String.valueOf(MediaRecorder.AudioSource.MIC));
		}
		editor.commit();
	}

	/**
	 * Returns the contact name when the lookup finds one, otherwise the number, or the unknown
	 * string when the number is empty as well.
	 */
	private String resolveDisplayName(String number) {
		String name = ContactLookup.queryPhoneLookup(context, number, null, null);
		if (name.length() == 0) {
			if (number.length() == 0){
				number = resources.getString(R.string.unknown);}
		} else number = name; //set the name to the contact name if we found it
		return number;
	}

	/**
	 * Creates an empty .nomedia file in dir unless one exists; each step prints its own
	 * IOException and moves on.
	 */
	public void createNoMediaFile(File dir){
		String path = dir.toString()+"/.nomedia";
		File noMedia = new File(path);
		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			FileOutputStream fileOutput = null;
			try {
				fileOutput = new FileOutputStream(noMedia);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			try {
				fileOutput.write("".getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops whichever recorder isNewLibraryFormat selects for the current fileType; waiting on
	 * lock keeps it from interleaving with the recording thread's setup.
	 */
	public void stopRecording() throws IOException {
		synchronized (lock) {
			if (isNewLibraryFormat(fileType)) {
				if (syncRecorder != null) {
					syncRecorder.stop();
					syncRecorder = null;
				}
			} else {
				if (activeRecorder != null) {
					activeRecorder.stop();
					activeRecorder.release();
				}
			}
		}
	}

	// WAV and AAC are recorded with the new library from Jelly Bean on
	private boolean isNewLibraryFormat(int fileType) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) &&
			((fileType == 4) ||
				(fileType == 2));
	}
}
