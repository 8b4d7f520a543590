/*
 * Checks that a fresh first launch shows the accounts sheet with its prompt to add an account.
 */
package app.pane.accounts;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Resets process statics so that state from an earlier test doesn't carry into this launch.
     */
    @Before public void fresh() throws Exception { Screens.newProcess(); }

    @Test public void firstStartOpensTheAccountsSheet() {
        MainActivity activity = Screens.launch().get();
        assertTrue(Screens.shows(activity, "Choose Add account to sign in to your first website."));
        assertTrue(Screens.shows(activity, "Add account"));
    }
}
