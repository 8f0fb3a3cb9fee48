// Stand-in for the app's ads panel (com.obvibex.callrecorder.panel.PanelImpl), whose ad network
// library can't be had here: it only shows a placeholder "Ad" text in its container.
package com.obvibex.callrecorder.panel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvibex.callrecordercore.panel.Panel;

public class PanelImpl implements Panel {

    private final TextView placeholder;

    public PanelImpl(Context context, SharedPreferences settings, ViewGroup container) {
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        container.addView(placeholder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * viewRes picks the ad layout in the real panel; the placeholder has none.
     */
    public PanelImpl(Activity activity, SharedPreferences settings, ViewGroup container, int viewRes) {
        this(activity, settings, container);
    }

    @Override
    public void show() {
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        placeholder.setVisibility(View.GONE);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            show();
        } else {
            hide();
        }
    }

    // No ad is loaded, refreshed or held, so there is nothing to lock, start, stop or free.
    @Override
    public void setLocked(boolean locked) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
    }
}
