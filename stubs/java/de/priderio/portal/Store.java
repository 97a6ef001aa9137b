/*
 * Part of the stand-in for the community portal's server: its store, a JSON document read from a data file
 * and kept in memory. Every answer is computed from it and every write changes it.
 */
package de.priderio.portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    static final String DEFAULT_DATA = "/portal/data.json";

    /** Relative dates in the data file: "today", "today+2", "today-1 21:00:00" */
    private static final Pattern RELATIVE_DATE = Pattern.compile("today(?:([+-]\\d+))?(?: (\\d\\d:\\d\\d(?::\\d\\d)?))?");

    /** Profile picture paths: /fotos/profil/<id>.jpg and its medium/, small/ and mobile/ sizes */
    private static final Pattern PROFILE_PICTURE = Pattern.compile("/fotos/profil/(?:(?:medium|small|mobile)/)?(\\d+)\\.jpg");

    public final JSONObject data;

    /** The folder of the data file, where the pictures that it names lie; null: the default data's resources */
    private File folder;

    public Store(JSONObject data) {
        this.data = data;
    }

    /** Reads the store from the given file, or from the default data if file is null */
    public static Store load(String file) throws IOException {
        InputStream in = file == null ? Store.class.getResourceAsStream(DEFAULT_DATA) : new FileInputStream(file);
        byte[] bytes = PortalServer.read(in);
        in.close();
        try {
            JSONObject data = new JSONObject(new String(bytes, "UTF-8"));
            resolveDates(data);
            Store store = new Store(data);
            store.folder = file == null ? null : new File(file).getAbsoluteFile().getParentFile();
            return store;
        } catch (JSONException e) {
            throw new IOException("bad portal data: " + e);
        }
    }

    /**
     * @return the picture at the path: the profile picture that the user uploaded, else the file that the data's
     * "pictures" names for the path (relative dates as path segments, such as /fotos/parties/Roxy/today-3/pic1.jpg);
     * null if there is none
     */
    byte[] picture(String path) throws IOException, JSONException {
        Matcher m = PROFILE_PICTURE.matcher(path);
        JSONObject user = m.matches() ? find("users", "userid", Integer.parseInt(m.group(1))) : null;
        if (user != null && user.has("picture")) return Base64.getDecoder().decode(user.getString("picture"));
        JSONObject pictures = data.has("pictures") ? data.getJSONObject("pictures") : new JSONObject();
        for (Iterator<String> it = pictures.keys(); it.hasNext(); ) {
            String named = it.next();
            String[] segments = named.split("/");
            for (int i = 0; i < segments.length; i++) segments[i] = resolveDate(segments[i]);
            if (!String.join("/", segments).equals(path)) continue;
            String file = pictures.getString(named);
            InputStream in = folder == null ? Store.class.getResourceAsStream("/portal/" + file) : new FileInputStream(new File(folder, file));
            try {
                return PortalServer.read(in);
            } finally {
                in.close();
            }
        }
        return null;
    }

    private static void resolveDates(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    object.put(key, resolveDate((String) value));
                } else {
                    resolveDates(value);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value instanceof String) {
                    array.put(i, resolveDate((String) value));
                } else {
                    resolveDates(value);
                }
            }
        }
    }

    static String resolveDate(String value) {
        Matcher m = RELATIVE_DATE.matcher(value);
        if (!m.matches()) return value;
        Calendar day = Calendar.getInstance();
        if (m.group(1) != null) day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        if (m.group(2) == null) return date;
        return date + " " + (m.group(2).length() == 5 ? m.group(2) + ":00" : m.group(2));
    }

    /** @return the current time as the portal writes it */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static Date parse(String date) {
        try {
            return new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** @return the list of that name, created if missing */
    JSONArray list(String name) throws JSONException {
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    /** @return the objects of a list, as a Java list */
    List<JSONObject> all(String name) throws JSONException {
        JSONArray array = list(name);
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            all.add(array.getJSONObject(i));
        }
        return all;
    }

    /** @return the object of the list whose key has the value, or null */
    JSONObject find(String name, String key, int value) throws JSONException {
        for (JSONObject o : all(name)) {
            if (o.optInt(key, Integer.MIN_VALUE) == value) return o;
        }
        return null;
    }

    /** Like find, but a missing object is a 404 answer */
    JSONObject get(String name, String key, int value) throws JSONException {
        JSONObject o = find(name, key, value);
        if (o == null) throw new PortalServer.HttpError(404, name + " " + value + " not found");
        return o;
    }

    /** Appends an object to a list, giving it the next free id under key */
    JSONObject add(String name, String key, JSONObject object) throws JSONException {
        int max = 0;
        for (JSONObject o : all(name)) {
            max = Math.max(max, o.optInt(key));
        }
        object.put(key, max + 1);
        list(name).put(object);
        return object;
    }

    /** Removes the objects of a list that the filter matches */
    void remove(String name, Filter filter) throws Exception {
        JSONArray kept = new JSONArray();
        for (JSONObject o : all(name)) {
            if (!filter.matches(o)) kept.put(o);
        }
        data.put(name, kept);
    }

    interface Filter {
        boolean matches(JSONObject o) throws Exception;
    }

    /** Sorts objects by a string key (dates as the portal writes them sort as strings), newest first if descending */
    static List<JSONObject> sort(List<JSONObject> objects, final String key, final boolean descending) {
        Collections.sort(objects, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = a.optString(key).compareTo(b.optString(key));
                return descending ? -c : c;
            }
        });
        return objects;
    }

    /** @return objects[offset, offset + limit) as a JSON array */
    static JSONArray page(List<JSONObject> objects, int offset, int limit) {
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, offset); i < objects.size() && i < offset + limit; i++) {
            page.put(objects.get(i));
        }
        return page;
    }

    static boolean contains(JSONArray ids, int id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == id) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------------
    // Users, as the API shows them to the signed-in user
    // ----------------------------------------------------------------------------------------------

    JSONObject user(int userid) throws JSONException {
        return get("users", "userid", userid);
    }

    /** @return the user's age in years from the birthday, or -1 */
    static int age(JSONObject user) {
        Date birthday = user.isNull("birthday") ? null : parse(user.optString("birthday"));
        if (birthday == null) return -1;
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) - born.get(Calendar.MONTH);
        if (month < 0 || month == 0 && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) age--;
        return age;
    }

    static boolean hasBirthday(JSONObject user) {
        Date birthday = user.isNull("birthday") ? null : parse(user.optString("birthday"));
        if (birthday == null) return false;
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        Calendar today = Calendar.getInstance();
        return born.get(Calendar.MONTH) == today.get(Calendar.MONTH) && born.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    private static final String[] BASIC = {"userid", "username", "gender", "teammember", "vip", "online", "mobile", "moderator",
            "has_profile_picture", "deleted"};
    private static final String[] PROFILE = {"registered_since", "last_profile_edit", "last_login", "tu_points", "self_descr",
            "hobbies", "likes", "dislikes", "motto", "my_message", "likes_location"};

    /**
     * @return the user as the API shows it to the signed-in user me, with the profile fields if asked
     */
    JSONObject userJson(int userid, int me, boolean profile) throws JSONException {
        JSONObject user = user(userid);
        JSONObject json = new JSONObject();
        for (String key : BASIC) {
            if (user.has(key)) json.put(key, user.get(key));
        }
        json.put("age", age(user));
        json.put("single", user.has("single") ? user.get("single") : JSONObject.NULL);
        json.put("has_birthday", hasBirthday(user));
        JSONObject myself = find("users", "userid", me);
        json.put("is_buddy", myself != null && contains(myself.optJSONArray("buddies"), userid));
        json.put("ignored", myself != null && contains(myself.optJSONArray("ignored"), userid));
        json.put("ignoring_me", contains(user.optJSONArray("ignored"), me));
        int common = 0;
        JSONArray buddies = user.optJSONArray("buddies");
        for (int i = 0; myself != null && buddies != null && i < buddies.length(); i++) {
            if (contains(myself.optJSONArray("buddies"), buddies.getInt(i))) common++;
        }
        json.put("common_buddies", common);
        if (profile) {
            for (String key : PROFILE) {
                if (user.has(key)) json.put(key, user.get(key));
            }
            json.put("guestbook_entries", count("guestbooks", "userid", userid));
            json.put("forum_entries", count("forum_posts", "userid", userid));
            json.put("comment_entries", count("article_comments", "author", userid));
            // what a user writes for the buddies only reaches buddies and the user
            boolean forBuddies = userid == me || contains(buddies, me);
            json.put("for_my_buddies", forBuddies ? user.optString("for_my_buddies") : "");
        }
        return json;
    }

    int count(String name, String key, int value) throws JSONException {
        int n = 0;
        for (JSONObject o : all(name)) {
            if (o.optInt(key, Integer.MIN_VALUE) == value) n++;
        }
        return n;
    }
}
