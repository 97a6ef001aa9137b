/*
 * Lets the user search locations by text while tracking the device position. Queries from the
 * search field or the search button go through performSearch to the database helper, and the
 * results are handed to the list adapter. Each location fix from the network or GPS provider is
 * passed to the same adapter through the listener. The LocationManager field also works as a
 * registration flag: pause, stop and destroy remove the listener and null it, and onResume
 * registers again only when it is null, then reruns the current query. Tapping a result opens the
 * detail fragment with that location's name and id.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.LocationsSearchAdapter;

public class LocationSearchFragment extends SherlockListFragment {

	// Defines
	private TUData tudata;
	private MainContainerActivity activity;
	private DBHelper database;

	// Elements
	private EditText search_view;
	
	private LocationsSearchAdapter adapter;
	private LocationManager lm;
	private Location current_location = null;

	/**
	 * Receives fixes from both providers; each fix refreshes the adapter's search around the new
	 * position and is kept as the latest known location.
	 */
	LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			adapter.updateSearch(location);
			current_location = location;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The application object, the owning activity and the database helper all come from the
		// host, so the fragment must be attached to a MainContainerActivity whose application
		// context is TUData.
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		activity = (MainContainerActivity) getSherlockActivity();
		database = tudata.getDatabase(getSherlockActivity());
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.locationsearch, container, false);
		
		search_view = (EditText) view.findViewById(R.id.search_user);
		// Only the keyboard's search action starts a query and returns true to consume it; any
		// other action returns false and keeps its default handling.
		search_view.setOnEditorActionListener(new EditText.OnEditorActionListener() {			
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						performSearch();
						
						// Hides the soft keyboard after the search so the result list is visible.
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(
							      SherlockFragmentActivity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
						handled = true;
					}
		        	return handled;
				}
		});
		
		ImageButton search_button = (ImageButton) view.findViewById(R.id.search_user_button);		
		search_button.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is only created in onActivityCreated, so taps that come before it
				// exists do nothing.
				if(adapter != null){
					performSearch();
					
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      SherlockFragmentActivity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search_view.getWindowToken(), 0);
				}
			}
			
		});
		
		return view;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Clearing the field means a later performSearch, for example from onResume, sees an empty
	    // query and leaves the list as it is.
	    search_view.setText("");
	}
	
	/**
	 * The trimmed text is only used for the emptiness test: a query of just spaces is ignored, but
	 * a real query is passed to the database untrimmed. The database call also receives the
	 * adapter, its result replaces the adapter's data, and the indeterminate progress indicator is
	 * switched on afterwards.
	 */
	private void performSearch(){
		if(search_view != null){
			String query = search_view.getText().toString();
			if(query.trim().length() > 0){
				adapter.setData(database.searchLocation(query, true, adapter), null);
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			}
		}else{
			Log.e("TUAPP", "search_view is null. cant find search query");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_locations_search));

		// lets do some locationing
		lm = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);

		boolean isNetworkSupported = false;
		boolean isGPSSupported = false;

		// Network Provider
		if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			isNetworkSupported = true;

			// Updates come at most every 10000 ms and only after moving at least 5 m; when both
			// providers are enabled, the same listener receives fixes from each.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5f, locationListener);
		}

		// GPS Provider
		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			isGPSSupported = true;

			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locationListener);
		}

		// Make toast, if not found.
		if(!isNetworkSupported && !isGPSSupported){
			// This only warns the user. The adapter is still created below, so text search works
			// without a position.
			Toast.makeText(getSherlockActivity(), getResources().getString(R.string.no_location_support_found),  Toast.LENGTH_LONG).show();
		}
		
		// The adapter is built after the providers are registered and gets a fixed 500 here,
		// whereas the nearby list reads its value from the LOCATION_RADIUS preference.
		adapter = new LocationsSearchAdapter(getSherlockActivity(), 500);
		setListAdapter(adapter);
		
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// start the location updates again that onPause or onStop removed
		if(lm == null){
			// This runs only when pause or stop has nulled the manager. The first resume after
			// onActivityCreated finds it still set and skips this, so the listener is not added
			// twice.
			lm = (LocationManager) getSherlockActivity().getSystemService(Context.LOCATION_SERVICE);
			if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 5f, locationListener);
			}
			if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 5f, locationListener);
			}
		}
		// Reruns whatever query is still in the field, so the results refresh when the user
		// returns; an empty field changes nothing.
		performSearch();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// All three teardown callbacks remove the listener and null the manager. The null check
		// makes repeated calls harmless, and the null value tells onResume to register again.
		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(lm != null){
			lm.removeUpdates(locationListener);
		}
		lm = null;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		  super.onListItemClick(l, v, position, id);
		  
		  // Items in the adapter are model Location objects, not android.location.Location; only
		  // the name and id are passed to the detail fragment.
		  de.priderio.app.models.Location loc = (de.priderio.app.models.Location) l.getItemAtPosition(position);
		  
		  Bundle bundle = new Bundle();
		  bundle.putString("de.priderio.app.location.name", loc.name);
		  bundle.putInt("de.priderio.app.location.id", loc.id);
		  
		  activity.switchFragment(LocationDetailFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Toggles between Menu and Content when pressing icon
            activity.toggle();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
