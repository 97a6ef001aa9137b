// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not on any reachable
// registry): the stand-in push service in com.google.android.gms.gcm is always there, so the check says SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play-Dienste sind nicht verf\u00fcgbar (Fehler " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
