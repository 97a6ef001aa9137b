/*
 * Lists the threads of one topic, whose id and title ForumFragment passes in the arguments,
 * through ForumThreadsAdapter. A footer row with a button asks the adapter for more threads and
 * shows a loader while it works. A tap on a thread opens ForumPostsFragment with the thread's ids,
 * post count, title and closed flag, plus editSubject, which is true only when the thread's author
 * is the current user. The compose item opens ForumComposeFragment in thread-creation mode for
 * this topic.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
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
import de.priderio.app.adapter.ForumThreadsAdapter;
import de.priderio.app.enums.ComposeTypesEnum;
import de.priderio.app.models.ForumThread;
import de.priderio.app.models.User;

/**
 * ForumThreadsFragment represents a ListView with the threads of a topic.
 * 
 */

public class ForumThreadsFragment extends SherlockListFragment {

	private Context context;
	private APICaller api;

	private ForumThreadsAdapter adapter;
	private Resources res;

	private ProgressDialog dialog = null;

	/**
	 * The current user, loaded once in onCreate; onListItemClick compares its userid with each
	 * tapped thread's author.
	 */
	private User myself;

	private MainContainerActivity activity;

	private TUData tudata;

	private DBHelper database;
	
	// Values passed in from the previous Fragment
	private int topicid;
	private String title;

	/**
	 * Inflated from the same layout as the posts header, so it uses the forum_posts_more_button
	 * and forum_posts_more_loader ids.
	 */
	private View footer;

	public LinearLayout list_loader;
	public Button load_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());

		api = database.getApi();
		res = getResources();
		setHasOptionsMenu(true);

		getSherlockActivity().setTitle("Thread");
		
		// Fetched in onCreate, before any list click can happen, so onListItemClick can use it.
		myself = database.getMyself(false, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Layout XML
		View view = inflater.inflate(R.layout.forum_threads, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keys written by ForumFragment.onListItemClick; a missing id reads as 0.
		topicid = getArguments().getInt(
				"de.priderio.app.forum.topic.id");
		title = getArguments().getString(
				"de.priderio.app.forum.topic.title");

		getSherlockActivity().getSupportActionBar().setTitle(title);
		
		adapter = new ForumThreadsAdapter(context, topicid, this);

		footer = getSherlockActivity().getLayoutInflater().inflate(
				R.layout.forum_posts_header, null);

		load_button = (Button) footer
				.findViewById(R.id.forum_posts_more_button);
		list_loader = (LinearLayout) footer
				.findViewById(R.id.forum_posts_more_loader);

		load_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the button and shows the loader before the adapter is asked for more
				// threads.
				list_loader.setVisibility(View.VISIBLE);
				load_button.setVisibility(View.GONE);
				
				adapter.loadMore();
				
			}
		});
		
		// Clearing the adapter first lets the footer be added while no adapter is set, which older
		// Android versions require before setAdapter.
		setListAdapter(null);
		if (getListAdapter() == null) {
			getListView().addFooterView(footer);
		}
		
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {		
		
		Bundle args = new Bundle();
		
		ForumThread thread = (ForumThread) l.getItemAtPosition(position);
		// the footer row with the button for more has no thread
		if (thread == null) {
			return;
		}
		
		args.putInt(
				"de.priderio.app.forum.topic.id",
				thread.topicid);
		// The row id, narrowed to int, becomes the thread id; the topic id is taken from the
		// thread itself, not from this fragment's topicid.
		args.putInt(
				"de.priderio.app.forum.thread.id",
				(int) id);
		args.putInt(
				"de.priderio.app.forum.thread.posts",
				thread.posts);
		args.putString(
				"de.priderio.app.forum.thread.title",
				thread.title);
		args.putBoolean(
				"de.priderio.app.forum.thread.closed",
				thread.closed);
		// For example, a thread whose author id is 42, opened by user 42, sets editSubject to
		// true; any other pairing sets it to false.
		if(thread.userid == myself.userid){
			args.putBoolean(
					"de.priderio.app.forum.post.editSubject",
					true);	
		}
		else{
			args.putBoolean(
					"de.priderio.app.forum.post.editSubject",
					false);
		}

		activity.switchFragment(ForumPostsFragment.class.getName(), args,
				Constants.LIST_FRAGMENT, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.forum_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			activity.toggle();
			break;

		case R.id.menu_reload:

			if (adapter != null)
				adapter.forceReload();

			if (!Utils.isNetworkAvailable(getSherlockActivity()))
				Toast.makeText(
						getSherlockActivity(),
						res.getString(R.string.network_no_connection),
						Toast.LENGTH_SHORT).show();

			break;
			
		case R.id.menu_compose:
			
			// Unlike the post compose in ForumPostsFragment, this passes the topic title and topic
			// id with the CREATE_THREAD mode, and no thread id.
			Bundle args = new Bundle();
			args.putInt(
					"de.priderio.app.forum.compose_mode",
					ComposeTypesEnum.CREATE_THREAD.getMode());
			args.putString(
					"de.priderio.app.forum.topic.title",
					title);
			args.putInt(
					"de.priderio.app.forum.topic.id",
					topicid);

			activity.switchFragment(ForumComposeFragment.class.getName(), args,
					Constants.FRAGMENT, true);
			
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
