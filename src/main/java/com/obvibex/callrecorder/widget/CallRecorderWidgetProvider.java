/*
 * Gives each home screen widget one button and relays its clicks to the rest of the app. onUpdate
 * binds the button to a broadcast aimed back at this provider, and onReceive picks that broadcast
 * out by its action and resends it as the local START.STOP broadcast.
 */
package com.obvibex.callrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.SettingsKeys;

/**
 * Home screen button that starts or stops the recording of the current call.
 */
public class CallRecorderWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_TOGGLE = "com.obvibex.callrecorder.widget.TOGGLE";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(ACTION_TOGGLE);
        // The intent names this class, so only this provider gets the click; request code 0 and no
        // flags give every widget instance the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), SettingsKeys.widgetLayout);
        views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs the base class first so the usual widget broadcasts still reach onUpdate and the
        // other callbacks.
        super.onReceive(context, intent);
        if (ACTION_TOGGLE.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("solsalia.callrecorder.custom.intent.START.STOP.RECORDING"));
        }
    }
}
