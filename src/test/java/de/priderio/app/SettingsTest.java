/*
 * Robolectric tests of the settings screen, the help screen and the debug screen, each starting
 * the app signed in through the AppTestBase helpers and then driving its views by clicks. Results
 * are read back from the app's SharedPreferences, from the Robolectric shadows of the vibrator,
 * notification manager and started activities, from the latest toast, and from the text and spans
 * of the shown views. The settings test finishes the PreferencesActivity before going back to the
 * main activity, so the changed smiley setting is then checked on a guestbook entry.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.activities.PreferencesActivity;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.DebugFragment;
import de.priderio.app.fragments.HelpFragment;
import de.priderio.app.fragments.ProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, help and the debug screen.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Each getBoolean below gets the opposite of the expected value as its default, so a key that
     * was never written fails the assertion instead of passing by chance.
     */
    @Test
    public void settingsToggleNotificationAndSmileyPreferences() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        PreferencesActivity p = openSettings(a);
        SharedPreferences prefs = app().getPrefs();
        Vibrator vibrator = (Vibrator) p.getSystemService(Context.VIBRATOR_SERVICE);

        clickPreference(p, "pushMessagesCheck");
        assertFalse(prefs.getBoolean("pushMessagesCheck", true));
        clickPreference(p, "vibrationCheck");
        assertFalse(prefs.getBoolean("vibrationCheck", true));
        // Switching vibration off must not vibrate the phone.
        assertFalse(shadowOf(vibrator).isVibrating());
        // switching it on again gives a taste of it
        clickPreference(p, "vibrationCheck");
        assertTrue(prefs.getBoolean("vibrationCheck", false));
        // Switching it back on leaves a vibration of 500 ms on the shadow vibrator.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        clickPreference(p, "blinkPushCheck");
        assertFalse(prefs.getBoolean("blinkPushCheck", true));
        clickPreference(p, "messageSmileys");
        assertTrue(prefs.getBoolean("messageSmileys", false));

        // guestbook entries show their smileys now
        p.finish();
        // The profile menu item of the buddy list opens the own profile (UsersTest checks it gives
        // user id 1), so this guestbook belongs to the signed-in user.
        select(a, openMenuEntry(a, 1, BuddylistFragment.class), R.id.menu_profile);
        final ProfileFragment f = fragment(a, ProfileFragment.class);
        // The guestbook is filled after the fragment is shown, so the test waits for its first
        // entry view before searching the wrapper.
        waitFor("the guestbook", new Callable<Boolean>() {
            public Boolean call() {
                return f.getView().findViewById(R.id.profile_guestbook_entry) != null;
            }
        });
        idle();
        TextView entry = null;
        // Keeps the last TextView whose text ends in ":)", the entry that holds a smiley.
        for (TextView t : find(f.getView().findViewById(R.id.profile_guestbook_wrapper), TextView.class)) {
            if (t.getText().toString().endsWith(":)")) entry = t;
        }
        Spanned text = (Spanned) entry.getText();
        // With messageSmileys on, the ":)" is shown as exactly one ImageSpan.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void clearingTheImageCacheEmptiesDiscAndMemoryCache() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        String url = "http://www.community.example/fotos/profil/2.jpg";
        ImageLoader loader = ImageLoader.getInstance();
        // Writes three bytes to the file the disc cache uses for this URL and puts a 4x4 bitmap in
        // the memory cache, so both caches hold an entry before they are cleared.
        File cached = loader.getDiscCache().get(url);
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[]{1, 2, 3});
        out.close();
        loader.getDiscCache().put(url, cached);
        loader.getMemoryCache().put(url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        clickPreference(openSettings(a), "clearCachePref");
        // The confirmation toast appears once the cache preference is clicked.
        assertEquals("Zwischenspeicher gel\u00f6scht.", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        assertNull(loader.getMemoryCache().get(url));
    }

    /**
     * Menu entry 12 opens the help fragment, whose texts start with the title and the push
     * section.
     */
    @Test
    public void helpExplainsPushAndLinksTheCrashAddress() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        View help = openMenuEntry(a, 12, HelpFragment.class).getView();
        assertEquals("Hilfe", a.getSupportActionBar().getTitle());
        assertTrue(texts(help).startsWith("Hilfe\nPush-Nachrichten\nDie App benachrichtigt dich per Push-Nachricht"));
        Spanned crash = (Spanned) ((TextView) help.findViewById(R.id.help_crash_text)).getText();
        URLSpan[] links = crash.getSpans(0, crash.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The crash text carries one link, a mailto URL.
        assertEquals("mailto:app@portal.example", links[0].getURL());
    }

    @Test
    public void theDebugAccountsMenuHeaderOpensTheDebugScreen() throws Exception {
        // Signing in as "tu_debug" gives a debug account, whose side menu header opens the debug
        // screen instead of the own profile.
        startSignedIn("tu_debug");
        // the next start knows the own user from the first one
        MainContainerActivity a = startApp(new Intent(app(), MainContainerActivity.class));
        ListView menu = sideMenu(a);
        // Row 0 of the side menu adapter is the header.
        menu.getAdapter().getView(0, null, menu).performClick();
        View debug = fragment(a, DebugFragment.class).getView();
        assertEquals("DEBUG", a.getSupportActionBar().getTitle());
        String text = ((TextView) debug.findViewById(R.id.debug_text1)).getText().toString();
        // The pattern needs whole numbers for both memory values, a decimal density and a push
        // token of at least one character; the text is passed as the assertion message so a
        // mismatch shows it.
        assertTrue(text, text.matches("TotalMemory: \\d+\nFreeMemory: \\d+\nScreenDensity: [\\d.]+ dpi\n\nGCM token: .+"));

        // Blinking is switched off before the test notification is sent, so FLAG_SHOW_LIGHTS must
        // be absent below.
        app().getPrefs().edit().putBoolean("blinkPushCheck", false).commit();
        debug.findViewById(R.id.debug_button1).performClick();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("TU Nachricht von Beispielnutzer", shadowOf(n).getContentTitle().toString());
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);

        debug.findViewById(R.id.debug_call_talk).performClick();
        // The talk button starts an ACTION_CALL intent for a tel: URI.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel: *#*#TALK#*#*"), call.getData());
    }
}
