/*
 * Reports whether the active network is a connected Wi-Fi link, so sync can hold transfers back on
 * other connections.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the sync whether it may transfer over the current connection.
 */
public class SyncGuard {
    private Context context;

    public SyncGuard(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, info is null and the answer is false; a connected mobile network
        // also gives false because only TYPE_WIFI passes.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
