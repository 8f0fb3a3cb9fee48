/*
 * Binds a list of RecordingItem contacts to rows built from the contact layout, showing each name
 * and either the contact's photo or a fallback icon taken from the theme. The fallback resource is
 * read from the theme once in the constructor and reused for every row.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvibex.callrecorder.R;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter {

    /**
     * Delegates to getContact, so the item comes from this adapter's own contacts list.
     */
    @Override
    public Object getItem(int position) {
            return getContact(position);
    }

    private ArrayList<RecordingItem> contacts;
    private int actionIconRes;

    public ContactAdapter(Context context, int textViewResourceId, ArrayList<RecordingItem> contacts) {

        super(context, textViewResourceId, contacts);
        this.contacts = contacts;
        // Resolves the contactActionIcon theme attribute; getResourceId gives 0 when the theme
        // does not define it, and recycle releases the TypedArray.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[] {R.attr.contactActionIcon});
        actionIconRes = typedArray.getResourceId(0, 0);
        typedArray.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows are reused as they are; only a missing row is inflated, with no parent
        // attached.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.contact, null);
        }

        RecordingItem c = contacts.get(position);
        if (c != null) {

            TextView tt = (TextView) v.findViewById(R.id.toptext);
            TextView bt = (TextView) v.findViewById(R.id.bottomtext);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);

            if (tt != null) {
                // The single-argument setTextSize takes scaled pixels, so the name follows the
                // user's font scale.
                tt.setTextSize(20);
                tt.setText(c.getName());
            }

            if (icon != null) {
                String lookupKey = c.getLookupKey();
                // An empty lookup key skips the photo load entirely, and a null photo falls back
                // to the same theme icon.
                if (!lookupKey.isEmpty()) {
                    Bitmap cb = CallRecord.loadContactPhoto(lookupKey, getContext(), 0);
                    if (cb != null)
                        icon.setImageBitmap(cb);
                    else
                        icon.setImageResource(actionIconRes);
                } else
                    icon.setImageResource(actionIconRes);

                // Padding in pixels, in the order left 0, top 4, right 11, bottom 6.
                icon.setPadding(0, 4, 11, 6);
            }
        }

        return v;
    }

    public RecordingItem getContact(int position) {
        return contacts.get(position);
    }

}
