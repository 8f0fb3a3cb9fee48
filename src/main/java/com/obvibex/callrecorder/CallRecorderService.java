package com.obvibex.callrecorder;

import com.obvibex.callrecordercore.RecordingService;

/**
 * The free app's recording service.
 */
public class CallRecorderService extends RecordingService {

    @Override
    public boolean supportsShake() {
        return true;
    }
}
