/*
 * Part of the stand-in for the community portal's server: photo galleries.
 */
package de.priderio.portal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class GalleriesApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "galleries", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                // newest first, of one day by location
                List<JSONObject> galleries = new ArrayList<JSONObject>();
                for (JSONObject g : Store.sort(Store.sort(store.all("galleries"), "location", false), "date", true)) {
                    JSONObject gallery = new JSONObject(g.toString());
                    gallery.put("baseURL", "/fotos/parties/" + g.getString("location") + "/" + g.getString("date") + "/pic");
                    galleries.add(gallery);
                }
                return Store.page(galleries, r.intParam("offset", 0), r.intParam("limit", 15));
            }
        });
    }
}
