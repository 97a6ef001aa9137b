/*
 * Shows a list of events with a flyer image, title, date, location, description and the number of
 * attending users. The constructor starts the activity's progress indicator and reads the events
 * from the DBHelper with the same arguments forceReload uses. Lists passed back through setData
 * replace the shown events only when they are non-empty, then the list is redrawn and the
 * indicator stopped. onNetworkFailed stops the indicator as well.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EventsFragment;
import de.priderio.app.models.Event;

import java.util.ArrayList;

public class EventsAdapter extends RefreshAdapter {
	
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private EventsFragment fragment;
	private DBHelper database;
	
	private ArrayList<Event> events = new ArrayList<Event>();
	
	private Typeface roboto_light;
	
	public EventsAdapter(Context context, EventsFragment fragment) {
		this.context = context;
		this.activity = (MainContainerActivity)context;
		this.tudata = (TUData)context.getApplicationContext();
		this.database = tudata.getDatabase(context);
		this.fragment = fragment;
		
		roboto_light = Utils.getRobotoLight(context);
		
		activity.setSupportProgressBarIndeterminateVisibility(true);
		
		// The returned list is shown at once; the last argument is true here, while forceReload
		// passes false and ignores the return value.
		events = database.getEvents(0, 40, true, true, this, true);
	}
	
	@Override
	public void setData(ArrayList new_data, String dataTag) {
		// An empty result keeps the previous events, so the no-data message appears only when
		// nothing was shown before.
		if (!new_data.isEmpty()) {
			this.events = new_data;
		}
		
		this.notifyDataSetChanged();
		this.activity.setSupportProgressBarIndeterminateVisibility(false);
		if (this.events.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}
	
	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The list itself only changes when setData is called later; the redraw here shows the
		// current events again.
		database.getEvents(0, 40, true, true, EventsAdapter.this, false);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return events.size();
	}
	
	@Override
	public Object getItem(int position) {
		return events.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are the event ids, so the same event keeps its id across reloads.
		return events.get(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.events_item, null);
			holder = new ViewHolder();
			
			holder.title = (TextView) v.findViewById(R.id.event_title);
			holder.title.setTypeface(roboto_light);
			holder.date = (TextView) v.findViewById(R.id.event_date);
			holder.date.setTypeface(roboto_light);
			holder.location = (TextView) v.findViewById(R.id.event_location);
			holder.location.setTypeface(roboto_light);
			holder.picture = (ImageView) v.findViewById(R.id.event_picture);
			holder.description = (TextView) v.findViewById(R.id.event_description);
			holder.description.setTypeface(roboto_light);
			holder.attenders = (TextView) v.findViewById(R.id.event_attenders);
			holder.attenders.setTypeface(roboto_light);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Event event = events.get(position);
		if (event != null) {
			// The flyer path is made from the event id with an "s_" prefix and a ".jpg" ending.
			String event_image_url = "http://www.partyportal.example/grafiken/parties/flyer/s_" + event.id + ".jpg";
			
			holder.title.setText(event.title);
			// The date is formatted by Utils.formatTimestamp, with " Uhr" appended.
			holder.date.setText(Utils.formatTimestamp(event.date) + " Uhr");
			holder.location.setText(event.location);
			holder.description.setText(event.description);
			// Counts the entries in the guests list; three guests give "Es gehen 3 Benutzer zu
			// dieser Veranstaltung."
			holder.attenders.setText("Es gehen " + event.guests.size() + " Benutzer zu dieser Veranstaltung.");
			
			ImageLoader.getInstance().displayImage(event_image_url, holder.picture);
		}
		
		return v;
	}
	
	@Override
	public void onNetworkFailed() {
		// stop indeterminate progress bar
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Child views found once per inflated item and stored as the view's tag, so recycled rows
	 * reuse them.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView date;
		public TextView location;
		public TextView description;
		public TextView attenders;
		public ImageView picture;
	}
	
}
