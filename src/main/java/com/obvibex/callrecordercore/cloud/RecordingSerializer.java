/*
 * Turns a FileRecord into a JSON metadata document and back; it handles metadata only, not the
 * recording file. writeRecording fills a JSON object and writes it as plain text, gzip or Base64,
 * according to format. readRecording parses such a stream, and parseRecordingMap reads the same
 * keys from a string map. Both build a FileRecord whose local path lies under the recordings
 * directory and whose state notes whether that file already exists. toMetadataMap gives the
 * metadata as a map of native values.
 */
package com.obvibex.callrecordercore.cloud;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.obvibex.callrecordercore.FileRecord;
import com.obvibex.callrecordercore.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Responsible for serializing and deserializing the recordings. Does not fetch the files.
 */
public class RecordingSerializer {
    /**
     * 0 is plain text, 1 is gzip, and 2 is Base64 without line wraps; readRecording unzips only
     * when the value is 1.
     */
    protected int format = 1;

    /**
     * Returns the encoded byte count and closes os, so the caller must not write to it afterwards.
     */
    public int writeRecording(FileRecord entry, OutputStream os) throws IOException {
        org.json.simple.JSONObject metadata = new org.json.simple.JSONObject();
        fillMetadata(entry, metadata);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = null;
        switch (format) {
            case 0: {
                pw = new PrintWriter(bos);
                break;
            }
            case 1: {

                pw = new PrintWriter(new GZIPOutputStream(bos));
                break;
            }
            case 2: {
                pw = new PrintWriter(new Base64OutputStream(bos, Base64.DEFAULT | Base64.NO_WRAP));
                break;
            }
        }

        pw.print(metadata.toString());
        // Closing the writer flushes it and, for gzip, writes the trailer, so bos holds the
        // complete document before its size is taken.
        pw.close();

        int size = bos.size();
        bos.writeTo(os);
        os.close();
        return size;
    }


    protected void fillMetadata(FileRecord entry, org.json.simple.JSONObject metadata) {
        // The date is stored as epoch milliseconds; the duration goes in both as the raw value and
        // as a formatted string, and the readers prefer the raw one.
        metadata.put("version", "2.0");
        metadata.put("path", entry.getPath());
        String filePath = entry.getFilePath();
        metadata.put("filepath", filePath);
        metadata.put("phonenumber", entry.getPhoneNumber());
        metadata.put("date", entry.getDate().getTime());
        metadata.put("size", entry.getSize());
        metadata.put("contact", "");
        metadata.put("recording_duration", entry.getDuration());
        metadata.put("duration", AppUtils.formatDuration(entry.getDuration()));
        metadata.put("calltype", entry.getCallType());
        metadata.put("comment_subject", entry.getCommentSubject());
        metadata.put("comment_body", entry.getCommentBody());
    }

    /**
     * All values arrive as strings and are parsed here, so a missing or non-numeric date or
     * calltype throws NumberFormatException; extra supplies the metadata path under metapath.
     */
    public FileRecord parseRecordingMap(Map<String, String> metadata, Map<String, Object> extra) {
        final String metadataPath = (String) extra.get("metapath");
        final String path = metadata.get("path");
        // Without a filepath key, the remote path doubles as the local file path.
        final String filePath = metadata.containsKey("filepath") ? metadata.get("filepath") : path;
        final String phoneNumber = metadata.get("phonenumber");
        final Date date = new Date(Long.parseLong(metadata.get("date")));
        final String duration = metadata.get("duration");
        final String recordingDurationAttr = metadata.get("recording_duration");
        // The formatted duration is parsed only when recording_duration is absent.
        final int recordingDuration = recordingDurationAttr == null ?
                AppUtils.parseDuration(duration) : Integer.parseInt(recordingDurationAttr);

        final long callType = Long.parseLong(metadata.get("calltype"));

        final String commentSubject = metadata.get("comment_subject");
        final String commentBody = metadata.get("comment_body");

        // Example: a filepath of "calls/a.amr" and one of "/calls/a.amr" both give the recordings
        // directory followed by "/calls/a.amr".
        final String localPath = AppUtils.recordingsDir + (filePath.startsWith("/") ? "" : "/") + filePath;

        // 1: no local file, 2: local file exists
        int localFileState = 1;

        File localFile = new File(AppUtils.resolvePath(localPath));
        if (localFile.exists()) {
            localFileState = 2;
        }

        // The path, the phone number and both comment fields are required; if any of them is null,
        // this throws IllegalArgumentException after the earlier fields have been parsed.
        if (path == null || phoneNumber == null || commentSubject == null || commentBody == null) {
            Log.e("RecordingEntry", "Missing properties for RecordingEntry");
            throw new IllegalArgumentException("Missing properties for RecordingEntry");
        }

        return new FileRecord("", localPath, phoneNumber, date.getTime(), (int) callType,
                recordingDuration, commentSubject, commentBody, localFileState, path, metadataPath);
    }

    /**
     * Parses with json-simple, then reloads the text into an org.json object for its typed
     * getters, which throw JSONException when a required key is missing.
     */
    public FileRecord readRecording(InputStream is, Map<String, Object> extra) throws IOException, JSONException, ParseException {
        final String metadataPath = (String) extra.get("metapath");
        JSONParser parser = new JSONParser();
        if (format == 1) {
            is = new GZIPInputStream(is);
        }
        Reader reader = new InputStreamReader(is);
        org.json.simple.JSONObject metadata = (org.json.simple.JSONObject) parser.parse(reader);
        // Closing the reader also closes the given stream.
        reader.close();
        JSONObject json = new JSONObject(metadata.toJSONString());

        final String path = json.getString("path");

        String filepath;

        // A missing filepath makes getString throw, and the remote path is used instead.
        try {
            filepath = json.getString("filepath");
        } catch (JSONException ex) {
            filepath = path;
        }

        final String phoneNumber = json.getString("phonenumber");
        final Date date = new Date(json.getLong("date"));
        // isNull is true both for an absent key and for a JSON null, so either case falls back to
        // the formatted duration, and an absent formatted duration becomes an empty string.
        final String duration = !json.isNull("duration") ? json.getString("duration") : "";
        final int recordingDuration = json.isNull("recording_duration") ?
                AppUtils.parseDuration(duration) : json.getInt("recording_duration");

        final long callType = json.getLong("calltype");

        final String commentSubject = json.getString("comment_subject");
        final String commentBody = json.getString("comment_body");

        final String localPath = AppUtils.recordingsDir + (filepath.startsWith("/") ? "" : "/") + filepath;

        // 1: no local file, 2: local file exists
        int localFileState = 1;

        File localFile = new File(AppUtils.resolvePath(localPath));
        if (localFile.exists()) {
            localFileState = 2;
        }


        return new FileRecord("", localPath, phoneNumber, date.getTime(), (int) callType,
                recordingDuration, commentSubject, commentBody, localFileState, path, metadataPath);
    }

    /**
     * Values keep their native types, such as a long date, unlike the string map that
     * parseRecordingMap reads.
     */
    public Map<String, Object> toMetadataMap(FileRecord entry) {
        Map<String, Object> metadata = new HashMap<String, Object>();

        metadata.put("version", "2.0");
        metadata.put("path", entry.getPath());
        String filePath = entry.getFilePath();
        metadata.put("filepath", filePath);
        metadata.put("phonenumber", entry.getPhoneNumber());
        metadata.put("date", entry.getDate().getTime());
        metadata.put("contact", "");
        metadata.put("size", entry.getSize());
        metadata.put("recording_duration", entry.getDuration());
        metadata.put("duration", AppUtils.formatDuration(entry.getDuration()));
        metadata.put("calltype", entry.getCallType());
        metadata.put("comment_subject", entry.getCommentSubject());

        return metadata;
    }
}
