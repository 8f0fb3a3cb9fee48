package com.obvibex.callrecordercore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's contacts for tests: answers the phone-lookup, lookup-key and phone-list queries the app makes.
 * Install with FakeContacts.install() in a test's setup, then add contacts.
 */
public class FakeContacts extends ContentProvider {

    private static final List<String[]> contacts = new ArrayList<>();

    /** The photo every contact has (image bytes), or null for none. */
    public static byte[] photo;

    public static void install() {
        contacts.clear();
        photo = null;
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact; its id is its position from 1 and its lookup key "key" + id.
     */
    public static long add(String name, String number) {
        contacts.add(new String[]{String.valueOf(contacts.size() + 1), "key" + (contacts.size() + 1), name, number});
        return contacts.size();
    }

    public static void rename(long id, String name) {
        contacts.get((int) id - 1)[2] = name;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> columns = Arrays.asList("_id", "lookup", "display_name", "display_name_primary", "data1");
        // Only the asked-for columns, in the asked order, as the real provider answers (callers read by index).
        String[] wanted = projection != null ? projection : columns.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(wanted);
        String kind = path.get(0) + "/" + (path.size() > 1 ? path.get(1) : "");
        if (kind.equals("contacts/lookup") && path.size() == 4 && photo != null) {
            cursor.addRow(new Object[]{photo});
            return cursor;
        }
        for (String[] c : contacts) {
            // phone_lookup/<number>, contacts/lookup/<key>, data/phones
            boolean match = kind.startsWith("phone_lookup/") ? c[3].equals(path.get(1))
                    : kind.equals("contacts/lookup") ? path.size() == 3 && c[1].equals(path.get(2))
                    : kind.equals("data/phones");
            if (match) {
                Object[] all = {c[0], c[1], c[2], c[2], c[3]};
                Object[] row = new Object[wanted.length];
                for (int i = 0; i < wanted.length; i++)
                    row[i] = columns.contains(wanted[i]) ? all[columns.indexOf(wanted[i])] : null;
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
