package de.priderio.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.priderio.app.Constants;
import de.priderio.app.TUData;
import de.priderio.app.Utils;

/**
 * Helfer zum registrieren, der schaut ob wir schon eine regID en speichert in SharedPrefs
 *
 */
public class GCMTools {
	
	
	/**
	 * Registrieren im GSF System. Wird über GCMRegisterTask asynchron ausgeführt.
	 * @param activity
	 * @param prefs GCM preferences
	 */
	public static void handleGCMRegister(Activity activity, SharedPreferences prefs){
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);		
		if (Utils.isNetworkAvailable(activity)){
			if (Utils.isPlayAvailable(activity, true)){
				Log.d("TUAPP", "Start GCM register process...");			
				String regId = GCMTools.getRegistrationId(activity, prefs);
				// "" covers three cases: no stored id, an id from another app version, or an
				// expired id. Only then is a new registration started.
				if (regId.length() == 0) {
					Log.d("TUAPP", "GCM registration id empty. Requesting new one...");
					new GCMRegisterTask(activity, gcm, prefs).execute();
				} else {
					Log.d("TUAPP", "GCM registration id found in local cache: " + regId);
				}
			}
		}
	}
	
	/**
	 * get the gsf registration id from the shared preferences, checks if it's still valid
	 * @param context
	 * @param prefs
	 * @return the registration id, or an empty string if none is valid
	 */
	public static String getRegistrationId(Context context, SharedPreferences prefs) {
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			Log.v("TUAPP", "Registration not found.");
			return "";
		} else {
			// Check if app was updated; if so, it must clear the registration id
			// since the existing regID is not guaranteed to work with the new
			// app version.
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			int currentVersion = Utils.getAppVersion(context);
			
			// A stale id makes this return "" but stays in the preferences until setRegistrationId
			// overwrites it.
			if (registeredVersion != currentVersion || isRegistrationExpired(prefs)) {
				Log.v("TUAPP", "App version changed or registration expired.");
				return "";
			}
		}				
		return registrationId;
	}																		
	
	/**
	 * save regId on sharedPrefs and send it to the server
	 * @param activity
	 * @param regId
	 * @param prefs
	 */
	public static void setRegistrationId(Activity activity, String regId, SharedPreferences prefs) {		
		int appVersion = Utils.getAppVersion(activity);
		Log.v("TUAPP", "Saving regId on app version " + appVersion);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);		
		
		// registration expires after one week
		long expirationTime = System.currentTimeMillis() + Constants.REGISTRATION_EXPIRY_TIME_MS;
		
		// For example, saving at time T stores T + REGISTRATION_EXPIRY_TIME_MS.
		// isRegistrationExpired compares against that value.
		Log.v("TUAPP", "Setting registration expiry time to " + expirationTime);
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		// commit writes synchronously, so the id is stored locally before it is sent to the
		// server. The caller, GCMRegisterTask, runs this off the UI thread.
		editor.commit();
		
		//regId send to server
		TUData tudata = (TUData) activity.getApplicationContext();
		tudata.getDatabase(activity).getApi().sendC2DMData(regId, true);
		
	}
	
	/**
	 * Checks whether the stored registration has expired.
	 * @param prefs
	 * @return true if the expiry time has passed
	 */
	public static boolean isRegistrationExpired(SharedPreferences prefs) {
		// Without a stored expiry the default is -1. The current time is then greater, so the
		// registration counts as expired.
		long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
		return System.currentTimeMillis() > expirationTime;
	}
	
	/**
	 * Clear the registration data from preferences
	 * 
	 * @param prefs GCM preferences
	 */
	public static void clearRegistrationData(SharedPreferences prefs) {
		// With all three keys removed, the next getRegistrationId returns "" and handleGCMRegister
		// requests a new id.
		prefs.edit()
			.remove("registration_id")
			.remove("appVersion")
			.remove("onServerExpirationTimeMs")
			.commit();
	}
	
}
