package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.ImageHandler;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.AllGuestbooksAdapter;

/**
 * This fragments shows a list of all guestbooks of a user.
 */
public class AllGuestbooksFragment extends SherlockListFragment {
	/** Link to the MainContainerActivity. */
	private MainContainerActivity activity;

	/** Reference to a local API caller. */
	private APICaller api;

	/** Reference to application-global data. */
	private TUData tudata;
	
	/** Reference to local database helper. */
	private DBHelper database;
	
	/** Managed Resources object. */
	private Resources res;
	
	/** Object for image loading tasks. */
	private ImageHandler imageHandler;
	
	/** The userid whose guestbooks are shown. */
	private int userid;

	private TextView entry;

	/** Reference to the list adapter managing a list of all guestbooks. */
	private AllGuestbooksAdapter adapter;

	/** Reference to the application context. */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		// The hosting activity must be a MainContainerActivity. The home button calls its
		// toggle().
		activity = (MainContainerActivity) getSherlockActivity();
		setHasOptionsMenu(true);
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		// Registering as the active activity lets push handling find the current screen.
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		api = database.getApi();
		res = getResources();
		
		//Get arguments.
		this.userid = getArguments().getInt("de.priderio.app.profile.userid", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.all_guestbooks, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// set title text
		getSherlockActivity().getSupportActionBar().setTitle(
				getResources().getString(R.string.ab_label_guestbook));

		// init adapter
		this.adapter = new AllGuestbooksAdapter(getSherlockActivity(), this, this.userid);
		// The adapter is built here, after onCreate has read userid from the arguments (0 when the
		// key is missing).
		setListAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the sliding menu instead of navigating up.
			activity.toggle();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
