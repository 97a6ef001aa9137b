package de.priderio.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.ImageViewActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.Event;
import de.priderio.app.models.User;

/**
 * Single Fragment for an Event. This fragment will show all relevant details
 * about an event, for instance who's attending, time, location etc.
 * 
 */
public class EventFragment extends SherlockFragment {

	// The parent activity
	private MainContainerActivity activity;

	// The context to use
	private Context context;

	// The global data (mainly caches of various data)
	private TUData tudata;

	// The database helper
	private DBHelper database;

	// The layout inflater for the guest rows
	private LayoutInflater vi;

	// Android resources
	private Resources res;

	// Typefaces
	private Typeface roboto_light;

	// The event id
	private int eventid;

	// The current event
	private Event event;

	// Called on creation of the fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Default init as always
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		// The host must be a MainContainerActivity and the application a TUData, or these casts
		// throw ClassCastException.
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = getResources();
		setHasOptionsMenu(true);

		// Get the font
		roboto_light = Utils.getRobotoLight(context);

		// Get the event id, request the event
		eventid = getArguments().getInt("de.priderio.app.event.id", 0);
		Log.d("TUAPP", "Displaying event " + eventid);
		long start = System.currentTimeMillis();
		// A missing argument gives event id 0. getEvent may return null, and onCreateView then
		// shows the bare layout with no details.
		event = database.getEvent(eventid);
		Log.d("TUAPP", "getEvent() took "
				+ (System.currentTimeMillis() - start) + "ms");
	}

	// Called when the fragment is to be created.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Call super method as always
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the view
		View view = inflater.inflate(R.layout.single_event, container, false);

		// Check if the event is valid
		if (event != null) {

			// Set the title
			getSherlockActivity().setTitle(event.title);

			// Prepare view
			final String event_image_url_large = "http://www.nightlife.example/grafiken/parties/flyer/"
					+ eventid + ".jpg";
			// The flyer URL uses the argument eventid, while attending uses event.id. For eventid
			// 42 it ends in "/flyer/42.jpg".
			ImageView event_picture = (ImageView) view
					.findViewById(R.id.event_picture);
			ImageLoader.getInstance()
					.displayImage(event_image_url_large, event_picture);
			event_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Open the image viewer
					Intent intent = new Intent(context,
							ImageViewActivity.class);
					intent.putExtra("de.priderio.app.image_url",
							event_image_url_large);
					context.startActivity(intent);
				}
			});

			TextView title = (TextView) view.findViewById(R.id.event_title);
			title.setTypeface(roboto_light);
			title.setText(event.title);

			TextView date = (TextView) view.findViewById(R.id.event_date);
			date.setTypeface(roboto_light);
			date.setText(Utils.formatTimestamp(event.date) + " Uhr");

			TextView location = (TextView) view
					.findViewById(R.id.event_location);
			location.setTypeface(roboto_light);
			location.setText(event.location);

			TextView description = (TextView) view
					.findViewById(R.id.event_description);
			description.setTypeface(roboto_light);
			description.setText(event.description);

			final Button attend_toggle = (Button) view
					.findViewById(R.id.event_attend_toggle);
			attend_toggle.setTypeface(roboto_light);
			if (event.subscribed) {
				attend_toggle.setTag("isAttending");
				attend_toggle.setText(res.getString(R.string.event_unattend));
			} else {
				attend_toggle.setTag("isNotAttending");
				attend_toggle.setText(res.getString(R.string.event_attend));
			}
			attend_toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After the first click the tag, not event.subscribed, holds the attend state.
					// Clicks never update event.subscribed, the guest list or the stats count.
					if (attend_toggle.getTag().equals("isAttending")) {

						// Unsubscribe from the event
						database.attendEvent(event.id, false, true);

						// Change the button
						attend_toggle.setTag("isNotAttending");
						attend_toggle.setText(res
								.getString(R.string.event_attend));
						Toast.makeText(context, "Erfolgreich abgemeldet.",
								Toast.LENGTH_SHORT).show();
					} else {

						// Subscribe to the event
						database.attendEvent(event.id, true, true);

						// Change the button
						attend_toggle.setTag("isAttending");
						attend_toggle
								.setText(res.getString(R.string.event_unattend));
						Toast.makeText(context, "Erfolgreich angemeldet.",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The linearlayout where each user goes
			LinearLayout event_guests_wrapper = (LinearLayout) view
					.findViewById(R.id.event_guests_wrapper);

			// If we are attending the event, add ourselves to the list
			// of guests.
			User myself = database.getMyself(false, null);
			// Adding the current user here, before the count is taken, makes the stats line and
			// the guest rows include them. This changes event.guests itself, not a copy.
			if (event.subscribed)
				event.guests.add(myself);

			TextView stats = (TextView) view.findViewById(R.id.event_stats);
			stats.setTypeface(roboto_light);
			// The count includes the user added above. For example, 3 stored guests plus a
			// subscribed user gives "Es gehen 4 Benutzer".
			stats.setText("Es gehen " + event.guests.size()
					+ " Benutzer zu dieser Veranstaltung.");

			// Add the single users
			for (final User guest : event.guests) {

				// Add a row
				LinearLayout single_guest = (LinearLayout) vi.inflate(
						R.layout.user_item, null);

				// Picture
				ImageView guest_picture = (ImageView) single_guest
						.findViewById(R.id.user_picture);
				String real_url = "http://www.nightlife.example/fotos/profil/medium/"
						+ guest.getId() + ".jpg";
				ImageLoader.getInstance().displayImage(real_url, guest_picture);

				// Username
				TextView guest_username = (TextView) single_guest
						.findViewById(R.id.user_username);
				guest_username.setTypeface(roboto_light);
				guest_username.setText(guest.getUsername());

				// Age
				TextView guest_age = (TextView) single_guest
						.findViewById(R.id.user_age);
				guest_age.setTypeface(roboto_light);
				// An age of -1 means unknown, and the field is hidden rather than showing "-1".
				if (guest.age == -1) {
					guest_age.setVisibility(View.GONE);
				} else {
					guest_age.setText(guest.age + "");
				}

				// Gender
				TextView guest_gender = (TextView) single_guest
						.findViewById(R.id.user_gender);
				guest_gender.setTypeface(roboto_light);
				// gender must be non-null here. Any value other than "m" or "w", including an
				// empty string, hides the field.
				if (guest.gender.equals("m")) {
					guest_gender.setText(res.getString(R.string.user_male_symbol));
				} else if (guest.gender.equals("w")) {
					guest_gender.setText(res.getString(R.string.user_female_symbol));
				} else {
					guest_gender.setVisibility(View.GONE);
				}

				// Team Member
				TextView guest_tumember = (TextView) single_guest
						.findViewById(R.id.user_tumember);
				guest_tumember.setTypeface(roboto_light);
				// Visibility is set in both branches, so each row is correct whatever the layout's
				// default is.
				if (guest.teammember) {
					guest_tumember.setVisibility(View.VISIBLE);
				} else {
					guest_tumember.setVisibility(View.GONE);
				}

				// Gemeinsame Buddies
				TextView guest_status = (TextView) single_guest
						.findViewById(R.id.user_status);
				guest_status.setTypeface(roboto_light);
				// Zero or negative counts hide the line instead of showing "0 gemeinsame Buddies".
				if (guest.getCommonBuddies() > 0) {
					guest_status.setText(guest.getCommonBuddies()
							+ " gemeinsame Buddies");
				} else {
					guest_status.setVisibility(View.GONE);
				}

				// Make it clickable
				final int guest_id = guest.getId();
				single_guest.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("de.priderio.app.profile.userid",
								guest_id);
						activity.switchFragment(
								ProfileFragment.class.getName(), bundle,
								Constants.FRAGMENT, true);
					}
				});

				// Add it
				event_guests_wrapper.addView(single_guest);
			}

		}

		return view;
	}

	// Bind data to Views
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Call superclass method
		super.onActivityCreated(savedInstanceState);

		// Set the title
		if (event != null) {
			// This sets the action bar title as well, after the activity exists. It is skipped
			// when no event was found.
			getSherlockActivity().getSupportActionBar().setTitle(event.title);
		}
	}

	// A menu item was selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home icon toggles the sliding menu instead of navigating up.
		case android.R.id.home:
			activity.toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
