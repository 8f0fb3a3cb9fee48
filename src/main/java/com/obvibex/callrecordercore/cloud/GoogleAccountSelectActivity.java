/*
 * Signs the Google Drive service into an account the user picks, and starts a full sync on
 * success. onCreate opens the account chooser under request code 1, and the chosen name goes to
 * authenticate with this activity as the listener. The listener callbacks either finish the
 * activity or show an error dialog. The canFinish flag blocks the back button while authentication
 * is in progress.
 */
package com.obvibex.callrecordercore.cloud;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.RecordingDatabase;

public class GoogleAccountSelectActivity extends AppCompatActivity implements AuthListener {
    private GoogleDriveCloudService driveService;
    private GoogleAccountCredential accountPicker;

    /**
     * False from the moment authentication starts until a listener callback arrives.
     */
    private boolean canFinish;
    private String selectedAccount = null;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.drive_authentication);
        AppUtils.setupActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        driveService = new GoogleDriveCloudService(this);
        accountPicker = driveService.getAccountCredential();

        canFinish = true;
        // Request code 1 marks the account chooser's result in onActivityResult.
        startActivityForResult(accountPicker.newChooseAccountIntent(), 1);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // A cancelled chooser, or one that returns no data or extras, closes the activity;
                // an OK result with no account name leaves it open with nothing in progress.
                if (resultCode == RESULT_OK && (data != null) && (data.getExtras() != null)) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    selectedAccount = accountName;
                    if (accountName != null) {
                        canFinish = false;
                        driveService.authenticate(accountName, this);
                    }

                } else {
                    finish();
                }
                break;
            // An OK result for request code 2 marks the service authorized and retries
            // authentication with the stored account; any other result reopens the chooser.
            case 2:
                if (resultCode == RESULT_OK) {
                    connectSelectedAccount();
                } else {
                    // Let's go back to the dialog
                    startActivityForResult(accountPicker.newChooseAccountIntent(), 1);
                }
                break;
        }
    }

    private void connectSelectedAccount() {
        driveService.setAuthorized(true);
        driveService.authenticate(selectedAccount, this);
    }

    @Override
    public void onAuthDone() {
        // Signed in: a full sync brings the cloud's recordings into the list.
        new RecordingDatabase(this).startFullSync();
        canFinish = true;
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while authentication runs, so the user cannot leave before a callback
        // arrives.
        if (canFinish) {
            super.onBackPressed();
        }
    }

    @Override
    public void onAuthFailed(final String message) {
        // The dialog is built on the UI thread, whichever thread delivered the failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canFinish = true;
                AlertDialog.Builder dlg = new AlertDialog.Builder(GoogleAccountSelectActivity.this);
                dlg.setTitle(R.string.authentication_failed);
                dlg.setMessage(message);
                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        finish();
                    }
                });
                // The dialog cannot be cancelled, so the only way out is the OK button, which
                // finishes the activity.
                dlg.setCancelable(false);

                Dialog dialog = dlg.create();
                // Errors from show are logged instead of propagating out of the runnable.
                try {
                    dialog.show();
                } catch (Exception ex) {
                    Log.e("GoogleAccountSelectActivity", "Cant show authentication error.", ex);
                }

            }
        });

    }
    
    @Override
    public void onAuthCancelled() {
        // Cancellation only re-enables Back; the activity stays open.
        canFinish = true;
    }


}
