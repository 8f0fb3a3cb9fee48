/*
 * Robolectric tests that use the recordings list, the details screen and the contact-list dialog
 * through clicks, menus and dialogs, as the user does. They then check the rows on screen, the
 * intents that were started and what SpeakerController decides for the next call. setUp adds Alice
 * as contact 1 with number 5551001. record writes a 64-byte file named by number and days ago,
 * inserts its row and rewrites the row's date to noon that many days back. rows renders each
 * visible list child as "header|name|number". Most actions are followed by an idle of the main
 * looper, so posted UI work has run before the screen is read.
 */
package com.obvibex.callrecordercore;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.cloud.GoogleAccountSelectActivity;
import com.obvibex.callrecordercore.player.PlayerActivityLowLevel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings list (launcher), the details screen shown after a call and the contact lists, used as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreensTest {

    private Application app;
    private long alice;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeContacts.install();
        // Alice's id is kept so tests can rename her later.
        alice = FakeContacts.add("Alice", "5551001");
    }

    // Job 1: the list

    @Test
    public void listShowsRecordingsNewestFirstUnderDateHeadersWithCurrentContactNames() throws Exception {
        record("5551001", "Alice", 3);
        record("5552002", "5552002", 1);
        record("5551001", "Alice", 0);
        // Bob's recording was stored with his number as its name, and he is added only afterwards;
        // the list still shows "Bob", so names are looked up when the list is drawn.
        FakeContacts.add("Bob", "5552002");

        RecordingsActivity activity = launch();
        Calendar old = day(3);
        String oldHeader = new SimpleDateFormat("EEEE", Locale.getDefault()).format(old.getTime());
        String oldDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(old.getTime());
        List<String> rows = rows(activity);
        assertEquals(3, rows.size());
        assertEquals("|Alice|5551001", rows.get(0));
        assertEquals("Yesterday|Bob|5552002", rows.get(1));
        // Today's row has its header hidden; yesterday's reads "Yesterday"; the older header
        // starts with the weekday name and a space and ends with the short date.
        assertTrue(rows.get(2), rows.get(2).startsWith(oldHeader + " ") && rows.get(2).endsWith(oldDate + "|Alice|5551001"));

        FakeContacts.rename(alice, "Alice Smith");
        // After the rename, this change notice plus an idle makes both of Alice's rows show the
        // new name.
        new RecordingDatabase(app).notifyRecordingsChanged();
        ShadowLooper.idleMainLooper();
        rows = rows(activity);
        assertEquals("|Alice Smith|5551001", rows.get(0));
        assertTrue(rows.get(2), rows.get(2).endsWith("|Alice Smith|5551001"));

        FakeContacts.rename(alice, "Alice Jones");
        // Sending this broadcast also refreshes the names, just as the change notice above does.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solsalia.broadcast.utils_intent_service.finished"));
        ShadowLooper.idleMainLooper();
        assertEquals("|Alice Jones|5551001", rows(activity).get(0));
    }

    @Test
    public void tappingRecordingOpensPlayerOnItsFile() throws Exception {
        int id = record("5551001", "Alice", 0);
        RecordingsActivity activity = launch();
        ListView list = list(activity);
        // Clicks the first row, the newest recording, which is the only one here.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivityLowLevel.class.getName(), player.getComponent().getClassName());
        assertEquals(id, player.getIntExtra("id", 0));
        assertEquals(new File(AppUtils.recordingsDir, "call_5551001_0.wav").getPath(),
                AppUtils.normalizePath(player.getStringExtra("path")));
        assertEquals("Alice", player.getStringExtra("name"));
    }

    @Test
    public void starredRecordingsFormSavedListAndNumberHistory() throws Exception {
        record("5551001", "Alice", 2);
        record("5552002", "Bob", 1);
        record("5551001", "Alice", 0);
        RecordingsActivity activity = launch();

        // Rows are Alice today, Bob yesterday, Alice two days ago, so row 1 is Bob's.
        contextAction(activity, 1, "Star");
        assertEquals("Yesterday|Bob|5552002|*", rows(activity).get(1));
        options(activity, R.id.menu_saved);
        assertEquals("Saved recordings", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Yesterday|Bob|5552002|*"), rows(activity));
        contextAction(activity, 0, "Remove star");
        assertEquals(0, rows(activity).size());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back leaves the saved view, and the full three-row list returns.
        assertEquals(3, rows(activity).size());

        contextAction(activity, 0, "Call history");
        // Call history for row 0 (Alice) lists both of her recordings, the older one last.
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(1).endsWith("|Alice|5551001"));
    }

    @Test
    public void deleteRemovesRecordingAndItsFile() throws Exception {
        record("5551001", "Alice", 1);
        record("5552002", "Bob", 0);
        RecordingsActivity activity = launch();

        // Row 1 is Alice's, from yesterday; only her file is deleted, and Bob's file stays.
        contextAction(activity, 1, "Delete");
        assertEquals(Arrays.asList("|Bob|5552002"), rows(activity));
        assertFalse(new File(AppUtils.recordingsDir, "call_5551001_1.wav").exists());
        assertTrue(new File(AppUtils.recordingsDir, "call_5552002_0.wav").exists());
    }

    @Test
    public void optionsMenuOpensSettingsAndCloudChoice() {
        RecordingsActivity activity = launch();
        options(activity, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        options(activity, R.id.menu_cloud);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView services = dialog.getListView();
        assertEquals("Dropbox", text(services, 0, R.id.text1));
        assertEquals("Google Drive", text(services, 1, R.id.text1));
        // A null view is enough; the dialog reacts to the position, and position 1 starts the
        // account chooser.
        services.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(GoogleAccountSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogAppearsOnceCounterReachesThreshold() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rate_counter", 399).commit();
        launch();
        // 399 stays below the threshold, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("rate_counter", 400).commit();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        click(dialog.getWindow().getDecorView(), "Remind me later");
        assertFalse(dialog.isShowing());
        // "Remind me later" raises the threshold to 600; the 400 passed here is only the fallback
        // for a missing key.
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(app).getInt("rate_counter_threshold", 400));
    }

    // Job 2: the details after a call

    @Test
    public void detailsScreenMovesContactBetweenListsAndNextCallObeys() throws Exception {
        record("5551001", "Alice", 0);
        RecordingDetailsActivity details = details();
        // Both buttons are read again after each answer, because their labels change with the
        // lists.
        Button record = (Button) details.findViewById(R.id.details_record);
        Button ignore = (Button) details.findViewById(R.id.details_ignore);
        assertEquals("Alice", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        details.findViewById(R.id.details_play).performClick();
        assertEquals(new File(AppUtils.recordingsDir, "call_5551001_0.wav").getPath(),
                AppUtils.normalizePath(shadowOf(details).getNextStartedActivity().getStringExtra("path")));
        assertEquals("Record this contact", record.getText().toString());
        assertEquals("Ignore this contact", ignore.getText().toString());
        assertTrue(shouldRecord("5551001"));

        ignore.performClick();
        // Ignoring needs confirmation; after it the next call from Alice is not recorded, while
        // other numbers still are.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stop ignoring this contact", ignore.getText().toString());
        assertFalse(shouldRecord("5551001"));
        assertTrue(shouldRecord("5552002"));

        record.performClick();
        // Record applies without a dialog; it also takes Alice off the ignored list, so the ignore
        // label resets.
        ShadowLooper.idleMainLooper();
        assertEquals("Stop recording this contact", record.getText().toString());
        assertEquals("Ignore this contact", ignore.getText().toString());
        assertTrue(shouldRecord("5551001"));
    }

    @Test
    public void autoSaveAsksFirstAndCancelLeavesContactWhereItWas() throws Exception {
        record("5551001", "Alice", 0);
        RecordingDetailsActivity details = details();
        Button autoSave = (Button) details.findViewById(R.id.details_autosave);
        // One controller serves all three checks, and each check reflects the latest toggle.
        SpeakerController speaker = new SpeakerController(app, new CallDatabase(app));

        autoSave.performClick();
        // Cancel leaves the label and the decision as they were.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Save this contact's calls to the cloud", autoSave.getText().toString());
        assertFalse(speaker.shouldSave(0, "5551001"));

        autoSave.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Stop saving this contact's calls to the cloud", autoSave.getText().toString());
        assertTrue(speaker.shouldSave(0, "5551001"));

        autoSave.performClick();
        // Turning auto-save off also asks first, and confirming clears it.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(speaker.shouldSave(0, "5551001"));
    }

    // Job 3: the contact lists

    @Test
    public void contactListShowsItsContactsUnderTheirCurrentNames() throws Exception {
        long bob = FakeContacts.add("Bob", "5552002");
        record("5552002", "Bob", 0);
        RecordingDetailsActivity details = details();
        details.findViewById(R.id.details_ignore).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Renamed after being ignored; the dialog must show "Robert", the name in the contacts at
        // the time the dialog opens.
        FakeContacts.rename(bob, "Robert");

        options(details, R.id.menu_ignored_contacts);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ignored contacts",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListView contacts = dialog.getListView();
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals("Robert", text(contacts, 0, R.id.toptext));
    }

    /**
     * The details screen as RecordingService opens it after a call when "immediate_action" is on.
     */
    private RecordingDetailsActivity details() {
        RecordingDatabase database = new RecordingDatabase(app);
        // The newest row supplies every extra that the details screen reads from its intent.
        CallRecord record = database.getLastRecording();
        database.close();
        Intent intent = new Intent(app, RecordingDetailsActivity.class);
        intent.putExtra("name", record.getDisplayName(app));
        intent.putExtra("phoneNumber", record.getPhoneNumber());
        intent.putExtra("time", record.getDate().getTime());
        intent.putExtra("path", record.getPath());
        intent.putExtra("id", record.getId());
        intent.putExtra("contactkey", record.getContactKey());
        intent.putExtra("contactid", record.getContactId());
        RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup().get();
        // Lets posted setup work, such as the name lookup, finish before the buttons are read.
        ShadowLooper.idleMainLooper();
        return details;
    }

    /**
     * Answers the question the details screen asks.
     */
    private static void answer(int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Fails early if the screen did not ask, rather than clicking an older dialog.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * What RecordingService asks when the next call with this number starts.
     */
    private boolean shouldRecord(String number) {
        // Uses the current global recording state, as the next call would.
        return new SpeakerController(app, new CallDatabase(app)).shouldRecord(0, number, SettingsKeys.recordingState);
    }

    private RecordingsActivity launch() {
        RecordingsActivity activity = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A recording as AudioRecorder stores it, made daysAgo days before today at noon, with its file.
     */
    private int record(String number, String name, int daysAgo) throws Exception {
        File file = new File(AppUtils.recordingsDir, "call_" + number + "_" + daysAgo + ".wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        RecordingDatabase database = new RecordingDatabase(app);
        database.open();
        // Every row is stored with direction 0 under the file's absolute path.
        int id = database.insertRecord("", file.getAbsolutePath(), number, 0, name);
        CallRecord record = database.getRecording(id);
        record.date = day(daysAgo).getTimeInMillis();
        // The date can be changed only by rewriting the fetched record, so insert and update come
        // in that order.
        database.update(record);
        database.close();
        return id;
    }

    private static Calendar day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        // Hour and minute are set to noon before the day shift; seconds and milliseconds keep
        // their current values.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.add(Calendar.DATE, -daysAgo);
        return day;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The rows on screen as "header|name|number" (header empty when hidden), starred ones ending in "|*".
     */
    private static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Only children that are laid out are read, which is enough for the short lists these
        // tests build.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = (TextView) row.findViewById(R.id.row_header);
            rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + "|"
                    + ((TextView) row.findViewById(R.id.row_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_number)).getText()
                    + (row.findViewById(R.id.row_star).getVisibility() == View.VISIBLE ? "|*" : ""));
        }
        return rows;
    }

    /**
     * Long-presses a row and picks an entry of its context menu.
     */
    private static void contextAction(Activity activity, int row, String title) {
        ListView list = list(activity);
        // Fails if the row has no context menu; the menu is a platform AlertDialog, not a support
        // one.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                // Matches the entry by its title text, clicks it and idles; an unknown title
                // throws at 707.
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Picks an entry of the toolbar's menu.
     */
    private static void options(Activity activity, int itemId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Fails if no item has this id or the activity does not handle it.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    private static String text(ListView list, int position, int textId) {
        // The row is built fresh through the adapter, so this works for rows that are not laid
        // out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static void click(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            view.performClick();
            ShadowLooper.idleMainLooper();
            return;
        }
        if (view instanceof ViewGroup) {
            // The search does not stop after a match in one subtree, so every button with this
            // label gets clicked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                click(((ViewGroup) view).getChildAt(i), label);
        }
    }
}
