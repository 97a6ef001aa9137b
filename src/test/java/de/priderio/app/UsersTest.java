/*
 * Robolectric tests of the buddy list and the user search, run as "anna" against the fixture users
 * that user(n) and portal.store.data give. Some tests change those fixtures or go offline before a
 * reload or a restart and then compare the list text, the toasts and the arguments of the fragment
 * that opens. The private helpers at the end open the search from side menu entry 2 and run one
 * query until its answer is there. They also lay out the list so its child views can be clicked.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.UserSearchFragment;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Buddy list and user search.
 */
public class UsersTest extends AppTestBase {

    @Test
    public void buddyListShowsBuddiesUnderOnlineAndOfflineAndOpensChatOrProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView l = buddies(a, 3);
        // Rows are grouped under "Online" and "Offline" headers; ben (user 2) is online, clara
        // (user 3) and david are offline.
        assertEquals("Online\nben\nHeute Abend im Kino?\nOffline\nclara\nRedaktionssitzung\ndavid\n", texts(l));

        // Headers are not rows of their own here, so child 1 is clara; a click on the item part
        // opens her profile.
        l.getChildAt(1).findViewById(R.id.list_item).performClick();
        assertEquals(3, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));

        a.onBackPressed();
        // The list is fetched again after going back, because the old ListView is no longer the
        // one shown.
        l = buddies(a, 3);
        // A click on the profile part of ben's row opens the chat with user 2 instead of his
        // profile.
        l.getChildAt(0).findViewById(R.id.profile_wrapper).performClick();
        assertEquals(2, fragment(a, ConversationFragment.class).getArguments().getInt("de.priderio.app.conversation.userid"));
    }

    @Test
    public void reloadFetchesChangedBuddiesAndStatusLines() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        buddies(a, 3);
        // The fixture changes: anna gets buddy 5 (emil), clara goes online and emil gets a new
        // status with the latest send time.
        JSONObject anna = user(1);
        anna.put("buddies", new JSONArray("[2, 3, 4, 5]"));
        user(3).put("online", true);
        JSONObject status = new JSONObject("{statusid: 9, userid: 5, status: 'Wer kommt mit zum See?', commentCount: 0}");
        portal.store.data.getJSONArray("status").put(status.put("senttime", "2099-01-01 10:00:00"));

        select(a, fragment(a, BuddylistFragment.class), R.id.menu_reload);
        ListView l = buddies(a, 4);
        // After the reload clara moves under Online and emil shows up there with his new status
        // line.
        assertEquals("Online\nben\nHeute Abend im Kino?\nclara\nRedaktionssitzung\nemil\nWer kommt mit zum See?\nOffline\ndavid\n", texts(l));

        offline();
        select(a, fragment(a, BuddylistFragment.class), R.id.menu_reload);
        // A reload without network gives the no-connection toast.
        assertEquals(a.getString(R.string.network_no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutNetworkTheCachedBuddiesShowAllOffline() throws Exception {
        // The first run stores the buddies locally; the offline restart then shows the no-data
        // toast and lists every buddy under Offline.
        buddies(startSignedIn("anna"), 3);
        offline();
        MainContainerActivity a = startApp(new Intent(app(), MainContainerActivity.class));
        assertEquals("Momentan keine Datenverbindung vorhanden. Nur Zugriff auf lokale Daten m\u00f6glich.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Offline\nben\nHeute Abend im Kino?\nclara\nRedaktionssitzung\ndavid\n", texts(buddies(a, 3)));
        a.getSlidingMenu().showMenu();
        // The side menu header shows "Kein Netz" under the own name.
        assertTrue(texts(layout(sideMenu(a))).contains("anna\nKein Netz"));
    }

    @Test
    public void buddyMenuAndMenuHeaderOpenOwnProfile() throws Exception {
        startSignedIn("anna");
        // the next start knows the own user from the first one
        MainContainerActivity a = startApp(new Intent(app(), MainContainerActivity.class));
        buddies(a, 3);
        select(a, fragment(a, BuddylistFragment.class), R.id.menu_profile);
        assertEquals(1, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));

        a.onBackPressed();
        a.getSlidingMenu().showMenu();
        ListView menu = layout(sideMenu(a));
        // The menu header shows the name, the female sign and the age that age() computes from
        // anna's birthday.
        assertTrue(texts(menu).contains("anna\n\u2640 - " + age(1994, 4, 12) + "\n"));
        menu.getAdapter().getView(0, null, menu).performClick();
        assertEquals(1, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));
        // Opening the own profile from the header also closes the side menu.
        assertFalse(a.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void searchFindsUsersByNameAndOpensProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        UserSearchFragment f = openSearch(a);
        // "A" matches anna, clara and david, so case is ignored; ben has no "a" and is left out.
        ListView l = search(a, f, "A");
        assertEquals("anna\n\u2640\n" + age(1994, 4, 12) + "\n3 gemeinsame Buddies.\n"
                + "clara\n\u2640\n" + age(1988, 1, 5) + "\nTeammitglied\n1 gemeinsame Buddies.\n"
                + "david\n\u2642\n", texts(l));

        // Position 1 is clara, and her user id 3 is passed as the row id.
        l.performItemClick(l.getChildAt(1), 1, 3);
        ProfileFragment profile = fragment(a, ProfileFragment.class);
        assertEquals(3, profile.getArguments().getInt("de.priderio.app.profile.userid"));
        assertEquals("clara", profile.getArguments().getString("de.priderio.app.profile.username"));
    }

    @Test
    public void aUserIgnoringMeIsFoundButHisProfileStaysClosed() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView l = search(a, openSearch(a), "emil");
        // emil ignores anna, so his row gives a toast and no profile fragment is opened.
        l.performItemClick(l.getChildAt(0), 0, 5);
        assertEquals("Dieser Nutzer ignoriert dich.", ShadowToast.getTextOfLatestToast());
        assertNull(fragment(a, ProfileFragment.class));
    }

    @Test
    public void previousSearchesAreKeptNewestFirstAndRunAgain() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        UserSearchFragment f = openSearch(a);
        search(a, f, "ben");
        search(a, f, "ben");
        search(a, f, "da");
        // A query that is searched again is stored only once; the preference keeps the searches
        // oldest first, separated by ";".
        assertEquals("ben;da", app().getPrefs().getString("tu_last_searched", null));

        f = openSearch(a);
        ListView l = f.getListView();
        layout(l);
        // The list shows them newest first under a "Zuletzt gesucht" header, which takes position
        // 0, so ben is at position 2.
        assertEquals("Zuletzt gesucht\nda\nben\n", texts(l));
        l.performItemClick(l.getChildAt(2), 2, 0);
        // A click on a previous search puts it back into the search field and runs it again.
        assertEquals("ben", ((EditText) f.getView().findViewById(R.id.search_user)).getText().toString());
        waitForRows(f, 1);
        assertTrue(texts(l).startsWith("ben\n"));
        for (int i = 0; i < 10; i++) {
            search(a, f, "x" + i);
        }
        // After ten more queries only the last ten are kept, so ben and da are dropped.
        assertEquals("x0;x1;x2;x3;x4;x5;x6;x7;x8;x9", app().getPrefs().getString("tu_last_searched", null));
    }

    // ----------------------------------------------------------------------------------------------

    private UserSearchFragment openSearch(MainContainerActivity a) {
        // Side menu entry 2 opens the user search.
        return openMenuEntry(a, 2, UserSearchFragment.class);
    }

    /** Types the query and presses the search button, then waits for the answer */
    private ListView search(final MainContainerActivity a, final UserSearchFragment f, String query) throws Exception {
        ((EditText) f.getView().findViewById(R.id.search_user)).setText(query);
        // The search button sends the typed query.
        f.getView().findViewById(R.id.search_user_button).performClick();
        waitFor("the search", new Callable<Boolean>() {
            public Boolean call() {
                // The test treats the search answer as arrived once the database register no
                // longer holds this fragment's list adapter.
                return !app().getDatabase(a).getRegister().containsValue(f.getListAdapter());
            }
        });
        // The list is laid out so getChildAt and performItemClick have views to work on.
        return layout(f.getListView());
    }

    @Test
    public void aPreviousSearchRunsAgainAfterAProfileWasOpened() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        UserSearchFragment f = openSearch(a);
        ListView l = search(a, f, "A");
        l.performItemClick(l.getChildAt(1), 1, 3);
        assertEquals(3, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));
        a.onBackPressed();
        // Going back shows the search fragment again, so it and its list are fetched anew.
        f = fragment(a, UserSearchFragment.class);
        l = layout(f.getListView());
        int last = l.getCount() - 1;
        // The previous query "A" is listed as the last row.
        assertEquals("A", l.getItemAtPosition(last));
        l.performItemClick(l.getChildAt(last), last, 0);
        assertEquals("A", ((EditText) f.getView().findViewById(R.id.search_user)).getText().toString());
        // Running it again gives the same three users, anna first.
        assertTrue(texts(waitForRows(f, 3)).startsWith("anna\n"));
    }
}
