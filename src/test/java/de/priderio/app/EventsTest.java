/*
 * Robolectric tests of the events list and the event screen, run with a signed-in user against the
 * in-process portal store that AppTestBase provides. Each test opens menu entry 9, waits for the
 * list rows, then checks rendered texts, the app's local database copy (getDatabase(...).getEvent)
 * and the store's JSON (stored(...)). The attend test runs in a fixed order: leave, then join
 * again, each time waiting until the store reflects the change before checking the local flag.
 * openEvent waits for the stored event with its guests before clicking, and waitForGuest polls the
 * store's guest array for user id 1.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EventFragment;
import de.priderio.app.fragments.EventsFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.models.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EventsTest extends AppTestBase {

    /**
     * waitForRows blocks until the list has three rows, so row(f, i) reads laid-out views.
     */
    @Test
    public void browsePartyTips() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EventsFragment f = openMenuEntry(a, 9, EventsFragment.class);
        waitForRows(f, 3);
        // the coming events by date, with their guests; the past one is left out
        String first = texts(row(f, 0));
        assertTrue(first, first.contains("Ü30-Party") && first.contains("Roxy") && first.contains("Es gehen 2 Benutzer zu dieser Veranstaltung."));
        assertTrue(texts(row(f, 1)).contains("Sommerfest an der Donau"));
        String last = texts(row(f, 2));
        // The last event has no guests, so its count reads 0 in the same sentence form.
        assertTrue(last, last.contains("Elektro im Gleis 44") && last.contains("Es gehen 0 Benutzer zu dieser Veranstaltung."));
        assertFalse(texts(f.getListView()).contains("Semesterabschlussparty"));
    }

    @Test
    public void openAnEventWithItsGuests() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // Position 0 in the list holds the event with id 2; openEvent needs both because the item
        // click passes the id along.
        View event = openEvent(a, 0, 2);
        assertEquals("Ü30-Party", text(event, R.id.event_title));
        assertEquals("Roxy", text(event, R.id.event_location));
        assertEquals("Es gehen 2 Benutzer zu dieser Veranstaltung.", text(event, R.id.event_stats));
        // The toggle shows the join label because the signed-in user is not among this event's
        // guests.
        assertEquals("Ich bin dabei", text(event, R.id.event_attend_toggle));
        LinearLayout guests = (LinearLayout) event.findViewById(R.id.event_guests_wrapper);
        // The guest rows appear in the order the event lists them, two here.
        assertEquals(2, guests.getChildCount());
        assertEquals("ben", text(guests.getChildAt(0), R.id.user_username));
        assertEquals("clara", text(guests.getChildAt(1), R.id.user_username));

        // a guest leads to his profile
        guests.getChildAt(0).performClick();
        // The profile fragment receives the tapped guest's user id, 2, as its argument.
        assertEquals(2, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));
    }

    @Test
    public void unattendAndAttend() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // anna goes to the summer party already: she is among its guests
        View event = openEvent(a, 1, 3);
        // Here the toggle shows the leave label instead, since the user is subscribed.
        assertEquals("Doch nicht dabei", text(event, R.id.event_attend_toggle));
        String guests = texts(event.findViewById(R.id.event_guests_wrapper));
        assertTrue(guests, guests.contains("anna") && guests.contains("emil"));

        Button toggle = (Button) event.findViewById(R.id.event_attend_toggle);
        toggle.performClick();
        // The click answers with a toast and flips the label at once, before the store has
        // changed, so the test then waits for the store.
        assertEquals("Erfolgreich abgemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ich bin dabei", toggle.getText().toString());
        waitForGuest(3, false);
        // Once the store changed, the local database copy of event 3 must no longer be marked
        // subscribed.
        assertFalse(app().getDatabase(a).getEvent(3).subscribed);

        toggle.performClick();
        assertEquals("Erfolgreich angemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals("Doch nicht dabei", toggle.getText().toString());
        waitForGuest(3, true);
        assertTrue(app().getDatabase(a).getEvent(3).subscribed);
    }

    @Test
    public void refreshShowsANewEvent() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        EventsFragment f = openMenuEntry(a, 9, EventsFragment.class);
        waitForRows(f, 3);
        // Now plus 24 hours, formatted as a day only: with an evening time appended the new event
        // lies in the future, unlike the past event the list leaves out.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        // The store is edited under its own lock, as in every edit in these tests, so code locking
        // the same object never sees it half-changed.
        synchronized (portal.store) {
            // One guest, user 2, so the row must read a count of 1.
            portal.store.data.getJSONArray("events").put(new JSONObject().put("id", 5).put("title", "Kneipentour").put("location", "Altstadt")
                    .put("description", "Treffpunkt am Münster.").put("date", tomorrow + " 20:00:00").put("guests", new JSONArray().put(2)));
        }
        // Only a reload makes the list fetch the store again; waitForRows then waits for the
        // fourth row.
        select(a, f, R.id.menu_reload);
        waitForRows(f, 4);
        String first = texts(row(f, 0));
        // Being the nearest coming event, the new one becomes row 0.
        assertTrue(first, first.contains("Kneipentour") && first.contains("Es gehen 1 Benutzer"));
    }

    // ----------------------------------------------------------------------------------------------

    /** Opens the event of the list at position once the app has stored it with its guests */
    private static View openEvent(final MainContainerActivity a, int position, final int id) throws Exception {
        EventsFragment f = openMenuEntry(a, 9, EventsFragment.class);
        waitForRows(f, 3);
        // The click is only made once the local database holds the event and its first guest is
        // resolved, so the event screen can show its guest rows.
        waitFor("the stored event", new Callable<Boolean>() {
            public Boolean call() {
                Event event = app().getDatabase(a).getEvent(id);
                return event != null && event.guests.size() > 0 && event.guests.get(0) != null;
            }
        });
        // performItemClick gets the row view, its position and the event id as item id.
        f.getListView().performItemClick(row(f, position), position, id);
        return fragment(a, EventFragment.class).getView();
    }

    private void waitForGuest(final int event, final boolean attending) throws Exception {
        // The label only names the awaited state in a timeout message.
        waitFor("anna " + (attending ? "attending" : "not attending"), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject found = stored("events", event);
                // The regex finds 1 as a whole array element: "[1,2]" matches via "[1,", while
                // "[2,11]" does not, since the 1 after the comma is followed by another 1.
                return found != null && found.getJSONArray("guests").toString().matches(".*[\\[,]1[,\\]].*") == attending;
            }
        });
    }
}
