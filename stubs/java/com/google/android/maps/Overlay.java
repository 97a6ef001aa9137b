// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on, not on any reachable registry):
// something kept in MapView.getOverlays(); a tap on the map at a point goes to onTap(GeoPoint, MapView).
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
