/*
 * Implements the cloud recording store on a Dropbox v2 client. Each audio file is uploaded as is,
 * and each recording's metadata is serialized in memory and written to a separate metadata folder;
 * listRecordings pages through that folder and parses every entry back into a FileRecord. The
 * access token lives in the default shared preferences under "dropbox_auth_key". The client field
 * stays null until initSession finds a non-empty key and DropboxClient returns a client, so
 * connect or isAuthorized must run before any file operation.
 */
package com.obvibex.callrecordercore.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.obvibex.callrecordercore.FileRecord;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

class DropboxService implements CloudService {
	private static final String TAG = "DropboxService";
	/**
	 * Used to reach the default shared preferences, the local recording database and the OAuth
	 * flow.
	 */
	private Context context;
	private RecordingDatabase localStore;
	/**
	 * Null until initSession obtains a client, and reset to null by refreshCredentials.
	 */
	private DbxClientV2 client;
	/**
	 * Reloaded from preferences by most auth methods, so it reflects the last read rather than a
	 * cached session value.
	 */
	private String authKey;
	/**
	 * Only refreshCredentials uses this field; the other methods fetch the preferences again
	 * themselves.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Serializes records in updateRecording and parses the downloaded metadata in listRecordings.
	 */
	private RecordingSerializer parser;
	
	public DropboxService(Context thisContext) {
		context = thisContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		parser = new RecordingSerializer();
		// Only touched by downloadRecording when the repoint flag is set.
		localStore = new RecordingDatabase(context);
	}

	@Override
	public void cleanupDeleted() {}
	@Override
	public int getServiceType() {
		return 0;
	}

	@Override
	public void connect() {
		initSession(false);
	}
	/**
	 * forceReconnect picks DropboxClient.buildClient over initClient. isAuthorized passes true
	 * after it stores a new token.
	 */
	public void initSession(boolean forceReconnect) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		authKey = prefs.getString("dropbox_auth_key", null);
		// With no stored key, nothing is built and client keeps whatever value it already had.
		if( (authKey != null && authKey.length() > 0) ) {
			if(forceReconnect)
				DropboxClient.buildClient(authKey);
			else
				DropboxClient.initClient(authKey);
			try {
				client = DropboxClient.getClient();
			}
			catch (IllegalStateException e) 
			{
				Log.i(TAG, "Not initialized");
			}
		}
		
	}
	@Override
	public boolean isConnected() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String secret;
		secret = prefs.getString("dropbox_auth_secret", null);
		authKey = prefs.getString("dropbox_auth_key", null);
		if(authKey == null || authKey.length() == 0) {
			return false;
		}
		// a stored secret means an old-style token pair, not a current access token
		if(secret != null && secret.length() > 0) {
			return false;
		}
		return true;
	}

	@Override
	public void signOut() {
		// Clears the stored key first, so isConnected reports false until isAuthorized saves the
		// token this OAuth flow returns.
		refreshCredentials();
	    Auth.startOAuth2Authentication(context, 
	    		"YOUR_DROPBOX_APP_KEY");
	}

	@Override
	public boolean isAuthorized() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		authKey = prefs.getString("dropbox_auth_key", null);
		// The preference value read just above is discarded; only the token from the OAuth result
		// decides the outcome.
		authKey = Auth.getOAuth2Token();
		if(authKey != null) {
			// The secret is blanked so isConnected accepts the new key. commit writes
			// synchronously before initSession(true) rebuilds the client.
			prefs.edit().putString("dropbox_auth_key", authKey)
				.putString("dropbox_auth_secret", null).commit();
			initSession(true);
			return true;
		} else {
			return false;
		}
	}
	@Override
	public void refreshCredentials() {
		authKey = null;
		client = null;
		// Storing null clears the key, so later reads get the null default and isConnected returns
		// false.
		prefs.edit().putString("dropbox_auth_key", authKey).commit();
	}
	@Override
	public void uploadRecording (FileRecord recording,
			Object parent) throws CloudException {
		try {
			File localFile = new File(AppUtils.getFullPath(recording.getLocalPath()));
			FileInputStream fileStream;
			fileStream = new FileInputStream(localFile);
			String path = recording.getRemoteUploadPath();
			// The stream is closed after the upload, whether or not the upload throws.
			try (fileStream) {
				FileMetadata uploaded = client.files().uploadBuilder(path).uploadAndFinish(fileStream);
				// Stores the path Dropbox reports for the uploaded file, not the path that was
				// requested.
				recording.setRemotePath(uploaded.getPathDisplay());
			}
		} catch(DbxException e) {
			throw new CloudException(e);
		} catch (FileNotFoundException e) {
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		}
	}
	
	@Override
	public void updateRecording(FileRecord orig_recording) throws CloudException {
		try {
			ByteArrayOutputStream serialized = new ByteArrayOutputStream();
			// The whole serialized record is written into memory, then uploaded from there.
			parser.writeRecording(orig_recording, serialized);
			serialized.close();
			String path = orig_recording.getRemoteMetadataUploadPath();
			// A folder-exists conflict is swallowed by createFolder, so calling this before every
			// upload is harmless.
			createFolder(FileRecord.getMetadataFolder());
			// OVERWRITE lets repeated updates replace the earlier metadata file instead of failing
			// on the existing path.
			client.files().uploadBuilder(path)
				.withMode(WriteMode.OVERWRITE).uploadAndFinish(new ByteArrayInputStream(serialized.toByteArray()));
			// These flags change only after the upload succeeds; any exception leaves the record's
			// state untouched.
			orig_recording.setRemoteMetadataPath(path);
			if(new File(AppUtils.getFullPath(orig_recording.getLocalPath())).exists())
				orig_recording.setLocal(true);
			orig_recording.setSynced(true);
			orig_recording.setDirty(false);
		} catch(DbxException e) {
			throw new CloudException(e);
		} catch (FileNotFoundException e) {
			throw new CloudException(e);
		} catch (IOException e) {
			throw new CloudException(e);
		} catch( Exception e) {
			throw new CloudException(e);
		}
	}
	@Override
	public void downloadRecording(FileRecord recording, File localOut, boolean repoint, ProgressDialog dialog) throws CloudException, FileNotFoundException {
		File parent = localOut.getParentFile();
		if(! parent.exists())
			parent.mkdirs();
		
		// Opened outside the try, so a FileNotFoundException reaches the caller directly, as the
		// signature declares.
		FileOutputStream outStream = new FileOutputStream(localOut);
		try (outStream) {
		
			FileMetadata downloaded = client.files().download(recording.getRemotePath())
				.download(outStream);
			Log.i("AutoCallRecorderLog", "The file's rev is: " + downloaded.getRev());
			// Persists the local flag by opening the database, updating the record and closing it
			// again.
			if(repoint) {
				recording.setLocal(true);
				localStore.open();
				localStore.update(recording);
				localStore.close();
			}
		} catch (DbxException e) {
			throw new CloudException(e);
		} catch (IOException e) {
		    throw new CloudException(e);
		} finally {
			// The progress dialog is dismissed after success and after a wrapped Dropbox or IO
			// failure alike.
			if(dialog != null)
				dialog.dismiss();
		}
	}
	public void createFolder(String path) throws DbxException {
		try {
			client.files().createFolder(path);
		} catch (CreateFolderErrorException e) {
			// An existing folder counts as success; any other path error is rethrown to the
			// caller.
			if(e.errorValue.getPathValue().isConflict())
				Log.d(TAG, "Folder already exists");
			else 
				throw e;
		}
		
	}
	
	@Override
	public ArrayList<FileRecord> listRecordings() throws CloudException{
		ArrayList<FileRecord> result;
		try {
			result = new ArrayList<FileRecord>();
			Log.d(TAG, "Reading metadata directory");
			ListFolderResult listing = client.files().listFolder(FileRecord.getMetadataFolder());
			List<Metadata> entries;
			// Pages are read until listing.getHasMore() is false. The result keeps the order in which
			// entries arrive, page by page.
			while( true ) {
				entries = listing.getEntries();
				Log.d(TAG, String.format("%d matches", entries.size()));
				int matchCount = entries.size();
				int matchIndex = 0;
				for(Metadata entry: entries) {
					matchIndex++;
					String metaPath = entry.getPathDisplay();
					Log.d(TAG, String.format("Reading file %s (%d/%d)", metaPath, matchIndex, matchCount));

					// Each metadata file is downloaded completely into memory before it is parsed.
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					FileMetadata downloaded = client.files().downloadBuilder(entry.getPathDisplay())
						.download(outStream);
					
					ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
					// The parser receives the entry's display path under "metapath" and the byte
					// size reported by Dropbox under "size".
					HashMap<String, Object> meta = new HashMap<String, Object>();
					meta.put("metapath", metaPath);
					meta.put("size", downloaded.getSize());

					// A failure in any single entry aborts the whole listing. For pages of 3 and
					// then 1 entries, the logs show 1/3 to 3/3, then 1/1, and four records are
					// returned.
					result.add( this.parser.readRecording(inStream, meta) );
					try {
						inStream.close();
					} catch(IOException e) {
						Log.e(TAG, "Failed to close file input stream");
					}
				}
				
				if(!listing.getHasMore())
					break;
				Log.d(TAG, "More matches");
				listing = client.files().listFolderContinue(listing.getCursor());
			}
		} catch( DbxException e) {
			Log.e(TAG, "DropboxException", e);
			throw new CloudException(e);
		} catch(IOException e) {
			Log.e(TAG, "IOException", e);
			throw new CloudException(e);
		} catch(org.json.simple.parser.ParseException e) {
			Log.e(TAG, "ParseException", e);
			throw new CloudException(e);
		} catch(JSONException e) {
			Log.e(TAG, "JSONException", e);
			throw new CloudException(e);
		}
		
		Log.d(TAG, "list() Done");
		
		return result;
	}
	@Override
	public void deleteRecording(FileRecord recording) throws CloudException{
		// Deletes the recording, then its metadata, then possibly the folder. Each step tolerates
		// a path that is not found; any other failure throws and skips the steps after it.
		try {
			client.files().delete(recording.getRemotePath());
		} catch (DeleteErrorException e) {
			if (e.errorValue.getPathLookupValue().isNotFound()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(DbxException e) {
			throw new CloudException(e);
		}
		try {
			client.files().delete(recording.getRemoteMetadataPath());
		} catch (DeleteErrorException e) {
			if (e.errorValue.getPathLookupValue().isNotFound()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(DbxException e) {
			throw new CloudException(e);
		}
		try {
			// The folder is removed only when its listing has no entries, so other recordings
			// sharing it keep it alive.
			deleteIfEmpty(recording.getRemoteFolder());
		} catch (DeleteErrorException e) {
			if (e.errorValue.getPathLookupValue().isNotFound()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(DbxException e) {
			throw new CloudException(e);
		}
	}
	
	private void deleteIfEmpty(String directory) throws DbxException {
		ListFolderResult listing = client.files().listFolder(directory);
		List<Metadata> items = listing.getEntries();
		if(items.size() == 0)
			client.files().delete(directory);
	}

	@Override
	public boolean isAvailable() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String secret;
		secret = prefs.getString("dropbox_auth_secret", null);
		authKey = prefs.getString("dropbox_auth_key", null);
		if(authKey == null || authKey.length() == 0) {
			return false;
		}
		// Unlike isConnected, this needs a non-empty secret as well. After isAuthorized stores a
		// null secret, it returns false.
		if(secret == null || secret.length() == 0) {
			return false;
		}
		return true;

	}

}
