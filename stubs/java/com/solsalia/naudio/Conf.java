package com.solsalia.naudio;

/**
 * Stands in for the device audio-routing tweak used for "is-force-voicecall" recordings: on some
 * devices it reroutes the call audio into the recorder's audio session (phase1 before the recording
 * starts, phase2 after). That tweak cannot be had here, so phase1 reports it was not applied and
 * the recording goes ahead with the plain audio source.
 */
public class Conf {

	private static Conf instance;

	public static synchronized Conf getInstance() {
		if (instance == null) {
			instance = new Conf();
		}
		return instance;
	}

	public static synchronized void destroyInstance() {
		instance = null;
	}

	/**
	 * Returns whether the routing was set up for the audio session; never here.
	 */
	public boolean phase1(int sessionId) {
		return false;
	}

	public void phase2() {
	}
}
