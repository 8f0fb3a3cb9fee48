package com.obvibex.callrecordercore.cloud;

/**
 * Authentication callback interface. Will be called with result of the asynchronous authentication.
 */
public interface AuthListener {
    void onAuthDone();
    void onAuthFailed(String error);
    void onAuthCancelled();
}
