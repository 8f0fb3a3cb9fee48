/*
 * Keeps the single list of contacts marked for automatic saving, stored under the
 * "contacts_to_autosave" key, and picks the confirmation the details screen shows before a
 * contact's membership changes.
 */
package com.obvibex.callrecordercore;

import android.content.Context;

import com.obvibex.callrecorder.R;

public class AutoSaveContacts extends CallRecordList {

    private static AutoSaveContacts instance = null;

    /**
     * Returns null until getOrCreateInstance has run once.
     */
    public static AutoSaveContacts getInstance() {
        return instance;
    }

    /**
     * Only the first caller's context builds the list; contexts passed later are ignored.
     */
    public static AutoSaveContacts getOrCreateInstance(Context context) {
        if (instance == null )
            instance = new AutoSaveContacts(context);

        return instance;
    }


    private AutoSaveContacts(Context context) {
        this.setAccountKey("contacts_to_autosave");
        this.database = new CallDatabase(context);
        this.loadEntries(context);
    }

    /**
     * A listed contact id gets the "don't save" confirmation and any other id the "save" one; the
     * list itself is not changed here.
     */
    public void showAutoSavePrompt(Context context, String number, long contactId) {
        if (containsId(contactId))  {
            RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_save_contact, number, contactId);
        }
        else {
            RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_save_contact, number, contactId);
        }
    }
}
