/*
 * Lists cloud services as rows of a label and an icon, pairing the two arrays by position.
 * ArrayAdapter takes its row count from labels, so icons needs at least as many entries. Before
 * Honeycomb each row gets a white background and black text.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvibex.callrecorder.R;

import java.util.Arrays;
import java.util.List;

public class CloudServiceAdapter extends ArrayAdapter<String> {
    private List<Integer> icons;
    private List<String> labels;
    private LayoutInflater inflater;

    public CloudServiceAdapter(final Context context, int textViewResourceId,
                               String[] labels, Integer[] icons) {
        super(context, textViewResourceId, labels);
        this.icons = Arrays.asList(icons);
        this.labels = Arrays.asList(labels);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated for every position.
        View view = inflater.inflate(R.layout.cloud_select, null);

        TextView tv = (TextView) view.findViewById(R.id.text1);
        ImageView iv = (ImageView) view.findViewById(R.id.cloudServiceLogo);

        tv.setText(labels.get(position));
        iv.setImageResource(icons.get(position));

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
            view.setBackgroundColor(Color.WHITE);
            tv.setTextColor(Color.BLACK);
        }

        return view;
    }
}
