/*
 * Shows the forum's topics as a list filled by ForumAdapter, and opens the threads of a topic when
 * one is tapped. onCreate collects the host activity, the application object and the database
 * handle, and onActivityCreated attaches the adapter once the activity exists. A tap passes the
 * topic's id and title in a Bundle to ForumThreadsFragment through the activity's switchFragment.
 * The menu offers a reload that goes through the adapter and a home item that toggles the sliding
 * menu.
 */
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
import de.priderio.app.adapter.ForumAdapter;
import de.priderio.app.models.ForumTopic;

/**
 * ForumFragment represents a ListView with topics.
 * 
 */

public class ForumFragment extends SherlockListFragment {

	private Context context;
	private APICaller api;

	private ForumAdapter adapter;
	private Resources res;

	private ProgressDialog dialog = null;

	private MainContainerActivity activity;

	private TUData tudata;

	private DBHelper database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context and activity refer to the same host; the cast only succeeds when the host is a
		// MainContainerActivity.
		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		// Registers the host as the active activity with the shared TUData application object
		// before the database is fetched from it.
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());

		api = database.getApi();
		res = getResources();
		setHasOptionsMenu(true);

		// The action bar title is set again from a string resource in onActivityCreated.
		getSherlockActivity().setTitle("Forum");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Layout XML
		View view = inflater.inflate(R.layout.forum, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getSherlockActivity().getSupportActionBar().setTitle(
				getResources().getString(R.string.ab_label_forum));

		// The adapter receives this fragment as well as the context, and is created only here, so
		// it stays null until the activity exists.
		adapter = new ForumAdapter(context, this);

		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Closes the sliding menu on every resume so the topic list is visible.
		activity.getSlidingMenu().showContent();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		ForumTopic topic = (ForumTopic) l.getItemAtPosition(position);

		Bundle args = new Bundle();
		// The row id, narrowed to int, is used as the topic id; ForumThreadsFragment reads this
		// key and the title key in its onActivityCreated, so the keys must match there.
		args.putInt(
				"de.priderio.app.forum.topic.id",
				(int) id);
		args.putString(
				"de.priderio.app.forum.topic.title",
				topic.title);

		activity.switchFragment(ForumThreadsFragment.class.getName(), args,
				Constants.LIST_FRAGMENT, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.forum_menu, menu);
		// forum_menu has a compose item; it is hidden on the topic list, while
		// ForumThreadsFragment leaves it visible to start a new thread.
		menu.findItem(R.id.menu_compose).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// true marks the item as handled; unknown items go to the superclass instead.
		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			activity.toggle();
			break;

		case R.id.menu_reload:

			// The reload is requested even when offline; the network check afterwards only adds a
			// short toast.
			if (adapter != null)
				adapter.forceReload();

			if (!Utils.isNetworkAvailable(getSherlockActivity()))
				Toast.makeText(
						getSherlockActivity(),
						res.getString(R.string.network_no_connection),
						Toast.LENGTH_SHORT).show();

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
