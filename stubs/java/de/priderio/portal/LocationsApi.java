/*
 * Part of the stand-in for the community portal's server: locations and their ratings.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class LocationsApi {

    /** The keys of a location that are shown as they are stored, null where the location has none */
    private static final String[] FIELDS = {"id", "location_type", "name", "street", "city", "zip_code", "phone", "fax", "url",
            "parking", "dest_group", "dresscode", "music", "description", "latitude", "longitude"};

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "locations/nearest", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                double lat = Double.parseDouble(r.param("lat"));
                double lon = Double.parseDouble(r.param("lon"));
                int radius = r.intParam("radius", 500);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject l : store.all("locations")) {
                    JSONObject json = locationJson(store, l, r.me());
                    json.put("distance", distance(lat, lon, l.getDouble("latitude"), l.getDouble("longitude")));
                    if (json.getDouble("distance") <= radius) found.add(json);
                }
                Collections.sort(found, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return Double.compare(a.optDouble("distance"), b.optDouble("distance"));
                    }
                });
                return new JSONArray(found);
            }
        });

        server.route("GET", "locations/search", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String query = r.param("q") == null ? "" : r.param("q").trim().toLowerCase();
                double lat = r.param("lat") == null ? 0 : Double.parseDouble(r.param("lat"));
                double lon = r.param("lon") == null ? 0 : Double.parseDouble(r.param("lon"));
                int radius = r.intParam("radius", 0);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject l : store.all("locations")) {
                    if (query.isEmpty() || !matches(l, query)) continue;
                    JSONObject json = locationJson(store, l, r.me());
                    // a position of 0,0 stands for none
                    if (lat != 0 || lon != 0) {
                        json.put("distance", distance(lat, lon, l.getDouble("latitude"), l.getDouble("longitude")));
                        if (radius > 0 && json.getDouble("distance") > radius) continue;
                    }
                    found.add(json);
                }
                return new JSONArray(Store.sort(found, "name", false));
            }
        });

        server.route("GET", "locations", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                String type = r.param("type");
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject l : store.all("locations")) {
                    if (type == null || l.getString("location_type").equalsIgnoreCase(type)) {
                        found.add(locationJson(store, l, r.me()));
                    }
                }
                return new JSONArray(Store.sort(found, "name", false));
            }
        });

        server.route("GET", "locations/(\\d+)/rating", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                store.get("locations", "id", r.id(1));
                return ratingJson(store, r.id(1), r.me());
            }
        });

        server.route("POST", "locations/(\\d+)/rating", new PortalServer.Handler() {
            public Object handle(final PortalServer.Request r) throws Exception {
                final int locationid = store.get("locations", "id", r.id(1)).getInt("id");
                int stars = r.intParam("rating", 0);
                JSONObject earlier = null;
                for (JSONObject ur : store.all("ratings")) {
                    if (ur.getInt("locationid") == locationid && ur.getInt("userid") == r.me()) earlier = ur;
                }
                // a comment sent without stars keeps the stars given before
                if (stars == 0 && earlier != null) stars = earlier.getInt("rating");
                store.remove("ratings", new Store.Filter() {
                    public boolean matches(JSONObject o) throws Exception {
                        return o.getInt("locationid") == locationid && o.getInt("userid") == r.me();
                    }
                });
                JSONObject rating = new JSONObject();
                rating.put("locationid", locationid);
                rating.put("userid", r.me());
                rating.put("rating", stars);
                rating.put("comment", r.param("comment") == null ? JSONObject.NULL : r.param("comment"));
                rating.put("date", Store.now());
                store.list("ratings").put(rating);
                return ratingJson(store, locationid, r.me());
            }
        });
    }

    /** @return true if the name or a tag of the location contains the lower-case query */
    private static boolean matches(JSONObject location, String query) throws Exception {
        if (location.getString("name").toLowerCase().contains(query)) return true;
        JSONArray tags = location.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (tags.getString(i).toLowerCase().contains(query)) return true;
        }
        return false;
    }

    /** @return the location as the API shows it, with its rating */
    static JSONObject locationJson(Store store, JSONObject location, int me) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : FIELDS) {
            json.put(key, location.has(key) ? location.get(key) : JSONObject.NULL);
        }
        json.put("tags", location.has("tags") ? location.get("tags") : new JSONArray());
        json.put("pictures", location.has("pictures") ? location.get("pictures") : new JSONArray());
        json.put("opening_hours", location.has("opening_hours") ? location.get("opening_hours") : new JSONObject());
        json.put("rating", ratingJson(store, location.getInt("id"), me));
        return json;
    }

    /**
     * @return the rating of a location computed from its user ratings: the average, number and histogram of the
     * ratings with stars, and all user ratings (newest first) with their raters
     */
    static JSONObject ratingJson(Store store, int locationid, int me) throws Exception {
        int[] histogram = new int[6];
        int count = 0;
        int sum = 0;
        List<JSONObject> userRatings = new ArrayList<JSONObject>();
        for (JSONObject ur : Store.sort(store.all("ratings"), "date", true)) {
            if (ur.getInt("locationid") != locationid) continue;
            int stars = ur.getInt("rating");
            if (stars > 0) {
                histogram[stars]++;
                count++;
                sum += stars;
            }
            JSONObject json = new JSONObject();
            json.put("userid", ur.getInt("userid"));
            json.put("user", store.userJson(ur.getInt("userid"), me, false));
            json.put("rating", stars);
            json.put("comment", ur.isNull("comment") ? JSONObject.NULL : ur.getString("comment"));
            json.put("date", ur.getString("date"));
            userRatings.add(json);
        }
        JSONObject rating = new JSONObject();
        rating.put("locationid", locationid);
        rating.put("average_rating", count == 0 ? 0 : (double) sum / count);
        rating.put("number_of_ratings", count);
        JSONObject stars = new JSONObject();
        for (int i = 1; i <= 5; i++) {
            stars.put(String.valueOf(i), histogram[i]);
        }
        rating.put("histogram", stars);
        rating.put("user_ratings", new JSONArray(userRatings));
        return rating;
    }

    /** @return the distance in metres between two points on the earth (haversine) */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
