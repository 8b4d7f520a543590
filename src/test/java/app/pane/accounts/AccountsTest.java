/*
 * Robolectric tests drive MainActivity through its account sheet by tapping and typing on views
 * found by their text or content description. They then check both what the screen shows and what
 * AccountStore holds. Each test starts as a fresh process would, because MainActivity picks its
 * WebView storage once per process. After any step that moves to an account in other storage, the
 * activity finishes itself, so the tests call Screens.restart and go on with the returned
 * activity.
 */
package app.pane.accounts;

import static app.pane.accounts.Screens.find;
import static app.pane.accounts.Screens.shows;
import static app.pane.accounts.Screens.tap;
import static app.pane.accounts.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * A separate store on the application context; it seeds accounts before launch and reads back
     * what the activity saved.
     */
    private AccountStore store;

    @Before public void fresh() throws Exception {
        // Run before every test so that no test inherits another's storage choice or accounts.
        Screens.newProcess();
        store = new AccountStore(RuntimeEnvironment.getApplication());
    }

    @Test public void addedAccountsAreListedUnderTheirServicesNewestActive() throws Exception {
        MainActivity activity = Screens.launch().get();
        tap(activity, "Add account");
        tap(activity, "Open sign-in");
        // Opening sign-in for the first account needs its own storage, so the checks go on in the
        // relaunched activity, whose page loads the service's home address.
        activity = Screens.restart(activity);
        assertEquals("https://muse.ai/", shadowOf(Screens.web(activity.getWindow().getDecorView()))
                .getLastLoadedUrl());
        tap(activity, "Accounts");
        tap(activity, "Add account");
        tap(activity, "Custom site");
        type(activity, "Website address", "docs.example.com/start");
        tap(activity, "Open sign-in");
        activity = Screens.restart(activity);
        tap(activity, "Accounts");
        assertTrue(shows(activity, "Muse"));
        assertTrue(shows(activity, "Open Muse · Personal"));
        assertTrue(shows(activity, "docs.example.com"));
        // The content description names the service and account, and adds the current-account
        // suffix only for the active one; the site account, added last, is active.
        assertTrue(shows(activity, "Open docs.example.com · Personal, current account"));
        // The search filters the grouped list.
        type(activity, "Find an account", "docs");
        assertFalse(shows(activity, "Muse"));
        assertTrue(shows(activity, "docs.example.com"));
        type(activity, "Find an account", "nothing");
        // A search that matches nothing shows a message instead of an empty list.
        assertTrue(shows(activity, "No accounts match your search."));
    }

    /**
     * Each bad value puts its error on its own field through TextView.getError; nothing reaches
     * the store and the activity stays open.
     */
    @Test public void badNameAndAddressShowTheirErrorOnTheField() {
        MainActivity activity = Screens.launch().get();
        tap(activity, "Add account");
        type(activity, "Account name", " ");
        tap(activity, "Open sign-in");
        TextView name = Screens.field(activity, "Account name");
        assertEquals("Use a name between 1 and 48 characters.", String.valueOf(name.getError()));
        type(activity, "Account name", "Work");
        tap(activity, "Custom site");
        // Plain http is rejected even though the address is otherwise valid.
        type(activity, "Website address", "http://example.com");
        tap(activity, "Open sign-in");
        TextView address = Screens.field(activity, "Website address");
        assertEquals("Enter a valid HTTPS website address.", String.valueOf(address.getError()));
        assertTrue(store.all().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test public void switchingReopensTheChosenAccountAtItsResumeAddress() throws Exception {
        Account muse = store.add("Home", "https://muse.ai/", 0, true);
        store.remember(muse.id, "https://muse.ai/videos/7");
        store.add("Team", "https://app.hark.com/", 1, true);
        MainActivity activity = Screens.launch().get();
        // The account added last is the one shown at launch.
        assertTrue(shows(activity, "Team"));
        tap(activity, "Accounts");
        tap(activity, "Open Muse · Home");
        activity = Screens.restart(activity);
        // Switching needs the other account's storage, so the test continues on the relaunched
        // activity and finds the chosen account active.
        assertEquals("Home", activity.active.label);
        // The page opens at the remembered address, not at the account's home.
        assertEquals("https://muse.ai/videos/7",
                shadowOf(Screens.web(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test public void optionsEditPinMoveAndRemoveWithStorageErasedAtNextStart() throws Exception {
        Account first = store.add("First", "https://muse.ai/", 0, true);
        Account second = store.add("Second", "https://muse.ai/", 0, true);
        Account third = store.add("Third", "https://muse.ai/", 0, true);
        MainActivity activity = Screens.launch().get();
        tap(activity, "Accounts");
        // A long press opens the account's options; Screens.idle lets them appear before the tap.
        find(activity, "Open Muse · First").performLongClick();
        Screens.idle();
        tap(activity, "Rename or change icon");
        type(activity, "Account name", "Renamed");
        tap(activity, "Work icon");
        tap(activity, "Save changes");
        assertEquals("Renamed", store.get(first.id).label);
        // Choosing the work icon stores style 1.
        assertEquals(1, store.get(first.id).style);

        find(activity, "Open Muse · Second").performLongClick();
        Screens.idle();
        tap(activity, "Pin within Muse");
        assertTrue(store.get(second.id).pinned);
        find(activity, "Open Muse · Third, current account").performLongClick();
        Screens.idle();
        tap(activity, "Move up");
        List<Account> order = store.all();
        // The assertion expects Second, Third, First: pinning Second brings it ahead of First,
        // then Move up lifts Third above First.
        assertEquals(List.of(second.id, third.id, first.id),
                List.of(order.get(0).id, order.get(1).id, order.get(2).id));

        // Builds the WebView directory that erase() deletes for this account, under the same name,
        // and gives it a Cookies subfolder so that the recursive delete has something to remove.
        File storage = new File(activity.getDataDir(), "app_webview_pane_" + third.id);
        assertTrue(new File(storage, "Cookies").mkdirs());
        find(activity, "Open Muse · Third, current account").performLongClick();
        Screens.idle();
        tap(activity, "Remove from phone");
        assertTrue(shows(activity, "Remove account?"));
        tap(activity, "Remove from phone");
        assertNull(store.get(third.id));
        // Still this process's storage: it goes with the next start.
        assertTrue(storage.exists());
        activity = Screens.restart(activity);
        // The relaunched process uses the next account's storage, so erase() deletes the directory
        // and finishRemoval clears the pending entry.
        assertFalse(storage.exists());
        assertTrue(store.removed(true).isEmpty());
        // Second is first in the order, so it becomes the active account after the removal.
        assertEquals(second.id, activity.active.id);
    }

    /**
     * Sheet, search text and form fields survive recreation through onSaveInstanceState and the
     * sheet's save and restore; recreate keeps the same process, so storage stays set.
     */
    @Test public void sheetKeepsPageSearchAndFormAcrossRecreation() {
        store.add("Home", "https://muse.ai/", 0, true);
        ActivityController<MainActivity> controller = Screens.launch();
        tap(controller.get(), "Accounts");
        type(controller.get(), "Find an account", "zzz");
        controller.recreate();
        Screens.idle();
        assertEquals("zzz", Screens.field(controller.get(), "Find an account").getText().toString());
        assertTrue(shows(controller.get(), "No accounts match your search."));
        type(controller.get(), "Find an account", "");
        tap(controller.get(), "Add account");
        tap(controller.get(), "Custom site");
        type(controller.get(), "Account name", "Shop");
        type(controller.get(), "Website address", "shop.example");
        controller.recreate();
        Screens.idle();
        MainActivity activity = controller.get();
        assertEquals("Shop", (Screens.field(activity, "Account name")).getText().toString());
        assertEquals("shop.example", (Screens.field(activity, "Website address")).getText().toString());
        // Back steps to the list, then closes the sheet.
        activity.onBackPressed();
        Screens.idle();
        assertTrue(shows(activity, "Open Muse · Home, current account"));
        activity.onBackPressed();
        Screens.idle();
        assertNull(find(activity, "Add account"));
    }

    /**
     * The store keeps mail mode, so the relaunched activity is still in it. Inboxes are numbered
     * in order of creation, and leaving for Accounts keeps the inboxes.
     */
    @Test public void tempMailModeMakesNumberedInboxesAndIsKeptAcrossRestarts() throws Exception {
        MainActivity activity = Screens.launch().get();
        tap(activity, "Temp email");
        assertTrue(shows(activity, "Open a new inbox to get started."));
        tap(activity, "New inbox");
        // A new inbox is selected at once and needs its own storage, so the check runs after a
        // relaunch.
        activity = Screens.restart(activity);
        assertTrue(activity.mailMode);
        assertTrue(shows(activity, "Inbox 1"));
        tap(activity, "Mailboxes");
        tap(activity, "New inbox");
        activity = Screens.restart(activity);
        assertTrue(shows(activity, "Inbox 2"));
        assertEquals("https://temp-mail.org/en/",
                shadowOf(Screens.web(activity.getWindow().getDecorView())).getLastLoadedUrl());
        tap(activity, "Previous inboxes");
        assertEquals(TempMailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, "Accounts");
        assertFalse(store.mailIsOpen());
        assertTrue(shows(activity, "Choose Add account to sign in to your first website."));
        // Leaving mail mode clears the mode flag but not the current inbox.
        assertNotNull(store.current(true));
    }
}
