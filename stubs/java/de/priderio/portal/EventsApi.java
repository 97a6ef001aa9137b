/*
 * Part of the stand-in for the community portal's server: party tips and their guests.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers the party tips list and attendance. GET returns events from two hours ago on, sorted
 * by date, with the caller's attendance and a guest count, plus guests' user data when
 * guests=true. POST and DELETE on attend add or remove the caller's id in the event's guests
 * array, without duplicates.
 */
class EventsApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "events", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                // the coming events, and those that began less than two hours ago
                String since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
                boolean withGuests = "true".equals(r.param("guests"));
                List<JSONObject> events = new ArrayList<JSONObject>();
                for (JSONObject e : Store.sort(store.all("events"), "date", false)) {
                    if (e.getString("date").compareTo(since) < 0) continue;
                    JSONArray ids = e.optJSONArray("guests");
                    JSONObject event = new JSONObject();
                    for (String key : new String[]{"id", "title", "location", "description", "date"}) {
                        event.put(key, e.get(key));
                    }
                    event.put("subscribed", Store.contains(ids, r.me()));
                    event.put("subscribercount", ids == null ? 0 : ids.length());
                    if (withGuests) {
                        JSONArray guests = new JSONArray();
                        for (int i = 0; ids != null && i < ids.length(); i++) {
                            guests.put(store.userJson(ids.getInt(i), r.me(), false));
                        }
                        event.put("guests", guests);
                    }
                    events.add(event);
                }
                return Store.page(events, r.intParam("offset", 0), r.intParam("limit", 40));
            }
        });

        server.route("POST", "events/(\\d+)/attend", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject event = store.get("events", "id", r.id(1));
                if (!event.has("guests")) event.put("guests", new JSONArray());
                if (!Store.contains(event.getJSONArray("guests"), r.me())) event.getJSONArray("guests").put(r.me());
                return null;
            }
        });

        server.route("DELETE", "events/(\\d+)/attend", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject event = store.get("events", "id", r.id(1));
                JSONArray ids = event.optJSONArray("guests");
                JSONArray kept = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (ids.getInt(i) != r.me()) kept.put(ids.getInt(i));
                }
                event.put("guests", kept);
                return null;
            }
        });
    }
}
