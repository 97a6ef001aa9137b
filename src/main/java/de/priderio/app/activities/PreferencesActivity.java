/*
 * Settings screen that loads its preference layout from XML and sends clicks on the registered
 * preferences through one shared listener. The framework toggles and stores a checkbox before it
 * calls the listener, so each branch reads the new value from the application's shared
 * preferences. Switching push on or off registers with the messaging service or unregisters from
 * it. Logout asks for confirmation, then wipes local state and server-side state, and other
 * entries either vibrate the device or empty the image caches. The Up button in the action bar
 * finishes the activity.
 */
package de.priderio.app.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.gcm.GCMTools;

public class PreferencesActivity extends SherlockPreferenceActivity {
    /**
     * Aliases of this, so the anonymous listeners below can pass the activity without writing
     * PreferencesActivity.this.
     */
    private Context context = this;
    private PreferenceActivity activity = this;
    
    /**
     * Application object cast in onCreate; every listener branch reads its preferences through
     * getPrefs(), so it must be set before any click arrives.
     */
    private TUData tudata;
    private DBHelper database;
	
    /**
     * Shared by all registered preferences and dispatched on the preference key; returning true
     * marks the click as handled, and only unmatched keys return false.
     */
    Preference.OnPreferenceClickListener preferenceListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean consumed = true;
			// Read only so it can be logged when the ringtone entry is clicked.
			String ringtone = tudata.getPrefs().getString("ringtonePushPref", "");
			
			if("ringtonePushPref".equals(preference.getKey())){
				Log.d("PREFS", "Ringtone: "+ringtone);
			} else {
				// The checkbox has already been toggled at this point, so true means push was just
				// switched on.
				boolean notification_push_enabled = tudata.getPrefs().getBoolean("pushMessagesCheck", true);
				
				if("pushMessagesCheck".equals(preference.getKey())){
					if(notification_push_enabled){
						GCMTools.handleGCMRegister(activity, tudata.getPrefs());
					} else {
						// An empty id means nothing is registered, so both the server delete
						// request and the local clearing are skipped.
						String old_reg_id = GCMTools.getRegistrationId(activity, tudata.getPrefs());
						if(old_reg_id.length() > 0){
							database.getApi().deleteC2DMData(old_reg_id);
							GCMTools.clearRegistrationData(tudata.getPrefs());
						} else {
							Log.e("TUAPP", "Current GCM token is empty. No DELETE request send to server.");
						}
					}
				} else {
					boolean notification_vibration_enabled = tudata.getPrefs().getBoolean("vibrationCheck", true);
					
					if("logoutPref".equals(preference.getKey())){
						// Logout is confirmed first; setCancelable(false) makes the user pick one
						// of the two buttons instead of dismissing the dialog.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("Schließe einfach die App ohne Logout, um weiterhin" +
								" Push-Nachrichten zu erhalten und trotzdem als offline angezeigt zu werden.")
						       .setCancelable(false)
						       .setPositiveButton("Trotzdem abmelden", new DialogInterface.OnClickListener() {
						    	   public void onClick(DialogInterface dialog, int id) {
						    		   // The stored id is sent with the logout call before the
						    		   // preferences are cleared, because clear() below erases it.
						    		   String gcm_id = tudata.getPrefs().getString("registration_id", "");
						    		   database.getApi().logout(null, gcm_id);
						    		   
						    		   // Captured before editor.clear() for the same reason; it is
						    		   // needed for the delete request further down.
						    		   String old_reg_id = GCMTools.getRegistrationId(activity, tudata.getPrefs());
						    		   SharedPreferences.Editor editor = tudata.getPrefs().edit();
						    		   // Removes every key in the app preferences, not only login
						    		   // data, so settings such as vibration and smileys fall back
						    		   // to their defaults.
						    		   editor.clear();
						    		   editor.commit();
						    		   
						    		   // A separate preference file named after the C2DM service
						    		   // is reset too: the registration string is blanked and the
						    		   // change time is set to 0.
						    		   SharedPreferences gcm_prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
						    		   SharedPreferences.Editor gcm_editor = gcm_prefs.edit();
						    		   gcm_editor.putString("dm_registration", "");
						    		   gcm_editor.putLong("last_registration_change", 0);
						    		   gcm_editor.commit();
						    		   
						    		   database.getApi().deleteC2DMData(old_reg_id);
						    		   GCMTools.clearRegistrationData(tudata.getPrefs());
						    		   
						    		   // Local user state and the API client are reset before the
						    		   // main container activity is started again.
						    		   database.logoutUser();
						    		   database.resetApi();
						    		   
						    		   Intent myIntent = new Intent(context, MainContainerActivity.class);
						               PreferencesActivity.this.startActivity(myIntent);
						    	   }
						       })
						       .setNegativeButton("Nicht abmelden", new DialogInterface.OnClickListener() {
						    	   public void onClick(DialogInterface dialog, int id) {
						    		   dialog.cancel();
						    	   }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					} else if("vibrationCheck".equals(preference.getKey())){
						if(notification_vibration_enabled){
							// A 500 ms buzz is given only when vibration has just been switched
							// on, so the user feels the effect right away.
							Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(500);
						}
					} else if("blinkPushCheck".equals(preference.getKey())){
						boolean notification_screen_enabled = tudata.getPrefs().getBoolean("blinkPushCheck", true);
						if(notification_screen_enabled){
							
						}
					} else if("clearCachePref".equals(preference.getKey())){
						// Empties both the disk cache and the memory cache of the shared image
						// loader, so pictures are fetched again the next time they are shown.
						ImageLoader.getInstance().clearDiscCache();
						ImageLoader.getInstance().clearMemoryCache();
						Toast.makeText(context, "Zwischenspeicher gelöscht.", Toast.LENGTH_SHORT).show();
					} else {
						consumed = false;
					}
				}
			}
			
			return consumed;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// TUData supplies the preferences and the database helper used by the listener; both
		// fields must be set here before any click can reach it.
		this.tudata = (TUData) getApplicationContext();
		this.tudata.setActiveActivity(this);
    	this.database = tudata.getDatabase(this);
		
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
		// Preferences must be inflated before findPreference can find them; each lookup below
		// expects its key to exist in this XML, or the setter call throws a NullPointerException.
		addPreferencesFromResource(R.xml.preferences);
		
		// Get the custom preference
		CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("pushMessagesCheck");
		mCheckBoxPref.setOnPreferenceClickListener(preferenceListener);
		
		// Get ringtone preference
		RingtonePreference ringtonePreference = (RingtonePreference) findPreference("ringtonePushPref");
		ringtonePreference.setOnPreferenceClickListener(preferenceListener);
		
		CheckBoxPreference vibCheck = (CheckBoxPreference) findPreference("vibrationCheck");
		vibCheck.setOnPreferenceClickListener(preferenceListener);
		
		Preference clearCacheCheck = findPreference("clearCachePref");
		clearCacheCheck.setOnPreferenceClickListener(preferenceListener);
		
		Preference logout = findPreference("logoutPref");
		logout.setOnPreferenceClickListener(preferenceListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Up in the action bar simply closes this screen and returns to the previous
	            // activity.
	            this.finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
