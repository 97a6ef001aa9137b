/*
 * Shows the buddy list in a fast-scrolling list backed by BuddyAdapter, with reload, own-profile
 * and menu-toggle actions in the action bar. Setup is spread over the lifecycle: onCreate gathers
 * the application data, database and hosting activity, onActivityCreated loads the own user and
 * builds the adapter, and each onResume refreshes the adapter from local data. On the first resume
 * ever, the sliding navigation menu is briefly opened as a hint.
 */
package de.priderio.app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.BuddyAdapter;
import de.priderio.app.models.User;

public class BuddylistFragment extends SherlockListFragment {
	private BuddyAdapter adapter;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private Resources res;
	private User myself;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tudata=(TUData)getSherlockActivity().getApplicationContext();
		database=tudata.getDatabase(getSherlockActivity());
		this.res=getResources();
		// Kept for the sliding menu, toggle and fragment switching calls below, so the host must
		// be a MainContainerActivity or this cast throws.
		activity = (MainContainerActivity)getSherlockActivity(); 
		// Without this, onCreateOptionsMenu is not called and the reload and profile items do not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.buddies, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// set title text
		getSherlockActivity().getSupportActionBar().setTitle(
				getResources().getString(R.string.ab_label_buddylist));
		// configure list view
		getListView().setFastScrollEnabled(true); 
		registerForContextMenu(getListView());
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// May be null; the profile menu item checks for that and shows a toast instead of opening
		// a profile.
		myself = tudata.getDatabase(getSherlockActivity()).getMyself(false,null);
		adapter=new BuddyAdapter(getSherlockActivity(),this);
		setListAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (adapter != null) {
			// Refreshes from local data on each return to this screen; a full reload is only
			// requested from the reload menu item.
			adapter.forceLocalReload();
		}
		
		//user sees this view.... check if we want to show the navigation sidebar...
		boolean isFirstUsage = tudata.getPrefs().getBoolean("tu_first_usage", true);
		if (isFirstUsage) {
			// Created on the UI thread, so both runnables run there: the menu opens after 1000 ms
			// and closes after 5000 ms, staying open for about four seconds.
			Handler h = new Handler();
			Runnable rOpen = new Runnable() {
				public void run() {
					activity.getSlidingMenu().showMenu();
				}
			};
			h.postDelayed(rOpen, 1000);
			
			Runnable rClose = new Runnable() {
				public void run() {
					activity.getSlidingMenu().showContent();
				}
			};
			h.postDelayed(rClose, 5000);
			// The flag is cleared right away, not in the runnables, so the hint is scheduled at
			// most once even if the fragment is left before they run.
			tudata.getPrefs().edit().putBoolean("tu_first_usage",false).commit();
		} else {
			// On later resumes the menu is closed so the list is visible.
			activity.getSlidingMenu().showContent();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.buddy_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result= true;
	    switch (item.getItemId()) {
	        case R.id.menu_reload:
	        	//Force a full reload
	        	if(adapter != null) adapter.forceReload();
	        	// The reload is still requested when offline; the toast only tells the user there
	        	// is no connection.
	        	if(!Utils.isNetworkAvailable(getSherlockActivity())) Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
	            break;
	        case R.id.menu_profile:
	        	if(myself != null) {
	        		Bundle bundle = new Bundle();
	        		// The own user id goes under the same key AllGuestbooksFragment reads its
	        		// userid from.
	        		bundle.putInt("de.priderio.app.profile.userid", myself.getId());
	        		activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	        	} else {
	        		Toast.makeText(getSherlockActivity(), res.getString(R.string.no_can_do), Toast.LENGTH_SHORT).show();
	        	}
	            break;
	        case android.R.id.home:
	        	// The home button toggles the sliding menu rather than navigating up.
	        	activity.toggle();
	        	break;
	        default:
	            result= super.onOptionsItemSelected(item);
	    }
	    return result;
	}
}
