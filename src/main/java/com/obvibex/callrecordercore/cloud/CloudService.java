package com.obvibex.callrecordercore.cloud;

import android.app.ProgressDialog;

import com.obvibex.callrecordercore.FileRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public interface CloudService {
    int getServiceType();

    //Upload a recording from local storage
    void uploadRecording(FileRecord entry, Object uploadInfo)
            throws CloudException;
    //Delete the recording saved on the cloud
    void deleteRecording(FileRecord entry)
            throws CloudException;
    //Update the recording file metadata on the cloud
    void updateRecording(FileRecord entry)
            throws CloudException;

    //Download a recording from the cloud to a local file
    void downloadRecording(FileRecord remoteRec, File destination,
                           boolean onlyMediaFile, ProgressDialog dialog)
            throws CloudException, FileNotFoundException;

    //Get all the recordings stored in the cloud
    ArrayList<FileRecord> listRecordings()
            throws CloudException;
    //Delete all the recordings marked as deleted in the database
    void cleanupDeleted();

    void connect();
    boolean isConnected();
    void signOut();
    boolean isAuthorized();
    void refreshCredentials();

    boolean isAvailable();

}
