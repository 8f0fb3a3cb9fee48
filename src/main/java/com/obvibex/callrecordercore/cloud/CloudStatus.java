package com.obvibex.callrecordercore.cloud;

import android.content.Context;

/**
 * One-line cloud state for the device report.
 */
public class CloudStatus {
    /**
     * The chosen service's name and whether it is connected, e.g. "Dropbox, connected";
     * "" when no service is chosen.
     */
    public static String getSummary(Context context) {
        CloudService service = new CloudServiceSelector(context).createCloudService();
        if (service == null) {
            return "";
        }
        String name = service.getServiceType() == 1 ? "Google Drive" : "Dropbox";
        return name + (service.isConnected() ? ", connected" : ", not connected");
    }
}
