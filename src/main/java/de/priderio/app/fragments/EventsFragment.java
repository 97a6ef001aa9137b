package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.EventsAdapter;

/**
 * Single Fragment containing all Events.
 * 
 */

public class EventsFragment extends SherlockListFragment {

	// Android resources
	private Resources res;

	// Some stuff
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;

	// Adapter
	private EventsAdapter adapter;

	// Database helper and API caller
	private DBHelper database;
	private APICaller api;

	// The ProgressDialog to show when loading stuff
	private ProgressDialog dialog = null;

	// Called when the fragment is created
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Default init as always
		super.onCreate(savedInstanceState);

		// Save contexts
		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();

		// Get database
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());

		// Get api
		api = database.getApi();

		// Get resources
		res = getResources();

		// Set options
		setHasOptionsMenu(true);

		// Set title and standard navigation mode
		getSherlockActivity().setTitle("Partytipps");
		// This resets any list navigation a previous fragment left on the shared action bar.
		getSherlockActivity().getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
	}

	// Called when the fragment is to be created.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Call super method as always
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the view
		View view = inflater.inflate(R.layout.events, container, false);

		// Return it
		return view;
	}

	// Bind data to Views
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Call superclass method
		super.onActivityCreated(savedInstanceState);

		// Set the title
		getSherlockActivity()
				.getSupportActionBar()
				.setTitle(
						getResources().getString(R.string.ab_label_events));

		// Populate list
		adapter = new EventsAdapter(context, this);
		// The adapter exists only from here on, so a reload chosen earlier finds adapter null and
		// does nothing.
		setListAdapter(adapter);
	}

	// Called when the fragment is resumed
	@Override
	public void onResume() {

		// Normal init stuff
		super.onResume();

		// Hide dialog if necessary
		if (dialog != null) {
			dialog.dismiss();
		}

		// Ensure the content is shown
		activity.getSlidingMenu().showContent();
	}

	// Called when an item in the list is clicked
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// Open that single event
		Bundle bundle = new Bundle();
		// The list id comes from the adapter and is narrowed from long to int. The key must match
		// the one EventFragment reads, or the event id falls back to 0.
		bundle.putInt("de.priderio.app.event.id", (int) id);

		// Switch the fragment
		activity.switchFragment(EventFragment.class.getName(), bundle,
				Constants.FRAGMENT, true);
	}

	// Create options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu, add entries to the action bar
		inflater.inflate(R.menu.events_menu, menu);
	}

	// A menu item was selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Distinguish between items
		switch (item.getItemId()) {

		// The home (app-icon) button
		case android.R.id.home:
			activity.toggle();
			return true;
		case R.id.menu_reload:

			// Force reloading the list
			if (adapter != null) {
				// The reload is requested even when offline. The toast below only tells the user
				// there is no connection.
				adapter.forceReload();
			}

			// Display toast
			if (!Utils.isNetworkAvailable(getSherlockActivity()))
				Toast.makeText(getSherlockActivity(),
						res.getString(R.string.network_no_connection),
						Toast.LENGTH_SHORT).show();
			return true;

		// Other
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
