/*
 * Runs the call recorder end to end under Robolectric, from the recordings screen to the cloud
 * folders. setUp points the cloud folder property at a fresh temporary folder, adds the contact
 * 555 as an auto-save contact, opens the recordings screen and captures the recording service that
 * the screen starts. Each test picks a cloud from the screen's menu, makes calls by changing the
 * shadow telephony state, and then runs the sync services the app queued. It checks the files
 * under the cloud folder, their gzipped JSON metadata, and the database rows. The helpers share
 * the screen controller, the recorder and the application's queue of started services, which
 * runStartedSyncs empties.
 */
package com.obvibex.callrecordercore.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvibex.callrecorder.CallRecorderService;
import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.AppUtils;
import com.obvibex.callrecordercore.AutoSaveContacts;
import com.obvibex.callrecordercore.CloudServiceAdapter;
import com.obvibex.callrecordercore.FakeContacts;
import com.obvibex.callrecordercore.FileRecord;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.RecordingService;
import com.obvibex.callrecordercore.RecordingsActivity;
import com.obvibex.callrecordercore.SettingsKeys;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud, run as a user would: the service is chosen from the recordings screen's cloud menu, calls are
 * recorded by the recording service the app starts, and the sync service the app starts sends them to the
 * stand-in cloud, a folder per service below "cloud.stub.dir".
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * A new folder for each test, deleted afterwards, so one test's cloud files never reach
     * another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File cloud;
    private ActivityController<RecordingsActivity> screen;
    private RecordingService recorder;

    /**
     * The property, storage state, network and contacts are all set before the screen is built, so
     * the screen and the services it starts see them from their first run.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = tmp.newFolder("cloud");
        // DriveFiles reads this property on every request, so setting it here points Google
        // Drive's folder at this test's folder as well.
        System.setProperty("cloud.stub.dir", cloud.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWifi(true);
        FakeContacts.install();
        FakeContacts.add("Ann", "555");
        // Only calls from auto-save contacts are uploaded, so 555 is the number the upload tests
        // call from.
        AutoSaveContacts.getOrCreateInstance(app).addNumber("555");
        SettingsKeys.setIntPref(app, "delay_call_in", 0);
        screen = Robolectric.buildActivity(RecordingsActivity.class).setup();
        // Started services are taken from the queue until the recording service is found, and any
        // taken before it are dropped; if the queue runs empty first, getComponent throws on null
        // and setUp fails.
        Intent started;
        while (!(started = shadowOf(app).getNextStartedService()).getComponent().getClassName()
                .equals(CallRecorderService.class.getName())) {
        }
        // The service is built from the intent the app used and given a start command, so later
        // telephony changes reach this running instance.
        recorder = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void dropboxChosenFromTheCloudMenuGetsARecordedCallsFileAndMetadata() throws Exception {
        ListView services = openCloudMenu();
        assertTrue(services.getAdapter() instanceof CloudServiceAdapter);
        // The two rows are Dropbox at position 0 and Google Drive at position 1, and the tests
        // pick them by those positions.
        assertEquals(2, services.getAdapter().getCount());
        View row = services.getAdapter().getView(0, null, services);
        assertEquals("Dropbox", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.cloudServiceLogo)).getDrawable());
        pick(services, 0);
        // Auth sets its token as soon as the sign-in starts, so pausing and resuming the screen is
        // all that stands for coming back from the sign-in.
        screen.pause().resume(); // back from the Dropbox sign-in

        FileRecord call = recordCall("555");
        runStartedSyncs();

        // The upload keeps the recording's relative path below the service's folder, and its
        // metadata goes under metadata/ at the same path with ".json" added.
        File file = new File(cloud, "dropbox/" + call.getFilePath());
        assertArrayEquals(Files.readAllBytes(new File(call.getLocalPath()).toPath()), Files.readAllBytes(file.toPath()));
        JSONObject meta = metadata(new File(cloud, "dropbox/metadata/" + call.getFilePath() + ".json"));
        assertEquals("555", meta.getString("phonenumber"));
        assertEquals("/" + call.getFilePath(), meta.getString("path"));
        assertEquals(2, records().get(0).getSyncState());
    }

    /**
     * The first call is from 666, which is not an auto-save contact; the second is made after
     * auto-save to cloud is switched off. Both are recorded but neither is sent.
     */
    @Test
    public void onlyCallsOfAutoSaveContactsAreUploadedAndOnlyWithAutoSaveToCloudOn() throws Exception {
        chooseDropbox();
        FakeContacts.add("Bob", "666");
        recordCall("666");
        SettingsKeys.setAutoSaveToCloud(app, false);
        recordCall("555");
        runStartedSyncs();

        assertEquals(2, records().size());
        assertFalse(new File(cloud, "dropbox").exists());
    }

    @Test
    public void googleDriveChosenThroughItsAccountScreenUploadsTheSameWay() throws Exception {
        pick(openCloudMenu(), 1);
        // Picking row 1 opens the account screen instead of signing in straight away.
        Intent accountScreen = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(GoogleAccountSelectActivity.class.getName(), accountScreen.getComponent().getClassName());
        Activity accounts = Robolectric.buildActivity(GoogleAccountSelectActivity.class, accountScreen).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(accounts).getNextStartedActivityForResult();
        // The account screen's picker result is given the chosen account's name under
        // KEY_ACCOUNT_NAME, as the system chooser would return it.
        shadowOf(accounts).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertTrue(accounts.isFinishing());
        screen.pause().resume();

        FileRecord call = recordCall("555");
        runStartedSyncs();

        assertTrue(new File(cloud, "drive/" + call.getFilePath()).isFile());
        assertEquals("555", metadata(new File(cloud, "drive/metadata/" + call.getFilePath() + ".json")).getString("phonenumber"));
        assertEquals(2, records().get(0).getSyncState());
        assertNotNull(SettingsKeys.getLastSyncTime(app)); // the full sync started on sign-in
    }

    @Test
    public void cancelledAccountPickLeavesGoogleDriveSignedOut() throws Exception {
        cancelGoogleDrive();

        recordCall("555");
        runStartedSyncs();
        assertFalse(new File(cloud, "drive").exists());
    }

    /**
     * Dropbox is signed in first and the call is uploaded; then Google Drive is chosen and its
     * pick is cancelled. The delete marks the row, but the sync leaves the Dropbox file and the
     * row in place.
     */
    @Test
    public void deletingWhileTheChosenCloudIsSignedOutWaitsForIt() throws Exception {
        chooseDropbox();
        FileRecord call = recordCall("555");
        runStartedSyncs();
        cancelGoogleDrive();

        screen.get().onContextItemSelected(contextItem(R.id.menu_delete, 0));
        runStartedSyncs();
        assertEquals(7, records().get(0).getSyncState());
        assertTrue(new File(cloud, "dropbox/" + call.getFilePath()).isFile());
    }

    /** Picks Google Drive from the cloud menu and cancels its account pick. */
    private void cancelGoogleDrive() {
        pick(openCloudMenu(), 1);
        Activity accounts = Robolectric.buildActivity(GoogleAccountSelectActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        // A cancelled result comes with no data intent, and the account screen must still finish.
        shadowOf(accounts).receiveResult(shadowOf(accounts).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(accounts.isFinishing());
    }

    /**
     * The timeout stops the test if a sync or the list never finishes.
     */
    @Test(timeout = 60000)
    public void signingInBringsWhatIsOnlyInTheCloudIntoTheListAndASyncDropsWhatLeftIt() throws Exception {
        // The metadata is over a kilobyte, and the recording exists only in the cloud before
        // sign-in, so the list starts empty.
        File meta = putInCloud(prices());
        assertEquals(0, listedOnScreen());

        chooseDropbox();

        FileRecord added = records().get(0);
        assertEquals("777", added.getNumber());
        assertEquals("Offer", added.getCommentSubject());
        assertEquals(prices(), added.getCommentBody());
        assertEquals(1, added.getSyncState());
        assertNotNull(SettingsKeys.getLastSyncTime(app));
        assertEquals(1, listedOnScreen());

        // With its metadata gone from the cloud, a sync started with action 3 drops the row it
        // imported.
        assertTrue(meta.delete());
        startSync(3);
        assertTrue(records().isEmpty());
    }

    @Test
    public void choosingDropboxAgainSignsInAnewAndSyncs() throws Exception {
        chooseDropbox();
        // The recording is added to the cloud after the first sign-in, so it can only be listed if
        // the second choice of Dropbox runs another sync.
        putInCloud("call back");
        chooseDropbox();
        assertEquals("777", records().get(0).getNumber());
    }

    @Test
    public void cloudOnlyRowIsDownloadedBeforeThePlayerOpens() throws Exception {
        putInCloud("call back");
        chooseDropbox();
        File local = new File(records().get(0).getLocalPath());
        File inCloud = new File(cloud, "dropbox/" + records().get(0).getFilePath());
        // Removing the cloud copy makes the first tap's download fail.
        assertTrue(inCloud.delete());

        // A failed download starts no player and writes no local file.
        assertNull(tapFirstRow());
        assertFalse(local.exists());

        Files.write(inCloud.toPath(), new byte[]{1, 2, 3});
        Intent player = tapFirstRow();

        // The player is given the local copy's path, normalized by AppUtils before the comparison,
        // only after the three bytes have been downloaded into it.
        assertEquals(local.getPath(), AppUtils.normalizePath(player.getStringExtra("path")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(local.toPath()));
        assertEquals(2, records().get(0).getSyncState());
    }

    /**
     * Taps row 0 and waits at most 100 × 50 ms = 5 s for the progress dialog to close, running the
     * main looper on each turn so that work posted from the download can run. The last 200 ms and
     * looper run let an activity start posted after the dismiss go through. Returns null when no
     * activity was started.
     */
    private Intent tapFirstRow() throws Exception {
        ListView list = screen.get().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        return shadowOf(screen.get()).getNextStartedActivity();
    }

    @Test
    public void syncFailingOnABrokenMetadataFileKeepsTheLastSyncTime() throws Exception {
        // The metadata file sits where a real one would, but its bytes are not gzip, so reading it
        // fails during the sign-in sync.
        File meta = new File(cloud, "dropbox/metadata/2026-01-02/call_10-00-00_IN_777.wav.json");
        meta.getParentFile().mkdirs();
        Files.write(meta.toPath(), "not gzip".getBytes("UTF-8"));

        chooseDropbox();

        // A failed sync leaves the last sync time unset and imports nothing.
        assertNull(SettingsKeys.getLastSyncTime(app));
        assertTrue(records().isEmpty());
    }

    @Test
    public void recordingDeletedFromTheListLeavesTheCloud() throws Exception {
        chooseDropbox();
        FileRecord call = recordCall("555");
        runStartedSyncs();
        assertTrue(new File(cloud, "dropbox/" + call.getFilePath()).isFile());

        // The delete marks the row straight away, before any sync has run.
        screen.get().onContextItemSelected(contextItem(R.id.menu_delete, 0));
        assertEquals(7, records().get(0).getSyncState());
        runStartedSyncs();

        assertFalse(new File(cloud, "dropbox/" + call.getFilePath()).exists());
        assertFalse(new File(cloud, "dropbox/metadata/" + call.getFilePath() + ".json").exists());
        // Besides the file and its metadata, the sync also removes the folder the recording was
        // in, which is now empty.
        assertFalse(new File(cloud, "dropbox/" + call.getFilePath()).getParentFile().exists());
        assertTrue(records().isEmpty());
    }

    @Test
    public void wifiOnlySendsNothingWithoutWifi() throws Exception {
        chooseDropbox();
        setWifi(false);
        FileRecord call = recordCall("555");
        runStartedSyncs();
        assertFalse(new File(cloud, "dropbox").exists());
        // With only a mobile network the call is recorded but not sent, and its row is left in
        // state 3.
        assertEquals(3, records().get(0).getSyncState());

        setWifi(true);
        // A sync started with action 1 sends the waiting call once wifi is back.
        startSync(1);
        assertTrue(new File(cloud, "dropbox/" + call.getFilePath()).isFile());
        assertEquals(2, records().get(0).getSyncState());
    }

    @Test
    public void aCallWaitingForWifiWaitsWhileTheChosenCloudIsSignedOut() throws Exception {
        chooseDropbox();
        setWifi(false);
        recordCall("555");
        runStartedSyncs();
        cancelGoogleDrive();

        // Wifi is back, but the chosen cloud is signed out, so the call keeps its waiting state.
        setWifi(true);
        startSync(1);
        assertEquals(3, records().get(0).getSyncState());
    }

    @Test(timeout = 60000)
    public void editedCommentIsSentToTheCloud() throws Exception {
        chooseDropbox();
        FileRecord call = recordCall("555");
        runStartedSyncs();

        RecordingDatabase db = new RecordingDatabase(app);
        // Saving a comment with sync queues a sync service, and runStartedSyncs then runs it.
        SettingsKeys.saveCommentWithSync(app, db, call.getId(), "Price", "agreed on 40");
        runStartedSyncs();

        JSONObject meta = metadata(new File(cloud, "dropbox/metadata/" + call.getFilePath() + ".json"));
        assertEquals("Price", meta.getString("comment_subject"));
        assertEquals("agreed on 40", meta.getString("comment_body"));
        assertEquals(2, records().get(0).getSyncState());

        // The second save replaces both fields with a body over a kilobyte, so the rewritten
        // metadata file is larger than the first one.
        SettingsKeys.saveCommentWithSync(app, db, call.getId(), "Prices", prices());
        runStartedSyncs();
        assertEquals(prices(), metadata(new File(cloud, "dropbox/metadata/" + call.getFilePath() + ".json")).getString("comment_body"));
    }

    /** A comment whose metadata file is over a kilobyte. */
    private static String prices() {
        // "prices:" followed by the squares from 0 to 499² = 249001, each after a space.
        StringBuilder prices = new StringBuilder("prices:");
        for (int i = 0; i < 500; i++)
            prices.append(' ').append(i * i);
        return prices.toString();
    }

    /** A recording of 777 with the comment that is only in Dropbox; returns its metadata file. */
    private File putInCloud(String comment) throws Exception {
        // The JSON "path" is the file path with a leading slash, as the upload test expects;
        // "filepath" is the same path without it, and names the recording file written next.
        File meta = new File(cloud, "dropbox/metadata/2026-01-02/call_10-00-00_IN_777.wav.json");
        writeMetadata(meta, "{\"path\":\"/2026-01-02/call_10-00-00_IN_777.wav\",\"filepath\":\"2026-01-02/call_10-00-00_IN_777.wav\","
                + "\"phonenumber\":\"777\",\"date\":1767348000000,\"recording_duration\":5000,\"calltype\":0,"
                + "\"comment_subject\":\"Offer\",\"comment_body\":\"" + comment + "\"}");
        File file = new File(cloud, "dropbox/2026-01-02/call_10-00-00_IN_777.wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return meta;
    }

    private ListView openCloudMenu() {
        // The cloud menu item opens an AlertDialog whose list holds the services.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_cloud);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The click is given the adapter's row view and id, as a real tap would pass them; the
        // looper run then carries out what the click posted.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Signs in to Dropbox and runs the sync that starts. */
    private void chooseDropbox() {
        pick(openCloudMenu(), 0);
        screen.pause().resume();
        runStartedSyncs();
    }

    /**
     * A call from the number to the recording service the app started in setUp, answered and hung up; returns its recording.
     */
    private FileRecord recordCall(String number) throws Exception {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        // Ringing, then answering, with a settle after each, so the service has handled each state
        // before the next one.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
        settle();
        // the recorder starts on its own thread; the call lasts until its file is there
        for (int i = 0; i < 100 && !new File(records().get(0).getLocalPath()).exists(); i++)
            Thread.sleep(50);
        // Going idle ends the call; the number is empty because the state change has none.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        settle();
        return records().get(0);
    }

    /** Runs what the recording service has scheduled, then what it posted to the main thread. */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        // The private executor field is read by reflection; waiting on the empty task's future
        // blocks the test until the executor has run that task.
        ScheduledThreadPoolExecutor executor = ReflectionHelpers.getField(recorder, "executor");
        executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the sync service for each start the app made, as its worker thread would. */
    private void runStartedSyncs() {
        Intent started;
        // The loop reads the queue again after each run, so syncs started by a sync are run too;
        // started services of other kinds are taken off the queue and dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(SyncService.class.getName()))
                runSync(started);
        }
    }

    private void startSync(int action) {
        runSync(new Intent(app, SyncService.class).putExtra("action", action));
    }

    private void runSync(Intent intent) {
        // onHandleIntent is called directly on the test thread, so the sync has finished when
        // runSync returns.
        SyncService sync = Robolectric.buildService(SyncService.class, intent).create().get();
        sync.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The active network is connected either way; only its type, wifi or mobile, changes.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private List<FileRecord> records() {
        // A new database is opened for each read and closed in finally, so every read sees what
        // the latest sync wrote.
        RecordingDatabase db = new RecordingDatabase(app);
        db.open();
        try {
            return db.getRecordings();
        } finally {
            db.close();
        }
    }

    private int listedOnScreen() {
        ListView list = screen.get().findViewById(android.R.id.list);
        // Before the list has an adapter it counts as showing 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The context menu's item for the list row at the position. */
    private RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The menu info carries the row position that the screen's context-menu handler
                // reads; the view is null and the id is 0.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    private static JSONObject metadata(File file) throws Exception {
        // Metadata files are gzipped UTF-8 JSON, so they are unzipped before they are parsed.
        byte[] json = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))).readAllBytes();
        return new JSONObject(new String(json, "UTF-8"));
    }

    private static void writeMetadata(File file, String json) throws Exception {
        file.getParentFile().mkdirs();
        // Closing the writer in try-with-resources also finishes the gzip stream, so the file is
        // complete before the sync reads it.
        try (Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8")) {
            out.write(json);
        }
    }
}
