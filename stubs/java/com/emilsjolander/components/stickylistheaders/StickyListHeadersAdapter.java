// Stand-in for com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter (StickyListHeaders 1.x,
// not on any reachable registry): a list adapter that also gives a header view and a header id for each row.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
	View getHeaderView(int position, View convertView, ViewGroup parent);

	long getHeaderId(int position);
}
