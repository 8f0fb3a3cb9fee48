// Stands in for Google's account credential (GoogleAccountCredential, from the Google API client for
// Android): a plain sign-in whose account picker is the system's choose-account screen.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleAccountCredential {
    /** The intent that lets the user choose a Google account (result extra AccountManager.KEY_ACCOUNT_NAME). */
    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }
}
