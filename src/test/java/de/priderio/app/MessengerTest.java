package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.MessengerAdapter;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.InboxOutboxFragment;
import de.priderio.app.fragments.MessageFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.WriteMessageFragment;
import de.priderio.app.models.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Messenger tests. Each one signs in the same user and checks the screens against what the local
 * database and the portal store hold afterwards.
 */
public class MessengerTest extends AppTestBase {

    @Test
    public void readInboxAndOutbox() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        InboxOutboxFragment f = openInbox(a);
        String inbox = texts(layout(f.getListView()));
        // Each sender must come before its text, and the rows in this order. A text checked alone
        // could also match inside another row.
        assertOrder(inbox, "ben", "Wann treffen wir uns?", "david", "Hallo", "clara", "Danke für gestern ;)", "ben", "Kino");
        // A message the portal holds between two other users must never show up in this inbox.
        assertFalse("another's message in my inbox", inbox.contains("Fotos"));
        // unread messages stand out
        ListAdapter rows = f.getListAdapter();
        // Row 0 is unread and gets the unread drawable. Row 2 is read, so its background was not
        // made from a resource, which the shadow reports as -1.
        assertEquals(R.drawable.unread_background, shadowOf(rows.getView(0, null, f.getListView()).getBackground()).getCreatedFromResId());
        assertEquals(-1, shadowOf(rows.getView(2, null, f.getListView()).getBackground()).getCreatedFromResId());

        showOutbox(f);
        // Outbox rows name the recipient after "An:" instead of showing a sender.
        assertOrder(texts(layout(f.getListView())), "An:", "ben", "Klar, bin dabei :)");
    }

    @Test
    public void openMessageMarksItRead() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // Position 0 is the newest inbox row, which is message 6 on the portal.
        final MessageFragment m = openMessage(a, openInbox(a), 0);
        assertOrder(texts(m.getView()), "ben", "Wann treffen wir uns?");
        assertEquals(View.VISIBLE, m.getView().findViewById(R.id.message_fromMobile).getVisibility());
        // The read flag reaches the portal on a background request, so this polls. The local copy
        // is checked only after that.
        waitFor("message 6 read on the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(6).getBoolean("read");
            }
        });
        assertTrue(db(a).getMessage(6, false, null).isRead());
        // Message 5 is in the same inbox and must stay unread.
        assertFalse("only the opened message is read", message(5).getBoolean("read"));
    }

    @Test
    public void replyToMessage() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        MessageFragment m = openMessage(a, openInbox(a), 0);
        View send = m.getView().findViewById(R.id.send_message);
        send.performClick();
        // An empty reply is refused without leaving the screen, so the back stack still holds
        // exactly one entry.
        assertEquals("an empty reply is not sent", 1, fragmentsOnStack(a));

        ((EditText) m.getView().findViewById(R.id.write_message)).setText("Um acht am Bahnhof");
        send.performClick();
        // The reply toast has no full stop, unlike the toast for a new message.
        assertEquals("Nachricht gesendet", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment(a, InboxOutboxFragment.class).isVisible());
        final DBHelper db = db(a);
        waitFor("the reply in the local outbox", new Callable<Boolean>() {
            public Boolean call() {
                ArrayList<Message> outbox = db.getMessages("outbox", 0, 150, true, false, null, true);
                // The reply must be the first row of the stored outbox.
                return !outbox.isEmpty() && outbox.get(0).getMessage().equals("Um acht am Bahnhof");
            }
        });
        // The portal holds six messages before the test, so the first new one gets id 7.
        JSONObject reply = message(7);
        assertEquals(1, reply.getInt("sender"));
        assertEquals(2, reply.getInt("recipient"));
        // A reply is stored with an empty topic.
        assertEquals("", reply.getString("topic"));
    }

    @Test
    public void deleteMessage() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        InboxOutboxFragment f = openInbox(a);
        MessageFragment m = openMessage(a, f, 1);
        assertTrue(texts(m.getView()).contains("david"));
        select(a, m, R.id.menu_delete_message);
        assertEquals("Nachricht gelöscht.", ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(f.isVisible());
        // The inbox had 4 rows before the deletion, so 3 are left.
        assertEquals(3, f.getListView().getCount());
        // The local copy is gone at once, before the portal has answered.
        assertNull(db(a).getMessage(5, false, null));
        waitFor("the deletion on the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The portal keeps the message and marks who deleted it, so the sender's copy
                // survives.
                return message(5).has("deleted_by");
            }
        });
        // gone from my inbox on the portal too, even after a reload; the sender still has it
        reload(a, f);
        assertFalse(texts(layout(f.getListView())).contains("david"));
        // Asked for as the signed-in user, the deleted message no longer exists.
        assertNull(api(a).genericGET("messenger/5", null));
        // Only the recipient deleted it, so the sender's outbox still lists id 5.
        assertEquals("[5]", ids(as("david").genericGET("messenger", params("type", "outbox", "limit", "150"))));
    }

    @Test
    public void fromMessageToChatAndProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        InboxOutboxFragment f = openInbox(a);
        MessageFragment m = openMessage(a, f, 2);
        m.getView().findViewById(R.id.to_conversation_button).performClick();
        // Row 2 was sent by user 3, who becomes the chat partner.
        assertEquals(3, fragment(a, ConversationFragment.class).getConversationPartner());

        // Back from the chat to the same message screen.
        a.getSupportFragmentManager().popBackStack();
        idle();
        m = fragment(a, MessageFragment.class);
        select(a, m, R.id.menu_to_profile);
        assertEquals(3, fragment(a, ProfileFragment.class).getArguments().getInt("de.priderio.app.profile.userid"));

        // an own message leads to neither
        a.getSupportFragmentManager().popBackStack(null, 1);
        idle();
        showOutbox(f);
        m = openMessage(a, f, 0);
        assertEquals(View.GONE, m.getView().findViewById(R.id.to_conversation_button).getVisibility());
        // The hidden button alone is not enough; the menu entry for the chat must be hidden too.
        assertFalse(optionsMenu(a, m).findItem(R.id.menu_to_conversation).isVisible());
    }

    @Test
    public void writeNewMessage() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        InboxOutboxFragment f = openInbox(a);
        WriteMessageFragment w = compose(a, f);
        AutoCompleteTextView to = (AutoCompleteTextView) w.getView().findViewById(R.id.messenger_touser);
        List<String> names = new ArrayList<String>();
        // The recipient field offers the names of the cached buddies.
        for (int i = 0; i < to.getAdapter().getCount(); i++) {
            names.add((String) to.getAdapter().getItem(i));
        }
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("ben", "clara", "david")));

        // Surrounding spaces and a capital letter must still find the buddy with id 2.
        fill(w, " Ben ", "Grillen", "Samstag bei mir?");
        w.getView().findViewById(R.id.messenger_sendbutton).performClick();
        // Unlike the reply's toast, this one ends with a full stop.
        assertEquals("Nachricht gesendet.", ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(f.isVisible());
        JSONObject sent = waitForStored(7);
        assertEquals(2, sent.getInt("recipient"));
        assertEquals("Grillen", sent.getString("topic"));
        assertEquals("Samstag bei mir?", sent.getString("message"));
    }

    @Test
    public void writeToNamesNotKnownLocally() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        WriteMessageFragment w = compose(a, openInbox(a));
        // a name the app has not cached is looked up on the portal
        assertNull(db(a).getUserByUsername("emil"));
        fill(w, "Emil", "", "Hallo Emil");
        w.getView().findViewById(R.id.messenger_sendbutton).performClick();
        // The name was unknown locally and still resolves to user 5 through the portal.
        assertEquals(5, waitForStored(7).getInt("recipient"));
        assertEquals("Nachricht gesendet.", ShadowToast.getTextOfLatestToast());

        w = compose(a, fragment(a, InboxOutboxFragment.class));
        // A mere prefix of a known name is not found, and neither is an unknown name.
        for (String name : new String[]{"cla", "niemand"}) {
            fill(w, name, "", "Hallo");
            // The old toast is cleared so that the wait below only ends on the toast of this
            // search.
            ShadowToast.reset();
            w.getView().findViewById(R.id.messenger_sendbutton).performClick();
            waitFor("the search for " + name, new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(name, "Empfänger nicht gefunden.", ShadowToast.getTextOfLatestToast());
        }
        fill(w, "clara", "", "");
        w.getView().findViewById(R.id.messenger_sendbutton).performClick();
        // An empty text is refused at once, with no lookup on the portal.
        assertEquals("Bitte gib einen Nachrichtentext ein.", ShadowToast.getTextOfLatestToast());

        fill(w, "clara", "", "Hallo");
        offline();
        w.getView().findViewById(R.id.messenger_sendbutton).performClick();
        // Offline, the send is refused right away with its own toast.
        assertEquals("Keine Internetverbindung. Nachricht wurde nicht gesendet.", ShadowToast.getTextOfLatestToast());
        idle();
        // Six messages at the start plus the one to user 5 make 7; none of the refused sends may
        // add one.
        assertEquals("nothing else reached the portal", 7, portal.store.data.getJSONArray("messages").length());
    }

    @Test
    public void shareTextIntoNewMessage() throws Exception {
        startSignedIn("anna");
        // The shared text is sent to a buddy by name, so the buddies must be in the local database
        // first.
        waitFor("the buddies cached", new Callable<Boolean>() {
            public Boolean call() {
                return app().getDatabase(app()).getUserByUsername("ben") != null;
            }
        });
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Schau mal: http://www.portal.example/party");
        // The manifest must route plain-text shares to this activity, as the first match.
        assertEquals(MainContainerActivity.class.getName(),
                app().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        share.setClass(app(), MainContainerActivity.class);
        MainContainerActivity a = startApp(share);
        WriteMessageFragment w = fragment(a, WriteMessageFragment.class);
        EditText text = (EditText) w.getView().findViewById(R.id.messenger_message);
        assertEquals("Schau mal: http://www.portal.example/party", text.getText().toString());
        ((TextView) w.getView().findViewById(R.id.messenger_touser)).setText("ben");
        w.getView().findViewById(R.id.messenger_sendbutton).performClick();
        // Sending a shared text ends the activity.
        assertTrue(a.isFinishing());
        assertEquals("Schau mal: http://www.portal.example/party", waitForStored(7).getString("message"));
    }

    @Test
    public void smileyKeyboardInsertsCodes() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        WriteMessageFragment w = compose(a, openInbox(a));
        ViewGroup wrapper = (ViewGroup) w.getView().findViewById(R.id.messenger_compose_wrapper);
        EditText text = (EditText) w.getView().findViewById(R.id.messenger_message);
        text.setText("Bis dann");
        text.setSelection(text.length());
        // The smiley keyboard is added as the last child of the wrapper, so its index is the old
        // child count.
        int before = wrapper.getChildCount();
        View toggle = w.getView().findViewById(R.id.smiley_keyboard);
        toggle.performClick();
        assertEquals(before + 1, wrapper.getChildCount());
        View keyboard = wrapper.getChildAt(before);
        List<ImageButton> smileys = find(keyboard, ImageButton.class);
        // One button per emoticon.
        assertEquals(Smilies.EMOTICONS.size(), smileys.size());
        smileys.get(1).performClick();
        // The button's content description is the code inserted at the cursor, which sits at the
        // end of the text.
        assertEquals("Bis dann" + smileys.get(1).getContentDescription(), text.getText().toString());
        toggle.performClick();
        // A second click removes the keyboard again.
        assertEquals(before, wrapper.getChildCount());
    }

    // ----------------------------------------------------------------------------------------------

    private InboxOutboxFragment openInbox(MainContainerActivity a) throws Exception {
        // Menu entry 3 opens the inbox. This user's inbox holds 4 messages, so 4 rows mean it has
        // loaded.
        final InboxOutboxFragment f = openMenuEntry(a, 3, InboxOutboxFragment.class);
        waitFor("the inbox", new Callable<Boolean>() {
            public Boolean call() {
                return f.getListView().getCount() == 4;
            }
        });
        return f;
    }

    private static void showOutbox(final InboxOutboxFragment f) throws Exception {
        f.getSherlockActivity().getSupportActionBar().getTabAt(1).select();
        waitFor("the outbox", new Callable<Boolean>() {
            public Boolean call() {
                // Tab 1 is the outbox. Both the type and the count must match, so that inbox rows
                // still on screen cannot pass.
                return ((MessengerAdapter) f.getListAdapter()).getType().equals("outbox") && f.getListView().getCount() == 1;
            }
        });
    }

    private MessageFragment openMessage(MainContainerActivity a, InboxOutboxFragment f, int position) {
        // The list is laid out first so that getChildAt returns the clicked row.
        ListView l = layout(f.getListView());
        l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
        return fragment(a, MessageFragment.class);
    }

    private WriteMessageFragment compose(MainContainerActivity a, InboxOutboxFragment f) {
        select(a, f, R.id.menu_compose);
        return fragment(a, WriteMessageFragment.class);
    }

    private static void fill(WriteMessageFragment w, String to, String topic, String text) {
        ((TextView) w.getView().findViewById(R.id.messenger_touser)).setText(to);
        ((TextView) w.getView().findViewById(R.id.messenger_topic)).setText(topic);
        ((TextView) w.getView().findViewById(R.id.messenger_message)).setText(text);
    }

    private void reload(MainContainerActivity a, InboxOutboxFragment f) throws Exception {
        final DBHelper db = db(a);
        select(a, f, R.id.menu_reload);
        waitFor("the reload", new Callable<Boolean>() {
            public Boolean call() {
                // The reload is done once no request waits for a reply any more.
                return db.getRegister().isEmpty();
            }
        });
    }

    private static int fragmentsOnStack(MainContainerActivity a) {
        // Pending fragment transactions are run first, so that the count is current.
        idle();
        return a.getSupportFragmentManager().getBackStackEntryCount();
    }

    private static APICaller api(MainContainerActivity a) {
        return db(a).getApi();
    }

    private JSONObject waitForStored(final int id) throws Exception {
        waitFor("message " + id + " on the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(id) != null;
            }
        });
        // Read again after the wait, because the callable's result is only a check.
        return message(id);
    }

    /**
     * Turns a JSON array of messages into its list of ids, for example "[5]".
     */
    private static String ids(String body) throws Exception {
        JSONArray messages = new JSONArray(body);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < messages.length(); i++) {
            ids.add(messages.getJSONObject(i).getInt("id"));
        }
        return ids.toString();
    }

    /**
     * Each part must occur after the end of the previous match. With "ben Kino", the parts "ben",
     * "Kino" pass, but "Kino", "ben" fail, because the search for "ben" starts after "Kino".
     */
    private static void assertOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("'" + part + "' in order in:\n" + text, found >= 0);
            at = found + part.length();
        }
    }
}
