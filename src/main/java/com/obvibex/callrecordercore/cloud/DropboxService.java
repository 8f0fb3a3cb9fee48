package com.obvibex.callrecordercore.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.e.b.ad;
import com.dropbox.core.e.b.o;
import com.dropbox.core.e.b.z;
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

/**
 * Cloud storage backend built on the Dropbox client. The access key lives in default shared
 * preferences under "dropbox_auth_key". Every remote call goes through client, so it must be set
 * by initSession before use.
 */
class DropboxService implements CloudService {
	private static final String TAG = "DropboxService";
	private Context context;
	private RecordingDatabase localStore;
	private com.dropbox.core.e.a_2 client;
	private String authKey;
	private SharedPreferences prefs;
	
	private RecordingSerializer parser;
	
	public DropboxService(Context thisContext) {
		context = thisContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		parser = new RecordingSerializer();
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
	 * Does nothing when no non-empty key is stored. forceReconnect chooses buildClient over
	 * initClient. If getClient throws IllegalStateException, client keeps its previous value,
	 * which may still be null.
	 */
	public void initSession(boolean forceReconnect) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		authKey = prefs.getString("dropbox_auth_key", null);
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
		refreshCredentials();
	    com.dropbox.core.android.a_2.a(context, 
	    		"YOUR_DROPBOX_APP_KEY");
	}

	@Override
	public boolean isAuthorized() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		authKey = prefs.getString("dropbox_auth_key", null);
		// The key just read from preferences is overwritten by this call's result. A null result
		// returns false and leaves preferences unchanged.
		authKey = com.dropbox.core.android.a_2.a();
		if(authKey != null) {
			// The secret is cleared so isConnected accepts the key. initSession(true) then
			// rebuilds the client with the new key.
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
		// Clears the key both in memory and in preferences. Any remote call made before the next
		// successful initSession dereferences a null client.
		authKey = null;
		client = null;
		prefs.edit().putString("dropbox_auth_key", authKey).commit();
	}
	@Override
	public void uploadRecording (FileRecord recording,
			Object parent) throws CloudException {
		try {
			// The local path is resolved through AppUtils before opening. The remote path stored
			// afterwards comes from the upload result, not from the requested path.
			File localFile = new File(AppUtils.getFullPath(recording.getLocalPath()));
			FileInputStream fileStream;
			fileStream = new FileInputStream(localFile);
			String path = recording.getRemoteUploadPath();
			try (fileStream) {
				o byteDrop = client.a().g(path).a(fileStream);
				recording.setRemotePath(byteDrop.c());
			}
		} catch(com.dropbox.core.g e) {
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
			ByteArrayOutputStream forSizeStream = new ByteArrayOutputStream();
			// The whole serialized record is written into memory, then uploaded from there.
			parser.writeRecording(orig_recording, forSizeStream);
			forSizeStream.close();
			String path = orig_recording.getRemoteMetadataUploadPath();
			// createFolder tolerates a folder that already exists, so this runs on every update.
			createFolder( String.format( FileRecord.getMetadataFolder()) );
			o byteDrop = client.a().g(path)
				.a(com.dropbox.core.e.b.ao.b).a(new ByteArrayInputStream(forSizeStream.toByteArray()));
			// The requested path is stored here, unlike uploadRecording, which stores the path
			// from the result. The local flag is only ever set here, never cleared.
			orig_recording.setRemoteMetadataPath(path);
			if(new File(AppUtils.getFullPath(orig_recording.getLocalPath())).exists())
				orig_recording.setLocal(true);
			orig_recording.setSynced(true);
			orig_recording.setDirty(false);
		} catch(com.dropbox.core.g e) {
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
		// Missing parent folders are created first. A FileNotFoundException from opening localOut
		// propagates unwrapped and happens before the dialog is handled.
		File parent = localOut.getParentFile();
		if(! parent.exists())
			parent.mkdirs();
		
		FileOutputStream outStream = new FileOutputStream(localOut);
		try (outStream) {
		
			o byteDrop = client.a().c(recording.getRemotePath())
				.a(outStream);
			Log.i("AutoCallRecorderLog", "The file's rev is: " + byteDrop.a());
			if(repoint) {
				recording.setLocal(true);
				localStore.open();
				localStore.update(recording);
				localStore.close();
			}
		} catch (com.dropbox.core.g e) {
			throw new CloudException(e);
		} catch (IOException e) {
		    throw new CloudException(e);
		} finally {
			if(dialog != null)
				dialog.dismiss();
		}
	}
	public void createFolder(String path) throws com.dropbox.core.g {
		try {
			client.a().a(path);
		} catch (com.dropbox.core.e.b.d e) {
			// Only the case this condition tests is swallowed; every other failure is rethrown.
			if(e.a.b().c())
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
			z listing = client.a().e(FileRecord.getMetadataFolder());
			List<ad> entries;
			// Pages are read until listing.c() is false. The result keeps the order in which
			// entries arrive, page by page.
			while( true ) {
				entries = listing.a();
				Log.d(TAG, String.format("%d matches", entries.size()));
				int matchCount = entries.size();
				int matchIndex = 0;
				for(ad entry: entries) {
					matchIndex++;
					String metaPath = entry.c();
					Log.d(TAG, String.format("Reading file %s (%d/%d)", metaPath, matchIndex, matchCount));

					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					o byteDrop = client.a().d(entry.c())
						.a(outStream);
					
					ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
					HashMap<String, Object> meta = new HashMap<String, Object>();
					meta.put("metapath", metaPath);
					// The size from the download result is passed to the parser together with the
					// metadata path.
					meta.put("size", byteDrop.b());

					result.add( this.parser.readRecording(inStream, meta) );
					try {
						inStream.close();
					} catch(IOException e) {
						Log.e(TAG, "Failed to close file input stream");
					}
				}
				
				if(!listing.c())
					break;
				Log.d(TAG, "More matches");
				listing = client.a().f(listing.b());
			}
		} catch( com.dropbox.core.g e) {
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
		// the condition tested by e.a.b().c(); any other failure throws and skips the steps after
		// it.
		try {
			client.a().b(recording.getRemotePath());
		} catch (com.dropbox.core.e.b.h e) {
			if (e.a.b().c()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(com.dropbox.core.g e) {
			throw new CloudException(e);
		}
		try {
			client.a().b(recording.getRemoteMetadataPath());
		} catch (com.dropbox.core.e.b.h e) {
			if (e.a.b().c()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(com.dropbox.core.g e) {
			throw new CloudException(e);
		}
		try {
			deleteIfEmpty(recording.getRemoteFolder());
		} catch (com.dropbox.core.e.b.h e) {
			if (e.a.b().c()) {
				Log.i(TAG, "Already deleted.");
			}
			else 
				throw new CloudException(e);
		} catch(com.dropbox.core.g e) {
			throw new CloudException(e);
		}
	}
	
	/**
	 * Deletes the directory only when the first listing page has zero entries.
	 */
	private void deleteIfEmpty(String directory) throws com.dropbox.core.g {
		z listing = client.a().e(directory);
		List<ad> items = listing.a();
		if(items.size() == 0)
			client.a().b(directory);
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
		if(secret == null || secret.length() == 0) {
			return false;
		}
		return true;

	}

}
