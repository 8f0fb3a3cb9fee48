package com.obvibex.callrecordercore;

/**
 * The name the list screens and the cloud give a recording; it is the same row as CallRecord.
 */
public class FileRecord extends CallRecord {

    public FileRecord(String key, String localPath, String number, long date, int callType, int duration,
                      String subject, String body, int syncState, String remotePath, String remoteMetadataPath) {
        super(key, localPath, number, date, callType, duration, subject, body, syncState, remotePath, remoteMetadataPath);
    }
}
