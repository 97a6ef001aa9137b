/*
 * Shows one movie loaded from the local database: poster, title, age rating and week, description,
 * a reservation link, and a timetable with seven day columns starting today. onCreate reads the
 * movie id argument and loads the movie, which onCreateView then uses to fill the views and build
 * the timetable row by row. onActivityCreated sets the action bar title, and the home button
 * toggles the sliding menu.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.Movie;
import de.priderio.app.models.Screening;
import de.priderio.app.models.ScreeningTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment to display detailed information about a single movie and its
 * screenings over the next seven days.
 */
public class CinemaDetailFragment extends SherlockFragment {

	/** Link to the MainContainerActivity. */
	private MainContainerActivity activity;

	/** Reference to the application context. */
	private Context context;

	/** Reference to this application's global data */
	private TUData tudata;

	/** Movie displayed by this fragment. */
	private Movie movie;

	/** Database id of the movie displayed by this fragment. */
	private long movieId;

	/** Object for accessing the local database. */
	private DBHelper database;

	/** Object for display of various resources. */
	private Resources res;

	/** Title of this fragment. */
	private String title;

	/** Typeface used for main text in this fragment. */
	private Typeface roboto_light;

	/** Typeface used for special markers, tags, etc. */
	private Typeface roboto_regular;

	/**
	 * Default empty constructor.
	 */
	public CinemaDetailFragment() {

	}

	/*
	 * LifeCycle ---------------------------------------------
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		database = tudata.getDatabase(activity);
		// Registers the host as the active activity, which the push receiver looks up to decide
		// where incoming events go.
		tudata.setActiveActivity(getSherlockActivity());
		res = getResources();
		// Enables options callbacks so the home button reaches onOptionsItemSelected;
		// onCreateOptionsMenu adds no items.
		setHasOptionsMenu(true);
		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);

		// Get arguments.
		movieId = getArguments().getLong("de.priderio.app.movie.id");
		// Loaded here, before onCreateView reads the movie's fields directly.
		movie = database.getMovie(movieId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.cinema_detail, container, false);

		ImageView posterView = (ImageView) view.findViewById(R.id.movie_detail_poster);
		ImageLoader.getInstance().displayImage(movie.picture, posterView);

		TextView titleView = (TextView) view.findViewById(R.id.movie_detail_title);
		titleView.setTypeface(roboto_light);
		titleView.setText(movie.title);

		TextView subtitleView = (TextView) view.findViewById(R.id.movie_detail_subtitle);
		subtitleView.setTypeface(roboto_light);
		String weekStr = "";
		// Only positive weeks are shown: week 3 with FSK 12 gives "FSK: 12 - 3. Woche", while week
		// 0 gives "FSK: 12 " with nothing after the rating.
		if (movie.week > 0) {
			weekStr = "- " + movie.week + ". Woche";
		}
		subtitleView.setText("FSK: " + movie.fsk + " " + weekStr);

		TextView headerView = (TextView) view.findViewById(R.id.movie_detail_timetable_header);
		headerView.setTypeface(roboto_light);

		TextView descriptionView = (TextView) view.findViewById(R.id.movie_detail_description);
		descriptionView.setTypeface(roboto_light);
		descriptionView.setText(movie.description);

		TextView reservationView = (TextView) view.findViewById(R.id.movie_detail_reservation_link);
		reservationView.setTypeface(roboto_light);
		// Tapping opens movie.link through an ACTION_VIEW intent, handled by whichever installed
		// app accepts that URI.
		reservationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(movie.link));
				startActivity(intent);
			}
		});

		TableLayout timeTable = (TableLayout) view.findViewById(R.id.movie_detail_timetable);

		// Setup dates
		TableRow headerRow = (TableRow) inflater.inflate(R.layout.timetable_detail_row_header, container, false);
		ArrayList<TextView> headerViews = new ArrayList<TextView>();
		TextView today = (TextView) headerRow.findViewById(R.id.movie_screening_header_1);
		headerViews.add(today);
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_2));
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_3));
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_4));
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_5));
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_6));
		headerViews.add((TextView) headerRow.findViewById(R.id.movie_screening_header_7));

		// Starts at the current date and advances one day per column, so column 1 is today and
		// column 7 is six days later.
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < 7; i++) {
			// Puts day and month on one line and the short weekday name below it, in the default
			// locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM\nE");
			headerViews.get(i).setText(sdf.format(calendar.getTime()));
			calendar.add(Calendar.DATE, 1);
		}

		timeTable.addView(headerRow);

		// Cinema name of the previous row, used so repeated names are printed only once.
		String lastCinemaLabel = "";

		if (movie.screenings != null) {
			for (Screening screening : movie.screenings) {
				String kinoName = screening.name;

				for (ScreeningTime screeningTime : screening.screeningTimes) {

					TableRow cinemaRow = (TableRow) inflater.inflate(R.layout.timetable_detail_row, container, false);
					ArrayList<TextView> rowViews = new ArrayList<TextView>();
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_1));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_2));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_3));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_4));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_5));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_6));
					rowViews.add((TextView) cinemaRow.findViewById(R.id.movie_screening_time_7));

					TextView kinoLabel = (TextView) cinemaRow.findViewById(R.id.movie_screening_cinema_label);
					kinoLabel.setTypeface(roboto_light);

					// Consecutive rows of the same cinema leave the label blank, so the name shows
					// only on the first; the check also spans screenings, so adjacent screenings
					// with equal names share one label.
					if (kinoName.equals(lastCinemaLabel)) {
						kinoLabel.setText("");
					} else {
						kinoLabel.setText(kinoName);
					}

					// count maps each URL to a day column, so screeningURLs must hold at most
					// seven entries or get(count) runs past the seven views.
					int count = 0;
					for (String url : screeningTime.screeningURLs) {
						// "-1" marks a day without this showing and leaves the cell empty; any
						// other value shows the row's time, the same in each column.
						if (url.equals("-1")) {
							rowViews.get(count).setText("");
						} else {
							rowViews.get(count).setText(screeningTime.time);
						}

						count++;
					}

					timeTable.addView(cinemaRow);

					lastCinemaLabel = kinoName;
				}
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set title text to the movie's title.
		if (movie != null) {
			// When no movie was loaded, the previous action bar title stays.
			getSherlockActivity().getSupportActionBar().setTitle(movie.title);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home button toggles the main activity's sliding menu.
		case android.R.id.home:
			activity.toggle();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
