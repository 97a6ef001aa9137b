package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.Watson;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.activities.AuthWebView;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.activities.PreferencesActivity;
import de.priderio.app.adapter.MenuAdapter;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.oauth.PrepareRequestTokenActivity;
import de.priderio.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the portal stand-in: helpers to sign in, start the app and wait
 * for the replies that arrive on background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Started anew for every test and stopped after it.
     */
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start();
        // Points the app's API URL at the portal before any activity starts, so every request goes
        // there.
        app().getSharedPreferences(Constants.API_PREFS, 0).edit().putString(Constants.API_URL_KEY, portal.apiUrl()).commit();
    }

    @After
    public void stopPortal() {
        // let the last requests reach the portal before it goes
        idle();
        portal.stop();
    }

    protected static TUData app() {
        return (TUData) RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs only what is queued on the main looper. Background threads keep running on their
        // own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 15 seconds. fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Counts a null result as false.
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Stores an access token of the user, as a finished sign-in leaves it */
    protected void storeToken(String username) throws Exception {
        // token[0] is the access token and token[1] its secret.
        String[] token = portal.issueToken(username);
        app().getPrefs().edit().putString("oauth_token", token[0]).putString("oauth_token_secret", token[1]).commit();
    }

    /** Starts the app with the user signed in and waits until its own user is known */
    protected MainContainerActivity startSignedIn(String username) throws Exception {
        storeToken(username);
        return startApp(new Intent(app(), MainContainerActivity.class));
    }

    protected MainContainerActivity startApp(Intent intent) throws Exception {
        // setup drives the activity through create, start and resume.
        final MainContainerActivity activity = Robolectric.buildActivity(MainContainerActivity.class, intent).setup().get();
        waitFor("the own user", new Callable<Boolean>() {
            public Boolean call() {
                // The own user is in the database once the first replies have been written.
                return app().getDatabase(activity).getMyself(false, null) != null;
            }
        });
        settle();
        return activity;
    }

    /** Waits until no adapter waits for a reply and the database writes queued so far are done */
    protected static void settle() throws Exception {
        waitFor("the replies", new Callable<Boolean>() {
            public Boolean call() {
                // An empty register means no adapter is still waiting for a reply.
                return app().getDatabase(app()).getRegister().isEmpty();
            }
        });
        // AsyncTask.execute runs tasks one after another on a serial executor. Once this empty
        // marker has finished, every task queued before it has finished too.
        final AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitFor("the database writes", new Callable<Boolean>() {
            public Boolean call() {
                return marker.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    /**
     * Signs in through the app's login as a user does: the app opens the portal's authorize page, the user
     * names himself there, the page redirects to the teamulm:// callback, and the app starts anew.
     *
     * @return the MainContainerActivity started after the sign-in
     */
    protected MainContainerActivity login(Activity start, String username) throws Exception {
        // The start activity must have launched the OAuth preparation. Otherwise the login is not
        // under way.
        Intent prepare = shadowOf(start).getNextStartedActivity();
        assertNotNull("login not started", prepare);
        final ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
                prepare).setup();
        final Intent[] web = new Intent[1];
        // The request token is fetched in the background, so the authorize page opens later.
        waitFor("the authorize page", new Callable<Boolean>() {
            public Boolean call() {
                web[0] = shadowOf(oauth.get()).getNextStartedActivity();
                return web[0] != null;
            }
        });
        AuthWebView authView = Robolectric.buildActivity(AuthWebView.class, web[0]).setup().get();
        WebView webView = find(authView.getWindow().getDecorView(), WebView.class).get(0);
        // The URL the WebView loaded, with oauth_token in its query.
        String page = shadowOf(webView).getLastLoadedUrl();
        String form = http("GET", page, null);
        // Fails when the page shows no username field.
        assertNotNull("authorize page", form.contains("username") ? form : null);
        // Posts to the page's URL without its query. The token is everything after "oauth_token=",
        // which is 12 characters long: "...?oauth_token=abc" gives "abc".
        String callback = http("POST", page.substring(0, page.indexOf('?')), "oauth_token=" + page.substring(page.indexOf("oauth_token=") + 12)
                + "&username=" + username);
        // Hands the redirect target to the WebViewClient, as the WebView does when the page
        // redirects.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        // Delivers the callback intent to the waiting PrepareRequestTokenActivity, which then
        // starts the app.
        oauth.newIntent(shadowOf(authView).getNextStartedActivity());
        final Intent[] main = new Intent[1];
        waitFor("the app after the sign-in", new Callable<Boolean>() {
            public Boolean call() {
                main[0] = shadowOf(oauth.get()).getNextStartedActivity();
                return main[0] != null;
            }
        });
        return startApp(main[0]);
    }

    /** A request as the user's browser makes it; returns the body, or the location of a redirect */
    protected static String http(String method, String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so the Location of a 302 can be returned.
        conn.setInstanceFollowRedirects(false);
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        // Only 302 counts as a redirect. For error codes getInputStream throws an IOException.
        if (conn.getResponseCode() == 302) return conn.getHeaderField("Location");
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /** The system ends the app in the background and makes it anew from its saved state; @return the new activity */
    protected static MainContainerActivity madeAnew(MainContainerActivity a) {
        Bundle state = new Bundle();
        // Saves the state as the system would, then builds a new activity from it with the same
        // intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, state);
        MainContainerActivity b = Robolectric.buildActivity(MainContainerActivity.class, a.getIntent()).setup(state).get();
        idle();
        return b;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(MainContainerActivity activity, Class<T> type) {
        // Idles first so pending fragment transactions are committed. The fragment is found by its
        // class name as tag, or null if there is none.
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** @return all views of the type below root, in layout order */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Includes root itself. The search is depth first, so results come in layout order.
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** @return the texts of all TextViews below root that are shown */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : find(root, TextView.class)) {
            // Skips views that are not shown, including those inside hidden parents, and empty
            // texts.
            if (tv.isShown() && tv.getText().length() > 0) sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    /** @return the text of the TextView with the id below root */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** @return the size of the bitmap that the image view with the id below root shows, as "WxH", or null */
    protected static String picture(View root, int id) {
        Drawable shown = ((ImageView) root.findViewById(id)).getDrawable();
        // Null when the view shows no drawable or one that is not a bitmap.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap().getWidth() + "x" + ((BitmapDrawable) shown).getBitmap().getHeight() : null;
    }

    /** Lays the view out 480 pixels wide and tall enough that every row of a list exists; @return the view */
    protected static <T extends View> T layout(T v) {
        // A ListView creates child views only for rows that fit, so 30000 px makes room for all of
        // them.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 30000);
        return v;
    }

    // ---------------------------------------------------------------------------------------------- the app's menus

    /** The side menu's list: header, then the 12 entries */
    protected static ListView sideMenu(MainContainerActivity a) {
        // The side menu is the list whose adapter wraps a MenuAdapter behind a header.
        for (ListView l : find(a.getSlidingMenu(), ListView.class)) {
            if (l.getAdapter() instanceof HeaderViewListAdapter
                    && ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter() instanceof MenuAdapter) return l;
        }
        throw new AssertionError("no side menu");
    }

    /** Taps the side menu's entry at the position (1 buddies, 2 user search ... 12 help); @return the fragment it shows */
    protected static <T extends Fragment> T openMenuEntry(MainContainerActivity a, int position, Class<T> type) {
        // Positions count the header as 0. The view passed is null.
        sideMenu(a).performItemClick(null, position, 0);
        return fragment(a, type);
    }

    /** Opens the settings from the side menu (entry 11) */
    protected static PreferencesActivity openSettings(MainContainerActivity a) {
        sideMenu(a).performItemClick(null, 11, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Entry 11 must start PreferencesActivity. Otherwise the test fails here.
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        return p;
    }

    /** Taps the row of the preference in the settings list */
    protected static void clickPreference(PreferencesActivity settings, String key) {
        ListView l = settings.getListView();
        for (int i = 0; i < l.getCount(); i++) {
            Object item = l.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Position and id are the same for the settings list.
                l.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** @return the fragment's options menu, made from the app's menu as the action bar makes it */
    protected static Menu optionsMenu(MainContainerActivity a, Fragment f) {
        // Fails with a ClassCastException if the fragment lacks these listener interfaces.
        MenuBuilder menu = new MenuBuilder(a);
        ((Watson.OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, a.getSupportMenuInflater());
        ((Watson.OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects an item of the fragment's options menu, as the action bar does; @return the item */
    protected static MenuItem select(MainContainerActivity a, Fragment f, int id) {
        MenuItem item = optionsMenu(a, f).findItem(id);
        ((Watson.OnOptionsItemSelectedListener) f).onOptionsItemSelected(item);
        idle();
        return item;
    }

    // ---------------------------------------------------------------------------------------------- lists

    /** Waits until the list of the fragment holds that many rows from the portal; @return the list, laid out */
    protected static ListView waitForRows(final SherlockListFragment f, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter's count, which excludes the ListView's header and footer rows.
                return f.getListAdapter() != null && f.getListAdapter().getCount() == count;
            }
        });
        return layout(f.getListView());
    }

    /** @return the view of the row at the position of the fragment's list, laid out */
    protected static View row(SherlockListFragment f, int position) {
        // The child index equals the position because layout starts at the top of the list.
        return layout(f.getListView()).getChildAt(position);
    }

    /** Waits until the buddy list shows that many buddies; @return the list, laid out */
    protected static ListView buddies(MainContainerActivity a, final int count) throws Exception {
        final BuddylistFragment f = fragment(a, BuddylistFragment.class);
        waitFor(count + " buddies", new Callable<Boolean>() {
            public Boolean call() {
                // Unlike waitForRows, this counts the ListView's own rows, headers and footers
                // included.
                return f.getListView().getCount() == count;
            }
        });
        idle();
        return layout(f.getListView());
    }

    // ---------------------------------------------------------------------------------------------- device and API

    /** Switches the network off */
    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected static DBHelper db(MainContainerActivity a) {
        return app().getDatabase(a);
    }

    /** The API client of another user, as his own app signs his requests */
    protected APICaller as(String username) throws Exception {
        String[] token = portal.issueToken(username);
        // A prefs file named after the user, so his token stays apart from the app's own.
        SharedPreferences prefs = app().getSharedPreferences(username, 0);
        prefs.edit().putString("oauth_token", token[0]).putString("oauth_token_secret", token[1]).commit();
        return new APICaller(app(), prefs, app().getDatabase(app()));
    }

    protected static List<NameValuePair> params(String... keysAndValues) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Keys and values alternate. An odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
        }
        return params;
    }

    /** @return the age in years today of someone born on that day */
    protected static int age(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // Calendar.MONTH starts at 0. Someone born in this month on a later day is one year
        // younger than the year difference.
        int m = today.get(Calendar.MONTH) + 1;
        if (m < month || m == month && today.get(Calendar.DAY_OF_MONTH) < day) age--;
        return age;
    }

    /** @return the time so many minutes ago, as the portal stores times */
    protected static String minutesAgo(int minutes) {
        // 60000L keeps the product in long range. The time is formatted in the local time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    // ---------------------------------------------------------------------------------------------- the portal's store

    /** @return the objects of the store's list, in store order (none if there is no such list) */
    protected List<JSONObject> stored(String list) throws Exception {
        // Portal threads change the store, so the list is copied under its lock.
        synchronized (portal.store) {
            List<JSONObject> objects = new ArrayList<JSONObject>();
            JSONArray array = portal.store.data.optJSONArray(list);
            for (int i = 0; array != null && i < array.length(); i++) objects.add(array.getJSONObject(i));
            return objects;
        }
    }

    /** @return the objects of the store's list whose key has the value */
    protected List<JSONObject> stored(String list, String key, int value) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject o : stored(list)) {
            // has() keeps objects without the key from matching 0 through optInt's default.
            if (o.has(key) && o.optInt(key) == value) found.add(o);
        }
        return found;
    }

    /** @return the object of the store's list with that id, or null */
    protected JSONObject stored(String list, int id) throws Exception {
        // If several objects share the id, the last one wins.
        return newest(list, "id", id);
    }

    /** @return the last object of the store's list whose key has the value, or null */
    protected JSONObject newest(String list, String key, int value) throws Exception {
        List<JSONObject> found = stored(list, key, value);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** @return the object added last to the store's list */
    protected JSONObject last(String list) throws Exception {
        List<JSONObject> objects = stored(list);
        // Throws when the list is empty.
        return objects.get(objects.size() - 1);
    }

    protected JSONObject user(int id) throws Exception {
        return newest("users", "userid", id);
    }

    protected JSONObject message(int id) throws Exception {
        return stored("messages", id);
    }

    /** @return the push registration ids that the portal keeps for the user */
    protected List<String> registrations(int userid) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (JSONObject push : stored("push", "userid", userid)) {
            ids.add(push.getString("registration_id"));
        }
        return ids;
    }
}
