/*
 * Robolectric tests of the forum screens, driven through the running activity against the
 * in-process portal store. Tests seed the store's JSON arrays under its lock (addThread, addPost),
 * open menu entries and walk topic list, thread list and posts list, waiting for rows with
 * AppTestBase helpers, then assert on rendered row texts and on stored JSON. openForum, openTopic
 * and openThread must be called in that order, as each clicks in the list the previous one left on
 * screen. Paging is checked in several lists: the row for more must load the rest once, also after
 * returning from the compose screen and after a failed load.
 */
package de.priderio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.priderio.app.activities.ImageViewActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EMeetingsFragment;
import de.priderio.app.fragments.ForumComposeFragment;
import de.priderio.app.fragments.ForumFragment;
import de.priderio.app.fragments.ForumPostsFragment;
import de.priderio.app.fragments.ForumThreadsFragment;
import de.priderio.app.fragments.RedaktionArticleFragment;
import de.priderio.app.fragments.RedaktionCommentsFragment;
import de.priderio.app.fragments.RedaktionFragment;
import de.priderio.app.models.ForumPost;
import de.priderio.app.models.ForumThread;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The forum (menu entry 4): topics, threads and posts, writing, quoting, editing, spam reports and image links;
 * the rows for more of the forum's, the eMeetings' and the comments' lists.
 */
public class ForumTest extends AppTestBase {

    /**
     * Opens topic 0 with its three threads, then a thread with four posts; postRow and postText
     * find rows by post id, not by position.
     */
    @Test
    public void browseTopicsThreadsAndPostsWithQuotesAndAuthors() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView topics = openForum(a);
        assertTrue(texts(topics.getChildAt(0)).startsWith("Allgemeines\nAlles rund um Ulm und Neu-Ulm\n"));
        // Topic rows end with the time of the last post, hence the suffix checks around " Uhr",
        // then its author and the post count.
        assertTrue(texts(topics.getChildAt(0)).endsWith(" Uhr\nLetzter Beitrag: clara\n7 Beiträge\n"));
        assertTrue(texts(topics.getChildAt(1)).endsWith(" Uhr\nLetzter Beitrag: anna\n2 Beiträge\n"));

        ListView threads = openTopic(a, 0, 3);
        // the pinned rules first, then the thread with the newest post
        assertTrue(texts(threads.getChildAt(0)).startsWith("Forenregeln\nErstellt von: clara\n1 Beiträge\n"));
        // The pinned thread shows both its pinned and its closed marker.
        assertEquals(View.VISIBLE, threads.getChildAt(0).findViewById(R.id.forum_thread_pinned).getVisibility());
        assertEquals(View.VISIBLE, threads.getChildAt(0).findViewById(R.id.forum_thread_closed).getVisibility());
        assertTrue(texts(threads.getChildAt(1)).startsWith("Beste Pizza in Ulm?\nErstellt von: ben\n4 Beiträge\n"));
        assertTrue(texts(threads.getChildAt(2)).startsWith("Fotos vom Donaufest\nErstellt von: anna\n2 Beiträge\n"));

        ListView posts = openThread(a, threads, "Beste Pizza in Ulm?", 4);
        // postTexts reads the raw stored texts, so the quote markup is still there, unlike the
        // rendered text checked below.
        assertEquals("[Wo gibt es die beste Pizza in Ulm?, Bei Luigi am Münsterplatz!, "
                + "[quote=1]Bei Luigi am Münsterplatz![/quote]\nStimmt, die ist super., Luigi hat jetzt auch sonntags offen.]", postTexts(posts).toString());
        // author block of ben's post: gender, rank, member since, his forum posts
        assertTrue(texts(postRow(posts, 4)).contains("\n♂\nAnfänger\nBei TU seit 07.2010\n3 Beiträge\nGeschrieben am: "));
        // QuoteFormatter: the quote is headed with the quoted user's name
        assertEquals("anna schrieb:\nBei Luigi am Münsterplatz!\nStimmt, die ist super.", postText(posts, 6).getText().toString());
        // With all four posts on one page the row for more stays hidden.
        assertEquals(View.GONE, posts.getChildAt(0).findViewById(R.id.forum_posts_more_button).getVisibility());
    }

    /**
     * Topic 2 gets 55 extra threads on top of its own one, 56 in all, which a first page of 50
     * cannot hold.
     */
    @Test
    public void threadsLoadMoreByFifty() throws Exception {
        for (int i = 0; i < 55; i++) {
            // Minutes are zero-padded so the times also sort as strings: i = 5 gives 10:05:00, not
            // 10:5:00.
            addThread(100 + i, 2, 4, "Thema " + i, "2020-01-01 10:" + (i < 10 ? "0" : "") + i + ":00");
        }
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        final ListView threads = openTopic(a, 1, 50);
        ForumThreadsFragment f = fragment(a, ForumThreadsFragment.class);
        // The topic's own thread comes first, then the newest seeded one.
        assertEquals("Wer geht Samstag ins Roxy?", ((ForumThread) threads.getItemAtPosition(0)).title);
        assertEquals("Thema 54", ((ForumThread) threads.getItemAtPosition(1)).title);
        assertEquals(View.VISIBLE, f.load_button.getVisibility());

        f.load_button.performClick();
        waitFor("more threads", () -> f.getListAdapter().getCount() == 56);
        assertEquals(View.GONE, f.load_button.getVisibility());
        HashSet<Integer> ids = new HashSet<Integer>();
        // 56 distinct ids show the second page added no thread twice; the oldest seeded thread
        // ends the list.
        for (int i = 0; i < 56; i++) ids.add(((ForumThread) f.getListAdapter().getItem(i)).id);
        assertEquals(56, ids.size());
        assertEquals("Thema 0", ((ForumThread) f.getListAdapter().getItem(55)).title);
    }

    @Test
    public void postsLoadOlderAndJumpToTheFirstPost() throws Exception {
        // Twenty posts in thread 5 with alternating authors 2 and 3; minutesAgo(30 - i) makes i =
        // 0 the oldest (30 minutes ago) and i = 19 the newest (11 minutes ago).
        for (int i = 0; i < 20; i++) {
            addPost(100 + i, 5, i % 2 == 0 ? 2 : 3, "Beitrag " + i, minutesAgo(30 - i));
        }
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        ListView threads = openTopic(a, 1, 1);
        final ListView posts = openThread(a, threads, "Wer geht Samstag ins Roxy?", 15);
        final ForumPostsFragment f = fragment(a, ForumPostsFragment.class);
        // the newest 15, the newest at the bottom, the button for older ones above them
        List<String> expected = new ArrayList<String>();
        for (int i = 5; i < 20; i++) expected.add("Beitrag " + i);
        assertEquals(expected, postTexts(posts));
        assertEquals(View.VISIBLE, f.load_button.getVisibility());
        // The posts list is stacked from the bottom, so the row for more is its top child.
        assertEquals(f.load_button, layout(posts).getChildAt(0).findViewById(R.id.forum_posts_more_button));

        f.load_button.performClick();
        // The thread then holds 22 posts: its own two, older than all seeded ones, and the 20
        // seeded.
        waitFor("older posts", () -> f.getListAdapter().getCount() == 22);
        for (int i = 4; i >= 0; i--) expected.add(0, "Beitrag " + i);
        expected.add(0, "Ich bin dabei!");
        expected.add(0, "Wer kommt mit? Einlass ab 22 Uhr.");
        assertEquals(expected, postTexts(posts));
        assertEquals(View.GONE, f.load_button.getVisibility());

        // Jumping to the first page shows the oldest 15 in time order, turns the list top-down and
        // moves the row for more below them.
        select(a, f, R.id.menu_jump_to_first);
        waitFor("the first posts", () -> f.getListAdapter().getCount() == 15);
        assertEquals(expected.subList(0, 15), postTexts(posts));
        assertFalse(posts.isStackFromBottom());
        layout(posts);
        assertEquals(f.load_button, posts.getChildAt(posts.getChildCount() - 1).findViewById(R.id.forum_posts_more_button));
        // Post id 10 is the thread's opening post, now at the top.
        assertEquals("Wer kommt mit? Einlass ab 22 Uhr.", postText(posts, 10).getText().toString());
    }

    /**
     * Each level is reloaded after a post was added behind the app's back; the shown list must
     * pick up the new count or post without being reopened.
     */
    @Test
    public void everyListReloadsWithTheNewPostsOfOthersAndOfflineSaysSo() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        final ListView topics = openForum(a);
        // A post into thread 3 of topic 0 raises the topic's count from 7 to 8 and changes its
        // last author.
        addPost(50, 3, 5, "Neu: Pizza Napoli am Bahnhof", minutesAgo(3));
        select(a, fragment(a, ForumFragment.class), R.id.menu_reload);
        waitFor("the new count", () -> texts(layout(topics)).contains("Letzter Beitrag: emil\n8 Beiträge"));

        final ListView threads = openTopic(a, 0, 3);
        addPost(51, 3, 4, "Die hat aber montags zu.", minutesAgo(2));
        select(a, fragment(a, ForumThreadsFragment.class), R.id.menu_reload);
        waitFor("the new thread count", () -> texts(layout(threads)).contains("Beste Pizza in Ulm?\nErstellt von: ben\n6 Beiträge"));
        // The thread row also names the author of its latest post.
        assertTrue(texts(threads).contains(" Uhr, von\ndavid\n"));

        final ListView posts = openThread(a, threads, "Beste Pizza in Ulm?", 6);
        addPost(52, 3, 2, "Dann gehen wir dienstags.", minutesAgo(1));
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_reload);
        waitFor("the new post", () -> postTexts(posts).contains("Dann gehen wir dienstags."));
        // Index 5 is the sixth and newest post, as posts are in time order.
        assertEquals("Dann gehen wir dienstags.", postTexts(posts).get(5));

        // Offline, a reload only shows a toast and keeps the six posts already shown.
        offline();
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_reload);
        assertEquals("Keine Internetverbindung.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, postTexts(posts).size());
    }

    /**
     * For posts, threads, eMeetings and article comments: open the compose screen, go back, and
     * the list must still offer a row for more that loads the rest without duplicates.
     */
    @Test
    public void listsShowTheirRowForMoreWhenShownAgain() throws Exception {
        addThreadsAndPosts();
        synchronized (portal.store) {
            for (int i = 0; i < 11; i++) {
                // Eleven comments on article 1, with minutes running from 10 to 20 so they sort by
                // time.
                portal.store.data.getJSONArray("article_comments").put(new JSONObject().put("id", 100 + i).put("articleid", 1).put("author", 2)
                        .put("date", "2020-01-01 10:" + (10 + i) + ":00").put("text", "Kommentar " + i).put("reply_to", -1));
            }
        }
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        openThread(a, openTopic(a, 1, 50), "Wer geht Samstag ins Roxy?", 15);
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_compose);
        // The expected totals are 22 posts, 51 threads in topic 2 (50 seeded plus its own one), 23
        // eMeetings and 13 comments.
        backAndLoadMore(a, ForumPostsFragment.class, 15, R.id.forum_posts_more_button, 22);
        backAndLoadMore(a, ForumThreadsFragment.class, 50, R.id.forum_posts_more_button, 51);

        waitForRows(openMenuEntry(a, 5, EMeetingsFragment.class), 20);
        select(a, fragment(a, EMeetingsFragment.class), R.id.menu_compose);
        backAndLoadMore(a, EMeetingsFragment.class, 20, R.id.emeetings_more_button, 23);

        // The item click at position 1 with id 1 opens the article the comments were seeded for.
        waitForRows(openMenuEntry(a, 6, RedaktionFragment.class), 3).performItemClick(null, 1, 1);
        fragment(a, RedaktionArticleFragment.class).getView().findViewById(R.id.article_show_comments).performClick();
        waitForRows(fragment(a, RedaktionCommentsFragment.class), 10);
        select(a, fragment(a, RedaktionCommentsFragment.class), R.id.menu_compose);
        backAndLoadMore(a, RedaktionCommentsFragment.class, 10, R.id.forum_posts_more_button, 13);
    }

    /**
     * After a jump to the first page and a trip to the compose screen, the list must again show 15
     * rows whose row for more loads all 22.
     */
    @Test
    public void postsLoadOlderWhenShownAgainAfterJumpingToTheFirst() throws Exception {
        for (int i = 0; i < 20; i++) {
            addPost(300 + i, 5, 2, "Beitrag " + i, minutesAgo(30 - i));
        }
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        openThread(a, openTopic(a, 1, 1), "Wer geht Samstag ins Roxy?", 15);
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_jump_to_first);
        // settle lets the jump's load finish before the compose screen replaces the list.
        settle();
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_compose);
        backAndLoadMore(a, ForumPostsFragment.class, 15, R.id.forum_posts_more_button, 22);
    }

    /**
     * Composing from the threads list creates a thread, so the subject field is shown here, unlike
     * for a reply.
     */
    @Test
    public void createAThread() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        openTopic(a, 0, 3);
        select(a, fragment(a, ForumThreadsFragment.class), R.id.menu_compose);
        View compose = fragment(a, ForumComposeFragment.class).getView();
        assertEquals("Neues Thema im Forum \"Allgemeines\" erstellen:", text(compose, R.id.forum_compose_header));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.forum_compose_subject).getVisibility());
        ((TextView) compose.findViewById(R.id.forum_compose_subject)).setText("Flohmarkt am Sonntag");
        send(compose, "Wer hat einen Stand?");

        final ForumThreadsFragment f = fragment(a, ForumThreadsFragment.class);
        ListView threads = waitForRows(f, 4);
        // The new thread sits right below the pinned one, as the newest.
        assertTrue(texts(threads.getChildAt(1)).startsWith("Flohmarkt am Sonntag\nErstellt von: anna\n1 Beiträge\n"));
        JSONObject thread = last("forum_threads"), post = last("forum_posts");
        // Topic id and author id are both 1; the signed-in user's id is 1, which the other
        // stored-row checks in this document rely on.
        assertEquals("1 1", thread.getInt("topicid") + " " + thread.getInt("userid"));
        // The opening post is stored on its own, linked by threadid, with the typed text.
        assertEquals(thread.getInt("id") + " 1 Wer hat einen Stand?", post.getInt("threadid") + " " + post.getInt("userid") + " " + post.getString("text"));
    }

    /**
     * A reply keeps the subject hidden and is appended at the end of the thread.
     */
    @Test
    public void writeAReply() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Beste Pizza in Ulm?", 4);
        select(a, fragment(a, ForumPostsFragment.class), R.id.menu_compose);
        View compose = fragment(a, ForumComposeFragment.class).getView();
        assertEquals("Antwort im Thread \"Beste Pizza in Ulm?\" schreiben:", text(compose, R.id.forum_compose_header));
        assertEquals(View.GONE, compose.findViewById(R.id.forum_compose_subject).getVisibility());
        send(compose, "Dann bis Freitag bei Luigi!");

        posts = waitForPost(a, "Dann bis Freitag bei Luigi!");
        assertEquals(5, postTexts(posts).size());
        assertEquals("Dann bis Freitag bei Luigi!", postTexts(posts).get(4));
        JSONObject post = last("forum_posts");
        assertEquals("3 1", post.getInt("threadid") + " " + post.getInt("userid"));
        // anna's own count in her author block follows
        assertTrue(texts(postRow(posts, post.getInt("id"))).contains("\n4 Beiträge\n"));
    }

    /**
     * Expanding a post reveals its buttons; quoting opens the compose screen prefilled with a
     * quote tag.
     */
    @Test
    public void quoteAPost() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Beste Pizza in Ulm?", 4);
        View row = postRow(posts, 4);
        row.findViewById(R.id.forum_post_expand).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.forum_post_button_wrapper).getVisibility());
        row.findViewById(R.id.forum_post_quote).performClick();

        View compose = fragment(a, ForumComposeFragment.class).getView();
        assertEquals("Antwort im Thread \"Beste Pizza in Ulm?\" schreiben:", text(compose, R.id.forum_compose_header));
        EditText text = (EditText) compose.findViewById(R.id.forum_compose_text);
        // The number in the tag is the quoted author's user id, 2 here, which the posts list later
        // renders as that user's name heading the quote.
        assertEquals("[quote=2]Wo gibt es die beste Pizza in Ulm?[/quote]", text.getText().toString());
        text.append("\nProbier mal Luigi.");
        compose.findViewById(R.id.forum_compose_button).performClick();

        posts = waitForPost(a, "[quote=2]Wo gibt es die beste Pizza in Ulm?[/quote]\nProbier mal Luigi.");
        JSONObject post = last("forum_posts");
        assertEquals(1, post.getInt("userid"));
        // The store's thread 3 then has five posts.
        assertEquals(5, stored("forum_posts", "threadid", 3).size());
        assertEquals("ben schrieb:\nWo gibt es die beste Pizza in Ulm?\nProbier mal Luigi.", postText(posts, post.getInt("id")).getText().toString());
    }

    /**
     * Post 4 belongs to another user and post 5 to the signed-in user: each row shows exactly one
     * of the edit and spam buttons.
     */
    @Test
    public void editOnlyOwnPostsAndReportOnlyOthers() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Beste Pizza in Ulm?", 4);
        View ben = postRow(posts, 4);
        View own = postRow(posts, 5);
        assertEquals(View.GONE, ben.findViewById(R.id.forum_post_edit).getVisibility());
        assertEquals(View.VISIBLE, ben.findViewById(R.id.forum_post_spam).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.forum_post_edit).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.forum_post_spam).getVisibility());

        own.findViewById(R.id.forum_post_edit).performClick();
        View compose = fragment(a, ForumComposeFragment.class).getView();
        assertEquals("Deinen Post im Thread \"Beste Pizza in Ulm?\" editieren:", text(compose, R.id.forum_compose_header));
        // not the first post of the thread, and not her thread: no subject
        assertEquals(View.GONE, compose.findViewById(R.id.forum_compose_subject).getVisibility());
        EditText text = (EditText) compose.findViewById(R.id.forum_compose_text);
        // Editing prefills the stored text of the post.
        assertEquals("Bei Luigi am Münsterplatz!", text.getText().toString());
        send(compose, "Bei Luigi am Münsterplatz! Die Calzone ist super.");

        posts = waitForPost(a, "Bei Luigi am Münsterplatz! Die Calzone ist super.");
        // An edit changes the post in place: still four posts, the edited field set, the thread
        // title left as it was.
        assertEquals(4, postTexts(posts).size());
        JSONObject post = stored("forum_posts", 5);
        assertEquals("Bei Luigi am Münsterplatz! Die Calzone ist super.", post.getString("text"));
        assertFalse(post.getString("edited").isEmpty());
        assertEquals("Beste Pizza in Ulm?", stored("forum_threads", 3).getString("title"));
    }

    /**
     * Post 7 opens thread 4, which the signed-in user started, so editing it also offers the
     * thread title.
     */
    @Test
    public void editTheTitleOfOwnThread() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Fotos vom Donaufest", 2);
        postRow(posts, 7).findViewById(R.id.forum_post_edit).performClick();
        View compose = fragment(a, ForumComposeFragment.class).getView();
        TextView subject = (TextView) compose.findViewById(R.id.forum_compose_subject);
        assertEquals(View.VISIBLE, subject.getVisibility());
        assertEquals("Fotos vom Donaufest", subject.getText().toString());
        subject.setText("Fotos vom Donaufest 2013");
        send(compose, "Meine Fotos:\n[img]http://www.portal.example/fotos/donaufest/2.jpg[/img]");

        waitForPost(a, "Meine Fotos:\n[img]http://www.portal.example/fotos/donaufest/2.jpg[/img]");
        assertEquals("Fotos vom Donaufest 2013", stored("forum_threads", 4).getString("title"));
        // The lists are opened again to see the new title where the old one was.
        openForum(a);
        final ListView threads = openTopic(a, 0, 3);
        waitFor("the new title", () -> texts(layout(threads)).contains("Fotos vom Donaufest 2013\nErstellt von: anna\n2 Beiträge\n"));
    }

    /**
     * The spam button hides itself after one report, and the store gets exactly one report for
     * post 9, from reporter 1.
     */
    @Test
    public void reportAPostAsSpam() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Beste Pizza in Ulm?", 4);
        View spam = postRow(posts, 9).findViewById(R.id.forum_post_spam);
        spam.performClick();
        assertEquals("Dieser Beitrag wurde als Spam an TU gemeldet.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spam.getVisibility());
        waitFor("the report", () -> stored("forum_spam_reports", "postid", 9).size() == 1);
        assertEquals(1, last("forum_spam_reports").getInt("reporter"));
    }

    /**
     * Links in posts are shown with a custom scheme in place of http; tapping one starts
     * ImageViewActivity, which keeps an image URL for itself and hands any other URL to a browser
     * with http restored.
     */
    @Test
    public void imageLinksOpenTheImageAndOtherLinksTheBrowser() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView posts = openThread(a, "Fotos vom Donaufest", 2);
        TextView text = postText(posts, 7);
        assertEquals("Hier meine Fotos vom Donaufest:\n\ntu://www.portal.example/fotos/donaufest/1.jpg\n", text.getText().toString());
        Intent view = click(a, text, "tu://www.portal.example/fotos/donaufest/1.jpg");
        assertEquals(ImageViewActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        assertNotNull(image.findViewById(R.id.imageview));
        // An image opens with no further activity started.
        assertNull(shadowOf(image).getNextStartedActivity());

        openForum(a);
        ListView threads = openTopic(a, 2, 1);
        posts = openThread(a, threads, "Euer Lieblingsfilm?", 2);
        text = postText(posts, 3);
        assertEquals("Ganz klar: Der Pate. Der Pate im Kinoprogramm\ntu://www.portal.example/kino/der-pate.html\n", text.getText().toString());
        view = click(a, text, "tu://www.portal.example/kino/der-pate.html");
        ImageViewActivity page = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        // A page link makes ImageViewActivity start an ACTION_VIEW for result with the http URL.
        ShadowActivity.IntentForResult browser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(815, browser.requestCode);
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals("http://www.portal.example/kino/der-pate.html", browser.intent.getDataString());
    }

    // ----------------------------------------------------------------------------------------------

    /** Goes back to the list, which shows its first rows again, and taps its row for more: the rest come, each once */
    private static void backAndLoadMore(MainContainerActivity a, Class<? extends SherlockListFragment> type, int shown, int button, int all)
            throws Exception {
        // Leaving the compose screen returns to the list, which must show its first page again.
        a.onBackPressed();
        SherlockListFragment f = fragment(a, type);
        // The row is looked up as soon as the first page is there; settle then lets pending work
        // finish before the click.
        View more = waitForRows(f, shown).findViewById(button);
        settle();
        assertNotNull("no row for more", more);
        more.performClick();
        waitForRows(f, all);
        HashSet<Long> ids = new HashSet<Long>();
        // Distinct item ids equal to the count mean no row came twice.
        for (int i = 0; i < all; i++) ids.add(f.getListAdapter().getItemId(i));
        assertEquals(all, ids.size());
    }

    private static ListView openForum(MainContainerActivity a) throws Exception {
        return waitForRows(openMenuEntry(a, 4, ForumFragment.class), 3);
    }

    private static ListView openTopic(MainContainerActivity a, int position, int threads) throws Exception {
        ListView topics = fragment(a, ForumFragment.class).getListView();
        // The click passes no view, only the position and the adapter's id for it.
        topics.performItemClick(null, position, topics.getItemIdAtPosition(position));
        return waitForRows(fragment(a, ForumThreadsFragment.class), threads);
    }

    private static ListView openThread(MainContainerActivity a, String title, int posts) throws Exception {
        openForum(a);
        // The thread is searched in topic 0, which this helper opens with its three threads.
        return openThread(a, openTopic(a, 0, 3), title, posts);
    }

    private static ListView openThread(MainContainerActivity a, ListView threads, String title, int posts) throws Exception {
        // Items are matched by title; anything that is not a ForumThread, such as a footer's null
        // item, is skipped.
        for (int i = 0; i < threads.getCount(); i++) {
            Object thread = threads.getItemAtPosition(i);
            if (thread instanceof ForumThread && ((ForumThread) thread).title.equals(title)) {
                threads.performItemClick(null, i, threads.getItemIdAtPosition(i));
                return waitForRows(fragment(a, ForumPostsFragment.class), posts);
            }
        }
        fail("no thread " + title);
        // fail throws, so this return is never reached.
        return null;
    }

    /** Waits for the posts list shown after writing, until it shows the post */
    private static ListView waitForPost(MainContainerActivity a, final String text) throws Exception {
        final ForumPostsFragment f = fragment(a, ForumPostsFragment.class);
        // The null check lets the wait start before the fragment has an adapter.
        waitFor("the post", () -> f.getListAdapter() != null && postTexts(f.getListView()).contains(text));
        return layout(f.getListView());
    }

    private static List<String> postTexts(ListView posts) {
        ListAdapter adapter = posts.getAdapter();
        List<String> texts = new ArrayList<String>();
        // A null adapter yields an empty list; items that are not posts are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ForumPost) texts.add(((ForumPost) adapter.getItem(i)).text);
        }
        return texts;
    }

    private static View postRow(ListView posts, int id) {
        // Layout first so child views exist; only rows on screen can be found, child i being
        // adapter position getFirstVisiblePosition() + i, e.g. child 0 is position 3 when the list
        // shows from position 3.
        layout(posts);
        for (int i = 0; i < posts.getChildCount(); i++) {
            Object item = posts.getItemAtPosition(posts.getFirstVisiblePosition() + i);
            if (item instanceof ForumPost && ((ForumPost) item).id == id) return posts.getChildAt(i);
        }
        fail("no row for post " + id);
        return null;
    }

    private static TextView postText(ListView posts, int id) {
        return (TextView) postRow(posts, id).findViewById(R.id.forum_post_text);
    }

    /** Clicks the link of the text as a user does; returns the intent it starts */
    private static Intent click(MainContainerActivity a, TextView text, String url) {
        // Exactly one link span is expected; its onClick starts the intent that the shadow
        // activity records.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(url, links[0].getURL());
        links[0].onClick(text);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        return intent;
    }

    private static void send(View compose, String text) {
        ((EditText) compose.findViewById(R.id.forum_compose_text)).setText(text);
        compose.findViewById(R.id.forum_compose_button).performClick();
    }

    /**
     * Each thread also gets an opening post with id + 1000, the same author and time, and its
     * title plus "?" as text: thread 105 gets post 1105.
     */
    private void addThread(int id, int topicid, int userid, String title, String created) throws Exception {
        synchronized (portal.store) {
            portal.store.data.getJSONArray("forum_threads").put(new JSONObject().put("id", id).put("topicid", topicid).put("title", title)
                    .put("userid", userid).put("created", created).put("pinned", false).put("closed", false));
        }
        addPost(id + 1000, id, userid, title + "?", created);
    }

    /** 50 more threads in "Party & Events", 20 more posts in its thread "Wer geht Samstag ins Roxy?" */
    private void addThreadsAndPosts() throws Exception {
        // Fifty threads here, so topic 2 holds 51 in all.
        for (int i = 0; i < 50; i++) {
            addThread(100 + i, 2, 4, "Thema " + i, "2020-01-01 10:" + (i < 10 ? "0" : "") + i + ":00");
        }
        for (int i = 0; i < 20; i++) {
            addPost(300 + i, 5, 2, "Beitrag " + i, minutesAgo(30 - i));
        }
    }

    /**
     * edited is stored empty as for a post never edited; an edit fills it, as
     * editOnlyOwnPostsAndReportOnlyOthers checks.
     */
    private void addPost(int id, int threadid, int userid, String text, String created) throws Exception {
        synchronized (portal.store) {
            portal.store.data.getJSONArray("forum_posts").put(new JSONObject().put("id", id).put("threadid", threadid).put("userid", userid)
                    .put("text", text).put("created", created).put("edited", ""));
        }
    }

    /**
     * For threads, posts and eMeetings, a load of more that fails and a reload after it must leave
     * exactly the first page, each row once.
     */
    @Test
    public void aReloadAfterAFailedLoadMoreShowsEachRowOnce() throws Exception {
        addThreadsAndPosts();
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        ListView threads = openTopic(a, 1, 50);
        failedMoreThenReload(a, fragment(a, ForumThreadsFragment.class), R.id.forum_posts_more_button, 50);
        openThread(a, threads, "Wer geht Samstag ins Roxy?", 15);
        failedMoreThenReload(a, fragment(a, ForumPostsFragment.class), R.id.forum_posts_more_button, 15);
        waitForRows(openMenuEntry(a, 5, EMeetingsFragment.class), 20);
        failedMoreThenReload(a, fragment(a, EMeetingsFragment.class), R.id.emeetings_more_button, 20);
    }

    /** Taps the list's row for more while the network fails, then reloads the list: it shows its rows once */
    private static void failedMoreThenReload(MainContainerActivity a, SherlockListFragment f, int button, int shown) throws Exception {
        // Earlier loads finish before the network is cut.
        settle();
        // the network fails: every request goes to a closed port
        ProxySelector portalRoutes = ProxySelector.getDefault();
        // The default selector is swapped for one whose only proxy is that port, and restored
        // right after the failing click so the reload gets through.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        layout(f.getListView()).findViewById(button).performClick();
        settle();
        ProxySelector.setDefault(portalRoutes);
        select(a, f, R.id.menu_reload);
        settle();
        HashSet<Long> ids = new HashSet<Long>();
        for (int i = 0; i < f.getListAdapter().getCount(); i++) ids.add(f.getListAdapter().getItemId(i));
        // Count and distinct ids are compared in one string so a failure shows both: "50 50"
        // passes, while "100 50" would mean each row twice.
        assertEquals(shown + " " + shown, f.getListAdapter().getCount() + " " + ids.size());
    }

    /**
     * Topic 0 has three threads, so position 3 is the row for more below them; clicking it must
     * open no thread.
     */
    @Test
    public void theThreadsRowForMoreOpensNoThreadAndAJumpToTheFirstPostTwiceKeepsOneRowForMore() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        openForum(a);
        ListView threads = openTopic(a, 0, 3);
        threads.performItemClick(threads.getChildAt(3), 3, threads.getItemIdAtPosition(3));
        assertNull(fragment(a, ForumPostsFragment.class));

        ListView posts = openThread(a, threads, "Beste Pizza in Ulm?", 4);
        ForumPostsFragment f = fragment(a, ForumPostsFragment.class);
        // Jumping to the first page twice, settling after each, must not add a second footer: the
        // single footer holds the row for more at the bottom.
        select(a, f, R.id.menu_jump_to_first);
        settle();
        select(a, f, R.id.menu_jump_to_first);
        settle();
        assertEquals(1, posts.getFooterViewsCount());
        assertEquals(f.load_button, layout(posts).getChildAt(posts.getChildCount() - 1).findViewById(R.id.forum_posts_more_button));
        assertEquals(4, postTexts(posts).size());
    }
}
