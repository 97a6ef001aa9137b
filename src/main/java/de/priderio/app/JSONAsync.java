/*
 * Turns JSON response strings from the API into model objects on a background thread and hands
 * them to a DBHelper for storage. Each inner class is an AsyncTask built with a DBHelper and
 * pass-through values such as type and uuid, then started with execute() on one or more response
 * strings. doInBackground parses every string, either through factory methods on database.getApi()
 * or, in the Jackson variants, by walking the token stream directly. It also collects the user
 * objects nested in the data and sends them to the database. onPostExecute runs on the UI thread:
 * a non-null result goes with the stored values to the matching DBHelper setter, and null, which
 * marks a parse failure, shows a short error toast. The inner classes are not static, so each one
 * is created through a JSONAsync instance.
 */
package de.priderio.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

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
import de.priderio.app.models.Shortnews;
import de.priderio.app.models.User;
import de.priderio.app.models.UserRating;
import de.priderio.app.models.eMeeting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncParsers to extract data objects from API-living JSON objects
 */
public class JSONAsync {

    /**
     * Every parser calls this from onPostExecute on the UI thread, which Toast requires, whenever
     * doInBackground returned null. The message text comes from the json_failed string resource of
     * the given context.
     */
    private static void showErrorToast(Context context) {
    	Toast.makeText(context, context.getResources().getString(R.string.json_failed), Toast.LENGTH_SHORT).show();
    }

    // ----------------------------------------------------------------------------------------------
    // ARTICLES
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserArticles extends AsyncTask<String, Integer, ArrayList<Article>> {
        /**
         * The DBHelper supplies the API factory used during parsing and receives the finished
         * list; type and uuid are not read here and go unchanged to setArticles.
         */
        DBHelper database;
        String type;
        String uuid;

        /**
         * Only stores the target and the pass-through values; the JSON strings themselves arrive
         * later as the arguments of execute().
         */
        public AsyncParserArticles(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response must be a JSON array of article objects, each with a nested "user" object.
         * Results from several responses are joined in order. Parsing is all or nothing: a
         * JSONException in any response returns null, which drops the articles of earlier
         * responses, and no users are saved. With no response strings the result is an empty,
         * non-null list, which still reaches setArticles.
         */
        @Override
        protected ArrayList<Article> doInBackground(String... params) {
            ArrayList<Article> articles = new ArrayList<Article>();
            // Users are gathered across all responses so they can be handed over in one call after
            // the loop; nothing removes duplicates, so an author of three articles appears three
            // times.
            ArrayList<User> users = new ArrayList<User>();
            for (String response : params) {
                try {
                    JSONArray article_array = new JSONArray(response);
                    for (int i = 0; i < article_array.length(); i++) {
                        JSONObject json_article = article_array.getJSONObject(i);
                        Article article = database.getApi().createArticle(json_article);
                        // getJSONObject throws when "user" is missing or is not an object, and
                        // that fails the whole task.
                        User user = database.getApi().createUserObject(json_article.getJSONObject("user"));
                        users.add(user);
                        article.user = user;
                        // The article carries both the user object and its username, copied at
                        // parse time.
                        article.username = user.username;

                        // Check for images
                        article.textWithoutPictures = article.text;
                        // Captures the src value of each img tag, quoted with either ' or ". For
                        // the text a<img src="/p/1.jpg">b, group(1) is /p/1.jpg, and the tag is
                        // cut so that textWithoutPictures becomes ab. The matcher runs on the
                        // original text, so later removals do not shift its positions.
                        Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
                        Matcher m = p.matcher(article.text);
                        while (m.find()) {
                            // The captured src is appended to a fixed host prefix, so the parser
                            // treats it as a path relative to that site.
                            String url = "http://www.community-portal.example" + m.group(1);
                            article.imageUrls.add(url);
                            String img_tag_entire = m.group();
                            // String.replace removes every identical copy of the tag at once. A
                            // second identical tag is still matched on the original text, so its
                            // URL is added again and its replace does nothing.
                            article.textWithoutPictures = article.textWithoutPictures.replace(img_tag_entire, "");
                        }

                        // Only the first 200 characters are styled
                        article.styledText = Html.fromHtml(article.textWithoutPictures.substring(0,
                                Math.min(200, article.textWithoutPictures.length())));

                        // styledText above is cut from the text without images: a 150-character
                        // text gives min(200, 150) = 150, so all of it is styled, while for a
                        // 500-character text only characters 0 to 199 go to Html.fromHtml.
                        articles.add(article);
                    }
                } catch (JSONException e) {
                    // Logs the raw response and returns null, which onPostExecute turns into the
                    // error toast.
                    Log.e("TUAPP", "AsyncParserArticles: Can't parse JSON: " + response);
                    return null;
                }
            }
            // Runs on the background thread and only after every response has parsed, so a failure
            // anywhere saves no users.
            database.setUsersAsync(users, false, null);
            return articles;
        }

        /**
         * Left empty because publishProgress is never called, so no progress values reach it.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the UI thread. Null means a parse failure and shows the toast; an empty list
         * means the responses held no articles and is still stored.
         */
        @Override
        protected void onPostExecute(ArrayList<Article> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setArticles()");
                database.setArticles(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // ArticleComments
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserArticleComments extends AsyncTask<String, Integer, ArrayList<ArticleComment>> {
    	/**
    	 * The same three references as in the article parser; type and uuid only pass through to
    	 * setArticleComments.
    	 */
    	DBHelper database;
    	String type;
    	String uuid;

    	public AsyncParserArticleComments(DBHelper database, String type, String uuid) {
    		this.database = database;
    		this.type = type;
    		this.uuid = uuid;
    	}

    	/**
    	 * Same shape as the article parser without image handling: each array element is a comment
    	 * with a nested "user" object that is required. The comment gets both the user and its
    	 * username.
    	 */
    	@Override
    	protected ArrayList<ArticleComment> doInBackground(String... params) {
    		ArrayList<ArticleComment> comments = new ArrayList<ArticleComment>();
            ArrayList<User> users = new ArrayList<User>();
            for (String response : params) {
                try {
                    JSONArray comment_array = new JSONArray(response);
                    for (int i = 0; i < comment_array.length(); i++) {
                        JSONObject json_comment = comment_array.getJSONObject(i);
                        ArticleComment comment = database.getApi().createArticleComment(json_comment);
                        User user = database.getApi().createUserObject(json_comment.getJSONObject("user"));
                        users.add(user);
                        comment.user = user;
                        comment.username = user.username;
                        comments.add(comment);
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserArticleComments: Can't parse JSON: " + response);
                    return null;
                }
            }
            // Reached only when every response parsed, so the comment authors are saved only on
            // full success.
            database.setUsersAsync(users, false, null);
    		return comments;
    	}

    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    	}

    	/**
    	 * A non-null list, even an empty one, goes to setArticleComments with the stored type and
    	 * uuid.
    	 */
    	@Override
    	protected void onPostExecute(ArrayList<ArticleComment> result) {
    		if (result != null) {
    			Log.d("JSONAsync", "JSON parsed, result sent to database.setArticles()");
    			database.setArticleComments(result, type, uuid);
    		} else {
    			showErrorToast(database.getContext());
    		}
    	}
    }

    // ----------------------------------------------------------------------------------------------
    // Forum Topics
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserForumTopics extends AsyncTask<String, Integer, ArrayList<ForumTopic>> {
        /**
         * Stored values for the topic request; requested_user is read by both the factory call and
         * setForumTopics.
         */
        DBHelper database;
        String type;
        String uuid;
        /**
         * The constructor does not assign this field, so it holds the int default 0 unless it is
         * set directly before execute().
         */
        int requested_user;

        public AsyncParserForumTopics(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain JSON array of topic objects, and requested_user is passed with
         * each one to createForumTopicObject. Unlike the article parsers, no users are collected
         * here.
         */
        @Override
        protected ArrayList<ForumTopic> doInBackground(String... params) {
            ArrayList<ForumTopic> topics = new ArrayList<ForumTopic>();
            for (String response : params) {
                try {
                    JSONArray all_topics = new JSONArray(response);
                    for (int i = 0; i < all_topics.length(); i++) {
                        JSONObject single_topic = all_topics.getJSONObject(i);
                        topics.add(database.getApi().createForumTopicObject(single_topic, requested_user));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserForumTopics: Can't parse JSON: " + response);
                    return null;
                }
            }
            return topics;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * The list and requested_user go to setForumTopics together, so the stored topics are tied
         * to the same user value used while parsing.
         */
        @Override
        protected void onPostExecute(ArrayList<ForumTopic> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setForumTopics()");
                database.setForumTopics(requested_user, result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }
    
    // ----------------------------------------------------------------------------------------------
    // Forum Threads
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserForumThreads extends AsyncTask<String, Integer, ArrayList<ForumThread>> {
        /**
         * Same stored values as the topic parser; requested_user is not read by any method of this
         * class.
         */
        DBHelper database;
        String type;
        String uuid;
        int requested_user;

        public AsyncParserForumThreads(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Here each response is a JSON object whose "threads" key holds the array. A response
         * without that key, or a bare array, throws JSONException and makes the task return null.
         */
        @Override
        protected ArrayList<ForumThread> doInBackground(String... params) {
            ArrayList<ForumThread> threads = new ArrayList<ForumThread>();
            for (String response : params) {
                try {
                    JSONObject all_threads_object = new JSONObject(response);
                    JSONArray all_threads = all_threads_object.getJSONArray("threads");
                    for (int i = 0; i < all_threads.length(); i++) {
                        JSONObject single_thread = all_threads.getJSONObject(i);
                        threads.add(database.getApi().createForumThreadObject(single_thread));
                    }
                } catch (JSONException e) {
                    // Unlike the other parsers, this log line does not include the response text.
                    Log.e("TUAPP", "AsyncParserForumThreads: Can't parse JSON.");
                    return null;
                }
            }
            return threads;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(ArrayList<ForumThread> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setForumThreads()");
                database.setForumThreads(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }
    
    // ----------------------------------------------------------------------------------------------
    // Forum Posts
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserForumPosts extends AsyncTask<String, Integer, ArrayList<ForumPost>> {
        /**
         * Stored values passed unchanged to setForumPosts once parsing succeeds.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserForumPosts(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is one thread object with "threadid", "topicid", a "posts" array and a
         * "users" object keyed by user id as a string. Every post receives the thread's two ids,
         * and its author is looked up in that map.
         */
        @Override
        protected ArrayList<ForumPost> doInBackground(String... params) {
            ArrayList<ForumPost> posts = new ArrayList<ForumPost>();
            for (String response : params) {
                try {
                    // Created per response, so the users of each thread are saved separately at
                    // the end of its own try block.
                    ArrayList<User> users = new ArrayList<User>();
                	JSONObject thread_object = new JSONObject(response);
                	JSONObject all_users = thread_object.getJSONObject("users");
                	HashSet<User> all_posters = new HashSet<User>();
                	JSONArray all_posts = thread_object.getJSONArray("posts");
                	int threadid = thread_object.getInt("threadid");
                	int topicid = thread_object.getInt("topicid");
                    for (int i = 0; i < all_posts.length(); i++) {
                        JSONObject single_post = all_posts.getJSONObject(i);
                        // Example: a post with userid 42 reads the author from
                        // all_users.getJSONObject("42"); a post whose id has no entry in the map
                        // throws, and the whole task fails.
                        User user = database.getApi().createUserObject(all_users.getJSONObject("" + single_post.getInt("userid")));
                        ForumPost post = database.getApi().createForumPostObject(threadid, topicid, single_post);
                        post.user = user;
                        // contains is a linear scan that uses User.equals, so how well this
                        // removes repeated posters depends on how User defines equality.
                        if (!users.contains(user)) {
                            users.add(user);
                        }
                        // Inserting at index 0 reverses the order: posts p1, p2, p3 from the
                        // response become p3, p2, p1. With several responses, the posts of later
                        // responses come before those of earlier ones.
                        posts.add(0, post);
                    }
                    // This call sits inside the try and is made for each response, with true as
                    // the flag where the other parsers pass false. Users from a thread parsed
                    // earlier are therefore already handed over even if a later response fails and
                    // the task returns null.
                    database.setUsersAsync(users, true, null);
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserForumPosts: Can't parse JSON: " + response);
                    return null;
                }
            }
            return posts;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(ArrayList<ForumPost> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setForumPosts()");
                database.setForumPosts(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Shortnews
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserShortnews extends AsyncTask<String, Integer, ArrayList<Shortnews>> {
        /**
         * Stored values passed unchanged to setShortnews.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserShortnews(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain array of shortnews objects built by createShortnews; the
         * results of several responses are joined in order. No user data is read.
         */
        @Override
        protected ArrayList<Shortnews> doInBackground(String... params) {
            ArrayList<Shortnews> news = new ArrayList<Shortnews>();
            for (String response : params) {
                try {
                    JSONArray news_array = new JSONArray(response);
                    for (int i = 0; i < news_array.length(); i++) {
                        JSONObject json_news = news_array.getJSONObject(i);
                        news.add(database.getApi().createShortnews(json_news));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserShortnews: Can't parse JSON: " + response);
                    return null;
                }
            }
            return news;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * A non-null list, empty or not, is stored; null shows the toast.
         */
        @Override
        protected void onPostExecute(ArrayList<Shortnews> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setShortnews()");
                database.setShortnews(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserEvent extends AsyncTask<String, Integer, ArrayList<Event>> {
        /**
         * Stored values passed unchanged to setEvents.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserEvent(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain array of event objects built by createEventObject. Any
         * JSONException, including one from the factory, discards everything and returns null.
         */
        @Override
        protected ArrayList<Event> doInBackground(String... params) {
            ArrayList<Event> new_events = new ArrayList<Event>();
            for (String response : params) {
                try {
                    JSONArray events_array = new JSONArray(response);
                    for (int i = 0; i < events_array.length(); i++) {
                        JSONObject json_object = events_array.getJSONObject(i);
                        new_events.add(database.getApi().createEventObject(json_object));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserEvent: Can't parse JSON: " + response);
                    return null;
                }
            }
            return new_events;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the UI thread and stores the events, or shows the error toast on null.
         */
        @Override
        protected void onPostExecute(ArrayList<Event> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON events parsed, result sent to database.setEvents()");
                database.setEvents(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Guestbooks
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserGuestbook extends AsyncTask<String, Integer, ArrayList<Guestbook>> {
        /**
         * requested_user is passed both to the factory for each entry and to setGuestbook, so
         * parsed entries and the stored list refer to the same user.
         */
        DBHelper database;
        String type;
        String uuid;
        int requested_user;

        /**
         * Unlike the other constructors, this one takes requested_user first, before the database.
         */
        public AsyncParserGuestbook(int requested_user, DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
            this.requested_user = requested_user;
        }

        /**
         * Each response is a plain array of guestbook entries, each built together with
         * requested_user.
         */
        @Override
        protected ArrayList<Guestbook> doInBackground(String... params) {
            ArrayList<Guestbook> new_guestbooks = new ArrayList<Guestbook>();
            for (String response : params) {
                try {
                    JSONArray guestbooks_array = new JSONArray(response);
                    for (int i = 0; i < guestbooks_array.length(); i++) {
                        JSONObject json_object = guestbooks_array.getJSONObject(i);
                        new_guestbooks.add(database.getApi().createGuestbookObject(json_object, requested_user));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserGuestbook: Can't parse JSON: " + response);
                    return null;
                }
            }
            return new_guestbooks;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Hands the entries to setGuestbook with requested_user first, matching how they were
         * built.
         */
        @Override
        protected void onPostExecute(ArrayList<Guestbook> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON guestbooks parsed, result sent to database.setGuestbooks()");
                database.setGuestbook(requested_user, result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Galleries
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserGalleries extends AsyncTask<String, Integer, ArrayList<Gallery>> {
        /**
         * Stored values passed unchanged to setGalleries.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserGalleries(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain array of gallery objects built by createGallery; no nested
         * users are read.
         */
        @Override
        protected ArrayList<Gallery> doInBackground(String... params) {
            ArrayList<Gallery> galleries = new ArrayList<Gallery>();
            for (String response : params) {
                try {
                    JSONArray galleries_array = new JSONArray(response);
                    for (int i = 0; i < galleries_array.length(); i++) {
                        JSONObject json_gallery = galleries_array.getJSONObject(i);
                        galleries.add(database.getApi().createGallery(json_gallery));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserGalleries: Can't parse JSON: " + response);
                    return null;
                }
            }
            return galleries;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<Gallery> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setGalleries()");
                database.setGalleries(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Movies
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserMovies extends AsyncTask<String, Integer, ArrayList<Movie>> {
        /**
         * Stored values passed unchanged to setMovies.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserMovies(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain array of movie objects built by createMovie, joined across
         * responses in order.
         */
        @Override
        protected ArrayList<Movie> doInBackground(String... params) {
            ArrayList<Movie> movies = new ArrayList<Movie>();
            for (String response : params) {
                try {
                    JSONArray movies_array = new JSONArray(response);
                    for (int i = 0; i < movies_array.length(); i++) {
                        JSONObject json_movie = movies_array.getJSONObject(i);
                        movies.add(database.getApi().createMovie(json_movie));
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserMovies: Can't parse JSON: " + response);
                    return null;
                }
            }
            return movies;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<Movie> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setMovies()");
                database.setMovies(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Users from Requests
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserUser extends AsyncTask<String, Integer, ArrayList<User>> {
        /**
         * type is stored but not read, because setBuddies takes only the list and uuid.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserUser(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is a plain array of user objects; every one becomes an entry of the
         * result. The result is stored as buddies instead of going through the user-saving path
         * used by the other parsers.
         */
        @Override
        protected ArrayList<User> doInBackground(String... params) {
            ArrayList<User> new_users = new ArrayList<User>();

            for (String response : params) {
                try {
                    JSONArray users_array = new JSONArray(response);
                    for (int i = 0; i < users_array.length(); i++) {
                        JSONObject json_object = users_array.getJSONObject(i);
                        User buddy = database.getApi().createUserObject(json_object);
                        new_users.add(buddy);
                    }

                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserUser: Can't parse JSON: " + response);
                    return null;
                }
            }
            return new_users;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * The whole list goes to setBuddies, so an empty array still reaches it as an empty list.
         */
        @Override
        protected void onPostExecute(ArrayList<User> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON users parsed, result sent to database.setUsersAsync()");
                database.setBuddies(result, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // eMeetings
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserEMeetings extends AsyncTask<String, Integer, ArrayList<eMeeting>> {
        /**
         * Stored values passed unchanged to setEMeetings.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserEMeetings(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is an array of meeting objects built by createEMeeting. A nested "user" is
         * optional here: optJSONObject returns null when the key is missing or is not an object,
         * and such meetings are kept without a saved user.
         */
        @Override
        protected ArrayList<eMeeting> doInBackground(String... params) {
            ArrayList<eMeeting> emeetings = new ArrayList<eMeeting>();
            ArrayList<User> users = new ArrayList<User>();
            for (String response : params) {
                try {
                    JSONArray emeetings_array = new JSONArray(response);
                    for (int i = 0; i < emeetings_array.length(); i++) {
                        JSONObject json_emeetings = emeetings_array.getJSONObject(i);
                        emeetings.add(database.getApi().createEMeeting(json_emeetings));
                        JSONObject json_user = json_emeetings.optJSONObject("user");
                        if (json_user != null) {
                            User user = database.getApi().createUserObject(json_user);
                            // Only non-null user objects from the factory are queued for saving.
                            if (user != null) {
                                users.add(user);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserEMeetings: Can't parse JSON: " + response);
                    return null;
                }
            }
            // All users are saved once after the loop, and only when every response parsed.
            database.setUsersAsync(users, false, null);
            return emeetings;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<eMeeting> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON parsed, result sent to database.setEMeetings()");
                database.setEMeetings(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Messages (Classic)
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserMessageClassic extends AsyncTask<String, Integer, ArrayList<Message>> {
        /**
         * Stored values passed unchanged to setMessages.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserMessageClassic(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is an array of message objects with optional "recipient" and "sender"
         * objects. Both are decoded as users and queued for saving, while the message itself is
         * built from the whole element by createMessageObject.
         */
        @Override
        protected ArrayList<Message> doInBackground(String... params) {
            ArrayList<Message> new_messages = new ArrayList<Message>();
            ArrayList<User> new_users_to_save = new ArrayList<User>();
            for (String response : params) {
                try {
                    JSONArray messages_array = new JSONArray(response);
                    for (int i = 0; i < messages_array.length(); i++) {
                        JSONObject json_object = messages_array.getJSONObject(i);

                        // Decoding recipient
                        JSONObject json_recipient = json_object.optJSONObject("recipient");
                        if (json_recipient != null) {
                            User user = database.getApi().createUserObject(json_recipient);
                            new_users_to_save.add(user);
                        }
                        // Decoding sender
                        JSONObject json_sender = json_object.optJSONObject("sender");
                        if (json_sender != null) {
                            User user = database.getApi().createUserObject(json_sender);
                            new_users_to_save.add(user);
                        }
                        // Decoding message
                        new_messages.add(database.getApi().createMessageObject(json_object));
                    }
                    // Called for each response, and the list is not cleared between responses, so
                    // every call after the first receives all users gathered so far.
                    database.setUsersAsync(new_users_to_save, false, null);
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserMessageClassic: Can't parse JSON: " + response);
                    return null;
                }
            }
            return new_messages;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Stores the messages through the same setter the Jackson message parser uses.
         */
        @Override
        protected void onPostExecute(ArrayList<Message> result) {
            if (result != null) {
                Log.d("TUAPP", "JSON messages parsed (classic), result sent to database.setMessages()");
                database.setMessages(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Messages (Jackson)
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserMessageJackson extends AsyncTask<String, Integer, ArrayList<Message>> {
        /**
         * Stored values passed unchanged to setMessages.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserMessageJackson(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Builds messages by walking the Jackson token stream instead of building a tree. Each
         * response must be a top-level array of message objects; any field whose value is an
         * object is decoded as a user and stored at once. The total time over all responses is
         * logged.
         */
        @Override
        protected ArrayList<Message> doInBackground(String... params) {
            long start_time = System.currentTimeMillis();
            ArrayList<Message> new_messages = new ArrayList<Message>();
            for (String response : params) {
                // A new factory and parser are created for each response string.
                MappingJsonFactory factory = new MappingJsonFactory();
                JsonParser jp;
                try {
                    jp = factory.createJsonParser(response);
                    JsonToken current;
                    // Consumes the opening START_ARRAY, so each pass of the outer loop starts on
                    // the START_OBJECT of the next message until END_ARRAY.
                    current = jp.nextToken();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Message msg = new Message();
                        // Each step lands on a FIELD_NAME until the END_OBJECT that closes the
                        // current message.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String fieldName = jp.getCurrentName();
                            current = jp.nextToken(); // move from field name to field value
                            // Any field with an object value is decoded as a user, whatever its
                            // name; sender and recipient ids are then taken from that user.
                            if (current == JsonToken.START_OBJECT) {
                                User user = new User();

                                // Reads the flat user fields by name and ignores unknown ones. A
                                // nested object or array inside the user is not skipped, so the
                                // user object must be flat.
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    String fieldNameUser = jp.getCurrentName();
                                    current = jp.nextToken();
                                    if ("userid".equals(fieldNameUser)) {
                                        user.userid = jp.getIntValue();
                                    } else if ("username".equals(fieldNameUser)) {
                                        user.username = jp.getText();
                                    } else if ("age".equals(fieldNameUser)) {
                                        user.age = jp.getIntValue();
                                    } else if ("single".equals(fieldNameUser)) {
                                        String tmp = jp.getText();
                                        // single has three states: a JSON null, whose text is
                                        // "null", gives -1; true gives 1; false gives 0.
                                        if ("null".equals(tmp)) user.single = -1;
                                        else
                                            user.single = (jp.getValueAsBoolean() ? 1 : 0);
                                    } else if ("teammember".equals(fieldNameUser)) {
                                        user.teammember = jp.getBooleanValue();
                                    } else if ("gender".equals(fieldNameUser)) {
                                        user.gender = jp.getText();
                                    } else if ("vip".equals(fieldNameUser)) {
                                        user.vip = jp.getBooleanValue();
                                    } else if ("online".equals(fieldNameUser)) {
                                        user.online = jp.getBooleanValue();
                                    } else if ("mobile".equals(fieldNameUser)) {
                                        user.mobile = jp.getBooleanValue();
                                    } else if ("has_birthday".equals(fieldNameUser)) {
                                        user.has_birthday = jp.getBooleanValue();
                                    } else if ("has_profile_picture".equals(fieldNameUser)) {
                                        user.has_profile_picture = jp.getBooleanValue();
                                    }
                                }
                                // Each nested user is stored straight away from the background
                                // thread, one call per user, instead of as a batch at the end.
                                database.setUser(user, null, false);
                                if (fieldName == "sender") msg.setSender(user.getId());
                                else if (fieldName == "recipient")
                                    msg.setRecipient(user.getId());
                                // The user object has been fully consumed, so the scalar matching
                                // below is skipped for this field.
                                continue;
                            }

                            // Scalar fields are matched by name; sender and recipient are read
                            // here when the API sends them as plain numbers rather than objects.
                            if ("id".equals(fieldName)) {
                                msg.id = jp.getIntValue();
                            } else if ("recipient".equals(fieldName)) {
                                msg.recipient = jp.getIntValue();
                            } else if ("sender".equals(fieldName)) {
                                msg.sender = jp.getIntValue();
                            } else if ("senttime".equals(fieldName)) {
                                msg.senttime = jp.getText();
                            } else if ("topic".equals(fieldName)) {
                                msg.topic = jp.getText();
                            } else if ("message".equals(fieldName)) {
                                msg.message = jp.getText();
                            } else if ("read".equals(fieldName)) {
                                // getValueAsBoolean also converts non-boolean tokens, so read and
                                // fromMobile accept more than true and false.
                                msg.read = jp.getValueAsBoolean();
                            } else if ("fromMobile".equals(fieldName)) {
                                msg.fromMobile = jp.getValueAsBoolean();
                            } else {
                                // skipChildren jumps over a whole array or object value and does
                                // nothing for a scalar.
                                jp.skipChildren(); // a field not used here
                            }
                        }
                        new_messages.add(msg);
                    }
                    // Closes the parser only after a response was fully read.
                    jp.close();

                } catch (JsonParseException e) {
                    // A syntax error in any response returns null, so the UI shows the toast and
                    // no messages are stored.
                    Log.e("TUAPP", "AsyncParserMessagesJackson: Can't parse JSON: " + response);
                    return null;
                } catch (IOException e) {
                    // An IOException is only printed: parsing moves on to the next response, and
                    // the messages already built are kept.
                    e.printStackTrace();
                }
            }

            long end_time = System.currentTimeMillis();
            // The elapsed time covers all responses, from before the first parser was created to
            // after the last one.
            Log.d("JSON", "Jackson time: " + (end_time - start_time) + "ms");
            return new_messages;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<Message> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON messages parsed, result sent to database.setMessages()");
                database.setMessages(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Locations (Classic)
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserLocationClassic extends AsyncTask<String, Integer, ArrayList<Location>> {
        /**
         * Stored values passed unchanged to setLocations.
         */
        DBHelper database;
        String type;
        String uuid;

        public AsyncParserLocationClassic(DBHelper database, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
        }

        /**
         * Each response is an array of locations. Every element needs a "rating" object with a
         * "user_ratings" array whose entries each have a "user" object, and a missing piece fails
         * the whole task. The raters are collected for saving; this loop does not attach them to
         * loc.
         */
        @Override
        protected ArrayList<Location> doInBackground(String... params) {
            ArrayList<Location> new_locations = new ArrayList<Location>();
            ArrayList<User> new_users_to_save = new ArrayList<User>();
            long start = System.currentTimeMillis();
            for (String response : params) {
                try {
                    JSONArray a = new JSONArray(response);
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject json_object = a.getJSONObject(i);
                        Location loc = database.getApi().createLocationObject(json_object);

                        // Decode User Ratings
                        JSONObject json_rating = json_object.getJSONObject("rating");
                        JSONArray user_ratings = json_rating.getJSONArray("user_ratings");

                        for (int j = 0; j < user_ratings.length(); j++) {
                            JSONObject single_rating = user_ratings.getJSONObject(j);
                            User rater = database.getApi().createUserObject(single_rating.getJSONObject("user"));

                            new_users_to_save.add(rater);
                        }

                        new_locations.add(loc);
                    }
                    // Called for each response with a list that is never cleared, so later calls
                    // include the users of earlier responses again.
                    database.setUsersAsync(new_users_to_save, false, null);
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserLocationClassic: Can't parse JSON: " + response);
                    // Unlike most parsers, this one also prints the stack trace before returning
                    // null.
                    e.printStackTrace();
                    return null;
                }
            }
            // Logs the total parse time over all responses.
            Log.d("EPM", "AsyncParserLocationClassic took " + (System.currentTimeMillis() - start) + "ms.");
            return new_locations;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ArrayList<Location> result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON locations (classic) parsed, result sent to database.setLocations()");
                database.setLocations(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    // Locations (Jackson)
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserLocation extends AsyncTask<String, Integer, ArrayList<Location>> {
        /**
         * Stored values for setLocations; the constructor sets them by name, so their order here
         * does not matter.
         */
        DBHelper database;
        String uuid;
        String type;

        public AsyncParserLocation(DBHelper database, String type, String uuid) {
            this.database = database;
            this.uuid = uuid;
            this.type = type;
        }

        /**
         * Jackson version of the location parser. Each response is a top-level array of location
         * objects. The opening_hours and rating objects are decoded by hand, the tags and pictures
         * arrays become String arrays, and the remaining scalar fields are matched by name.
         */
        @Override
        protected ArrayList<Location> doInBackground(String... params) {
            long start_time = System.currentTimeMillis();

            ArrayList<Location> all_locations = new ArrayList<Location>();

            for (String response : params) {
                MappingJsonFactory factory = new MappingJsonFactory();
                JsonParser jp;
                try {
                    jp = factory.createJsonParser(response);
                    JsonToken current;
                    // Consumes the opening START_ARRAY, so the outer loop steps over one location
                    // object per pass.
                    current = jp.nextToken();
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Location loc = new Location();
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String fieldName = jp.getCurrentName();
                            current = jp.nextToken(); // move from field name to field value


                            if (current == JsonToken.START_OBJECT) {
                                // The expected shape maps a weekday to a list of time ranges, each
                                // one an array of strings. For example,
                                // {"mon":[["10:00","14:00"],["18:00","23:00"]]} becomes "mon"
                                // mapped to two lists of two strings each.
                                if ("opening_hours".equals(fieldName)) {
                                    HashMap<String, ArrayList<ArrayList<String>>> opening_hours = new HashMap<String, ArrayList<ArrayList<String>>>();
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String weekdayName = jp.getCurrentName();
                                        opening_hours.put(weekdayName, new ArrayList<ArrayList<String>>());

                                        // get all values from opening time
                                        current = jp.nextToken();
                                        if (current == JsonToken.START_ARRAY) {
                                            // count is the index of the inner list added on this
                                            // pass, so each range's strings go into their own
                                            // list. A non-array element still adds an empty list,
                                            // keeping the positions in step with the JSON.
                                            int count = 0;
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                opening_hours.get(weekdayName).add(new ArrayList<String>());
                                                if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        opening_hours.get(weekdayName).get(count).add(jp.getText());
                                                    }
                                                }
                                                count += 1;
                                            }
                                        }
                                    }
                                    loc.opening_hours = opening_hours;
                                }

                                // Reads the rating summary, its star histogram and the individual
                                // user ratings into one Rating object.
                                if ("rating".equals(fieldName)) {
                                    Rating rating = new Rating();
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String ratingFieldName = jp.getCurrentName();
                                        current = jp.nextToken();

                                        if ("locationid".equals(ratingFieldName)) {
                                            rating.locationid = jp.getIntValue();
                                        } else if ("average_rating".equals(ratingFieldName)) {
                                            rating.average_rating = jp.getFloatValue();
                                        } else if ("number_of_ratings".equals(ratingFieldName)) {
                                            rating.number_of_ratings = jp.getIntValue();
                                        } else if ("histogram".equals(ratingFieldName)) {
                                            // Keys "1" to "5" fill the matching star counts and
                                            // other keys are ignored. For example, {"1":0,"5":3}
                                            // sets stars_1 to 0 and stars_5 to 3, and the other
                                            // counts keep their defaults.
                                            if (current == JsonToken.START_OBJECT) {
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    String starName = jp.getCurrentName();
                                                    current = jp.nextToken(); // move from field name to value
                                                    if ("1".equals(starName)) {
                                                        rating.stars_1 = jp.getIntValue();
                                                    } else if ("2".equals(starName)) {
                                                        rating.stars_2 = jp.getIntValue();
                                                    } else if ("3".equals(starName)) {
                                                        rating.stars_3 = jp.getIntValue();
                                                    } else if ("4".equals(starName)) {
                                                        rating.stars_4 = jp.getIntValue();
                                                    } else if ("5".equals(starName)) {
                                                        rating.stars_5 = jp.getIntValue();
                                                    }
                                                }
                                            }
                                        } else if ("user_ratings".equals(ratingFieldName)) {
                                            // The list is created even when the value is empty or
                                            // is not an array, so loc.rating.user_ratings is
                                            // non-null whenever "user_ratings" appears. Array
                                            // elements that are not objects are passed over.
                                            rating.user_ratings = new ArrayList<UserRating>();

                                            if (current == JsonToken.START_ARRAY) {
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {

                                                        UserRating userRating = new UserRating();
                                                        // Copies the locationid read so far, which is only
                                                        // set if "locationid" came before "user_ratings" in
                                                        // the JSON; otherwise the default value is copied.
                                                        userRating.locationid = rating.locationid;
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            String userFieldName = jp.getCurrentName();
                                                            current = jp.nextToken();
                                                            // moves from fieldName to field
                                                            if ("userid".equals(userFieldName)) {
                                                                userRating.userid = jp.getIntValue();
                                                            } else if ("user".equals(userFieldName)) {
                                                                // the nested user object is not decoded here
                                                                jp.skipChildren();
                                                            } else if ("rating".equals(userFieldName)) {
                                                                userRating.rating = jp.getFloatValue();
                                                            } else if ("comment".equals(userFieldName)) {
                                                                userRating.comment = jp.getText();
                                                            } else if ("date".equals(userFieldName)) {
                                                                userRating.date = jp.getText();
                                                            } else {
                                                                jp.skipChildren(); // a field not used here
                                                            }
                                                        }
                                                        rating.user_ratings.add(userRating);
                                                    }
                                                }
                                            }
                                        } else {
                                            jp.skipChildren(); // a field not used here
                                        }
                                    }
                                    // The rating is attached only when the field is named
                                    // "rating"; the order of fields within it matters only for
                                    // locationid, as noted above.
                                    loc.rating = rating;
                                }
                                // Continues with the next location field once the object value has
                                // been handled.
                                continue;
                            }

                            // Array values are collected only for tags and pictures.
                            if (current == JsonToken.START_ARRAY) {
                                if ("tags".equals(fieldName)) {
                                    ArrayList<String> tmp = new ArrayList<String>();
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        tmp.add(jp.getText());
                                    }
                                    // toArray(new String[0]) allocates an array of the right size,
                                    // so an empty JSON array gives a zero-length array, not null.
                                    loc.tags = tmp.toArray(new String[0]);
                                }


                                if ("pictures".equals(fieldName)) {
                                    ArrayList<String> tmp = new ArrayList<String>();
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        tmp.add(jp.getText());
                                    }
                                    loc.pictures = tmp.toArray(new String[0]);
                                }
                                // Moves past the array value to the next location field.
                                continue;
                            }

                            // Scalar fields are matched by name. Unknown scalars need no skip,
                            // because a scalar value is a single token that is already consumed.
                            if ("id".equals(fieldName)) {
                                loc.id = jp.getIntValue();
                            } else if ("location_type".equals(fieldName)) {
                                loc.location_type = jp.getText();
                            } else if ("name".equals(fieldName)) {
                                loc.name = jp.getText();
                            } else if ("street".equals(fieldName)) {
                                loc.street = jp.getText();
                            } else if ("city".equals(fieldName)) {
                                loc.city = jp.getText();
                            } else if ("zip_code".equals(fieldName)) {
                                loc.zip_code = jp.getIntValue();
                            } else if ("phone".equals(fieldName)) {
                                loc.phone = jp.getText();
                            } else if ("description".equals(fieldName)) {
                                loc.description = jp.getText();
                            } else if ("fax".equals(fieldName)) {
                                loc.fax = jp.getText();
                            } else if ("url".equals(fieldName)) {
                                loc.url = jp.getText();
                            } else if ("parking".equals(fieldName)) {
                                loc.parking = jp.getText();
                            } else if ("dest_group".equals(fieldName)) {
                                loc.dest_group = jp.getText();
                            } else if ("dresscode".equals(fieldName)) {
                                loc.dresscode = jp.getText();
                            } else if ("music".equals(fieldName)) {
                                loc.music = jp.getText();
                            } else if ("location_type".equals(fieldName)) {
                                loc.location_type = jp.getText();
                            } else if ("distance".equals(fieldName)) {
                                // distance, latitude and longitude are read as doubles; the
                                // integer fields such as id and zip_code use getIntValue.
                                loc.distance = jp.getDoubleValue();
                            } else if ("latitude".equals(fieldName)) {
                                loc.latitude = jp.getDoubleValue();
                            } else if ("longitude".equals(fieldName)) {
                                loc.longitude = jp.getDoubleValue();
                            }
                        }
                        // The location is added only after its closing END_OBJECT, so it holds
                        // every field that was read.
                        all_locations.add(loc);
                    }
                    jp.close();
                } catch (JsonParseException e) {
                    // A syntax error returns null, so the UI shows the toast instead of a partial
                    // list.
                    Log.e("TUAPP", "AsyncParserLocation: Can't parse JSON: " + response);
                    return null;
                } catch (IOException e) {
                    // An IOException is only printed, and the loop continues with the next
                    // response while keeping the locations already built.
                    e.printStackTrace();
                }
            }

            long end_time = System.currentTimeMillis();
            Log.d("TUAPP", "JSON Jackson time: " + (end_time - start_time) + "ms");
            return all_locations;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Sends the list to setLocations, the same setter the classic location parser uses.
         */
        @Override
        protected void onPostExecute(ArrayList<Location> result) {
            if (result != null) {
                Log.d("TUAPP", "JSON locations parsed, result sent to adapter..");
                database.setLocations(result, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }
    
    // ----------------------------------------------------------------------------------------------
    // Rating (Classic)
    // ----------------------------------------------------------------------------------------------
    public class AsyncParserRating extends AsyncTask<String, Integer, Rating> {
        /**
         * context is kept only for setRating; the error toast uses the DBHelper's own context
         * instead.
         */
        DBHelper database;
        String type;
        String uuid;
        Context context;

        public AsyncParserRating(DBHelper database, Context context, String type, String uuid) {
            this.database = database;
            this.type = type;
            this.uuid = uuid;
            this.context = context;
        }

        /**
         * Each response is a single rating object built by createRatingObject. With several
         * responses, only the last rating is returned, but the users of every response are queued.
         * With no response strings, rating stays null, so onPostExecute shows the error toast.
         */
        @Override
        protected Rating doInBackground(String... params) {
            Rating rating = null;
            ArrayList<User> new_users_to_save = new ArrayList<User>();
            long start = System.currentTimeMillis();
            for (String response : params) {
                try {
                    JSONObject json_rating = new JSONObject(response);
                    rating = database.getApi().createRatingObject(json_rating);
                    for(UserRating ur : rating.user_ratings) {
                        // Only user ratings that carry a user object add to the list of users to
                        // save.
                        if(ur.user != null) {
                        	new_users_to_save.add(ur.user);
                        }
                    }
                    // The list is not cleared between responses, so each call also repeats the
                    // users of earlier responses.
                    database.setUsersAsync(new_users_to_save, false, null);
                } catch (JSONException e) {
                    Log.e("TUAPP", "AsyncParserRating: Can't parse JSON: " + response);
                    return null;
                }
                
            }
            Log.d("EPM", "AsyncParserRating took "+(System.currentTimeMillis()-start)+"ms.");
            return rating;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * setRating receives the rating together with the stored context, type and uuid.
         */
        @Override
        protected void onPostExecute(Rating result) {
            if (result != null) {
                Log.d("JSONAsync", "JSON ratings (classic) parsed, result sent to database.setRatings()");
                database.setRating(result, context, type, uuid);
            } else {
            	showErrorToast(database.getContext());
            }
        }
    }
}
