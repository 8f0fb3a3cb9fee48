/*
 * Refreshes the names on a list of call records from the device contacts and reports each change
 * to a sync listener. updateContactNames drives the pass: collectContactUpdates queries the
 * contacts provider, stores each record's current name per number in contactNameMap, and gathers
 * the names that changed; the caller's records are then renamed and the listener is notified. On
 * newer SDKs only contacts changed since a stored per-suffix timestamp are queried, and that
 * timestamp moves to the current time after each pass. A static sync state, shared by all
 * instances, is set to 1 whenever a name is reported.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.obvibex.callrecorder.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactInfoTracker {

    /**
     * Guards syncState, which is static and so shared by every tracker instance.
     */
    private static final Object stateLock = new Object();
    /**
     * Appended to the preference key, so each suffix keeps its own last-check time.
     */
    private String prefSuffix;
    private static int syncState = 0;
    private HashMap<String,String> contactNameMap = null;

    public boolean isEnabled() {
        return true;
    }

    /**
     * Moves state 1 or 2 to 3 and leaves any other value as it is.
     */
    public void advanceState() {
        synchronized(stateLock)  {
            if (syncState == 1 ||
                    syncState == 2)
                syncState = 3;
        }
    }

    public ContactInfoTracker(String suffix) {
        this.prefSuffix = suffix;
    }

    public void setState(int state) {
        synchronized(stateLock)  {
            ContactInfoTracker.syncState = state;
        }
    }

    /**
     * contactNameMap is built only inside collectContactUpdates, so that call has to come before
     * the map is read further down.
     */
    public void updateContactNames(Context context, RecordingAdapter.SyncListener listener, List<CallRecord> from) {
        HashMap<String,String> update = new HashMap<String,String>();
        collectContactUpdates(context, listener, update, from);

        // Records are matched by their raw number against the separator-stripped numbers gathered
        // from the query.
        for (CallRecord c : from) {
            String number = c.getNumber();
            if (update.containsKey(number))
                c.setName(update.get(number));
        }

        if (!update.isEmpty()) {
            for (Map.Entry<String, String> entry : update.entrySet()) {
                setState(1);
                listener.updateName(entry.getKey(), entry.getValue());
            }
        }

        // Second pass over the names held before this update: a number whose name is empty is
        // reported with the number itself as its name, or with the "unknown" string when the
        // number is empty as well. Example: a record for "5551234" with name "" is reported as
        // ("5551234", "5551234").
        if (!contactNameMap.isEmpty()) {
            for (Map.Entry<String, String> entry : contactNameMap.entrySet()) {
                if (entry.getValue().equals("")) {
                    setState(1);
                    // A SQLiteException from the listener is logged and the loop moves on to the
                    // next number.
                    try {
                        String name = entry.getKey().equals("") ? context.getResources().getString(R.string.unknown) : entry.getKey();
                        listener.updateName(entry.getKey(), name);
                    } catch (SQLiteException ex) {
                        Log.e("RecordingAdapter", "Failed to update contact name", ex);
                    }
                }
            }
        }
    }

    public void reset() {
    }

    private void collectContactUpdates(Context context, RecordingAdapter.SyncListener listener, HashMap<String, String> update, List<CallRecord> from) {
        Cursor cursor;
        // Zero is also the default when no check time is stored, so the first filtered query
        // matches every contact updated after the epoch.
        Long lastSeenTime = Long.valueOf(0L);
        Uri lookupUri = Phone.CONTENT_URI;
        String[] projection = {
                Phone.DISPLAY_NAME,
                Phone.NUMBER
        };
        String where = "";

        if (isContactsApiSupported()) {

            String[] whereArgs;

            synchronized (SettingsKeys.lock) {
                lastSeenTime = SettingsKeys.getLongPref(context.getApplicationContext(), "lastContactsCheckTime" + prefSuffix, Long.valueOf(0L));
            }
            where = Phone.HAS_PHONE_NUMBER + " = 1";
            where += " AND contact_last_updated_timestamp > ?";
            // The timestamp is passed as a bound string argument instead of being written into the
            // selection text.
            whereArgs = new String[] { lastSeenTime + "" };

            cursor = context.getApplicationContext().getContentResolver().
                    query(lookupUri, projection, where, whereArgs, null);
        } else {

            // Older SDKs query every phone row with no time filter; the has-number condition is
            // added only above GINGERBREAD_MR1, and below that the selection stays empty.
            if (SettingsKeys.getSdkVersion() > Build.VERSION_CODES.GINGERBREAD_MR1)
                where = Phone.HAS_PHONE_NUMBER + " = 1";

            cursor = context.getApplicationContext().getContentResolver().
                    query(lookupUri, projection, where, null, null);
        }

        // When the list holds repeats of a number, the first name seen is the one kept.
        contactNameMap = new HashMap<String,String>();
        for (CallRecord c : from) {
            String number = c.getNumber();
            if (!contactNameMap.containsKey(number))
                contactNameMap.put(number, c.getName());
        }

        if (cursor != null && 0 != cursor.getCount()) {
            int nameId = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            int numberId = cursor.getColumnIndex(Phone.NUMBER);
            cursor.moveToFirst();

            do {
                // Separators are stripped so that formatted contact numbers compare equal to
                // stored ones; for example "555-1234" becomes "5551234".
                String number = PhoneNumberUtils.stripSeparators(cursor.getString(numberId));
                String name = cursor.getString(nameId);

                // A change is kept only for a number in the list, with a non-null name that
                // differs from the stored one, and only from the first such row per number.
                if (contactNameMap.containsKey(number) && name != null && !name.equals(contactNameMap.get(number)))
                    if (!update.containsKey(number))
                            update.put(number, name);
            } while (cursor.moveToNext());

            cursor.close();

            Log.d("ContactInfoTracker",String.format("Contact in need for update: %d", update.size()));
        } else if (cursor != null) {
            cursor.close();
        }

        // The check time is saved after the query has run, so the next pass asks only for contacts
        // updated from this moment on.
        if (isContactsApiSupported()) {
            synchronized (SettingsKeys.lock) {
                SettingsKeys.setLongPref(
                        context.getApplicationContext(),
                        "lastContactsCheckTime" + prefSuffix,
                        Long.valueOf(System.currentTimeMillis()));
            }
        }
    }

    /**
     * The contact_last_updated_timestamp filter is used only from JELLY_BEAN_MR2 on.
     */
    private boolean isContactsApiSupported() {
        return SettingsKeys.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
