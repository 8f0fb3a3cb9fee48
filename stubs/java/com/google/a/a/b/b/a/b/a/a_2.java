// Stands in for Google's account credential (GoogleAccountCredential) under its shortened name:
// a plain sign-in whose account picker is the system's choose-account screen.
package com.google.a.a.b.b.a.b.a;

import android.accounts.AccountManager;
import android.content.Intent;

public class a_2 {
    /** The intent that lets the user choose a Google account (result extra AccountManager.KEY_ACCOUNT_NAME). */
    public Intent a() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"},
                null, null, null, null);
    }
}
