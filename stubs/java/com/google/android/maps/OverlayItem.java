// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on, not on any reachable registry):
// a marker at a point.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
