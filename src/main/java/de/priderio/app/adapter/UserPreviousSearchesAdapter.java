/*
 * Lists the search terms used before, read once in the constructor from the "tu_last_searched"
 * preference. The stored string is split on semicolons and reversed, so the term stored last
 * appears first. Each row is a single italic text view, reused through a ViewHolder.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.UserSearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserPreviousSearchesAdapter extends BaseAdapter {

	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private List<String> prevSearches = new ArrayList<String>();
	private UserSearchFragment fragment;

	private Typeface roboto_light_italic;

	public UserPreviousSearchesAdapter(Context context) {
		this.context = context;

		activity = (MainContainerActivity) this.context;
		tudata = (TUData) this.context.getApplicationContext();

		roboto_light_italic = Utils.getRobotoLightItalic(context);

		// Get previously used search terms
		String searches = tudata.getPrefs().getString("tu_last_searched", null);
		// With no stored preference, the list stays empty and getCount returns 0.
		if (searches != null) {
			// For example, "a;b;c" becomes [a, b, c] and then, after the reverse, [c, b, a].
			// Wrapping the result in a new ArrayList gives a list that can be reversed in place.
			String[] searchArray = searches.split(";");
			prevSearches = new ArrayList<String>(Arrays.asList(searchArray));
			Collections.reverse(prevSearches);
		}
	}

	@Override
	public int getCount() {
		return prevSearches.size();
	}

	@Override
	public Object getItem(int position) {
		return prevSearches.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers identify entries by position or by getItem rather
		// than by id.
		return 0;
	}

	public static class ViewHolder {
		public TextView prevSearch;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.prev_searches_item, null);

			holder = new ViewHolder();
			holder.prevSearch = (TextView) v.findViewById(R.id.search_prev_item);
			// The typeface is set only when a row is inflated, and recycled rows keep it.
			holder.prevSearch.setTypeface(roboto_light_italic);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		String search = prevSearches.get(position);
		if (search != null) {
			holder.prevSearch.setText(search);
		}

		return v;
	}
}
