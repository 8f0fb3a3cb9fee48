/*
 * Moves recordings between the local database and Drive: uploads put the audio and then the
 * serialized metadata, listing reads every metadata file back into FileRecords, and downloads
 * write audio locally and can mark the record local. Sign-in and sign-out only edit the two
 * preference keys and the files handle, so login state outlives the process through preferences,
 * while files is null on a new instance until connect rebuilds it.
 */
package com.obvibex.callrecordercore.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.drive.DriveFiles;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.FileRecord;
import com.obvibex.callrecordercore.RecordingDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.simple.parser.ParseException;

/**
 * Cloud storage backend on Google Drive, laid out like the Dropbox one: recordings at their
 * remote upload paths, metadata below FileRecord.getMetadataFolder(). The chosen account lives in
 * default shared preferences under "drive_account", the granted access under "drive_authorized".
 * Every remote call goes through files, so it must be set by connect before use.
 */
public class GoogleDriveCloudService implements CloudService {
    private static final String TAG = "GoogleDriveCloudService";
    private SharedPreferences prefs;
    /**
     * Opened and closed around each single update in downloadRecording.
     */
    private RecordingDatabase localStore;
    /**
     * The same serializer writes metadata in updateRecording and reads it in listRecordings, so
     * both sides share one format.
     */
    private RecordingSerializer parser;
    /**
     * Null until connect finds a stored account, and set back to null by refreshCredentials.
     */
    private DriveFiles files;

    public GoogleDriveCloudService(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        parser = new RecordingSerializer();
        localStore = new RecordingDatabase(context);
    }

    public GoogleAccountCredential getAccountCredential() {
        return new GoogleAccountCredential();
    }

    /**
     * Signs in with the chosen account. The Drive stand-in asks for no consent, so access is
     * granted at once.
     */
    public void authenticate(String account, AuthListener listener) {
        // commit writes synchronously, so connect on the next lines already sees the account
        // through isConnected; storing it first is what lets connect create files.
        prefs.edit().putString("drive_account", account).commit();
        setAuthorized(true);
        connect();
        listener.onAuthDone();
    }

    public void setAuthorized(boolean authorized) {
        prefs.edit().putBoolean("drive_authorized", authorized).commit();
    }

    @Override
    public int getServiceType() {
        return 1;
    }

    @Override
    public void connect() {
        // With no stored account, files is left as it was, which is null on a new instance.
        if (isConnected()) {
            files = new DriveFiles();
        }
    }

    @Override
    public boolean isConnected() {
        String account = prefs.getString("drive_account", null);
        // An empty account string counts as not connected, the same as a missing one.
        return account != null && account.length() > 0;
    }

    @Override
    public void signOut() {
        // Removing the account first makes isConnected and isAuthorized both false once this
        // returns.
        refreshCredentials();
        setAuthorized(false);
    }

    @Override
    public boolean isAuthorized() {
        // Needs the account as well as the flag, so a leftover drive_authorized true after
        // refreshCredentials still reads as not authorized.
        return isConnected() && prefs.getBoolean("drive_authorized", false);
    }

    @Override
    public void refreshCredentials() {
        files = null;
        prefs.edit().remove("drive_account").commit();
    }

    /** Drive keeps no older kind of credentials (Dropbox's key pair), so it is never available that way. */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void cleanupDeleted() {}

    @Override
    public void uploadRecording(FileRecord recording, Object parent) throws CloudException {
        String path = recording.getRemoteUploadPath();
        try (FileInputStream in = new FileInputStream(AppUtils.getFullPath(recording.getLocalPath()))) {
            files.upload(path, in);
            // The remote path is set only after the upload returns, so a failed upload leaves the
            // recording's remote path unchanged.
            recording.setRemotePath(path);
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void updateRecording(FileRecord recording) throws CloudException {
        try {
            // Metadata is serialized into memory and uploaded from that byte array, never from a
            // local file.
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            parser.writeRecording(recording, meta);
            String path = recording.getRemoteMetadataUploadPath();
            files.upload(path, new ByteArrayInputStream(meta.toByteArray()));
            recording.setRemoteMetadataPath(path);
            // The local flag is set when the audio file exists and otherwise left as it was.
            if (new File(AppUtils.getFullPath(recording.getLocalPath())).exists())
                recording.setLocal(true);
            // These flags change only after the metadata upload succeeds; on an IOException none
            // of them change.
            recording.setSynced(true);
            recording.setDirty(false);
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }

    @Override
    public void downloadRecording(FileRecord recording, File localOut, boolean repoint, ProgressDialog dialog) throws CloudException, FileNotFoundException {
        File parent = localOut.getParentFile();
        if (!parent.exists())
            parent.mkdirs();

        // Opened outside the try, so a FileNotFoundException reaches the caller as declared rather
        // than wrapped in CloudException.
        FileOutputStream out = new FileOutputStream(localOut);
        try (out) {
            files.download(recording.getRemotePath(), out);
            // Closing before the database update means the file is complete on disk before the
            // record is marked local; the later automatic close does nothing more to an already
            // closed FileOutputStream.
            out.close();
            // With repoint false the database is not touched; only the file is written.
            if (repoint) {
                recording.setLocal(true);
                localStore.open();
                localStore.update(recording);
                localStore.close();
            }
        } catch (IOException e) {
            throw new CloudException(e);
        } finally {
            // Runs after both success and failure, so the progress dialog goes away either way.
            if (dialog != null)
                dialog.dismiss();
        }
    }

    @Override
    public ArrayList<FileRecord> listRecordings() throws CloudException {
        ArrayList<FileRecord> result = new ArrayList<FileRecord>();
        try {
            // Each file in the metadata folder becomes one FileRecord, in the order files.list
            // returns them.
            for (String metaPath : files.list(FileRecord.getMetadataFolder())) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                long size = files.download(metaPath, data);
                HashMap<String, Object> meta = new HashMap<String, Object>();
                // readRecording receives the remote metadata path and the byte count returned by
                // download alongside the parsed content.
                meta.put("metapath", metaPath);
                meta.put("size", size);
                result.add(parser.readRecording(new ByteArrayInputStream(data.toByteArray()), meta));
            }
        } catch (IOException | JSONException | ParseException e) {
            // Any failure drops the partly built list; nothing is returned for the files already
            // read.
            throw new CloudException(e);
        }
        return result;
    }

    /**
     * Deletes the recording, then its metadata, then its folder once empty; what is already gone
     * is skipped.
     */
    @Override
    public void deleteRecording(FileRecord recording) throws CloudException {
        try {
            deleteIfPresent(recording.getRemotePath());
            deleteIfPresent(recording.getRemoteMetadataPath());
            // The folder is deleted only when listing it after the two deletions comes back empty.
            if (files.list(recording.getRemoteFolder()).isEmpty())
                deleteIfPresent(recording.getRemoteFolder());
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }

    private void deleteIfPresent(String path) throws IOException {
        try {
            // A missing path is tolerated, so repeating a delete succeeds; any other IOException
            // propagates and becomes a CloudException.
            files.delete(path);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Already deleted.");
        }
    }
}
