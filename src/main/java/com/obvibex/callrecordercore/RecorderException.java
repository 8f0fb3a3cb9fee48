package com.obvibex.callrecordercore;

/**
 * A recorder could not be started or its audio source could not be tested.
 */
public class RecorderException extends Exception {

	public RecorderException(String message, Throwable cause) {
		super(message, cause);
	}
}
