/*
 * Exercises the eMeetings list and compose screens for the signed-in user anna against the test
 * portal. Each test opens the EMeetingsFragment through menu entry 5 and waits for its first 20
 * rows. It then switches the gender tab, loads more, filters by age group through the dialog that
 * chooseAgeGroup drives, or composes a new entry. Tab and age-group choices are checked in the
 * app's preferences, and new eMeetings are checked in portal.store.data.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EMeetingComposeFragment;
import de.priderio.app.fragments.EMeetingsFragment;
import de.priderio.app.fragments.ProfileFragment;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EMeetingsTest extends AppTestBase {

    @Test
    public void browseByGenderTabAndLoadMore() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EMeetingsFragment f = openMenuEntry(a, 5, EMeetingsFragment.class);
        // the first list comes with the "Weiblich" tab: the 20 newest of the 23 women's eMeetings
        waitForRows(f, 20);
        String first = texts(row(f, 0));
        assertTrue(first, first.contains("clara") && first.contains("37 Jahre alt") && first.contains("Stammtisch heute Abend"));
        assertTrue(texts(row(f, 1)).contains("Wer spielt mit Beachvolleyball?"));
        assertFalse(texts(f.getListView()).contains("♂"));
        // Three of the 23 eMeetings are still unloaded, so the load button stays visible.
        assertEquals(View.VISIBLE, f.load_button.getVisibility());

        f.load_button.performClick();
        waitForRows(f, 23);
        assertTrue(texts(row(f, 22)).contains("Wer kommt mit zum Stadtfest nach Neu-Ulm?"));
        // With all 23 loaded, both the button and the loading indicator are hidden.
        assertEquals(View.GONE, f.load_button.getVisibility());
        assertEquals(View.GONE, f.list_loader.getVisibility());

        // the men's tab: newest first, remembered for the next start
        a.getSupportActionBar().getTabAt(1).select();
        // Tab 1 lists three men's eMeetings, with emil's first.
        waitForRows(f, 3);
        assertTrue(texts(row(f, 0)).contains("emil"));
        assertTrue(texts(row(f, 1)).contains("david"));
        assertTrue(texts(row(f, 2)).contains("ben") && texts(row(f, 2)).contains("♂"));
        // The default read here is 1, so the assertion only passes if the tab change wrote 0.
        assertEquals(0, app().getPrefs().getInt("de.priderio.app.emeeting.last_choosen_gender", 1));

        // a row leads to its author's profile
        f.getListView().performItemClick(row(f, 1), 1, f.getListView().getItemIdAtPosition(1));
        ProfileFragment profile = fragment(a, ProfileFragment.class);
        assertEquals(4, profile.getArguments().getInt("de.priderio.app.profile.userid"));
    }

    @Test
    public void filterByAgeGroup() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EMeetingsFragment f = openMenuEntry(a, 5, EMeetingsFragment.class);
        waitForRows(f, 20);

        // "über 35": clara's eMeetings at 36 and 37, not the one at 35
        select(a, f, R.id.menu_age_filter);
        chooseAgeGroup(8);
        waitForRows(f, 11);
        // Reading with the default 0 makes sure that group 8 was actually stored.
        assertEquals(8, app().getPrefs().getInt("de.priderio.app.emeeting.last_choosen_age", 0));
        assertFalse(texts(f.getListView()).contains("35 Jahre alt"));
        assertFalse(texts(f.getListView()).contains("anna"));

        // "29 bis 35": anna's at 30 and 31 and clara's at 35
        select(a, f, R.id.menu_age_filter);
        chooseAgeGroup(7);
        waitForRows(f, 12);
        String shown = texts(f.getListView());
        assertTrue(shown.contains("30 Jahre alt") && shown.contains("35 Jahre alt"));
        assertFalse(shown.contains("37 Jahre alt"));

        // "bis 15": none
        select(a, f, R.id.menu_age_filter);
        chooseAgeGroup(1);
        // Group 1 matches no eMeeting, so the list ends up empty.
        waitForRows(f, 0);
    }

    @Test
    public void composeAndRefresh() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EMeetingsFragment f = openMenuEntry(a, 5, EMeetingsFragment.class);
        waitForRows(f, 20);

        select(a, f, R.id.menu_compose);
        EMeetingComposeFragment compose = fragment(a, EMeetingComposeFragment.class);
        View v = compose.getView();
        // age and gender come from anna's own profile
        int myAge = app().getDatabase(a).getMyself(false, null).age;
        // anna's age in the test data is above 30, and it is prefilled into the age field as text.
        assertTrue(myAge > 30);
        assertEquals("" + myAge, ((EditText) v.findViewById(R.id.emeeting_compose_age)).getText().toString());
        ((EditText) v.findViewById(R.id.emeeting_compose_text)).setText("Wer kommt mit auf den Weihnachtsmarkt?");
        v.findViewById(R.id.emeeting_compose_button).performClick();
        assertEquals("eMeeting Beitrag geschrieben.", ShadowToast.getTextOfLatestToast());

        final JSONObject[] stored = new JSONObject[1];
        // The send runs in the background, so the test polls the portal's last eMeeting until its
        // message starts with the typed text. Only that prefix is compared.
        waitFor("the new eMeeting", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                stored[0] = last("emeetings");
                return stored[0].getString("meetmsg").startsWith("Wer kommt mit auf den Weih");
            }
        });
        // The eMeeting must be stored for user 1 with gender 1 and the age prefilled from anna's
        // profile.
        assertEquals(1, stored[0].getInt("userid"));
        assertEquals(1, stored[0].getInt("gender"));
        assertEquals(myAge, stored[0].getInt("meetage"));

        // back on the list, a refresh brings it on top
        f = fragment(a, EMeetingsFragment.class);
        // Sending returns to the list, which must be resumed before its reload is selected.
        assertTrue(f.isResumed());
        select(a, f, R.id.menu_reload);
        final EMeetingsFragment list = f;
        waitFor("the new eMeeting on top", new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs more than one row and the new entry in the first row.
                return list.getListView().getCount() > 1 && texts(row(list, 0)).contains("Weihnachtsmarkt");
            }
        });
        assertTrue(texts(row(f, 0)).contains("anna"));
    }

    @Test
    public void composeChecksAgeAndText() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EMeetingsFragment f = openMenuEntry(a, 5, EMeetingsFragment.class);
        waitForRows(f, 20);
        select(a, f, R.id.menu_compose);
        View v = fragment(a, EMeetingComposeFragment.class).getView();
        EditText age = (EditText) v.findViewById(R.id.emeeting_compose_age);
        EditText text = (EditText) v.findViewById(R.id.emeeting_compose_text);
        View send = v.findViewById(R.id.emeeting_compose_button);
        // This count is taken before any send, so the end of the test can check that exactly one
        // eMeeting was added across all four clicks.
        int before = portal.store.data.getJSONArray("emeetings").length();

        send.performClick();
        // The prefilled age passes the check but the empty text does not. Once the age is also
        // cleared, both fields are named in the toast.
        assertEquals("Bitte ausfüllen: Nachricht", ShadowToast.getTextOfLatestToast());
        age.setText("");
        send.performClick();
        assertEquals("Bitte ausfüllen: Alter, Nachricht", ShadowToast.getTextOfLatestToast());
        // A non-numeric age counts as missing. With the text filled, the toast keeps the separator
        // after Alter.
        age.setText("dreißig");
        text.setText("Hallo");
        send.performClick();
        assertEquals("Bitte ausfüllen: Alter, ", ShadowToast.getTextOfLatestToast());
        // Failed checks leave the compose screen open.
        assertTrue(fragment(a, EMeetingComposeFragment.class).isResumed());

        // with "Männlich" chosen the eMeeting is a man's
        age.setText("25");
        // Choosing male makes the stored gender 0, where leaving anna's own choice stored 1.
        v.findViewById(R.id.emeeting_compose_gender_male).performClick();
        send.performClick();
        assertEquals("eMeeting Beitrag geschrieben.", ShadowToast.getTextOfLatestToast());
        waitFor("the eMeeting", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return last("emeetings").getString("meetmsg").equals("Hallo");
            }
        });
        assertEquals(before + 1, portal.store.data.getJSONArray("emeetings").length());
        assertEquals(0, last("emeetings").getInt("gender"));
        assertEquals(25, last("emeetings").getInt("meetage"));
    }

    // ----------------------------------------------------------------------------------------------

    private static void chooseAgeGroup(int group) {
        // Works on the dialog shown last. The group value is used as both the clicked position and
        // its id; the click is made without a row view, and OK is pressed afterwards.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView groups = dialog.getListView();
        groups.performItemClick(null, group, group);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theRowForMoreOpensNoProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EMeetingsFragment f = openMenuEntry(a, 5, EMeetingsFragment.class);
        ListView l = waitForRows(f, 20);
        // Position 20 is the row after the twenty eMeetings. Clicking it must open no profile and
        // leave the list resumed.
        l.performItemClick(l.getChildAt(20), 20, l.getItemIdAtPosition(20));
        assertEquals(null, fragment(a, ProfileFragment.class));
        assertTrue(f.isResumed());
    }
}
