/*
 * Part of the stand-in for the community portal's server: the cinema program.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Registers GET movies. For each stored movie with a screening in the next seven days, it builds a
 * table: cinema, then time of day, then seven reservation URLs, one per day from today, with "-1"
 * where there is none. Movies without such screenings are left out, and "week" is the number of
 * whole weeks since the movie's start, plus one.
 */
class CinemaApi {

    static void register(final PortalServer server) {
        final Store store = server.store;

        server.route("GET", "movies", new PortalServer.Handler() {
            public Object handle(PortalServer.Request r) throws Exception {
                // the program of the next 7 days, from today
                List<String> days = new ArrayList<String>();
                for (int i = 0; i < 7; i++) {
                    days.add(Store.resolveDate("today+" + i));
                }
                JSONArray movies = new JSONArray();
                for (JSONObject m : Store.sort(store.all("movies"), "title", false)) {
                    // cinema -> time of day -> reservation URL per day, "-1" on days without a screening
                    TreeMap<String, TreeMap<String, String[]>> cinemas = new TreeMap<String, TreeMap<String, String[]>>();
                    for (JSONObject s : store.all("screenings")) {
                        int day = days.indexOf(s.getString("time").substring(0, 10));
                        if (s.getInt("movie") != m.getInt("id") || day < 0) continue;
                        if (!cinemas.containsKey(s.getString("cinema"))) cinemas.put(s.getString("cinema"), new TreeMap<String, String[]>());
                        TreeMap<String, String[]> times = cinemas.get(s.getString("cinema"));
                        String time = s.getString("time").substring(11, 16);
                        if (!times.containsKey(time)) {
                            String[] urls = new String[7];
                            Arrays.fill(urls, "-1");
                            times.put(time, urls);
                        }
                        times.get(time)[day] = s.getString("url");
                    }
                    if (cinemas.isEmpty()) continue;
                    JSONObject movie = new JSONObject();
                    for (String key : new String[]{"id", "title", "description", "link", "picture", "fsk", "trailerURL"}) {
                        movie.put(key, m.get(key));
                    }
                    // the week of its run, counted from its start
                    Date start = Store.parse(m.getString("start"));
                    movie.put("week", (int) ((System.currentTimeMillis() - start.getTime()) / (7L * 24 * 3600 * 1000)) + 1);
                    JSONArray screenings = new JSONArray();
                    for (String cinema : cinemas.keySet()) {
                        JSONObject times = new JSONObject();
                        for (String time : cinemas.get(cinema).keySet()) {
                            times.put(time, new JSONArray(Arrays.asList(cinemas.get(cinema).get(time))));
                        }
                        screenings.put(new JSONObject().put("name", cinema).put("times", times));
                    }
                    movie.put("screenings", screenings);
                    movies.put(movie);
                }
                return movies;
            }
        });
    }
}
