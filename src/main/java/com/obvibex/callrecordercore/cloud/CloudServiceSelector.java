/*
 * Chooses and builds the cloud backend from a stored preference, caching the choice in a static
 * field that every instance shares.
 */
package com.obvibex.callrecordercore.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

public class CloudServiceSelector {
    /**
     * A negative value means the type is not yet known; once it is set, later calls skip the
     * preference read.
     */
    private static int cachedType = -1;
    private Context context;

    public CloudServiceSelector(Context context) {
        this.context = context;
    }

    public int getCloudType() {
        // When neither the type key nor a Dropbox token is stored, the cache stays at -1 and the
        // preferences are read again on the next call.
        if (cachedType < 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains("cloud-service-type")) {
                cachedType = prefs.getInt("cloud-service-type", -1);
            } else if (!prefs.getString("dropbox_auth_key", "").equals("")) {
                //Fallback to dropbox, since the token was set up, but there are no settings
                setCloudType(0);
            }
        }

        return cachedType;
    }

    public void setCloudType(int serviceType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cloud-service-type", serviceType);
        // commit writes synchronously, so the value is stored before the cache is updated.
        editor.commit();

        cachedType = serviceType;
    }

    public CloudService createCloudService() {
        CloudService service = null;
        // Type 0 gives Dropbox and 1 gives Google Drive; any other value, including -1, returns
        // null.
        switch (getCloudType()) {
            case 0:
                service = new DropboxService(context);
                break;
            case 1:
                service = new GoogleDriveCloudService(context);
                break;
        }

        return service;
    }
}
