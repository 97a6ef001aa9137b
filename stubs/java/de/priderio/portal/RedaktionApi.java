/*
 * Part of the stand-in for the community portal's server: the editorial articles, their comments and the short news.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class RedaktionApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "articles", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                List<JSONObject> articles = new ArrayList<JSONObject>();
                for (JSONObject a : Store.sort(store.all("articles"), "date", true)) {
                    JSONObject article = new JSONObject(a.toString());
                    article.remove("author");
                    article.put("num_comments", store.count("article_comments", "articleid", a.getInt("id")));
                    article.put("user", store.userJson(a.getInt("author"), r.me(), false));
                    articles.add(article);
                }
                return Store.page(articles, r.intParam("offset", 0), r.intParam("limit", 10));
            }
        });

        server.route("GET", "articles/(\\d+)/comments", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                store.get("articles", "id", r.id(1));
                List<JSONObject> comments = new ArrayList<JSONObject>();
                for (JSONObject c : Store.sort(store.all("article_comments"), "date", true)) {
                    if (c.getInt("articleid") == r.id(1)) comments.add(comment(store, c, r.me()));
                }
                return Store.page(comments, r.intParam("offset", 0), r.intParam("limit", 10));
            }
        });

        server.route("POST", "articles/(\\d+)/comments", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int replyTo = r.intParam("reply_to", -1);
                JSONObject comment = new JSONObject();
                comment.put("articleid", store.get("articles", "id", r.id(1)).getInt("id"));
                comment.put("author", r.me());
                comment.put("date", Store.now());
                comment.put("text", r.param("message"));
                comment.put("reply_to", replyTo > 0 ? replyTo : -1);
                return comment(store, store.add("article_comments", "id", comment), r.me());
            }
        });

        server.route("GET", "shortnews", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String day = r.param("day");
                List<JSONObject> news = new ArrayList<JSONObject>();
                for (JSONObject n : Store.sort(store.all("shortnews"), "date", true)) {
                    if (day == null || day.isEmpty() || n.getString("date").equals(day)) news.add(n);
                }
                return Store.page(news, r.intParam("offset", 0), r.intParam("limit", 1));
            }
        });
    }

    private static JSONObject comment(Store store, JSONObject c, int me) throws Exception {
        JSONObject comment = new JSONObject(c.toString());
        comment.remove("author");
        comment.put("user", store.userJson(c.getInt("author"), me, false));
        return comment;
    }
}
