/*
 * Drives sign-in and sign-out against the test portal from AppTestBase, checking the app's
 * preferences and database and also the portal's own records. A fresh start launches
 * PrepareRequestTokenActivity for a result. The portal's callback URI resolves to that same
 * single-task activity, and the login helper carries the flow through to the buddy list. Failures
 * are staged in two ways: the API URL is pointed at an address with no server, and a verifier the
 * portal never issued is sent. Logout runs through the settings dialog, and the restart intent it
 * fires is used to sign in again as a second user.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.activities.PreferencesActivity;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.oauth.PrepareRequestTokenActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login on a fresh install through the portal's sign-in pages, and the logout from the settings.
 */
public class LoginTest extends AppTestBase {

    @Test
    public void loginOnFreshInstallShowsBuddyList() throws Exception {
        // With no stored token, the main screen does not show content. It starts the token
        // activity for a result, and the test reads that queued start instead of running it.
        MainContainerActivity start = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
        Intent prepare = shadowOf(start).peekNextStartedActivityForResult().intent;
        assertEquals(PrepareRequestTokenActivity.class.getName(), prepare.getComponent().getClassName());
        // Pins the request code of that start to this exact value, so any change to it on the app
        // side fails here.
        assertEquals(12371, shadowOf(start).peekNextStartedActivityForResult().requestCode);

        // the portal's callback reaches the waiting PrepareRequestTokenActivity itself (singleTask, onNewIntent)
        ResolveInfo callback = app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("teamulm://oauth?oauth_verifier=x")), 0);
        assertEquals(PrepareRequestTokenActivity.class.getName(), callback.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, callback.activityInfo.launchMode);

        MainContainerActivity main = login(start, "anna");
        // "undefined" is the default read back when no token is stored. The later tests use the
        // same default to detect a signed-out state.
        String token = app().getPrefs().getString("oauth_token", "undefined");
        // The portal's record for the stored token must belong to user id 1, the account the
        // helper signed in as "anna".
        assertEquals(1, tokenUser(token));
        // The secret in the preferences must equal the one the portal recorded for that token, so
        // both halves of the pair came from the same exchange.
        assertEquals(secretOf(token), app().getPrefs().getString("oauth_token_secret", "undefined"));
        assertEquals("anna", app().getDatabase(main).getMyself(false, null).username);
        assertEquals("Buddies", main.getSupportActionBar().getTitle());
        // containsAll is used because buddyRows returns the text of every TextView in the list,
        // which can include more than the names.
        assertTrue(buddyRows(main).containsAll(java.util.Arrays.asList("ben", "clara", "david")));
    }

    @Test
    public void failedSignInStoresNoToken() throws Exception {
        // portal not reachable: the request token can't be had
        String api = portal.apiUrl();
        // Port 1 on the loopback address gets no answer, so the request token fetch fails.
        app().getSharedPreferences(Constants.API_PREFS, 0).edit().putString(Constants.API_URL_KEY, "http://127.0.0.1:1/api/").commit();
        MainContainerActivity start = Robolectric.buildActivity(MainContainerActivity.class).setup().get();
        // The activity is built from the very intent the start screen queued, not from a new one.
        final PrepareRequestTokenActivity oauth = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        // The request completes asynchronously, so the test polls until the activity finishes
        // instead of asserting right after setup.
        waitFor("the sign-in to give up", new Callable<Boolean>() {
            public Boolean call() {
                return oauth.isFinishing();
            }
        });
        assertEquals(app().getString(R.string.network_no_connection_extended), ShadowToast.getTextOfLatestToast());
        // No authorize page was opened after the failed request.
        assertNull(shadowOf(oauth).getNextStartedActivity());

        // a callback whose verifier the portal did not give out: no access token
        app().getSharedPreferences(Constants.API_PREFS, 0).edit().putString(Constants.API_URL_KEY, api).commit();
        // The toasts are cleared so that the toast check at the end of the second case can only
        // match a toast from that case.
        ShadowToast.reset();
        final ActivityController<PrepareRequestTokenActivity> second = Robolectric.buildActivity(PrepareRequestTokenActivity.class,
                new Intent(app(), PrepareRequestTokenActivity.class)).setup();
        // An activity start here means the request token was obtained and the authorize page was
        // opened, so the callback can follow.
        waitFor("the authorize page", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(second.get()).getNextStartedActivity() != null;
            }
        });
        // newIntent hands the callback to the same instance, as single-task launching does on a
        // device.
        second.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("teamulm://oauth?oauth_token=x&oauth_verifier=forged")));
        waitFor("the refused access token", new Callable<Boolean>() {
            public Boolean call() {
                return second.get().isFinishing();
            }
        });
        assertEquals(app().getString(R.string.network_no_connection_extended), ShadowToast.getTextOfLatestToast());
        // Neither side keeps a token: the preference still holds its default, and the portal's
        // access_tokens list is empty.
        assertEquals("undefined", app().getPrefs().getString("oauth_token", "undefined"));
        assertEquals(0, accessTokens().size());
    }

    @Test
    public void logoutFromSettingsSignsOutAndLoginStartsAgain() throws Exception {
        final MainContainerActivity main = startSignedIn("anna");
        final String token = app().getPrefs().getString("oauth_token", "");
        // Waits until the portal holds exactly one push registration for user 1, so that the later
        // check that logout removes it has something to remove.
        waitFor("the push registration", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return registrations(1).size() == 1;
            }
        });
        PreferencesActivity settings = openSettings(main);

        // "Nicht abmelden" keeps everything
        clickPreference(settings, "logoutPref");
        // The logout preference opens a confirmation dialog. This first pass takes its negative
        // button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Schließe einfach die App ohne Logout, um weiterhin Push-Nachrichten zu erhalten und trotzdem als offline"
                + " angezeigt zu werden.", shadowOf(dialog).getMessage().toString());
        assertEquals("Nicht abmelden", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the click run before checking that nothing changed.
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(token, app().getPrefs().getString("oauth_token", ""));
        // No restart intent was fired, unlike after a confirmed logout.
        assertNull(shadowOf(settings).getNextStartedActivity());

        clickPreference(settings, "logoutPref");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trotzdem abmelden", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The portal drops the token asynchronously. Its removal from access_tokens marks the
        // logout as finished before the local checks run.
        waitFor("the logout at the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !accessTokens().contains(token);
            }
        });
        // Each place the session lived is checked in turn: the push registration, the stored
        // token, the registration id, the own user row and the API client's token.
        assertEquals(0, registrations(1).size());
        assertEquals("undefined", app().getPrefs().getString("oauth_token", "undefined"));
        assertEquals("", app().getPrefs().getString("registration_id", ""));
        assertNull(app().getDatabase(main).getMyself(false, null));
        assertEquals("undefined", app().getDatabase(main).getApi().getToken());

        // the app starts anew and signs in again, here as another user
        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The restart intent from the settings screen starts the main screen again, and with no
        // token it begins the sign-in once more.
        MainContainerActivity again = Robolectric.buildActivity(MainContainerActivity.class, restart).setup().get();
        MainContainerActivity ben = login(again, "ben");
        assertEquals("ben", app().getDatabase(ben).getMyself(false, null).username);
        // The second account's buddy list holds the first account's name, which shows the data now
        // shown belongs to the new login.
        assertTrue(buddyRows(ben).contains("anna"));
    }

    // ---------------------------------------------------------------------------------------------

    private List<String> accessTokens() throws Exception {
        // Collects the token strings of the portal's stored access tokens, in the order the store
        // returns them.
        List<String> tokens = new ArrayList<String>();
        for (JSONObject token : stored("access_tokens")) {
            tokens.add(token.getString("token"));
        }
        return tokens;
    }

    private JSONObject accessToken(String token) throws Exception {
        // Finds the full record by position. The index from accessTokens points at the same record
        // only because both calls read stored("access_tokens") in the same order.
        return stored("access_tokens").get(accessTokens().indexOf(token));
    }

    private int tokenUser(String token) throws Exception {
        return accessToken(token).getInt("userid");
    }

    private String secretOf(String token) throws Exception {
        return accessToken(token).getString("secret");
    }

    /** @return the user names in the rows of the buddy list, once it is loaded */
    private static List<String> buddyRows(MainContainerActivity main) throws Exception {
        final BuddylistFragment f = fragment(main, BuddylistFragment.class);
        assertNotNull("buddy list not shown", f);
        // Rows arrive only after a fetch, so the helper waits for a non-empty list before reading
        // it.
        waitFor("the buddies", new Callable<Boolean>() {
            public Boolean call() {
                return f.getListView().getCount() > 0;
            }
        });
        List<String> rows = new ArrayList<String>();
        // The list is laid out first so that its row views exist to be searched.
        for (TextView tv : find(layout(f.getListView()), TextView.class)) {
            rows.add(tv.getText().toString());
        }
        return rows;
    }

    @Test
    public void startWithStoredTokenKeepsItOutOfTheLog() throws Exception {
        startSignedIn("anna");
        String token = app().getPrefs().getString("oauth_token", "");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log entry can carry a null message, hence the null check. Any message that holds
            // the token fails the test, with that message as the failure text.
            assertFalse(item.msg, item.msg != null && item.msg.contains(token));
        }
    }
}
