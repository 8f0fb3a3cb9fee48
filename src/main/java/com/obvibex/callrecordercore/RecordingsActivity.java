/*
 * Hosts the recordings list fragment and switches it between three views: the inbox, the saved
 * recordings and the history of one number. listType picks the title and the tracker suffix, and
 * listener is the SyncManager callback that supplies the records for that view and handles
 * starring and deleting. showList sets both, and refreshInbox rebuilds the adapter from scratch.
 * Tapping a row plays it, downloading it from the cloud first when only the cloud has it, and the
 * options menu opens the saved list, the cloud picker and the settings.
 */
package com.obvibex.callrecordercore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.cloud.CloudServiceSelector;
import com.obvibex.callrecordercore.cloud.GoogleAccountSelectActivity;
import com.obvibex.callrecordercore.player.PlayerActivityLowLevel;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher screen: the inbox of recordings, the saved (starred) list, or the history of one
 * number, newest first under date headers.
 */
public class RecordingsActivity extends BaseRecorderActivity implements InboxHost {
    /** Indexed by list type: 0 inbox, 1 saved, 2 history of a number. */
    private static final String[] SUFFIXES = {"Inbox", "Saved", "History"};
    /**
     * TITLES is kept in the same order as SUFFIXES, so one listType indexes both.
     */
    private static final int[] TITLES = {R.string.app_name, R.string.saved_recordings, R.string.call_history};

    private int listType;
    private SyncManager.SyncListener listener;
    private ListFragment inbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The inbox callback is created before any refresh, because refreshInbox reads it.
        listener = createCallbackByType(0);
        setContentView(R.layout.recordings);
        AppUtils.setupActivity(this);

        inbox = (ListFragment) getSupportFragmentManager().findFragmentById(R.id.inbox);
        ListView list = inbox.getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter set by the latest refreshInbox.
                play(getAdapter().getItem(position));
            }
        });
        // Long presses open the context menu built in onCreateContextMenu.
        registerForContextMenu(list);

        RateDialog.maybeShowRateDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the Dropbox sign-in started in the cloud dialog: isAuthorized stores the new token,
        // and a full sync brings the cloud's recordings into the list.
        if (cloudService != null && !cloudService.isConnected() && cloudService.isAuthorized()) {
            new RecordingDatabase(this).startFullSync();
        }
    }

    @Override
    public void refreshInbox() {
        // newest first, as the database lists them
        ArrayList<FileRecord> records = listener.getRecords();
        // Contact names are updated before the adapter is built; the copied list hands the tracker
        // the records as CallRecord.
        new ContactInfoTracker(SUFFIXES[listType]).updateContactNames(this, listener, new ArrayList<CallRecord>(records));
        // A new adapter each time also recomputes the date headers, which the adapter fixes when
        // it is constructed.
        inbox.setListAdapter(new RecordingAdapter(this, records));
    }

    @Override
    protected void refreshList() {
        refreshInbox();
    }

    private RecordingAdapter getAdapter() {
        return (RecordingAdapter) inbox.getListAdapter();
    }

    private void showList(int type, String number) {
        // listType must be set before refreshInbox, which indexes SUFFIXES with it.
        listType = type;
        // Only the history view needs the number; the other two views build their callback from
        // the type.
        listener = type == 2 ? createCallbackForNumber(number) : createCallbackByType(type);
        setTitle(TITLES[type]);
        refreshInbox();
    }

    @Override
    public void onBackPressed() {
        // Back from the saved or history view returns to the inbox instead of leaving.
        if (listType != 0) {
            showList(0, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A recording whose file is only in the cloud is downloaded first, off the main thread, while the
     * progress dialog shows. A failed download leaves no partial file, so the next tap tries again.
     */
    private void play(final FileRecord record) {
        final File file = new File(AppUtils.getFullPath(record.getLocalPath()));
        // The callback is captured before the thread starts, so switching views during a download
        // still uses the service that started it.
        final SyncManager.SyncListener cloud = listener;
        // No download is tried when the file is already here, when the record has no cloud copy or
        // when the cloud is not available; open then hands the path to the player as it is.
        if (file.exists() || !record.isInCloud() || !cloud.isCloudAvailable()) {
            open(record);
            return;
        }
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cloud.getCloudService().downloadRecording(record, file, true, progressDialog);
                    // The player is started on the main thread once the download returns.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            open(record);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("RecordingsActivity", "Cannot download " + record.getPath(), e);
                    file.delete();
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * source_type 3 is the same value the details screen adds when it starts the player.
     */
    private void open(FileRecord record) {
        Intent intent = new Intent(this, PlayerActivityLowLevel.class);
        intent.putExtra("id", record.getId());
        intent.putExtra("path", record.getPath());
        intent.putExtra("name", record.getDisplayName(this));
        intent.putExtra("phoneNumber", record.getPhoneNumber());
        intent.putExtra("contactkey", record.getContactKey());
        intent.putExtra("source_type", 3);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.recording_context, menu);
        // menuInfo gives the long-pressed position, and the star item reads Unstar or Star from
        // the record's kept flag.
        FileRecord record = getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.findItem(R.id.menu_star).setTitle(record.isKept() ? R.string.unstar_recording : R.string.star_recording);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        FileRecord record = getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        ArrayList<FileRecord> selected = new ArrayList<FileRecord>();
        selected.add(record);
        switch (item.getItemId()) {
            case R.id.menu_star:
                // The flag is flipped on the object first, and then the callback receives the
                // record as a one-item list.
                record.setKept(!record.isKept());
                listener.onRecordsUpdated(selected, false, false);
                return true;
            case R.id.menu_history:
                // History shows the recordings of the pressed row's number; Back returns to the
                // inbox.
                showList(2, record.getNumber());
                return true;
            case R.id.menu_delete:
                listener.onRecordsDeleted(selected, true);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recordings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_saved:
                showList(1, null);
                return true;
            case R.id.menu_cloud:
                showCloudDialog();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user pick Dropbox (0) or Google Drive (1) and starts signing in to it.
     */
    private void showCloudDialog() {
        String[] labels = {getString(R.string.dropbox), getString(R.string.google_drive)};
        Integer[] icons = {R.drawable.dropbox_logo, R.drawable.google_drive_logo};
        new AlertDialog.Builder(this)
                .setTitle(R.string.cloud_service)
                .setAdapter(new CloudServiceAdapter(this, R.layout.cloud_select, labels, icons),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CloudServiceSelector selector = new CloudServiceSelector(RecordingsActivity.this);
                                // which is the row tapped, 0 for Dropbox and 1 for Google Drive,
                                // matching the order of labels and icons.
                                selector.setCloudType(which);
                                if (which == 0) {
                                    // Dropbox's signOut drops the stored key and starts a new sign-in; onResume stores the token.
                                    cloudService = selector.createCloudService();
                                    cloudService.signOut();
                                } else {
                                    // Google Drive is set up through GoogleAccountSelectActivity,
                                    // and cloudService is left as it was.
                                    startActivity(new Intent(RecordingsActivity.this, GoogleAccountSelectActivity.class));
                                }
                            }
                        })
                .show();
    }
}
