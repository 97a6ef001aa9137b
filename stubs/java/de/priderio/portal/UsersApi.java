/*
 * Part of the stand-in for the community portal's server: users, profiles and their visitors, the user
 * search, buddies, ignoring, status lines, profile edits and pictures, and guestbooks.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class UsersApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "users/search", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String query = r.param("q") == null ? "" : r.param("q").trim().toLowerCase();
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject u : store.all("users")) {
                    if (!query.isEmpty() && !u.optBoolean("deleted") && u.getString("username").toLowerCase().contains(query)) {
                        found.add(store.userJson(u.getInt("userid"), r.me(), false));
                    }
                }
                return new JSONArray(Store.sort(found, "username", false));
            }
        });

        server.route("GET", "users/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                return store.userJson(userid(r), r.me(), false);
            }
        });

        server.route("GET", "users/(\\d+)/profile", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                final int userid = userid(r);
                if (userid != r.me()) {
                    // a profile view by another user counts as a visit
                    store.remove("visits", new Store.Filter() {
                        public boolean matches(JSONObject o) throws Exception {
                            return o.getInt("userid") == userid && o.getInt("visitor") == r.me();
                        }
                    });
                    JSONObject visit = new JSONObject();
                    visit.put("userid", userid);
                    visit.put("visitor", r.me());
                    visit.put("timestamp", Store.now());
                    store.list("visits").put(visit);
                }
                return store.userJson(userid, r.me(), true);
            }
        });

        server.route("GET", "users/(\\d+)/visits", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                List<JSONObject> visits = new ArrayList<JSONObject>();
                for (JSONObject v : store.all("visits")) {
                    if (v.getInt("userid") == userid(r)) visits.add(v);
                }
                JSONArray visitors = new JSONArray();
                for (JSONObject v : Store.sort(visits, "timestamp", true)) {
                    JSONObject visitor = store.userJson(v.getInt("visitor"), r.me(), false);
                    visitor.put("visit_timestamp", v.getString("timestamp"));
                    visitors.put(visitor);
                }
                return visitors;
            }
        });

        server.route("GET", "users/(\\d+)/buddies", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONArray ids = store.user(userid(r)).optJSONArray("buddies");
                boolean onlineOnly = "true".equals(r.param("onlineOnly"));
                JSONArray buddies = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject buddy = store.user(ids.getInt(i));
                    if (!onlineOnly || buddy.optBoolean("online")) {
                        buddies.put(store.userJson(ids.getInt(i), r.me(), "true".equals(r.param("fullUser"))));
                    }
                }
                return buddies;
            }
        });

        server.route("POST", "users/(\\d+)/buddy", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                addOnce(list(r.user, "buddies"), store.user(r.id(1)).getInt("userid"));
                return null;
            }
        });

        server.route("DELETE", "users/(\\d+)/buddy", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                r.user.put("buddies", without(list(r.user, "buddies"), r.id(1)));
                return null;
            }
        });

        server.route("POST", "users/(\\d+)/ignore", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                addOnce(list(r.user, "ignored"), store.user(r.id(1)).getInt("userid"));
                return null;
            }
        });

        server.route("GET", "status", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int userid = r.intParam("userid", 0);
                List<JSONObject> statuses = new ArrayList<JSONObject>();
                if (userid == 0) {
                    // the newest status line of mine and of each of my buddies
                    JSONArray buddies = r.user.optJSONArray("buddies");
                    for (JSONObject s : Store.sort(store.all("status"), "senttime", true)) {
                        boolean mine = s.getInt("userid") == r.me();
                        if ((mine || Store.contains(buddies, s.getInt("userid"))) && newestOf(statuses, s.getInt("userid"))) statuses.add(s);
                    }
                } else {
                    for (JSONObject s : Store.sort(store.all("status"), "senttime", true)) {
                        if (s.getInt("userid") == userid) statuses.add(s);
                    }
                }
                return userid == 0 ? new JSONArray(statuses) : Store.page(statuses, r.intParam("offset", 0), r.intParam("limit", 10));
            }
        });

        server.route("POST", "status", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject status = new JSONObject();
                status.put("userid", r.me());
                status.put("senttime", Store.now());
                status.put("status", r.param("status"));
                status.put("commentCount", 0);
                return store.add("status", "statusid", status);
            }
        });

        server.route("PUT", "users/0", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String gender = r.param("gender");
                r.user.put("gender", gender == null || gender.isEmpty() ? JSONObject.NULL : gender);
                if (r.param("birthday") != null && !r.param("birthday").isEmpty()) {
                    r.user.put("birthday", r.param("birthday"));
                }
                String single = r.param("single");
                r.user.put("single", "true".equals(single) ? Boolean.TRUE : "false".equals(single) ? Boolean.FALSE : JSONObject.NULL);
                r.user.put("last_profile_edit", Store.now());
                return null;
            }
        });

        server.route("PUT", "users/0/profile", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                for (String key : new String[]{"self_descr", "hobbies", "likes", "dislikes", "motto", "my_message", "for_my_buddies"}) {
                    if (r.param(key) != null) r.user.put(key, r.param(key));
                }
                r.user.put("last_profile_edit", Store.now());
                return null;
            }
        });

        server.route("POST", "users/0/picture", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                byte[] picture = filePart(r.body, r.contentType);
                r.user.put("picture", Base64.getEncoder().encodeToString(picture));
                r.user.put("has_profile_picture", true);
                return null;
            }
        });

        server.route("GET", "users/(\\d+)/guestbook", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int userid = userid(r);
                List<JSONObject> entries = new ArrayList<JSONObject>();
                for (JSONObject gb : Store.sort(store.all("guestbooks"), "senttime", true)) {
                    if (gb.getInt("userid") == userid) {
                        JSONObject entry = new JSONObject(gb.toString());
                        entry.put("writer", store.userJson(gb.getInt("writer"), r.me(), false));
                        entries.add(entry);
                    }
                }
                return Store.page(entries, r.intParam("offset", 0), r.intParam("limit", 10));
            }
        });

        server.route("POST", "users/(\\d+)/guestbook", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject entry = new JSONObject();
                entry.put("userid", store.user(r.id(1)).getInt("userid"));
                entry.put("writer", r.me());
                entry.put("senttime", Store.now());
                entry.put("entry", r.param("entry"));
                entry.put("answer", "");
                return store.add("guestbooks", "id", entry);
            }
        });
    }

    /** @return the user id of the path, 0 standing for the signed-in user */
    private static int userid(PortalServer.Request r) throws Exception {
        return r.id(1) == 0 ? r.me() : r.id(1);
    }

    private static boolean newestOf(List<JSONObject> statuses, int userid) throws Exception {
        for (JSONObject s : statuses) {
            if (s.getInt("userid") == userid) return false;
        }
        return true;
    }

    private static JSONArray list(JSONObject user, String key) throws Exception {
        if (!user.has(key)) user.put(key, new JSONArray());
        return user.getJSONArray(key);
    }

    private static void addOnce(JSONArray ids, int id) throws Exception {
        if (!Store.contains(ids, id)) ids.put(id);
    }

    private static JSONArray without(JSONArray ids, int id) throws Exception {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) != id) kept.put(ids.getInt(i));
        }
        return kept;
    }

    /** @return the content of the first file part of a multipart/form-data body */
    static byte[] filePart(byte[] body, String contentType) throws Exception {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return null;
        return text.substring(start, end).getBytes("ISO-8859-1");
    }
}
