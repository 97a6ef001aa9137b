/*
 * Exercises the gallery list and the image loading for profiles, galleries and event flyers
 * against the test portal. Each test signs in, opens the gallery list from the side menu and waits
 * for its first page of 15 rows. From there it either pages on with the load button, opens a
 * gallery in the pager fragment, adds a gallery to the portal's store and reloads, or clicks the
 * row that follows the galleries. The image checks poll until the bitmap shown has the expected
 * width and height.
 */
package de.priderio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EventFragment;
import de.priderio.app.fragments.EventsFragment;
import de.priderio.app.fragments.ImageGalleryFragment;
import de.priderio.app.fragments.PhotosFragment;
import de.priderio.app.fragments.ProfileFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class PhotosTest extends AppTestBase {

    @Test
    public void browseGalleriesAndLoadMore() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        PhotosFragment f = openMenuEntry(a, 10, PhotosFragment.class);
        // the 15 newest, of one day by location
        waitForRows(f, 15);
        // texts joins a row's strings, so one string holds the newest gallery's title, location
        // and picture count.
        String first = texts(row(f, 0));
        assertTrue(first, first.contains("After Work") && first.contains("Gleis44") && first.contains("4 Fotos"));
        assertTrue(texts(row(f, 1)).contains("Semesterabschlussparty"));
        assertTrue(texts(row(f, 14)).contains("Rock am Fluss"));
        // The load button is visible while the portal has more galleries than fit on the first
        // page.
        assertEquals(View.VISIBLE, f.load_button.getVisibility());

        f.load_button.performClick();
        // One click loads the remaining two galleries, giving 15 + 2 = 17 rows. After that, both
        // the button and the loader are hidden because nothing is left to load.
        waitForRows(f, 17);
        assertTrue(texts(row(f, 16)).contains("Frühlingsfest"));
        assertEquals(View.GONE, f.load_button.getVisibility());
        assertEquals(View.GONE, f.list_loader.getVisibility());
    }

    @Test
    public void openAGallerysPictures() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        PhotosFragment f = openMenuEntry(a, 10, PhotosFragment.class);
        waitForRows(f, 15);
        // 5 pictures, of which 2 and 4 are missing
        f.getListView().performItemClick(row(f, 1), 1, 16);
        ImageGalleryFragment gallery = fragment(a, ImageGalleryFragment.class);
        // The gallery's URL base contains its date, three days before now in the store, formatted
        // as yyyy-MM-dd, so the test rebuilds it the same way.
        String base = "http://www.nightlife-portal.example/fotos/parties/Nachtwerk/" + new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        // Only pictures 1, 3 and 5 are handed on. The two numbers the portal lists as absent are
        // dropped, leaving three URLs out of five.
        assertArrayEquals(new String[]{base + "/pic1.jpg", base + "/pic3.jpg", base + "/pic5.jpg"},
                gallery.getArguments().getStringArray(Constants.F_REDAKTION_ARTICLE_IMAGES));
        // The pager has exactly those three pages.
        assertEquals(3, find(gallery.getView(), ViewPager.class).get(0).getAdapter().getCount());
    }

    @Test
    public void theProfilePictureAGalleryPageAndAFlyerAreShown() throws Exception {
        final MainContainerActivity a = startSignedIn("anna");
        // Row 0 of the buddy list opens that buddy's profile.
        buddies(a, 3).getChildAt(0).findViewById(R.id.list_item).performClick();
        final View profile = fragment(a, ProfileFragment.class).getView();
        // picture reports the size of the image shown as width x height. The poll waits until the
        // download has been decoded into the view.
        waitFor("ben's picture", () -> "96x120".equals(picture(profile, R.id.profile_picture)));

        PhotosFragment f = openMenuEntry(a, 10, PhotosFragment.class);
        waitForRows(f, 15);
        f.getListView().performItemClick(row(f, 1), 1, 16);
        final View gallery = layout(fragment(a, ImageGalleryFragment.class).getView());
        waitFor("the gallery's first page", () -> "120x90".equals(picture(gallery, R.id.imageview)));

        waitForRows(openMenuEntry(a, 9, EventsFragment.class), 3);
        // The row click below passes event id 2, so the test first waits until that event is in
        // the local database.
        waitFor("the stored event", () -> app().getDatabase(a).getEvent(2) != null);
        EventsFragment events = fragment(a, EventsFragment.class);
        events.getListView().performItemClick(row(events, 0), 0, 2);
        final View event = fragment(a, EventFragment.class).getView();
        waitFor("the flyer", () -> "80x112".equals(picture(event, R.id.event_picture)));
    }

    @Test
    public void refreshShowsANewGallery() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        final PhotosFragment f = openMenuEntry(a, 10, PhotosFragment.class);
        waitForRows(f, 15);
        // Locks the portal's store while changing it, so the edit cannot overlap a request the
        // portal is serving.
        synchronized (portal.store) {
            // The new gallery carries today's date, newer than every other gallery, so it has to
            // sort first after the reload.
            portal.store.data.getJSONArray("galleries").put(new JSONObject().put("id", 18).put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                    .put("title", "Tanz in den Mai").put("location", "Roxy").put("pictures", 3).put("missing", "").put("best", 1));
        }
        select(a, f, R.id.menu_reload);
        waitFor("the new gallery on top", new Callable<Boolean>() {
            public Boolean call() {
                return texts(row(f, 0)).contains("Tanz in den Mai");
            }
        });
        // After the reload, the list count less one is 15, so the list holds sixteen entries.
        assertEquals(15, f.getListView().getCount() - 1);
    }

    @Test
    public void theRowForMoreOpensNoGallery() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        PhotosFragment f = openMenuEntry(a, 10, PhotosFragment.class);
        ListView l = waitForRows(f, 15);
        // Position 15 is the row after the 15 galleries. Clicking it must not open a gallery.
        l.performItemClick(l.getChildAt(15), 15, l.getItemIdAtPosition(15));
        assertNull(fragment(a, ImageGalleryFragment.class));
    }
}
