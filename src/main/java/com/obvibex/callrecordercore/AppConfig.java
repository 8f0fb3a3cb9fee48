package com.obvibex.callrecordercore;

import com.obvibex.callrecorder.CallRecorderService;

/**
 * Build configuration read by SettingsKeys.
 */
public class AppConfig {

    public Class<?> getServiceClass() {
        return CallRecorderService.class;
    }
}
