/*
 * Holds one recording row and derives its cloud paths and sync state from it. The file's place
 * under the recordings folder (getFilePath) feeds getPath, the upload paths, equals and hashCode,
 * so a local copy and its cloud copy compare equal. The cloud, local, synced and dirty setters map
 * each flag change onto the numbered sync states, and updateFrom takes the state and metadata from
 * the cloud's copy.
 */
package com.obvibex.callrecordercore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.obvibex.callrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

/**
 * One recording: its local file, the call it comes from, its comments and its place in the cloud.
 * Sync states: 0 local only, 1 in the cloud without a local file, 2 in the cloud with a local file, 3 upload
 * pending, 4 and 5 a metadata update pending after 1 and 2, 6 delete here, 7 delete here and in the cloud,
 * 8 a local change to apply.
 */
public class CallRecord {

    /**
     * A positive id takes precedence over key in getKey.
     */
    int id;
    String key;
    String localPath;
    String number;
    String name = "";
    long date;
    int callType;
    int duration;
    String commentSubject;
    String commentBody;
    boolean kept;
    boolean fileDeleted;
    String status = "";
    String contactKey = "";
    long contactId;
    /**
     * One of the codes 0 to 8 listed above; the cloud and local setters below move between them.
     */
    int syncState;
    String remotePath;
    String remoteMetadataPath;

    public CallRecord(String key, String localPath, String number, long date, int callType, int duration,
                      String subject, String body, int syncState, String remotePath, String remoteMetadataPath) {
        this.key = key;
        this.localPath = localPath;
        this.number = number;
        this.date = date;
        this.callType = callType;
        this.duration = duration;
        this.commentSubject = subject;
        this.commentBody = body;
        this.syncState = syncState;
        this.remotePath = remotePath;
        this.remoteMetadataPath = remoteMetadataPath;
    }

    public static String getMetadataFolder() {
        return "/metadata";
    }

    /**
     * The contact's photo for a lookup key, or null when there is none.
     */
    public static Bitmap loadContactPhoto(String lookupKey, Context context, int preferHighres) {
        if (lookupKey == null || lookupKey.length() == 0)
            return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        // A nonzero preferHighres asks for the high resolution photo; a contact without a photo
        // yields a null stream and so a null result.
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, preferHighres != 0);
        return stream == null ? null : BitmapFactory.decodeStream(stream);
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return id > 0 ? String.valueOf(id) : key;
    }

    public String getNumber() {
        return number;
    }

    public String getPhoneNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName(Context context) {
        if (name != null && name.length() > 0)
            return name;
        if (number != null && number.length() > 0)
            return number;
        // Tried in order: contact name, then number, then the "unknown" string.
        return context.getString(R.string.unknown);
    }

    public Date getDate() {
        return new Date(date);
    }

    public int getCallType() {
        return callType;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * The file's place under the recordings folder, which is also its place in the cloud.
     */
    public String getFilePath() {
        String dir = AppUtils.recordingsDir + "/";
        // With recordingsDir "/sdcard/CallRecordings", "/sdcard/CallRecordings/work/a.amr" gives
        // "work/a.amr"; a file outside the folder gives only its name, "a.amr". localPath must not
        // be null.
        return localPath.startsWith(dir) ? localPath.substring(dir.length()) : new File(localPath).getName();
    }

    public String getPath() {
        return remotePath != null && remotePath.length() > 0 ? remotePath : "/" + getFilePath();
    }

    public long getSize() {
        return new File(AppUtils.resolvePath(localPath)).length();
    }

    public String getCommentSubject() {
        return commentSubject;
    }

    public String getCommentBody() {
        return commentBody;
    }

    public boolean isKept() {
        return kept;
    }

    public void setKept(boolean kept) {
        this.kept = kept;
    }

    public boolean isFileDeleted() {
        return fileDeleted;
    }

    public String getStatus() {
        return status;
    }

    public String getContactKey() {
        return contactKey;
    }

    public long getContactId() {
        return contactId;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public boolean isInCloud() {
        // States 1, 2, 4 and 5 are in the cloud; pending upload (3) and the delete and change
        // states (6 to 8) are not.
        return syncState == 1 || syncState == 2 || syncState == 4 || syncState == 5;
    }

    public void setInCloud(boolean inCloud) {
        // Only a real change is applied; e.g. state 0 going into the cloud becomes 2, because
        // hasLocalFile holds for 0, and leaving the cloud gives 0 from any cloud state.
        if (inCloud != isInCloud())
            syncState = inCloud ? (hasLocalFile() ? 2 : 1) : 0;
    }

    public boolean isPendingUpload() {
        return syncState == 3;
    }

    public boolean isPendingUpdate() {
        return syncState == 4 || syncState == 5;
    }

    private boolean hasLocalFile() {
        // Only the cloud-only states 1 and 4 count as lacking a local file; every other code,
        // including 0 and 3, counts as having one.
        return syncState != 1 && syncState != 4;
    }

    public void setLocal(boolean local) {
        // Ignored outside the cloud; a pending update keeps its pending form (local 5, not local
        // 4), otherwise local gives 2 and not local gives 1.
        if (isInCloud())
            syncState = isPendingUpdate() ? (local ? 5 : 4) : (local ? 2 : 1);
    }

    public void setSynced(boolean synced) {
        syncState = synced ? (hasLocalFile() ? 2 : 1) : 0;
    }

    public void setDirty(boolean dirty) {
        // e.g. state 2 marked dirty becomes 5 and state 1 becomes 4; clearing dirty returns them
        // to 2 and 1.
        if (isInCloud())
            syncState = hasLocalFile() ? (dirty ? 5 : 2) : (dirty ? 4 : 1);
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getRemoteMetadataPath() {
        return remoteMetadataPath;
    }

    public void setRemoteMetadataPath(String remoteMetadataPath) {
        this.remoteMetadataPath = remoteMetadataPath;
    }

    public String getRemoteUploadPath() {
        return "/" + getFilePath();
    }

    public String getRemoteMetadataUploadPath() {
        // For file path "work/a.amr" this is "/metadata/work/a.amr.json".
        return getMetadataFolder() + "/" + getFilePath() + ".json";
    }

    public String getRemoteFolder() {
        return new File(getRemotePath()).getParent();
    }

    public boolean getCloudLocation() {
        return isInCloud();
    }

    public String getCloudPath() {
        return remotePath;
    }

    public String getCloudMetaPath() {
        return remoteMetadataPath;
    }

    /**
     * Takes the cloud's copy of the metadata and state.
     */
    public void updateFrom(CallRecord remote) {
        // Local path, number, name, date and kept flag stay as they are; only the cloud paths,
        // comments, duration and sync state are taken.
        remotePath = remote.remotePath;
        remoteMetadataPath = remote.remoteMetadataPath;
        commentSubject = remote.commentSubject;
        commentBody = remote.commentBody;
        duration = remote.duration;
        syncState = remote.syncState;
    }

    /**
     * A local and a remote copy of a recording are the same file under the recordings folder.
     */
    @Override
    public boolean equals(Object other) {
        // Two records whose files sit at the same place under the recordings folder are equal even
        // if their ids or states differ; for files outside the folder only the file names are
        // compared.
        return other instanceof CallRecord && getFilePath().equals(((CallRecord) other).getFilePath());
    }

    @Override
    public int hashCode() {
        // Follows equals; since it depends on localPath, setLocalPath changes the hash of a record
        // held in a hash-based collection.
        return getFilePath().hashCode();
    }
}
