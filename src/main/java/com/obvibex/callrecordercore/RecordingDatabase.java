/*
 * Stores call recordings and per-account contact lists in SQLite, and maps rows to and from
 * FileRecord objects. Reads go through query, which copies each column of the recordings table
 * onto a FileRecord; writes build ContentValues column by column or, through toValues, from a
 * whole record. The sync_state column links it to the sync service: deleting a cloud recording or
 * queuing an upload only sets a state, and startSync sends SyncService the action number for the
 * remote work. Rows in state 6 or 7 are left out of the time, starred and per-number lists but not
 * out of getRecordings or getPendingChanges.
 */
package com.obvibex.callrecordercore;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.obvibex.callrecordercore.cloud.SyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The recordings and the contact lists, kept in SQLite. Every method opens the database when it is not open yet,
 * so open and close only bracket a caller's batch of work.
 */
public class RecordingDatabase {

    private static final String RECORDS = "recordings";
    private static final String CONTACTS = "contact_lists";

    private Context context;
    private SQLiteOpenHelper helper;

    public RecordingDatabase(Context context) {
        // Using the application context, when there is one, keeps a long-lived database object
        // from holding on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        helper = new SQLiteOpenHelper(this.context, "recordings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + RECORDS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, number TEXT,"
                        + " name TEXT, date INTEGER, call_type INTEGER, duration INTEGER, comment_subject TEXT,"
                        + " comment_body TEXT, kept INTEGER, file_deleted INTEGER, status TEXT, contact_key TEXT,"
                        + " contact_id INTEGER, sync_state INTEGER, remote_path TEXT, remote_meta_path TEXT)");
                // contact_lists has no key; addEntry avoids duplicates by checking the caller's
                // map, not the table.
                db.execSQL("CREATE TABLE " + CONTACTS + " (account_key TEXT, contact_id INTEGER, lookup_key TEXT, name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * open, openReadable and openWritable all do the same thing: they open the one writable
     * database, which the helper then keeps until close.
     */
    public void open() {
        db();
    }

    public void openReadable() {
        db();
    }

    public void openWritable() {
        db();
    }

    /**
     * After close, the next call to any method reopens the database through db().
     */
    public void close() {
        helper.close();
    }

    /**
     * getWritableDatabase returns the helper's cached connection once it is open, so only the
     * first call on each connection pays for opening it.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    // recordings

    public int insertRecord(String key, String path, String number, int direction, String name) {
        // The contact lookup fills lookupKey as a side effect and returns the contact id, which is
        // stored alongside it. The row starts with zero duration, empty comments, not kept and
        // sync state 0, and the key goes into the status column.
        StringBuilder lookupKey = new StringBuilder();
        long contactId = ContactLookup.lookupContactId(context, number, lookupKey);
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("number", number);
        values.put("name", name);
        values.put("date", System.currentTimeMillis());
        values.put("call_type", direction);
        values.put("duration", 0);
        values.put("comment_subject", "");
        values.put("comment_body", "");
        values.put("kept", 0);
        values.put("file_deleted", 0);
        values.put("status", key);
        values.put("contact_key", lookupKey.toString());
        values.put("contact_id", contactId);
        values.put("sync_state", 0);
        // insert returns the new _id, or -1 when the insert fails; the cast to int assumes ids
        // stay within int range.
        return (int) db().insert(RECORDS, null, values);
    }

    public void updateFilePath(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put("path", newPath);
        // Every row with the old path is changed, not just one.
        db().update(RECORDS, values, "path = ?", new String[]{oldPath});
    }

    public CallRecord getRecording(int id) {
        ArrayList<FileRecord> records = query("_id = ?", new String[]{String.valueOf(id)});
        return records.isEmpty() ? null : records.get(0);
    }

    public CallRecord getLastRecording() {
        // MAX(_id) is the row inserted last, since AUTOINCREMENT never reuses ids; that row may
        // not have the latest date.
        ArrayList<FileRecord> records = query("_id = (SELECT MAX(_id) FROM " + RECORDS + ")", null);
        return records.isEmpty() ? null : records.get(0);
    }

    public void updateDuration(int id, int milliseconds) {
        setColumn(id, "duration", milliseconds);
    }

    /**
     * The recording's file status while it is to be saved; the upload itself is queued by queueUpload.
     */
    public void markInProgress(int id) {
        updateFileStatus(String.valueOf(id), "in_progress");
    }

    public void queueUpload(CallRecord record) {
        // A record already in the cloud keeps its state; otherwise both the object and its row get
        // state 3, so callers holding the object see the change.
        if (!record.isInCloud()) {
            record.setSyncState(3);
            setSyncStatus(record.getId(), 3);
        }
    }

    public void startPendingUploads() {
        startSync(2);
    }

    public void startFullSync() {
        startSync(5);
    }

    /**
     * action selects the sync work: this class sends 2 for pending uploads, 4 after marking a
     * deletion and 5 for a full sync.
     */
    private void startSync(int action) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    public void notifyRecordingsChanged() {
        // Deleting and updating send this same broadcast, so a receiver cannot tell the three
        // notifications apart.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.solsalia.broadcast.sync.finished"));
    }

    public void notifyRecordsDeleted() {
        notifyRecordingsChanged();
    }

    public void notifyRecordsUpdated() {
        notifyRecordingsChanged();
    }

    public ArrayList<FileRecord> getRecordsByTime() {
        return query("sync_state NOT IN (6, 7)", null);
    }

    public ArrayList<FileRecord> getStarredRecords() {
        return query("sync_state NOT IN (6, 7) AND kept = 1", null);
    }

    public ArrayList<FileRecord> getRecordsByNumber(Context context, String number, boolean starredOnly) {
        return query("sync_state NOT IN (6, 7) AND number = ?" + (starredOnly ? " AND kept = 1" : ""), new String[]{number});
    }

    /**
     * A recording in the cloud is marked to be deleted there too, and the sync service does both.
     */
    public void deleteRecord(String key) {
        // The key must be a decimal id, otherwise parseInt throws. A missing row, or one not in
        // the cloud, is deleted at once; a cloud row gets state 7 and is left for SyncService to
        // remove.
        CallRecord record = getRecording(Integer.parseInt(key));
        if (record != null && record.isInCloud()) {
            setSyncStatus(record.getId(), 7);
            startSync(4);
        } else {
            db().delete(RECORDS, "_id = ?", new String[]{key});
        }
    }

    public void deleteRecordFile(CallRecord record) {
        // File.delete returns false rather than throwing when the file is missing, and the row is
        // marked file_deleted either way.
        new File(AppUtils.resolvePath(record.getLocalPath())).delete();
        record.fileDeleted = true;
        record.setLocal(false);
        ContentValues values = new ContentValues();
        values.put("file_deleted", 1);
        // a row marked for deletion keeps its mark
        if (getSyncStatus(record.getId()) < 6)
            values.put("sync_state", record.getSyncState());
        db().update(RECORDS, values, "_id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void updateRecord(CallRecord record, boolean updateCloud, boolean deleteFile) {
        // Setting dirty before update means the flag is written with the rest of the record; the
        // upload starts only if the record then reports a pending update.
        if (updateCloud)
            record.setDirty(true);
        // The record is written before deleteRecordFile runs, and that method then overwrites
        // file_deleted and, unless the row is marked for deletion, sync_state.
        update(record);
        if (deleteFile)
            deleteRecordFile(record);
        if (updateCloud && record.isPendingUpdate())
            startPendingUploads();
    }

    public void updateFileStatus(String key, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db().update(RECORDS, values, "_id = ?", new String[]{key});
    }

    public void updateName(String number, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Every recording with that number gets the new name.
        db().update(RECORDS, values, "number = ?", new String[]{number});
    }

    /**
     * The number of saved (starred) recordings.
     */
    public int getSavedSize() {
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + RECORDS + " WHERE kept = 1", null);
        try {
            // COUNT always yields one row, so the 0 fallback only covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // comments

    public String getCommentSubject(int id) {
        CallRecord record = getRecording(id);
        // A missing recording reads as an empty subject, and getCommentBody below does the same.
        return record == null ? "" : record.getCommentSubject();
    }

    public String getCommentBody(int id) {
        CallRecord record = getRecording(id);
        return record == null ? "" : record.getCommentBody();
    }

    public void setCommentSubject(int id, String subject) {
        ContentValues values = new ContentValues();
        values.put("comment_subject", subject);
        db().update(RECORDS, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void updateComment(Context context, int id, String subject, String body) {
        ContentValues values = new ContentValues();
        values.put("comment_subject", subject);
        values.put("comment_body", body);
        db().update(RECORDS, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public int getSyncStatus(int id) {
        CallRecord record = getRecording(id);
        // A missing row reports 0, the same value a new recording starts with in insertRecord.
        return record == null ? 0 : record.getSyncState();
    }

    public void setSyncStatus(int id, int status) {
        setColumn(id, "sync_state", status);
    }

    private void setColumn(int id, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update(RECORDS, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    // sync

    public ArrayList<FileRecord> getRecordings() {
        return query(null, null);
    }

    public ArrayList<FileRecord> getPendingChanges() {
        return query("sync_state IN (6, 7, 8)", null);
    }

    public void insert(CallRecord record) {
        // The new _id is written back onto the record so later update and delete calls find the
        // row; if the insert fails, the id becomes -1.
        record.id = (int) db().insert(RECORDS, null, toValues(record));
    }

    public void update(CallRecord record) {
        db().update(RECORDS, toValues(record), "_id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void delete(CallRecord record) {
        db().delete(RECORDS, "_id = ?", new String[]{String.valueOf(record.getId())});
    }

    public void applyLocalChange(CallRecord record) {
        // The state is 2 when the local file exists and 1 when it does not, and then the whole
        // record is written.
        record.setSyncState(new File(AppUtils.resolvePath(record.getLocalPath())).exists() ? 2 : 1);
        update(record);
    }

    /**
     * Every column except _id is written, so update(record) overwrites the whole row with the
     * object's fields.
     */
    private ContentValues toValues(CallRecord record) {
        ContentValues values = new ContentValues();
        values.put("path", record.localPath);
        values.put("number", record.number);
        values.put("name", record.name);
        values.put("date", record.date);
        values.put("call_type", record.callType);
        values.put("duration", record.duration);
        values.put("comment_subject", record.commentSubject);
        values.put("comment_body", record.commentBody);
        values.put("kept", record.kept ? 1 : 0);
        values.put("file_deleted", record.fileDeleted ? 1 : 0);
        values.put("status", record.status);
        values.put("contact_key", record.contactKey);
        values.put("contact_id", record.contactId);
        values.put("sync_state", record.syncState);
        values.put("remote_path", record.remotePath);
        values.put("remote_meta_path", record.remoteMetadataPath);
        return values;
    }

    /**
     * Rows matching the selection, newest first.
     */
    private ArrayList<FileRecord> query(String selection, String[] args) {
        ArrayList<FileRecord> records = new ArrayList<>();
        // When two dates are equal, the higher _id comes first, so two recordings made in the same
        // millisecond still list in a fixed order.
        Cursor c = db().query(RECORDS, null, selection, args, null, null, "date DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                FileRecord record = new FileRecord("", c.getString(c.getColumnIndexOrThrow("path")),
                        c.getString(c.getColumnIndexOrThrow("number")), c.getLong(c.getColumnIndexOrThrow("date")),
                        c.getInt(c.getColumnIndexOrThrow("call_type")), c.getInt(c.getColumnIndexOrThrow("duration")),
                        c.getString(c.getColumnIndexOrThrow("comment_subject")), c.getString(c.getColumnIndexOrThrow("comment_body")),
                        c.getInt(c.getColumnIndexOrThrow("sync_state")), c.getString(c.getColumnIndexOrThrow("remote_path")),
                        c.getString(c.getColumnIndexOrThrow("remote_meta_path")));
                // Fields the constructor does not take are set directly from their columns; kept
                // and file_deleted are stored as 0 or 1.
                record.id = c.getInt(c.getColumnIndexOrThrow("_id"));
                record.name = c.getString(c.getColumnIndexOrThrow("name"));
                record.kept = c.getInt(c.getColumnIndexOrThrow("kept")) == 1;
                record.fileDeleted = c.getInt(c.getColumnIndexOrThrow("file_deleted")) == 1;
                record.status = c.getString(c.getColumnIndexOrThrow("status"));
                record.contactKey = c.getString(c.getColumnIndexOrThrow("contact_key"));
                record.contactId = c.getLong(c.getColumnIndexOrThrow("contact_id"));
                records.add(record);
            }
        } finally {
            c.close();
        }
        return records;
    }

    // contact lists

    public HashMap<Long, RecordingItem> queryEntries(String accountKey) {
        HashMap<Long, RecordingItem> entries = new HashMap<>();
        Cursor c = db().query(CONTACTS, new String[]{"contact_id", "lookup_key", "name"}, "account_key = ?",
                new String[]{accountKey}, null, null, null);
        try {
            while (c.moveToNext()) {
                // The map is keyed by contact_id, so if the table holds the same contact twice for
                // an account, the later row wins.
                entries.put(c.getLong(0), new RecordingItem(c.getString(1), c.getLong(0), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return entries;
    }

    /**
     * Adds the contact the number belongs to; a number that no contact has is not kept.
     */
    public void addEntry(String accountKey, HashMap<Long, RecordingItem> entries, String number) {
        StringBuilder lookupKey = new StringBuilder();
        long contactId = ContactLookup.lookupContactId(context, number, lookupKey);
        // 0 means no contact has the number. A contact already in entries is skipped, so entries
        // must already hold the account's rows, as queryEntries returns them.
        if (contactId == 0 || entries.containsKey(contactId))
            return;
        String name = ContactLookup.queryPhoneLookup(context, number, null, null);
        ContentValues values = new ContentValues();
        values.put("account_key", accountKey);
        values.put("contact_id", contactId);
        values.put("lookup_key", lookupKey.toString());
        values.put("name", name);
        db().insert(CONTACTS, null, values);
        // The table and the caller's map are kept in step, so the map stays usable for the next
        // duplicate check.
        entries.put(contactId, new RecordingItem(lookupKey.toString(), contactId, name));
    }

    /**
     * Takes the contact off the list.
     */
    public void removeEntry(String accountKey, HashMap<Long, RecordingItem> entries, String number, long contactId) {
        // Removal goes by account and contact id alone, so every row of that contact in the
        // account is deleted.
        db().delete(CONTACTS, "account_key = ? AND contact_id = ?", new String[]{accountKey, String.valueOf(contactId)});
        entries.remove(contactId);
    }
}
