/*
 * Shows a list of cinema entries through CinemaAdapter and opens a detail screen for the tapped
 * row. onCreate collects the shared application object, the database helper and its API caller.
 * onActivityCreated builds the adapter and attaches it to the list. The options menu toggles the
 * sliding drawer and starts a manual reload, which warns when no network is available.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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
import de.priderio.app.adapter.CinemaAdapter;

public class CinemaFragment extends SherlockListFragment
{

	private APICaller api;
	private DBHelper database;
	private MainContainerActivity activity;
	private TUData tudata;
	private Context context;
	private Resources res;
	private CinemaAdapter adapter;
	public LinearLayout list_loader;
	public Button load_button;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// context and activity hold the same host object under two types; the cast below means
		// this fragment only works inside MainContainerActivity.
		context = this.getSherlockActivity();
		
		activity = (MainContainerActivity) this.getSherlockActivity();
		tudata = (TUData) this.getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(this.getSherlockActivity());
		api = database.getApi();
		res = getResources();
		// Without this call onCreateOptionsMenu is never invoked, so the reload item from
		// cinema_menu would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.cinema, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_cinema));
		// The adapter is handed the fragment itself as well as the context.
		adapter = new CinemaAdapter(context, this);
		setListAdapter(adapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each time the fragment becomes visible the sliding menu is closed so the list is shown.
		activity.getSlidingMenu().showContent();
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	    Bundle args = new Bundle();
	    // The row id reported by the adapter is passed on as the movie id under this key, which
	    // the detail fragment is expected to read.
	    args.putLong("de.priderio.app.movie.id", id);
	    activity.switchFragment(CinemaDetailFragment.class.getName(), args, Constants.FRAGMENT, true);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.cinema_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=false;
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				activity.toggle();
				handled = true;
				break;
			case R.id.menu_reload:
				// adapter stays null until onActivityCreated has run; in that case a reload click
				// only shows the network hint.
				if(adapter != null)
				{
					adapter.forceReload();
				}
				// The reload is started even when offline; the toast only tells the user why
				// nothing new may arrive.
				if(!Utils.isNetworkAvailable(getSherlockActivity()))
				{
					Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				break;			
			default:
				// Items not handled here go to the superclass, whose result becomes the return
				// value.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

}
