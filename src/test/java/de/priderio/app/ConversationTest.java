/*
 * Checks the chat between the signed-in user anna and her buddies against the test portal.
 * openChat picks a buddy from the BuddylistFragment, and the tests then read the
 * ConversationFragment's rows, its online bar, and the messages and typing data stored on the
 * portal. Rows are read through rowView, which asks the adapter for a fresh view, and bubbles
 * collects their message texts in order. Sends and refreshes run in the background, so every check
 * that depends on them either waits until the database's request register is empty or polls the
 * portal through another user's APICaller. The portal starts with six messages, so the next one
 * has id 7.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConversationTest extends AppTestBase {

    @Test
    public void openConversationFromBuddyList() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ConversationFragment c = openChat(a, "ben");
        assertEquals("Chat mit ben", a.getSupportActionBar().getTitle().toString());
        assertEquals(java.util.Arrays.asList("Kommst du am Samstag mit ins Kino?", "Klar, bin dabei :)", "Wann treffen wir uns?"), bubbles(c));
        // ben's online bar is expected to show the green colour.
        assertEquals(a.getResources().getColor(R.color.green_main),
                ((ColorDrawable) c.getView().findViewById(R.id.conversation_online_bar).getBackground()).getColor());
        // my own read message has its tick, ben's messages have none
        assertEquals(View.VISIBLE, rowView(c, 1).findViewById(R.id.message_read).getVisibility());
        assertEquals(View.GONE, rowView(c, 2).findViewById(R.id.message_read).getVisibility());
        // Opening the chat marks ben's message 6 as read on the portal. David's message 5 must
        // stay unread.
        assertTrue("ben's message read on the portal", message(6).getBoolean("read"));
        assertFalse("david's message untouched", message(5).getBoolean("read"));
    }

    @Test
    public void sendChatMessageTheOtherSideHas() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ConversationFragment c = openChat(a, "ben");
        EditText input = (EditText) c.getView().findViewById(R.id.write_message);
        input.setText("Bin gleich da");
        c.getView().findViewById(R.id.send_message).performClick();
        // The input is cleared, and the text appears at once as the fourth row, before the portal
        // has answered.
        assertEquals("", input.getText().toString());
        assertEquals("Bin gleich da", bubbles(c).get(3));

        // Polling from ben's own APICaller shows that the text reached the portal, not just the
        // local list.
        final APICaller ben = as("ben");
        waitFor("the message at ben's", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String body = ben.genericGET("messenger/conversation/1", params("limit", "1"));
                return body.contains("Bin gleich da");
            }
        });
        // ben's newest inbox entry, fetched with fullUser set, must name anna as sender.
        JSONObject inbox = new JSONArray(ben.genericGET("messenger", params("type", "inbox", "limit", "1", "fullUser", "true"))).getJSONObject(0);
        assertEquals("Bin gleich da", inbox.getString("message"));
        assertEquals("anna", inbox.getJSONObject("sender").getString("username"));
        // typing was announced to ben
        JSONObject typing = portal.store.data.getJSONArray("typing").getJSONObject(0);
        assertEquals(1, typing.getInt("userid"));
        assertEquals(2, typing.getInt("partner"));
        assertEquals(3, typing.getInt("status"));

        // a refresh puts the portal's copy in place of the local one
        refresh(a, c);
        assertEquals(4, c.getListAdapter().getCount());
        assertEquals(7, c.getListAdapter().getItemId(3));
    }

    @Test
    public void refreshShowsTheReply() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ConversationFragment c = openChat(a, "ben");
        as("ben").sendMessage(1, "Ich warte am Eingang");
        waitFor("ben's message on the portal", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return message(7) != null;
            }
        });
        // The reply is written straight to the portal, so without a refresh the open chat still
        // shows three rows.
        assertEquals(3, c.getListAdapter().getCount());
        refresh(a, c);
        assertEquals("Ich warte am Eingang", bubbles(c).get(3));
        // Loading the reply through the refresh also marks it read on the portal and keeps it in
        // the local database.
        assertTrue(message(7).getBoolean("read"));
        Message local = db(a).getMessage(7, false, null);
        assertNotNull("the new message is kept locally", local);
    }

    @Test
    public void emptyAndOfflineMessagesAreNotSent() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ConversationFragment c = openChat(a, "clara");
        View send = c.getView().findViewById(R.id.send_message);
        // An empty input sends nothing, so clara's chat keeps its single row.
        send.performClick();
        assertEquals(1, c.getListAdapter().getCount());

        offline();
        ((EditText) c.getView().findViewById(R.id.write_message)).setText("Hallo?");
        // While offline the toast appears, yet the message is still added locally as a second row.
        send.performClick();
        assertEquals("Keine Internetverbindung.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, c.getListAdapter().getCount());
        // Idling the main looper and sleeping give any background send time to run. The portal
        // count then staying at six means nothing went out.
        idle();
        Thread.sleep(500);
        assertEquals(6, portal.store.data.getJSONArray("messages").length());
    }

    @Test
    public void smileysInChatFollowThePreference() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ConversationFragment c = openChat(a, "ben");
        TextView text = (TextView) rowView(c, 1).findViewById(R.id.message);
        assertEquals("Klar, bin dabei :)", text.getText().toString());
        // With the preference off, the text holds no ImageSpan, whether or not it is Spanned.
        assertFalse(text.getText() instanceof Spanned && ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length > 0);

        SharedPreferences prefs = app().getPrefs();
        // commit writes synchronously. The row is then rebuilt through rowView, so the new view
        // reads the changed preference.
        prefs.edit().putBoolean(a.getString(R.string.pref_smilies), true).commit();
        text = (TextView) rowView(c, 1).findViewById(R.id.message);
        Spanned shown = (Spanned) text.getText();
        ImageSpan[] smileys = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(1, smileys.length);
        // There must be exactly one image span, covering the two characters of the smiley.
        assertEquals(":)", shown.subSequence(shown.getSpanStart(smileys[0]), shown.getSpanEnd(smileys[0])).toString());
    }

    // ----------------------------------------------------------------------------------------------

    private ConversationFragment openChat(MainContainerActivity a, String username) throws Exception {
        // Waits for at least three buddies and lays out the list so getChildAt returns row views.
        // It then clicks the profile area of the row whose user matches, and finally waits for the
        // opened chat.
        final BuddylistFragment buddies = fragment(a, BuddylistFragment.class);
        waitFor("the buddies", new Callable<Boolean>() {
            public Boolean call() {
                return buddies.getListView().getCount() >= 3;
            }
        });
        ListView l = layout(buddies.getListView());
        // The child index is used as the adapter position, which holds only while the first
        // laid-out child is position 0.
        for (int i = 0; i < l.getCount(); i++) {
            if (((User) l.getItemAtPosition(i)).getUsername().equals(username)) {
                l.getChildAt(i).findViewById(R.id.profile_wrapper).performClick();
            }
        }
        final ConversationFragment c = fragment(a, ConversationFragment.class);
        final DBHelper db = db(a);
        waitFor("the conversation", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold: no request left in the register, and at least one
                // message shown.
                return db.getRegister().isEmpty() && c.getListAdapter().getCount() > 0;
            }
        });
        return c;
    }

    private void refresh(MainContainerActivity a, ConversationFragment c) throws Exception {
        // Selects reload, then blocks until the register is empty again.
        select(a, c, R.id.menu_reload);
        final DBHelper db = db(a);
        waitFor("the refresh", new Callable<Boolean>() {
            public Boolean call() {
                return db.getRegister().isEmpty();
            }
        });
    }

    /** @return the view that the chat's adapter makes for the row */
    private static View rowView(ConversationFragment c, int position) {
        // Passing null as convertView makes the adapter build a new row every time, so a changed
        // preference or message shows without recycling an old view.
        return c.getListAdapter().getView(position, null, c.getListView());
    }

    private static List<String> bubbles(ConversationFragment c) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < c.getListAdapter().getCount(); i++) {
            texts.add(((TextView) rowView(c, i).findViewById(R.id.message)).getText().toString());
        }
        return texts;
    }

    @Test
    public void chatWithAPartnerNotStoredYet() throws Exception {
        // User 5 must be absent from the local database before the app is started with the chat
        // intent.
        assertEquals(null, db(startSignedIn("anna")).getUser(5, false));
        // "Zum Chat" of a message notification from emil, whom the app has not stored
        MainContainerActivity a = startApp(new Intent(app(), MainContainerActivity.class).putExtra("de.priderio.app.message.to_chat", true)
                .putExtra("de.priderio.app.user.id", 5));
        final ConversationFragment c = fragment(a, ConversationFragment.class);
        assertEquals(5, c.getConversationPartner());
        // The title is just "Chat" because no name is known for user 5 yet.
        assertEquals("Chat", a.getSupportActionBar().getTitle().toString());
        final int green = a.getResources().getColor(R.color.green_main);
        // Loading the partner from the portal turns the bar green and stores emil locally, which
        // the last assertion checks.
        waitFor("emil online", new Callable<Boolean>() {
            public Boolean call() {
                return ((ColorDrawable) c.getView().findViewById(R.id.conversation_online_bar).getBackground()).getColor() == green;
            }
        });
        assertEquals("emil", db(a).getUser(5, false).getUsername());
    }
}
