/*
 * Part of the stand-in for the community portal's server: the forum's topics, threads and posts.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers the forum routes over three store lists: forum_topics, forum_threads and forum_posts,
 * linked by topicid and threadid. A thread's first post is the one with the smallest id, and
 * thread() needs at least one post. So creating a thread stores it, then adds its first post, and
 * only then builds the answer. Editing a thread rewrites that first post's text. Post counts and
 * the newest post's date and author are computed from the posts on each request, not stored. Spam
 * reports are kept in forum_spam_reports.
 */
class ForumApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "forum/topics", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONArray topics = new JSONArray();
                for (JSONObject t : byId(store.all("forum_topics"), false)) {
                    JSONObject topic = new JSONObject();
                    topic.put("id", t.getInt("id"));
                    topic.put("title", t.getString("title"));
                    topic.put("description", t.optString("description"));
                    topic.put("internal", t.optBoolean("internal"));
                    List<JSONObject> posts = new ArrayList<JSONObject>();
                    for (JSONObject thread : store.all("forum_threads")) {
                        if (thread.getInt("topicid") == t.getInt("id")) posts.addAll(posts(store, thread.getInt("id")));
                    }
                    topic.put("posts", posts.size());
                    newest(store, topic, posts);
                    topics.put(topic);
                }
                return topics;
            }
        });

        server.route("GET", "forum/topics/(\\d+)/threads", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                store.get("forum_topics", "id", r.id(1));
                List<JSONObject> threads = new ArrayList<JSONObject>();
                for (JSONObject t : store.all("forum_threads")) {
                    if (t.getInt("topicid") == r.id(1)) threads.add(thread(store, t));
                }
                // pinned threads first, then the ones with the newest posts
                Store.sort(threads, "newestdate", true);
                Collections.sort(threads, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return Boolean.compare(b.optBoolean("pinned"), a.optBoolean("pinned"));
                    }
                });
                JSONObject answer = new JSONObject();
                answer.put("threads", Store.page(threads, r.intParam("offset", 0), r.intParam("limit", 50)));
                return answer;
            }
        });

        server.route("GET", "forum/threads/(\\d+)/posts", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject thread = store.get("forum_threads", "id", r.id(1));
                List<JSONObject> posts = byId(posts(store, thread.getInt("id")), "DESC".equalsIgnoreCase(r.param("order")));
                JSONArray page = Store.page(posts, r.intParam("offset", 0), r.intParam("limit", 15));
                JSONArray answerPosts = new JSONArray();
                JSONObject users = new JSONObject();
                int first = firstPost(store, thread.getInt("id")).getInt("id");
                for (int i = 0; i < page.length(); i++) {
                    JSONObject p = page.getJSONObject(i);
                    answerPosts.put(post(store, p, first));
                    users.put("" + p.getInt("userid"), store.userJson(p.getInt("userid"), r.me(), true));
                }
                JSONObject answer = new JSONObject();
                answer.put("threadid", thread.getInt("id"));
                answer.put("topicid", thread.getInt("topicid"));
                answer.put("posts", answerPosts);
                answer.put("users", users);
                return answer;
            }
        });

        server.route("POST", "forum/topics/(\\d+)/threads", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                store.get("forum_topics", "id", r.id(1));
                String subject = r.param("subject") == null ? "" : r.param("subject").trim();
                JSONObject thread = new JSONObject();
                thread.put("topicid", r.id(1));
                thread.put("title", subject);
                thread.put("userid", r.me());
                thread.put("created", Store.now());
                thread.put("pinned", false);
                thread.put("closed", false);
                store.add("forum_threads", "id", thread);
                addPost(store, thread, r.me(), r.param("message"));
                return thread(store, thread);
            }
        });

        server.route("POST", "forum/threads/(\\d+)/posts", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject thread = store.get("forum_threads", "id", r.id(1));
                return post(store, addPost(store, thread, r.me(), r.param("message")), firstPost(store, thread.getInt("id")).getInt("id"));
            }
        });

        server.route("PUT", "forum/threads/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject thread = store.get("forum_threads", "id", r.id(1));
                String subject = r.param("subject") == null ? "" : r.param("subject").trim();
                JSONObject first = firstPost(store, thread.getInt("id"));
                thread.put("title", subject);
                first.put("text", r.param("message"));
                first.put("edited", Store.now());
                return thread(store, thread);
            }
        });

        server.route("PUT", "forum/posts/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject post = store.get("forum_posts", "id", r.id(1));
                post.put("text", r.param("message"));
                post.put("edited", Store.now());
                return post(store, post, firstPost(store, post.getInt("threadid")).getInt("id"));
            }
        });

        server.route("POST", "forum/posts/(\\d+)/spam", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject post = store.get("forum_posts", "id", r.id(1));
                JSONObject report = new JSONObject();
                report.put("postid", post.getInt("id"));
                report.put("threadid", post.getInt("threadid"));
                report.put("reporter", r.me());
                report.put("date", Store.now());
                return store.add("forum_spam_reports", "id", report);
            }
        });
    }

    private static List<JSONObject> posts(Store store, int threadid) throws Exception {
        List<JSONObject> posts = new ArrayList<JSONObject>();
        for (JSONObject p : store.all("forum_posts")) {
            if (p.getInt("threadid") == threadid) posts.add(p);
        }
        return posts;
    }

    private static JSONObject firstPost(Store store, int threadid) throws Exception {
        return byId(posts(store, threadid), false).get(0);
    }

    private static List<JSONObject> byId(List<JSONObject> objects, final boolean descending) {
        Collections.sort(objects, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Integer.compare(a.optInt("id"), b.optInt("id"));
                return descending ? -c : c;
            }
        });
        return objects;
    }

    private static JSONObject addPost(Store store, JSONObject thread, int userid, String text) throws Exception {
        JSONObject post = new JSONObject();
        post.put("threadid", thread.getInt("id"));
        post.put("userid", userid);
        post.put("text", text);
        post.put("created", Store.now());
        post.put("edited", "");
        return store.add("forum_posts", "id", post);
    }

    /** Puts the date and the author of the newest of the posts into into */
    private static void newest(Store store, JSONObject into, List<JSONObject> posts) throws Exception {
        JSONObject newest = null;
        for (JSONObject p : posts) {
            if (newest == null || p.getInt("id") > newest.getInt("id")) newest = p;
        }
        into.put("newestdate", newest == null ? "" : newest.getString("created"));
        into.put("newestuserid", newest == null ? 0 : newest.getInt("userid"));
        into.put("newestusername", newest == null ? "" : store.user(newest.getInt("userid")).getString("username"));
    }

    /** @return the thread as the API shows it, with its first post, its post count and its newest post */
    private static JSONObject thread(Store store, JSONObject t) throws Exception {
        JSONObject first = firstPost(store, t.getInt("id"));
        JSONObject thread = new JSONObject();
        thread.put("id", t.getInt("id"));
        thread.put("topicid", t.getInt("topicid"));
        thread.put("title", t.getString("title"));
        thread.put("post", first.getString("text"));
        thread.put("userid", t.getInt("userid"));
        thread.put("username", store.user(t.getInt("userid")).getString("username"));
        thread.put("created", t.getString("created"));
        thread.put("edited", first.optString("edited"));
        thread.put("pinned", t.optBoolean("pinned"));
        thread.put("closed", t.optBoolean("closed"));
        List<JSONObject> posts = posts(store, t.getInt("id"));
        thread.put("posts", posts.size());
        newest(store, thread, posts);
        return thread;
    }

    private static JSONObject post(Store store, JSONObject p, int firstPostId) throws Exception {
        JSONObject post = new JSONObject();
        post.put("id", p.getInt("id"));
        post.put("userid", p.getInt("userid"));
        post.put("username", store.user(p.getInt("userid")).getString("username"));
        post.put("text", p.getString("text"));
        post.put("created", p.getString("created"));
        post.put("edited", p.optString("edited"));
        post.put("isFirstPost", p.getInt("id") == firstPostId);
        return post;
    }
}
