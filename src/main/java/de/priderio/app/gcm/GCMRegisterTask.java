package de.priderio.app.gcm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Asynchron Registrieren im GSF. 
 * Erst "registrieren" Nachricht an Google schicken.
 * Nach erhalt unserer Registration ID diese senden wir direkt an unseren Server, dazu sind wieder Service Calls notwendig.  
 * Ergebnis wird in den SharedPreferences gespeichert. 
 */
public class GCMRegisterTask extends AsyncTask<Void, Integer, String> {

	private Activity activity;
	private String regId;
	private GoogleCloudMessaging gcm;
	private SharedPreferences prefs;
	
	public GCMRegisterTask(Activity activity, GoogleCloudMessaging gcm, SharedPreferences prefs) {
		this.activity = activity;
		this.gcm = gcm;
		this.prefs = prefs;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(activity);								
			}			
			// register blocks on the network, so it runs in doInBackground. On IOException nothing
			// is stored and regId stays null.
			regId = gcm.register("YOUR_GCM_SENDER_ID");
			GCMTools.setRegistrationId(activity, regId, prefs);	
		} catch (IOException e) {
			Log.e("TUAPP", "GCM registration failed", e);
		}
		// Returns null when registration failed. onPostExecute only logs the result.
		return regId;
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.d("TUAPP", "GCM registration received from Google: " + result);
	}
	
}
