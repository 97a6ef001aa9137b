/*
 * Feeds a sticky-header list of locations, either those nearest a device position or those of one
 * chosen type, all held in the shared list all_locations. updateLocation and updateTypedLocation
 * ask the database for a list and pass this adapter as listener, and setData, which outside code
 * also calls, decides by its type string whether to sort by name, sort by distance, or merge with
 * the cached list. Distances are recomputed from current_location in meters. The header methods
 * group rows into 100 meter bands or by first letter, depending on current_type. request_running
 * blocks a second nearest fetch until setData's merge branch or onNetworkFailed clears it.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.LocationsFragment;
import de.priderio.app.models.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationsAdapter extends RefreshAdapter implements StickyListHeadersAdapter {
    private Context context;
    private DBHelper database;
    /**
     * Rows in display order; the header grouping relies on this order, and setData and forceReload
     * replace the whole list rather than editing it.
     */
    private ArrayList<Location> all_locations = new ArrayList<Location>();
    private ArrayList<Integer> all_ids = new ArrayList<Integer>();
    private int radius;
    private TUData tudata; 
    private MainContainerActivity activity;
    private LocationsFragment fragment;
    private Typeface roboto_light;
    private LayoutInflater inflater;

    /**
     * Set just before the nearest lookup in updateLocation; while it is true, updateLocation only
     * recalculates the cached rows.
     */
    private boolean request_running = false;
    private boolean no_locations_found = false;

    /**
     * Stays null until updateLocation runs; while null, typed lists keep their stored distances
     * and getView shows no distance text.
     */
    private android.location.Location current_location = null;
    /**
     * The last type string handed to setData; forceReload reads it to choose between a nearest
     * lookup and a typed reload.
     */
    private String current_mode = "";
    /**
     * Either "nearest" or a location type name; it picks the header grouping and lets
     * updateTypedLocation skip a refetch for the same type.
     */
    private String current_type = "";

    private final int TYPED_OFFLINE = 1;
    private final int TYPED_ONLINE = 2;
    private final int NEAREST_OFFLINE = 3;
    private final int NEAREST_ONLINE = 4;
    
    /**
     * Keeps a row's child views in the view tag, so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        public TextView opening;
        public TextView name;
        public RatingBar rating;
        public TextView ratingtext;
        public TextView distance;
    }

    class HeaderViewHolder {
        TextView label;
    }

    /**
     * The context must be a MainContainerActivity whose application object is a TUData, or the
     * casts below throw ClassCastException.
     */
    public LocationsAdapter(Context context, LocationsFragment locationsFragment, int radius) {
        super();
        this.context = context;
        this.radius = radius;
        this.fragment = locationsFragment;
        this.activity = (MainContainerActivity) this.context;
        this.tudata = (TUData)this.context.getApplicationContext();
        this.database = this.tudata.getDatabase(this.context);
        this.roboto_light = Utils.getRobotoLight(context);
        this.inflater = LayoutInflater.from(context);
    }

    public void updateLocation(android.location.Location my_location) {
        /**
         * Stores the given location. Without cached locations and without a running request,
         * the nearest locations are loaded from the database and an update fetch is started;
         * otherwise the distances of the cached locations are recalculated and sorted.
         */
        boolean is_online = false;
        this.current_location = my_location;
        // Set before the branch so headers switch to distance bands even when only cached rows are
        // re-sorted.
        this.current_type = "nearest";
        Log.d("Locations", "Current Loc: Lat: " + this.current_location.getLatitude() + ", LON: " + this.current_location.getLongitude());
        // A fetch starts only for an empty cache with no request pending; a second call while one
        // is running falls to the recalculate branch.
        if (this.all_locations.isEmpty() == true && this.request_running == false) {
            Log.d("Locations", "No cached locations and no request running: Fetch from API.");
            is_online = true;
            this.activity.setSupportProgressBarIndeterminateVisibility(true);
            this.request_running = true;
            // The offline result is sorted by distance at once, while the progress indicator and
            // request_running stay on until the merge branch of setData or onNetworkFailed.
            setData(this.database.getNearestLocations(my_location, this.radius, is_online, this, true), "nearest_offline");
        } else {
            Log.d("Locations", "Using cached locations. Recalculate and sort.");
            // No database call: distances are recomputed from the new position and the list
            // re-sorted nearest first.
            recalculateDistances(my_location, true);
        }
        notifyDataSetChanged();
    }

    public void updateTypedLocation(String type) {
        /**
         * Loads the locations of the given type. New data is only requested if the fetch
         * timeout has passed or the type differs from the current one.
         */
        boolean is_online = false;
        RefreshAdapter listener = this;
        // Online only when the fetch timeout allows it or the type changed; otherwise the listener
        // is null and only the list returned here is shown.
        if (this.database.mayFetchNewData("TIMEOUT_LOCATIONS_FETCH") == true || this.current_type.equals(type) == false) {
            is_online = true;
            this.activity.setSupportProgressBarIndeterminateVisibility(true);
        } else {
            listener = null; 
        }
        // Assigned after the comparison above, so that comparison still sees the previous type.
        this.current_type = type;
        setData(database.getTypedLocations(type, is_online, listener, true), "typed_offline");
        notifyDataSetChanged(); 
    }

    public void setData(ArrayList list, String type) {
        /**
         * This method is called from outside the class. It does handle all data that will
         * be displayed in this adapter. As it does not know, what data will contain just now,
         * it uses the type to detect the correct method to handle the data.
         */
        this.current_mode = type;
        // For "typedLocation" the rows are ordered by name; distances are refreshed without
        // re-sorting, so the name order is kept.
        if (type.equals("typedLocation")) {
            this.all_locations = sortLocationsByName(list);
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
            if (this.current_location != null) {
                recalculateDistances(this.current_location, false);
            }
            notifyDataSetChanged();
        } else if (type.equals("typed_offline")) {
            this.all_locations = sortLocationsByName(list);
            if (this.current_location != null) {
                recalculateDistances(this.current_location, false);
            }
        } else if (type.equals("nearest_offline")) {
            // Only sorts; the progress indicator and request_running are left for the later merge
            // branch.
            this.all_locations = sortLocationsByDistance(list);
        } else {
            // Any other type string is merged into the cached rows and sorted by distance.
            // request_running is cleared first, so if the timeout lets updateLocation run, an
            // empty merged list starts a new fetch while a non-empty one is only recalculated.
            this.all_locations = sortLocationsByDistance(Utils.mergeLocations(this.all_locations, list));
            this.request_running = false;
            if (this.database.mayFetchNewData("TIMEOUT_LOCATIONS_UPDATE_FETCH")) {
                updateLocation(this.current_location);
            }
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
            notifyDataSetChanged();
        }
        // For an empty list, the empty view's spinner is swapped for the no-data message.
        if (this.all_locations.isEmpty() == true) {
            this.fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
            this.fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
        }
    }

    public void forceReload(boolean request_new_data) {
        /**
         * Reloads the locations, optionally dropping the cached ones first.
         */
        Log.d("TUAPP", "forceReload() called. Hard: " + request_new_data);
        // Dropping the cache makes the following updateLocation take its fetch path when no
        // request is pending.
        if (request_new_data) {
            this.all_locations = new ArrayList<Location>();
        }
        // The nearest lookup repeats only with a known position and a last mode of
        // "nearestLocation" or "searchLocation"; in every other case the current type is requested
        // online with this adapter as listener.
        if (this.current_location != null && (this.current_mode.equals("nearestLocation") || this.current_mode.equals("searchLocation"))) {
            updateLocation(this.current_location);
        } else {
            this.activity.setSupportProgressBarIndeterminateVisibility(true);
            setData(this.database.getTypedLocations(this.current_type, true, this, true), "typed_offline");
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getCurrentType() {
        return this.current_type;
    }
    
    /**
     * Collects indices of rows whose stored distance exceeds radius, then removes them; rows whose
     * distances were never recomputed are judged by their stored values.
     */
    public void removeLocationsOverRadius() {
        ArrayList<Integer> del = new ArrayList<Integer>();
        for (int i = 0; i < this.all_locations.size(); i++) {
            if (this.all_locations.get(i).distance > radius) {
                del.add(i);
            }
        }
        // remove by index, from the back so the remaining indices stay valid
        for (int j = del.size() - 1; j >= 0; j--) {
            this.all_locations.remove(del.get(j).intValue());
        }
        notifyDataSetChanged();
    }

    public ArrayList<Location> getLocations() {
        return this.all_locations;
    }

    /**
     * Ids come out in the current display order, one per row.
     */
    public int[] getLocationIds() {
        int[] a = new int[this.all_locations.size()];
        for (int i = 0; i < this.all_locations.size(); i++) {
            a[i] = this.all_locations.get(i).id;
        }
        return a;
    }
    
    /**
     * Sorts in place, nearest first, so the returned list is the argument itself; explicit
     * comparisons give the sign without subtracting distances.
     */
    private ArrayList<Location> sortLocationsByDistance(ArrayList<Location> locations) {
        /**
         * Sort the location ArrayList by its distance member variable.
         */
        Collections.sort(locations, new Comparator<Location>(){
            public int compare(Location loc1, Location loc2) {
                return (loc1.distance > loc2.distance ? 1 : (loc1.distance < loc2.distance ? -1 : 0));
            }
        });
        return locations;
    }

    /**
     * String.compareTo is case-sensitive by UTF-16 code units, so "Zoo" sorts before "apple"; a
     * null name would throw.
     */
    private ArrayList<Location> sortLocationsByName(ArrayList<Location> locations) {
        Collections.sort(locations, new Comparator<Location>(){
            public int compare(Location loc1, Location loc2) {
                return loc1.name.compareTo(loc2.name);
            }
        });
        return locations;
    }

    /**
     * For each row, a temporary GPS-provider Location carries its coordinates, and distanceTo
     * gives meters; with order_nearest false the existing order, such as name order, is kept.
     */
    private void recalculateDistances(android.location.Location my_location, boolean order_nearest) {
        for (Location location : this.all_locations) {
            android.location.Location tmp_location = new android.location.Location(LocationManager.GPS_PROVIDER);
            tmp_location.setLatitude(location.latitude);
            tmp_location.setLongitude(location.longitude);
            location.distance = my_location.distanceTo(tmp_location);
        }
        if (order_nearest) {
            this.all_locations = sortLocationsByDistance(this.all_locations); 
        }
    }
    
    public int getCount() {
        return this.all_locations.size();
    }

    public Object getItem(int position) {
        return this.all_locations.get(position);
    }

    public long getItemId(int position) {
        return this.all_locations.get(position).getId();
    }

    /**
     * Two times give one interval and four give two; any other count, including zero, gives the
     * closed text. For example ["08:00","18:00"] yields "Von 08:00 bis 18:00 Uhr geöffnet".
     */
    static String createOpenString(DBHelper database, int id, String day) {
        ArrayList<String> times = database.getOpeningHours(id, day);
        String result = "Heute nicht geöffnet";
        if (times.size() == 2) {
            result = "Von " + times.get(0) + " bis " + times.get(1) + " Uhr geöffnet";
        } else if (times.size() == 4) {
            result = "Von " + times.get(0) + " - " + times.get(1) +  " und " + times.get(2) + " - " + times.get(3) + " Uhr geöffnet";
        }  
        return result;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        /**
         * Returns the row for a location, showing today's opening hours, the name,
         * the rating and the distance to the current location.
         */
        View v = convertView;

        ViewHolder holder;
        // Inflates and sets the typefaces only for a new row; recycled rows reuse the holder from
        // their tag.
        if(v == null){
            LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.locations_item, null);
            holder = new ViewHolder();
            holder.opening = (TextView)v.findViewById(R.id.location_opening);
            holder.opening.setTypeface(this.roboto_light);
            holder.name = (TextView)v.findViewById(R.id.location_name);
            holder.name.setTypeface(this.roboto_light);
            holder.rating = (RatingBar)v.findViewById(R.id.location_ratingbar);
            holder.ratingtext = (TextView)v.findViewById(R.id.location_ratingtext);
            holder.ratingtext.setTypeface(this.roboto_light);
            holder.distance = (TextView)v.findViewById(R.id.location_distance);
            holder.distance.setTypeface(this.roboto_light);

            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }


        Location loc = this.all_locations.get(position);
        
        if(loc != null){
            // Builds the same three opening texts as createOpenString for today's weekday.
            ArrayList<String> times = this.database.getOpeningHours(loc.id, Utils.getDayOfWeek());
            if (times.size() == 2) {
                holder.opening.setText("Von " + times.get(0) + " bis " + times.get(1) + " Uhr geöffnet");
            } else if (times.size() == 4) {
                holder.opening.setText("Von " + times.get(0) + " - " + times.get(1) +  " und " + times.get(2) + " - " + times.get(3) + " Uhr geöffnet");
            } else {
                holder.opening.setText("Heute nicht geöffnet");
            } 
            holder.name.setText(loc.name);
            holder.rating.setRating(loc.rating.average_rating);
            // The singular string applies only to exactly one rating; zero uses the plural.
            if (loc.rating.number_of_ratings == 1){
                    holder.ratingtext.setText(loc.rating.number_of_ratings + " " + this.context.getResources().getString(R.string.location_number_of_ratings_singular));
            }
            else {
                holder.ratingtext.setText(loc.rating.number_of_ratings + " " +  this.context.getResources().getString(R.string.location_number_of_ratings_plural));
            }
            // Distance text is shown only once a position is known.
            if (this.current_location != null) {
                holder.distance.setText(Utils.distanceFormat(loc.distance));
            } else {
                holder.distance.setText("");
            }
        }
        return v;
    }
    
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        /**
         * Returns the section header: the distance band in steps of 100 meters when sorted
         * by distance, otherwise the first letter of the location name.
         */
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = this.inflater.inflate(R.layout.onlinestatus_header, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.buddylist_onlinestatus_header);
            holder.label.setTypeface(this.roboto_light);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        String headerText;
        if ((this.current_type.equals("nearest"))) { 
            // The distance is cut to whole hundreds and raised one band, so 250 m gives 2 + 1 = 3
            // and "< 300 Meter", and 0 to 99 m gives "< 100 Meter".
            headerText = "< " + String.valueOf(((long)this.all_locations.get(position).distance/100L)+1) + "00 Meter";
        } else {
            // Uses the first character of the name as the header, so names must not be empty.
            headerText = this.all_locations.get(position).name.substring(0,1);
        }
        holder.label.setText(headerText);
        
        return convertView;
    }

    public long getHeaderId(int position) {
        /**
         * Groups the items into sections: by 100 meter distance band when sorted by distance,
         * otherwise by the first character of the name.
         */
        if ((this.current_type.equals("nearest"))) { 
            // Must match the band in getHeaderView: 250 m gives 2, the same section labelled "<
            // 300 Meter".
            return (long)this.all_locations.get(position).distance/100L;
        } else {
            // The char widens to a long, so "A" and "a" form separate sections.
            return this.all_locations.get(position).name.charAt(0);
        }
    }

    public void onNetworkFailed() {
        // Clearing the flag lets the next updateLocation start a new fetch.
        this.request_running = false;
        if (this.activity != null) {
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }
}
