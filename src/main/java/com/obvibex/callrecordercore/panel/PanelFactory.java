/*
 * Creates Panel instances by delegating to PanelImpl, so callers depend only on the Panel
 * interface. One overload takes a plain Context, and the other takes an Activity with a view
 * resource id.
 */
package com.obvibex.callrecordercore.panel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.obvibex.callrecorder.panel.PanelImpl;

public class PanelFactory {

    public static Panel create(final Context context, final SharedPreferences settings, final ViewGroup container) {
        return new PanelImpl(context, settings, container);
    }

    public static Panel create(final Activity activity, final SharedPreferences settings, final ViewGroup container, int viewRes) {
        // viewRes is passed to PanelImpl unchanged, together with the activity, settings and
        // container.
        return new PanelImpl(activity, settings, container, viewRes);
    }

}
