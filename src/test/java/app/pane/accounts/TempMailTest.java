/*
 * Runs TempMailActivity end to end against a stub mail server that serves JSON on port 443. Boxes
 * are seeded straight into MailArchive with their passwords sealed under the stub Android key
 * store. Before each test, process statics are reset, the stub key store is installed and the
 * MailJobs coordinator is fetched. After each test the server is stopped and the archive closed.
 * Tests tap rows through pick and Screens, and wait for background syncs with await, which polls
 * jobs.busy while running the main looper.
 */
package app.pane.accounts;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import app.pane.stubs.DeviceKeyStore;
import app.pane.stubs.MailServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class TempMailTest {
    private static final String ADA = "ada@x.test";

    /**
     * Holds the served mail.json and the export file for each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MailServer server;
    private MailJobs jobs;

    @Before public void fresh() throws Exception {
        Screens.newProcess();
        DeviceKeyStore.install();
        // The tests read and seed boxes and letters through jobs.archive.
        jobs = MailJobs.get(RuntimeEnvironment.getApplication());
    }

    @After public void stop() {
        if (server != null) server.stop();
        jobs.archive.close();
    }

    /** Saves a Mail.tm box as an earlier Pane did: password sealed under the "pane_mail" key. */
    static long seed(MailArchive archive, String address, String password, boolean ready) throws Exception {
        // The pane_mail key is generated only when the key store lacks it, so boxes seeded in one
        // test share one key.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("pane_mail")) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            store.setEntry("pane_mail", new KeyStore.SecretKeyEntry(generator.generateKey()), null);
        }
        // Uses a random 12-byte IV with a 128-bit GCM tag, and doFinal appends the tag to the
        // ciphertext.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, (Key) store.getKey("pane_mail", null), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(password.getBytes(UTF_8));
        try (SQLiteStatement insert = archive.getWritableDatabase().compileStatement(
                "INSERT INTO boxes(service,address,password,ready,synced) VALUES(?,?,?,?,0)")) {
            insert.bindString(1, "mailtm");
            insert.bindString(2, address);
            // The stored password blob is the IV followed by the ciphertext and tag.
            insert.bindBlob(3, ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
            insert.bindLong(4, ready ? 1 : 0);
            // The new row id serves as the box id in the tests.
            return insert.executeInsert();
        }
    }

    private static JSONObject message(String to, int n, String subject, String text) throws Exception {
        // Each message gets id "m" plus n and a createdAt of a fixed instant plus n minutes, so
        // higher n is newer.
        return new JSONObject().put("service", "mailtm").put("to", to).put("id", "m" + n)
                .put("from", new JSONObject().put("address", "sam@y.test").put("name", "Sam"))
                .put("subject", subject).put("text", text)
                .put("createdAt", Instant.parse("2026-12-01T00:00:00Z").plusSeconds(60L * n).toString());
    }

    /** Serves Mail.tm data; account is null or {address, password}. */
    private void serve(String[] account, JSONArray messages) throws Exception {
        JSONArray accounts = new JSONArray();
        // With a null account the server knows no login for the address. A given account is served
        // as an existing Mail.tm login.
        if (account != null) accounts.put(new JSONObject().put("service", "mailtm")
                .put("address", account[0]).put("password", account[1]));
        Path data = folder.newFile("mail.json").toPath();
        Files.writeString(data, new JSONObject().put("accounts", accounts).put("messages", messages).toString());
        server = MailServer.start(data, 443);
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(TempMailActivity.class).setup().get();
        Screens.idle();
        return activity;
    }

    /** Clicks, or long-presses, the list row that shows text. */
    private static void pick(Activity activity, String text, boolean longPress) {
        View row = Screens.find(activity, text);
        assertNotNull("Not shown: " + text, row);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        long id = list.getItemIdAtPosition(position);
        // A long press calls the list's long-click listener directly. A plain click goes through
        // performItemClick.
        if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        else list.performItemClick(row, position, id);
        Screens.idle();
    }

    private void await(long id) throws InterruptedException {
        // Polls up to 750 times at 20 ms, about 15 seconds, running the main looper each time so
        // posted results reach the screen.
        for (int i = 0; i < 750 && jobs.busy(id); i++) { Thread.sleep(20); Screens.idle(); }
        Screens.idle();
        assertFalse("Sync still running", jobs.busy(id));
    }

    @Test public void finishSetupRegistersTheAddressAndListsItsMail() throws Exception {
        long id = seed(jobs.archive, ADA, "ada-pass-1", false);
        // The server has no account for Ada, and it holds a third message addressed to another
        // address that must not be listed.
        serve(null, new JSONArray().put(message(ADA, 1, "Welcome", "Hello Ada."))
                .put(message(ADA, 2, "Weekly news", "Nothing happened."))
                .put(message("bo@x.test", 3, "Not for Ada", "Elsewhere.")));
        Activity activity = open();
        pick(activity, ADA, false);
        // A box seeded as not ready offers Finish setup instead of refreshing.
        assertTrue(Screens.shows(activity, "Finish setup to receive mail."));
        Screens.tap(activity, "Finish setup");
        await(id);
        assertTrue(jobs.archive.box(id).ready);
        assertTrue(Screens.shows(activity, "Welcome"));
        assertTrue(Screens.shows(activity, "Weekly news"));
        assertFalse(Screens.shows(activity, "Not for Ada"));
        assertTrue(Screens.shows(activity, "Refresh inbox"));
    }

    @Test public void refreshReadsBothPagesOf31Messages() throws Exception {
        long id = seed(jobs.archive, ADA, "pw", true);
        JSONArray messages = new JSONArray();
        // Builds 31 messages. Per the test name, the server returns them over two pages, and all
        // must be stored.
        for (int n = 1; n <= 31; n++) messages.put(message(ADA, n, "Message " + n, "Body " + n));
        serve(new String[] {ADA, "pw"}, messages);
        Activity activity = open();
        pick(activity, ADA, false);
        await(id);
        assertEquals(31, jobs.archive.letters(id).size());
        assertTrue(Screens.shows(activity, "Message 31"));
        assertNull(jobs.error(id));
    }

    @Test public void wrongPasswordShowsDeclinedAccess() throws Exception {
        long id = seed(jobs.archive, ADA, "wrong", true);
        serve(new String[] {ADA, "right"}, new JSONArray());
        Activity activity = open();
        pick(activity, ADA, false);
        await(id);
        // The shown error combines the step being run with the 401 explanation.
        assertTrue(Screens.shows(activity, "Checking the inbox · Mail.tm declined access (401)."));
    }

    @Test public void longMessageReadsInParts() throws Exception {
        long id = seed(jobs.archive, ADA, "pw", true);
        // A 40,000-character body shows as 3 parts. With the part counts checked in RulesTest,
        // this means PAGE lies between 13,334 and 19,999.
        serve(new String[] {ADA, "pw"}, new JSONArray().put(message(ADA, 1, "Long read", "x".repeat(40_000))));
        Activity activity = open();
        pick(activity, ADA, false);
        await(id);
        pick(activity, "Long read", false);
        assertTrue(Screens.shows(activity, "Part 1 of 3"));
        Screens.tap(activity, "Next part");
        assertTrue(Screens.shows(activity, "Part 2 of 3"));
    }

    @Test public void removingAnAddressErasesItsMail() throws Exception {
        long id = seed(jobs.archive, ADA, "pw", true);
        jobs.archive.saveLetter(id, "m1", "Sam", "Welcome", 1, "Hello Ada.");
        Activity activity = open();
        // Holds port 443 with a socket that accepts but never answers, so the started sync stays
        // busy. The 10 s timeout bounds the accept.
        try (ServerSocket silent = new ServerSocket(443)) {
            silent.setSoTimeout(10_000);
            pick(activity, ADA, true);
            // A refresh, as the 30 s recheck starts it, begins while the dialog is open.
            jobs.sync(jobs.archive.box(id));
            // Waits until the sync has connected, so the removal below happens while a request is
            // in flight.
            Socket held = silent.accept();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.idle();
            // Removal is refused with a toast while the sync is busy, and the box is still
            // present.
            assertEquals("Wait for the current request to finish.", ShadowToast.getTextOfLatestToast());
            assertNotNull(jobs.archive.box(id));
            // Closing the held connection ends the request, so await can see the sync finish.
            held.close();
        }
        await(id);
        pick(activity, ADA, true);
        // With no sync running, removal deletes the box along with every letter and page row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertNull(jobs.archive.box(id));
        assertEquals(0, DatabaseUtils.queryNumEntries(jobs.archive.getReadableDatabase(), "letters"));
        assertEquals(0, DatabaseUtils.queryNumEntries(jobs.archive.getReadableDatabase(), "pages"));
        assertFalse(Screens.shows(activity, ADA));
    }

    @Test public void exportWritesEveryAddressAndMessage() throws Exception {
        // Ada is ready and bo is not, and the export must include both.
        long ada = seed(jobs.archive, ADA, "pw", true), bo = seed(jobs.archive, "bo@x.test", "pw", false);
        jobs.archive.saveLetter(ada, "m1", "Sam", "Grüße", 1, "Hallo Ada ✓");
        // Uses the same body that straddles a page boundary as in RulesTest, so the export must
        // join its parts without losing the emoji.
        String straddling = "x".repeat(MailArchive.PAGE - 1) + "\uD83D\uDE00 See you soon";
        jobs.archive.saveLetter(bo, "m2", "Sam", "Second", 2, straddling);
        Activity activity = open();
        Screens.tap(activity, "Export saved mail");
        // Export asks for a new document. The test answers with a file URI inside the temporary
        // folder.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Path export = folder.newFile("export.txt").toPath();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(export.toFile())));
        // Polls up to about 15 seconds, running the main looper, until some toast appears.
        for (int i = 0; i < 750 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(20); Screens.idle(); }
        assertEquals("Saved mail exported", ShadowToast.getTextOfLatestToast());
        String text = Files.readString(export, UTF_8);
        for (String part : new String[] {ADA, "bo@x.test", "Grüße", "Hallo Ada ✓", "Second", straddling})
            assertTrue(part, text.contains(part));
    }

    @Test public void missingKeyIsExplained() throws Exception {
        long id = seed(jobs.archive, ADA, "pw", true);
        // Installing the stub key store again after seeding leaves the box's sealed password
        // unreadable. The refresh error reports the unavailable key.
        DeviceKeyStore.install();
        Activity activity = open();
        pick(activity, ADA, false);
        await(id);
        assertTrue(Screens.shows(activity,
                "Checking the inbox · Android couldn’t unlock the private mailbox key on this device."));
    }

    @Test public void providerNoteOpensTheFaq() throws Exception {
        seed(jobs.archive, ADA, "pw", false);
        Activity activity = open();
        pick(activity, ADA, false);
        // Tapping the provider note, matched exactly with its spacing, opens the Mail.tm FAQ in a
        // viewer.
        Screens.tap(activity, "Mail.tm  ·  Refresh to save mail before its 7-day expiry.");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mail.tm/en/faq/", view.getDataString());
    }
}
