package de.priderio.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.priderio.app.activities.AuthWebView;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.oauth.PrepareRequestTokenActivity;
import de.priderio.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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

    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = PortalServer.start();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Stores an access token of the user, as a finished sign-in leaves it */
    protected void storeToken(String username) throws Exception {
        String[] token = portal.issueToken(username);
        app().getPrefs().edit().putString("oauth_token", token[0]).putString("oauth_token_secret", token[1]).commit();
    }

    /** Starts the app with the user signed in and waits until its own user is known */
    protected MainContainerActivity startSignedIn(String username) throws Exception {
        storeToken(username);
        return startApp(new Intent(app(), MainContainerActivity.class));
    }

    protected MainContainerActivity startApp(Intent intent) throws Exception {
        final MainContainerActivity activity = Robolectric.buildActivity(MainContainerActivity.class, intent).setup().get();
        waitFor("the own user", new Callable<Boolean>() {
            public Boolean call() {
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
                return app().getDatabase(app()).getRegister().isEmpty();
            }
        });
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
        Intent prepare = shadowOf(start).getNextStartedActivity();
        assertNotNull("login not started", prepare);
        final ActivityController<PrepareRequestTokenActivity> oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
                prepare).setup();
        final Intent[] web = new Intent[1];
        waitFor("the authorize page", new Callable<Boolean>() {
            public Boolean call() {
                web[0] = shadowOf(oauth.get()).getNextStartedActivity();
                return web[0] != null;
            }
        });
        AuthWebView authView = Robolectric.buildActivity(AuthWebView.class, web[0]).setup().get();
        WebView webView = find(authView.getWindow().getDecorView(), WebView.class).get(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        String form = http("GET", page, null);
        assertNotNull("authorize page", form.contains("username") ? form : null);
        String callback = http("POST", page.substring(0, page.indexOf('?')), "oauth_token=" + page.substring(page.indexOf("oauth_token=") + 12)
                + "&username=" + username);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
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
        conn.setInstanceFollowRedirects(false);
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        if (conn.getResponseCode() == 302) return conn.getHeaderField("Location");
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(MainContainerActivity activity, Class<T> type) {
        idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** @return all views of the type below root, in layout order */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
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
            if (tv.isShown() && tv.getText().length() > 0) sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }
}
