package de.priderio.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
        MainContainerActivity start = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
        final MainContainerActivity main = login(start, System.getProperty("user", "anna"));
        final ListView buddies = fragment(main, BuddylistFragment.class).getListView();
        waitFor("the buddy list", new Callable<Boolean>() {
            public Boolean call() {
                return buddies.getCount() > 0;
            }
        });
        buddies.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        buddies.layout(0, 0, 480, 4000);

        for (ListView menu : find(main.getSlidingMenu(), ListView.class)) {
            if (menu.getHeaderViewsCount() == 0) continue;
            menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            menu.layout(0, 0, 480, 4000);
            String header = ((TextView) menu.findViewById(R.id.menu_header_username)).getText() + " "
                    + ((TextView) menu.findViewById(R.id.menu_header_status)).getText();
            System.out.println("Seitenmenü: " + (header.trim().isEmpty() ? "(leer)" : header));
        }
        System.out.println(main.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < buddies.getChildCount(); i++) {
            System.out.println("  " + texts(buddies.getChildAt(i)).trim().replace("\n", " | "));
        }
    }
}
