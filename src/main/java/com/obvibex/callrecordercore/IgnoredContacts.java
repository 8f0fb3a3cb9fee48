/*
 * Keeps the single list of contacts excluded from recording, under the "contacts_to_ignore" key,
 * and moves contacts between it and RecordedContacts.
 */
package com.obvibex.callrecordercore;

import android.content.Context;

import com.obvibex.callrecorder.R;

public class IgnoredContacts extends CallRecordList {

    private static IgnoredContacts instance = null;

    public static IgnoredContacts getInstance() {
        return instance;
    }

    /**
     * Only the first caller's context builds the list; contexts passed later are ignored.
     */
    public static IgnoredContacts getOrCreateInstance(Context context) {
        if (instance == null )
            instance = new IgnoredContacts(context);

        return instance;
    }


    private IgnoredContacts(Context context) {
        this.setAccountKey("contacts_to_ignore");
        this.database = new CallDatabase(context);
        this.loadEntries(context);
    }

    /**
     * Removal from the ignore list happens at once, adds the number to RecordedContacts and
     * refreshes the details screen; adding to the list only asks for confirmation and changes
     * nothing here.
     */
    public void toggleIgnore(Context context, String number, long contactId) {

        if (containsId(contactId))  {
            removeEntry(number, contactId);

            RecordedContacts rc = RecordedContacts.getOrCreateInstance(context);
            rc.addNumber(number);

            RecordingDetailsActivity.getInstance().refreshContactSettings();
        }
        else {
            RecordingDetailsActivity.getInstance().confirmContactAction(R.string.are_you_sure_dont_record_contact, number, contactId);
        }
    }
}
