/*
 * Part of the stand-in for the community portal's server: eMeetings.
 */
package de.priderio.portal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers listing and posting of eMeetings. GET keeps entries of one gender (default 1) within
 * an age range, adds each author's user data and returns one page. POST stores a new entry for the
 * signed-in user, dated now.
 */
class EMeetingsApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "emeetings", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                int gender = r.intParam("gender", 1);
                int range = r.intParam("range", 0);
                // newest first; of the same second, the later written first
                List<JSONObject> all = store.all("emeetings");
                Collections.reverse(all);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject e : Store.sort(all, "date", true)) {
                    if (e.getInt("gender") == gender && inRange(e.optInt("meetage"), range)) {
                        JSONObject emeeting = new JSONObject(e.toString());
                        JSONObject user = store.userJson(e.getInt("userid"), r.me(), false);
                        emeeting.put("username", user.getString("username"));
                        emeeting.put("user", user);
                        found.add(emeeting);
                    }
                }
                return Store.page(found, r.intParam("offset", 0), r.intParam("limit", 20));
            }
        });

        server.route("POST", "emeetings", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                JSONObject emeeting = new JSONObject();
                emeeting.put("userid", r.me());
                emeeting.put("gender", r.intParam("gender", 0));
                emeeting.put("meetage", r.intParam("age", 0));
                emeeting.put("meetmsg", r.param("message"));
                emeeting.put("date", Store.now());
                return store.add("emeetings", "id", emeeting);
            }
        });
    }

    /** The age groups of the app's filter: 0 all, 1 up to 15, 2 15-17, ... 7 29-35, 8 over 35 */
    private static boolean inRange(int age, int range) {
        switch (range) {
            case 1: return age <= 15;
            case 2: return age >= 15 && age <= 17;
            case 3: return age >= 17 && age <= 19;
            case 4: return age >= 19 && age <= 21;
            case 5: return age >= 21 && age <= 23;
            case 6: return age >= 23 && age <= 28;
            case 7: return age >= 29 && age <= 35;
            case 8: return age > 35;
            default: return true;
        }
    }
}
