/*
 * Checks the account rules under Robolectric. It covers how website addresses are normalized or
 * refused, which pages an account may resume, and how AccountStore names, orders, removes and
 * falls back between accounts. It also drives MailProvider's setup and refresh through a scripted
 * transport and checks how MailArchive splits letters into pages. Each test builds its own
 * objects. The provider test seeds its box through TempMailTest.seed after installing the stub key
 * store.
 */
package app.pane.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.pane.stubs.DeviceKeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void websiteAddressesAreNormalizedOrRefused() {
        // Surrounding spaces are trimmed, the host is lowercased and https is added. The
        // non-default port 8443 and the path /a are kept.
        assertEquals("https://shop.example.com:8443/a", Account.website(" Shop.Example.com:8443/a "));
        // The default port 443 is dropped and the empty path becomes "/".
        assertEquals("https://muse.ai/", Account.website("https://MUSE.ai:443"));
        // A query that carries a token gets its own message, separate from the generic
        // invalid-address one.
        assertEquals("Use the website address without a query or sign-in token.", assertThrows(
                IllegalArgumentException.class, () -> Account.website("example.com/?token=1")).getMessage());
        // Each bad input is passed as the assertion message, so a failure names the case. The
        // three cases are a non-HTTPS scheme, user info in the authority, and a colon with no
        // port.
        for (String bad : new String[] {"ftp://example.com", "https://user@example.com/", "https://example.com:/"})
            assertEquals(bad, "Enter a valid HTTPS website address.", assertThrows(
                    IllegalArgumentException.class, () -> Account.website(bad)).getMessage());
        // A blank name and a 49-character name are both refused.
        assertThrows(IllegalArgumentException.class, () -> AccountStore.name(" "));
        assertThrows(IllegalArgumentException.class, () -> AccountStore.name("x".repeat(49)));
    }

    @Test public void onlyOwnPagesWithoutTokensOrSignInPathsAreResumed() {
        Account muse = new Account("1", "Home", Account.MUSE, Account.MUSE, 0, false, true, false, "");
        // The www subdomain of muse.ai counts as the account's own page and comes back unchanged.
        assertEquals("https://www.muse.ai/v/1", muse.resumable("https://www.muse.ai/v/1"));
        // Each of these four gives null: a query carrying auth, a sign-in path, a foreign host and
        // plain http.
        assertNull(muse.resumable("https://muse.ai/v/1?auth=secret"));
        assertNull(muse.resumable("https://muse.ai/account/sign-in"));
        assertNull(muse.resumable("https://evil.example/v/1"));
        assertNull(muse.resumable("http://muse.ai/v/1"));
        Account site = new Account("2", "Site", "https://a.example/", "https://a.example/", 0,
                false, true, false, "");
        assertNull(site.resumable("https://b.a.example/page"));
        Account inbox = new Account("3", "Inbox 1", Account.TEMP_MAIL, Account.TEMP_MAIL, 0,
                false, true, true, "");
        // For the temp-mail account, a message view page resumes to the account's start address
        // rather than to the page itself.
        assertEquals(Account.TEMP_MAIL, inbox.resumable("https://temp-mail.org/en/view/9"));
        // When the seventh constructor flag is true, the namespace is built from the id. When it
        // is false, the account shares pane_main.
        assertEquals("pane_1", muse.namespace());
        assertEquals("pane_main", new Account("4", "P", Account.MUSE, Account.MUSE, 0, false,
                false, false, "").namespace());
    }

    @Test public void storeNamesInboxesMovesAmongSiblingsAndFallsBack() {
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        Account one = store.addInbox(true);
        Account two = store.addInbox(true);
        // Renaming the first inbox frees its label, so the next new inbox is given "Inbox 1"
        // again.
        store.editInbox(one.id, "inbox 3", 0, "");
        assertEquals("Inbox 1", store.addInbox(true).label);
        // An address note containing a space is refused.
        assertThrows(IllegalArgumentException.class, () -> store.editInbox(two.id, "Two", 0, "a@b c"));
        // The rank becomes 1 and the note is stored trimmed.
        store.editInbox(two.id, "Two", 1, " me@mail.example ");
        assertEquals("me@mail.example", store.get(two.id).addressNote);

        Account a = store.add("A", Account.MUSE, 0, true);
        Account hark = store.add("H", Account.HARK, 0, true);
        Account b = store.add("B", Account.MUSE, 0, true);
        // A is the first of these accounts, so it cannot move up and move reports false.
        assertFalse(store.move(store.get(a.id), -1));
        // B moves up past H, an account of another site, and swaps with A. The resulting order is
        // B, H, A.
        assertTrue(store.move(store.get(b.id), -1));
        List<String> order = new ArrayList<>();
        for (Account account : store.all()) order.add(account.label);
        assertEquals(List.of("B", "H", "A"), order);
        // H is the only HARK account, so neither direction is offered for it.
        boolean[] movement = store.movement(store.get(hark.id));
        assertFalse(movement[0] || movement[1]);

        // The last account added, B, is current.
        assertEquals(b.id, store.current().id);
        store.remove(store.get(b.id));
        // After removing the current B, the current account falls back to H, the account that
        // followed it.
        assertEquals(hark.id, store.current().id);
        // The removed B is listed by id.
        assertEquals(List.of(b.id), store.removed(true));
        // Asking for current(true) yields a mailbox account.
        assertTrue(store.current(true).mailbox);
    }

    /** Answers MailProvider's requests from a script of replies, recording each request. */
    private static final class Script implements MailProvider.Transport {
        /**
         * Replies are consumed front first. An IOException entry is thrown instead of returned. An
         * empty script makes remove(0) throw.
         */
        final List<Object> replies = new ArrayList<>();
        /**
         * Holds each request as "METHOD path".
         */
        final List<String> requests = new ArrayList<>();

        @Override public JSONObject request(String method, String path, String bearer, JSONObject body)
                throws IOException {
            requests.add(method + " " + path);
            Object reply = replies.remove(0);
            if (reply instanceof IOException) throw (IOException) reply;
            return (JSONObject) reply;
        }
    }

    @Test public void providerRegistersRefusedLoginsAndStopsOnAShiftingInbox() throws Exception {
        DeviceKeyStore.install();
        MailArchive archive = new MailArchive(RuntimeEnvironment.getApplication());
        MailArchive.Box box = archive.box(TempMailTest.seed(archive, "me@mail.example", "secret", false));
        Script script = new Script();
        MailProvider provider = new MailProvider(archive, script);
        // HttpFailure is thrown by the script as an IOException. A 500 fails setup and leaves the
        // box not ready.
        script.replies.add(new MailProvider.HttpFailure(500));
        assertThrows(MailProvider.HttpFailure.class, () -> provider.resumeSetup(box));
        assertFalse(archive.box(box.id).ready);
        // The replies are consumed in order: a refused 401, then a reply carrying the address in
        // different case, then a token. With these, setup completes and the box becomes ready.
        script.replies.add(new MailProvider.HttpFailure(401));
        script.replies.add(new JSONObject().put("address", "ME@mail.example"));
        script.replies.add(new JSONObject().put("token", "t"));
        provider.resumeSetup(box);
        assertTrue(archive.box(box.id).ready);

        // The page lists one member while hydra:totalItems claims 5, so the listing disagrees with
        // its own count.
        JSONObject page = new JSONObject().put("hydra:member", new JSONArray()
                .put(new JSONObject().put("id", "m1"))).put("hydra:totalItems", 5);
        // Replies in order: token, page, 404, page again. The refresh ends in a UserMessage and
        // synced stays 0.
        script.replies.add(new JSONObject().put("token", "t"));
        script.replies.add(page);
        script.replies.add(new MailProvider.HttpFailure(404));
        script.replies.add(page);
        MailProvider.UserMessage shifted = assertThrows(MailProvider.UserMessage.class,
                () -> provider.refresh(box));
        assertEquals("The inbox changed during refresh. Refresh again to pick up any remaining messages.",
                provider.explain(shifted));
        assertEquals(0, archive.box(box.id).synced);
        // The explanation carries both the status 429 and the 12-second wait given to HttpFailure.
        assertEquals("Mail.tm is limiting requests (429). Try again in 12 seconds.",
                provider.explain(new MailProvider.HttpFailure(429, 12)));
    }

    @Test public void lettersAreSplitIntoPagesAndStayWithinTheirBox() {
        MailArchive archive = new MailArchive(RuntimeEnvironment.getApplication());
        // An empty body is stored with 0 parts.
        archive.saveLetter(1, "a", "S", "Empty", 1, "");
        // Exactly PAGE characters fit in 1 part. PAGE plus two characters need 2 parts, and the
        // second holds "yz".
        archive.saveLetter(1, "b", "S", "Full", 2, "x".repeat(MailArchive.PAGE));
        archive.saveLetter(1, "c", "S", "Over", 3, "x".repeat(MailArchive.PAGE) + "yz");
        // The emoji's surrogate pair sits at positions PAGE-1 and PAGE, across the first page
        // boundary. The split still gives 2 parts whose concatenation equals the original.
        String straddling = "x".repeat(MailArchive.PAGE - 1) + "\uD83D\uDE00 See you soon";
        archive.saveLetter(2, "d", "S", "Emoji", 4, straddling);
        MailArchive.Letter emoji = archive.letters(2).get(0);
        assertEquals(2, emoji.parts);
        assertEquals(straddling, archive.page(emoji.id, 0) + archive.page(emoji.id, 1));
        List<MailArchive.Letter> letters = archive.letters(1);
        // Letters come back ordered by their fifth argument, highest first: Over (3), Full (2),
        // Empty (1).
        assertEquals("Over", letters.get(0).subject);
        assertEquals(2, letters.get(0).parts);
        assertEquals("yz", archive.page(letters.get(0).id, 1));
        assertEquals(1, letters.get(1).parts);
        assertEquals(0, letters.get(2).parts);
        // Looking up box 1's letter under box 2 gives null.
        assertNull(archive.letter(2, letters.get(0).id));
        assertTrue(archive.hasLetter(1, "b"));
    }
}
