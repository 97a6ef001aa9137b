// Stand-in for com.emilsjolander.components.stickylistheaders.StickyListHeadersListView (StickyListHeaders 1.x,
// not on any reachable registry): a ListView that shows the adapter's header view above the first row of each
// header id. Positions, ids and clicks stay those of the adapter; the header does not stay pinned while scrolling.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyListHeadersAdapter)
			adapter = new HeaderAdapter((StickyListHeadersAdapter) adapter);
		super.setAdapter(adapter);
	}

	/** A row: the header view (only on the first row of a header id) above the adapter's item view. */
	private static class Row extends LinearLayout {
		View header;
		View item;

		Row(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	private class HeaderAdapter implements ListAdapter {
		private final StickyListHeadersAdapter adapter;

		HeaderAdapter(StickyListHeadersAdapter adapter) {
			this.adapter = adapter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			boolean first = position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
			View item = adapter.getView(position, row.item, row);
			if (first)
				row.header = adapter.getHeaderView(position, row.header, row);
			row.removeAllViews();
			if (first)
				row.addView(row.header);
			row.addView(item);
			row.item = item;
			return row;
		}

		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
