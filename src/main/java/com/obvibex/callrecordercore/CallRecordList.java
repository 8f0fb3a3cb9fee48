/*
 * Keeps an in-memory map of recording entries, keyed by contact id, for one account key. The map
 * is loaded from a RecordingDatabase and changed through it, and each database call is wrapped in
 * its own open and close. Number checks first resolve a phone number to a contact id and then look
 * that id up in the map. The database is never assigned here, so a subclass must set it before any
 * load, add or remove call.
 */
package com.obvibex.callrecordercore;

import android.content.Context;

import java.util.HashMap;

public abstract class CallRecordList {
    /**
     * Empty until setAccountKey is called; it is passed to every database query and change.
     */
    private String accountKey = "";
    protected RecordingDatabase database;
    protected HashMap<Long, RecordingItem> entries = new HashMap<>();

    protected CallRecordList() {
    }

    protected HashMap<Long, RecordingItem> getEntries() {
        return this.entries;
    }

    protected void setEntries(HashMap<Long, RecordingItem> entries) {
        this.entries = entries;
    }

    protected void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    protected void loadEntries(Context context) {
        this.database.open();
        // Replaces the whole map with the query result, so entries held before the call are
        // dropped, not merged.
        setEntries(this.database.queryEntries(this.accountKey));
        this.database.close();
    }

    public boolean containsNumber(Context context, String number) {
        return containsNumberLookup(context, number);
    }

    private boolean containsNumberLookup(Context context, String number) {
        long lookupContactId = ContactLookup.lookupContactId(context, number, new StringBuilder(""));
        // A lookup id of 0 counts as no matching contact, so an unknown number reports false
        // without checking the map.
        if (lookupContactId == 0) {
            return false;
        }
        return this.entries.containsKey(lookupContactId);
    }

    public boolean containsId(long contactId) {
        return this.entries.containsKey(contactId);
    }

    public void addNumber(String number) {
        this.database.open();
        // The database call gets the live entry map as well as the number.
        this.database.addEntry(this.accountKey, this.entries, number);
        this.database.close();
    }

    public void removeEntry(String number, long contactId) {
        this.database.open();
        this.database.removeEntry(this.accountKey, this.entries, number, contactId);
        this.database.close();
    }
}
