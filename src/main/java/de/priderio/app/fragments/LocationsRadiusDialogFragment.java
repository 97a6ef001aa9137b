/*
 * Dialog for setting the search radius of the locations list with a seek bar from 0 to 10000
 * meters. Each drag step sets the radius on the shared LocationsAdapter, updates the label and
 * saves the value under LOCATION_RADIUS. The OK button reloads the adapter, drops locations
 * outside the radius and closes the dialog. newInstance passes the adapter through the constructor
 * and also stores the id and title in the arguments, so a recreated instance can rebuild itself.
 */
package de.priderio.app.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.adapter.LocationsAdapter;

public class LocationsRadiusDialogFragment extends DialogFragment {

	// Constants
	static final int MAXIMUM_RADIUS = 10000;
	public static final int DIALOG_RADIUS = 9900;

	// Defines
	private TUData tudata;
	
	// Elements
	private String title;
	private SharedPreferences prefs;
	private LocationsAdapter adapter;
	
	static LocationsRadiusDialogFragment newInstance(int id, String title, LocationsAdapter adapter) {
		LocationsRadiusDialogFragment f = new LocationsRadiusDialogFragment(title, adapter);
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        f.setArguments(args);
        
        return f;
    }
	
	/**
	 * Used when the system recreates the dialog; title and adapter are then null and are restored
	 * in onCreateView.
	 */
	public LocationsRadiusDialogFragment(){
		// Empty constructor required for making the dialog anew
	}
	
	public LocationsRadiusDialogFragment(String title, LocationsAdapter adapter){
		this.title = title;
		this.adapter = adapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		tudata = (TUData) getActivity().getApplicationContext();
		
		// Get Preferences
		prefs = tudata.getPrefs();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.radius_dialog, container, false);
		int id = getArguments().getInt("id");
		
		// made anew by the system: the title from the arguments, the adapter of the locations list
		if(adapter == null){
			title = getArguments().getString("title");
			// This requires LocationsFragment to be in the fragment manager with its class name as
			// the tag, since its list adapter is taken from there.
			adapter = (LocationsAdapter) ((LocationsFragment) getFragmentManager().findFragmentByTag(LocationsFragment.class.getName())).getListAdapter();
		}
		getDialog().setTitle(title);
		
		// Only DIALOG_RADIUS fills in the layout; any other id returns the inflated view with no
		// listeners.
		switch(id){
			case DIALOG_RADIUS:				
				final TextView radius_text = (TextView) view.findViewById(R.id.radius_text);
		        radius_text.setText(prefs.getInt("LOCATION_RADIUS", 500) + " Meter");

				final SeekBar radius_seekbar = (SeekBar) view.findViewById(R.id.radius_seekbar);
		        radius_seekbar.setMax(MAXIMUM_RADIUS);
		        // Starts from the saved radius (default 500, as in LocationsFragment). Setting it
		        // in code reports fromUser as false, so nothing is saved yet.
		        radius_seekbar.setProgress(prefs.getInt("LOCATION_RADIUS", 500));
		        radius_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar){}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar){}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Each user step takes effect at once: dragging to 1200 sets the adapter
						// radius to 1200, shows "1200 Meter" and commits 1200 to preferences
						// synchronously.
						if(fromUser){	
							adapter.setRadius(progress);
							radius_text.setText(progress + " Meter");
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("LOCATION_RADIUS", progress);
							editor.commit();
						}
					}
				});
		        
		        Button radius_ok = (Button) view.findViewById(R.id.radius_dialog_ok);
		        radius_ok.setOnClickListener(new Button.OnClickListener() {
					@Override
		        	public void onClick(View v){
		        		// This reloads first and then removes entries beyond the new radius.
		        		// forceReload gets true here, while the menu reload in LocationsFragment
		        		// passes false.
		        		adapter.forceReload(true);
		        		adapter.removeLocationsOverRadius();
		        		
		        		dismiss();
		        	}
		        });
				break;
		}
		
		return view;
	}

}
