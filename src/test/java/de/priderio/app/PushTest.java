/*
 * These tests check the app's push handling against the test portal. A test first starts a
 * signed-in app and waits until a registration id sits in the preferences and in the portal's list
 * for the user. It then builds GCM-shaped RECEIVE intents with push(), broadcasts them, and runs
 * the GCMIntentService that the broadcast asked for through deliver() and run(). Last, it checks
 * the posted notifications, the local database, the portal store and the open fragments. The tests
 * share the app preferences (registration_id, appVersion, onServerExpirationTimeMs,
 * pushMessagesCheck) and the portal store. The C2DM path skips the broadcast and runs C2DMReceiver
 * directly through runC2DM().
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.activities.PreferencesActivity;
import de.priderio.app.c2dm.C2DMReceiver;
import de.priderio.app.c2dm.C2DMessaging;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.MessageFragment;
import de.priderio.app.gcm.GCMIntentService;
import de.priderio.app.models.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Push registration (GCM and the legacy C2DM classes) and the handling of received pushes.
 */
public class PushTest extends AppTestBase {

    @Test
    public void registrationAtStartIsStoredAndSentToPortal() throws Exception {
        // Passing null to waitForRegistration accepts any non-empty id, because !id.equals(null)
        // is always true.
        startSignedIn("anna");
        final String id = waitForRegistration(null);
        assertEquals(Utils.getAppVersion(app()), app().getPrefs().getInt("appVersion", 0));
        // The stored expiry minus the current time must fall in a one-minute window below
        // 604800000 ms (7 × 24 × 3600 × 1000, one week). The minute allows for the time between
        // storing the expiry and this check.
        long expiry = app().getPrefs().getLong("onServerExpirationTimeMs", 0) - System.currentTimeMillis();
        assertTrue("expires in a week", expiry > 604800000L - 60000 && expiry <= 604800000L);
        // Exactly one id for user 1 and none for user 2 shows that the registration went only to
        // the signed-in user.
        assertEquals(1, registrations(1).size());
        assertTrue(registrations(2).isEmpty());
        assertEquals(id, registrations(1).get(0));
    }

    @Test
    public void registrationRenewedOnlyWhenExpiredOrAppUpdated() throws Exception {
        int version = Utils.getAppVersion(app());
        storeToken("anna");
        // storeRegistration writes only the preferences, so the portal knows no id for user 1.
        // With the expiry an hour ahead and the current version, the start must neither change the
        // id nor register one.
        storeRegistration("old", version, System.currentTimeMillis() + 3600000);
        startAndLoadBuddies();
        assertEquals("old", app().getPrefs().getString("registration_id", ""));
        assertTrue(registrations(1).isEmpty());

        // An expiry 1 ms in the past is enough to make the next start register a new id.
        storeRegistration("old", version, System.currentTimeMillis() - 1);
        startAndLoadBuddies();
        assertNotEquals("old", waitForRegistration("old"));

        // A stored version one below the current one forces renewal even though the expiry is
        // still an hour ahead.
        storeRegistration("old", version - 1, System.currentTimeMillis() + 3600000);
        startAndLoadBuddies();
        assertNotEquals("old", waitForRegistration("old"));

        // push switched off: no registration at all
        storeRegistration("old", version, System.currentTimeMillis() - 1);
        app().getPrefs().edit().putBoolean("pushMessagesCheck", false).commit();
        startAndLoadBuddies();
        assertEquals("old", app().getPrefs().getString("registration_id", ""));
        // The portal still holds exactly the two ids from the two renewals above. The expired
        // start with push switched off added none.
        assertEquals(2, registrations(1).size());
    }

    @Test
    public void pushSwitchInSettingsDeletesAndRenewsRegistration() throws Exception {
        MainContainerActivity main = startSignedIn("anna");
        String first = waitForRegistration(null);
        PreferencesActivity settings = openSettings(main);

        // The first click switches push off. The local id is gone at once, while the portal's copy
        // disappears only later, hence the waitFor.
        clickPreference(settings, "pushMessagesCheck");
        assertFalse(app().getPrefs().getBoolean("pushMessagesCheck", true));
        assertFalse(app().getPrefs().contains("registration_id"));
        waitFor("the registration to be deleted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return registrations(1).isEmpty();
            }
        });

        // The second click switches push back on and must yield a fresh id, not the deleted one.
        clickPreference(settings, "pushMessagesCheck");
        assertTrue(app().getPrefs().getBoolean("pushMessagesCheck", true));
        String second = waitForRegistration(null);
        assertNotEquals(first, second);
        assertEquals(1, registrations(1).size());
    }

    @Test
    public void pushWhileSwitchedOffStartsNothingAndDropsRegistration() throws Exception {
        startSignedIn("anna");
        waitForRegistration(null);
        app().getPrefs().edit().putBoolean("pushMessagesCheck", false).commit();
        // The push reaches the receiver while the switch is off. No service may start, the portal
        // registration is dropped, and no notification is shown.
        app().sendOrderedBroadcast(push("2", "ben", "Hallo?", "", "6", "1"), null);
        idle();
        assertNull(shadowOf(app()).getNextStartedService());
        waitFor("the registration to be deleted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return registrations(1).isEmpty();
            }
        });
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newMessagePushShowsNotificationAndTapOpensMessage() throws Exception {
        MainContainerActivity main = startSignedIn("anna");
        // The arguments are sender 4 "david", the message text, topic "Hallo", message id 5 and
        // status "1". push() always adds newcount "3", which surfaces as n.number below.
        deliver(push("4", "david", "Hallo Anna, wie geht's?", "Hallo", "5", "1"));

        Notification n = notification();
        assertEquals("TU Nachricht von david", shadowOf(n).getContentTitle().toString());
        assertEquals("Hallo: Hallo Anna, wie geht's?", shadowOf(n).getContentText().toString());
        assertEquals("Hallo: Hallo Anna, wie geht's?", shadowOf(n).getBigText().toString());
        assertEquals(3, n.number);
        assertEquals(2, n.actions.length);
        assertEquals("Gelesen", n.actions[0].title.toString());
        assertEquals("Zum Chat", n.actions[1].title.toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        final DBHelper db = app().getDatabase(main);
        // The message row reaches the database only after a later fetch from the portal, so the
        // test polls until it exists.
        waitFor("the message from the portal", new Callable<Boolean>() {
            public Boolean call() {
                return db.getMessage(5, false, null) != null;
            }
        });
        assertEquals(4, db.getMessage(5, false, null).getSender());

        // tapping the notification opens the message
        n.contentIntent.send();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainContainerActivity.class.getName(), open.getComponent().getClassName());
        MainContainerActivity shown = startApp(open);
        MessageFragment f = fragment(shown, MessageFragment.class);
        assertNotNull("message not shown", f);
        assertTrue(texts(f.getView()).contains("Hallo Anna, wie geht's?"));
        // Opening the message must mark message 5 read at the portal, which happens
        // asynchronously.
        waitFor("the message to be read at the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(5).getBoolean("read");
            }
        });
    }

    @Test
    public void notificationActionsMarkReadAndOpenChat() throws Exception {
        startSignedIn("anna");
        deliver(push("2", "ben", "Wann treffen wir uns?", "", "6", "1"));
        Notification n = notification();

        // Action 0 ("Gelesen") removes the notification and marks message 6 read at the portal
        // without opening anything.
        n.actions[0].actionIntent.send();
        idle();
        assertTrue(notifications().isEmpty());
        waitFor("the message to be read at the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(6).getBoolean("read");
            }
        });

        // Action 1 ("Zum Chat") opens the conversation with the sender, user 2.
        n.actions[1].actionIntent.send();
        idle();
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainContainerActivity.class.getName(), chat.getComponent().getClassName());
        ConversationFragment f = fragment(startApp(chat), ConversationFragment.class);
        assertNotNull("chat not opened", f);
        assertEquals(2, f.getConversationPartner());
    }

    @Test
    public void pushesReachTheOpenChatLive() throws Exception {
        // Message 51 goes from user 1 to user 2 and starts unread. The read receipt below flips
        // it.
        addMessage(51, 1, 2, "Bis gleich!");
        final MainContainerActivity main = startSignedIn("anna");
        Bundle b = new Bundle();
        b.putInt("de.priderio.app.conversation.userid", 2);
        // The bundle's user id 2 selects ben as the partner of the opened conversation.
        main.switchFragment(ConversationFragment.class.getName(), b, 1331, true);
        final ConversationFragment chat = fragment(main, ConversationFragment.class);
        waitFor("the conversation", new Callable<Boolean>() {
            public Boolean call() {
                return chatMessage(chat, 51) != null;
            }
        });

        // new message of the chat partner: shown in the chat, read at once, no notification
        addMessage(50, 2, 1, "Bin schon unterwegs");
        // The message was added to the portal store before the push so that the open chat can load
        // it. Because the sender is the open chat's partner, it is read at once and no
        // notification appears.
        deliver(push("2", "ben", "Bin schon unterwegs", "", "50", "1"));
        waitFor("the new message in the chat", new Callable<Boolean>() {
            public Boolean call() {
                return chatMessage(chat, 50) != null;
            }
        });
        waitFor("the message to be read at the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(50).getBoolean("read");
            }
        });
        assertTrue(chat.onlineViaPush);
        assertTrue(notifications().isEmpty());

        // the partner read my message
        assertFalse(chatMessage(chat, 51).read);
        // Status "2" with message id 51 is a read receipt. Its null message and topic are left out
        // of the extras.
        deliver(push("2", "ben", null, null, "51", "2"));
        idle();
        assertTrue(chatMessage(chat, 51).read);

        // Status "3" from the partner shows the typing title. Status "4" below restores the chat
        // title.
        deliver(push("2", "ben", null, null, "0", "3"));
        assertEquals("ben schreibt...", main.getSupportActionBar().getTitle());
        deliver(push("2", "ben", null, null, "0", "4"));
        assertEquals("Chat mit ben", main.getSupportActionBar().getTitle());

        // someone else writes: notification as usual, the chat stays as it is
        int rows = chat.getAdapter().getCount();
        // A push from user 3 (clara) posts a notification. Her typing status leaves ben's title
        // alone, and the chat's row count stays as it was.
        deliver(push("3", "clara", "Danke für gestern ;)", "", "4", "1"));
        assertEquals("TU Nachricht von clara", shadowOf(notification()).getContentTitle().toString());
        deliver(push("3", "clara", null, null, "0", "3"));
        assertEquals("Chat mit ben", main.getSupportActionBar().getTitle());
        idle();
        assertEquals(rows, chat.getAdapter().getCount());
    }

    @Test
    public void c2dmRegistrationAndMessages() throws Exception {
        MainContainerActivity main = startSignedIn("anna");
        // Without a stored C2DM id, handleC2DM asks the push service for one by starting the
        // REGISTER intent checked below.
        main.handleC2DM();
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

        // the push service answers with the registration id
        runC2DM(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "c2dm-1"));
        // The REGISTRATION reply stores the id and a change time within the last minute. Then it
        // reports the id to the portal.
        assertEquals("c2dm-1", app().getPrefs().getString("C2DM_registration_id", ""));
        assertTrue(System.currentTimeMillis() - C2DMessaging.getLastRegistrationChange(app()) < 60000);
        waitFor("the registration at the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return registrations(1).contains("c2dm-1");
            }
        });
        // A second call right after the registration starts no service; the assertion message puts
        // that window at 6 hours.
        main.handleC2DM();
        assertNull("asked again within 6 hours", shadowOf(app()).getNextStartedService());

        // The same RECEIVE intent run through C2DMReceiver produces the same message notification
        // as the GCM path.
        runC2DM(push("4", "david", "Hallo Anna, wie geht's?", "", "5", "1"));
        assertEquals("TU Nachricht von david", shadowOf(notification()).getContentTitle().toString());

        runC2DM(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // An error reply leaves the stored dm_registration empty.
        assertEquals("", app().getSharedPreferences("com.google.android.c2dm", 0).getString("dm_registration", null));
    }

    // ---------------------------------------------------------------------------------------------

    /** A push as the portal sends it through GCM; null values are left out */
    private static Intent push(String userid, String username, String message, String topic, String messageid, String status) {
        // The extras array holds key/value pairs, so the loop steps by 2 and skips null values.
        // For example, push("2", "ben", null, null, "51", "2") carries five extras: userid,
        // username, messageid, newcount and status.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("de.priderio.app");
        String[] extras = {"userid", userid, "username", username, "message", message, "topic", topic, "messageid", messageid,
                "newcount", "3", "status", status};
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] != null) push.putExtra(extras[i], extras[i + 1]);
        }
        return push;
    }

    /** Broadcasts the push as GCM does; runs the service that GCMBroadcastReceiver asked for, as the system would */
    private static void deliver(Intent push) throws Exception {
        // Robolectric records the service start instead of running it, so after idle() the test
        // picks up the recorded intent. It then runs GCMIntentService with that intent itself.
        app().sendOrderedBroadcast(push, null);
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", service);
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        run(Robolectric.buildService(GCMIntentService.class, service));
    }

    private static void runC2DM(Intent intent) throws Exception {
        run(Robolectric.buildService(C2DMReceiver.class, intent));
    }

    /** Starts the IntentService and waits until its worker thread has handled the intent */
    private static void run(ServiceController<? extends Service> controller) throws Exception {
        // The service starts with start id 1. Stopping itself with that id marks the intent as
        // handled on the worker thread, and idle() then runs whatever that work posted to the main
        // looper.
        final Service service = controller.create().startCommand(0, 1).get();
        waitFor("the service", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).getStopSelfId() == 1;
            }
        });
        idle();
    }

    private static List<Notification> notifications() {
        // Every posted notification counts here, whatever its id.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** @return the message notification, once posted */
    private static Notification notification() throws Exception {
        // The test waits for any notification, then returns the one with the message id. That is
        // null if only another id was posted.
        waitFor("the notification", new Callable<Boolean>() {
            public Boolean call() {
                return !notifications().isEmpty();
            }
        });
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Constants.NOTIFICATION_MSG);
    }

    private static Message chatMessage(ConversationFragment chat, int id) {
        // This is a linear search over the chat adapter that casts each item to Message. It
        // returns null until the message has been loaded.
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            Message m = (Message) chat.getAdapter().getItem(i);
            if (m.getId() == id) return m;
        }
        return null;
    }

    private void storeRegistration(String id, int version, long expiry) {
        app().getPrefs().edit().putString("registration_id", id).putInt("appVersion", version)
                .putLong("onServerExpirationTimeMs", expiry).commit();
    }

    /** Starts the app (token stored) and waits until the buddy list is loaded */
    private void startAndLoadBuddies() throws Exception {
        // Each test start ends only once the buddy list has rows. The registration checks after a
        // call rely on the start having got that far.
        MainContainerActivity main = startApp(new Intent(app(), MainContainerActivity.class));
        final ListView l = fragment(main, BuddylistFragment.class).getListView();
        waitFor("the buddies", new Callable<Boolean>() {
            public Boolean call() {
                return l.getCount() > 0;
            }
        });
    }

    /** Waits until a registration id other than old is stored and known to the portal for anna; returns it */
    private String waitForRegistration(final String old) throws Exception {
        waitFor("the push registration", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // All three conditions must hold: the id is non-empty, differs from old, and the
                // portal has it for user 1.
                String id = app().getPrefs().getString("registration_id", "");
                return id.length() > 0 && !id.equals(old) && registrations(1).contains(id);
            }
        });
        return app().getPrefs().getString("registration_id", "");
    }

    private void addMessage(int id, int sender, int recipient, String text) throws Exception {
        // Every change to portal.store in these tests holds its lock, so this edit doesn't
        // interleave with other access to it. The message is stamped with the current time and
        // starts unread.
        synchronized (portal.store) {
            portal.store.data.getJSONArray("messages").put(new JSONObject().put("id", id).put("sender", sender)
                    .put("recipient", recipient).put("senttime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("topic", "").put("message", text).put("read", false).put("fromMobile", true));
        }
    }

    @Test
    public void aMessageOpensFromItsNotificationBeforeTheOwnUserIsLoaded() throws Exception {
        // Only the token is stored and no activity is started, so the app has not loaded its own
        // user when the push arrives.
        storeToken("anna");
        deliver(push("4", "david", "Hallo Anna, wie geht's?", "Hallo", "5", "1"));
        Notification n = notification();
        final DBHelper db = app().getDatabase(app());
        // Both the message and its sender's user row must exist, while getMyself still returns
        // null.
        waitFor("the message and its sender", () -> db.getMessage(5, false, null) != null && db.getUser(4, false) != null);
        assertNull(db.getMyself(false, null));
        n.contentIntent.send();
        MessageFragment f = fragment(startApp(shadowOf(app()).getNextStartedActivity()), MessageFragment.class);
        // The opened message shows the sender's name, taken from the stored user row.
        assertTrue(texts(f.getView()).contains("david\n"));
        assertTrue(texts(f.getView()).contains("Hallo Anna, wie geht's?"));
    }
}
