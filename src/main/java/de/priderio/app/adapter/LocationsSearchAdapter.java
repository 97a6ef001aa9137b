/*
 * Shows search results as a flat list ordered by distance to the device position. setData replaces
 * the rows and sorts them by stored distance, then updateSearch recomputes distances from the last
 * known position and sorts again. Row opening-hour text comes from
 * LocationsAdapter.createOpenString. No database requests start here; forceReload only clears the
 * cached rows or recalculates them.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationsSearchAdapter extends RefreshAdapter {
    private Context context;
    private DBHelper database;
    private ArrayList<Location> all_locations = new ArrayList<Location>();
    private ArrayList<Integer> all_ids = new ArrayList<Integer>();
    private int radius;
    private TUData tudata; 
    private MainContainerActivity activity;
    private Typeface roboto_light;
    
    /**
     * Null until updateSearch gets a position; before that, rows keep and show their stored
     * distances.
     */
    private android.location.Location current_location = null;
    
    private static class ViewHolder {
        public RelativeLayout list_item;
        public TextView opening;
        public TextView name;
        public RatingBar rating;
        public TextView ratingtext;
        public TextView distance;
    }

    /**
     * The context must be a MainContainerActivity with a TUData application, or the casts throw
     * ClassCastException.
     */
    public LocationsSearchAdapter(Context context, int radius) {
        super();
        this.context = context;
        this.activity = (MainContainerActivity) this.context;
        this.tudata = (TUData)this.context.getApplicationContext();
        this.database = this.tudata.getDatabase(this.context);
        this.radius = radius;
        this.roboto_light = Utils.getRobotoLight(context);
    }
    
    public void updateSearch(android.location.Location my_location) {
        /**
         * Stores the given location and recalculates the distances of the cached locations.
         */
        this.current_location = my_location;
        // Skipped for an empty list or no position, but notifyDataSetChanged still runs, so a
        // cleared list is redrawn.
        if (this.all_locations.isEmpty() == false && this.current_location != null) {
            recalculateDistances(my_location);
        }
        notifyDataSetChanged();
    }
    
    public void setData(ArrayList l, String type) {
        // Sorting by stored distance first gives an order even without a position; updateSearch
        // then recomputes and sorts again when a position exists.
        this.all_locations = sortLocations(l);
        updateSearch(this.current_location);
        this.activity.setSupportProgressBarIndeterminateVisibility(false);
    }
    
    public void forceReload(boolean set_empty) {
        Log.d("LOCATION", "forceReload() called. Hard: " + set_empty);
        // Empties and redraws the list; no new data is requested, so it stays empty until setData
        // runs.
        if (set_empty) {
            this.all_locations = new ArrayList<Location>();
            notifyDataSetChanged();
        }
        if (this.current_location != null) {
            updateSearch(this.current_location);
        }
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
    
    /**
     * Keeps rows whose stored distance is at most radius, removing from the back so earlier
     * indices stay valid.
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

    public int[] getLocationIds() {
        int[] a = new int[this.all_locations.size()];
        for (int i = 0; i < this.all_locations.size(); i++) {
            a[i] = this.all_locations.get(i).id;
        }
        return a;
    }
    
    /**
     * Sorts in place, nearest first; Collections.sort is stable, so equal distances keep their
     * relative order.
     */
    private ArrayList<Location> sortLocations(ArrayList<Location> locations) {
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
     * Distances are in meters via distanceTo, and the list is always re-sorted afterwards.
     */
    private void recalculateDistances(android.location.Location my_location) {
        for (Location location : this.all_locations) {
            android.location.Location tmp_location = new android.location.Location(LocationManager.GPS_PROVIDER);
            tmp_location.setLatitude(location.latitude);
            tmp_location.setLongitude(location.longitude);
            location.distance = my_location.distanceTo(tmp_location);
        }
        this.all_locations = sortLocations(this.all_locations); 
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

    public View getView(int position, View convertView, ViewGroup parent) {
        /**
         * Returns the row for a location with today's opening hours, its name, rating and distance.
         */
        View v = convertView;

        ViewHolder holder;
        // A new row is inflated only when no recycled view is given; the distance view keeps its
        // layout typeface.
        if(v == null){
            LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.locations_item, null);
            holder = new ViewHolder();
            holder.list_item = (RelativeLayout)v.findViewById(R.id.list_item);
            holder.opening = (TextView)v.findViewById(R.id.location_opening);
            holder.opening.setTypeface(this.roboto_light);
            holder.name = (TextView)v.findViewById(R.id.location_name);
            holder.name.setTypeface(this.roboto_light);
            holder.rating = (RatingBar)v.findViewById(R.id.location_ratingbar);
            holder.ratingtext = (TextView)v.findViewById(R.id.location_ratingtext);
            holder.ratingtext.setTypeface(this.roboto_light);
            holder.distance = (TextView)v.findViewById(R.id.location_distance);
            
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        Location loc = this.all_locations.get(position);
        
        if(loc != null){
            holder.opening.setText(LocationsAdapter.createOpenString(this.database, loc.id, Utils.getDayOfWeek()));
            holder.name.setText(loc.name);
            holder.rating.setRating(loc.rating.average_rating);
            // Exactly one rating takes the singular string; every other count, zero included,
            // takes the plural.
            holder.ratingtext.setText(loc.rating.number_of_ratings + " " + this.context.getResources().getString(loc.rating.number_of_ratings == 1
                    ? R.string.location_number_of_ratings_singular : R.string.location_number_of_ratings_plural));
            // Shown even before a position is known, using the stored distance.
            holder.distance.setText(Utils.distanceFormat(loc.distance));
        }
        return v;
    }
    
    public void onNetworkFailed() {
        // Only hides the progress indicator; no request state is kept here.
        if (this.activity != null) {
            this.activity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }
}
