/*
 * Keeps the single list of contacts chosen for recording, under the "contacts_to_record" key, and
 * mirrors IgnoredContacts.
 */
package com.obvibex.callrecordercore;

import android.content.Context;

import com.obvibex.callrecorder.R;

public class RecordedContacts extends CallRecordList {

    private static RecordedContacts instance = null;

    public static RecordedContacts getInstance() {
        return instance;
    }

    /**
     * Only the first caller's context builds the list; contexts passed later are ignored.
     */
    public static RecordedContacts getOrCreateInstance(Context context) {
        if (instance == null )
            instance = new RecordedContacts(context);

        return instance;
    }


    private RecordedContacts(Context context) {
        this.setAccountKey("contacts_to_record");
        this.database = new CallDatabase(context);
        this.loadEntries(context);
    }

    /**
     * Adding happens at once: the number is added here and removed from IgnoredContacts so that it
     * sits in only one list, then the details screen is refreshed. Removal only asks for
     * confirmation.
     */
    public void toggleRecord(Context context, String number, long contactId) {
        if (containsId(contactId)) {
            RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_record_contact, number, contactId);
        }
        else {
            addNumber(number);

            IgnoredContacts ic = IgnoredContacts.getOrCreateInstance(context);
            ic.removeEntry(number, contactId);

            RecordingDetailsActivity.getInstance().refreshContactSettings();
        }
    }
}
