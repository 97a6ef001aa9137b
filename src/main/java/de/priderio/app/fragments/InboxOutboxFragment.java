package de.priderio.app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.MessengerAdapter;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

/**
 * InboxOutboxFragment
 *  The messenger: received ("inbox") or sent ("outbox") messages, switched with action bar tabs.
 */
public class InboxOutboxFragment extends SherlockListFragment {
	private MessengerAdapter adapter;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private Resources res;
	private ActionBar actionBar;
	/**
	 * Only ever the literal "inbox" or "outbox", the same strings as the tab tags, so ==
	 * comparisons work.
	 */
	private String type;

	public InboxOutboxFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		res = getResources();
		activity = (MainContainerActivity) getSherlockActivity();
		setHasOptionsMenu(true);

		// the adapter and DBAsyncCalls compare the type with ==, so keep the literals
		String arg = getArguments() != null ? getArguments().getString("type") : null;
		// A missing or unknown argument shows the inbox.
		type = "outbox".equals(arg) ? "outbox" : "inbox";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.buddies, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set title text
		getSherlockActivity().getSupportActionBar().setTitle("Messenger");
		// configure list view
		getListView().setFastScrollEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// tabs for inbox and outbox (the listener ignores them until the adapter exists)
		adapter = null;
		actionBar = activity.getSupportActionBar();
		// Adding the first tab selects it and calls onTabSelected. Like setSelectedNavigationItem
		// below, that arrives while adapter is null and is ignored.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				String selected = (String) tab.getTag();
				// Identity check: the tags and type are the same literals, so re-selecting the
				// shown box does nothing.
				if (adapter == null || selected == type) {
					return;
				}
				type = selected;
				// Shows the spinner in the empty view until the other box's rows arrive.
				getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.VISIBLE);
				getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.GONE);
				// Each switch gets a fresh adapter for the new box instead of reusing the old one.
				adapter = new MessengerAdapter(getSherlockActivity(), type, InboxOutboxFragment.this);
				setListAdapter(adapter);
				// the fetch timeout is shared by both boxes, so fetch the other box now
				adapter.forceReload();
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Hides the progress indicator of the box being left.
				activity.setSupportProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// Clears any existing tabs before adding, so each box has exactly one tab.
		actionBar.removeAllTabs();
		actionBar.addTab(actionBar.newTab().setText("Posteingang").setTag("inbox").setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText("Postausgang").setTag("outbox").setTabListener(tabListener));
		// Selects the box from the arguments without loading, because adapter is still null here.
		actionBar.setSelectedNavigationItem(type == "inbox" ? 0 : 1);

		// Set only after the tabs exist. From here on, every tab change replaces the adapter.
		adapter = new MessengerAdapter(getSherlockActivity(), type, this);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar belongs to the activity, so tabs are shown only while this fragment is
		// resumed. onPause turns them off again.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Closes the sliding menu so the list is visible.
		activity.getSlidingMenu().showContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	// called by DBAsyncCalls.AsyncWriterMessages after a push
	public void forceReload() {
		// adapter is null until onActivityCreated has run.
		if (adapter != null) adapter.forceReload();
	}

	/**
	 * List Item was clicked. Open the message
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Message msg = (Message) l.getItemAtPosition(position);

		User user = msg.getSender_object();
		// If the message carries no sender object, the local database is asked. If that fails too,
		// the sender id is passed as text.
		if (user == null) user = database.getUser(msg.getSender(), false);

		Bundle bundle = new Bundle();
		bundle.putInt("de.priderio.app.message.id", msg.getId());
		bundle.putString("de.priderio.app.message.sender", user != null ? user.getUsername() : "" + msg.getSender());
		activity.switchFragment(MessageFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_reload:
			// Force a full reload
			forceReload();
			// The reload is requested even without a network. The toast only tells the user.
			if (!Utils.isNetworkAvailable(getSherlockActivity())) Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_compose:
			activity.switchFragment(WriteMessageFragment.class.getName(), new Bundle(), Constants.FRAGMENT, true);
			break;
		case android.R.id.home:
			activity.toggle();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
