package de.priderio.app.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Registers the app with the C2DM service and keeps the registration in its own preferences.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	static final String EXTRA_SENDER = "sender";
	static final String KEY_REGISTRATION = "dm_registration";
	static final String KEY_LAST_CHANGE = "last_registration_change";

	/**
	 * Asks the C2DM service for a registration id; the answer arrives at C2DMBaseReceiver.onRegistered.
	 */
	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}

	/**
	 * Time (ms) of the last change of the registration id, 0 if none.
	 */
	public static long getLastRegistrationChange(Context context) {
		return getPrefs(context).getLong(KEY_LAST_CHANGE, 0);
	}

	static void setRegistrationId(Context context, String registrationId) {
		getPrefs(context).edit()
				.putString(KEY_REGISTRATION, registrationId)
				.putLong(KEY_LAST_CHANGE, System.currentTimeMillis())
				.commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
