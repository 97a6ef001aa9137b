/*
 * Shows on a map the places whose ids arrive in the intent extra
 * "de.priderio.app.location.location_ids", read through DBHelper, each as a marker whose snippet
 * comes from createDescription and createOpenString. With exactly one id the map centres on that
 * place; otherwise it uses the last device fix stored by onLocationChanged, or a fixed fallback
 * point. Location updates and the MyLocationOverlay are switched on in onCreate and onResume and
 * off in onPause, onStop and onDestroy. A location dialog's "Anzeigen" button returns the place's
 * name and id, plus the device position when known, as this activity's result and closes the map.
 */
package de.priderio.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.map.MarkerOverlay;
import de.priderio.app.models.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationsMapActivity extends SherlockMapActivity implements LocationListener{

	private DBHelper database;
	private TUData tudata;

	private MapView mapView;
	private MapController mc;
	private MyLocationOverlay me;
	private LocationManager lm;
	private Context context = this;
	private ArrayList<Location> all_locations;
	/**
	 * Last fix from either provider; only onLocationChanged sets it, so it is null until a first
	 * update arrives.
	 */
	private android.location.Location current_location = null;
	private int[] location_ids;
	public static final int DIALOG_BUBBLE = 14325;

	private LinearLayout linearLayout;
	List<Overlay> mapOverlays;
	Drawable drawable;
	MarkerOverlay markerOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);
		tudata = (TUData) getApplicationContext();
		tudata.setActiveActivity(this);
		database = tudata.getDatabase(this);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Updates come at most every 10 seconds (10 * 1000 ms) and after at least 10 metres of
		// movement; both providers report to this activity's onLocationChanged.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 10, this);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 10, this);

		location_ids = getIntent().getIntArrayExtra("de.priderio.app.location.location_ids");

		mapView = (MapView) findViewById(R.id.mapview);
		mc = mapView.getController();


		if(location_ids != null){
			// all_locations stays null when no ids were passed.
			all_locations = database.getAllLocations(location_ids);
		}
		mapOverlays = mapView.getOverlays();

		drawable = getResources().getDrawable(R.drawable.ic_marker_new);
		markerOverlay = new MarkerOverlay(drawable, mapView, all_locations, this);

		me= new MyLocationOverlay(this, mapView);
		me.enableMyLocation();

		mc.setZoom(18);

		if(location_ids != null){
			for(Location loc: all_locations){
				// GeoPoint takes microdegrees as ints, so a latitude of 48.5 becomes 48500000; the
				// cast truncates instead of rounding.
				GeoPoint point = new GeoPoint((int)(loc.latitude * 1E6), (int)(loc.longitude * 1E6));
				String snippet = createDescription(loc);
				OverlayItem overlayItem = new OverlayItem(point, loc.name, snippet);
				markerOverlay.addItem(overlayItem);
			}
			// Both overlays are added only when ids were given; the own-location overlay comes
			// last in the list, so it is drawn above the markers.
			mapOverlays.add(markerOverlay);
			mapOverlays.add(me);
		}

		GeoPoint current_point;
		// The stored fix is read here, but it only exists once onLocationChanged has run.
		if(location_ids.length == 1){
			current_point = new GeoPoint((int)(all_locations.get(0).latitude * 1E6), (int)(all_locations.get(0).longitude * 1E6));
		}
		else{
			if(current_location != null){
				current_point = new GeoPoint((int)(current_location.getLatitude() * 1E6), (int)(current_location.getLongitude() * 1E6));
			}
			else{
				// Fixed fallback centre in microdegrees, used when there are several places and no
				// device fix.
				current_point = new GeoPoint(48398800, 9992750);
			}
		}

		mc.setCenter(current_point);
		mc.setZoom(18);

	}


	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	public void onResume(){
		super.onResume();

		// onPause sets lm to null, so the manager is fetched again before updates are requested.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 10, LocationsMapActivity.this);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 10,LocationsMapActivity.this);

		me.enableCompass();
		me.enableMyLocation();
	}

	@Override
	public void onPause(){
		super.onPause();
		me.disableCompass();
		me.disableMyLocation();

		// lm may already be null because onPause, onStop and onDestroy each clear it; the check
		// makes a repeated removal a no-op.
		if(lm!=null)
			lm.removeUpdates(LocationsMapActivity.this);
		lm = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		me.disableCompass();
		me.disableMyLocation();

		if(lm!=null)
			lm.removeUpdates(LocationsMapActivity.this);
		lm = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		me.disableCompass();
		me.disableMyLocation();

		if(lm!=null)
			lm.removeUpdates(LocationsMapActivity.this);
		lm = null;
	}

	/**
	 * Builds the marker snippet as type, today's opening text, description and tags, e.g.
	 * "Bar\nVon 18 bis 23 Uhr geöffnet\n\nShort text\n\nTags: a, b, ".
	 */
	public String createDescription(Location loc){

		String result = "";
		result += loc.location_type;
		result += "\n";
		result += createOpenString(loc.id, Utils.getDayOfWeek());
		result += "\n\n";
		// Descriptions longer than 100 characters keep their first 100 and get "..." appended; one
		// of exactly 100 is kept whole.
		if(loc.description.length() > 100)
			result += loc.description.substring(0, 100) + "...";
		else
			result += loc.description;
		result += "\n\nTags: ";
		// Each tag is followed by ", ", the last one included.
		for(String s : loc.tags){
			result += s + ", ";
		}
		return result;
	}


	/**
	 * Turns the opening hours stored for a location on the given day into one line of German text.
	 */
	public String createOpenString(int id, String day){

		ArrayList<String> times = database.getOpeningHours(id, day);
		String result = "";

		// Two entries are one open-close pair and four are two pairs, e.g. ["11","14","17","22"]
		// gives "Von 11 - 14 und 17 - 22 Uhr geöffnet"; any other count, zero included, is
		// reported as closed today.
		if(times.size() == 2){
			result = "Von " + times.get(0)  + " bis " + times.get(1) + " Uhr geöffnet";
		}
		else{
			if(times.size() == 4 ){
				result = "Von " + times.get(0) + " - " + times.get(1) + " und " + times.get(2) + " - " + times.get(3) + " Uhr geöffnet";
			}
			else{
				result = "Heute nicht geöffnet";
			}
		}

		return result;

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onLocationChanged(android.location.Location location) {
		// Only stores the fix; the map is not recentred, and the value is read when the dialog
		// button is pressed.
		current_location = location;

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

		// Runs each time the dialog is shown, refilling it from args, which must hold type,
		// rating, open, description, num_of_ratings and name.
		TextView type_view = (TextView) dialog.findViewById(R.id.loc_bubble_type);
		type_view.setText(args.getString("type") + " - ");

		RatingBar bar_view = (RatingBar) dialog.findViewById(R.id.loc_bubble_rating);
		bar_view.setRating((float)args.getDouble("rating"));

		TextView open_view = (TextView) dialog.findViewById(R.id.loc_bubble_open);
		open_view.setText(args.getString("open"));

		TextView descr_view = (TextView) dialog.findViewById(R.id.loc_bubble_descr);
		descr_view.setText(args.getString("description"));

		TextView num_view = (TextView) dialog.findViewById(R.id.loc_bubble_num_ratings);
		// One rating gives "1 Bewertung", three give "3 Bewertungen".
		num_view.setText(args.getInt("num_of_ratings") + " Bewertung" + (args.getInt("num_of_ratings")>1?"en":""));

		dialog.setTitle(args.getString("name"));

	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args){

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.location_bubble_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setPositiveButton("Anzeigen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent intentResult = new Intent();
				intentResult.putExtra("de.priderio.app.location.name", args.getString("name"));
				intentResult.putExtra("de.priderio.app.location.id", args.getInt("id"));
				if(current_location != null){
					intentResult.putExtra("de.priderio.app.location.latitude", current_location.getLatitude());
					intentResult.putExtra("de.priderio.app.location.longitude", current_location.getLongitude());
				}

				// The result code is LOCATION_BUBBLE_RESULT, not RESULT_OK, so the calling
				// activity has to check for that constant.
				setResult(Constants.LOCATION_BUBBLE_RESULT, intentResult);
				LocationsMapActivity.this.finish();
			}
		});

		builder.setNegativeButton("Schließen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(args.getString("name"));


		return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.maps_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean result = true;

		switch(item.getItemId()){

		// The Up button enabled in onCreate simply finishes this activity.
		case android.R.id.home:
			finish();
			break;

		// The map menu switches between street view and satellite view.
		case R.id.menu_streetmap:
			mapView.setSatellite(false);
			break;

		case R.id.menu_satellitemap:
			mapView.setSatellite(true);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
