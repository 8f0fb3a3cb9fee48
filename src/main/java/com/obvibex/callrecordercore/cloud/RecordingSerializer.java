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
    protected int format = 1;

    public int writeRecording(FileRecord entry, OutputStream os) throws IOException {
        org.json.simple.JSONObject mp3Json = new org.json.simple.JSONObject();
        fillMetadata(entry, mp3Json);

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

        pw.print(mp3Json.toString());
        pw.close();

        int size = bos.size();
        bos.writeTo(os);
        os.close();
        return size;
    }


    protected void fillMetadata(FileRecord entry, org.json.simple.JSONObject mp3Json) {
        mp3Json.put("version", "2.0");
        mp3Json.put("path", entry.getPath());
        String filePath = entry.getFilePath();
        mp3Json.put("filepath", filePath);
        mp3Json.put("phonenumber", entry.getPhoneNumber());
        mp3Json.put("date", entry.getDate().getTime());
        mp3Json.put("size", entry.getSize());
        mp3Json.put("contact", "");
        mp3Json.put("recording_duration", entry.getDuration());
        mp3Json.put("duration", AppUtils.formatDuration(entry.getDuration()));
        mp3Json.put("calltype", entry.getCallType());
        mp3Json.put("comment_subject", entry.getCommentSubject());
        mp3Json.put("comment_body", entry.getCommentBody());
    }

    public FileRecord parseRecordingMap(Map<String, String> mp3Json, Map<String, Object> extra) {
        final String metadataPath = (String) extra.get("metapath");
        final String path = mp3Json.get("path");
        final String filePath = mp3Json.containsKey("filepath") ? mp3Json.get("filepath") : path;
        final String phoneNumber = mp3Json.get("phonenumber");
        final Date date = new Date(Long.parseLong(mp3Json.get("date")));
        final String duration = mp3Json.get("duration");
        final String recordingDurationAttr = mp3Json.get("recording_duration");
        final int recordingDuration = recordingDurationAttr == null ?
                AppUtils.parseDuration(duration) : Integer.parseInt(recordingDurationAttr);

        final long callType = Long.parseLong(mp3Json.get("calltype"));

        final String commentSubject = mp3Json.get("comment_subject");
        final String commentBody = mp3Json.get("comment_body");

        final String localPath = AppUtils.recordingsDir + (filePath.startsWith("/") ? "" : "/") + filePath;

        // 1: no local file, 2: local file exists
        int localFileState = 1;

        File localFile = new File(AppUtils.resolvePath(localPath));
        if (localFile.exists()) {
            localFileState = 2;
        }

        if (path == null || phoneNumber == null || commentSubject == null || commentBody == null) {
            Log.e("RecordingEntry", "Missing properties for RecordingEntry");
            throw new IllegalArgumentException("Missing properties for RecordingEntry");
        }

        FileRecord entry = new FileRecord("", localPath, phoneNumber, date.getTime(), (int) callType,
                recordingDuration, commentSubject, commentBody, localFileState, path, metadataPath);

        return entry;
    }

    public FileRecord readRecording(InputStream is, Map<String, Object> extra) throws IOException, JSONException, ParseException {
        final String metadataPath = (String) extra.get("metapath");
        JSONParser parser = new JSONParser();
        if (format == 1) {
            is = new GZIPInputStream(is);
        }
        Reader reader = new InputStreamReader(is);
        org.json.simple.JSONObject mp3Json = (org.json.simple.JSONObject) parser.parse(reader);
        reader.close();
        JSONObject json = new JSONObject(mp3Json.toJSONString());

        final String path = json.getString("path");

        String filepath;

        try {
            filepath = json.getString("filepath");
        } catch (JSONException ex) {
            filepath = path;
        }

        final String phoneNumber = json.getString("phonenumber");
        final Date date = new Date(json.getLong("date"));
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


        FileRecord entry = new FileRecord("", localPath, phoneNumber, date.getTime(), (int) callType,
                recordingDuration, commentSubject, commentBody, localFileState, path, metadataPath);


        return entry;
    }

    public Map<String, Object> toMetadataMap(FileRecord entry) {
        Map<String, Object> mp3Json = new HashMap<String, Object>();

        mp3Json.put("version", "2.0");
        mp3Json.put("path", entry.getPath());
        String filePath = entry.getFilePath();
        mp3Json.put("filepath", filePath);
        mp3Json.put("phonenumber", entry.getPhoneNumber());
        mp3Json.put("date", entry.getDate().getTime());
        mp3Json.put("contact", "");
        mp3Json.put("size", entry.getSize());
        mp3Json.put("recording_duration", entry.getDuration());
        mp3Json.put("duration", AppUtils.formatDuration(entry.getDuration()));
        mp3Json.put("calltype", entry.getCallType());
        mp3Json.put("comment_subject", entry.getCommentSubject());

        return mp3Json;
    }
}
