package com.obvibex.callrecordercore;

import java.util.HashMap;

/**
 * Values kept for the current call; RecordingService clears it when the call ends.
 */
public class CallCache {

    private static final CallCache instance = new CallCache();

    private final HashMap<String, Object> values = new HashMap<>();

    public static CallCache getInstance() {
        return instance;
    }

    public void clear() {
        values.clear();
    }
}
