/*
 * Robolectric tests that drive the recording database through RecordingsActivity's list callbacks,
 * the comment-saving helper, the contact-list toggles on the details screen and the cloud metadata
 * reader. Each test starts from an empty FakeContacts. It makes rows either through CallDatabase,
 * as a local recording would (recordCall), or through RecordingDatabase.insert, as a cloud import
 * would (fromCloud). It then checks order, sync status and the files left on disk.
 * drainStartedSyncActions consumes the queued service starts, so each call returns only the
 * SyncService actions started since the previous call.
 */
package com.obvibex.callrecordercore;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.cloud.RecordingSerializer;
import com.obvibex.callrecordercore.cloud.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingDatabaseTest {

    /**
     * 86,400,000 ms; fromCloud subtracts it so every cloud row is dated one day before the moment
     * it is made.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The contact list is static, so install clears it and the photo, then registers the
        // provider for ContactsContract.AUTHORITY; contacts from an earlier test cannot leak into
        // this one.
        FakeContacts.install();
    }

    @Test
    public void recordingsFromCallsAndCloudAreListedNewestFirstStarredAndByNumber() throws Exception {
        FakeContacts.add("Ann", "555");
        // The activity exists before any row is inserted, yet the getRecords calls below still see
        // the rows added afterwards.
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        int in = recordCall("2026-12-18/call_12-00-00_IN_555.wav", "555", 0);
        int out = recordCall("2026-12-18/call_12-05-00_OUT_777.wav", "777", 1);
        // State 2 makes fromCloud also create the local file; the row is dated a day back.
        FileRecord cloud = fromCloud("2026-12-17/call_09-00-00_IN_555.wav", "555", 2);

        List<FileRecord> all = activity.createCallbackByType(0).getRecords();
        // Expected order: the later-inserted outgoing call first, then the incoming one, then the
        // cloud row dated a day earlier.
        assertEquals(Arrays.asList(out, in, cloud.getId()), ids(all));
        assertEquals("key1", all.get(1).getContactKey());

        all.get(1).setKept(true);
        // Starring only takes effect once onRecordsUpdated is called; after that the type 1 list
        // holds just that row, and the 555 list holds both 555 rows with the local one first.
        activity.createCallbackByType(0).onRecordsUpdated(Collections.singletonList(all.get(1)), false, false);
        assertEquals(Collections.singletonList(in), ids(activity.createCallbackByType(1).getRecords()));
        assertEquals(Arrays.asList(in, cloud.getId()), ids(activity.createCallbackForNumber("555").getRecords()));
    }

    @Test
    public void deleteRemovesTheRowAndTheFileOnlyWhenAsked() throws Exception {
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        int withFile = recordCall("2026-12-18/a.wav", "555", 0);
        int keepFile = recordCall("2026-12-18/b.wav", "555", 0);
        int starred = recordCall("2026-12-18/c.wav", "555", 0);
        FileRecord cloud = fromCloud("2026-12-17/d.wav", "555", 2);
        SyncManager.SyncListener listener = activity.createCallbackByType(0);
        List<FileRecord> records = listener.getRecords();
        find(records, starred).setKept(true);
        listener.onRecordsUpdated(Collections.singletonList(find(records, starred)), false, false);
        drainStartedSyncActions();

        // The true flag also removes files: a.wav, the starred c.wav and the cloud d.wav; the call
        // at 187 passes false, so b.wav survives.
        listener.onRecordsDeleted(Arrays.asList(find(records, withFile), find(records, starred), find(records, cloud.getId())), true);
        listener.onRecordsDeleted(Collections.singletonList(find(records, keepFile)), false);

        // the starred row stays without its file; the cloud row waits for the sync service to delete it there
        assertEquals(Collections.singletonList(starred), ids(listener.getRecords()));
        // The starred row stays in the list, marked as having lost its file.
        assertTrue(listener.getRecords().get(0).isFileDeleted());
        assertFalse(file("2026-12-18/a.wav").exists());
        assertTrue(file("2026-12-18/b.wav").exists());
        assertFalse(file("2026-12-18/c.wav").exists());
        assertFalse(file("2026-12-17/d.wav").exists());
        RecordingDatabase db = new RecordingDatabase(context);
        // The cloud row is gone from the list but not from the database: it keeps status 7, is the
        // only pending change, and the deletes started exactly one SyncService action, 4.
        assertEquals(7, db.getSyncStatus(cloud.getId()));
        assertEquals(Collections.singletonList(cloud.getId()), ids(db.getPendingChanges()));
        assertEquals(Collections.singletonList(4), drainStartedSyncActions());
    }

    @Test
    public void commentEditIsKeptAndMarkedForTheConnectedCloud() throws Exception {
        int local = recordCall("2026-12-18/a.wav", "555", 0);
        int noFile = fromCloud("2026-12-17/b.wav", "555", 1).getId();
        int withFile = fromCloud("2026-12-17/c.wav", "555", 2).getId();
        RecordingDatabase db = new RecordingDatabase(context);
        // Clears starts made while inserting, so the assertions below count only comment saves.
        drainStartedSyncActions();

        // no cloud service chosen: the comment is kept, the state stays
        SettingsKeys.saveCommentWithSync(context, db, noFile, " Offer ", "Call back ");
        // The subject and body are trimmed: " Offer " becomes "Offer" and "Call back " becomes
        // "Call back".
        assertEquals("Offer", db.getCommentSubject(noFile));
        assertEquals("Call back", db.getCommentBody(noFile));
        assertEquals(1, db.getSyncStatus(noFile));
        assertEquals(Collections.emptyList(), drainStartedSyncActions());

        // Once this preference key is stored, the same saves start changing sync states and
        // starting SyncService.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropbox_auth_key", "token").commit();
        SettingsKeys.saveCommentWithSync(context, db, noFile, "Offer 2", "Call back");
        SettingsKeys.saveCommentWithSync(context, db, withFile, "Price", "");
        SettingsKeys.saveCommentWithSync(context, db, local, "Local", "");
        assertEquals("Offer 2", db.getCommentSubject(noFile));
        assertEquals(4, db.getSyncStatus(noFile));
        assertEquals(5, db.getSyncStatus(withFile));
        assertEquals(0, db.getSyncStatus(local));
        // The local row stays at 0 while the cloud rows move from 1 to 4 and from 2 to 5; two
        // SyncService starts follow, both with action 2.
        assertEquals(Arrays.asList(2, 2), drainStartedSyncActions());
    }

    @Test
    public void contactToggledOnEachListIsSeenByTheNextLoad() {
        FakeContacts.add("Ann", "555");
        Intent intent = new Intent(context, RecordingDetailsActivity.class)
                .putExtra("phoneNumber", "555").putExtra("name", "Ann");
        RecordingDetailsActivity activity = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();

        activity.findViewById(R.id.details_record).performClick();
        assertLists(true, false, false);

        activity.findViewById(R.id.details_ignore).performClick();
        confirm();
        // Ignoring moves 555 out of the recorded list, and ignoring again at 242 puts it back
        // there.
        assertLists(false, true, false);

        activity.findViewById(R.id.details_ignore).performClick();
        assertLists(true, false, false);

        activity.findViewById(R.id.details_autosave).performClick();
        confirm();
        // Auto-save is added alongside recorded rather than replacing it.
        assertLists(true, false, true);
    }

    @Test
    public void durationAndPathOfOldCloudMetadataNameTheLocalRecording() throws Exception {
        // Round trips of 0, 65 s, 1 h 2 min 3 s (3,723,000 ms) and 100 h (360,000,000 ms); the
        // last needs the format to carry hours past 24 without wrapping.
        for (int ms : new int[]{0, 65000, 3723000, 360000000})
            assertEquals(ms, AppUtils.parseDuration(AppUtils.formatDuration(ms)));

        // metadata written before "recording_duration" and "filepath" existed
        String json = "{\"path\":\"/2026-12-17/call_09-00-00_IN_555.wav\",\"phonenumber\":\"555\",\"date\":1,"
                + "\"duration\":\"" + AppUtils.formatDuration(3723000) + "\",\"calltype\":0,"
                + "\"comment_subject\":\"\",\"comment_body\":\"\"}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The writer is closed by try-with-resources before toByteArray at 265, so the gzip
        // trailer is already written when the bytes are read.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(gz), StandardCharsets.UTF_8)) {
            w.write(json);
        }
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("metapath", "/metadata/2026-12-17/call_09-00-00_IN_555.wav.json");
        // The metadata map holds only "metapath"; the expected 3,723,000 ms duration can come only
        // from the formatted "duration" string in the JSON.
        FileRecord cloud = new RecordingSerializer().readRecording(new ByteArrayInputStream(gz.toByteArray()), meta);
        assertEquals(3723000, cloud.getDuration());
        assertEquals(file("2026-12-17/call_09-00-00_IN_555.wav").getPath(), AppUtils.normalizePath(cloud.getPath()));

        int id = recordCall("2026-12-18/call_12-00-00_IN_555.wav", "555", 0);
        CallRecord local = new CallDatabase(context).getRecording(id);
        // The stored path is relative to the recordings folder with a leading slash, and
        // normalizePath maps it back to the local file.
        assertEquals("/2026-12-18/call_12-00-00_IN_555.wav", local.getPath());
        assertEquals(local.getLocalPath(), AppUtils.normalizePath(local.getPath()));
    }

    /**
     * A recording as AudioRecorder stores it: a file under the recordings folder and a row from insertRecord.
     */
    private int recordCall(String name, String number, int direction) throws IOException {
        File file = file(name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Opened and closed around the single insert; the absolute path of the new empty file is
        // stored and the row id returned.
        CallDatabase callStore = new CallDatabase(context, 1);
        callStore.open();
        int id = callStore.insertRecord("", file.getPath(), number, direction, "");
        callStore.close();
        return id;
    }

    /**
     * A recording SyncService found in the cloud a day ago and inserted; state 2 also has its local file.
     */
    private FileRecord fromCloud(String name, String number, int state) throws IOException {
        File file = file(name);
        if (state == 2) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // The remote path is the name with a leading slash, and the metadata path is that name
        // plus ".json" under the metadata folder; callers read getId from this object after
        // insert.
        FileRecord remote = new FileRecord("", file.getPath(), number, System.currentTimeMillis() - DAY, 0, 1000,
                "", "", state, "/" + name, CallRecord.getMetadataFolder() + "/" + name + ".json");
        RecordingDatabase store = new RecordingDatabase(context);
        store.open();
        store.insert(remote);
        store.close();
        return remote;
    }

    private static File file(String name) {
        return new File(AppUtils.recordingsDir, name);
    }

    private static List<Integer> ids(List<FileRecord> records) {
        List<Integer> ids = new ArrayList<>();
        for (FileRecord r : records)
            ids.add(r.getId());
        return ids;
    }

    private static FileRecord find(List<FileRecord> records, int id) {
        for (FileRecord r : records) {
            if (r.getId() == id)
                return r;
        }
        // Fails with the missing id instead of a NullPointerException further on.
        throw new AssertionError("no record " + id);
    }

    /** The actions of the SyncService starts since the last call. */
    private List<Integer> drainStartedSyncActions() {
        List<Integer> actions = new ArrayList<>();
        Intent started;
        // Each getNextStartedService call removes the start it returns, so the loop empties the
        // queue; starts of other services are dropped, and a missing action extra reads as 0.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SyncService.class.getName()))
                actions.add(started.getIntExtra("action", 0));
        }
        return actions;
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted before the caller checks the lists.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Loads the three lists afresh from the database, as a new process does, and checks number 555 on each.
     */
    private void assertLists(boolean recorded, boolean ignored, boolean autoSaved) {
        // Clearing each singleton's "instance" field makes getOrCreateInstance rebuild that list
        // from storage instead of returning the copy already in memory.
        ReflectionHelpers.setStaticField(RecordedContacts.class, "instance", null);
        ReflectionHelpers.setStaticField(IgnoredContacts.class, "instance", null);
        ReflectionHelpers.setStaticField(AutoSaveContacts.class, "instance", null);
        assertEquals(recorded, RecordedContacts.getOrCreateInstance(context).containsNumber(context, "555"));
        assertEquals(ignored, IgnoredContacts.getOrCreateInstance(context).containsNumber(context, "555"));
        assertEquals(autoSaved, AutoSaveContacts.getOrCreateInstance(context).containsNumber(context, "555"));
    }
}
