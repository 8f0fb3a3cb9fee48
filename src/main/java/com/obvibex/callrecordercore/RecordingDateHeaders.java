/*
 * Builds the section header text for a list of call recordings, keyed by record id, so that a date
 * label can be shown above the first recording of each day. setRecordings resets the state and
 * rebuilds the headers, and getHeader returns null for records that have none.
 */
package com.obvibex.callrecordercore;

import android.content.Context;

import com.obvibex.callrecorder.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordingDateHeaders {

    private Context context;
    private List<CallRecord> recordings;
    /**
     * Maps a record id to its header text; only the first record of each run of equal dates gets
     * an entry.
     */
    private HashMap<Integer,String> headers;
    /**
     * Short date of the previous record, used to find where the date changes.
     */
    private String lastDateLabel;

    public RecordingDateHeaders(Context context) {
        this.context = context;
        headers = new HashMap<Integer,String>();
        this.recordings = null;
        lastDateLabel = "";
    }

    public void setRecordings(List<CallRecord> recordings) {
        this.headers.clear();
        this.recordings = recordings;
        lastDateLabel = "";
        buildHeaders();
    }

    public String getHeader(int recordId) {
        return headers.get(recordId);
    }

    /**
     * Compares calendar dates as "yyyy/MM/dd" strings in the default time zone: 0 for today, -1
     * for yesterday and -100 for any other day, past or future.
     */
    public static long daysAgo(long recordTime, int recordDaysAgo) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        String todayStr = df.format(calendar.getTime());

        df = new SimpleDateFormat("yyyy/MM/dd");
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        String yesterdayStr = df.format(calendar.getTime());

        df = new SimpleDateFormat("yyyy/MM/dd");
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(recordTime);
        String recordDateStr = df.format(calendar.getTime());

        if (todayStr.compareToIgnoreCase(recordDateStr) == 0)
            return 0;

        return yesterdayStr.compareToIgnoreCase(recordDateStr) == 0 ? -1 : -100;
    }

    private void buildHeaders() {

        if (this.recordings == null) {
            this.headers.clear();
            return;
        }

        for (int i = 0; i < this.recordings.size(); ++i) {

            CallRecord record = this.recordings.get(i);

            // setRecordings has already emptied headers, so for the first record this condition
            // always holds and resets the map and the label.
            if (i == 0 && (!headers.containsKey(record.getId()) || daysAgo(record.getDate().getTime(), 6) != 0)) {
                headers.clear();
                lastDateLabel = "";
            }

            String current = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(record.getDate());
            // Only neighbouring records are compared, so the list should be in date order; for
            // example today, yesterday, today gives one "yesterday" header and no header for
            // either run of today.
            if (lastDateLabel.compareToIgnoreCase(current) != 0) {
                lastDateLabel = current;

                String headerStr;
                long result = daysAgo(record.getDate().getTime(), 6);

                // Yesterday uses the localized string; any other day gets the weekday name, six
                // spaces made from six NUL characters, then the short date.
                if (-1 == result)
                    headerStr = context.getResources().getString(R.string.yesterday);
                else
                    headerStr = String.format("%s %s %s",
                                new SimpleDateFormat("EEEE", Locale.getDefault()).format(record.getDate()),
                                new String(new char[3 * 2]).replace('\0', ' '),
                                current);

                // The group for today gets no header entry.
                if (0 != result)
                    headers.put(record.getId(), headerStr);
            }

        }

    }


}
