/*
 * Builds the detail screen for one location, which onCreate loads from the local database by the
 * id in the fragment arguments and keeps in a field for everything that follows. onCreateView
 * fills a single inflated layout from that model: picture, average rating and per-star histogram,
 * the current user's own rating, other users' commented ratings, a static map preview, contact
 * rows and opening hours for each weekday. The two listeners send the user's star value and
 * comment back through the database's API object and reveal a check icon when they do.
 * onRatingsResponse swaps in a fresh ratings list, which is read the next time the view is built.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.ImageViewActivity;
import de.priderio.app.activities.LocationsMapActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.ProfileAdapter;
import de.priderio.app.models.Location;
import de.priderio.app.models.User;
import de.priderio.app.models.UserRating;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows detailed information of a location.
 * 
 * The location is loaded from the database by the ID passed in the fragment arguments.
 *
 */
public class LocationDetailFragment extends SherlockFragment {
	
	/**
	 * Loaded once in onCreate and shared by onCreateView, the map click handler and both rating
	 * listeners, so it must be set before any view is created.
	 */
	private Location loc;
	private int locationid;
	private String name;
	private Context context;
	private DBHelper database;
	private LayoutInflater vi;
	private RatingBar rating;
	private ProfileAdapter adapter;
	private RatingBar my_ratingbar;
	private EditText comment;
	private Typeface roboto_light;
	/**
	 * Prefix joined with the first entry of the location's picture array to form the full image
	 * address.
	 */
	private String base_image_url = "http://www.city-app.example/";
	/**
	 * Prefix for other users' profile photos; the user id and ".jpg" are appended to it for each
	 * shown rating.
	 */
	private final String profile_image_url = "http://www.city-app.example/fotos/profil/";
	private SimpleCursorAdapter adapter2;
	private TUData tudata;
	private User myself;
	/**
	 * Position taken from the arguments, 0 when absent; both must be above 0 for the user's own
	 * marker to be added to the map preview.
	 */
	private double current_latitude, current_longitude;
	private MainContainerActivity activity;
	/**
	 * Confirmation icons, hidden in onCreateView and shown by the slider listener and the send
	 * button respectively.
	 */
	private ImageView check, check_submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getSherlockActivity();
		// The application object is cast to TUData and the host activity to MainContainerActivity,
		// so this fragment only works inside that activity.
		tudata = (TUData)getSherlockActivity().getApplicationContext();
		activity = (MainContainerActivity)getSherlockActivity();
		database = tudata.getDatabase(getSherlockActivity()); 
		
		roboto_light = Utils.getRobotoLight(context);
		// May return null; the own-rating lookup and the map gender choice both check for that.
		myself = database.getMyself(false, null);
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Falls back to id 0 when the argument is missing.
		locationid = this.getArguments().getInt("de.priderio.app.location.id", 0);

		name = this.getArguments().getString("de.priderio.app.location.name");
		getSherlockActivity().setTitle(name);
		
		loc = database.getLocation(locationid, 0, 3);

		Log.d("TUAPP", "User ratings size: "+loc.rating.user_ratings.size());
		// The rating request goes out on every create; the size check below only chooses whether
		// to log.
		database.getApi().getRating(getSherlockActivity(), locationid, null);
		if (loc.rating.user_ratings.size() < 3)
			Log.d("TUAPP", "Too few ratings, fetching from API...");
		
		current_latitude = this.getArguments().getDouble("de.priderio.app.location.latitude", 0);
		current_longitude = this.getArguments().getDouble("de.priderio.app.location.longitude", 0);
		// Needed so onOptionsItemSelected is called for the home button.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.single_location, container, false);
		
		TextView location_header_info = (TextView)view.findViewById(R.id.location_header_info);
		location_header_info.setTypeface(roboto_light);
		TextView location_header_adress = (TextView)view.findViewById(R.id.location_header_adress);
		location_header_adress.setTypeface(roboto_light);
		TextView location_header_tags = (TextView)view.findViewById(R.id.location_header_tags);
		location_header_tags.setTypeface(roboto_light);
		TextView location_header_kontakt = (TextView)view.findViewById(R.id.location_header_kontakt);
		location_header_kontakt.setTypeface(roboto_light);
		TextView location_header_opening = (TextView)view.findViewById(R.id.location_header_opening);
		location_header_opening.setTypeface(roboto_light);
		TextView location_header_details = (TextView)view.findViewById(R.id.location_header_details);
		location_header_details.setTypeface(roboto_light);
		TextView location_header_ratings = (TextView)view.findViewById(R.id.location_header_ratings);
		location_header_ratings.setTypeface(roboto_light);
		
		
		ImageView location_picture = (ImageView)view.findViewById(R.id.location_picture);
		// The picture is loaded and made clickable only when the first path is non-empty;
		// otherwise the image view keeps whatever the layout gives it.
		if (loc.pictures.length > 0 && loc.pictures[0].length() > 0) {
			final String image_url = base_image_url + loc.pictures[0];
			ImageLoader.getInstance().displayImage(image_url, location_picture);
			location_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImageViewActivity.class);
					intent.putExtra("de.priderio.app.image_url", image_url);
					context.startActivity(intent);
				}
			});
		}
		
		TextView location_name = (TextView)view.findViewById(R.id.location_name);
		location_name.setTypeface(roboto_light);
		location_name.setText(loc.name);

		TextView location_type = (TextView)view.findViewById(R.id.location_type);
		location_type.setTypeface(roboto_light);
		location_type.setText(loc.location_type);
		
		rating = (RatingBar)view.findViewById(R.id.location_ratingbar);
		rating.setRating(loc.rating.average_rating);
		
		check = (ImageView)view.findViewById(R.id.location_rating_check);
		check.setVisibility(View.INVISIBLE);
		
		check_submit = (ImageView)view.findViewById(R.id.location_rating_check_submit);
		check_submit.setVisibility(View.INVISIBLE);
		
		TextView location_opentoday = (TextView)view.findViewById(R.id.location_opentoday);
		location_opentoday.setTypeface(roboto_light);
		// Today's hours come as a flat list of times: two entries mean one opening span, four mean
		// two spans, and any other size, including empty, is shown as closed.
		ArrayList<String> times = database.getOpeningHours(loc.id, Utils.getDayOfWeek());
		if (times.size() == 2)
			location_opentoday.setText("Heute von "+times.get(0)+" bis "+times.get(1)+" geöffnet");
		else if (times.size() == 4)
			location_opentoday.setText("Heute von "+times.get(0)+" - "+times.get(1)+" und "+times.get(2)+" - "+times.get(3)+" Uhr geöffnet");
		else
			location_opentoday.setText("Heute nicht geöffnet");
		
		TextView location_description = (TextView)view.findViewById(R.id.location_description);
		location_description.setTypeface(roboto_light);
		location_description.setText(loc.description);
		
		TextView rating_avg = (TextView)view.findViewById(R.id.location_ratings_avg);
		rating_avg.setTypeface(roboto_light);
		// The average is cut, not rounded, to one decimal: 4.37 becomes floor(43.7)/10 = 4.3.
		rating_avg.setText("Ø "+Math.floor(loc.rating.average_rating*10)/10+" Sterne bei "+loc.rating.number_of_ratings+" Bewertungen");
		
		LinearLayout histogram_bar5_wrapper = (LinearLayout)view.findViewById(R.id.location_histogram_bar5);
		// Every histogram bar shares a 200 dp track; one_vote is the pixel width of a single vote,
		// e.g. 400 px over 8 ratings gives 50 px, so 3 five-star votes draw a 150 px bar.
		int bar_width = Utils.dpToInt(getSherlockActivity(), 200);
		int one_vote = 0;
		// Guarding on zero ratings keeps the division from failing; with no ratings every bar gets
		// width 0.
		if (loc.rating.number_of_ratings > 0)
			one_vote = bar_width / loc.rating.number_of_ratings;
		
		Log.d("TUAPP", "bar width: "+bar_width+", one_vote: "+one_vote);
		
		TextView histogram_bar5 = (TextView)view.findViewById(R.id.location_histogram_bar5_inner);
		histogram_bar5.setLayoutParams(new LinearLayout.LayoutParams(one_vote * loc.rating.stars_5, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView histogram_bar4 = (TextView)view.findViewById(R.id.location_histogram_bar4_inner);
		histogram_bar4.setLayoutParams(new LinearLayout.LayoutParams(one_vote * loc.rating.stars_4, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView histogram_bar3 = (TextView)view.findViewById(R.id.location_histogram_bar3_inner);
		histogram_bar3.setLayoutParams(new LinearLayout.LayoutParams(one_vote * loc.rating.stars_3, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView histogram_bar2 = (TextView)view.findViewById(R.id.location_histogram_bar2_inner);
		histogram_bar2.setLayoutParams(new LinearLayout.LayoutParams(one_vote * loc.rating.stars_2, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView histogram_bar1 = (TextView)view.findViewById(R.id.location_histogram_bar1_inner);
		histogram_bar1.setLayoutParams(new LinearLayout.LayoutParams(one_vote * loc.rating.stars_1, LinearLayout.LayoutParams.MATCH_PARENT));

		TextView histogram_count5 = (TextView)view.findViewById(R.id.location_histogram_count5);
		histogram_count5.setText("("+loc.rating.stars_5+")");
		TextView histogram_count4 = (TextView)view.findViewById(R.id.location_histogram_count4);
		histogram_count4.setText("("+loc.rating.stars_4+")");
		TextView histogram_count3 = (TextView)view.findViewById(R.id.location_histogram_count3);
		histogram_count3.setText("("+loc.rating.stars_3+")");
		TextView histogram_count2 = (TextView)view.findViewById(R.id.location_histogram_count2);
		histogram_count2.setText("("+loc.rating.stars_2+")");
		TextView histogram_count1 = (TextView)view.findViewById(R.id.location_histogram_count1);
		histogram_count1.setText("("+loc.rating.stars_1+")");
		
		my_ratingbar = (RatingBar)view.findViewById(R.id.location_my_ratingbar);
		float user_rating_value = 0;
		String user_rating_comment = "";
		// Scans all ratings for the current user's id; if several match, the last one wins, and
		// with none the bar shows 0 and the comment stays empty.
		if (loc.rating.user_ratings != null && myself != null) {
			for (UserRating user_rating : loc.rating.user_ratings) {
				if (user_rating.userid == myself.userid) {
					user_rating_value = user_rating.rating;
					user_rating_comment = user_rating.comment;
				}
			}
		}
		my_ratingbar.setRating(user_rating_value);
		// The listener is attached only after setRating, so filling in the stored value does not
		// fire it and send a rating back.
		my_ratingbar.setOnRatingBarChangeListener(ratingbar_handler);
		
		comment = (EditText)view.findViewById(R.id.location_yourrating_text);
		comment.setSelection(0);
		comment.setText(user_rating_comment);
		
		Button send_comment_button = (Button)view.findViewById(R.id.location_send_comment);
		send_comment_button.setTypeface(roboto_light);
		send_comment_button.setOnClickListener(comment_handler);
		
		LinearLayout main_user_ratings_wrapper = (LinearLayout)view.findViewById(R.id.user_ratings_wrapper);
		int count = 0;
		// Reversing changes the order in the model list itself, so each rebuild of the view flips
		// the order again.
		Collections.reverse(loc.rating.user_ratings);
		if (loc.rating.user_ratings != null) {
			for (UserRating rating : loc.rating.user_ratings) {
				// Ratings with an empty comment count toward the histogram but get no entry in
				// this list.
				if (rating.comment.length() > 0) {
					RelativeLayout user_rating_wrapper = (RelativeLayout) vi.inflate(R.layout.single_rating, null);
					
					// The name falls back to a fixed label for user id 0 and to the bare id when
					// the user is not found locally.
					User user = database.getUser(rating.userid, false);
					ImageView ratings_profile_picture = (ImageView)user_rating_wrapper.findViewById(R.id.ratings_profile_picture);
					final String image_url = profile_image_url + rating.userid + ".jpg";
					ImageLoader.getInstance().displayImage(image_url, ratings_profile_picture);
					
					TextView ratings_username = (TextView)user_rating_wrapper.findViewById(R.id.ratings_username);
					ratings_username.setTypeface(roboto_light);
					if (user != null)
						ratings_username.setText(user.username);
					else if (rating.userid == 0)
						ratings_username.setText("Gelöschter Benutzer");
					else
						ratings_username.setText(""+rating.userid);
					
					RatingBar ratings_ratingbar = (RatingBar)user_rating_wrapper.findViewById(R.id.ratings_userrating);
					ratings_ratingbar.setRating(rating.rating);
					
					TextView ratings_comment = (TextView)user_rating_wrapper.findViewById(R.id.ratings_comment);
					ratings_comment.setTypeface(roboto_light);
					ratings_comment.setText(rating.comment);
					
					// count is increased for each added entry but not read afterwards.
					count++;
					
					main_user_ratings_wrapper.addView(user_rating_wrapper);
				}
			}
		}
		
		TextView location_tags = (TextView)view.findViewById(R.id.location_tags);
		location_tags.setTypeface(roboto_light);
		location_tags.setText(Utils.implode(loc.tags, ", "));
		
		TextView location_address = (TextView)view.findViewById(R.id.location_address);
		location_address.setTypeface(roboto_light);
		location_address.setText(loc.street+"\n"+loc.zip_code+" "+loc.city);
		
		ImageView location_map = (ImageView)view.findViewById(R.id.location_map);
		Display d = ((android.view.WindowManager) getSherlockActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Map preview width is the display width minus 40 pixels with a fixed height of 200,
		// passed in the size parameter of the static map request.
		int width = d.getWidth() - 40;
		String map_image_url = "http://maps.google.com/maps/api/staticmap?" + 
			  "center="+loc.latitude+","+loc.longitude+
			  "&zoom=16" + 
			  "&size="+width+"x200" +
			  "&sensor=false" + 
			  "&maptype=roadmap&" + 
			  "markers=color:blue|"+loc.latitude+","+loc.longitude;
		// Both coordinates must be positive; with the 0 defaults from missing arguments only the
		// location marker is drawn.
		if (current_latitude > 0 && current_longitude > 0) {
			String user_gender = myself != null ? myself.gender : null;
			// "m" maps to the male icon; "w", any other value and a null user all use the female
			// icon.
			if ("m".equals(user_gender)) {
				user_gender = "male";
			}
			else if ("w".equals(user_gender)) {
				user_gender = "female";
			}
			else {
				user_gender = "female";
			}
			// Adds a second, small green marker at the user's position using a gender-specific
			// icon image.
			map_image_url += "&markers=icon:http://www.city-app.example/grafiken/ic_list_"+user_gender+"_s.png|color:green|size:tiny|"+current_latitude+","+current_longitude;
		}
		ImageLoader.getInstance().displayImage(map_image_url, location_map);
		location_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, LocationsMapActivity.class);
				// CLEAR_TOP reuses an existing map activity in the task and drops anything above
				// it, and the extra holds a one-element id array so the map shows only this
				// location.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.d("TUAPP", "Location ID for mapview: " +loc.id);
				int[] ids = {loc.id};
				intent.putExtra("de.priderio.app.location.location_ids", ids);
				context.startActivity(intent);
			}
		});

		TextView location_phone = (TextView)view.findViewById(R.id.location_phone);
		location_phone.setTypeface(roboto_light);
		// Missing contact fields arrive as the literal text "null", not as Java null; in that case
		// the whole table row is hidden instead of leaving an empty value.
		if ("null".equals(loc.phone)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_phone);
			row.setVisibility(View.GONE);
		}
		else {
			// Slashes are replaced by spaces before Linkify scans the text for phone numbers to
			// make them tappable.
			location_phone.setText(loc.phone.replace("/", " "));
			Linkify.addLinks(location_phone, Linkify.PHONE_NUMBERS);
		}
		
		// Each weekday row is filled through createOpenString, which queries the database once per
		// day using the short German day code.
		TextView location_open_mo = (TextView)view.findViewById(R.id.location_open_mo);
		location_open_mo.setTypeface(roboto_light);
		location_open_mo.setText(createOpenString(loc.id, "mo"));
		
		TextView location_open_di = (TextView)view.findViewById(R.id.location_open_di);
		location_open_di.setTypeface(roboto_light);
		location_open_di.setText(createOpenString(loc.id, "di"));
		
		TextView location_open_mi = (TextView)view.findViewById(R.id.location_open_mi);
		location_open_mi.setTypeface(roboto_light);
		location_open_mi.setText(createOpenString(loc.id, "mi"));
		
		TextView location_open_do = (TextView)view.findViewById(R.id.location_open_do);
		location_open_do.setTypeface(roboto_light);
		location_open_do.setText(createOpenString(loc.id, "do"));
		
		TextView location_open_fr = (TextView)view.findViewById(R.id.location_open_fr);
		location_open_fr.setTypeface(roboto_light);
		location_open_fr.setText(createOpenString(loc.id, "fr"));
		
		TextView location_open_sa = (TextView)view.findViewById(R.id.location_open_sa);
		location_open_sa.setTypeface(roboto_light);
		location_open_sa.setText(createOpenString(loc.id, "sa"));
		
		TextView location_open_so = (TextView)view.findViewById(R.id.location_open_so);
		location_open_so.setTypeface(roboto_light);
		location_open_so.setText(createOpenString(loc.id, "so"));
		
		TextView location_fax = (TextView)view.findViewById(R.id.location_fax);
		location_fax.setTypeface(roboto_light);
		if ("null".equals(loc.fax))	{
			TableRow row = (TableRow)view.findViewById(R.id.label_location_fax);
			row.setVisibility(View.GONE);
		}
		else {
			location_fax.setText(loc.fax.replace("/", " "));
			Linkify.addLinks(location_fax, Linkify.PHONE_NUMBERS);
		}
		
		TextView location_url = (TextView)view.findViewById(R.id.location_url);
		location_url.setTypeface(roboto_light);
		if ("null".equals(loc.url)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_url);
			row.setVisibility(View.GONE);
		}
		else {
			location_url.setText(loc.url);
			// Linkify.ALL turns web addresses, e-mail addresses, phone numbers and map addresses
			// in the text into links.
			Linkify.addLinks(location_url, Linkify.ALL);
		}
		
		TextView location_parking = (TextView)view.findViewById(R.id.location_parking);
		location_parking.setTypeface(roboto_light);
		if ("null".equals(loc.parking)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_parking);
			row.setVisibility(View.GONE);
		}
		else
			location_parking.setText(loc.parking);
		
		TextView location_dest_group = (TextView)view.findViewById(R.id.location_dest_group);
		location_dest_group.setTypeface(roboto_light);
		if ("null".equals(loc.dest_group)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_dest_group);
			row.setVisibility(View.GONE);
		}
		else
			location_dest_group.setText(loc.dest_group);
		
		TextView location_dresscode = (TextView)view.findViewById(R.id.location_dresscode);
		location_dresscode.setTypeface(roboto_light);
		if ("null".equals(loc.dresscode)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_dresscode);
			row.setVisibility(View.GONE);
		}
		else
			location_dresscode.setText(loc.dresscode);
		
		TextView location_music = (TextView)view.findViewById(R.id.location_music);
		location_music.setTypeface(roboto_light);
		if ("null".equals(loc.music)) {
			TableRow row = (TableRow)view.findViewById(R.id.label_location_music);
			row.setVisibility(View.GONE);
		}
		else
			location_music.setText(loc.music);
		
		return view;
	}

	/**
	 * Runs after onCreate and onCreateView, so this title replaces the location name set earlier
	 * in onCreate.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		
		actionBar.setTitle(this.getResources().getString(R.string.ab_label_locations_detail));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Same two- or four-entry rule as today's line in onCreateView, but with a "Von" wording; e.g.
	 * four entries 11:00, 14:00, 17:00, 22:00 give "Von 11:00 - 14:00 und 17:00 - 22:00 Uhr".
	 */
	private String createOpenString(int id, String day) {
		ArrayList<String> times = database.getOpeningHours(id, day);
		if (times.size() == 2)
			return "Von "+times.get(0)+" bis " + times.get(1) + " Uhr";
		else if (times.size() == 4)
			return "Von "+times.get(0)+" - "+times.get(1)+" und "+times.get(2)+" - "+times.get(3) + " Uhr";
		return "Nicht geöffnet";
	}
	
	@Override
	public void onResume () {
		super.onResume();
		// Re-reads id and name from the arguments; the already loaded model and view are not
		// rebuilt here.
		if (this.getArguments() != null) {
			locationid = this.getArguments().getInt("de.priderio.app.location.id", 0);
			name = this.getArguments().getString("de.priderio.app.location.name");
		}
	}
	
	/**
	 * Sends each change of the own-rating bar immediately, including a value set by code after
	 * setup, with the star value cut to an int, e.g. 3.5 becomes 3.
	 */
	RatingBar.OnRatingBarChangeListener ratingbar_handler = new RatingBar.OnRatingBarChangeListener() {
        public void onRatingChanged(RatingBar ratingBar, float rating,
            boolean fromUser) {
        	String comment_text = null;
        	// An empty comment box sends null as the comment instead of an empty string.
        	if (comment.getText().length() > 0)
        		comment_text = comment.getText().toString();
        	database.getApi().setRating(loc.id, (int)rating, comment_text);
        	check.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * Sends the current bar value with the comment box text, so a comment edited after choosing
     * stars reaches the server with the same star value again.
     */
    View.OnClickListener comment_handler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The bar value is cut to an int before sending, matching the slider listener.
			int rating_value = (int)my_ratingbar.getRating();
			Log.d("TUAPP", "Rating to send: "+rating_value);
			String comment_text = null;
        	if (comment.getText().length() > 0) {
        		comment_text = comment.getText().toString();
        	}
        	database.getApi().setRating(loc.id, rating_value, comment_text);
        	check_submit.setVisibility(View.VISIBLE);
		}
    	
    };

	/**
	 * Only replaces the model's list; the views built in onCreateView stay as they are until the
	 * view is created again.
	 */
	public void onRatingsResponse(ArrayList<UserRating> ratings) {
		Log.d("TUAPP", "LocationDetail recieved new user ratings");
		loc.rating.user_ratings = ratings;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button opens the host activity's sliding menu instead of navigating up;
			// other items go to the default handling.
			case android.R.id.home:
				activity.getSlidingMenu().showMenu();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
