/*
 * Caches the app's server data in a local SQLite database and connects UI adapters to the API
 * client. Most getters follow one pattern. When check is set, the adapter is stored in register
 * under a fresh random UUID and the matching APICaller request is sent with that UUID; when
 * localRefresh is set, or always for some getters, the cached rows are read and returned at once.
 * The matching setters take fetched lists, start an async writer from DBAsyncCalls on the shared
 * handle and, given a non-null UUID, pass the list to the registered adapter's setData and drop
 * that entry. One writable handle, opened in the constructor, serves every query and writer, and
 * the nested DBOpenHelper builds the tables and rebuilds all of them on a version change.
 */
package de.priderio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import de.priderio.app.adapter.ConversationAdapter;
import de.priderio.app.adapter.RefreshAdapter;
import de.priderio.app.adapter.RefreshCursorAdapter;
import de.priderio.app.models.Article;
import de.priderio.app.models.ArticleComment;
import de.priderio.app.models.Event;
import de.priderio.app.models.ForumPost;
import de.priderio.app.models.ForumThread;
import de.priderio.app.models.ForumTopic;
import de.priderio.app.models.Gallery;
import de.priderio.app.models.Guestbook;
import de.priderio.app.models.Location;
import de.priderio.app.models.Message;
import de.priderio.app.models.Movie;
import de.priderio.app.models.Rating;
import de.priderio.app.models.Screening;
import de.priderio.app.models.ScreeningTime;
import de.priderio.app.models.Shortnews;
import de.priderio.app.models.Status;
import de.priderio.app.models.User;
import de.priderio.app.models.UserRating;
import de.priderio.app.models.eMeeting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for database handling.
 * <p>
 * Contains functions for writing to and getting data from the database.
 */
public class DBHelper {
    /**
     * Log tag for the SQL error messages; the other log lines use their own literal tags.
     */
    private static final String TAG = "DBHelper";

    /**
     * Age filters for eMeetings, indexed by the range value getEMeetings receives. Each entry is
     * an SQL fragment appended to "gender = ? ", and index 0 adds no filter. For range 3 the
     * selection becomes "gender = ? AND meetage BETWEEN 17 AND 19". An index outside 0 to 8 makes
     * get throw IndexOutOfBoundsException.
     */
    static ArrayList<String> age = new ArrayList<String>(9);

    static {
        // The indexed add on an empty list only works because each index equals the list's current
        // size, so new entries must keep this order.
        age.add(0, "");
        age.add(1, "AND meetage <= 15");
        age.add(2, "AND meetage BETWEEN 15 AND 17");
        age.add(3, "AND meetage BETWEEN 17 AND 19");
        age.add(4, "AND meetage BETWEEN 19 AND 21");
        age.add(5, "AND meetage BETWEEN 21 AND 23");
        age.add(6, "AND meetage BETWEEN 23 AND 28");
        age.add(7, "AND meetage BETWEEN 29 AND 35");
        age.add(8, "AND meetage > 35");
    }

    /**
     * Opens the database file and runs table creation or upgrade; only makeDB uses it.
     */
    private final DBOpenHelper dbOpenHelper;
    /**
     * Table names used in statements built by concatenation; the other tables are named inline in
     * their queries and must match the DBOpenHelper definitions.
     */
    private final String TABLE_LOCATION = "locations";
    private final String TABLE_USER = "users";
    private final String TABLE_STATUS = "status";
    private final String TABLE_MESSAGES = "messages";
    private final String TABLE_MYSELF = "myself";
    private final String TABLE_OPENINGHOURS = "opening_hours";
    /**
     * Joins list values inside single columns: the tags and pictures of locations, and the guest
     * ids of events.
     */
    private final String SEPARATOR = ";";
    /**
     * Application object that supplies shared preferences for mayFetchNewData and resetApi and
     * resets the API consumer; the constructor's cast requires the application context to be a
     * TUData.
     */
    private TUData tudata;
    /**
     * Adapters waiting for an API answer, keyed by the UUID sent with the request. Each setter
     * that gets a non-null UUID looks up its adapter here, calls setData once and removes the
     * entry.
     */
    private HashMap<String, RefreshAdapter> register = new HashMap<String, RefreshAdapter>();
    /**
     * Cursor-based adapters registered by the RefreshCursorAdapter overload of generateUUID, keyed
     * the same way as register.
     */
    private HashMap<String, RefreshCursorAdapter> cursorRegister = new HashMap<String, RefreshCursorAdapter>();
    /**
     * Every query here uses this handle, and each async writer receives it, so all reads and
     * writes go through one connection.
     */
    private SQLiteDatabase db;  // valid database handle
    private APICaller api;
    /**
     * The async writer and deleter tasks are inner class instances of this object, which is why
     * every call site uses the asyncCalls.new form.
     */
    private DBAsyncCalls asyncCalls;
    private RefreshAdapter refreshAdapter = null;
    private Context ctx;
    /**
     * The API client receives this helper before makeDB has run, so db is still null while
     * APICaller's constructor executes. makeDB comes last and opens the handle synchronously.
     */
    public DBHelper(Context ctx, SharedPreferences prefs) {
        this.dbOpenHelper = new DBOpenHelper(ctx);
        tudata = (TUData) ctx.getApplicationContext();
        api = new APICaller(ctx, prefs, this);
        asyncCalls = new DBAsyncCalls();
        this.ctx = ctx;
        makeDB();
    }

    public Context getContext() {
        return ctx;
    }

    /**
     * @return HashMap of UUIDs to waiting adapters
     */
    public HashMap<String, RefreshAdapter> getRegister() {
        // Returns the live map itself, so callers can add or remove waiting adapters directly.
        return register;
    }

    /**
     * Open the writable database if it isn't open yet
     */
    private void makeDB() {
        // Only the first call opens the database; getWritableDatabase is where SQLiteOpenHelper
        // runs onCreate or onUpgrade when the file is new or its stored version differs.
        if (this.db == null) {
            this.db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * @return database handler (SQLite object)
     */
    public SQLiteDatabase getSQLite() {
        return this.db;
    }

    /**
     * Close database.
     */
    public void cleanUp() {
        // Closes the one handle that every query and async writer uses. db keeps its reference
        // afterwards, so makeDB would not open a new one.
        if (this.db != null)
            this.db.close();
    }

    /**
     * @return APICaller API object
     */
    public APICaller getApi() {
        return api;
    }

    /**
     * Reset API object if needed
     */
    public void resetApiIfNeeded() {
        // Recreates the client when none exists, or when its token or secret is the literal text
        // "undefined". Only the second case also calls getConsumer on the application object.
        if (api != null) {
        	if (api.getToken().equals("undefined") || api.getSecret().equals("undefined")) {
        		resetApi();
        		
        		if (tudata != null) {
        			tudata.getConsumer(); // reset API consumer
        		}
        	}
        } else {
            resetApi();
        }
    }

    /**
     * Reset API object
     */
    public void resetApi() {
        // Builds the client from the application's preferences, not from the preferences the
        // constructor received.
        Log.d("TUAPP", "Reseting the API...");
        api = new APICaller(ctx, tudata.getPrefs(), this);
    }

    /**
     * Read user from cursor
     *
     * @param c cursor
     * @return new User object
     */
    private User createUser(Cursor c) {
        // Builds a User from the cursor's current row, so the caller must have moved the cursor
        // onto a row. Every column except my_message is fetched with getColumnIndexOrThrow, so a
        // cursor lacking any of them throws IllegalArgumentException. Integer flags count as true
        // when nonzero.
        User user = new User(
                c.getInt(c.getColumnIndexOrThrow("userid")),
                c.getString(c.getColumnIndexOrThrow("username"))
        );
        user.setAge(c.getInt(c.getColumnIndexOrThrow("age")));
        user.setSingle(c.getInt(c.getColumnIndexOrThrow("single")));
        user.setTeammember(c.getInt(c.getColumnIndexOrThrow("teammember")) != 0);
        user.setGender(c.getString(c.getColumnIndexOrThrow("gender")));
        user.setVip(c.getInt(c.getColumnIndexOrThrow("vip")) != 0);
        // The cached online flag is used only while a network is available; offline, every user
        // reads as not online whatever the row holds.
        if (Utils.isNetworkAvailable(ctx)) {
            user.setOnline(c.getInt(c.getColumnIndexOrThrow("online")) != 0);
        } else {
            user.setOnline(false);
        }
        user.setModerator(c.getInt(c.getColumnIndexOrThrow("moderator")) != 0);
        user.setHas_birthday(c.getInt(c.getColumnIndexOrThrow("has_birthday")) != 0);
        user.setHas_profile_picture(c.getInt(c.getColumnIndexOrThrow("has_profile_picture")) != 0);
        user.setBuddy(c.getInt(c.getColumnIndexOrThrow("is_buddy")) != 0);
        user.setRegistered_since(c.getString(c.getColumnIndexOrThrow("registered_since")));
        user.setLast_profile_edit(c.getString(c.getColumnIndexOrThrow("last_profile_edit")));
        user.setLast_login(c.getString(c.getColumnIndexOrThrow("last_login")));
        user.setGuestbook_entries(c.getInt(c.getColumnIndexOrThrow("guestbook_entries")));
        user.setForum_entries(c.getInt(c.getColumnIndexOrThrow("forum_entries")));
        user.setComment_entries(c.getInt(c.getColumnIndexOrThrow("comment_entries")));
        user.setTu_points(c.getInt(c.getColumnIndexOrThrow("tu_points")));
        // A NULL description leaves the User's own default in place instead of setting null.
        if (!c.isNull(c.getColumnIndexOrThrow("self_descr")))
            user.setSelf_descr(c.getString(c.getColumnIndexOrThrow("self_descr")));
        user.setHobbies(c.getString(c.getColumnIndexOrThrow("hobbies")));
        user.setLikes(c.getString(c.getColumnIndexOrThrow("likes")));
        user.setDislikes(c.getString(c.getColumnIndexOrThrow("dislikes")));
        user.setMotto(c.getString(c.getColumnIndexOrThrow("motto")));
        // The forum post join in getForumPosts selects no my_message column; this catch lets those
        // rows load, with an empty message.
        try {
            user.setMy_message(c.getString(c.getColumnIndexOrThrow("my_message")));
        } catch (IllegalArgumentException e) {
            user.setMy_message("");
        }
        user.setFor_my_buddies(c.getString(c.getColumnIndexOrThrow("for_my_buddies")));
        user.setCommonBuddies(c.getInt(c.getColumnIndexOrThrow("common_buddies")));
        user.setIgnored(c.getInt(c.getColumnIndexOrThrow("ignored")) != 0);
        user.setDeleted(c.getInt(c.getColumnIndexOrThrow("deleted")) != 0);

        return user;
    }

    /**
     * Read message from cursor
     *
     * @param c MESSAGES cursor
     * @return new Message object
     */
    private Message createMessage(Cursor c) {
        // Reads the current messages row; read and fromMobile are stored as integers and become
        // true when nonzero.
        Message message = new Message(
                c.getInt(c.getColumnIndexOrThrow("messageid"))
        );

        message.setRecipient(c.getInt(c.getColumnIndexOrThrow("recipient")));
        message.setSender(c.getInt(c.getColumnIndexOrThrow("sender")));
        message.setSenttime(c.getString(c.getColumnIndexOrThrow("senttime")));
        message.setTopic(c.getString(c.getColumnIndexOrThrow("topic")));
        message.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
        message.setRead(c.getInt(c.getColumnIndexOrThrow("read")) != 0);
        message.setFromMobile(c.getInt(c.getColumnIndexOrThrow("fromMobile")) != 0);
        return message;
    }

    /**
     * Read location from cursor
     *
     * @param c LOCATIONS cursor
     * @return new Location object
     */
    private Location createLocation(Cursor c) {
        // Reads the current locations row. The distance is the stored column value;
        // getNearestLocations replaces it with a freshly measured one.
        Location loc = new Location();
        loc.id = c.getInt(c.getColumnIndexOrThrow("id"));
        loc.name = c.getString(c.getColumnIndexOrThrow("name"));
        loc.street = c.getString(c.getColumnIndexOrThrow("street"));
        loc.city = c.getString(c.getColumnIndexOrThrow("city"));
        loc.zip_code = c.getInt(c.getColumnIndexOrThrow("zip_code"));
        loc.distance = c.getDouble(c.getColumnIndexOrThrow("distance"));
        loc.description = c.getString(c.getColumnIndexOrThrow("description"));
        loc.phone = c.getString(c.getColumnIndexOrThrow("phone"));
        loc.fax = c.getString(c.getColumnIndexOrThrow("fax"));
        loc.url = c.getString(c.getColumnIndexOrThrow("url"));
        loc.parking = c.getString(c.getColumnIndexOrThrow("parking"));
        loc.dest_group = c.getString(c.getColumnIndexOrThrow("dest_group"));
        loc.dresscode = c.getString(c.getColumnIndexOrThrow("dresscode"));
        loc.music = c.getString(c.getColumnIndexOrThrow("music"));
        loc.location_type = c.getString(c.getColumnIndexOrThrow("location_type"));
        loc.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
        loc.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
		// Tags and pictures are stored as single strings joined with SEPARATOR and split back into
		// arrays here.
		loc.tags = Utils.stringToStringArray(c.getString(c.getColumnIndexOrThrow("tags")), SEPARATOR);
		loc.pictures = Utils.stringToStringArray(c.getString(c.getColumnIndexOrThrow("pictures")), SEPARATOR);

        // Placeholder so callers never see a null rating; the location getters replace it with the
        // cached ratings row when one exists.
        loc.rating = new Rating();

        return loc;
    }

    /**
     * Get rating via cursor
     *
     * @param c RATINGS cursor
     * @return new Rating object
     */
    private Rating createRating(Cursor c) {
        // Uses getColumnIndex, which gives -1 instead of throwing for a missing column, so the
        // cursor must come from the ratings table and sit on a row.
        Rating r = new Rating();
        r.locationid = c.getInt(c.getColumnIndex("locationid"));
        r.average_rating = c.getFloat(c.getColumnIndex("average_rating"));
        r.number_of_ratings = c.getInt(c.getColumnIndex("number_of_ratings"));
        r.stars_1 = c.getInt(c.getColumnIndex("stars_1"));
        r.stars_2 = c.getInt(c.getColumnIndex("stars_2"));
        r.stars_3 = c.getInt(c.getColumnIndex("stars_3"));
        r.stars_4 = c.getInt(c.getColumnIndex("stars_4"));
        r.stars_5 = c.getInt(c.getColumnIndex("stars_5"));
        return r;
    }

    /**
     * Reads one user_ratings row for a location's list of user ratings.
     */
    private UserRating createUserRating(Cursor c) {
        UserRating u = new UserRating();
        u.userid = c.getInt(c.getColumnIndex("userid"));
        u.locationid = c.getInt(c.getColumnIndex("locationid"));
        u.rating = c.getFloat(c.getColumnIndex("rating"));
        String comment = c.getString(c.getColumnIndex("comment"));
        // The literal text "null" and an empty string both become an empty comment; getLocation
        // and getUserRatingCursor filter out that same literal.
        if (comment.equals("null") || comment.length() <= 0) {
            u.comment = "";
        } else {
            u.comment = comment;
        }
        u.date = c.getString(c.getColumnIndex("date"));
        return u;
    }

    /**
     * Read event from cursor
     *
     * @param c EVENTS cursor
     * @return new Event object
     */
    private Event createEvent(Cursor c) {
        // Reads the current events row; when the guests column holds ids, they are resolved to
        // cached users with one more query.
        Event e = new Event(c.getInt(c.getColumnIndex("id")));
        e.title = c.getString(c.getColumnIndex("title"));
        e.location = c.getString(c.getColumnIndex("location"));
        e.description = c.getString(c.getColumnIndex("description"));
        e.date = c.getString(c.getColumnIndex("date"));
        e.subscribed = c.getInt(c.getColumnIndex("subscribed")) != 0;
        e.subscribercount = c.getInt(c.getColumnIndex("subscribercount"));

        String guests_csv = c.getString(c.getColumnIndex("guests"));
        // Guests stay unset when the column is NULL or empty. A value such as "12;7" splits into
        // {12, 7}, and getUsers returns the cached users among them in table order, not list
        // order. An id that is not an integer makes parseInt throw NumberFormatException.
        if (guests_csv != null && guests_csv.length() > 0) {
            // we need to parse the csv
            String[] ids = guests_csv.split(SEPARATOR);
            int[] int_ids = new int[ids.length];
            for (int i = 0; i < ids.length; ++i) {
                int_ids[i] = Integer.parseInt(ids[i]);
            }
            e.guests = getUsers(int_ids);
        }

        return e;
    }

    /**
     * internal is true only when the stored value is exactly 1.
     */
    private ForumTopic createForumTopic(Cursor c) {
        ForumTopic topic = new ForumTopic(
                c.getInt(c.getColumnIndex("id"))
        );
        topic.title = c.getString(c.getColumnIndex("title"));
        topic.description = c.getString(c.getColumnIndex("description"));
        topic.newestdate = c.getString(c.getColumnIndex("newestdate"));
        topic.newestuserid = c.getInt(c.getColumnIndex("newestuserid"));
        topic.newestusername = c.getString(c.getColumnIndex("newestusername"));
        topic.posts = c.getInt(c.getColumnIndex("posts"));
        topic.internal = c.getInt(c.getColumnIndex("internal")) == 1;
        return topic;
    }

    /**
     * The cursor must also carry the user columns, as the join in getForumPosts supplies, because
     * createUser reads the same row; there userid and username come from the post itself.
     */
    private ForumPost createForumPost(Cursor c) {
        ForumPost post = new ForumPost(
                c.getInt(c.getColumnIndex("id")),
                c.getInt(c.getColumnIndex("threadid")),
                c.getInt(c.getColumnIndex("topicid"))
        );
        post.text = c.getString(c.getColumnIndex("text"));
        post.userid = c.getInt(c.getColumnIndex("userid"));
        post.username = c.getString(c.getColumnIndex("username"));
        post.created = c.getString(c.getColumnIndex("created"));
        post.edited = c.getString(c.getColumnIndex("edited"));
        post.isFirstPost = c.getInt(c.getColumnIndex("isFirstPost")) == 1;
        post.user = createUser(c);
        return post;
    }

    /**
     * pinned and closed are true only when the stored value is exactly 1.
     */
    private ForumThread createForumThread(Cursor c) {
        ForumThread thread = new ForumThread(
                c.getInt(c.getColumnIndex("id")),
                c.getInt(c.getColumnIndex("topicid"))
        );
        thread.id = c.getInt(c.getColumnIndex("id"));
        thread.topicid = c.getInt(c.getColumnIndex("topicid"));
        thread.title = c.getString(c.getColumnIndex("title"));
        thread.post = c.getString(c.getColumnIndex("post"));
        thread.userid = c.getInt(c.getColumnIndex("userid"));
        thread.username = c.getString(c.getColumnIndex("username"));
        thread.created = c.getString(c.getColumnIndex("created"));
        thread.edited = c.getString(c.getColumnIndex("edited"));
        thread.newestdate = c.getString(c.getColumnIndex("newestdate"));
        thread.newestuserid = c.getInt(c.getColumnIndex("newestuserid"));
        thread.newestusername = c.getString(c.getColumnIndex("newestusername"));
        thread.posts = c.getInt(c.getColumnIndex("posts"));
        thread.pinned = c.getInt(c.getColumnIndex("pinned")) == 1;
        thread.closed = c.getInt(c.getColumnIndex("closed")) == 1;
        return thread;
    }

    /**
     * Reads the article row; getArticles adds the author's username from its join and strips the
     * image tags from text afterwards.
     */
    private Article createArticle(Cursor c) {
        Article article = new Article(
                c.getInt(c.getColumnIndex("id"))
        );
        article.title = c.getString(c.getColumnIndex("title"));
        article.text = c.getString(c.getColumnIndex("text"));
        article.date = c.getString(c.getColumnIndex("date"));
        article.edited = c.getString(c.getColumnIndex("edited"));
        article.author = c.getString(c.getColumnIndex("author"));
        article.num_comments = c.getInt(c.getColumnIndex("num_comments"));
        article.comments_allowed = c.getString(c.getColumnIndex("comments_allowed"));
        return article;
    }

    /**
     * author is a user id; getArticleComments resolves it into a User.
     */
    private ArticleComment createArticleComment(Cursor c) {
        ArticleComment comment = new ArticleComment(
                c.getInt(c.getColumnIndex("id")),
                c.getInt(c.getColumnIndex("articleid"))
        );
        comment.reply_to = c.getInt(c.getColumnIndex("reply_to"));
        comment.date = c.getString(c.getColumnIndex("date"));
        comment.text = c.getString(c.getColumnIndex("text"));
        comment.author = c.getInt(c.getColumnIndex("author"));
        return comment;
    }

    /**
     * Only date and text are read; the row id does not reach the model.
     */
    private Shortnews createShortnews(Cursor c) {
        Shortnews news = new Shortnews();
        news.date = c.getString(c.getColumnIndex("date"));
        news.text = c.getString(c.getColumnIndex("text"));
        return news;
    }

    /**
     * Reads one galleries row; pictures is an integer column here, not a list.
     */
    private Gallery createGallery(Cursor c) {
        Gallery gallery = new Gallery(
                c.getInt(c.getColumnIndex("id"))
        );
        gallery.date = c.getString(c.getColumnIndex("date"));
        gallery.title = c.getString(c.getColumnIndex("title"));
        gallery.location = c.getString(c.getColumnIndex("location"));
        gallery.pictures = c.getInt(c.getColumnIndex("pictures"));
        gallery.baseURL = c.getString(c.getColumnIndex("baseURL"));
        gallery.missing = c.getString(c.getColumnIndex("missing"));
        gallery.best = c.getInt(c.getColumnIndex("best"));

        return gallery;
    }

    /**
     * gender and meetage are integers, the same columns the eMeeting filter compares.
     */
    private eMeeting createEMeeting(Cursor c) {
        eMeeting meeting = new eMeeting(
                c.getInt(c.getColumnIndex("id"))
        );
        meeting.userid = c.getInt(c.getColumnIndex("userid"));
        meeting.username = c.getString(c.getColumnIndex("username"));
        meeting.meetage = c.getInt(c.getColumnIndex("meetage"));
        meeting.meetmsg = c.getString(c.getColumnIndex("meetmsg"));
        meeting.date = c.getString(c.getColumnIndex("date"));
        meeting.gender = c.getInt(c.getColumnIndex("gender"));

        return meeting;
    }

    /**
     * Reads one movies row; getMovie and getMovies attach its screenings.
     */
    private Movie createMovie(Cursor c) {
        Movie movie = new Movie(
                c.getInt(c.getColumnIndex("id"))
        );

        movie.title = c.getString(c.getColumnIndex("title"));
        movie.description = c.getString(c.getColumnIndex("description"));
        movie.link = c.getString(c.getColumnIndex("link"));
        movie.picture = c.getString(c.getColumnIndex("picture"));
        movie.fsk = c.getInt(c.getColumnIndex("fsk"));
        movie.week = c.getInt(c.getColumnIndex("week"));
        movie.trailerURL = c.getString(c.getColumnIndex("trailerURL"));

        return movie;
    }

    /**
     * The id column of a screenings row holds the owning movie's id. The row's own key is _id,
     * which callers read separately to find the times.
     */
    private Screening createScreening(Cursor c) {
        Screening screening = new Screening();
        screening.id = c.getLong(c.getColumnIndex("id"));
        screening.name = c.getString(c.getColumnIndex("name"));
        return screening;
    }

    /**
     * timeList holds comma-separated values, so "a,b" becomes a list of "a" and "b". It is copied
     * into an ArrayList because Arrays.asList returns a fixed-size list.
     */
    private ScreeningTime createScreeningTime(Cursor c) {
        ScreeningTime time = new ScreeningTime(c.getString(c.getColumnIndex("time")));

        String timeList = c.getString(c.getColumnIndex("timeList"));
        time.screeningURLs = new ArrayList<>(Arrays.asList(timeList.split(",")));

        return time;
    }

    /**
     * Resolves both the guestbook owner and the writer through getUser, at two extra queries per
     * entry; either stays null when that user is not cached.
     */
    private Guestbook createGuestbook(Cursor c) {
        Guestbook gb = new Guestbook(
                c.getInt(c.getColumnIndex("id"))
        );
        int userid = c.getInt(c.getColumnIndex("userid"));
        User user = getUser(userid, false);
        if (user != null) {
            gb.user = user;
        } else {
            gb.user = null;
        }
        int writerid = c.getInt(c.getColumnIndex("writer"));
        User writer = getUser(writerid, false);
        if (writer != null) {
            gb.writer = writer;
        } else {
            gb.writer = null;
        }

        gb.senttime = c.getString(c.getColumnIndex("senttime"));
        gb.entry = c.getString(c.getColumnIndex("entry"));
        String answer = c.getString(c.getColumnIndex("answer"));
        // A NULL answer leaves the Guestbook's own default untouched.
        if (answer != null) {
            gb.answer = answer;
        }
        return gb;
    }

    /**
     * Read status from cursor
     *
     * @param c STATUS cursor
     * @return new Status object
     */
    private Status createStatus(Cursor c) {
        // Reads one status row; every column uses getColumnIndexOrThrow, so a cursor missing one
        // throws.
        Status status = new Status(
                c.getInt(c.getColumnIndexOrThrow("statusid")),
                c.getInt(c.getColumnIndexOrThrow("userid"))
        );
        status.setSenttime(c.getString(c.getColumnIndexOrThrow("senttime")));
        status.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
        status.setCommentCount(c.getInt(c.getColumnIndexOrThrow("commentCount")));
        return status;
    }

    /**
     * Works like the RefreshAdapter overload below, but stores the adapter in cursorRegister.
     */
    private String generateUUID(RefreshCursorAdapter adapter) {
        String uuid = null;
        if (adapter != null) {
            uuid = UUID.randomUUID().toString();
            cursorRegister.put(uuid, adapter);
        }
        return uuid;
    }

    /**
     * A random UUID per request keeps two pending requests for the same adapter apart. A null
     * adapter gives a null UUID and registers nothing; callers still pass that null to the API,
     * and the setters skip delivery when the UUID is null, so the fetched data is only cached.
     */
    private String generateUUID(RefreshAdapter adapter) {
        String uuid = null;
        if (adapter != null) {
            uuid = UUID.randomUUID().toString();
            register.put(uuid, adapter);
        }
        return uuid;
    }

    /**
     * Determines if a certain amount of time has passed.
     *
     * @param type Name of context-specific type of time in preferences
     * @return true if refresh necessary
     */
    public boolean mayFetchNewData(String type) {
        // Rate-limits API fetches per type with two preference keys: type holds the timeout in
        // milliseconds, 60000 by default, and type + "_VALUE" the time of the last allowed fetch.
        // With a timeout of 60000 and a stamp of 1,000,000, a call at 1,030,000 gets false because
        // 1,000,000 >= 970,000. A call at 1,070,000 gets true and moves the stamp to 1,070,000.
        Date date = new Date();
        long now = date.getTime();
        long savedValue = tudata.getPrefs().getLong(type + "_VALUE", -1);
        long prefValue = tudata.getPrefs().getLong(type, 60000);
        Log.d("TUAPP", "Previously saved MAY_FETCH_NEW_DATA value: " + savedValue + ". Now: " + now + ". Timeout: " + prefValue + ". Diff: " +
                (savedValue - (now - prefValue)));
        // -1 means no fetch has been recorded yet, so the first call for a type gets true.
        if (savedValue != -1 && savedValue >= now - prefValue) {
            Log.d("TUAPP", "Fetching from API: NO (" + type + ")");
            return false;
        } else {
            // The stamp is written before any fetch happens, so a call right afterwards gets false
            // even if that fetch fails; commit writes synchronously.
            SharedPreferences.Editor edit = tudata.getPrefs().edit();
            edit.putLong(type + "_VALUE", now);
            edit.commit();
            Log.d("TUAPP", "Fetching from API: YES. (" + type + ")");
            return true;
        }
    }

/// user stuff

    /**
     * Gets a specific row count of a database table
     *
     * @param table table name
     * @return row count
     */
    public long getRowCount(String table) {
        // Counts all rows of the named table through DatabaseUtils; the name must be an existing
        // table.
        return DatabaseUtils.queryNumEntries(db, table);
    }

    /**
     * Delete buddies, messages and myself from DB
     */
    public void logoutUser() {
        // Removes the cached messages and the stored own id but keeps cached users, resetting only
        // their buddy flag and buddy-only text. The four statements run one by one, not in a
        // transaction.
        db.execSQL("DELETE FROM " + TABLE_MESSAGES);
        db.execSQL("DELETE FROM " + TABLE_MYSELF);
        db.execSQL("UPDATE " + TABLE_USER + " SET is_buddy = 0");
        db.execSQL("UPDATE " + TABLE_USER + " SET for_my_buddies = ''");
    }

    /**
     * Get myself
     *
     * @return User myself
     */
    public User getMyself(boolean check, RefreshAdapter adapter) {
        // Returns the cached user whose id is in the myself table, or null when that table is
        // empty or the user row is missing. With check set, a request for user 0, which the call
        // marks as myself, goes out, but the returned object is still the cached one.
        Cursor c = null;
        User myself = null;

        if (check) {
            String uuid = generateUUID(adapter);
            api.getUser(0, uuid);  // (user == myself)
        }

        try {
            // The limit of "1" reads only the first row; setMyself keeps at most one anyway.
            c = db.query(true, TABLE_MYSELF, new String[]{"userid"}, null, null, null, null, null, "1");
            c.moveToFirst();

            int numRows = c.getCount();
            if (numRows > 0) {
                int userid = c.getInt(0);
                myself = getUser(userid, false);
                c.moveToNext();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return myself;
    }

    /**
     * Set myself user
     *
     * @param userid user id
     */
    public void setMyself(int userid) {
        // Keeps the myself table at one row. With a row present, the delete and insert run in one
        // transaction so no reader sees the table empty; otherwise the id is inserted directly.
        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            values.put("userid", userid);
            c = db.query(true, TABLE_MYSELF, new String[]{"userid"}, null, null, null, null, null, null);
            c.moveToFirst();
            int numRows = c.getCount();
            if (numRows > 0) {
                db.beginTransaction();
                db.delete(TABLE_MYSELF, null, null);
                db.insert(TABLE_MYSELF, null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                db.insert(TABLE_MYSELF, null, values);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Get all usernames
     *
     * @return ArrayList of all usernames
     */
    public ArrayList<String> getAllUsernames() {
        // Distinct names of all cached users, in no set order; an empty list when nothing is
        // cached or the query fails.
        Cursor c = null;
        ArrayList<String> all_users = new ArrayList<String>();

        try {
            c = db.query(true, TABLE_USER, new String[]{"username"}, null, null, null, null, null, null);

            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    all_users.add(c.getString(0));
                    c.moveToNext();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return all_users;
    }

    /**
     * Get user choosing from DB by username
     *
     * @return User with specified username
     */
    public User getUserByUsername(String username) {
        // Only the stored name is lowercased, so the caller must pass the name in lowercase:
        // "anna" finds a row stored as "Anna", but "Anna" finds nothing. Returns the first match
        // or null.
        Cursor c = null;
        User user = null;

        try {
            c = db.query(true, TABLE_USER, null, "LOWER(username) = ?", new String[]{username}, null, null, null, null);

            c.moveToFirst();

            if (c.getCount() > 0) {
                user = createUser(c);
                c.moveToNext();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    /**
     * Reads the cached user only, with no adapter to notify.
     */
    public User getUser(int id, boolean check) {
        return getUser(id, check, null);
    }


    /**
     * Same lookup, with the basic API request when check is set.
     */
    public User getUser(int id, boolean check, RefreshAdapter adapter) {
        return getUser(id, check, adapter, false);
    }

    /**
     * Get user choosing from DB
     *
     * @param id user id
     * @return User with specified id
     */

    public User getUser(int id, boolean check, RefreshAdapter adapter, boolean withProfile) {
        // The cached row is returned at once, so with check set the result shows the state before
        // the API answer; withProfile picks the profile request over the basic one.
        Cursor c = null;
        User user = null;

        if (check){
            //fetching from API and enqueue queues
            String uuid = generateUUID(adapter);
            if (withProfile) {
                api.getProfile(id, uuid);
            } else {
                api.getUser(id, uuid);
            }
        }

        try {
            // The int id is turned into a string because selection arguments are strings.
            c = db.query(true, TABLE_USER, null, "userid = ?", new String[]{"" + id}, null, null, null, null);

            c.moveToFirst();

            if (c.getCount() > 0) {
                user = createUser(c);
                c.moveToNext();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    /**
     * Get several users by ids from DB
     *
     * @param ids ids of users to get
     * @return ArrayList of all users with the specified ids
     */
    public ArrayList<User> getUsers(int[] ids) {
        // Returns the cached users whose ids are listed, in table order; unknown ids are skipped.
        // The ints are joined into the IN list, so {3, 5} gives "userid IN (3,5)"; a null array
        // leaves the list empty, which matches no rows.
        Cursor c = null;
        String ids_imploded = "";
        if (ids != null) {
            ids_imploded = Utils.implode(ids, ","); // convert the array to a string, as the sqlite statement only accepts plain arrays in
            // the cursor
        }
        ArrayList<User> all_users = new ArrayList<User>();

        try {
            // The read runs inside a transaction, which endTransaction in finally closes on every
            // path.
            db.beginTransaction();
            c = db.query(true, TABLE_USER, null, "userid IN (" + ids_imploded + ")", null, null, null, null, null);

            c.moveToFirst();

            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); ++i) {
                    all_users.add(createUser(c));
                    c.moveToNext();
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return all_users;
    }

    /**
     * Inserts or updates a single user into the database.
     *
     * @param user                 User
     * @param refreshAdapterClient null or uuid to update requesting adapter
     * @param withProfile          whether or not to include profile attributes
     */
    public void setUser(User user, String refreshAdapterClient, boolean withProfile) {
        // Inserts or updates by userid: a lookup decides between update and insert, so this method
        // keeps one row per userid. Boolean values are stored as SQLite integers 1 or 0.
        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            values.put("userid", user.getId());
            values.put("username", user.getUsername());
            values.put("age", user.getAge());
            values.put("single", user.isSingle());
            values.put("teammember", user.isTeammember());
            values.put("gender", user.getGender());
            values.put("vip", user.isVip());
            values.put("ignored", user.isIgnored());
            values.put("online", user.getOnline());
            values.put("moderator", user.isModerator());
            values.put("has_birthday", user.isHas_birthday());
            values.put("has_profile_picture", user.isHas_profile_picture());
            values.put("deleted", user.isDeleted());

            // Profile fields are written only with withProfile, and app_last_profile_fetch then
            // records the write time for getLastProfileFetch. Otherwise the four counters get -1,
            // which marks a row written without profile data, also when a basic save updates a row
            // that held profile data before.
            if (withProfile) {
                values.put("registered_since", user.getRegistered_since());
                values.put("last_profile_edit", user.getLast_profile_edit());
                values.put("last_login", user.getLast_login());
                values.put("guestbook_entries", user.getGuestbook_entries());
                values.put("forum_entries", user.getForum_entries());
                values.put("comment_entries", user.getComment_entries());
                values.put("tu_points", user.getTu_points());
                values.put("self_descr", user.getSelf_descr());
                values.put("hobbies", user.getHobbies());
                values.put("likes", user.getLikes());
                values.put("dislikes", user.getDislikes());
                values.put("motto", user.getMotto());
                values.put("my_message", user.getMy_message());
                values.put("for_my_buddies", user.getFor_my_buddies());
                values.put("app_last_profile_fetch", System.currentTimeMillis());
            } else {
                // we have to set some of the fields to -1 to distinguish it from the false default value (false == 0 == default value when
                // using the empty constructor)
                values.put("guestbook_entries", -1);
                values.put("forum_entries", -1);
                values.put("comment_entries", -1);
                values.put("tu_points", -1);
            }

            // The existence check binds the id as a parameter; the update then selects the same
            // row by id.
            c = db.query(true, TABLE_USER, new String[]{"userid"}, "userid = ?", new String[]{"" + user.getId()}, null, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0) {
                // update
                db.update(TABLE_USER, values, "userid = " + user.getId(), null);
            } else {
                // insert
                db.insert(TABLE_USER, null, values);
            }
            c.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Runs even when the write failed, so a waiting adapter still gets the user, as a
            // one-element list of type "user", and its entry is removed.
            if (refreshAdapterClient != null) {
                ArrayList<User> tmp = new ArrayList<>();
                tmp.add(user);
                register.get(refreshAdapterClient).setData(tmp, "user");
                register.remove(refreshAdapterClient);
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Get user profile from DB
     *
     * @param userid user id
     * @return User with profile and specified id
     */
    public User getProfile(int userid, boolean check, RefreshAdapter adapter) {
        // The same cached read as getUser; with check set, the API is asked for the full profile.
        Cursor c = null;
        User user = null;

        if (check) {
            //fetching from API and enqueue queues
            String uuid = generateUUID(adapter);
            api.getProfile(userid, uuid);
        }

        try {
            c = db.query(true, TABLE_USER, null, "userid = ?", new String[]{"" + userid}, null, null, null, null);

            c.moveToFirst();

            if (c.getCount() > 0) {
                user = createUser(c);
                c.moveToNext();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return user;
    }

    /**
     * Returns the stored time of the last profile write, or 0 when the user is not cached.
     */
    public long getLastProfileFetch(int userid) {
        Cursor c = null;
        long time = 0;
        try {
            c = db.query(
                    true, // distinct
                    TABLE_USER, // table
                    new String[]{"app_last_profile_fetch"}, // columns to select
                    "userid = ?", // selection
                    new String[]{"" + userid}, // selectionArgs
                    null, // groupBy
                    null, // having
                    null, // orderBy
                    null // limit
            );
            c.moveToFirst();
            int numRows = c.getCount();
            if (numRows > 0) {
                time = c.getLong(0);
                c.moveToNext();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return time;
    }

    /**
     * Request profile visits from the API
     *
     * @param userid userid of user to get visits for
     */
    public void getProfileVisits(int userid, boolean check, RefreshAdapter adapter) {
        // Sends the request whatever check is; nothing is read or cached locally, and the visits
        // arrive through setProfileVisits.
        String uuid = generateUUID(adapter);
        api.getProfileVisits(userid, uuid);
    }

    /**
     * Update profile visits
     *
     * @param visits Arraylist
     */
    public void setProfileVisits(ArrayList<User> visits, String uuid) {
        // Visits are only handed to the waiting adapter under type "visits", never stored.
        if (uuid != null) {
            register.get(uuid).setData(visits, "visits");
            register.remove(uuid);
        }
    }

    /**
     * Searches for a user by its username
     *
     * @param query    query string
     * @param check    whether to refresh from api
     * @param adapter  adapter to refresh
     */
    public void searchUser(String query, boolean check, RefreshAdapter adapter) {
        // Nothing is searched locally; with check false this does nothing.
        if (check) {
            String uuid = generateUUID(adapter);
            api.searchUser(query, uuid);
        }
    }

    /**
     * Inserts or updates an ArrayList of found Users into the database.
     *
     * @param users         User ArrayList
     * @param uuid or null if no adapter is waiting for the search result
     */
    public void setSearchUser(ArrayList<User> users, String uuid) {
        // With a UUID, each found user is first saved synchronously with basic fields, then the
        // list goes to the adapter; with a null UUID the results are neither stored nor delivered.
        if (uuid != null) {
            for (User u : users) {
                setUser(u, null, false);  // don't try to update the register before giving back the data
            }
            register.get(uuid).setData(users, "searchUser");
            register.remove(uuid);
        }
    }

    /**
     * Get buddy list out of the database. If check is set, a new one gets requested from the server.
     *
     * @return ArrayList of all the buddies from the DB
     */
    public ArrayList<User> getBuddies(boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // The local list holds every cached user with is_buddy = 1 and is built only with
        // localRefresh; otherwise an empty list comes back and the API answer is the only data.
        Cursor c = null;
        ArrayList<User> buddies = new ArrayList<User>();

        if (check) {
            String uuid = generateUUID(adapter);
            api.getBuddyList(0, true, false, uuid);
        }

        if (localRefresh) {
            try {
                // The read runs inside a transaction that endTransaction in finally closes on
                // every path.
                db.beginTransaction();
                // check if we have buddies
                c = db.query(true, TABLE_USER, null, "is_buddy = ?", new String[]{"1"}, null, null, null, null);

                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        buddies.add(createUser(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return buddies;
    }

    /**
     * Inserts or updates an ArrayList of buddies into the database.
     *
     * @param buddies       User ArrayList
     * @param uuid or null if no adapter is waiting for that buddylist
     */
    public void setBuddies(ArrayList<User> buddies, String uuid) {
        // A null list only logs an error; no adapter is notified and its register entry stays.
        if (buddies != null) {
            // The write is started here and not awaited, while the adapter receives the list right
            // away, so a local getBuddies read just afterwards can still return the earlier rows.
            asyncCalls.new AsyncWriterUser(db, false, true).execute(buddies.toArray(new User[0]));

            if (uuid != null) {
                register.get(uuid).setData(buddies, "buddies");
                register.remove(uuid);
            }
        } else {
            // saving the requested buddy list failed
            Log.e("TUAPP", "Buddies are null!!! Oh noes!");
        }
    }

    /**
     * Inserts or updates an ArrayList of Users into the database.
     *
     * @param users Array of Users
     * @param uuid or null if no adapter is waiting for that user list
     */
    public void setUsersAsync(ArrayList<User> users, boolean withProfile, String uuid) {
        // Starts the write without waiting and notifies the adapter at once under type "user", as
        // setBuddies does.
        asyncCalls.new AsyncWriterUser(db, withProfile).execute(users.toArray(new User[0]));
        if (uuid != null) {
            register.get(uuid).setData(users, "user");
            register.remove(uuid);
        }
    }

    /**
     * Reads one user's statuses newest first, paged by the limit string: offset 20 and limit 10
     * give "20,10", the 21st to 30th newest.
     */
    public ArrayList<Status> getUserStatus(User user, int offset, int limit, boolean check, RefreshAdapter adapter) {
        Cursor c = null;
        ArrayList<Status> result = new ArrayList<Status>();

        if (check) {
            String uuid = generateUUID(adapter);
            api.getStatus(user.getId(), offset, limit, uuid);
        }

        try {
            // "offset,limit" is SQLite's LIMIT offset, count form.
            c = db.query(true, TABLE_STATUS, new String[]{"statusid", "userid", "senttime", "status",
                            "commentCount"}, "userid = ?", new String[]{"" + user.getId()}, null, null,
                    "statusid DESC", "" + offset + "," + limit);

            int numRows = c.getCount();
            c.moveToFirst();
            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    result.add(createStatus(c));
                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Get status entries from DB, grouped by user
     */
    public ArrayList<Status> getStatus(boolean check, int offset, int limit, RefreshAdapter adapter) {
        // userid 0 is passed through to the API request.
        return getStatus(0, check, offset, limit, adapter);
    }

    /**
     * The local query ignores userid, offset and limit, which only shape the API request; it
     * groups by userid, so one status row comes back per user.
     */
    public ArrayList<Status> getStatus(int userid, boolean check, int offset, int limit, RefreshAdapter adapter) {
        Cursor c = null;
        ArrayList<Status> all_status = new ArrayList<Status>();

        if (check) {
            String uuid = generateUUID(adapter);
            api.getStatus(userid, offset, limit, uuid);
        }

        try {
            c = db.query(true, TABLE_STATUS, null, null, null, "userid", null, "statusid DESC", null);

            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    all_status.add(createStatus(c));
                    c.moveToNext();
                }
            }
            c.close();

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return all_status;
    }

    /**
     * Save status in DB
     *
     * @param statuses ArrayList(Status)
     */
    public void setStatus(ArrayList<Status> statuses, String uuid) {
        // Starts the write without waiting; the adapter gets the list at once under type
        // "statuses".
        asyncCalls.new AsyncWriterStatus(db).execute(statuses.toArray(new Status[0]));
        if (uuid != null) {
            register.get(uuid).setData(statuses, "statuses");
            register.remove(uuid);
        }
    }

    /**
     * The local flag changes at once, without waiting for the API; for a user with no cached row
     * the update matches nothing.
     */
    public void setAsBuddy(int userid, boolean check, RefreshAdapter adapter) {
        if (check) {
            String uuid = generateUUID(adapter);
            api.setAsBuddy(userid, uuid);
        }
        db.execSQL("UPDATE " + TABLE_USER + " SET is_buddy = 1 WHERE userid = ? ", new String[]{"" + userid});
    }

    /**
     * Mirrors setAsBuddy, clearing the flag locally right away.
     */
    public void deleteBuddy(int userid, boolean check, RefreshAdapter adapter) {
        if (check) {
            String uuid = generateUUID(adapter);
            api.deleteBuddy(userid, uuid);
        }
        db.execSQL("UPDATE " + TABLE_USER + " SET is_buddy = 0 WHERE userid = ? ", new String[]{"" + userid});
    }

    /**
     * Check if user is already buddy
     *
     * @param userid ID of buddy
     * @return boolean isBuddy
     */
    public boolean isBuddy(int userid) {
        // False when the user is not cached or the flag is 0.
        Cursor c = db.query(TABLE_USER, new String[]{"is_buddy"}, "userid = ?", new String[]{"" + userid}, null, null, null);
        c.moveToFirst();
        int is_buddy = 0;

        if (c.getCount() > 0) {
            is_buddy = c.getInt(0);
        }

        c.close();
        return is_buddy == 1;
    }

    public void setOwnStatus(String status) {
        getMyself(false, null);
    }

/// messages stuff

    /**
     * Get messages from DB
     *
     * @param type (in|outbox)
     */

    public ArrayList<Message> getMessages(String type, int offset, int limit, boolean fullUser, boolean check, RefreshAdapter adapter,
                                          boolean localRefresh) {
        // Reads one page of the own inbox or outbox from the cache. An empty list comes back when
        // no own user is stored, when localRefresh is false, or when type is neither "inbox" nor
        // "outbox"; with check set, the API request goes out in each of these cases.
        Cursor c = null;
        ArrayList<Message> result = new ArrayList<>();


        if (check) {
            String uuid = generateUUID(adapter);
            api.getMessages(type, offset, limit, fullUser, false, uuid);
        }
        // check is false here, so the adapter is not registered a second time.
        User myself = getMyself(false, adapter);
        if (myself != null) {
            int userid = myself.getId();

            if (localRefresh) {
                try {
                    // Inbox matches rows addressed to the own id, outbox rows sent by it; both
                    // come newest first, paged as "offset,limit".
                    if (type.equals("inbox")) {
                        c = db.query(true, TABLE_MESSAGES, null, "recipient = ?", new String[]{"" + userid}, null, null, "messageid DESC",
                                offset + "," + limit);
                    } else if (type.equals("outbox")) {
                        c = db.query(true, TABLE_MESSAGES, null, "sender = ?", new String[]{"" + userid}, null, null, "messageid DESC",
                                offset + "," + limit);
                    } else { // Failsave
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                        return result;
                    }

                    int numRows = c.getCount();
                    c.moveToFirst();

                    if (numRows > 0) {
                        for (int i = 0; i < numRows; ++i) {
                            result.add(createMessage(c));
                            c.moveToNext();
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get a single message from DB
     *
     */
    public Message getMessage(int messageid, boolean check, RefreshAdapter adapter) {
        // The limit of one means the loop sets result at most once; null when the message is not
        // cached.
        Cursor c = null;

        Message result = null;
        if (check) {
            String uuid = generateUUID(adapter);
            Log.d("TUAPP", "fetching single message from API: " + messageid);
            api.getMessage(messageid, true, uuid);
        }

        try {
            c = db.query(true, TABLE_MESSAGES, null, "messageid = ?", new String[]{"" + messageid}, null, null, null, "1");

            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    result = createMessage(c);
                    c.moveToNext();
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;

    }

    /**
     * Looks up the own user and hands it with the type to the background deleter; the user is null
     * when none is stored.
     */
    public void cleanMessages(String type) {
        Log.d("DB", "Cleaning " + type);
        User myself = getMyself(false, null);

        asyncCalls.new AsyncDeleterMessages(db, type).execute(myself);
    }

    /**
     * Insert response from getMessages update cache
     *
     * @param messages ArrayList(Message)
     * @param type     type of request
     */
    public void setMessages(ArrayList<Message> messages, String type, String uuid) {
        setMessages(messages, type, uuid, false);
    }

    /**
     * Only a list of two or more messages with a type that does not contain "conversation" clears
     * the cache first, so a single message arriving by push never triggers the clean. A null type
     * stores nothing but still notifies the adapter. afterPush picks the writer variant that also
     * receives the context.
     */
    public void setMessages(ArrayList<Message> messages, String type, String uuid, boolean afterPush) {
        // Use AsyncDeleterMessages only for Inbox/Outbox! As it sometimes is called with just one new message via Push
        if (type != null && !type.contains("conversation") && !messages.isEmpty() && messages.size() > 1) {
            // The clean task is started before the writer below.
            cleanMessages(type);
        }

        if (type != null) {
            if (afterPush) {
                asyncCalls.new AsyncWriterMessages(db, ctx).execute(messages.toArray(new Message[0]));
            } else {
                asyncCalls.new AsyncWriterMessages(db).execute(messages.toArray(new Message[0]));
            }
        }
        if (uuid != null) {
            // A ConversationAdapter gets the list reversed in place; the writer already holds its
            // own array from toArray, so the write is not affected.
            if (register.get(uuid) instanceof ConversationAdapter)
                Collections.reverse(messages);
            register.get(uuid).setData(messages, type);
            register.remove(uuid);
            Log.d("TUAPP", "setMessages: adapter updated, uuid removed");
        }

    }

    /**
     * Insert a single message into DB
     */
    public void setMessage(Message message) {
        // Starts the write of one message without waiting.
        asyncCalls.new AsyncWriterMessages(db).execute(message);
    }

    /**
     * Get conversation from DB
     *
     * @return ArrayList(Message)
     */

    public ArrayList<Message> getConversationMessages(User user, boolean markAllAsRead, boolean check, RefreshAdapter adapter) {
        // Defaults to 20 messages from the API plus a local read.
        return getConversationMessages(user, markAllAsRead, 20, check, adapter, true);
    }

    /**
     * The local read has no limit: every cached message between this user and the own user, in
     * either direction, oldest first. numOfMessages and markAllAsRead only reach the API request.
     * The own user must be stored when localRefresh is set, since its id goes into the query.
     */
    public ArrayList<Message> getConversationMessages(User user, boolean markAllAsRead, int numOfMessages, boolean check,
                                                      RefreshAdapter adapter, boolean localRefresh) {
        Cursor c = null;
        ArrayList<Message> result = new ArrayList<>();
        User myself = getMyself(false, null);

        if (check) {
            String uuid = generateUUID(adapter);
            api.getConversation(user.getId(), 0, numOfMessages, false, markAllAsRead, uuid);
        }

        if (localRefresh) {
            try {
                c = db.query(true, TABLE_MESSAGES, null,
                        "(sender = ? AND recipient = ?) OR (sender = ? AND recipient = ?)",
                        new String[]{"" + user.getId(), "" + myself.getId(), "" + myself.getId(), "" + user.getId()}, null, null, "messageid ASC", null);

                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        result.add(createMessage(c));
                        c.moveToNext();
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        Log.d("TUAPP", "Conversation: Returning " + result.size() + " local messages.");
        return result;
    }

    /**
     * Marks message with the given message id as read by changing the message's read attribute.
     *
     * @param messageId id of the message to mark as read
     * @return true on success, false otherwise
     */
    public boolean markMessageRead(int messageId, boolean check, RefreshAdapter adapter) {
        // Marks the cached row read whatever the API answers; true only when exactly one row
        // changed, the most possible because messageid is unique in the messages table.
        int result = 0;

        if (check) {
            String uuid = generateUUID(adapter);
            api.markMessageRead(messageId, uuid);
        }

        try {
            ContentValues values = new ContentValues();
            values.put("messageid", messageId);
            values.put("read", 1);
            result = db.update(TABLE_MESSAGES, values, "messageid = ?", new String[]{"" + messageId});
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result == 1;
    }

    /**
     * Delete a message from a conversation
     *
     * @param messageid of Message object to delete
     * @param check     connect to api
     * @param adapter   RefreshAdapter
     * @return true on success
     */
    public boolean deleteMessage(long messageid, boolean check, RefreshAdapter adapter) {

        // The local row is deleted before the API is asked; the result only tells whether a cached
        // row existed.
        Log.d("TUAPP", "Deleting message " + messageid);
        int res = db.delete(TABLE_MESSAGES, "messageid = ?", new String[]{"" + messageid});
        if (check) {
            String uuid = generateUUID(adapter);
            api.deleteMessage(messageid, uuid);
        }

        return (res > 0);

    }


/// locations stuff

    /**
     * Get locations within the given radius from the DB, optionally requesting them from the API.
     *
     * @param my_location Current location
     * @param radius      radius of points to get location of
     */
    public ArrayList<Location> getNearestLocations(android.location.Location my_location, int radius, boolean check, RefreshAdapter adapter,
                                                   boolean localRefresh) {
        // Asks the API for locations around the point. With localRefresh, every cached location is
        // then measured against my_location in metres, and those closer than radius are kept with
        // their rating and user ratings. With radius 5000, a location 3200 m away is kept and
        // carries distance 3200.0; one 5000 m away is dropped.
        if (check) {
            api.getNearestLocations(my_location.getLatitude(), my_location.getLongitude(), radius, generateUUID(adapter));
        }

        Cursor c = null;
        ArrayList<Location> result = new ArrayList<Location>();

        if (localRefresh) {
            try {
                c = db.query(true, TABLE_LOCATION, null, null, null, null, null, null, null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        Location loc = createLocation(c);
                        // The row is already read into loc, so the cursor can advance before the
                        // distance work.
                        c.moveToNext();

                        // calculate difference from my location
                        android.location.Location db_loc = new android.location.Location("network");
                        db_loc.setLatitude(loc.latitude);
                        db_loc.setLongitude(loc.longitude);
                        float distance = my_location.distanceTo(db_loc);
                        // Only the returned object gets the measured distance; the stored column
                        // keeps its value.
                        loc.distance = distance;

                        if (distance < radius) {
                            // Each kept location costs two extra queries, one for its ratings row
                            // and one for its user ratings; unlike getLocation, user ratings whose
                            // comment is "null" are included.
                            Cursor c2 = db.query(true, "ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null, null);
                            c2.moveToFirst();
                            if (c2.getCount() > 0) {
                                loc.rating = createRating(c2);
                            } else {
                                loc.rating = new Rating(); // create object to avoid null object
                            }
                            c2.close();

                            Cursor c3 = db.query(true, "user_ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null,
                                    null);
                            int numUserRatings = c3.getCount();
                            c3.moveToFirst();
                            loc.rating.user_ratings = new ArrayList<>();
                            for (int j = 0; j < numUserRatings; ++j) {
                                loc.rating.user_ratings.add(createUserRating(c3));
                                c3.moveToNext();
                            }
                            c3.close();


                            result.add(loc);
                        }
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return result;

    }

    /**
     * Send search method request to API
     *
     * @param term        the piece of text to query for
     * @param check       whether to contact the API
     */

    public ArrayList<Location> searchLocation(String term, boolean check, RefreshAdapter refreshFrag) {
        // Without a position, latitude, longitude and radius are all sent as 0.
        return searchLocation(term, 0, 0, 0, check, refreshFrag);
    }

    /**
     * Get search requiring location too
     *
     * @param term the piece of text to query for
     */
    public ArrayList<Location> searchLocation(String term, double latitude, double longitude, int radius, boolean check, RefreshAdapter
            refreshFrag) {
        // The local match is a substring test on the name or the joined tags, so "bar" matches a
        // tag string "cocktailbar;club". SQLite's LIKE ignores case for ASCII letters, and a % or
        // _ in the term acts as a wildcard. Ratings are not loaded here, so each result keeps the
        // empty placeholder rating.
        if (check){
            String uuid = generateUUID(refreshFrag);
            api.searchLocation(term, latitude, longitude, radius, uuid);
        }
        // also search in local DB while searching API
        Cursor c = null;

        ArrayList<Location> result = new ArrayList<Location>();

        try {
            c = db.query(true, TABLE_LOCATION, null, "name LIKE ? OR tags LIKE ?", new String[]{"%" + term + "%", "%" + term + "%"},
                    null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    result.add(createLocation(c));
                    c.moveToNext();
                }
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    public void setLocations(ArrayList<Location> locations, String type, String uuid) {
        // Starts the write without waiting; the adapter gets the list under the given type at
        // once.
        asyncCalls.new AsyncWriterLocation(db).execute(locations.toArray(new Location[0]));
        if (uuid != null) {
            register.get(uuid).setData(locations, type);
            register.remove(uuid);
            Log.d("TUAPP", "DBHelper: setLocations: adapter updated, uuid removed");
        }
    }

    /**
     * Gets user rating cursor for list display
     *
     * @return cursor
     */
    public Cursor getUserRatingCursor(long locationid) {
        // _id is aliased from userid because cursor-backed list adapters need that column. Rows
        // whose comment is the literal "null" are left out, newest first. The caller owns the
        // cursor and must close it.
        return db.rawQuery("SELECT *, userid AS _id FROM user_ratings WHERE locationid = ? AND comment != 'null' ORDER BY date DESC",
                new String[]{"" + locationid});
    }

    /**
     * Update rating of a location
     */
    public void setRating(Rating rating, Context ctx, String type, String uuid) {
        // Starts the rating write without waiting; no adapter is notified.
        asyncCalls.new AsyncWriterRating(db).execute(rating);
    }

    public int getNumberOfLocalLocations() {
        // Counts cached locations; 0 when the query returns no row.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM locations", null);
        int res = 0;
        if (c.moveToFirst()) {
            res = c.getInt(0);
        }
        c.close();

        return res;
    }

    /**
     * Get all locations currently in the database from the server.
     */
    public ArrayList<Location> getAllLocations(boolean check, RefreshAdapter adapter) {
        // Returns all cached locations whether or not check is set.
        if (check) {
            String uuid = generateUUID(adapter);
            api.getAllLocations(uuid);
        }
        return getAllLocations(null);
    }

    /**
     * Get specific locations in the database.
     *
     * @param ids ids of locations to get, or null for all
     * @return ArrayList of all locations with the specified ids
     */
    public ArrayList<Location> getAllLocations(int[] ids) {
        // A null ids array returns all cached locations, otherwise only those listed, so {4, 9}
        // gives "id IN (4,9)". Each result gets its ratings row, or an empty Rating, plus all its
        // user ratings.
        Cursor c = null;
        ArrayList<Location> result = new ArrayList<Location>();
        String ids_imploded = "";
        if (ids != null) {
            ids_imploded = Utils.implode(ids, ","); // convert the array to a string, as the sqlite statement only accepts plain arrays in the cursor
        }
        try {
            if (ids != null) {
                c = db.query(true, TABLE_LOCATION, null, "id IN (" + ids_imploded + ")", null, null, null, null, null);
            } else {
                c = db.query(true, TABLE_LOCATION, null, null, null, null, null, null, null);
            }
            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                for (int i = 0; i < numRows; ++i) {
                    Location loc = createLocation(c);
                    c.moveToNext();

                    Cursor c2 = db.query(true, "ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null, null);
                    c2.moveToFirst();
                    if (c2.getCount() > 0) {
                        loc.rating = createRating(c2);
                    } else {
                        loc.rating = new Rating();
                    }
                    c2.close();

                    Cursor c3 = db.query(true, "user_ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null, null);
                    int numUserRatings = c3.getCount();
                    c3.moveToFirst();
                    loc.rating.user_ratings = new ArrayList<>();
                    for (int j = 0; j < numUserRatings; ++j) {
                        loc.rating.user_ratings.add(createUserRating(c3));
                        c3.moveToNext();
                    }
                    c3.close();

                    result.add(loc);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /**
     * The API receives type as given, while the local match compares Utils.capitalize(type) with
     * location_type.
     */
    public ArrayList<Location> getTypedLocations(String type, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        if (check) {
            String uuid = generateUUID(adapter);
            api.getTypedLocations(type, uuid);
        }

        Cursor c = null;
        ArrayList<Location> result = new ArrayList<Location>();
        if (localRefresh) {
            try {
                c = db.query(true, TABLE_LOCATION, null, "location_type = ?", new String[]{Utils.capitalize(type)}, null, null, null, null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        Location loc = createLocation(c);
                        c.moveToNext();

                        Cursor c2 = db.query(true, "ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null, null);
                        c2.moveToFirst();
                        if (c2.getCount() > 0) {
                            loc.rating = createRating(c2);
                        } else {
                            loc.rating = new Rating();
                        }
                        c2.close();

                        Cursor c3 = db.query(true, "user_ratings", null, "locationid = ?", new String[]{"" + loc.id}, null, null, null, null);
                        int numUserRatings = c3.getCount();
                        c3.moveToFirst();
                        loc.rating.user_ratings = new ArrayList<>();
                        for (int j = 0; j < numUserRatings; ++j) {
                            loc.rating.user_ratings.add(createUserRating(c3));
                            c3.moveToNext();
                        }
                        c3.close();

                        result.add(loc);
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Get a location by ID
     *
     * @param id id of the location
     * @return the location object
     */
    public Location getLocation(int id) {
        return getLocation(id, -1, -1);
    }

    /**
     * Get a location with its user ratings paginated
     *
     * @param ur_offset user rating offset
     * @param ur_limit  user rating limit
     */
    public Location getLocation(int id, int ur_offset, int ur_limit) {
        // Returns null when the location is not cached. User ratings with the literal comment
        // "null" are left out, and they are paged only when both ur_offset and ur_limit are above
        // -1: 0 and 5 give "0,5" and the first five, while -1 returns all of them.
        Cursor c = null;
        Location loc = null;

        try {
            db.beginTransaction();

            c = db.query(true, TABLE_LOCATION, null, "id = ?", new String[]{"" + id}, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                loc = createLocation(c);

                Cursor c2 = db.query(true, "ratings", null, "locationid = ?", new String[]{"" + id}, null, null, null, null);
                c2.moveToFirst();
                if (c2.getCount() > 0) {
                    loc.rating = createRating(c2);
                } else {
                    loc.rating = new Rating();
                }
                c2.close();

                String limit = null;
                if (ur_offset > -1 && ur_limit > -1) {
                    limit = ur_offset + "," + ur_limit;
                }

                Cursor c3 = db.query(true, "user_ratings", null, "locationid = ? AND comment != 'null'", new String[]{"" + id}, null, null,
                        null, limit);
                int numUserRatings = c3.getCount();
                c3.moveToFirst();
                loc.rating.user_ratings = new ArrayList<>();
                for (int i = 0; i < numUserRatings; ++i) {
                    loc.rating.user_ratings.add(createUserRating(c3));
                    c3.moveToNext();
                }
                c3.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            c.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return loc;
    }

    /**
     * The table's columns are id, day, open1, close1, open2, close2, so positions 2 to 5 are the
     * four times. NULL ones are skipped, so a day with one open span gives two strings and a day
     * with no row gives none.
     */
    public ArrayList<String> getOpeningHours(int locationid, String day) {
        Cursor c = null;
        ArrayList<String> result = new ArrayList<String>();

        try {
            c = db.query(true, TABLE_OPENINGHOURS, null, "id = ? AND day = ?", new String[]{"" + locationid, day}, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();

            // Java assertions run only when enabled, so this check usually has no effect;
            // UNIQUE(id, day) already allows at most one row.
            assert (numRows == 1) : "Found more than one unique id/day combination";

            if (numRows > 0) {
                for (int i = 2; i < 6; ++i) {
                    if (c.getString(i) != null)
                        result.add(c.getString(i));
                }
            }
            c.close();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /// party stuff

    /**
     * Get upcoming events stored in database
     */
    public ArrayList<Event> getEvents(int offset, int limit, boolean guests, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // Pages upcoming events from the cache: rows whose date string is no earlier than two
        // hours before SQLite's current UTC time, soonest first. At 20:00 UTC the bound is 18:00
        // that day, so an event at 18:30 is kept and one at 17:59 is dropped. String order equals
        // time order only for dates stored as "YYYY-MM-DD HH:MM:SS".
        Cursor c = null;
        ArrayList<Event> events = new ArrayList<Event>();

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getPartyTips(guests, offset, limit, uuid);
        }

        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "events", null, "date >= datetime('now', '-2 hour')", null, null, null, "date ASC, id ASC",
                        offset + "," + limit);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        events.add(createEvent(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return events;
    }

    /**
     * Update or insert events from an API query.
     */
    public void setEvents(ArrayList<Event> events, String type, String uuid) {
        // Starts the write without waiting; the writer also receives this helper. The adapter is
        // notified at once.
        asyncCalls.new AsyncWriterEvents(db, this).execute(events.toArray(new Event[0]));
        if (uuid != null) {
            register.get(uuid).setData(events, type);
            register.remove(uuid);
            Log.d("TUAPP", "setEvents: adapter updated, uuid removed");
        }
    }

    /**
     * Returns a single event from the local database.
     */
    public Event getEvent(int eventid) {
        // Null when the event is not cached; createEvent resolves its guests.
        Cursor c = null;
        Event event = null;

        try {
            db.beginTransaction();
            c = db.query(true, "events", null, "id = ?", new String[]{"" + eventid}, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows > 0) {
                event = createEvent(c);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return event;
    }

    /**
     * Update participation status of current user in an event locally and send signal to API.
     *
     * @param eventid  id of the event
     * @param attend   flag to indicate whether the user attends or not
     * @param check    flag to indicate whether to contact API or not
     * @return -1 on failure
     */
    public int attendEvent(int eventid, boolean attend, boolean check) {
        // The API calls carry no UUID, so no adapter hears back. Returns the number of local rows
        // changed: 1 for a cached event, 0 when it is not cached, -1 when the update throws
        // SQLException.
        if (check) {
            if (attend) {
                api.attendEvent(eventid, null);
            } else {
                api.unattendEvent(eventid, null);
            }
        }

        int res = -1;

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put("subscribed", (attend ? 1 : 0));
            res = db.update("events", values, "id = ? ", new String[]{"" + eventid});

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        return res;
    }

    //// after the party

    /**
     * Get guestbook entries (and users) from database
     *
     * @param userid      id of user to view guestbook entries of
     * @param offset      offset
     * @param limit       number of entries to get
     * @param fullUser    get full users
     * @param check       check if newer data exists
     * @param adapter      associated adapter
     * @param localRefresh whether to refresh locally or not
     */
    public ArrayList<Guestbook> getGuestbook(int userid, int offset, int limit, boolean fullUser, boolean check, RefreshAdapter adapter,
                                             boolean localRefresh) {
        // Reads a user's cached guestbook entries in table order. A limit of 0 or below means no
        // LIMIT; offset 10 with limit 5 gives "10,5".
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getGuestbook(userid, offset, limit, fullUser, uuid);
        }

        ArrayList<Guestbook> guestbooks = new ArrayList<Guestbook>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "guestbooks", null, "userid = ?", new String[]{"" + userid}, null, null, null, (limit > 0 ? offset + "," +
                        limit : null));
                int numRows = c.getCount();
                c.moveToFirst();

                for (int i = 0; i < numRows; ++i) {
                    // createGuestbook queries the users table twice per entry, inside this
                    // transaction.
                    guestbooks.add(createGuestbook(c));
                    c.moveToNext();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return guestbooks;
    }

    /**
     * Update or insert guestbook and users from an API query.
     *
     * @param userid     id of user to view guestbook entries of
     * @param guestbooks ArrayList(Guestbook)
     * @param type       type of request
     * @param uuid       or null if no adapter is waiting for that guestbook
     */
    public void setGuestbook(int userid, ArrayList<Guestbook> guestbooks, String type, String uuid) {
        // The writer also receives the guestbook owner's id and this helper; the adapter is
        // notified without waiting for it.
        asyncCalls.new AsyncWriterGuestbooks(userid, db, this).execute(guestbooks.toArray(new Guestbook[0]));
        if (uuid != null) {
            register.get(uuid).setData(guestbooks, type);
            register.remove(uuid);
            Log.d("TUAPP", "setGuestbooks: adapter updated, uuid removed");
        }
    }

    /**
     * Get forum topics (and users) from database
     *
     * @param fullUser get full users together with the topics
     * @return ArrayList(ForumTopic)
     */
    public ArrayList<ForumTopic> getForumTopics(boolean fullUser, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // fullUser only goes to the API; the local read returns every cached topic in table order.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getForumTopics(fullUser, uuid);
        }

        ArrayList<ForumTopic> topics = new ArrayList<ForumTopic>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "forum_topics", null, null, null, null, null, null, null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        topics.add(createForumTopic(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return topics;
    }

    /**
     * Update or insert forum topics and users from an API query.
     *
     * @param userid id of the requesting user
     * @param topics ArrayList(ForumTopic)
     * @param type   type of request
     * @param uuid   or null if no adapter is waiting for these forum topics
     */
    public void setForumTopics(int userid, ArrayList<ForumTopic> topics, String type, String uuid) {
        // The writer receives the requesting user's id and this helper; the adapter is notified
        // without waiting for it.
        asyncCalls.new AsyncWriterForumTopics(userid, db, this).execute(topics.toArray(new ForumTopic[0]));

        if (uuid != null) {
            register.get(uuid).setData(topics, type);
            register.remove(uuid);
            Log.d("TUAPP", "setForumTopics: adapter updated, uuid removed");
        }
    }

    /**
     * Get forum threads (and users) from database
     *
     * @param topicid   id of parent topic
     * @param offset    offset
     * @param limit     number of entries to get
     * @param fullUser  get full users
     * @param check     check if newer data exists
     * @param adapter   associated adapter
     * @param localRefresh whether to refresh locally or not
     */
    public ArrayList<ForumThread> getForumThreads(int topicid, int offset, int limit, boolean fullUser, boolean check, RefreshAdapter
            adapter, boolean localRefresh) {
        // Reads one page of a topic's cached threads; fullUser only goes to the API.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getForumThreads(topicid, offset, limit, fullUser, uuid);
        }

        ArrayList<ForumThread> threads = new ArrayList<ForumThread>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                // ORDER BY and LIMIT are written into the selection, which query places after
                // WHERE, so the three placeholders bind to topicid, offset and limit. Pinned
                // threads come first, then those with the newest activity; offset 20 and limit 20
                // give the second page of twenty.
                c = db.query(true, "forum_threads", null, "topicid = ? ORDER BY pinned DESC, newestdate DESC LIMIT ?,?", new String[]{"" +
                        topicid, "" + offset, "" + limit}, null, null, null, null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        threads.add(createForumThread(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return threads;
    }

    /**
     * Update or insert forum threads and users from an API query.
     *
     * @param threads ArrayList(ForumThread)
     * @param type    type of request
     * @param uuid    or null if no adapter is waiting for these forum threads
     */
    public void setForumThreads(ArrayList<ForumThread> threads, String type, String uuid) {
        asyncCalls.new AsyncWriterForumThreads(db, this).execute(threads.toArray(new ForumThread[0]));
        if (uuid != null) {
            register.get(uuid).setData(threads, type);
            register.remove(uuid);
            Log.d("TUAPP", "setForumThreads: adapter updated, uuid removed");
        }
    }

    /**
     * Get forum posts (and users) from database
     *
     * @param threadid  id of parent thread
     * @param topicid   id of parent topic
     * @param offset    offset
     * @param limit     number of entries to get
     * @param fullUser  cache full users
     * @param order     order of posts
     * @param check     check if newer data exists
     * @param adapter   associated adapter
     * @param localRefresh whether to refresh locally or not
     */
    public ArrayList<ForumPost> getForumPosts(int threadid, int topicid, int offset, int limit, boolean fullUser, String order, boolean
            check, RefreshAdapter adapter, boolean localRefresh) {
        // Reads one page of a thread's cached posts joined with their authors' cached user
        // columns. The LEFT JOIN keeps posts whose author is not cached, whose user fields then
        // read as 0 or null. order is inserted into the SQL text, so it must be "ASC" or "DESC".
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getForumPosts(threadid, topicid, offset, limit, fullUser, order, uuid);
        }

        ArrayList<ForumPost> posts = new ArrayList<ForumPost>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.rawQuery(
                        "SELECT a.*, b.age, b.single, b.teammember, b.gender, b.vip, b.online, b.moderator, b.has_birthday, " +
                                "b.has_profile_picture, b.likes_location, b.is_buddy, b.registered_since, b.last_profile_edit, b.last_login, " +
                                "b.guestbook_entries, b.forum_entries, b.comment_entries, b.tu_points, b.self_descr, " +
                                "b.hobbies, b.likes, b.dislikes, b.motto, b.for_my_buddies, b.common_buddies, b.ignored, b.deleted  " +
                                "FROM forum_posts AS a " +
                                "LEFT JOIN users AS b " +
                                "ON a.userid = b.userid " +
                                "WHERE threadid = ? AND topicid = ? ORDER BY a.id " + order + " LIMIT ?,?",
                        new String[]{"" + threadid, "" + topicid, "" + offset, "" + limit});
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        // Any order other than "ASC" builds the list by prepending, so the page
                        // always ends up oldest first. With posts 1 to 50, "DESC", offset 0 and
                        // limit 10 fetch 50 down to 41, and the list becomes 41 to 50.
                        if (order.equals("ASC")) {
                            posts.add(createForumPost(c));
                        } else {
                            posts.add(0, createForumPost(c));
                        }
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return posts;
    }

    /**
     * Update or insert forum posts and users from an API query.
     *
     * @param posts ArrayList(ForumPost)
     * @param type  type of request
     * @param uuid  or null if no adapter is waiting for these forum posts
     */
    public void setForumPosts(ArrayList<ForumPost> posts, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterForumPosts(db, this).execute(posts.toArray(new ForumPost[0]));
        if (uuid != null) {
            register.get(uuid).setData(posts, type);
            register.remove(uuid);
            Log.d("TUAPP", "setForumPosts: adapter updated, uuid removed");
        }
    }

    /**
     * Get articles
     */
    public ArrayList<Article> getArticles(int offset, int limit, boolean withComment, boolean check, RefreshAdapter adapter, boolean
            localRefresh) {
        // Reads one page of cached articles, newest first, with the author's username from a join,
        // null when the author is not cached. Image tags are moved out of the text into imageUrls,
        // and the rest becomes styled text.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getArticles(offset, limit, withComment, uuid);
        }

        ArrayList<Article> articles = new ArrayList<Article>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.rawQuery("SELECT a.*, b.username FROM articles AS a LEFT JOIN users AS b ON a.author = b.userid ORDER BY a.date DESC " +
                        "LIMIT ?,?", new String[]{offset + "", limit + ""});
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        Article article = createArticle(c);
                        article.username = c.getString(c.getColumnIndex("username"));
                        // Find all image URLs
                        Matcher matcher = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>").matcher(article.text);
                        while (matcher.find()) {
                            article.imageUrls.add("http://www.portal.example" + matcher.group(1));
                            String imgTag = matcher.group();
                            // Remove all image tags from the text
                            article.text = article.text.replace(imgTag, "");
                        }
                        // Html.fromHtml turns the remaining markup into a Spanned for display.
                        article.styledText = Html.fromHtml(article.text);
                        articles.add(article);
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return articles;
    }

    /**
     * Cache articles
     */
    public void setArticles(ArrayList<Article> articles, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterArticles(db, this).execute(articles.toArray(new Article[0]));
        if (uuid != null) {
            register.get(uuid).setData(articles, type);
            register.remove(uuid);
            Log.d("TUAPP", "setArticles: adapter updated, uuid removed");
        }
    }

    /**
     * Load article comments
     */
    public ArrayList<ArticleComment> getArticleComments(int articleid, int offset, int limit, boolean check, RefreshAdapter adapter, boolean
            localRefresh) {
        // Reads every cached comment of the article, newest first; offset and limit only go to the
        // API. Each author id is resolved with getUser, which leaves user null for authors that
        // are not cached.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getArticleComments(articleid, offset, limit, uuid);
        }

        ArrayList<ArticleComment> comments = new ArrayList<ArticleComment>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "articles_comments", null, "articleid = ?", new String[]{"" + articleid}, null, null, "date DESC",
                        null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        ArticleComment comment = createArticleComment(c);
                        comment.user = getUser(comment.author, false);
                        comments.add(comment);
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return comments;
    }

    /**
     * Cache article comments
     */
    public void setArticleComments(ArrayList<ArticleComment> comments, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterArticleComments(db, this).execute(comments.toArray(new ArticleComment[0]));
        if (uuid != null) {
            register.get(uuid).setData(comments, type);
            register.remove(uuid);
            Log.d("TUAPP", "setArticleComments: adapter updated, uuid removed");
        }
    }

    /**
     * Get shortnews from DB
     */
    public ArrayList<Shortnews> getShortnews(int offset, int limit, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // A null day means plain paging by offset and limit.
        return getShortnews(null, offset, limit, check, adapter, localRefresh);
    }

    /**
     * Get shortnews from DB specific to a day
     *
     * @param day the day as Y-m-d or null if offset and limit should be used instead
     */
    public ArrayList<Shortnews> getShortnews(String day, int offset, int limit, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // With a day, only rows whose date equals it match; offset and limit page the local result
        // too, newest first.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getShortnews(day, offset, limit, uuid);
        }

        ArrayList<Shortnews> news = new ArrayList<Shortnews>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "shortnews", null, day != null ? "date = ?" : null, day != null ? new String[]{day} : null, null, null, "date DESC",
                        offset + "," + limit);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        news.add(createShortnews(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return news;
    }


    /**
     * Cache the shortnews
     */
    public void setShortnews(ArrayList<Shortnews> news, String type, String uuid) {
        // The shortnews table keeps one row per date, so writing an item for a date already stored
        // replaces that row.
        asyncCalls.new AsyncWriterShortnews(db, this).execute(news.toArray(new Shortnews[0]));
        if (uuid != null) {
            register.get(uuid).setData(news, type);
            register.remove(uuid);
            Log.d("TUAPP", "setShortNews: adapter updated, uuid removed");
        }
    }

    /**
     * Get galleries
     */
    public ArrayList<Gallery> getGalleries(int offset, int limit, boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // offset and limit only go to the API; the local read returns all cached galleries, newest
        // date first, then by location.
        Cursor c = null;

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getGalleries(offset, limit, uuid);
        }

        ArrayList<Gallery> galleries = new ArrayList<>();
        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "galleries", null, null, null, null, null, "date DESC, location ASC", null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        galleries.add(createGallery(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        return galleries;
    }

    /**
     * Set gallery in local DB
     */
    public void setGalleries(ArrayList<Gallery> galleries, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterGalleries(db, this).execute(galleries.toArray(new Gallery[0]));
        if (uuid != null) {
            register.get(uuid).setData(galleries, type);
            register.remove(uuid);
            Log.d("TUAPP", "setGalleries: adapter updated, uuid removed");
        }
    }

    /**
     * eMeetings
     *
     * @param range     i.e. age filter
     * @return ArrayList(eMeeting)
     */
    public ArrayList<eMeeting> getEMeetings(int gender, int range, int offset, int limit, boolean check, RefreshAdapter adapter, boolean
            localRefresh) {
        // Reads one page of cached eMeetings for a gender, newest id first. range picks an age
        // fragment, so gender 1 with range 8 gives "gender = ? AND meetage > 35". The log line
        // calls age.get(range) first, so a range outside 0 to 8 throws even when neither flag is
        // set.
        Cursor c = null;
        ArrayList<eMeeting> emeetings = new ArrayList<>();

        Log.d("TUAPP", "Loading eMeetings with: Range " + range + ", SQL '" + age.get(range) + "'");

        if (check) { //fetch data from API
            String uuid = generateUUID(adapter);
            api.getEMeetings(gender, range, offset, limit, uuid);
        }

        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "emeetings", null, "gender = ? " + age.get(range), new String[]{"" + gender}, null, null, "id DESC",
                        offset + "," + limit);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        emeetings.add(createEMeeting(c));
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return emeetings;
    }

    /**
     * Set EMeetings in local DB
     */
    public void setEMeetings(ArrayList<eMeeting> emeetings, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterEMeetings(db, this).execute(emeetings.toArray(new eMeeting[0]));
        if (uuid != null) {
            register.get(uuid).setData(emeetings, type);
            register.remove(uuid);
            Log.d("TUAPP", "setEMeetings: adapter updated, uuid removed");
        }
    }

    /**
     * Get single movie by ID
     *
     * @return Movie
     */
    public Movie getMovie(long id) {
        // Returns the cached movie with its screenings and their times, or null unless exactly one
        // row has this id.
        Movie movie = null;
        Cursor c = null;

        try {
            db.beginTransaction();

            c = db.query(true, "movies", null, "id = ?", new String[]{"" + id}, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();

            if (numRows == 1) {
                movie = createMovie(c);

                // Screenings belong to the movie through their id column.
                Cursor c2 = db.query(true, "screenings", null, "id = ?", new String[]{"" + id}, null, null, null, null);
                c2.moveToFirst();
                for (int i = 0; i < c2.getCount(); ++i) {
                    Screening scr = createScreening(c2);
                    long _id = c2.getLong(c2.getColumnIndex("_id"));

                    // Times belong to a screening through screenings_times.id matching that
                    // screening's _id.
                    Cursor c3 = db.query(true, "screenings_times", null, "id = ?", new String[]{"" + _id}, null, null, null, null);
                    c3.moveToFirst();
                    for (int j = 0; j < c3.getCount(); ++j) {
                        ScreeningTime time = createScreeningTime(c3);
                        scr.screeningTimes.add(time);
                        c3.moveToNext();
                    }
                    c3.close();

                    movie.screenings.add(scr);
                    c2.moveToNext();
                }
                if (c2 != null && !c2.isClosed())
                    c2.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return movie;
    }

    /**
     * Get current movies
     *
     * @return ArrayList(Movie)
     */
    public ArrayList<Movie> getMovies(boolean check, RefreshAdapter adapter, boolean localRefresh) {
        // Builds every cached movie with the same screening and time lookups as getMovie, at one
        // query per movie plus one per screening.
        Cursor c = null;
        ArrayList<Movie> movies = new ArrayList<>();

        if (check) {
            String uuid = generateUUID(adapter);
            api.getMovies(uuid);
        }

        if (localRefresh) {
            try {
                db.beginTransaction();
                c = db.query(true, "movies", null, null, null, null, null, null, null);
                int numRows = c.getCount();
                c.moveToFirst();

                if (numRows > 0) {
                    for (int i = 0; i < numRows; ++i) {
                        Movie movie = createMovie(c);

                        Cursor c2 = db.query(true, "screenings", null, "id = ?", new String[]{"" + movie.id}, null, null, null, null);

                        c2.moveToFirst();
                        for (int j = 0; j < c2.getCount(); ++j) {
                            Screening scr = createScreening(c2);
                            long _id = c2.getLong(c2.getColumnIndex("_id"));

                            Cursor c3 = db.query(true, "screenings_times", null, "id = ?", new String[]{"" + _id}, null, null, null, null);
                            c3.moveToFirst();
                            for (int k = 0; k < c3.getCount(); ++k) {
                                ScreeningTime time = createScreeningTime(c3);
                                scr.screeningTimes.add(time);
                                c3.moveToNext();
                            }
                            c3.close();

                            movie.screenings.add(scr);
                            c2.moveToNext();
                        }
                        if (c2 != null && !c2.isClosed())
                            c2.close();

                        movies.add(movie);
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return movies;
    }

    /**
     * Set movies in local DB
     */
    public void setMovies(ArrayList<Movie> movies, String type, String uuid) {
        // Starts the write without waiting; the adapter is notified at once.
        asyncCalls.new AsyncWriterMovies(db, this).execute(movies.toArray(new Movie[0]));
        if (uuid != null) {
            register.get(uuid).setData(movies, type);
            register.remove(uuid);
            Log.d("TUAPP", "setMovies: adapter updated, uuid removed");
        }
    }

    /**
     * Uploads directly through the API; nothing in the cache changes and no adapter is notified.
     */
    public void sendProfilePicture(String path) {
        api.uploadProfilePicture(path);
    }

    /**
     * Private inner DBOpenHelper class for creating database
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {
        // static values
        private static final String DATABASE_NAME = "teamulm.db";
        /**
         * Any change of this number makes onUpgrade drop and recreate every table, emptying the
         * cache; a lower stored version falls to SQLiteOpenHelper's default downgrade handling.
         */
        private static final int DATABASE_VERSION = 87;

        // query to create a local users table
        private static final String CREATE_USER_TABLE = "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, userid INTEGER, username " +
                "TEXT, age INTEGER, single INTEGER, teammember INTEGER, gender TEXT, vip INTEGER, online INTEGER, moderator INTEGER, " +
                "has_birthday INTEGER, has_profile_picture INTEGER, likes_location BLOB, is_buddy INTEGER, registered_since TEXT, " +
                "last_profile_edit TEXT, last_login TEXT, guestbook_entries INTEGER, forum_entries INTEGER, comment_entries INTEGER, " +
                "tu_points INTEGER, self_descr TEXT, hobbies TEXT, likes TEXT, dislikes TEXT, motto TEXT, my_message TEXT, for_my_buddies " +
                "TEXT, app_last_profile_fetch INTEGER, common_buddies INTEGER DEFAULT 0, ignored INTEGER, deleted INTEGER DEFAULT 0);";

        // query to create table for status
        private static final String CREATE_STATUS_TABLE = "CREATE TABLE status (id INTEGER PRIMARY KEY AUTOINCREMENT, statusid INTEGER UNIQUE, " +
                "userid INTEGER, senttime TEXT, status TEXT, commentCount INTEGER);";

        // query to create table for MYSELF
        private static final String CREATE_MYSELF_TABLE = "CREATE TABLE myself (userid INTEGER)";

        // query to create table for messages
        private static final String CREATE_MESSAGES_TABLE = "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, messageid INTEGER, " +
                "recipient INTEGER, sender INTEGER, senttime STRING, topic STRING, message STRING, read INTEGER, fromMobile INTEGER, UNIQUE" +
                "(messageid) ON CONFLICT REPLACE)";

        // query to create a locations table
        private static final String CREATE_LOCATIONS_TABLE = "CREATE TABLE locations (id INTEGER UNIQUE, name TEXT, street TEXT, city TEXT, " +
                "zip_code INTEGER, distance REAL, description TEXT, phone TEXT, fax TEXT, url TEXT, parking TEXT, dest_group TEXT, dresscode " +
                "TEXT, music TEXT, location_type TEXT, latitude REAL, longitude REAL, tags STRING, pictures STRING, opening_hours STRING)";

        // query to create a opening hours table
        private static final String CREATE_OPENINGHOURS_TABLE = "CREATE TABLE opening_hours (id INTEGER, day INTEGER, open1 TEXT, close1 TEXT," +
                " open2 TEXT, close2 TEXT, UNIQUE(id, day))";

        // query to create a ratings table
        private static final String CREATE_RATINGS_TABLE = "CREATE TABLE ratings (locationid INTEGER PRIMARY KEY UNIQUE, average_rating FLOAT," +
                " number_of_ratings INTEGER, stars_1 INTEGER, stars_2 INTEGER, stars_3 INTEGER, stars_4 INTEGER, stars_5 INTEGER, FOREIGN KEY" +
                "(locationid) REFERENCES locations(id))";

        // query to create table for user ratings
        private static final String CREATE_USERRATINGS_TABLE = "CREATE TABLE user_ratings (userid INTEGER, locationid INTEGER, rating FLOAT," +
                " comment TEXT, date TEXT, FOREIGN KEY(userid) REFERENCES users(id), FOREIGN KEY(locationid) REFERENCES locations(id), UNIQUE" +
                "(userid, locationid))";

        // query to create table for events
        private static final String CREATE_EVENTS_TABLE = "CREATE TABLE events (id INTEGER UNIQUE, title TEXT, location TEXT, description " +
                "TEXT, date TEXT, subscribed INTEGER, subscribercount INTEGER, guests TEXT)";

        // query to create table for guestbooks
        private static final String CREATE_GUESTBOOK_TABLE = "CREATE TABLE guestbooks (id INTEGER UNIQUE, userid INTEGER, writer INTEGER, " +
                "senttime TEXT, entry TEXT, answer TEXT)";

        /**
         * Topics keep the date, user id and name of their newest post in each row.
         */
        private static final String CREATE_FORUMTOPICS_TABLE = "CREATE TABLE forum_topics (id INTEGER UNIQUE, title TEXT, description TEXT, " +
                "newestdate TEXT, newestuserid INTEGER, newestusername TEXT, posts INTEGER, internal INTEGER)";

        /**
         * Threads also carry their first post's text and author, so a thread list needs no join.
         */
        private static final String CREATE_FORUMTHREADS_TABLE = "CREATE TABLE forum_threads (id INTEGER UNIQUE, topicid INTEGER, title TEXT, " +
                "post TEXT, userid INTEGER, username TEXT, created TEXT, edited TEXT, newestdate TEXT, newestuserid INTEGER, newestusername " +
                "TEXT, posts INTEGER, pinned INTEGER, closed INTEGER)";

        /**
         * Posts keep the author's username themselves; getForumPosts joins users for the other
         * author fields.
         */
        private static final String CREATE_FORUMPOSTS_TABLE = "CREATE TABLE forum_posts (id INTEGER UNIQUE, topicid INTEGER, threadid " +
                "INTEGER, text TEXT, userid INTEGER, username TEXT, created TEXT, edited TEXT, isFirstPost INTEGER)";

        /**
         * author is TEXT here, yet getArticles joins it against users.userid.
         */
        private static final String CREATE_ARTICLES_TABLE = "CREATE TABLE articles (id INTEGER UNIQUE, title TEXT, text TEXT, date TEXT, " +
                "edited TEXT, author TEXT, num_comments INTEGER, comments_allowed TEXT)";

        /**
         * reply_to and author are integer ids; getArticleComments resolves author through the
         * users table.
         */
        private static final String CREATE_ARTICLES_COMMENTS_TABLE = "CREATE TABLE articles_comments (id INTEGER UNIQUE, articleid INTEGER, " +
                "reply_to INTEGER, date TEXT, text TEXT, author INTEGER)";

        /**
         * UNIQUE(date) ON CONFLICT REPLACE keeps one row per date: inserting a second item with
         * the same date string deletes the first.
         */
        private static final String CREATE_SHORTNEWS_TABLE = "CREATE TABLE shortnews (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, text " +
                "TEXT, UNIQUE(date) ON CONFLICT REPLACE)";

        /**
         * Gallery rows with their picture count.
         */
        private static final String CREATE_GALLERIES_TABLE = "CREATE TABLE galleries (id INTEGER UNIQUE, date TEXT, title TEXT, location " +
                "TEXT, pictures INTEGER, baseURL TEXT, missing TEXT, best INTEGER)";

        /**
         * meetage is compared with the fragments in DBHelper.age.
         */
        private static final String CREATE_EMEETINGS_TABLE = "CREATE TABLE emeetings (id INTEGER UNIQUE, userid INTEGER, username TEXT, " +
                "gender INTEGER, meetage INTEGER, meetmsg TEXT, date TEXT)";

        /**
         * Movie rows; screenings refer to them by id.
         */
        private static final String CREATE_MOVIE_TABLE = "CREATE TABLE movies (id INTEGER UNIQUE, title TEXT, description TEXT, link TEXT, " +
                "picture TEXT, fsk INTEGER, week INTEGER, trailerURL TEXT)";

        /**
         * id is the movie id and _id the row key; ON CONFLICT REPLACE keeps one row per movie and
         * screening name.
         */
        private static final String CREATE_SCREENINGS_TABLE = "CREATE TABLE screenings (_id INTEGER PRIMARY KEY, id INTEGER, name TEXT, " +
                "UNIQUE(id,name) ON CONFLICT REPLACE)";
        /**
         * id is the owning screening's _id; a row per screening and time string, replaced on
         * conflict.
         */
        private static final String CREATE_SCREENINGS_TIME_TABLE = "CREATE TABLE screenings_times (_id INTEGER PRIMARY KEY, id INTEGER, time " +
                "TEXT, timeList TEXT, UNIQUE(id,time) ON CONFLICT REPLACE)";

        // table deletion queries
        private static final String DROP_USER_TABLE = "DROP TABLE IF EXISTS users";
        /**
         * DROP statements for onUpgrade; IF EXISTS lets each run even when its table is missing.
         */
        private static final String DROP_STATUS_TABLE = "DROP TABLE IF EXISTS status";
        private static final String DROP_MESSAGES_TABLE = "DROP TABLE IF EXISTS messages";
        private static final String DROP_TABLE_MYSELF = "DROP TABLE IF EXISTS myself";
        private static final String DROP_LOCATIONS_TABLE = "DROP TABLE IF EXISTS locations";
        private static final String DROP_OPENINGHOURS_TABLE = "DROP TABLE IF EXISTS opening_hours";
        private static final String DROP_RATINGS_TABLE = "DROP TABLE IF EXISTS ratings";
        private static final String DROP_USERRATINGS_TABLE = "DROP TABLE IF EXISTS user_ratings";
        private static final String DROP_EVENTS_TABLE = "DROP TABLE IF EXISTS events";
        private static final String DROP_GUESTBOOKS_TABLE = "DROP TABLE IF EXISTS guestbooks";
        private static final String DROP_FORUMTOPICS_TABLE = "DROP TABLE IF EXISTS forum_topics";
        private static final String DROP_FORUMTHREADS_TABLE = "DROP TABLE IF EXISTS forum_threads";
        private static final String DROP_FORUMPOSTS_TABLE = "DROP TABLE IF EXISTS forum_posts";
        private static final String DROP_ARTICLES = "DROP TABLE IF EXISTS articles";
        private static final String DROP_ARTICLES_COMMENTS = "DROP TABLE IF EXISTS articles_comments";
        private static final String DROP_SHORTNEWS = "DROP TABLE IF EXISTS shortnews";
        private static final String DROP_GALLERIES = "DROP TABLE IF EXISTS galleries";
        private static final String DROP_EMEETINGS = "DROP TABLE IF EXISTS emeetings";
        private static final String DROP_MOVIES = "DROP TABLE IF EXISTS movies";
        private static final String DROP_SCREENINGS = "DROP TABLE IF EXISTS screenings";
        private static final String DROP_SCREENINGS_TIME = "DROP TABLE IF EXISTS screenings_times";

        /**
         * Create DBOpenHelper object
         */
        public DBOpenHelper(Context context) {
            // Binds the helper to the database file name and schema version; the file is opened on
            // the first getWritableDatabase call.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Create database tables
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates all 21 tables in order. An SQLException stops at the failing statement and
            // is only logged, so the tables after it would not exist.
            try {
                db.execSQL(CREATE_USER_TABLE);
                db.execSQL(CREATE_STATUS_TABLE);
                db.execSQL(CREATE_MYSELF_TABLE);
                db.execSQL(CREATE_MESSAGES_TABLE);
                db.execSQL(CREATE_LOCATIONS_TABLE);
                db.execSQL(CREATE_OPENINGHOURS_TABLE);
                db.execSQL(CREATE_RATINGS_TABLE);
                db.execSQL(CREATE_USERRATINGS_TABLE);
                db.execSQL(CREATE_EVENTS_TABLE);
                db.execSQL(CREATE_GUESTBOOK_TABLE);
                db.execSQL(CREATE_FORUMTOPICS_TABLE);
                db.execSQL(CREATE_FORUMTHREADS_TABLE);
                db.execSQL(CREATE_FORUMPOSTS_TABLE);
                db.execSQL(CREATE_ARTICLES_TABLE);
                db.execSQL(CREATE_ARTICLES_COMMENTS_TABLE);
                db.execSQL(CREATE_SHORTNEWS_TABLE);
                db.execSQL(CREATE_GALLERIES_TABLE);
                db.execSQL(CREATE_EMEETINGS_TABLE);
                db.execSQL(CREATE_MOVIE_TABLE);
                db.execSQL(CREATE_SCREENINGS_TABLE);
                db.execSQL(CREATE_SCREENINGS_TIME_TABLE);
            } catch (SQLException e) {
                Log.e(TAG, "DBOpenHelper", e);
            }
        }

        /**
         * Delete existent database tables and recreate them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The old and new versions are ignored: every table is dropped and recreated, so
            // cached users, messages and the stored own id are gone, and getMyself returns null
            // until setMyself runs again.
            try {
                db.execSQL(DROP_USER_TABLE);
                db.execSQL(DROP_STATUS_TABLE);
                db.execSQL(DROP_TABLE_MYSELF);
                db.execSQL(DROP_MESSAGES_TABLE);
                db.execSQL(DROP_LOCATIONS_TABLE);
                db.execSQL(DROP_OPENINGHOURS_TABLE);
                db.execSQL(DROP_RATINGS_TABLE);
                db.execSQL(DROP_USERRATINGS_TABLE);
                db.execSQL(DROP_EVENTS_TABLE);
                db.execSQL(DROP_GUESTBOOKS_TABLE);
                db.execSQL(DROP_FORUMTOPICS_TABLE);
                db.execSQL(DROP_FORUMTHREADS_TABLE);
                db.execSQL(DROP_FORUMPOSTS_TABLE);
                db.execSQL(DROP_ARTICLES);
                db.execSQL(DROP_ARTICLES_COMMENTS);
                db.execSQL(DROP_SHORTNEWS);
                db.execSQL(DROP_GALLERIES);
                db.execSQL(DROP_EMEETINGS);
                db.execSQL(DROP_MOVIES);
                db.execSQL(DROP_SCREENINGS);
                db.execSQL(DROP_SCREENINGS_TIME);
                // Recreation repeats onCreate's statements, so a new table has to appear in
                // onCreate, here and in the DROP list.
                db.execSQL(CREATE_USER_TABLE);
                db.execSQL(CREATE_STATUS_TABLE);
                db.execSQL(CREATE_MYSELF_TABLE);
                db.execSQL(CREATE_MESSAGES_TABLE);
                db.execSQL(CREATE_LOCATIONS_TABLE);
                db.execSQL(CREATE_OPENINGHOURS_TABLE);
                db.execSQL(CREATE_RATINGS_TABLE);
                db.execSQL(CREATE_USERRATINGS_TABLE);
                db.execSQL(CREATE_EVENTS_TABLE);
                db.execSQL(CREATE_GUESTBOOK_TABLE);
                db.execSQL(CREATE_FORUMTOPICS_TABLE);
                db.execSQL(CREATE_FORUMTHREADS_TABLE);
                db.execSQL(CREATE_FORUMPOSTS_TABLE);
                db.execSQL(CREATE_ARTICLES_TABLE);
                db.execSQL(CREATE_ARTICLES_COMMENTS_TABLE);
                db.execSQL(CREATE_SHORTNEWS_TABLE);
                db.execSQL(CREATE_GALLERIES_TABLE);
                db.execSQL(CREATE_EMEETINGS_TABLE);
                db.execSQL(CREATE_MOVIE_TABLE);
                db.execSQL(CREATE_SCREENINGS_TABLE);
                db.execSQL(CREATE_SCREENINGS_TIME_TABLE);
            } catch (SQLException e) {
                Log.e(TAG, "DBOpenHelper", e);
            }
        }

    }
}
