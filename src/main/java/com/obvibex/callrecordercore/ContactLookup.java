/*
 * Static helpers that read the Android contacts provider: they resolve a phone number to a
 * contact's lookup key, id and display name, turn a lookup key back into an id and name, and list
 * a contact's phone numbers. Results come back through return values and through StringBuilder
 * arguments that are appended to, never cleared, so callers should pass empty builders. A contact
 * that is not found gives 0, an empty string or an empty list.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ContactLookup {

    private static ReentrantLock sLock = new ReentrantLock();
    private static RecordingItem sContactInstance = new RecordingItem();

	/**
	 * Resolves the number to a lookup key, appends that key to the caller's builder when one is
	 * given, then turns the key into a contact id; an unknown number returns 0 without the second
	 * query.
	 */
	static public long lookupContactId(Context ctx, String number, StringBuilder lookupKey) {
		
		String result = lookupLookupKey(ctx, number);
		if (lookupKey != null)
			lookupKey.append(result);

		if (result.isEmpty())
			return 0;
		else
            return lookupContactIdByLookupKey(ctx, result, null);
    }
	
    /**
     * Returns an empty string when the number is null, is empty or matches no contact.
     */
    static public String lookupLookupKey(Context ctx, String number) {

        StringBuilder lookUpKey = new StringBuilder();
        queryPhoneLookup(ctx, number, lookUpKey, null);
        return lookUpKey.toString();
    }

    /**
     * Only the first matching row is used. The key and id builders are appended only when a row is
     * found, and the cursor is closed in finally even when getColumnIndexOrThrow throws on a
     * missing column.
     */
    static public String queryPhoneLookup(Context ctx, String number, StringBuilder lookupKey, StringBuilder id) {

        if (null == number)
            return "";

        if (0 == number.length())
            return "";

        // The number is URL-encoded so that characters such as '+' or '#' stay inside one path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] columns = new String[] {
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup._ID,
            PhoneLookup.LOOKUP_KEY
        };
        Cursor contactLookupCursor = ctx.getContentResolver().query(lookupUri, columns, null, null, null);
        String displayName = "";

        try {
            if (contactLookupCursor != null && contactLookupCursor.moveToNext()) {
                if (lookupKey != null)
                    lookupKey.append(contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY)));
                long contactId = Long.parseLong(contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup._ID)));
                if (id != null)
                    id.append(contactId);

                displayName = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (contactLookupCursor != null)
                contactLookupCursor.close();
        }
        // A row whose display name is null is returned as an empty string.
        if (displayName == null)
            displayName = "";

        return displayName;
    }

    /**
     * The id builder must be non-null and empty, because its whole content is parsed after the id
     * is appended; an id of 0 means no contact and returns null.
     */
    static public RecordingItem  findContact(Context context, String lookupKey, StringBuilder id) {

        long contactId = 0;
        StringBuilder name = new StringBuilder();

        try {
            id.append(lookupContactIdByLookupKey(context, lookupKey, name));
            contactId = Long.parseLong(id.toString());
            if (0 == contactId)
                return null;

        } catch(NumberFormatException ex) {
            // If parsing fails, the error is logged, contactId stays 0 and an item is still
            // returned.
            Log.e("RecordingSettings","String to Long NumberFormatException", ex);
        }

        return new RecordingItem(lookupKey, contactId, name.toString());
    }

    /**
     * Returns the contact id for the lookup key and appends its display name to name when given; a
     * null cursor, a SQLiteException from the query and an empty result all give 0.
     */
    static public long lookupContactIdByLookupKey(Context context, String lookupKey, StringBuilder name) {

        Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Cursor queryCursor;
        long result = 0;

        String[] columns = new String[2];
        columns[0] = Contacts._ID;

        // DISPLAY_NAME_PRIMARY is used from HONEYCOMB on; either way the name is read by position
        // 1 further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            columns[1] = Contacts.DISPLAY_NAME_PRIMARY;
        else
            columns[1] = Contacts.DISPLAY_NAME;

        try {
            queryCursor = context.getContentResolver().query(lookupUri, columns, null, null, null);

            if (queryCursor == null)
                return result;
        }
        catch (SQLiteException ex) {
            return 0;
        }

        if (queryCursor.moveToNext()) {
            result = Long.parseLong(queryCursor.getString(0));
            String nametoinsert = queryCursor.getString(1);
            if (null != name)
                name.append(nametoinsert);
            queryCursor.close();
        }
        else {
            queryCursor.close();
            result = 0;
        }

        return result;
    }
    
    /**
     * Asks getPhoneNumbers to stop after the first row, and returns "" when the contact has no
     * number.
     */
    public static String getFirstPhoneNumber(Context context, String lookupKey) {
        
        ArrayList<String> phoneNumbers = getPhoneNumbers(context, lookupKey, true);
        if (!phoneNumbers.isEmpty())
            return phoneNumbers.get(0);
        
        return "";
    }

    /**
     * Matches phone rows by lookup key; with stopAtFirst the list holds at most one number. The
     * cursor is closed on both ways out of the loop, and a null cursor gives an empty list.
     */
    public static ArrayList<String> getPhoneNumbers(Context context, String lookupKey, boolean stopAtFirst) {

        ArrayList<String> phoneNumbers = new ArrayList<String>();
        Cursor phones = context.getContentResolver().query(Phone.CONTENT_URI,
                                                           null,
                                                           Phone.LOOKUP_KEY + " = ?",
                                                           new String[]{lookupKey},
                                                           null);
        if (phones != null) {
            while (true) {
                if (!phones.moveToNext()) {
                    phones.close();
                    break;
                }

                String num = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                phoneNumbers.add(num);

                if (stopAtFirst) {
                    phones.close();
                    break;
                }
            }
        }

        return phoneNumbers;
    }
    
    /**
     * The id is appended as a path segment of the contacts URI; the result is "" when no row comes
     * back.
     */
    public static String getLookupKey(Context context, String contactId) {

        String result = "";

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToNext())
            result = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        cursor.close();

        return result;
    }

    /**
     * Runs the phone-number lookup on the given string and is true only when that returns a
     * non-empty key different from the string itself.
     */
    public static boolean hasDifferentLookupKey(Context context, String lookupKey) {

        String actualKey = ContactLookup.lookupLookupKey(context, lookupKey);
        return (actualKey != null && actualKey.length() > 0 && !actualKey.equals(lookupKey));
    }

}
