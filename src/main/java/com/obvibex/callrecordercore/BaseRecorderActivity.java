/*
 * Each resume refreshes CallStateManager, registers two local receivers whose broadcasts both lead
 * to refreshList, and builds and connects the cloud service chosen by CloudServiceSelector; each
 * pause unregisters the receivers made on the latest resume. The listeners from
 * createCallbackByType and createCallbackForNumber share the database created in onCreate, and
 * each operation locks it, opens it, works and closes it in a finally block. Their mode picks the
 * records returned: 0 by time, 1 starred, 2 for one number.
 */
package com.obvibex.callrecordercore;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.obvibex.callrecordercore.cloud.CloudService;
import com.obvibex.callrecordercore.cloud.CloudServiceSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that reloads its recordings list when a sync or utility
 * broadcast arrives, and hands out listeners that read and update the
 * recordings database.
 */

public abstract class BaseRecorderActivity  extends AppCompatActivity{
	/**
	 * Created in onCreate; it is also the monitor that serializes listener operations, since all
	 * of them open and close this same helper.
	 */
	private RecordingDatabase database;
	protected ProgressDialog progressDialog;
	/**
	 * Replaced on every resume and null when no service is chosen; listeners read the field at
	 * call time, so they see the latest one.
	 */
	protected CloudService cloudService;
	protected SyncReceiver syncReceiver;
	protected SyncReceiver utilsReceiver;
	protected abstract void refreshList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = new RecordingDatabase(this);
		progressDialog = new ProgressDialog(this);
	}

	@Override
	public void onResume() {
		CallStateManager.getInstance(this).refresh();
		// New receivers are made on each resume and must be the same instances that onPause
		// unregisters.
		syncReceiver = new SyncReceiver();
		utilsReceiver = new SyncReceiver();
		LocalBroadcastManager.getInstance(this)
			.registerReceiver(syncReceiver,
				new IntentFilter("com.solsalia.broadcast.sync.finished"));
		LocalBroadcastManager.getInstance(this)
			.registerReceiver(utilsReceiver,
				new IntentFilter("com.solsalia.broadcast.utils_intent_service.finished"));

		cloudService = new CloudServiceSelector(this).createCloudService();
		if (cloudService != null) {
			cloudService.connect();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(utilsReceiver);
		super.onPause();
	}

	/**
	 * Modes other than 0, 1 or 2 make getRecords return an empty list.
	 */
	public SyncManager.SyncListener createCallbackByType(int type) {
		return new DatabaseSyncListener(type);
	}

	public SyncManager.SyncListener createCallbackForNumber(String number) {
		return new DatabaseSyncListener(2,
			number);
	}

	/**
	 * Returns false for every view in this class.
	 */
	public boolean isEnabledFor(int view) {
		return false;
	}

	private class DatabaseSyncListener implements SyncManager.SyncListener {
		private String number;
		private int mode;

		public DatabaseSyncListener(int mode) {
			this.mode = mode;
		}

		public DatabaseSyncListener(int mode, String number) {
			this.mode = mode;
			this.number = number;
		}

		@Override
		public CloudService getCloudService() {
			return cloudService;
		}

		@Override
		public int getCloudServiceType() {
			// -1 stands for no cloud service.
			return cloudService != null ? cloudService.getServiceType() : -1;
		}

		@Override
		public boolean isCloudAvailable() {
			// A service with credentials but not yet connected already counts as available.
			return cloudService != null && (cloudService.isConnected() ||
				cloudService.isAvailable());
		}

		@Override
		public void updateFileStatus(String fileStatusId, String fileStatusName) {
			synchronized (database) {
				try {
					database.openWritable();
					database.updateFileStatus(fileStatusId, fileStatusName);
				} finally {
					database.close();
				}
			}
		}

		@Override
		public void updateName(String number, String name) {
			synchronized (database) {
				try {
					database.openWritable();
					database.updateName(number, name);
				} finally {
					database.close();
				}
			}
		}

		@Override
		public ArrayList<FileRecord> getRecords() {
			ArrayList<FileRecord> lstRecords = null;

			synchronized (database) {
				switch (mode) {
					case 0:
						try {
							database.openReadable();
							lstRecords = database.getRecordsByTime();
						} finally {
							database.close();
						}
						break;
					case 1:
						try {
							database.openReadable();
							lstRecords = database.getStarredRecords();
						} finally {
							database.close();
						}
						break;
					case 2:
						try {
							database.openReadable();
							lstRecords = database.getRecordsByNumber(BaseRecorderActivity.this, number, false);
						} finally {
							database.close();
						}
						break;
				}
			}
			// An unknown mode leaves the list null, and it becomes an empty list, so callers never
			// get null.
			if (lstRecords == null) {
				return new ArrayList<>();
			}
			return lstRecords;
		}

		@Override
		public void onRecordsDeleted(List<FileRecord> lstUpdatedRecords, boolean deletePhysicalFile) {
			// A null or empty list returns before the database is opened, and no refresh or
			// notification follows.
			if (lstUpdatedRecords == null || lstUpdatedRecords.size() < 1) {
				return;
			}
			synchronized (database) {
				try {
					database.openWritable();
					for (FileRecord fr : lstUpdatedRecords) {
						// A kept record keeps its row, yet its file is still removed when
						// deletePhysicalFile is set and the record doesn't say it is already gone.
						if (!fr.isKept()) {
							database.deleteRecord(fr.getKey());
						}
						if (deletePhysicalFile && (!fr.isFileDeleted())) {
							database.deleteRecordFile(fr);
						}
					}
				} finally {
					database.close();
				}
			}
			// Refresh and notification run after the database lock has been released.
			refreshList();
			database.notifyRecordsDeleted();
		}

		@Override
		public void onRecordsUpdated(List<FileRecord> lstUpdatedRecords, boolean updateCloud, boolean deleteFile) {
			if (lstUpdatedRecords != null && lstUpdatedRecords.size() >= 1) {
				synchronized (database) {
					try {
						database.openWritable();
						for (FileRecord fileRecord : lstUpdatedRecords) {
							database.updateRecord(fileRecord, updateCloud,
								deleteFile);
						}
					} finally {
						database.close();
					}
				}
				// Unlike deletion, updates notify but don't call refreshList.
				database.notifyRecordsUpdated();
			}
		}
	}

	protected class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
				"com.solsalia.broadcast.sync.finished")) {
				refreshList();
			} else if (intent.getAction().equals(
				"com.solsalia.broadcast.utils_intent_service.finished")) {
				refreshList();
			}
		}
	}

}
