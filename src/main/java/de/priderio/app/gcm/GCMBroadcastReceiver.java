/*
 * Receives push broadcasts. If the "pushMessagesCheck" preference is on (default true), it
 * redirects the same intent to GCMIntentService and starts it as a wakeful service; that service
 * calls completeWakefulIntent when it finishes. If the preference is off, it asks the server to
 * delete this device's registration token instead.
 */
package de.priderio.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import de.priderio.app.TUData;

/**
 * Empfangen com.google.android.c2dm.intent.RECEIVE Messages,
 * leitet es direkt an verantwortlichen Service weiter.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
	Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("TUAPP", "---> PUSH message reveived");
		TUData tudata = (TUData) context.getApplicationContext();
		
		//check preferences of user
		if (tudata.getPrefs().getBoolean("pushMessagesCheck", true)){			
			// setComponent changes the incoming intent itself, so every push extra reaches the
			// service as received.
			ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);			
		} else {			
			Log.i("TUAPP", "Push received, but user has disabled the notifications.");
			// getRegistrationId returns an empty string when no id is stored, the app version
			// changed, or the registration expired. In those cases deleteC2DMData receives that
			// empty token.
			String token = GCMTools.getRegistrationId(context, tudata.getPrefs());
			tudata.getDatabase(context).getApi().deleteC2DMData(token);
		}
		
	}


}
