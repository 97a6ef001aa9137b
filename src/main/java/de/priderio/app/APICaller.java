/*
 * Wraps a JSON REST API behind one method per endpoint and turns the replies into the app's model
 * objects. Each public method builds a path and a parameter list, and request() queues the call on
 * one shared background thread. There http() signs it with the application's OAuth consumer and
 * the stored token, and the body comes back on the main looper to a Reply. The Reply either parses
 * it with the create* builders or hands it to a JSONAsync parser, and results go into DBHelper. A
 * uuid names a RefreshAdapter in the DBHelper register, which is taken out and told when a request
 * fails.
 */
package de.priderio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.priderio.app.adapter.RefreshAdapter;
import de.priderio.app.fragments.WriteMessageFragment;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oauth.signpost.OAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the portal's REST API. Requests are OAuth-signed and run one after the other on a background
 * thread; replies are parsed and handed to the DBHelper setters on the main thread.
 */
public class APICaller {
    /**
     * Static and single-threaded, so every APICaller shares one worker and requests run strictly
     * in the order they were queued. A slow or timed-out call delays all calls queued after it,
     * and later calls can rely on earlier ones having finished.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper so Reply callbacks, DBHelper setters and adapter notifications all
     * run on the UI thread, never on the executor thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context ctx;
    private final DBHelper db;
    /**
     * The token and secret are read once in the constructor, so a later login that rewrites the
     * preferences needs a new APICaller. Without stored values, the literal string "undefined" is
     * used for signing.
     */
    private final String token;
    private final String secret;
    /**
     * Fixed at construction from getBaseUrl(); every path below is appended to it as is, with no
     * slash added, so the stored URL has to end with the separator.
     */
    private final String baseUrl;

    /** Handles the body of a successful reply on the main thread */
    private interface Reply {
        /**
         * A JSONException thrown here is caught in request(), logged with the raw body, and
         * reported to the waiting adapter as a network failure.
         */
        void onResponse(String body) throws JSONException;
    }

    public APICaller(Context ctx, SharedPreferences prefs, DBHelper db) {
        this.ctx = ctx;
        this.db = db;
        this.token = prefs.getString("oauth_token", "undefined");
        this.secret = prefs.getString("oauth_token_secret", "undefined");
        // Resolved once here rather than per request, so a changed API URL preference takes effect
        // only for APICallers created after the change.
        this.baseUrl = getBaseUrl(ctx);
    }

    /**
     * @return base URL of the API, from the API preferences or the portal's default
     */
    public static String getBaseUrl(Context ctx) {
        // Looks up the URL key in the private API preferences and falls back to the built-in
        // default constant when it was never set.
        return ctx.getSharedPreferences(Constants.API_PREFS, Context.MODE_PRIVATE).getString(Constants.API_URL_KEY, Constants.TU_API_URL);
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    // ----------------------------------------------------------------------------------------------
    // Transport
    // ----------------------------------------------------------------------------------------------

    private static List<NameValuePair> params(Object... keysAndValues) {
        // Arguments alternate key, value, key, value and must come in an even count. Pairs with a
        // null value are left out, and other values go through String.valueOf. For example,
        // params("q", null, "limit", 20, "fullUser", true) yields limit=20 and fullUser=true.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.add(new BasicNameValuePair((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1])));
            }
        }
        return params;
    }

    /**
     * URL-encodes each name and value as UTF-8 and joins the pairs with '&'. A null or empty list
     * gives "", which http() treats as having no query at all.
     */
    private static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (NameValuePair p : params) {
                if (sb.length() > 0) sb.append('&');
                // URLEncoder turns a space into '+', so a value such as "a b" is sent as a+b both
                // in URLs and in form bodies.
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Performs a signed request and returns the body, or null if it failed
     */
    private String http(String method, String path, List<NameValuePair> params, File upload) {
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            // GET, DELETE and every upload carry their parameters in the URL; other methods
            // without an upload carry them as a form body. For example, a DELETE on "push" with
            // registration_id=x goes to baseUrl + "push?registration_id=x" with no body.
            boolean inUrl = method.equals("GET") || method.equals("DELETE") || upload != null;
            // The '?' is added only when the encoded query is non-empty, so a parameterless call
            // hits the bare path.
            URL url = new URL(baseUrl + path + (inUrl && query.length() > 0 ? "?" + query : ""));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The consumer comes from the application object and gets this caller's token and
            // secret before signing. Since the executor runs one request at a time, no other
            // request re-sets the token mid-sign.
            OAuthConsumer consumer = ((TUData) ctx.getApplicationContext()).getConsumer();
            consumer.setTokenWithSecret(token, secret);
            // Signing happens after the method is set, because the signature covers it, and before
            // the output stream is opened. HttpURLConnection rejects changes to request headers
            // once the connection is under way.
            consumer.sign(conn);
            // The boundary only has to be absent from the file data; it is built from the current
            // time in milliseconds and is used only when a file is uploaded.
            String boundary = "TUAPP" + System.currentTimeMillis();
            if (upload != null) {
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else if (!inUrl) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            // Only uploads and body-carrying methods open an output stream. Opening one on a GET
            // would make HttpURLConnection switch the request to POST.
            if (upload != null || !inUrl) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (upload != null) {
                    // The multipart body has a single part named picture, declared as JPEG and
                    // named after the file. Its bytes follow the part headers, and the closing
                    // boundary ends with "--".
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"" + upload.getName()
                            + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                    out.write(read(new FileInputStream(upload)));
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                } else {
                    out.write(query.getBytes("UTF-8"));
                }
                out.close();
            }
            // Any status of 300 or above counts as failure and yields null, just like an
            // exception, so callers cannot tell an HTTP error from a dropped connection.
            int code = conn.getResponseCode();
            if (code >= 300) {
                Log.e("TUAPP", "API " + method + " " + path + " failed: HTTP " + code);
                return null;
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(read(conn.getInputStream()), "UTF-8");
        } catch (Exception e) {
            Log.e("TUAPP", "API " + method + " " + path + " failed: " + e);
            return null;
        } finally {
            // The connection is disconnected on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Copies the whole stream into memory in 8 KB chunks until read() reports the end. It closes
     * the stream it was given, which covers both the upload file and the response stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Runs a request in the background; the reply goes to reply on the main thread, a failure to the adapter
     * waiting under uuid.
     */
    private void request(final String method, final String path, final List<NameValuePair> params, final File upload,
                         final String uuid, final Reply reply) {
        // The network call runs on the shared executor thread; only the handling of its result is
        // posted back to the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String body = http(method, path, params, upload);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reply runs only when there is a body and someone to read it. On
                        // success it returns at once and the register entry stays in place; the
                        // reply itself passes the uuid on to the DBHelper setters.
                        if (body != null && reply != null) {
                            try {
                                reply.onResponse(body);
                                return;
                            } catch (JSONException e) {
                                Log.e("TUAPP", "API " + path + ": Can't parse JSON: " + body);
                            }
                        }
                        // Outcomes when the reply did not finish: with no body, the adapter under
                        // uuid is removed and told of the failure. With a body that failed to
                        // parse, the same happens. With a body but no reply, as in setAsBuddy, the
                        // adapter is removed without being told anything. A null uuid skips all of
                        // this.
                        RefreshAdapter adapter = uuid == null ? null : db.getRegister().remove(uuid);
                        if (adapter != null && (body == null || reply != null)) {
                            adapter.onNetworkFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * A GET whose reply is handled under uuid; the other request methods call request() directly.
     */
    private void get(String path, List<NameValuePair> params, String uuid, Reply reply) {
        request("GET", path, params, null, uuid, reply);
    }

    /** A request whose reply nobody reads */
    private void send(String method, String path, List<NameValuePair> params) {
        // With no uuid and no reply, the outcome is dropped: success and failure show up only in
        // the log.
        request(method, path, params, null, null, null);
    }

    /**
     * Synchronous GET of a path below the API's base URL
     *
     * @return the body, or null if the request failed
     */
    public String genericGET(String path, List<NameValuePair> params) {
        // Runs on the calling thread and blocks for up to the connect and read timeouts. Android
        // refuses network access on the main thread, so call it from a background thread. No
        // adapter is notified on failure.
        return http("GET", path, params, null);
    }

    // ----------------------------------------------------------------------------------------------
    // Users, buddies, status
    // ----------------------------------------------------------------------------------------------

    public void getUser(final int userid, final String uuid) {
        get("users/" + userid, null, uuid, new Reply() {
            // userid 0 addresses the logged-in user. The reply carries the real id, which is
            // recorded as myself before the user is stored.
            public void onResponse(String body) throws JSONException {
                User user = createUserObject(new JSONObject(body));
                if (userid == 0) db.setMyself(user.getId());
                db.setUser(user, uuid, false);
            }
        });
    }

    /**
     * Same flow as getUser, but on the profile path and with true passed to setUser, so the stored
     * user comes from a reply that may carry the profile fields read in createUserObject.
     */
    public void getProfile(final int userid, final String uuid) {
        get("users/" + userid + "/profile", null, uuid, new Reply() {
            public void onResponse(String body) throws JSONException {
                User user = createUserObject(new JSONObject(body));
                if (userid == 0) db.setMyself(user.getId());
                db.setUser(user, uuid, true);
            }
        });
    }

    /**
     * The visits reply is a JSON array of users, so any visit_timestamp on them lands in
     * profile_visit_timestamp.
     */
    public void getProfileVisits(int userid, final String uuid) {
        get("users/" + userid + "/visits", null, uuid, new Reply() {
            public void onResponse(String body) throws JSONException {
                db.setProfileVisits(createUsers(new JSONArray(body)), uuid);
            }
        });
    }

    public void searchUser(String query, final String uuid) {
        get("users/search", params("q", query), uuid, new Reply() {
            public void onResponse(String body) throws JSONException {
                // A reply that is not a JSON array, or whose entries lack userid or username,
                // throws and turns into an adapter failure.
                db.setSearchUser(createUsers(new JSONArray(body)), uuid);
            }
        });
    }

    /**
     * Searches users for the message compose screen; the fragment gets the users found (none on failure).
     */
    public void searchUser(final WriteMessageFragment fragment, final String query, String uuid) {
        // Runs outside request(), so no adapter in the register is involved; the fragment is the
        // only receiver of the result.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String body = http("GET", "users/search", params("q", query), null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts empty so the fragment always gets a list. A failed request or
                        // unparsable JSON reaches it as no users found, not as an error.
                        ArrayList<User> users = new ArrayList<User>();
                        try {
                            if (body != null) users = createUsers(new JSONArray(body));
                        } catch (JSONException e) {
                            Log.e("TUAPP", "searchUser: Can't parse JSON: " + body);
                        }
                        fragment.onSearchResult(users);
                    }
                });
            }
        });
    }

    /**
     * Converts each element in order. One malformed element makes the whole call throw, so either
     * all users are returned or none.
     */
    private ArrayList<User> createUsers(JSONArray array) throws JSONException {
        ArrayList<User> users = new ArrayList<User>();
        for (int i = 0; i < array.length(); i++) {
            users.add(createUserObject(array.getJSONObject(i)));
        }
        return users;
    }

    public void getBuddyList(int userid, boolean fullUser, boolean onlineOnly, final String uuid) {
        get("users/" + userid + "/buddies", params("fullUser", fullUser, "onlineOnly", onlineOnly), uuid, new Reply() {
            public void onResponse(String body) {
                // The body is passed unparsed to a JSONAsync parser under the tag "buddies". Once
                // this returns, any parse error is no longer caught by request(), so it does not
                // reach the adapter's onNetworkFailed.
                new JSONAsync().new AsyncParserUser(db, "buddies", uuid).execute(body);
            }
        });
    }

    public void getStatus(int userid, int offset, int limit, final String uuid) {
        get("status", params("userid", userid, "offset", offset, "limit", limit), uuid, new Reply() {
            // Parsed inline: statusid, userid, senttime and status are required and throw if
            // missing, while commentCount falls back to 0.
            public void onResponse(String body) throws JSONException {
                JSONArray array = new JSONArray(body);
                ArrayList<Status> statuses = new ArrayList<Status>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Status status = new Status(json.getInt("statusid"), json.getInt("userid"));
                    status.setSenttime(json.getString("senttime"));
                    status.setStatus(json.getString("status"));
                    status.setCommentCount(json.optInt("commentCount"));
                    statuses.add(status);
                }
                db.setStatus(statuses, uuid);
            }
        });
    }

    public void setStatus(String status, String uuid) {
        send("POST", "status", params("status", status));
    }

    public void setAsBuddy(int userid, String uuid) {
        // With a uuid but no reply, the adapter is told only when the request fails. On success it
        // is silently removed from the register. deleteBuddy, sendIgnoreUser, markMessageRead,
        // deleteMessage, attendEvent, unattendEvent and logout work the same way.
        request("POST", "users/" + userid + "/buddy", null, null, uuid, null);
    }

    public void deleteBuddy(int userid, String uuid) {
        request("DELETE", "users/" + userid + "/buddy", null, null, uuid, null);
    }

    public void sendIgnoreUser(int userid, String uuid) {
        request("POST", "users/" + userid + "/ignore", null, null, uuid, null);
    }

    public void sendUserUpdate(String gender, String birthday, String single) {
        // Addresses the logged-in user as users/0. Each null argument is left out of the PUT, so
        // only the fields given are sent.
        send("PUT", "users/0", params("gender", gender, "birthday", birthday, "single", single));
    }

    public void sendProfileUpdate(String selfDescr, String hobbies, String likes, String dislikes, String motto, String myMessage,
                                  String forMyBuddies) {
        // The same rule applies to the profile text: null arguments are dropped from the form
        // body, and empty strings are sent as empty values.
        send("PUT", "users/0/profile", params("self_descr", selfDescr, "hobbies", hobbies, "likes", likes, "dislikes", dislikes,
                "motto", motto, "my_message", myMessage, "for_my_buddies", forMyBuddies));
    }

    public void uploadProfilePicture(String path) {
        // The file goes as a multipart POST with no parameters and no receiver, so a failure shows
        // up only in the log.
        request("POST", "users/0/picture", null, new File(path), null, null);
    }

    // ----------------------------------------------------------------------------------------------
    // Guestbook
    // ----------------------------------------------------------------------------------------------

    public void getGuestbook(final int userid, int offset, int limit, boolean fullUser, final String uuid) {
        get("users/" + userid + "/guestbook", params("offset", offset, "limit", limit, "fullUser", fullUser), uuid, new Reply() {
            public void onResponse(String body) throws JSONException {
                // The writers are parsed here and stored first with a null uuid. Then the whole
                // body is passed to the guestbook parser, which gets the requested userid and the
                // uuid.
                JSONArray array = new JSONArray(body);
                ArrayList<User> writers = new ArrayList<User>();
                for (int i = 0; i < array.length(); i++) {
                    // Each entry must contain a writer object; one entry without it throws before
                    // anything is stored.
                    writers.add(createUserObject(array.getJSONObject(i).getJSONObject("writer")));
                }
                db.setUsersAsync(writers, false, null);
                new JSONAsync().new AsyncParserGuestbook(userid, db, "getGuestbook", uuid).execute(body);
            }
        });
    }

    public void sendGuestbook(int userid, String entry) {
        send("POST", "users/" + userid + "/guestbook", params("entry", entry));
    }

    // ----------------------------------------------------------------------------------------------
    // Messages
    // ----------------------------------------------------------------------------------------------

    public void getMessages(final String type, int offset, int limit, boolean fullUser, boolean markAsRead, final String uuid) {
        get("messenger", params("type", type, "offset", offset, "limit", limit, "fullUser", fullUser, "markAsRead", markAsRead), uuid,
                new Reply() {
                    public void onResponse(String body) {
                        // The message type given by the caller is also the tag handed to the
                        // parser, so it both filters on the server and labels the result.
                        new JSONAsync().new AsyncParserMessageClassic(db, type, uuid).execute(body);
                    }
                });
    }

    public void getConversation(int userid, int offset, int limit, boolean fullUser, boolean markAllAsRead, final String uuid) {
        get("messenger/conversation/" + userid, params("offset", offset, "limit", limit, "fullUser", fullUser, "markAllAsRead",
                markAllAsRead), uuid, new Reply() {
            public void onResponse(String body) {
                // Conversations use the fixed tag "conversation" instead of a type parameter.
                new JSONAsync().new AsyncParserMessageClassic(db, "conversation", uuid).execute(body);
            }
        });
    }

    public void getMessage(int messageid, boolean fullUser, final String uuid) {
        get("messenger/" + messageid, params("fullUser", fullUser), uuid, new Reply() {
            public void onResponse(String body) throws JSONException {
                // Depending on fullUser, sender and recipient come either as embedded user objects
                // or as plain ids. createMessageObject accepts both forms.
                Message message = createMessageObject(new JSONObject(body));
                ArrayList<User> users = new ArrayList<User>();
                // Only embedded users are stored; with plain ids the list stays empty and
                // setUsersAsync gets an empty list.
                if (message.getSender_object() != null) users.add(message.getSender_object());
                if (message.getRecipient_object() != null) users.add(message.getRecipient_object());
                db.setUsersAsync(users, false, null);
                ArrayList<Message> messages = new ArrayList<Message>();
                messages.add(message);
                // The single message is wrapped in a list and stored under the tag "message", with
                // true as the last flag.
                db.setMessages(messages, "message", uuid, true);
            }
        });
    }

    public void markMessageRead(int messageid, String uuid) {
        request("PUT", "messenger/" + messageid + "/read", null, null, uuid, null);
    }

    public void deleteMessage(long messageid, String uuid) {
        request("DELETE", "messenger/" + messageid, null, null, uuid, null);
    }

    public void sendMessage(int recipient, String message) {
        // Delegates with an empty topic. Because the topic is "" and not null, the topic parameter
        // is still sent.
        sendMessage(recipient, "", message);
    }

    public void sendMessage(int recipient, String topic, String message) {
        send("POST", "messenger", params("recipient", recipient, "topic", topic, "message", message));
    }

    public void sendIsTyping(int userid, int status, String uuid) {
        send("POST", "messenger/typing", params("userid", userid, "status", status));
    }

    // ----------------------------------------------------------------------------------------------
    // Locations
    // ----------------------------------------------------------------------------------------------

    private Reply locationParser(final String type, final String uuid) {
        // One reply shape serves all four location lookups; only the tag handed to the async
        // parser differs, so results from each endpoint can be told apart.
        return new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserLocationClassic(db, type, uuid).execute(body);
            }
        };
    }

    public void getNearestLocations(double latitude, double longitude, int radius, String uuid) {
        get("locations/nearest", params("lat", latitude, "lon", longitude, "radius", radius), uuid, locationParser("nearestLocation", uuid));
    }

    public void searchLocation(String term, double latitude, double longitude, int radius, String uuid) {
        get("locations/search", params("q", term, "lat", latitude, "lon", longitude, "radius", radius), uuid,
                locationParser("searchLocation", uuid));
    }

    /**
     * With no parameters, the request is sent to the bare locations path with no query string.
     */
    public void getAllLocations(String uuid) {
        get("locations", null, uuid, locationParser("allLocations", uuid));
    }

    public void getTypedLocations(String type, String uuid) {
        get("locations", params("type", type), uuid, locationParser("typedLocation", uuid));
    }

    public void getRating(final Context context, int locationid, final String uuid) {
        get("locations/" + locationid + "/rating", null, uuid, new Reply() {
            public void onResponse(String body) {
                // The given context is passed on to the rating parser; setRating passes the
                // APICaller's own context here.
                new JSONAsync().new AsyncParserRating(db, context, "rating", uuid).execute(body);
            }
        });
    }

    public void setRating(int locationid, int rating, String comment) {
        // The POST is queued before the GET below, and the single executor thread runs them in
        // that order, so the rating read back already counts this one. The GET gets a null uuid,
        // so its failure reaches no adapter.
        send("POST", "locations/" + locationid + "/rating", params("rating", rating, "comment", comment));
        // the changed figures reach the stored rating, which the location screens show
        getRating(ctx, locationid, null);
    }

    // ----------------------------------------------------------------------------------------------
    // Events, eMeetings, galleries, cinema
    // ----------------------------------------------------------------------------------------------

    public void getPartyTips(boolean guests, int offset, int limit, final String uuid) {
        get("events", params("guests", guests, "offset", offset, "limit", limit), uuid, new Reply() {
            public void onResponse(String body) {
                // The guests flag only shapes the query; a guests array in the reply is parsed by
                // createEventObject when present.
                new JSONAsync().new AsyncParserEvent(db, "getPartyTips", uuid).execute(body);
            }
        });
    }

    public void attendEvent(int eventid, String uuid) {
        request("POST", "events/" + eventid + "/attend", null, null, uuid, null);
    }

    public void unattendEvent(int eventid, String uuid) {
        request("DELETE", "events/" + eventid + "/attend", null, null, uuid, null);
    }

    public void getEMeetings(int gender, int range, int offset, int limit, final String uuid) {
        get("emeetings", params("gender", gender, "range", range, "offset", offset, "limit", limit), uuid, new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserEMeetings(db, "getEMeetings", uuid).execute(body);
            }
        });
    }

    public void sendEMeeting(String message, int gender, int age) {
        // Gender and age are sent as integers turned to strings; a null message is left out of the
        // form body.
        send("POST", "emeetings", params("message", message, "gender", gender, "age", age));
    }

    public void getGalleries(int offset, int limit, final String uuid) {
        get("galleries", params("offset", offset, "limit", limit), uuid, new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserGalleries(db, "getGalleries", uuid).execute(body);
            }
        });
    }

    public void getMovies(final String uuid) {
        get("movies", null, uuid, new Reply() {
            public void onResponse(String body) {
                // The movies call takes no parameters; paging and filtering are left to the
                // server.
                new JSONAsync().new AsyncParserMovies(db, "getMovies", uuid).execute(body);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------
    // Forum
    // ----------------------------------------------------------------------------------------------

    public void getForumTopics(boolean fullUser, final String uuid) {
        get("forum/topics", params("fullUser", fullUser), uuid, new Reply() {
            public void onResponse(String body) {
                // All forum getters hand the raw body to a JSONAsync parser tagged with the method
                // name, so parse errors stay outside request().
                new JSONAsync().new AsyncParserForumTopics(db, "getForumTopics", uuid).execute(body);
            }
        });
    }

    public void getForumThreads(int topicid, int offset, int limit, boolean fullUser, final String uuid) {
        get("forum/topics/" + topicid + "/threads", params("offset", offset, "limit", limit, "fullUser", fullUser), uuid, new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserForumThreads(db, "getForumThreads", uuid).execute(body);
            }
        });
    }

    public void getForumPosts(int threadid, int topicid, int offset, int limit, boolean fullUser, String order, final String uuid) {
        get("forum/threads/" + threadid + "/posts", params("topicid", topicid, "offset", offset, "limit", limit, "fullUser", fullUser,
                "order", order), uuid, new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserForumPosts(db, "getForumPosts", uuid).execute(body);
            }
        });
    }

    public void sendForumThread(int topicId, String subject, String message) {
        // Creating a thread posts to the topic, while editing one (below) puts to the thread and
        // carries the topic and first post ids as parameters.
        send("POST", "forum/topics/" + topicId + "/threads", params("subject", subject, "message", message));
    }

    public void sendForumThreadEdit(int topicId, int threadId, int postId, String subject, String message) {
        send("PUT", "forum/threads/" + threadId, params("topicid", topicId, "postid", postId, "subject", subject, "message", message));
    }

    public void sendForumPost(int topicId, int threadId, String message) {
        send("POST", "forum/threads/" + threadId + "/posts", params("topicid", topicId, "message", message));
    }

    public void sendForumPostEdit(int topicId, int threadId, int postId, String message) {
        send("PUT", "forum/posts/" + postId, params("topicid", topicId, "threadid", threadId, "message", message));
    }

    public void sendForumSpamReport(int topicId, int threadId, int postId) {
        // Spam reports have no body besides the ids, and their outcome is not reported.
        send("POST", "forum/posts/" + postId + "/spam", params("topicid", topicId, "threadid", threadId));
    }

    // ----------------------------------------------------------------------------------------------
    // Redaktion
    // ----------------------------------------------------------------------------------------------

    public void getArticles(int offset, int limit, boolean withComments, final String uuid) {
        get("articles", params("offset", offset, "limit", limit, "withComments", withComments), uuid, new Reply() {
            public void onResponse(String body) {
                // withComments is sent as "true" or "false" and controls only what the server
                // includes.
                new JSONAsync().new AsyncParserArticles(db, "getArticles", uuid).execute(body);
            }
        });
    }

    public void getArticleComments(int articleid, int offset, int limit, final String uuid) {
        get("articles/" + articleid + "/comments", params("offset", offset, "limit", limit), uuid, new Reply() {
            public void onResponse(String body) {
                new JSONAsync().new AsyncParserArticleComments(db, "getArticleComments", uuid).execute(body);
            }
        });
    }

    public void getShortnews(String day, int offset, int limit, final String uuid) {
        get("shortnews", params("day", day, "offset", offset, "limit", limit), uuid, new Reply() {
            public void onResponse(String body) {
                // The day string is sent as is; a null day drops the parameter entirely.
                new JSONAsync().new AsyncParserShortnews(db, "getShortnews", uuid).execute(body);
            }
        });
    }

    public void sendArticleComment(int articleId, String message, int replyTo) {
        // replyTo is always sent because it is an int.
        send("POST", "articles/" + articleId + "/comments", params("message", message, "reply_to", replyTo));
    }

    // ----------------------------------------------------------------------------------------------
    // Push registration, session
    // ----------------------------------------------------------------------------------------------

    public void sendC2DMData(String registrationId, boolean active) {
        send("POST", "push", params("registration_id", registrationId, "active", active));
    }

    public void deleteC2DMData(String registrationId) {
        // Sent as DELETE, so registration_id ends up in the URL query, not in a body.
        send("DELETE", "push", params("registration_id", registrationId));
    }

    public void logout(String uuid, String registrationId) {
        // A null registration id drops the parameter, so the logout is then sent with no
        // parameters. The adapter under uuid hears only of a failure.
        request("POST", "logout", params("registration_id", registrationId), null, uuid, null);
    }

    // ----------------------------------------------------------------------------------------------
    // JSON to models
    // ----------------------------------------------------------------------------------------------

    public User createUserObject(JSONObject json) throws JSONException {
        // userid and username are required and throw if missing; every other field is optional
        // with a default.
        User user = new User(json.getInt("userid"), json.getString("username"));
        user.setAge(json.optInt("age", -1));
        // Tri-state: a missing or JSON-null single gives -1, true gives 1, false gives 0. isNull
        // is true for an absent key as well.
        user.setSingle(json.isNull("single") ? -1 : (json.getBoolean("single") ? 1 : 0));
        // A missing gender becomes the four-letter string "null", not a Java null, so string
        // comparisons never see a null.
        user.setGender(json.optString("gender", "null"));
        user.setTeammember(json.optBoolean("teammember"));
        user.setVip(json.optBoolean("vip"));
        user.setOnline(json.optBoolean("online"));
        user.setMobile(json.optBoolean("mobile"));
        user.setModerator(json.optBoolean("moderator"));
        user.setBuddy(json.optBoolean("is_buddy"));
        user.setHas_birthday(json.optBoolean("has_birthday"));
        user.setHas_profile_picture(json.optBoolean("has_profile_picture"));
        user.setCommonBuddies(json.optInt("common_buddies"));
        user.setIgnored(json.optBoolean("ignored"));
        user.isIgnoringMe = json.optBoolean("ignoring_me");
        user.setDeleted(json.optBoolean("deleted"));
        // An empty string marks a user that did not come from the visits list.
        user.profile_visit_timestamp = json.optString("visit_timestamp", "");
        // likes_location is set only when the array is present; otherwise the User keeps whatever
        // its constructor gave it.
        JSONArray likes = json.optJSONArray("likes_location");
        if (likes != null) {
            List<Integer> ids = new ArrayList<Integer>();
            for (int i = 0; i < likes.length(); i++) {
                ids.add(likes.getInt(i));
            }
            user.setLikes_location(ids);
        }
        // The presence of registered_since gates all profile fields. Plain user replies skip the
        // block and leave them untouched, while profile replies fill them, with "" or 0 for
        // missing parts.
        if (json.has("registered_since")) {
            user.setRegistered_since(json.getString("registered_since"));
            user.setLast_profile_edit(json.optString("last_profile_edit"));
            user.setLast_login(json.optString("last_login"));
            user.setGuestbook_entries(json.optInt("guestbook_entries"));
            user.setForum_entries(json.optInt("forum_entries"));
            user.setComment_entries(json.optInt("comment_entries"));
            user.setTu_points(json.optInt("tu_points"));
            user.setSelf_descr(json.optString("self_descr"));
            user.setHobbies(json.optString("hobbies"));
            user.setLikes(json.optString("likes"));
            user.setDislikes(json.optString("dislikes"));
            user.setMotto(json.optString("motto"));
            user.setMy_message(json.optString("my_message"));
            user.setFor_my_buddies(json.optString("for_my_buddies"));
        }
        return user;
    }

    public Message createMessageObject(JSONObject json) throws JSONException {
        Message message = new Message(json.getInt("id"));
        // sender is either an embedded user object or a plain integer id. Without either, getInt
        // throws and the whole message fails to parse.
        JSONObject sender = json.optJSONObject("sender");
        if (sender != null) {
            message.setSender_object(createUserObject(sender));
            // The numeric id is copied from the embedded user, so getSender() is set in both
            // forms.
            message.setSender(message.getSender_object().getId());
        } else {
            message.setSender(json.getInt("sender"));
        }
        JSONObject recipient = json.optJSONObject("recipient");
        if (recipient != null) {
            message.setRecipient_object(createUserObject(recipient));
            message.setRecipient(message.getRecipient_object().getId());
        } else {
            message.setRecipient(json.getInt("recipient"));
        }
        // senttime and message are required; topic, read and fromMobile default to "", false and
        // false.
        message.setSenttime(json.getString("senttime"));
        message.setTopic(json.optString("topic"));
        message.setMessage(json.getString("message"));
        message.setRead(json.optBoolean("read"));
        message.setFromMobile(json.optBoolean("fromMobile"));
        return message;
    }

    public Article createArticle(JSONObject json) throws JSONException {
        Article article = new Article(json.getInt("id"));
        article.title = json.getString("title");
        article.text = json.getString("text");
        article.date = json.getString("date");
        article.edited = json.optString("edited");
        // The author is read as a string even though userid is numeric elsewhere; getString
        // converts a number such as 42 to "42".
        article.author = json.getJSONObject("user").getString("userid");
        article.num_comments = json.optInt("num_comments");
        // Without the field, comments count as allowed through the default "yes".
        article.comments_allowed = json.optString("comments_allowed", "yes");
        return article;
    }

    public ArticleComment createArticleComment(JSONObject json) throws JSONException {
        ArticleComment comment = new ArticleComment(json.getInt("id"), json.getInt("articleid"));
        comment.author = json.getJSONObject("user").getInt("userid");
        comment.date = json.getString("date");
        comment.text = json.getString("text");
        // -1 stands for a missing reply_to.
        comment.reply_to = json.optInt("reply_to", -1);
        return comment;
    }

    public ForumTopic createForumTopicObject(JSONObject json, int requestedUser) throws JSONException {
        // Only id and title are required; the other fields fall back to "", 0 or false.
        ForumTopic topic = new ForumTopic(json.getInt("id"));
        topic.title = json.getString("title");
        topic.description = json.optString("description");
        topic.newestdate = json.optString("newestdate");
        topic.newestuserid = json.optInt("newestuserid");
        topic.newestusername = json.optString("newestusername");
        topic.posts = json.optInt("posts");
        topic.internal = json.optBoolean("internal");
        return topic;
    }

    public ForumThread createForumThreadObject(JSONObject json) throws JSONException {
        // id, topicid and title are required; the rest default to "", 0 or false.
        ForumThread thread = new ForumThread(json.getInt("id"), json.getInt("topicid"));
        thread.title = json.getString("title");
        thread.post = json.optString("post");
        thread.userid = json.optInt("userid");
        thread.username = json.optString("username");
        thread.created = json.optString("created");
        thread.edited = json.optString("edited");
        thread.newestdate = json.optString("newestdate");
        thread.newestuserid = json.optInt("newestuserid");
        thread.newestusername = json.optString("newestusername");
        thread.posts = json.optInt("posts");
        thread.pinned = json.optBoolean("pinned");
        thread.closed = json.optBoolean("closed");
        return thread;
    }

    public ForumPost createForumPostObject(int threadid, int topicid, JSONObject json) throws JSONException {
        // The thread and topic ids come from the caller; from the reply, id, text and userid are
        // required.
        ForumPost post = new ForumPost(json.getInt("id"), threadid, topicid);
        post.text = json.getString("text");
        post.userid = json.getInt("userid");
        post.username = json.optString("username");
        post.created = json.optString("created");
        post.edited = json.optString("edited");
        post.isFirstPost = json.optBoolean("isFirstPost");
        return post;
    }

    public Shortnews createShortnews(JSONObject json) throws JSONException {
        Shortnews news = new Shortnews();
        // A missing id becomes 0, while date and text are required.
        news.id = json.optInt("id");
        news.date = json.getString("date");
        news.text = json.getString("text");
        return news;
    }

    public Event createEventObject(JSONObject json) throws JSONException {
        Event event = new Event(json.getInt("id"));
        event.title = json.getString("title");
        event.location = json.optString("location");
        event.description = json.optString("description");
        // date is required like id and title; location and description fall back to "".
        event.date = json.getString("date");
        event.subscribed = json.optBoolean("subscribed");
        event.subscribercount = json.optInt("subscribercount");
        JSONArray guests = json.optJSONArray("guests");
        // Guests are parsed only when the reply includes the array; one malformed guest throws for
        // the whole event.
        if (guests != null) {
            event.guests = createUsers(guests);
        }
        return event;
    }

    public Guestbook createGuestbookObject(JSONObject json, int requestedUser) throws JSONException {
        Guestbook gb = new Guestbook(json.getInt("id"));
        gb.writer = createUserObject(json.getJSONObject("writer"));
        gb.entry = json.getString("entry");
        gb.senttime = json.getString("senttime");
        // The null fallback keeps the answer null, not "", when there is none, so callers can test
        // for its absence.
        gb.answer = json.optString("answer", null);
        return gb;
    }

    public Gallery createGallery(JSONObject json) throws JSONException {
        Gallery gallery = new Gallery(json.getInt("id"));
        gallery.date = json.getString("date");
        gallery.title = json.getString("title");
        gallery.location = json.optString("location");
        gallery.pictures = json.optInt("pictures");
        // baseURL is required along with id, date and title.
        gallery.baseURL = json.getString("baseURL");
        gallery.missing = json.optString("missing");
        // best defaults to 1, not 0, when the field is missing.
        gallery.best = json.optInt("best", 1);
        return gallery;
    }

    public eMeeting createEMeeting(JSONObject json) throws JSONException {
        eMeeting meeting = new eMeeting(json.getInt("id"));
        // userid, meetmsg and date are required; username, gender and meetage fall back to "" or
        // 0.
        meeting.userid = json.getInt("userid");
        meeting.username = json.optString("username");
        meeting.gender = json.optInt("gender");
        meeting.meetage = json.optInt("meetage");
        meeting.meetmsg = json.getString("meetmsg");
        meeting.date = json.getString("date");
        return meeting;
    }

    public Movie createMovie(JSONObject json) throws JSONException {
        Movie movie = new Movie(json.getInt("id"));
        movie.title = json.getString("title");
        movie.description = json.optString("description");
        movie.link = json.optString("link");
        movie.picture = json.optString("picture");
        movie.fsk = json.optInt("fsk");
        movie.week = json.optInt("week");
        movie.trailerURL = json.optString("trailerURL");
        JSONArray screenings = json.optJSONArray("screenings");
        // The loop runs zero times when screenings is absent, leaving the movie with no
        // screenings.
        for (int i = 0; screenings != null && i < screenings.length(); i++) {
            JSONObject jsonScreening = screenings.getJSONObject(i);
            Screening screening = new Screening();
            // Each screening takes the movie's id, not one from the reply.
            screening.id = movie.id;
            screening.name = jsonScreening.getString("name");
            JSONObject times = jsonScreening.getJSONObject("times");
            // times maps a time key to an array of URLs. For example, {"20:00": ["a", "b"]} gives
            // one ScreeningTime for "20:00" holding both URLs.
            for (Iterator<String> it = times.keys(); it.hasNext(); ) {
                String time = it.next();
                ScreeningTime screeningTime = new ScreeningTime(time);
                // Each time key must map to an array; anything else throws and the whole movie
                // fails.
                JSONArray urls = times.getJSONArray(time);
                for (int j = 0; j < urls.length(); j++) {
                    screeningTime.screeningURLs.add(urls.getString(j));
                }
                screening.screeningTimes.add(screeningTime);
            }
            movie.screenings.add(screening);
        }
        return movie;
    }

    public Location createLocationObject(JSONObject json) throws JSONException {
        Location loc = new Location();
        // id, location_type, name, latitude and longitude are required. All other fields default
        // to "", 0 or, for distance, 0.0.
        loc.id = json.getInt("id");
        loc.location_type = json.getString("location_type");
        loc.name = json.getString("name");
        loc.street = json.optString("street");
        loc.city = json.optString("city");
        loc.zip_code = json.optInt("zip_code");
        loc.description = json.optString("description");
        loc.phone = json.optString("phone");
        loc.fax = json.optString("fax");
        loc.url = json.optString("url");
        loc.parking = json.optString("parking");
        loc.dest_group = json.optString("dest_group");
        loc.dresscode = json.optString("dresscode");
        loc.music = json.optString("music");
        loc.distance = json.optDouble("distance", 0);
        loc.latitude = json.getDouble("latitude");
        loc.longitude = json.getDouble("longitude");
        // A missing tags or pictures array gives an empty array instead of null.
        loc.tags = strings(json.optJSONArray("tags"));
        loc.pictures = strings(json.optJSONArray("pictures"));
        // The map is always created, so a location without opening hours has an empty map, not
        // null.
        loc.opening_hours = new HashMap<String, ArrayList<ArrayList<String>>>();
        JSONObject hours = json.optJSONObject("opening_hours");
        if (hours != null) {
            // Each day key maps to a list of spans, and each span is a list of strings. For
            // example, {"mon": [["18:00", "02:00"]]} stores one span with two entries under "mon".
            for (Iterator<String> it = hours.keys(); it.hasNext(); ) {
                String day = it.next();
                ArrayList<ArrayList<String>> times = new ArrayList<ArrayList<String>>();
                JSONArray spans = hours.getJSONArray(day);
                for (int i = 0; i < spans.length(); i++) {
                    JSONArray span = spans.getJSONArray(i);
                    ArrayList<String> openClose = new ArrayList<String>();
                    for (int j = 0; j < span.length(); j++) {
                        openClose.add(span.getString(j));
                    }
                    times.add(openClose);
                }
                loc.opening_hours.put(day, times);
            }
        }
        // Without a rating object, an empty Rating for this location is used, so loc.rating is
        // never null.
        loc.rating = json.has("rating") ? createRatingObject(json.getJSONObject("rating")) : new Rating(loc.id);
        // The location id overrides any locationid from the nested rating, so the two always
        // agree.
        loc.rating.locationid = loc.id;
        return loc;
    }

    /**
     * A null array gives a length-0 result, and the loop does not run.
     */
    private static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    public Rating createRatingObject(JSONObject json) throws JSONException {
        // locationid is required; the average falls back to 0 and is narrowed from double to
        // float.
        Rating rating = new Rating(json.getInt("locationid"));
        rating.average_rating = (float) json.optDouble("average_rating", 0);
        rating.number_of_ratings = json.optInt("number_of_ratings");
        JSONObject histogram = json.optJSONObject("histogram");
        // The histogram keys "1" to "5" fill the star counts, and a missing key counts as 0. {"5":
        // 3, "1": 1} sets stars_5 to 3, stars_1 to 1 and the rest to 0.
        if (histogram != null) {
            rating.stars_1 = histogram.optInt("1");
            rating.stars_2 = histogram.optInt("2");
            rating.stars_3 = histogram.optInt("3");
            rating.stars_4 = histogram.optInt("4");
            rating.stars_5 = histogram.optInt("5");
        }
        JSONArray userRatings = json.optJSONArray("user_ratings");
        for (int i = 0; userRatings != null && i < userRatings.length(); i++) {
            JSONObject jsonRating = userRatings.getJSONObject(i);
            // Each user rating is tied to the enclosing rating's location id; its userid and
            // rating are required.
            UserRating userRating = new UserRating(jsonRating.getInt("userid"), rating.locationid);
            userRating.rating = (float) jsonRating.getDouble("rating");
            userRating.comment = jsonRating.optString("comment");
            userRating.date = jsonRating.optString("date");
            JSONObject user = jsonRating.optJSONObject("user");
            // The rater's user object is optional; when absent, userRating.user is left unset.
            if (user != null) {
                userRating.user = createUserObject(user);
            }
            rating.user_ratings.add(userRating);
        }
        return rating;
    }
}
