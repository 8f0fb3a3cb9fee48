// Stands in for Dropbox's Android sign-in (Auth, from the Android SDK): starting the sign-in signs
// in at once, and the token is handed back afterwards.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token;

    /** Starts the sign-in for the app key. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "stub-token-" + appKey;
    }

    /** The token of the finished sign-in, or null when none was started. */
    public static String getOAuth2Token() {
        return token;
    }
}
