/*
 * Declares SyncListener, which a recordings list implements to hand sync its cloud service, the
 * current records and file status, and to take back records that were deleted or updated.
 */
package com.obvibex.callrecordercore;

import com.obvibex.callrecordercore.cloud.CloudService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listener through which a list of recordings reads and updates the database.
 */
public class SyncManager {

    /**
     * It extends the adapter's own listener, so one object can serve both the adapter and sync.
     */
    public interface SyncListener extends RecordingAdapter.SyncListener {
        CloudService getCloudService();

        int getCloudServiceType();

        boolean isCloudAvailable();

        void updateFileStatus(String fileStatusId, String fileStatusName);

        ArrayList<FileRecord> getRecords();

        void onRecordsDeleted(List<FileRecord> lstUpdatedRecords, boolean deletePhysicalFile);

        void onRecordsUpdated(List<FileRecord> lstUpdatedRecords, boolean updateCloud, boolean deleteFile);
    }
}
