/*
 * Shows a list of movies with their screening schedules, each row holding the poster, title,
 * description and a timetable of show times. The constructor reads the current movies from the
 * DBHelper and asks it to also fetch new data only when mayFetchNewData allows it for the cinema
 * timeout key, turning on the activity's progress indicator in that case. Lists passed back
 * through setData replace the shown list, redraw it and stop the indicator, and onNetworkFailed
 * stops it too. getView builds one table row per screening inside a recycled item view.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.CinemaFragment;
import de.priderio.app.models.Movie;
import de.priderio.app.models.Screening;
import de.priderio.app.models.ScreeningTime;

import java.util.ArrayList;

public class CinemaAdapter extends RefreshAdapter {
	
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private CinemaFragment fragment;
	private DBHelper database;
	
	/**
	 * Backing list for getCount, getItem, getItemId and getView; setData replaces it as a whole
	 * instead of merging into it.
	 */
	private ArrayList<Movie> movies = new ArrayList<Movie>();
	
	private Typeface roboto_light;
	private Typeface roboto_regular;
	private Typeface roboto_medium;
	
	public CinemaAdapter(Context context, CinemaFragment fragment) {
		this.context = context;
		this.activity = (MainContainerActivity)context;
		this.tudata = (TUData)context.getApplicationContext();
		this.fragment = fragment;
		this.database = this.tudata.getDatabase(context);
		
		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);
		
		// Whether the database call should also fetch fresh data depends on the stored timeout for
		// this screen, and the progress indicator is shown only when such a fetch is asked for, so
		// that setData or onNetworkFailed can hide it later.
		boolean doFetch = false;
		if (this.database.mayFetchNewData("PREF_TIMEOUT_CINEMA_TIMEOUT")) {
			this.activity.setSupportProgressBarIndeterminateVisibility(true);
			doFetch = true;
		}
		
		// The returned list is shown at once, and this adapter is passed along as the receiver so
		// that later results can reach setData.
		this.movies = this.database.getMovies(doFetch, this, true);
	}
	
	@Override
	public void setData(ArrayList new_data, String dataTag) {
		// The new list is taken even when it is empty, and only then does the empty view switch
		// from its spinner to the no-data message.
		this.movies = new_data;
		
		this.notifyDataSetChanged();
		this.activity.setSupportProgressBarIndeterminateVisibility(false);
		if (this.movies.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}
	
	public void forceReload() {
		this.activity.setSupportProgressBarIndeterminateVisibility(true);
		// The return value is ignored here, so the shown list only changes once setData is called.
		this.database.getMovies(true, this, false);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.movies.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.movies.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return this.movies.get(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// The inflater is fetched before the recycle check because timetable rows are inflated on
		// every call, not only for new item views.
		LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (v == null) {
		    v = vi.inflate(R.layout.cinema_item, null);
		    holder = new ViewHolder();
		    
		    holder.poster = (ImageView)v.findViewById(R.id.movie_poster);
		    holder.title = (TextView)v.findViewById(R.id.movie_title);
		    holder.title.setTypeface(roboto_light);
		    holder.todayLabel = (TextView)v.findViewById(R.id.movie_today_label);
		    holder.todayLabel.setTypeface(roboto_light);
		    holder.description = (TextView)v.findViewById(R.id.movie_description);
		    holder.description.setTypeface(roboto_light);
		    holder.timeTable = (TableLayout)v.findViewById(R.id.movie_time_table);
		    v.setTag(holder);
		} else {
		    holder = (ViewHolder)v.getTag();
		}
		
		Movie movie = this.movies.get(position);
		if (movie != null) {
			ImageLoader.getInstance().displayImage(movie.picture, holder.poster);
		    holder.title.setText(movie.title);
		    holder.description.setText(movie.description);
		    
		    // clear timetable
		    holder.timeTable.removeAllViews();
		    
		    // add data
		    for (Screening screening : movie.screenings) {
		    	// One row per screening, built fresh each time; the timetable was emptied first
		    	// because a recycled item view still holds the rows of the movie it showed before.
		    	TableRow timeTableRow = (TableRow)vi.inflate(R.layout.timetable_row, null);
		    	
		    	ArrayList<TextView> views = new ArrayList<TextView>();
		    	views.add((TextView)timeTableRow.findViewById(R.id.movie_screening_time_1));
		    	views.add((TextView)timeTableRow.findViewById(R.id.movie_screening_time_2));
		    	views.add((TextView)timeTableRow.findViewById(R.id.movie_screening_time_3));
		    	views.add((TextView)timeTableRow.findViewById(R.id.movie_screening_time_4));
		    	views.add((TextView)timeTableRow.findViewById(R.id.movie_screening_time_5));
		    	
		    	TextView tvThisScreening = (TextView)timeTableRow.findViewById(R.id.movie_screening_time_label);
		    	tvThisScreening.setText(screening.name);
		    	tvThisScreening.setTypeface(roboto_light);
		    	
		    	// count is the next free time slot, and there are five slots, so later times are
		    	// dropped: a screening with seven usable times fills slots one to five and leaves
		    	// out the last two.
		    	int count = 0;
		    	boolean showIt = false;
		    	for (ScreeningTime time : screening.screeningTimes) {
		    		// A time whose first URL entry is the string "-1" is skipped and does not use
		    		// up a slot.
		    		if (count < views.size() && !time.screeningURLs.get(0).equals("-1")) {
		    			views.get(count).setText(time.time);
		    			views.get(count).setTypeface(roboto_light);
		    			count++;
		    			showIt = true;
		    		}
		    	}
		    	// The row is attached only if at least one time was filled in, so a screening
		    	// whose times were all skipped leaves no row.
		    	if (showIt) {
		    		holder.timeTable.addView(timeTableRow);
		    	}
		    }
		    // When no screening produced a row, one row from the empty timetable layout is added,
		    // so the table is never left blank.
		    if (holder.timeTable.getChildCount() == 0) {
		    	TableRow timeTableRow = (TableRow)vi.inflate(R.layout.timetable_row_empty, null);
		    	TextView tvThisScreeningEmpty = (TextView)timeTableRow.findViewById(R.id.movie_screening_empty);
		    	tvThisScreeningEmpty.setTypeface(roboto_light);
		    	
		    	holder.timeTable.addView(timeTableRow);
		    }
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
	 * Holds the child views found once per inflated item and is stored as the view's tag, so a
	 * recycled view skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView today;
		public TextView todayLabel;
		public TextView fsk;
		public TextView description;
		public ImageView poster;
		public TableLayout timeTable;
	}
	
}
