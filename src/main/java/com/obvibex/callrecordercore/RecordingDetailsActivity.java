/*
 * Shows one finished recording with its caller and time, and lets the user play it or change
 * whether the caller is recorded, ignored or saved automatically. Each button hands the number and
 * contact id to its list, RecordedContacts, IgnoredContacts or AutoSaveContacts.
 * confirmContactAction asks before a list change is made and then relabels the buttons through
 * refreshContactSettings. The static instance lets other code reach the screen while it is alive,
 * and the options menu shows any of the three lists.
 */
package com.obvibex.callrecordercore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.player.PlayerActivityLowLevel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shown after a call when "immediate_action" is on: the new recording, and whether the contact is
 * recorded, ignored and saved to the cloud.
 */
public class RecordingDetailsActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, it is null before the first screen is created and
     * after the last one is destroyed.
     */
    private static RecordingDetailsActivity instance = null;

    private String number;
    private long contactId;
    private Button recordButton;
    private Button ignoreButton;
    private Button autoSaveButton;

    public static RecordingDetailsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_details);
        AppUtils.setupActivity(this);
        instance = this;

        Intent intent = getIntent();
        number = intent.getStringExtra("phoneNumber");
        // A contact found by the number takes precedence over the id passed in the intent, which
        // is used only when the lookup returns 0.
        contactId = ContactLookup.lookupContactId(this, number, new StringBuilder());
        if (contactId == 0) {
            contactId = intent.getLongExtra("contactid", 0);
        }

        ((TextView) findViewById(R.id.details_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.details_number)).setText(number);
        ((TextView) findViewById(R.id.details_time)).setText(
                DateFormat.getDateTimeInstance().format(new Date(intent.getLongExtra("time", 0))));

        findViewById(R.id.details_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the details carry the extras the player reads ("id", "path", "name", "contactkey")
                startActivity(new Intent(getIntent()).setClass(RecordingDetailsActivity.this, PlayerActivityLowLevel.class)
                        .putExtra("source_type", 3));
            }
        });

        recordButton = (Button) findViewById(R.id.details_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordedContacts.getOrCreateInstance(RecordingDetailsActivity.this)
                        .toggleRecord(RecordingDetailsActivity.this, number, contactId);
            }
        });
        ignoreButton = (Button) findViewById(R.id.details_ignore);
        ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IgnoredContacts.getOrCreateInstance(RecordingDetailsActivity.this)
                        .toggleIgnore(RecordingDetailsActivity.this, number, contactId);
            }
        });
        autoSaveButton = (Button) findViewById(R.id.details_autosave);
        autoSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoSaveContacts.getOrCreateInstance(RecordingDetailsActivity.this)
                        .showAutoSavePrompt(RecordingDetailsActivity.this, number, contactId);
            }
        });
        // This runs last because it dereferences the three buttons assigned above.
        refreshContactSettings();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still points here, so a newer screen created before
        // this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Asks before the contact leaves or joins a list; stringId is the question and picks the move.
     */
    public void confirmContactAction(final int stringId, final String number, final long contactId) {
        // setMessage takes the string resource directly, and the same id decides what happens when
        // Yes is pressed; Cancel closes the dialog with no change.
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The three questions are told apart by resource id, and any other id
                        // changes nothing but still relabels the buttons. Choosing not to record a
                        // contact also adds the number to the ignored list.
                        if (stringId == R.string.are_you_sure_dont_record_contact) {
                            RecordedContacts.getOrCreateInstance(RecordingDetailsActivity.this).removeEntry(number, contactId);
                            IgnoredContacts.getOrCreateInstance(RecordingDetailsActivity.this).addNumber(number);
                        } else if (stringId == R.string.are_you_sure_save_contact) {
                            AutoSaveContacts.getOrCreateInstance(RecordingDetailsActivity.this).addNumber(number);
                        } else if (stringId == R.string.are_you_sure_dont_save_contact) {
                            AutoSaveContacts.getOrCreateInstance(RecordingDetailsActivity.this).removeEntry(number, contactId);
                        }
                        // Refreshing after the list change keeps the labels in line with the new
                        // state.
                        refreshContactSettings();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Labels each button with what pressing it would do for the contact's current state.
     */
    public void refreshContactSettings() {
        // Each label offers the opposite of the current state; for example, a contact already
        // recorded shows stop_recording_contact.
        recordButton.setText(RecordedContacts.getOrCreateInstance(this).containsId(contactId)
                ? R.string.stop_recording_contact : R.string.record_contact);
        ignoreButton.setText(IgnoredContacts.getOrCreateInstance(this).containsId(contactId)
                ? R.string.stop_ignoring_contact : R.string.ignore_contact);
        autoSaveButton.setText(AutoSaveContacts.getOrCreateInstance(this).containsId(contactId)
                ? R.string.stop_autosave_contact : R.string.autosave_contact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers the three contact lists handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.recording_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_recorded_contacts:
                showContactList(RecordedContacts.getOrCreateInstance(this), R.string.recorded_contacts);
                return true;
            case R.id.menu_ignored_contacts:
                showContactList(IgnoredContacts.getOrCreateInstance(this), R.string.ignored_contacts);
                return true;
            case R.id.menu_autosave_contacts:
                showContactList(AutoSaveContacts.getOrCreateInstance(this), R.string.autosave_contacts);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the contacts of one list under their current names, looked up by their lookup keys.
     */
    private void showContactList(CallRecordList list, int titleId) {
        ArrayList<RecordingItem> contacts = new ArrayList<RecordingItem>();
        for (RecordingItem entry : list.getEntries().values()) {
            // Each entry is resolved again by its lookup key, so the dialog shows current contact
            // data; an entry whose contact no longer resolves is left out.
            RecordingItem contact = ContactLookup.findContact(this, entry.getLookupKey(), new StringBuilder());
            if (contact != null) {
                contacts.add(contact);
            }
        }
        // The null listener gives the rows no action of their own.
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setAdapter(new ContactAdapter(this, R.layout.contact, contacts), null)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
