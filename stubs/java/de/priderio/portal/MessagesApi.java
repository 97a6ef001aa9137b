/*
 * Part of the stand-in for the community portal's server: messages, conversations, typing notices.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MessagesApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        // inbox or outbox of the signed-in user, newest first
        server.route("GET", "messenger", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String type = r.param("type");
                String key = "inbox".equals(type) ? "recipient" : "sender";
                List<JSONObject> messages = new ArrayList<JSONObject>();
                for (JSONObject m : store.all("messages")) {
                    if (m.getInt(key) == r.me() && !deletedBy(m, r.me())) messages.add(m);
                }
                return answer(store, r, newestFirst(messages), "true".equals(r.param("markAsRead")));
            }
        });

        // the messages between me and one user, newest first
        server.route("GET", "messenger/conversation/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int other = store.user(r.id(1)).getInt("userid");
                List<JSONObject> messages = new ArrayList<JSONObject>();
                for (JSONObject m : store.all("messages")) {
                    boolean between = m.getInt("sender") == r.me() && m.getInt("recipient") == other
                            || m.getInt("sender") == other && m.getInt("recipient") == r.me();
                    if (between && !deletedBy(m, r.me())) messages.add(m);
                    if (between && m.getInt("recipient") == r.me() && "true".equals(r.param("markAllAsRead"))) m.put("read", true);
                }
                return answer(store, r, newestFirst(messages), false);
            }
        });

        server.route("GET", "messenger/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                return json(store, message(store, r), r.me(), "true".equals(r.param("fullUser")));
            }
        });

        server.route("PUT", "messenger/(\\d+)/read", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject m = message(store, r);
                m.put("read", true);
                return null;
            }
        });

        // deleting takes the message out of my boxes only; the other side keeps it
        server.route("DELETE", "messenger/(\\d+)", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject m = message(store, r);
                if (!m.has("deleted_by")) m.put("deleted_by", new JSONArray());
                m.getJSONArray("deleted_by").put(r.me());
                return null;
            }
        });

        server.route("POST", "messenger", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int recipient = store.user(r.intParam("recipient", 0)).getInt("userid");
                String text = r.param("message");
                JSONObject m = new JSONObject();
                m.put("sender", r.me());
                m.put("recipient", recipient);
                m.put("senttime", Store.now());
                m.put("topic", r.param("topic") == null ? "" : r.param("topic"));
                m.put("message", text);
                m.put("read", false);
                m.put("fromMobile", true);
                return json(store, store.add("messages", "id", m), r.me(), false);
            }
        });

        // "is typing" (3) or "stopped typing" (4); the last notice per pair is kept for the push side
        server.route("POST", "messenger/typing", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                final int other = store.user(r.intParam("userid", 0)).getInt("userid");
                int status = r.intParam("status", 0);
                store.remove("typing", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getInt("userid") == r.me() && o.getInt("partner") == other;
                    }
                });
                JSONObject typing = new JSONObject();
                typing.put("userid", r.me());
                typing.put("partner", other);
                typing.put("status", status);
                typing.put("timestamp", Store.now());
                store.list("typing").put(typing);
                return null;
            }
        });
    }

    /** @return the message of the path if I sent or received it (and did not delete it), else a 404 answer */
    private static JSONObject message(Store store, PortalServer.Request r) throws Exception {
        JSONObject m = store.get("messages", "id", r.id(1));
        if (m.getInt("sender") != r.me() && m.getInt("recipient") != r.me() || deletedBy(m, r.me())) {
            throw new PortalServer.HttpError(404, "messages " + r.id(1) + " not found");
        }
        return m;
    }

    private static boolean deletedBy(JSONObject m, int userid) {
        return Store.contains(m.optJSONArray("deleted_by"), userid);
    }

    /** Sorts by send time, the later id first within the same second */
    private static List<JSONObject> newestFirst(List<JSONObject> messages) {
        Collections.sort(messages, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = b.optString("senttime").compareTo(a.optString("senttime"));
                return c != 0 ? c : b.optInt("id") - a.optInt("id");
            }
        });
        return messages;
    }

    /** The page asked for; marks the received messages on it read if asked */
    private static JSONArray answer(Store store, PortalServer.Request r, List<JSONObject> messages, boolean markRead) throws Exception {
        JSONArray page = Store.page(messages, r.intParam("offset", 0), r.intParam("limit", 20));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject m = page.getJSONObject(i);
            if (markRead && m.getInt("recipient") == r.me()) m.put("read", true);
            answer.put(json(store, m, r.me(), "true".equals(r.param("fullUser"))));
        }
        return answer;
    }

    /** A message as the API shows it, with sender and recipient as user objects if fullUser */
    private static JSONObject json(Store store, JSONObject m, int me, boolean fullUser) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "senttime", "topic", "message", "read", "fromMobile"}) {
            json.put(key, m.get(key));
        }
        json.put("sender", fullUser ? store.userJson(m.getInt("sender"), me, false) : m.get("sender"));
        json.put("recipient", fullUser ? store.userJson(m.getInt("recipient"), me, false) : m.get("recipient"));
        return json;
    }
}
