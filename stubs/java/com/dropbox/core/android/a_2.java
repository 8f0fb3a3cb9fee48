// Stands in for the Dropbox SDK's Android sign-in (Auth) under its shortened name: starting the
// sign-in signs in at once, and the token is handed back afterwards.
package com.dropbox.core.android;

import android.content.Context;

public class a_2 {
    private static String token;

    /** Starts the sign-in for the app key. */
    public static void a(Context context, String appKey) {
        token = "stub-token-" + appKey;
    }

    /** The token of the finished sign-in, or null when none was started. */
    public static String a() {
        return token;
    }
}
