/*
 * Drives the cinema screens of a signed-in app against the test portal: each test opens the
 * CinemaFragment through menu entry 8, waits for its list, and then checks the rows, the detail
 * view or a reload. Changes to the program are made by editing portal.store.data inside a block
 * synchronized on portal.store. This happens either before the app starts or before reload is
 * selected, so the next fetch sees the changes. The cells helper flattens a timetable row into one
 * string, so a whole row can be compared in one assertion.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.CinemaDetailFragment;
import de.priderio.app.fragments.CinemaFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CinemaTest extends AppTestBase {

    @Test
    public void readTheProgram() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        CinemaFragment f = openMenuEntry(a, 8, CinemaFragment.class);
        waitForRows(f, 2);
        // the running movies by title with today's times per cinema; the ended one is gone
        String first = texts(row(f, 0));
        // The first row must carry both of today's Xinedome times. If either is missing, the
        // assertion fails with the row's text as its message.
        assertTrue(first, first.contains("Drei Freunde") && first.contains("Xinedome") && first.contains("17:30") && first.contains("20:15"));
        assertFalse(first, first.contains("Mephisto"));
        String second = texts(row(f, 1));
        assertTrue(second, second.contains("Nachtzug") && second.contains("Heute keine Vorstellungen"));
        // This checks the text of the whole list, not just the two rows, for the ended entry.
        assertFalse(texts(f.getListView()).contains("Abgelaufen"));
    }

    @Test
    public void movieDetailsWithScheduleAndReservationLink() throws Exception {
        final MainContainerActivity a = startSignedIn("anna");
        CinemaFragment f = openMenuEntry(a, 8, CinemaFragment.class);
        waitForRows(f, 2);
        // Clicking a row opens details built from the locally stored movie. So the test first
        // waits until movie 1 and both of its screenings are in the database.
        waitFor("the stored program", new Callable<Boolean>() {
            public Boolean call() {
                return app().getDatabase(a).getMovie(1) != null && app().getDatabase(a).getMovie(1).screenings.size() == 2;
            }
        });
        f.getListView().performItemClick(row(f, 0), 0, 1);
        View detail = fragment(a, CinemaDetailFragment.class).getView();

        assertEquals("Drei Freunde", text(detail, R.id.movie_detail_title));
        assertEquals("FSK: 12 - 2. Woche", text(detail, R.id.movie_detail_subtitle));
        assertEquals("Eine Komödie über drei Freunde auf Reisen.", text(detail, R.id.movie_detail_description));
        // the 7-day table: a header from today on, then a row per cinema and time with the days it runs
        TableLayout table = (TableLayout) detail.findViewById(R.id.movie_detail_timetable);
        // The table has one header row plus three timetable rows.
        assertEquals(4, table.getChildCount());
        // The header's first cell is empty, sitting above the cinema column, and the next cell
        // holds today's date in dd.MM form.
        assertTrue(cells((TableRow) table.getChildAt(0)).startsWith("|" + new SimpleDateFormat("dd.MM").format(new Date())));
        // Each row has eight cells: the cinema name, then seven days starting today. Because cells
        // joins them with bars, an empty day shows as two adjacent bars. So Mephisto plays 22:45
        // on the second and fourth day only, and Xinedome plays 17:30 today and on the third day.
        assertEquals("Mephisto||22:45||22:45|||", cells((TableRow) table.getChildAt(1)));
        assertEquals("Xinedome|17:30||17:30||||", cells((TableRow) table.getChildAt(2)));
        // An empty first cell leaves the cinema column blank for a further time row. Here 20:15 is
        // shown on all seven days.
        assertEquals("|20:15|20:15|20:15|20:15|20:15|20:15|20:15", cells((TableRow) table.getChildAt(3)));

        // The reservation link must start an ACTION_VIEW intent for the movie page. The intent is
        // read back from Robolectric's record of started activities.
        detail.findViewById(R.id.movie_detail_reservation_link).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.xinedome.example/filme/drei-freunde", intent.getDataString());
    }

    @Test
    public void refreshShowsTheChangedProgram() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        final CinemaFragment f = openMenuEntry(a, 8, CinemaFragment.class);
        waitForRows(f, 2);
        // The portal's data is edited while holding the store's monitor, as every test here does
        // before touching portal.store.data.
        synchronized (portal.store) {
            // "Drei Freunde" ends, "Nachtzug" runs today at 18:00
            JSONArray screenings = new JSONArray();
            JSONArray all = portal.store.data.getJSONArray("screenings");
            // This copies every screening except those of movie 1, then adds one for movie 2. The
            // time is prefixed with today's date in yyyy-MM-dd form, so it counts as today's
            // screening.
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("movie") != 1) screenings.put(all.getJSONObject(i));
            }
            screenings.put(new JSONObject().put("movie", 2).put("cinema", "Lichtburg")
                    .put("time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 18:00:00").put("url", "http://www.lichtburg.example/karten?v=300"));
            portal.store.data.put("screenings", screenings);
        }
        select(a, f, R.id.menu_reload);
        // After the reload only one film has screenings left, so the list shrinks from two rows to
        // one.
        waitForRows(f, 1);
        String only = texts(row(f, 0));
        assertTrue(only, only.contains("Nachtzug") && only.contains("Lichtburg") && only.contains("18:00"));
    }

    @Test
    public void refreshOfflineKeepsTheProgram() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        final CinemaFragment f = openMenuEntry(a, 8, CinemaFragment.class);
        waitForRows(f, 2);
        // Stopping the portal and going offline makes the reload fail with the no-connection
        // toast.
        portal.stop();
        offline();

        select(a, f, R.id.menu_reload);
        assertEquals("Keine Internetverbindung.", ShadowToast.getTextOfLatestToast());
        // the failed request is handed back to the list; what it shows stays
        waitFor("the failed request", new Callable<Boolean>() {
            public Boolean call() {
                return !app().getDatabase(f.getActivity()).getRegister().containsValue(f.getListAdapter());
            }
        });
        assertEquals(2, f.getListView().getCount());
        assertTrue(texts(row(f, 0)).contains("Drei Freunde"));
    }

    // ----------------------------------------------------------------------------------------------

    /** @return the texts of the row's cells, joined by "|" */
    private static String cells(TableRow row) {
        // A bar is added only between cells. So cells A, empty and B give "A||B", and a row with a
        // single cell has no bar at all.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (i > 0) sb.append('|');
            sb.append(((TextView) row.getChildAt(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void aCinemaWithSixScreeningsTodayShowsTheFirstFiveInTheList() throws Exception {
        // Six Lichtburg screenings of movie 2 are added for today, at hours 13 through 18, before
        // the app starts, so the first load already includes them. All these hours have two
        // digits, so the time strings need no padding.
        synchronized (portal.store) {
            for (int hour = 13; hour < 19; hour++) {
                portal.store.data.getJSONArray("screenings").put(new JSONObject().put("movie", 2).put("cinema", "Lichtburg")
                        .put("time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + hour + ":00:00").put("url", "http://www.lichtburg.example/karten?v=" + hour));
            }
        }
        MainContainerActivity a = startSignedIn("anna");
        CinemaFragment f = openMenuEntry(a, 8, CinemaFragment.class);
        waitForRows(f, 2);
        String second = texts(row(f, 1));
        // The expected newlines rely on texts separating each view's text with a newline. Of the
        // six times from 13:00 to 18:00, only the first five may appear.
        assertTrue(second, second.contains("Nachtzug\n") && second.contains("Lichtburg\n13:00\n14:00\n15:00\n16:00\n17:00\n"));
        assertFalse(second, second.contains("18:00"));
    }
}
