package de.priderio.app;

import android.widget.ListView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.BuddylistFragment;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command of the README (mvn -q test -Dtest=AppStart): starts the app on a fresh install against the
 * portal stand-in, signs in as user "anna" (or -Duser=...) and prints what the first screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // On a fresh install no token is stored, so this activity starts the login that login()
        // follows.
        MainContainerActivity start = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
        // The user comes from -Duser and defaults to "anna".
        final MainContainerActivity main = login(start, System.getProperty("user", "anna"));
        final ListView buddies = fragment(main, BuddylistFragment.class).getListView();
        waitFor("the buddy list", new Callable<Boolean>() {
            public Boolean call() {
                return buddies.getCount() > 0;
            }
        });
        // Lays the list out so every row exists as a child view for getChildCount below.
        layout(buddies);

        ListView menu = layout(sideMenu(main));
        String header = text(menu, R.id.menu_header_username) + " " + text(menu, R.id.menu_header_status);
        // Prints "(leer)" when both header texts are empty.
        System.out.println("Seitenmenü: " + (header.trim().isEmpty() ? "(leer)" : header));
        System.out.println(main.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < buddies.getChildCount(); i++) {
            System.out.println("  " + texts(buddies.getChildAt(i)).trim().replace("\n", " | "));
        }
    }
}
