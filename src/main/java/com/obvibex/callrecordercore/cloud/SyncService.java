/*
 * Synchronizes the recording database with the selected cloud service on an IntentService worker
 * thread. Each intent's action extra picks which of three steps onHandleIntent runs: applying
 * pending local changes, uploading pending recordings, and reconciling the database with the cloud
 * listing. Cloud work brings the service to the foreground with a notification. Local and remote
 * recording lists are cached lazily and cleared at the start of each run. At the end, clients that
 * registered through the bound Messenger get a finished message, a local broadcast goes out, and
 * the static syncing flag is cleared.
 */
package com.obvibex.callrecordercore.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.SyncGuard;
import com.obvibex.callrecordercore.FileRecord;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.SettingsKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SyncService extends IntentService {
    public class LocalBinder extends Binder {

    }

    private final IBinder binder = new LocalBinder();

    /**
     * Static so that isSyncing can report a run from outside; it is true from the start of
     * onHandleIntent until its end or until onDestroy.
     */
    private static boolean syncing = false;
    /**
     * Cleared in onDestroy; the NullPointerException handler uses it to tell a shutdown mid-run
     * from a real error.
     */
    private static boolean running = false;
    private static int notificationId = 1001;
    private RecordingDatabase recordingStore;
    private boolean foregroundShown;
    private CloudService cloudService;
    private int action;

    /**
     * ReplyHandler writes to this list on the thread that created the service, and the worker
     * thread drains it, hence the synchronized list.
     */
    private List<Messenger> replyMessengers;

    /**
     * Per-run caches; null means the next getter call queries again.
     */
    private ArrayList<FileRecord> remoteRecordings;
    private ArrayList<FileRecord> localRecordings;

    /**
     * Message 1 registers the sender's replyTo and message 3 removes it. Registered clients get
     * message 2 when a run ends, and broadcastSyncFinished then drops them, so each registration
     * covers one run.
     */
    class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.replyTo != null) {
                        replyMessengers.add(msg.replyTo);
                    }
                    break;
                case 3:
                    if (msg.replyTo != null) {
                        replyMessengers.remove(msg.replyTo);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public final Messenger messenger = new Messenger(new ReplyHandler());

    public static boolean isSyncing() {
        return syncing;
    }

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;
        syncing = false;
        foregroundShown = false;

        SettingsKeys.initPrefs(this);
        action = 1;
        replyMessengers = Collections.synchronizedList(new ArrayList<Messenger>());

        recordingStore = new RecordingDatabase(this);

        // The service is also rebuilt at the start of every intent.
        initCloudService();
    }


    private void initCloudService() {
        //Initialize the cloud storage subsystem
        CloudServiceSelector selector = new CloudServiceSelector(this);
        cloudService = selector.createCloudService();
        if (cloudService != null) {
            cloudService.connect();
        }
    }

    private void showForegroundNotification() {
        // Only the first call in a run promotes the service to the foreground; onHandleIntent
        // resets foregroundShown so that each run can show it again.
        if (!foregroundShown) {
            Intent notificationIntent = new Intent(this, SettingsKeys.serviceClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(this);

            builder.setSmallIcon(R.drawable.ic_sync_notification)
                    .setContentTitle(getResources().getString(R.string.call_recorder))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setContentText(getResources().getString(R.string.drop_box_syncing));

            Notification notification = builder.build();
            // FLAG_NO_CLEAR stops the user from dismissing the notification while the service is
            // in the foreground.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(notificationId, notification);

            foregroundShown = true;
        }
    }

    private void hideForegroundNotification() {

        if (foregroundShown) {
            stopForeground(true);
            foregroundShown = false;
        }
    }

    /**
     * Works through the database's pending changes by sync state: 6 removes the row, 7 deletes the
     * recording from the cloud and then the row, and 8 applies a local change.
     */
    private void applyPendingChanges(boolean wifiWarningOn) {
        ArrayList<FileRecord> recordings = recordingStore.getPendingChanges();

        for (FileRecord entry: recordings) {
            switch (entry.getSyncState()) {
                case 6:
                    recordingStore.delete( entry);
                    break;
                case 7:
                    // Cloud deletion needs Wi-Fi to be allowed and a connected service; otherwise
                    // the row is kept for a later run.
                    if (!wifiWarningOn && cloudService != null && cloudService.isConnected()) {
                        showForegroundNotification();
                        try {
                            cloudService.deleteRecording(entry);
                            // The row goes only after the cloud delete returns, so a thrown
                            // CloudException leaves it in place and the loop moves on to the next
                            // entry.
                            recordingStore.delete(entry);
                        }
                        catch (CloudException ex) {
                            Log.e("ERROR", "Failed to delete from cloud", ex);
                        }
                    }
                    break;
                case 8:
                    recordingStore.applyLocalChange(entry);
                    break;
            }
        }

        if (!wifiWarningOn && cloudService != null && cloudService.isConnected()) {
            cloudService.cleanupDeleted();
        }
    }

    /**
     * Loads the database list once per run; clearLocalCache forces a reload.
     */
    private synchronized ArrayList<FileRecord> getLocalRecordings() {
        if (localRecordings == null) {
            localRecordings = recordingStore.getRecordings();
        }

        return localRecordings;
    }

    /**
     * A failed listing throws and leaves the cache null, so a later call retries.
     */
    private synchronized ArrayList<FileRecord> getRemoteRecordings() throws CloudException {
        if (remoteRecordings == null) {
            remoteRecordings = cloudService.listRecordings();
        }

        return remoteRecordings;
    }

    /**
     * Clears the local cache of recordings. We will need to query the local database later on
     */
    private synchronized void clearLocalCache() {
        localRecordings = null;
    }

    /**
     * Clears the remote cache of recordings. We will need to query the cloud later on
     */
    private synchronized void clearRemoteCache() {
        remoteRecordings = null;
    }

    /**
     * A linear scan by FileRecord.equals that returns the first match, so reconciling costs about
     * local times remote comparisons.
     */
    private FileRecord findMatching(FileRecord entry, ArrayList<FileRecord> records) {
        for (FileRecord candidate: records) {
            if (candidate.equals(entry)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Reconciles local recording list with the cloud. Updates and adds changes recorded
     * in the cloud to the database.
     *
     * @throws CloudException
     */
    private void reconcileWithCloud() throws CloudException {
        if (cloudService != null) {
            showForegroundNotification();

            ArrayList<FileRecord> localRecordings = getLocalRecordings();
            ArrayList<FileRecord> remoteRecordings = getRemoteRecordings();

            // Insertions are not added to the cached local list, so the second loop below only
            // looks at rows that existed before this pass.
            for (FileRecord remote : remoteRecordings) {
                //search for the remote entry in local collection
                FileRecord local = findMatching(remote, localRecordings);

                if (local == null) {
                    // Entry not found in local store - add it
                    recordingStore.insert(remote);
                    //reset the contact check times
                    synchronized(SettingsKeys.lock){
                        // Zeroes the three contact-check timestamps under SettingsKeys.lock, once
                        // for each inserted recording.
                        SettingsKeys.setLongPref(this.getBaseContext(),"lastContactsCheckTimeInbox",0L);
                        SettingsKeys.setLongPref(this.getBaseContext(),"lastContactsCheckTimeSaved",0L);
                        SettingsKeys.setLongPref(this.getBaseContext(),"lastContactsCheckTimeHistory",0L);

                    }

                } else if (remote.getSyncState() != local.getSyncState()) {
                    // The entry exists but is different - update it
                    remote.setLocalPath(local.getLocalPath()); // Make sure we set the right file path to modify
                    // Make sure recording is marked as stored on the cloud
                    local.setInCloud(true);
                    // remote carries local's path before updateFrom copies its values, and then
                    // the merged row is saved.
                    local.updateFrom(remote);
                    recordingStore.update(local);
                }
            }

            // A row flagged as stored in the cloud but absent from the cloud listing is deleted;
            // the loop keeps using the list fetched above, so clearing the cache does not disturb
            // it.
            for (FileRecord local : localRecordings) {
                if (local.isInCloud()) { //Check if file is known to be stored on the cloud
                    FileRecord remote = findMatching(local, remoteRecordings);
                    if (remote == null) { //No remote recording was found. It is no longer on the cloud so remove it
                        recordingStore.delete(local);
                        clearLocalCache();
                    }
                }
            }
        }
    }

    /**
     * Runs only when some row is in sync state 3, 4 or 5; it then sends each pending upload or
     * update, and the first CloudException stops the loop and propagates.
     */
    private void uploadPending() throws CloudException {
        if (cloudService != null && cloudService.isConnected() && hasActiveTransfers()) {
            showForegroundNotification();
            ArrayList<FileRecord> localRecordings = getLocalRecordings();
            for (FileRecord entry : localRecordings) {
                if (entry.isPendingUpload() || entry.isPendingUpdate()) {
                    uploadRecording(entry);
                }
            }
        }
    }

    /**
     * Queries the database on each call rather than using the cache.
     */
    public boolean hasActiveTransfers() {
        //Check if there are any transfers active
        ArrayList<FileRecord> recordings = recordingStore.getRecordings();
        for (FileRecord entry: recordings) {
            switch (entry.getSyncState()) {
                case 3:
                case 4:
                case 5:
                    return true;
            }
        }

        return false;
    }

    /**
     * Uploads a recording that is not yet in the cloud, then updates its metadata when it is still
     * not marked as in the cloud or has a pending update, saving the row after each step.
     */
    private void uploadRecording(FileRecord entry) throws CloudException {
        if (cloudService != null && hasActiveTransfers()) {
            showForegroundNotification();
            try {
                if (!entry.isInCloud()) {
                    Log.d("SyncService", "Uploading...");
                    cloudService.uploadRecording(entry, null);
                    recordingStore.update(entry);
                }

                // Checked after the upload, so it sees any change the upload made to entry.
                if (!entry.isInCloud() || entry.isPendingUpdate()) {
                    Log.d("SyncService", "Updating...");
                    cloudService.updateRecording(entry);
                    recordingStore.update(entry);
                }
            } catch (CloudException ex) {
                Log.e("SyncService", "Failed to upload recording:", ex);
                // Rethrown after logging so that the caller's run stops.
                throw ex;
            }
        }
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Rebuilt on each run so that a changed service selection takes effect.
        initCloudService();

        boolean wifiWarningOn = false;

        syncing = true;
        Log.d("SyncService", "Sync is running.");

        clearRemoteCache();
        clearLocalCache();

        try {
            // If the database cannot be opened, the run returns here, before the flag reset,
            // notification removal and broadcast at the end.
            recordingStore.open();
        }
        catch (SQLiteException ex) {
            Log.e("Sync Service", "Failed to open database file", ex);
            return;
        }

        // Action 1 is the default and applies pending changes, then uploads; 2 only uploads; 3
        // reconciles; 4 only applies pending changes; 5 does all three and records the sync time.
        action = intent.getIntExtra("action", 1);

        SyncGuard guard = new SyncGuard(this);
        // When Wi-Fi-only is set and there is no Wi-Fi, network steps are skipped for actions 1 to
        // 4 and cloud deletes are held back; action 5 ignores the setting.
        if (SettingsKeys.isWifiOnly(this) && !guard.isWifiConnected()) {
            wifiWarningOn = true;
        }

        foregroundShown = false;

        try {
            switch (action) {
                case 1:
                default:
                    applyPendingChanges(wifiWarningOn);
                    if (!wifiWarningOn) uploadPending();
                    break;
                case 2:
                    if (!wifiWarningOn) uploadPending();
                    break;
                case 4:
                    applyPendingChanges(wifiWarningOn);
                    break;
                case 3:
                    if (!wifiWarningOn) reconcileWithCloud();
                    break;
                case 5:
                    Date lastSync = SettingsKeys.getLastSyncTime(this);
                    try {
                        // The sync time is stored before the work and restored to the previous
                        // value if a CloudException occurs; a database error leaves the new time
                        // in place.
                        SettingsKeys.setLastSyncTime(this, new Date());
                        applyPendingChanges(false);
                        uploadPending();
                        reconcileWithCloud();
                    } catch (CloudException ex) {
                        Log.e("SyncService", "Sync operation failed", ex);
                        //Something bad happened - revert time
                        SettingsKeys.setLastSyncTime(this, lastSync);
                    } catch (SQLiteException ex) {
                        Log.e("Sync Service", "Failed to insert to database", ex);
                    }
                    break;
            }
        } catch (CloudException ex) {
            Log.e("SyncService", "Sync operation failed", ex);
        } catch (SQLiteException ex) {
            Log.e("Sync Service", "Database operation failed", ex);
        } catch (NullPointerException ex) {
            // While the service is still running, the exception is rethrown; after onDestroy, the
            // run returns without the cleanup below.
            if (running)
                throw ex;
            else
                //This might happen when we close this service mid-sync
                return;
        }

        // Reached after any caught CloudException or SQLiteException, as well as after a normal
        // finish.
        recordingStore.close();
        hideForegroundNotification();
        syncing = false;

        // We are now done
        Log.d("SyncService", "Sync is not running.");
        broadcastSyncFinished();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get the Messenger used for the registration messages.
        return messenger.getBinder();
    }

    private void broadcastSyncFinished() {
        //Notify all clients that sync has finished
        synchronized (replyMessengers) {
            // Each registered client gets message 2 and is removed whether or not the send
            // succeeds; a RemoteException from a dead client is ignored.
            while (replyMessengers.size() > 0) {
                Messenger client = replyMessengers.get(0);
                try {
                    client.send(Message.obtain(null, 2));
                } catch (RemoteException e) {
                }

                replyMessengers.remove(0);
            }
        }

        //Send local broadcast
        LocalBroadcastManager lcbm = LocalBroadcastManager.getInstance(this);
        // The local broadcast also reaches in-process receivers that listen for this action.
        Intent i = new Intent();
        i.setAction("com.solsalia.broadcast.sync.finished");
        lcbm.sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Clears both flags even if a run is still on the worker thread, which makes a later
        // NullPointerException there end silently.
        running = false;
        syncing = false;
        Log.d("SyncService", "Sync is not running.");

        super.onDestroy();
    }
}
