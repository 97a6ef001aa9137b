/*
 * Map overlay that keeps its marker items in a list, which the map reads through size and
 * createItem after each populate call. A tap on marker N looks up entry N of all_locations and
 * asks the activity to show that location's bubble dialog. Markers must therefore be added in the
 * same order as the locations list.
 */
package de.priderio.app.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.priderio.app.Utils;
import de.priderio.app.activities.LocationsMapActivity;
import de.priderio.app.models.Location;

import java.util.ArrayList;

/**
 * Implements an map overlay for the current locations.
 *
 */
public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Backing list for createItem and size. Every change must be followed by populate, which
	 * addItem and addAllItems both do.
	 */
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Context context;
	private ArrayList<Location> all_locations;
	private LocationsMapActivity activity;

	public MarkerOverlay(Drawable defaultMarker, MapView mapView, ArrayList<Location> all_locations, LocationsMapActivity activity) {
		// boundCenterBottom anchors the marker image so its bottom centre sits on the item's geo
		// point.
		super(boundCenterBottom(defaultMarker));
		this.context=mapView.getContext();				
		this.all_locations = all_locations;
		this.activity = activity;
	}	
	
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	public int size() {
		return overlays.size();
	}
	
	public void addAllItems(ArrayList<OverlayItem> items) {
		overlays.addAll(items);
		populate();
	}
	
	public void addItem(OverlayItem item) {
		overlays.add(item);
		populate();
	}
	protected boolean onTap(int index) {
		// The marker index is used directly on all_locations. If there are fewer locations than
		// markers, this throws.
		Location loc = all_locations.get(index);
		// tell activity to open dialog
		String open = activity.createOpenString(loc.id, Utils.getDayOfWeek());
		Bundle bundle = new Bundle();
		bundle.putInt("id", loc.id);
		bundle.putString("name", loc.name);
		bundle.putString("type", loc.location_type);
		bundle.putDouble("rating", loc.rating.average_rating);
		bundle.putString("open", open);
		bundle.putString("description", loc.description);
		bundle.putInt("num_of_ratings", loc.rating.number_of_ratings);
		// showDialog reuses a dialog already created for the same id. Removing it first forces the
		// bubble to be rebuilt from this bundle instead of showing the previous location.
		activity.removeDialog(LocationsMapActivity.DIALOG_BUBBLE); // a new bubble, whose "Anzeigen" holds this location
		activity.showDialog(LocationsMapActivity.DIALOG_BUBBLE, bundle);
		
		Log.d("TUAPP", "Clicked " + loc.name + ", id: " + loc.id);
		// Returning true consumes the tap, so it is not passed on to other overlays.
		return true;
	}
}
