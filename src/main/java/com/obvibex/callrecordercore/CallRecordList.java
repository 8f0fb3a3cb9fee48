package com.obvibex.callrecordercore;

import android.content.Context;

import java.util.HashMap;

/**
 * A list of recordings keyed by contact id, loaded from the database for one account key.
 */
public abstract class CallRecordList {
    private String accountKey = "";
    /**
     * Subclasses must assign this before calling any method that opens the database.
     */
    protected RecordingDatabase database;
    protected HashMap<Long, RecordingItem> entries = new HashMap<>();

    protected CallRecordList() {
    }

    protected HashMap<Long, RecordingItem> getEntries() {
        return this.entries;
    }

    protected void setEntries(HashMap<Long, RecordingItem> hashMap) {
        this.entries = hashMap;
    }

    protected void setAccountKey(String str) {
        this.accountKey = str;
    }

    protected void loadEntries(Context context) {
        this.database.open();
        setEntries(this.database.queryEntries(this.accountKey));
        this.database.close();
    }

    public boolean containsNumber(Context context, String str) {
        return containsNumberLookup(context, str);
    }

    /**
     * Zero from the lookup means no contact was found, which is treated as not in the list.
     */
    private boolean containsNumberLookup(Context context, String str) {
        long lookupContactId = ContactLookup.lookupContactId(context, str, new StringBuilder(""));
        if (lookupContactId == 0) {
            return false;
        }
        return this.entries.containsKey(Long.valueOf(lookupContactId));
    }

    public boolean containsId(long j) {
        return this.entries.containsKey(Long.valueOf(j));
    }

    /**
     * Passes the in-memory map so the database call can update it alongside the stored rows.
     */
    public void addNumber(String str) {
        this.database.open();
        this.database.addEntry(this.accountKey, this.entries, str);
        this.database.close();
    }

    public void addEntryWithId(String str, long j) {
        this.database.open();
        this.database.addEntryWithId(this.accountKey, this.entries, str, j);
        this.database.close();
    }
}
