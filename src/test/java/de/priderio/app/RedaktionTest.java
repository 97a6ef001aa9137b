/*
 * These tests cover the article section opened by menu entry 6, against the test portal's store.
 * Its list shows a short-news header row, the articles newest first, and a last row for loading
 * more. The tests cover the short-news switch, paging by ten, reloading, an article with its image
 * gallery, reading and writing comments and replies, and articles that refuse comments. The
 * helpers open the section and wait for a row count, add articles to portal.store, and build dates
 * relative to today. They do this so the expected text matches fixture dates that are relative
 * too.
 */
package de.priderio.app;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ImageGalleryFragment;
import de.priderio.app.fragments.RedaktionArticleFragment;
import de.priderio.app.fragments.RedaktionCommentsFragment;
import de.priderio.app.fragments.RedaktionComposeFragment;
import de.priderio.app.fragments.RedaktionFragment;
import de.priderio.app.models.Article;
import de.priderio.app.models.ArticleComment;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The Redaktion (menu entry 6): articles, short news, an article with its images, its comments and writing them.
 */
public class RedaktionTest extends AppTestBase {

    @Test
    public void articleListWithAndWithoutShortNews() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView articles = openRedaktion(a, 3);
        RedaktionFragment f = fragment(a, RedaktionFragment.class);
        // The list gets a layout pass so that getChildAt returns row views. Child 0 is the
        // short-news header and the articles start at child 1.
        layout(articles);
        assertEquals("[Donaufest: Die Bilder, Neue Bar am Münsterplatz, Semesterstart: Die besten Partys]", titles(articles));
        // stamp(-1, ...) formats yesterday at 10:00 in the short form that the list uses.
        assertEquals("Donaufest: Die Bilder\n" + stamp(-1, "10:00:00") + " Uhr von clara\n"
                + "Das Donaufest war ein voller Erfolg. Tausende feierten am Ufer.\n\nAm Abend spielten drei Bands auf der Hauptbühne.\n\n\n"
                + "2 Kommentare zu diesem Artikel\n", texts(articles.getChildAt(1)));
        assertTrue(texts(articles.getChildAt(3)).contains(" Uhr von tu_debug\n"));
        assertTrue(texts(articles.getChildAt(3)).endsWith("\n1 Kommentar zu diesem Artikel\n"));

        // the short news are off: only the header shows
        assertEquals("Kurznachrichten\n", texts(articles.getChildAt(0)));
        CompoundButton shortnews = (CompoundButton) f.getView().findViewById(R.id.redaktion_shortnews_switch);
        assertFalse(shortnews.isChecked());
        // Switching short news on loads them asynchronously and stores the switch in the
        // preferences.
        shortnews.performClick();
        waitFor("the short news", () -> f.shortnewsContent.getText().length() > 0);
        assertEquals("Kurznachrichten\n" + Utils.formatToDay(day(0), "yyyy-MM-dd")
                + "\n● Die Adenauerbrücke ist ab Montag gesperrt.\n\n● Der Weihnachtsmarkt öffnet am Donnerstag.\n", texts(layout(articles).getChildAt(0)));
        assertTrue(app().getPrefs().getBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH", false));

        // Switching off hides the content at once, without waiting for a load.
        shortnews.performClick();
        assertEquals("Kurznachrichten\n", texts(layout(articles).getChildAt(0)));
        assertFalse(app().getPrefs().getBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH", true));
    }

    @Test
    public void articlesLoadMoreByTen() throws Exception {
        // The twelve archive articles are dated 2020-01-10 to 2020-01-21. With the three fixture
        // articles that makes 15, so the first page of ten leaves five to load.
        for (int i = 0; i < 12; i++) {
            addArticle(100 + i, "Archiv " + i, "2020-01-" + (10 + i) + " 10:00:00");
        }
        MainContainerActivity a = startSignedIn("anna");
        openRedaktion(a, 10);
        final RedaktionFragment f = fragment(a, RedaktionFragment.class);
        assertEquals(View.VISIBLE, f.load_button.getVisibility());
        f.load_button.performClick();
        // Newest first puts "Archiv 11" (the 21st) before "Archiv 0". Once nothing is left, the
        // load button goes away.
        waitFor("more articles", () -> f.getListAdapter().getCount() == 15);
        assertEquals("[Donaufest: Die Bilder, Neue Bar am Münsterplatz, Semesterstart: Die besten Partys, Archiv 11, Archiv 10, Archiv 9, "
                + "Archiv 8, Archiv 7, Archiv 6, Archiv 5, Archiv 4, Archiv 3, Archiv 2, Archiv 1, Archiv 0]", titles(f.getListView()));
        assertEquals(View.GONE, f.load_button.getVisibility());
    }

    @Test
    public void reloadShowsNewArticlesAndShortNews() throws Exception {
        // Setting the switch before the start makes short news load with the section.
        app().getPrefs().edit().putBoolean("PREF_REDAKTION_SHORTNEWS_SWITCH", true).commit();
        MainContainerActivity a = startSignedIn("anna");
        final ListView articles = openRedaktion(a, 3);
        final RedaktionFragment f = fragment(a, RedaktionFragment.class);
        waitFor("the short news", () -> f.shortnewsContent.getText().toString().startsWith("● Die Adenauerbrücke"));
        // An article five minutes old is newer than every fixture article, so it comes first at
        // adapter index 0. The adapter has no header, unlike the ListView positions.
        addArticle(20, "Stadtlauf am Sonntag", minutesAgo(5));
        synchronized (portal.store) {
            // Short news dated tomorrow must replace the current text and date after the reload.
            portal.store.data.getJSONArray("shortnews").put(new JSONObject().put("id", 3).put("date", day(1)).put("text", "Morgen ist Stadtlauf."));
        }
        select(a, f, R.id.menu_reload);
        waitFor("the new article", () -> f.getListAdapter().getCount() == 4);
        assertEquals("Stadtlauf am Sonntag", ((Article) f.getListAdapter().getItem(0)).title);
        waitFor("the new short news", () -> f.shortnewsContent.getText().toString().equals("● Morgen ist Stadtlauf."));
        assertEquals(Utils.formatToDay(day(1), "yyyy-MM-dd"), f.shortnewsDate.getText().toString());
    }

    @Test
    public void readAnArticleAndOpenItsImages() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView articles = openRedaktion(a, 3);
        // Position 1 is the first article, because position 0 is the short-news header.
        articles.performItemClick(null, 1, articles.getItemIdAtPosition(1));
        View article = fragment(a, RedaktionArticleFragment.class).getView();
        // The article view formats the time without the short flag that the list uses.
        assertEquals("Donaufest: Die Bilder\n" + Utils.formatTimestamp(day(-1) + " 10:00:00") + " Uhr von clara\n"
                + "Das Donaufest war ein voller Erfolg. Tausende feierten am Ufer.\n\nAm Abend spielten drei Bands auf der Hauptbühne.\n\n\n"
                + "Dieser Artikel hat 2 Kommentare\nKommentare anzeigen\n", texts(article));
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_header_image_wrapper).getVisibility());

        article.findViewById(R.id.article_header_image).performClick();
        ImageGalleryFragment gallery = fragment(a, ImageGalleryFragment.class);
        // The gallery receives the article's image URLs as a string-array argument, in article
        // order.
        assertEquals(Arrays.asList("http://www.community-portal.example/fotos/redaktion/donaufest1.jpg",
                "http://www.community-portal.example/fotos/redaktion/donaufest2.jpg"),
                Arrays.asList(gallery.getArguments().getStringArray("de.priderio.app.redaktion.article.images")));
        ViewPager pager = find(gallery.getView(), ViewPager.class).get(0);
        // The pager needs a layout pass before it creates its page views; both pages then hold an
        // ImageView.
        layout(pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, find(pager, ImageView.class).size());

        // an article without pictures has no header image
        openRedaktion(a, 3).performItemClick(null, 3, 3);
        article = fragment(a, RedaktionArticleFragment.class).getView();
        assertEquals(View.GONE, article.findViewById(R.id.article_header_image_wrapper).getVisibility());
        // The article view writes "1 Kommentare", while the list writes "1 Kommentar".
        assertTrue(texts(article).endsWith("Dieser Artikel hat 1 Kommentare\nKommentare anzeigen\n"));
    }

    @Test
    public void readTheCommentsAndWriteOne() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView comments = openComments(a, 1, 2);
        // Position 1 holds anna's reply to ben; the row shows the quoted comment's author and
        // time.
        assertEquals("Finde ich auch, war ein schöner Abend.", ((ArticleComment) comments.getItemAtPosition(1)).text);
        assertTrue(texts(comments.getChildAt(1)).startsWith("anna\n"));
        assertTrue(texts(comments.getChildAt(1)).endsWith("\n♀\nGeschrieben am: " + Utils.formatTimestamp(day(-1) + " 13:00:00")
                + " Uhr\nAntwort auf ben,\nBeitrag vom " + Utils.formatTimestamp(day(-1) + " 12:00:00", true) + " Uhr:\n"
                + "Finde ich auch, war ein schöner Abend.\nOptionen\n"));
        assertFalse(texts(comments.getChildAt(2)).contains("Antwort auf"));

        select(a, fragment(a, RedaktionCommentsFragment.class), R.id.menu_compose);
        View compose = fragment(a, RedaktionComposeFragment.class).getView();
        assertEquals("Kommentar zum Artikel \"Donaufest: Die Bilder\" schreiben:", ((TextView) compose.findViewById(R.id.redaktion_compose_header)).getText().toString());
        ((EditText) compose.findViewById(R.id.redaktion_compose_text)).setText("Nächstes Jahr wieder!");
        compose.findViewById(R.id.redaktion_compose_button).performClick();

        RedaktionCommentsFragment f = fragment(a, RedaktionCommentsFragment.class);
        waitForComments(a, 3);
        assertEquals("Nächstes Jahr wieder!", ((ArticleComment) f.getListAdapter().getItem(0)).text);
        // last() takes the newest stored comment. A top-level comment by user 1 on article 1 has
        // reply_to -1.
        JSONObject comment = last("article_comments");
        assertEquals("1 1 -1", comment.getInt("articleid") + " " + comment.getInt("author") + " " + comment.getInt("reply_to"));

        // the article list counts it after a reload
        final ListView articles = openRedaktion(a, 3);
        select(a, fragment(a, RedaktionFragment.class), R.id.menu_reload);
        // The list's comment count changes only after a reload, hence the wait for "3 Kommentare".
        waitFor("the new count", () -> texts(layout(articles).getChildAt(1)).endsWith("3 Kommentare zu diesem Artikel\n"));
    }

    @Test
    public void replyToAComment() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView comments = openComments(a, 1, 2);
        View ben = comments.getChildAt(2);
        // Expanding ben's row shows its buttons, and the response button opens the compose form as
        // a reply.
        ben.findViewById(R.id.redaktion_comment_expand).performClick();
        assertEquals(View.VISIBLE, ben.findViewById(R.id.redaktion_comment_button_wrapper).getVisibility());
        ben.findViewById(R.id.redaktion_comment_response).performClick();
        View compose = fragment(a, RedaktionComposeFragment.class).getView();
        ((EditText) compose.findViewById(R.id.redaktion_compose_text)).setText("Die dritte Band war die beste.");
        compose.findViewById(R.id.redaktion_compose_button).performClick();

        // below the row for more, which the list shows again
        comments = waitForComments(a, 3);
        assertEquals("Die dritte Band war die beste.", ((ArticleComment) comments.getItemAtPosition(1)).text);
        assertTrue(texts(comments.getChildAt(1)).contains("\nAntwort auf ben,\nBeitrag vom "));
        JSONObject comment = last("article_comments");
        // The stored reply has reply_to 1 and author 1.
        assertEquals("1 1 Die dritte Band war die beste.", comment.getInt("reply_to") + " " + comment.getInt("author") + " " + comment.getString("text"));
    }

    @Test
    public void anArticleWithoutCommentsAllowedRefusesThem() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // Position 2 is the second article, which allows no comments and has none.
        openRedaktion(a, 3).performItemClick(null, 2, 2);
        View article = fragment(a, RedaktionArticleFragment.class).getView();
        assertTrue(texts(article).endsWith("Dieser Artikel hat 0 Kommentare\nKommentar schreiben\n"));
        article.findViewById(R.id.article_show_comments).performClick();
        final RedaktionCommentsFragment f = fragment(a, RedaktionCommentsFragment.class);
        // For an empty comment list, the label shows and the spinner is hidden.
        waitFor("the empty list", () -> f.getView().findViewById(R.id.list_empty_label).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.getView().findViewById(R.id.list_empty_spinner).getVisibility());

        // Both the empty label's button and the compose menu refuse with the same toast, and the
        // comments fragment stays in front.
        f.getView().findViewById(R.id.list_empty_label_button).performClick();
        assertEquals("Für diesen Artikel sind keine Kommentare erlaubt.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        select(a, f, R.id.menu_compose);
        assertEquals("Für diesen Artikel sind keine Kommentare erlaubt.", ShadowToast.getTextOfLatestToast());
        assertEquals(f, fragment(a, RedaktionCommentsFragment.class));

    }

    // ----------------------------------------------------------------------------------------------

    private static ListView openRedaktion(MainContainerActivity a, int count) throws Exception {
        // The count is the number of rows to wait for after opening menu entry 6.
        return waitForRows(openMenuEntry(a, 6, RedaktionFragment.class), count);
    }

    /** Opens the article at the position of the list and its comments */
    private static ListView openComments(MainContainerActivity a, int position, int count) throws Exception {
        ListView articles = openRedaktion(a, 3);
        articles.performItemClick(null, position, articles.getItemIdAtPosition(position));
        fragment(a, RedaktionArticleFragment.class).getView().findViewById(R.id.article_show_comments).performClick();
        return waitForComments(a, count);
    }

    private static ListView waitForComments(MainContainerActivity a, int count) throws Exception {
        return waitForRows(fragment(a, RedaktionCommentsFragment.class), count);
    }

    private static String titles(ListView articles) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < articles.getCount(); i++) {
            // Only Article items count here, so the header and load-more rows are skipped. The
            // titles are joined with ", " inside brackets.
            if (articles.getItemAtPosition(i) instanceof Article) sb.append(sb.length() > 0 ? ", " : "").append(((Article) articles.getItemAtPosition(i)).title);
        }
        return "[" + sb + "]";
    }

    private void addArticle(int id, String title, String date) throws Exception {
        synchronized (portal.store) {
            // Test articles are by author 3, allow comments and wrap the title in a paragraph as
            // their text.
            portal.store.data.getJSONArray("articles").put(new JSONObject().put("id", id).put("title", title).put("author", 3).put("date", date)
                    .put("edited", "").put("comments_allowed", "yes").put("text", "<p>" + title + "</p>"));
        }
    }

    /** @return the day so many days from today, as "yyyy-MM-dd" */
    private static String day(int days) {
        // Calendar.add rolls over months and years, so day(-1) on the first of a month gives the
        // last day of the month before. The US locale keeps the digits ASCII.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /** @return a time of that day as the article list shows it */
    private static String stamp(int days, String time) {
        // The true flag selects the short timestamp form that the article list shows.
        return Utils.formatTimestamp(day(days) + " " + time, true);
    }

    @Test
    public void aReloadAfterAFailedLoadMoreShowsTheFirstArticlesOnceWithTheirOwnPictures() throws Exception {
        for (int i = 0; i < 12; i++) {
            addArticle(100 + i, "Archiv " + i, "2020-01-" + (10 + i) + " 10:00:00");
        }
        MainContainerActivity a = startSignedIn("anna");
        final ListView articles = openRedaktion(a, 10);
        final RedaktionFragment f = fragment(a, RedaktionFragment.class);
        // The test waits until the first article's picture is loaded, so that a picture wrongly
        // reused later would show up.
        waitFor("the article's picture", () -> picture(layout(articles).getChildAt(1), R.id.article_picture) != null);
        // the network fails: every request goes to a closed port
        ProxySelector portalRoutes = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1)));
        f.load_button.performClick();
        settle();
        ProxySelector.setDefault(portalRoutes);

        // a new article without pictures comes first
        addArticle(20, "Stadtlauf am Sonntag", minutesAgo(5));
        select(a, f, R.id.menu_reload);
        settle();
        // After the failed load more, the reload shows the first page of ten once, with the new
        // article on top.
        assertEquals(10, f.getListAdapter().getCount());
        assertEquals("Stadtlauf am Sonntag", ((Article) f.getListAdapter().getItem(0)).title);
        // The row now showing the new, picture-less article must not keep the picture of the
        // article that held that row before.
        assertNull(picture(layout(articles).getChildAt(1), R.id.article_picture));
    }

    @Test
    public void theRowForMoreOpensNoArticle() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ListView articles = layout(openRedaktion(a, 3));
        // The last row is the load-more row. Clicking it opens no article, and the list fragment
        // stays resumed.
        int more = articles.getCount() - 1;
        articles.performItemClick(articles.getChildAt(more), more, articles.getItemIdAtPosition(more));
        assertNull(fragment(a, RedaktionArticleFragment.class));
        assertTrue(fragment(a, RedaktionFragment.class).isResumed());
    }
}
