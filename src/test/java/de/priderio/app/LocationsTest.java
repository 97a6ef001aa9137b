/*
 * Robolectric tests of the locations screens: the nearby list fed by simulated GPS fixes or by no
 * provider at all, type filters from the action bar navigation, radius changes, reload, offline
 * use of stored locations, search by name and tag, the detail view with its ratings, and the map
 * with its marker bubbles. Each test signs in through the base class, opens the locations list and
 * then drives the UI. Results show up only some time after the action that causes them, so each
 * test waits on list row text, or on the portal store and the local database, before it asserts.
 * Helpers at the bottom simulate positions, disable the provider, set the radius and read rows and
 * names from any list fragment. A custom Activity shadow, enabled only for the map test, lets
 * dialogs that are built from an arguments bundle show.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import de.priderio.app.activities.LocationsMapActivity;
import de.priderio.app.activities.LocationsTypedActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.LocationDetailFragment;
import de.priderio.app.fragments.LocationSearchFragment;
import de.priderio.app.fragments.LocationsFragment;
import de.priderio.app.models.UserRating;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The tests rely on AppTestBase for signing in, opening menu entries, waiting, idling, reading
 * view texts, and the fake portal with its JSON store.
 */
public class LocationsTest extends AppTestBase {

    @Test
    public void nearbyLocationsOfTheReportedPosition() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        // in Neu-Ulm the Kaffeehaus is 220 m away and the Roxy 300 m; the others lie beyond the radius of 500 m
        report(a, 48.3925, 10.0080);
        waitRows(f, "Roxy");
        String rows = rows(f);
        // Rows joins the texts of every list row line by line. Each location follows a header
        // naming the next hundred metres above its distance, so 222 m falls under "< 300 Meter"
        // and 301 m under "< 400 Meter".
        assertTrue(rows, rows.startsWith("< 300 Meter\n222 Meter\nKaffeehaus Neu-Ulm\n0 Bewertungen\nHeute nicht geöffnet\n"
                + "< 400 Meter\n301 Meter\nRoxy\n"));
        assertTrue(rows, rows.contains("Von 20:00 bis "));
        // Only two items although the text also holds two headers, so the headers are drawn inside
        // the rows and are not list items of their own.
        assertEquals(2, f.getListView().getCount());

        // "Nähe" after the cafés: the nearest locations of all types again
        a.getSupportActionBar().setSelectedNavigationItem(4);
        waitRows(f, "Café Münsterplatz");
        // Going back to item 0 must list the nearby places again and must not keep the cafés that
        // item 4 showed.
        a.getSupportActionBar().setSelectedNavigationItem(0);
        waitRows(f, "Roxy");
        assertEquals("Kaffeehaus Neu-Ulm|Roxy", names(f));
    }

    @Test
    public void withoutProviderTheToastAndUlm() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // The provider is disabled before the list opens, so the list shows a toast and lists
        // places around a fixed starting point instead.
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        assertEquals(a.getString(R.string.no_location_support_found), ShadowToast.getTextOfLatestToast());
        waitRows(f, "Café Münsterplatz");
        // Sorted by distance: 124 m, then 342 m, then the café further out.
        assertEquals("Donaublick|Club Eden|Café Münsterplatz", names(f));
        String rows = rows(f);
        assertTrue(rows, rows.contains("< 200 Meter\n124 Meter\nDonaublick\n4 Bewertungen\nVon 18:00 bis 0"));
        assertTrue(rows, rows.contains("< 400 Meter\n342 Meter\nClub Eden\n1 Bewertung\n"));
    }

    @Test
    public void locationsByType() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        // Item 2 lists the two clubs by name, and each type row begins with its initial as a
        // header, here "C".
        a.getSupportActionBar().setSelectedNavigationItem(2);
        waitRows(f, "Roxy");
        assertEquals("Club Eden|Roxy", names(f));
        assertTrue(rows(f).startsWith("C\nClub Eden\n1 Bewertung\nVon 22:00 bis 0"));
        a.getSupportActionBar().setSelectedNavigationItem(4);
        waitRows(f, "Kaffeehaus");
        assertEquals("Café Münsterplatz|Kaffeehaus Neu-Ulm", names(f));
        a.getSupportActionBar().setSelectedNavigationItem(1);
        waitRows(f, "Pizzeria");
        assertEquals("Pizzeria Fischerviertel", names(f));
        // A day with two opening periods shows both ranges joined by "und".
        assertTrue(rows(f).contains("Von 11:30 - 14:00 und 17:30 - 23:00 Uhr geöffnet"));
    }

    @Test
    public void radiusWidensAndNarrowsTheList() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        waitRows(f, "Café Münsterplatz");

        // The default radius holds three locations; at 1000 m two more come in, so the list grows
        // to five.
        setRadius(a, f, 1000);
        // The chosen radius is kept in the app preferences under LOCATION_RADIUS.
        assertEquals(1000, app().getPrefs().getInt("LOCATION_RADIUS", 0));
        waitRows(f, "Roxy");
        assertEquals("Donaublick|Club Eden|Café Münsterplatz|Pizzeria Fischerviertel|Roxy", names(f));

        // At 200 m only the bar 124 m away remains, and the list narrows at once, with no wait.
        setRadius(a, f, 200);
        assertEquals("Donaublick", names(f));
        // Checked again after idling and half a second, so that a late reply for the wider radius
        // would have shown up by now.
        idle();
        Thread.sleep(500);
        idle();
        assertEquals("Donaublick", names(f));
    }

    @Test
    public void reloadShowsTheNewLocations() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        a.getSupportActionBar().setSelectedNavigationItem(3);
        waitRows(f, "Blautal Bar");
        assertEquals("Blautal Bar|Donaublick", names(f));
        // The fake portal's data changes while the store's monitor is held; the new bar with id 8
        // must appear only after an explicit reload.
        synchronized (portal.store) {
            portal.store.data.getJSONArray("locations").put(new JSONObject("{id: 8, location_type: 'Bar', name: 'Anker', latitude: 48.39, longitude: 9.98,"
                    + " description: 'Hafenkneipe', tags: ['Bier'], pictures: [], opening_hours: {}}"));
        }
        select(a, f, R.id.menu_reload);
        waitRows(f, "Anker");
        // Sorted by name, the new entry comes first.
        assertEquals("Anker|Blautal Bar|Donaublick", names(f));
    }

    @Test
    public void offlineTheCachedLocationsOfTheType() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        waitRows(f, "Café Münsterplatz");
        // Waits until the three listed locations are in the local database, since the offline
        // steps below read only what was stored there.
        waitFor("the stored locations", new Callable<Boolean>() {
            public Boolean call() {
                return app().getDatabase(null).getNumberOfLocalLocations() == 3;
            }
        });
        // The portal stops and the app goes offline, so a reload can only toast the missing
        // connection.
        portal.stop();
        offline();
        select(a, f, R.id.menu_reload);
        assertEquals(a.getString(R.string.network_no_connection), ShadowToast.getTextOfLatestToast());
        // the type list is read from the stored locations, whose type the portal writes capitalised
        a.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        // Only the three nearby locations were cached, so item 3 yields one bar and item 2 one
        // club.
        assertEquals("Donaublick", names(f));
        a.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals("Club Eden", names(f));
    }

    @Test
    public void searchByNameAndTag() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment list = openMenuEntry(a, 7, LocationsFragment.class);
        select(a, list, R.id.menu_location_search);
        LocationSearchFragment f = fragment(a, LocationSearchFragment.class);
        assertNotNull(f);
        // "techno" finds a club whose name lacks the word, so the search covers tags as well as
        // names.
        search(f, "techno");
        waitRows(f, "Club Eden");
        assertEquals("Club Eden", names(f));
        // An upper-case query finds both cafés, so the matching ignores case.
        search(f, "KAFFEE");
        waitRows(f, "Kaffeehaus");
        assertEquals("Café Münsterplatz|Kaffeehaus Neu-Ulm", names(f));
        // each row shows the location's own rating, count and today's hours
        String rows = rows(f);
        assertTrue(rows, rows.contains("Café Münsterplatz\n2 Bewertungen\nVon ") && rows.contains("Kaffeehaus Neu-Ulm\n0 Bewertungen\nHeute nicht geöffnet\n"));
        // The first row's bar shows 3.5 stars, that location's own average.
        assertEquals(3.5f, ((RatingBar) row(f, 0).findViewById(R.id.location_ratingbar)).getRating(), 0.01);
        // a blank query is ignored: the results stay
        search(f, "   ");
        Thread.sleep(300);
        idle();
        assertEquals("Café Münsterplatz|Kaffeehaus Neu-Ulm", names(f));

        ListView l = f.getListView();
        // A click on position 1 opens the second result in the detail fragment.
        l.performItemClick(null, 1, l.getItemIdAtPosition(1));
        LocationDetailFragment detail = fragment(a, LocationDetailFragment.class);
        assertEquals("Kaffeehaus Neu-Ulm", text(detail.getView(), R.id.location_name));
        assertEquals("Heute nicht geöffnet", text(detail.getView(), R.id.location_opentoday));
    }

    @Test
    public void locationDetails() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        // Opens the bar 124 m away, reached without a provider from the fixed starting point.
        View v = openDetail(a, f, "Donaublick");
        assertEquals("Bar", text(v, R.id.location_type));
        assertEquals(4f, ((RatingBar) v.findViewById(R.id.location_ratingbar)).getRating(), 0.01);
        // The histogram below holds one 5, two 4s and one 3: (5 + 8 + 3) / 4 = 4.0.
        assertEquals("Ø 4.0 Sterne bei 4 Bewertungen", text(v, R.id.location_ratings_avg));
        // Counts read from five stars down to one.
        assertEquals("(1)(2)(1)(0)(0)", text(v, R.id.location_histogram_count5) + text(v, R.id.location_histogram_count4)
                + text(v, R.id.location_histogram_count3) + text(v, R.id.location_histogram_count2) + text(v, R.id.location_histogram_count1));
        assertTrue(text(v, R.id.location_opentoday).startsWith("Heute von 18:00 bis 0"));
        assertEquals("Von 18:00 bis 01:00 Uhr", text(v, R.id.location_open_mo));
        assertEquals("Von 18:00 bis 03:00 Uhr", text(v, R.id.location_open_sa));
        assertEquals("Cocktails, Terrasse", text(v, R.id.location_tags));
        assertEquals("Fischergasse 4\n89073 Ulm", text(v, R.id.location_address));
        assertEquals("0731 1234560", text(v, R.id.location_phone));
        assertEquals("http://www.donaublick-ulm.example", text(v, R.id.location_url));
        assertTrue(((TextView) v.findViewById(R.id.location_url)).getUrls().length == 1);
        // The data has no dress code, so its label is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.label_location_dresscode).getVisibility());
        assertEquals("Lounge", text(v, R.id.location_music));
        // comments with their writers; the rating without a comment is not listed; my own rating is preset
        String comments = texts(v.findViewById(R.id.user_ratings_wrapper));
        assertTrue(comments, comments.contains("ben\nTolle Cocktails und Blick auf die Donau"));
        assertTrue(comments, comments.contains("clara\nSchöne Terrasse"));
        // The rater who left no comment is absent from the list.
        assertFalse(comments, comments.contains("david"));
        assertEquals(3f, ((RatingBar) v.findViewById(R.id.location_my_ratingbar)).getRating(), 0.01);
        assertEquals("Ganz okay", text(v, R.id.location_yourrating_text));
    }

    @Test
    public void rateAndCommentThenSeeTheChangedRating() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        View v = openDetail(a, f, "Donaublick");
        ((RatingBar) v.findViewById(R.id.location_my_ratingbar)).setRating(5);
        assertEquals(View.VISIBLE, v.findViewById(R.id.location_rating_check).getVisibility());
        // User 1 rating location 1 with five stars.
        waitRating(1, 1, 5, "Ganz okay");
        ((EditText) v.findViewById(R.id.location_yourrating_text)).setText("Jetzt richtig gut");
        v.findViewById(R.id.location_send_comment).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.location_rating_check_submit).getVisibility());
        waitRating(1, 1, 5, "Jetzt richtig gut");
        // Still four ratings: the user's earlier rating is replaced, not added.
        assertEquals(4, stored("ratings", "locationid", 1).size());

        a.onBackPressed();
        v = openDetail(a, fragment(a, LocationsFragment.class), "Donaublick");
        // The user's 3 became a 5: (5 + 5 + 4 + 4) / 4 = 4.5, and the histogram moves to two
        // fives, two fours and no threes.
        assertEquals("Ø 4.5 Sterne bei 4 Bewertungen", text(v, R.id.location_ratings_avg));
        assertEquals("(2)(2)(0)", text(v, R.id.location_histogram_count5) + text(v, R.id.location_histogram_count4)
                + text(v, R.id.location_histogram_count3));
        assertTrue(texts(v.findViewById(R.id.user_ratings_wrapper)).contains("anna\nJetzt richtig gut"));
        assertEquals(5f, ((RatingBar) v.findViewById(R.id.location_my_ratingbar)).getRating(), 0.01);
    }

    /**
     * Runs with ShadowDialogArgsActivity so the bubbles, shown through showDialog(id, args),
     * appear at all.
     */
    @Test
    @Config(shadows = ShadowDialogArgsActivity.class)
    public void mapShowsTheLocationsAndOpensOneFromItsMarker() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        waitRows(f, "Café Münsterplatz");
        // The map is fed from the local database, so the test waits until all three locations are
        // stored there.
        waitFor("the stored locations", new Callable<Boolean>() {
            public Boolean call() {
                return app().getDatabase(null).getNumberOfLocalLocations() == 3;
            }
        });
        select(a, f, R.id.menu_location_map);
        // Robolectric only records the request and starts nothing, so the test builds the map
        // activity itself from the captured intent.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1335, started.requestCode);
        LocationsMapActivity map = Robolectric.buildActivity(LocationsMapActivity.class, started.intent).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        List<Overlay> overlays = mapView.getOverlays();
        // Overlay 0 holds the markers and overlay 1 the user's own position.
        assertEquals(2, overlays.size());
        assertTrue(overlays.get(1) instanceof MyLocationOverlay);
        Overlay markers = overlays.get(0);

        // the bubble of a marker; "Schließen" closes it
        assertTrue(markers.onTap(new GeoPoint((int) (48.4010 * 1E6), (int) (9.9990 * 1E6)), mapView));
        AlertDialog bubble = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = texts(bubble.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Club Eden\n"));
        assertTrue(shown, shown.contains("Disco - \n1 Bewertung\n"));
        assertTrue(shown, shown.contains("Club mit zwei Floors in der Altstadt."));
        // The negative button closes only the bubble; the map stays open.
        bubble.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(bubble.isShowing());
        assertFalse(map.isFinishing());

        // "Anzeigen" returns the location, and the app opens its details
        assertTrue(markers.onTap(new GeoPoint((int) (48.3975 * 1E6), (int) (9.9995 * 1E6)), mapView));
        bubble = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(bubble.getWindow().getDecorView()).contains("Donaublick\n"));
        // The positive button finishes the map with result code 1334.
        bubble.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(map.isFinishing());
        assertEquals(1334, shadowOf(map).getResultCode());
        // The result is not passed between activities on its own here, so the test hands the map's
        // result intent back to the list activity with the request's intent.
        shadowOf(a).receiveResult(started.intent, 1334, shadowOf(map).getResultIntent());
        idle();
        LocationDetailFragment detail = fragment(a, LocationDetailFragment.class);
        assertEquals("Donaublick", text(detail.getView(), R.id.location_name));
    }

    @Test
    public void mapWithoutLocationsIsNotOpened() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        // At this position no location lies in range, so the map entry only shows the loading
        // toast and starts no activity.
        report(a, 48.0, 9.0);
        select(a, f, R.id.menu_location_map);
        assertEquals("Lädt noch...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void typedActivityOpens() throws Exception {
        startSignedIn("anna");
        LocationsTypedActivity typed = Robolectric.buildActivity(LocationsTypedActivity.class).setup().get();
        assertNotNull(typed.getListView());
        assertFalse(typed.isFinishing());
    }

    // ----------------------------------------------------------------------------------------------

    /**
     * Robolectric's ShadowActivity.showDialog(id, args) calls onCreateDialog(id) without the args, so the map's bubble,
     * made in onCreateDialog(id, args), would never show; this runs Android's own showDialog and removeDialog instead.
     */
    @Implements(Activity.class)
    public static class ShadowDialogArgsActivity extends ShadowActivity {
        /**
         * Robolectric injects the activity that this shadow stands for.
         */
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct method reaches Android's own implementation past this shadow, so the
            // call does not loop back into it.
            return reflector(ActivityDirect.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ActivityDirect.class, real).removeDialog(id);
        }

        /**
         * A reflector view of Activity whose methods call the framework code behind the shadow.
         */
        @ForType(Activity.class)
        interface ActivityDirect {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /** The location provider reports the position */
    private static void report(MainContainerActivity a, double latitude, double longitude) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(System.currentTimeMillis());
        // The simulated fix goes to every listener that is registered with the shadow location
        // manager.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
    }

    private static void noProvider(MainContainerActivity a) {
        // Must run before the list opens, so the list sees no enabled GPS provider when it starts.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    private static void setRadius(MainContainerActivity a, LocationsFragment f, int metres) {
        select(a, f, R.id.menu_radius);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = dialog.getView();
        SeekBar bar = (SeekBar) v.findViewById(R.id.radius_seekbar);
        // setProgress alone is not enough here; the listener is called by hand with fromUser true,
        // as a drag by the user would report it, and the label must then read the new radius.
        bar.setProgress(metres);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, metres, true);
        assertEquals(metres + " Meter", text(v, R.id.radius_text));
        // OK applies the radius, and idling lets the list react to it.
        v.findViewById(R.id.radius_dialog_ok).performClick();
        idle();
    }

    private static void search(LocationSearchFragment f, String query) {
        ((EditText) f.getView().findViewById(R.id.search_user)).setText(query);
        // The click starts the search; idling then runs the queued work on the main looper.
        f.getView().findViewById(R.id.search_user_button).performClick();
        idle();
    }

    private static View openDetail(MainContainerActivity a, SherlockListFragment f, String name) throws Exception {
        waitRows(f, name);
        ListView l = f.getListView();
        // Scans the adapter for the named location and fails the test if no item matches.
        for (int i = 0; i < l.getCount(); i++) {
            final de.priderio.app.models.Location loc = (de.priderio.app.models.Location) l.getItemAtPosition(i);
            if (loc.name.equals(name)) {
                // Clicks only once the local database holds the location, so the detail fragment
                // does not open before the store has caught up.
                waitFor("the stored location", new Callable<Boolean>() {
                    public Boolean call() {
                        return app().getDatabase(null).getLocation(loc.id) != null;
                    }
                });
                // The location's id is passed as the row id, the same value the adapter would
                // report.
                l.performItemClick(null, i, loc.id);
                View v = fragment(a, LocationDetailFragment.class).getView();
                assertEquals(name, text(v, R.id.location_name));
                return v;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Waits until the portal holds the user's rating of the location and the app has stored the changed figures */
    private void waitRating(final int locationid, final int userid, final int stars, final String comment) throws Exception {
        // First waits for the portal's rating of this user, then for the local copy, because the
        // two are updated one after the other.
        waitFor("the rating", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JSONObject r : stored("ratings", "locationid", locationid)) {
                    if (r.getInt("userid") == userid) {
                        // A null comment must be JSON null on the portal; otherwise the texts must
                        // match exactly.
                        return r.getInt("rating") == stars && (comment == null ? r.isNull("comment") : comment.equals(r.optString("comment")));
                    }
                }
                return false;
            }
        });
        // Locally, a missing comment is expected as the empty string.
        final String stored = comment == null ? "" : comment;
        waitFor("the stored rating", new Callable<Boolean>() {
            public Boolean call() {
                // Reads the single location back from the local database and scans its user
                // ratings.
                for (UserRating ur : app().getDatabase(null).getAllLocations(new int[]{locationid}).get(0).rating.user_ratings) {
                    if (ur.userid == userid) return ur.rating == stars && stored.equals(ur.comment);
                }
                return false;
            }
        });
    }

    private static void waitRows(final SherlockListFragment f, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                // Passes as soon as the text occurs anywhere in the flattened rows, so a part of a
                // row is enough.
                return rows(f).contains(text);
            }
        });
    }

    private static String rows(SherlockListFragment f) {
        return texts(layout(f.getListView()));
    }

    /** @return the names of the listed locations, in list order */
    private static String names(SherlockListFragment f) {
        // Names are joined with "|", so an empty list gives the empty string.
        StringBuilder sb = new StringBuilder();
        ListView l = f.getListView();
        for (int i = 0; i < l.getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(((de.priderio.app.models.Location) l.getItemAtPosition(i)).name);
        }
        return sb.toString();
    }

    @Test
    public void typedActivityListensAgainAfterPause() throws Exception {
        startSignedIn("anna");
        ActivityController<LocationsTypedActivity> typed = Robolectric.buildActivity(LocationsTypedActivity.class).setup();
        // the user switches to another app and back
        typed.pause().stop().restart().start().resume();
        // Exactly one location listener afterwards: the pause removed the old one and the resume
        // added no second one.
        assertEquals(1, shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
        assertTrue(shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).hasListener(typed.get()));
    }

    @Test
    public void nearbyLocationsComeAtTheNextPositionAfterAFailedFetch() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        // the network fails: every request goes to a closed port
        ProxySelector portalRoutes = ProxySelector.getDefault();
        // Every connection goes through a proxy on port 1 of the loopback address, where nothing
        // listens, so the fetch fails.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        report(a, 48.3925, 10.0080);
        settle();
        // The failed fetch leaves the list empty.
        assertEquals(0, f.getListView().getCount());
        // The earlier proxy settings come back, so the next fetch can reach the fake portal.
        ProxySelector.setDefault(portalRoutes);
        // the provider's next fix, 11 s later
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(48.3926);
        moved.setLongitude(10.0081);
        moved.setElapsedRealtimeNanos(11000000000L);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // The failure must not keep the list empty: the next fix must bring the two nearby
        // locations.
        waitRows(f, "Roxy");
        assertEquals("Kaffeehaus Neu-Ulm|Roxy", names(f));
    }

    @Test
    public void thePositionIsFollowedAgainAfterTheScreenWasOff() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        LocationsFragment f = openMenuEntry(a, 7, LocationsFragment.class);
        report(a, 48.3925, 10.0080);
        // The first fix puts the nearer café at 222 m.
        waitRows(f, "222 Meter\nKaffeehaus Neu-Ulm");
        screenOffAndOn(a);
        report(a, 48.3935, 10.0080);
        // After the screen cycle a fix 0.001° further north must show 248 m, so updates still
        // arrive.
        waitRows(f, "248 Meter\nKaffeehaus Neu-Ulm");

        select(a, f, R.id.menu_location_search);
        LocationSearchFragment s = fragment(a, LocationSearchFragment.class);
        search(s, "KAFFEE");
        report(a, 48.3925, 10.0080);
        // The search results follow the position in the same way: 222 m, then 314 m after a
        // further cycle at 48.3945.
        waitRows(s, "222 Meter\nKaffeehaus Neu-Ulm");
        screenOffAndOn(a);
        report(a, 48.3945, 10.0080);
        waitRows(s, "314 Meter\nKaffeehaus Neu-Ulm");
    }

    @Test
    public void theRadiusDialogIsMadeAnewWithTheApp() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        noProvider(a);
        waitRows(openMenuEntry(a, 7, LocationsFragment.class), "Café Münsterplatz");
        select(a, fragment(a, LocationsFragment.class), R.id.menu_radius);
        // The radius dialog is open when madeAnew gives a second activity; that activity's
        // fragment manager must hold the dialog again under the tag "dialog".
        MainContainerActivity b = madeAnew(a);
        DialogFragment dialog = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Radius einstellen", shadowOf(dialog.getDialog()).getTitle().toString());
        // OK on the restored dialog must still reload the list in the new activity.
        dialog.getView().findViewById(R.id.radius_dialog_ok).performClick();
        waitRows(fragment(b, LocationsFragment.class), "Café Münsterplatz");
    }

    /** The screen goes off and on again */
    private static void screenOffAndOn(MainContainerActivity a) {
        // The callbacks run on the same activity instance through the instrumentation, so a pause
        // and stop are mimicked without recreating the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        idle();
    }
}
