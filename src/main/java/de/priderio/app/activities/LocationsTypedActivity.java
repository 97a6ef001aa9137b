/*
 * Lists locations through a LocationsAdapter, feeding it device positions from the network and GPS
 * providers. From the menu the user can set the search radius, reload, search, or open the listed
 * places on LocationsMapActivity. Location and sensor listeners are registered in onResume and
 * removed in onPause, onStop and onDestroy. Magnetic-field and accelerometer readings are combined
 * into the orientation kept in actual_orientation.
 */
package de.priderio.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.adapter.LocationsAdapter;

public class LocationsTypedActivity extends SherlockListActivity implements SensorEventListener{

	private Context context = this;



	private DBHelper database;
	private TUData tudata;

	private LocationsAdapter adapter;
	private LocationManager lm;
	private SensorManager sm;

	/**
	 * Filled by SensorManager.getOrientation with angles in radians.
	 */
	private float[] actual_orientation = new float[3]; //0: AZIMUTH ; 1: PITCH ; 2: ROLL

	static final int DIALOG_RADIUS_ID = 10;
	/**
	 * Radii are in metres, as the dialog text shows; the seek bar runs from 0 to MAXIMUM_RADIUS.
	 */
	static final int INITIAL_RADIUS = 500;
	static final int MAXIMUM_RADIUS = 5000;
	static final int DIALOG_LOCATIONTYPE_ID = 11;
	private boolean searchRequest = false;



	/**
	 * Latest copies of the raw sensor values; sensorReady is set by each magnetic reading and
	 * cleared once an orientation has been computed.
	 */
	private float[] mag_vals;
	private float[] acc_vals;
	private boolean sensorReady;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		setContentView(R.layout.locations);
		tudata = (TUData) getApplicationContext();
		tudata.setActiveActivity(this);
		database = tudata.getDatabase(this);

		getListView().setFastScrollEnabled(true);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);



		setListAdapter(adapter);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

	}

	/**
	 * Each fix from either provider is passed straight to adapter.updateLocation.
	 */
	LocationListener locationListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {

		}

		public void onLocationChanged(Location location) {
			adapter.updateLocation(location);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		lm.removeUpdates(locationListener);
		sm.unregisterListener(this);


	}
	
	@Override
	public void onResume(){
		super.onResume();
		tudata.setActiveActivity(this);

		// listen (again) here, onPause removes the listeners
		boolean isNetworkSupported = false;
		// Only providers enabled at resume time are requested, at most every 10 seconds and after
		// 5 metres; a provider turned on later is picked up at the next onResume.
		if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			isNetworkSupported = true;
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 5, locationListener);
		}

		boolean isGPSSupported = false;
		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			isGPSSupported = true;
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 5, locationListener);
		}

		// The toast shows only when neither provider is enabled; sensors are registered either
		// way.
		if(!isNetworkSupported && !isGPSSupported){
			Toast.makeText(this, getResources().getString(R.string.no_location_support_found), Toast.LENGTH_LONG).show();
		}

		// Both sensors use the same listener, and onSensorChanged tells them apart by sensor type.
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
		sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();

		lm.removeUpdates(locationListener);
		sm.unregisterListener(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		lm.removeUpdates(locationListener);
		sm.unregisterListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.locations_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean result = true;

		switch(item.getItemId()){

		case R.id.menu_radius:
			showDialog(DIALOG_RADIUS_ID);
			break;
		case R.id.menu_reload:
			adapter.forceReload(false);
			break;
		case R.id.menu_location_map:
			// The map needs location ids, so while the adapter's list is empty a "still loading"
			// toast is shown instead.
			if(adapter.getLocations().isEmpty()){
				Toast.makeText(context, "Lädt noch...", Toast.LENGTH_SHORT).show();
			}
			else{
				Intent intent = new Intent(this, LocationsMapActivity.class);
				// If a LocationsMapActivity is already in the task, the activities above it are
				// cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("de.priderio.app.location.location_ids", adapter.getLocationIds());
				this.startActivity(intent);
			}
			break;
		case R.id.menu_location_search:
			onSearchRequested();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {

		case DIALOG_LOCATIONTYPE_ID:
			CharSequence[] items = {"Alle", "Restaurants","Discos", "Bars","Cafes"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Wähle eine Kategorie");
			// -1 means no item is preselected; choosing any item only closes the dialog.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_RADIUS_ID:
			dialog = new Dialog(this);

			dialog.setContentView(R.layout.radius_dialog);
			dialog.setTitle(R.string.dialog_radius_title);

			final TextView radius_text = (TextView) dialog.findViewById(R.id.radius_text);
			// The dialog starts at 500 metres; the dialog is created once per id, so later
			// openings keep the last text and bar position.
			radius_text.setText(INITIAL_RADIUS+" Meter");

			SeekBar radius_seekbar = (SeekBar) dialog.findViewById(R.id.radius_seekbar);
			radius_seekbar.setMax(MAXIMUM_RADIUS);
			radius_seekbar.setProgress(INITIAL_RADIUS);
			radius_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// Only user drags change the radius, with the label following each step, e.g.
					// dragging to 1200 shows "1200 Meter".
					if(fromUser){
						adapter.setRadius(progress);
						radius_text.setText(progress+" Meter");
					}
				}
			});

			Button radius_ok = (Button) dialog.findViewById(R.id.radius_dialog_ok);
			final Dialog dialog1 = dialog;
			radius_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list applies the new radius when OK forces a reload with true, unlike
					// the menu reload, which passes false.
					adapter.forceReload(true);
					dialog1.dismiss();

				}
			});
			break;
		}
		return dialog;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {


		switch(event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:
			// The values are cloned because the framework may reuse the event's array for later
			// readings.
			acc_vals = event.values.clone();
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			mag_vals = event.values.clone();
			sensorReady = true;
			break;

		}

		// An orientation is computed only after a magnetic reading with both arrays present; an
		// accelerometer event alone never triggers it.
		if(mag_vals != null  && acc_vals != null && sensorReady){

			sensorReady = false;

			float R[] = new float[9];
			float I[] = new float[9];
			SensorManager.getRotationMatrix(R, I, acc_vals, mag_vals);
			SensorManager.getOrientation(R, actual_orientation);


		}

	}


}
