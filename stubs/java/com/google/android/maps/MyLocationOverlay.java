// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps v1 add-on, not on any reachable registry):
// the own location and compass are not shown; it draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
