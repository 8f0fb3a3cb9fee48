package com.solsalia.pro;

import com.obvibex.callrecordercore.RecordingService;

/**
 * The Pro app's recording service.
 */
public class CallRecorderProService extends RecordingService {

    @Override
    public boolean supportsShake() {
        return true;
    }
}
