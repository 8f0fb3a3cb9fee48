/*
 * Binds each recording to a row showing a date header, name, number, time of day, duration and a
 * star for kept recordings. Headers are computed once, in the constructor, from the list it is
 * given, and each row looks up its header by the recording's id.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvibex.callrecorder.R;

import java.util.ArrayList;

/**
 * Rows of recordings, each under the date header of its day when it starts a new day.
 */
public class RecordingAdapter extends ArrayAdapter<FileRecord> {

    public interface SyncListener {
        void updateName(String number, String name);
    }

    private RecordingDateHeaders headers;

    public RecordingAdapter(Context context, ArrayList<FileRecord> records) {
        super(context, R.layout.recording_row, records);
        headers = new RecordingDateHeaders(context);
        // The headers get their own copy of the list, so records later added to or removed from
        // the adapter leave the headers as they were; build a new adapter to refresh them.
        headers.setRecordings(new ArrayList<CallRecord>(records));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.recording_row, parent, false);
        }

        FileRecord record = getItem(position);
        String header = headers.getHeader(record.getId());
        TextView headerView = (TextView) view.findViewById(R.id.row_header);
        headerView.setText(header);
        // Recycled rows may carry an earlier row's header, so visibility is set both ways; a null
        // from getHeader hides the header for that row.
        headerView.setVisibility(header != null ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.row_name)).setText(record.getDisplayName(getContext()));
        ((TextView) view.findViewById(R.id.row_number)).setText(record.getNumber());
        ((TextView) view.findViewById(R.id.row_time)).setText(DateFormat.getTimeFormat(getContext()).format(record.getDate()));
        ((TextView) view.findViewById(R.id.row_duration)).setText(AppUtils.formatDuration(record.getDuration()));
        // This is also set both ways, because a recycled row may still show the star of a kept
        // recording.
        view.findViewById(R.id.row_star).setVisibility(record.isKept() ? View.VISIBLE : View.GONE);
        return view;
    }
}
