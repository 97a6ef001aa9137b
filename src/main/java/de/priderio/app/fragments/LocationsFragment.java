/*
 * Shows a list of places either near the user or of a chosen category, driven by the action bar
 * spinner, the location providers and the options menu. Spinner labels map through typeMap to type
 * keys: the nearby entry reloads the adapter around the last known position, and every other entry
 * asks the adapter for that category. While the fragment is resumed, fixes from network and GPS
 * feed the adapter, unless a preset type came in the arguments, in which case no updates are
 * requested. Pause, stop and destroy unregister the listener, null the manager and restore
 * standard action bar navigation, and onResume undoes this. Menu items open text search, the
 * radius dialog, a reload or the map.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.Constants;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.LocationsMapActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.LocationsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationsFragment extends SherlockListFragment {

	// Constants
	static final int DIALOG_RADIUS_ID = 10;
	static final int DIALOG_LOCATIONTYPE_ID = 11;
	static final int MAXIMUM_RADIUS = 10000;
	
	public static final String TYPE_NEAR = "naehe";
	public static final String TYPE_RESTAURANT = "restaurant";
	public static final String TYPE_DISCO = "disco";
	public static final String TYPE_BAR = "bar";
	public static final String TYPE_CAFE = "cafe";

	private static HashMap<String, String> typeMap = new HashMap<String, String>();

	// Defines
	private TUData tudata;
	private Context context;
	private MainContainerActivity activity;
	private SharedPreferences prefs;

	private ProgressDialog locating_dialog = null;

	private LocationManager lm;
	private SensorManager sm;

	// Elements
	private static String[] locationStrings = new String[]{"Nähe", "Restaurants", "Clubs/Discos", "Bars", "Cafés"};

	private SpinnerAdapter spinnerAdapter;
	private ActionBar actionBar;
	private Resources res;
	
	private Location current_location = null;
	private float[] actual_orientation = new float[3];
	private float[] acc_vals;
	private float[] mag_vals;
	private LocationsAdapter adapter;
	private boolean sensorReady;
	/**
	 * This flag lives as long as the instance and is set once the fallback position is loaded, so
	 * the no-provider toast shows only on the first onActivityCreated of this fragment.
	 */
	private boolean defaultAlreadySet = false;

	static {

		// Keys are the exact spinner labels, so the order of locationStrings ties each spinner
		// position to a type; for example position 3 gives "Bars", which maps to TYPE_BAR.
		typeMap.put(locationStrings[0], TYPE_NEAR);
		typeMap.put(locationStrings[1], TYPE_RESTAURANT);
		typeMap.put(locationStrings[2], TYPE_DISCO);
		typeMap.put(locationStrings[3], TYPE_BAR);
		typeMap.put(locationStrings[4], TYPE_CAFE);

	}

	/**
	 * Each fix updates the adapter and becomes the position used by the nearby spinner entry and
	 * sent to the detail view.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			adapter.updateLocation(location);
			current_location = location;
		}

		public void onProviderDisabled(String provider) {
			Log.d("TUAPP", "DISABLED MAN!");
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	ArrayList<ImageView> buttons = new ArrayList<ImageView>();

	ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			if(adapter != null){
				// This compares references, and the map stores the TYPE_NEAR constant itself for
				// the first label, so position 0 matches. A nearby reload needs a known position;
				// without one, choosing it leaves the list unchanged. Otherwise the adapter's list
				// is cleared before reloading around that position.
				if(typeMap.get(locationStrings[itemPosition]) == TYPE_NEAR){
					if(current_location != null){
						adapter.getLocations().clear();
						adapter.updateLocation(current_location);
					}
				}else{
					adapter.updateTypedLocation(typeMap.get(locationStrings[itemPosition]));
				}
			}
			// Returning false reports the selection as not handled.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());

		// Get Preferences
		prefs = tudata.getPrefs();
		res = getResources();
		
		actionBar = getSherlockActivity().getSupportActionBar();

		// List navigation is installed as early as onCreate, with navigationListener as its
		// selection callback.
		addTabs(actionBar);		
	}

	private void addTabs(ActionBar actionBar){
		// Sprinner mit Liste der Ort-Typen wird eingesetzt
		spinnerAdapter = new ArrayAdapter<String> (activity, R.layout.navlist_item, locationStrings);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(spinnerAdapter, navigationListener);
	}
	
	private void removeTabs(ActionBar actionBar){
		// Standard mode hides the spinner while this fragment is not in front; addTabs sets the
		// adapter and callback again on resume.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.locations, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		getListView().setFastScrollEnabled(true);
		
		getSherlockActivity().getSupportActionBar().setTitle("Locations");
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// lets do some locationing
		lm = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// The radius comes from the LOCATION_RADIUS preference with a default of 500, the same key
		// and default the radius dialog reads and writes.
		adapter = new LocationsAdapter(getSherlockActivity(), this, prefs.getInt("LOCATION_RADIUS", 500));
		setListAdapter(adapter);
		
		setHasOptionsMenu(true);
		
		// Get Preset Type if any!
		String type = null;
		if(getArguments() != null){
			// A type key in the arguments, such as "bar", makes this a category list: no location
			// updates are requested and the adapter loads that type directly.
			type = getArguments().getString("de.priderio.app.location.type"); 
		}
		
		if(type == null){
			boolean isNetworkSupported = false;
			boolean isGPSSupported = false;

			// Network Provider
			if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				isNetworkSupported = true;
	
				// Updates come at most every 10000 ms and after 5 m of movement; with both
				// providers enabled, fixes from both reach the same listener.
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5f, locationListener);
			}
	
			// GPS Provider
			if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				isGPSSupported = true;
	
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locationListener);
			}
	
			// Make toast, if not found.
			if(!isNetworkSupported && !isGPSSupported){
				// First time this activity has been visited
				if(!defaultAlreadySet){
					Toast.makeText(getSherlockActivity(), res.getString(R.string.no_location_support_found),  Toast.LENGTH_LONG).show();
				}
							
				// Remove Progress Spinner
				getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
				// Swaps the empty view from the loading spinner to the no-data message, because no
				// provider is enabled to deliver a fix.
				getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
				
				// Load Default Location Ulm
				Location loc = new Location("network");
				loc.setLatitude(48.398);
				loc.setLongitude(9.998);
				
				adapter.updateLocation(loc);
				
				// Save
				current_location = loc;
				
				defaultAlreadySet = true;
			}
		}else{
			adapter.updateTypedLocation(type);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		if(locating_dialog != null){
			// Dismisses a locating dialog left over from before, if one was ever created.
			locating_dialog.dismiss();
		}
		
		// Need to reset tabs
		if(actionBar != null){
			// addTabs adds no tabs itself, so under list navigation the count is zero and the
			// spinner removed in onPause is installed again.
			if(actionBar.getTabCount() == 0){
				addTabs(actionBar);
			}
		}
		
		// Closes the sliding menu so the content is visible when this fragment resumes.
		activity.getSlidingMenu().showContent();

		// start the location updates again that onPause or onStop removed (none for a preset type)
		if(lm == null && (getArguments() == null || getArguments().getString("de.priderio.app.location.type") == null)){
			// This registers again only when teardown has nulled the manager and no preset type
			// was given, matching onActivityCreated. On the first resume the manager is still set,
			// so nothing is registered twice.
			lm = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
			if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5f, locationListener);
			}
			if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locationListener);
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		// Each teardown callback removes the listener, nulls the manager for onResume and puts the
		// action bar back in standard mode; repeated calls do no harm.
		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;

		// Need to remove tabs
		if(actionBar != null){
			removeTabs(actionBar);
		}
	}

	@Override
	public void onStop(){
		super.onStop();

		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;

		// Need to remove tabs
		if(actionBar != null){
			removeTabs(actionBar);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;

		// Need to remove tabs
		if(actionBar != null){
			removeTabs(actionBar);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		de.priderio.app.models.Location loc = (de.priderio.app.models.Location) l.getItemAtPosition(position);

		Bundle bundle = new Bundle();
		bundle.putString("de.priderio.app.location.name", loc.name);
		bundle.putInt("de.priderio.app.location.id", loc.id);
		// Coordinates are added only when a position is known, either a real fix or the fallback.
		// With a preset type and no fix, the detail fragment gets only the name and id.
		if(current_location != null){
			bundle.putDouble("de.priderio.app.location.latitude", current_location.getLatitude());
			bundle.putDouble("de.priderio.app.location.longitude", current_location.getLongitude());
		}
		
		activity.switchFragment(LocationDetailFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.locations_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			// Shows the menu when pressing icon
			activity.getSlidingMenu().showMenu();
			return true;
		case R.id.menu_location_search:
			Bundle bundle = new Bundle();
			// Opens the text search as a list fragment; the empty bundle carries no arguments.
			activity.switchFragment(LocationSearchFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
			return true;
		case R.id.menu_radius:
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        // The dialog receives this fragment's adapter directly, so radius changes apply to the
	        // visible list at once.
	        LocationsRadiusDialogFragment.newInstance(LocationsRadiusDialogFragment.DIALOG_RADIUS, "Radius einstellen", adapter).show(ft, "dialog");
	        return true;
		case R.id.menu_reload:
			// The reload starts even without a network; the toast only reports the missing
			// connection.
			adapter.forceReload(false);
			
			if(!Utils.isNetworkAvailable(getSherlockActivity())){
				Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.menu_location_map:
			// The map needs the ids of loaded locations, so with an empty list a loading message
			// is shown instead.
			if(adapter.getLocations().isEmpty()){
				Toast.makeText(context, "Lädt noch...", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent(context, LocationsMapActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("de.priderio.app.location.location_ids", adapter.getLocationIds());
				// This starts through the activity, so the result for LOCATION_BUBBLE_REQUEST goes
				// to the activity's onActivityResult, not to this fragment.
				getSherlockActivity().startActivityForResult(intent, Constants.LOCATION_BUBBLE_REQUEST);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
