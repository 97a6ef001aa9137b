// Stand-in for com.google.android.maps.MapActivity (Google Maps v1 add-on, not on any reachable registry):
// the activity base class of map screens.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
