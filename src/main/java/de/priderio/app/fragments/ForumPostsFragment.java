/*
 * Shows the posts of one thread, using the topic id, thread id, title and flags that
 * ForumThreadsFragment puts in the arguments. The list starts stacked from the bottom with a
 * header row holding a button for more posts; a tap on it shows a loader and asks the adapter for
 * more in "DESC" order. Jumping to the first post switches the list to top stacking, reloads from
 * the top and moves that row to the footer, after which further loads use "ASC". The compose item
 * opens ForumComposeFragment in post-creation mode for this thread.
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

import de.priderio.app.Constants;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.ForumPostsAdapter;
import de.priderio.app.enums.ComposeTypesEnum;

/**
 * ForumPostsFragment represents a ListView with the posts of a thread.
 * 
 */

public class ForumPostsFragment extends SherlockListFragment {

	private Context context;

	private ForumPostsAdapter adapter;
	private Resources res;

	private MainContainerActivity activity;

	private TUData tudata;

	// Values passed in from the previous Fragment
	private int topicid, threadid, numOfPosts;
	/**
	 * title, editSubject and the two loader views are public; the adapter is constructed with this
	 * fragment, so code holding it can reach them.
	 */
	public String title;

	private boolean closed;

	public boolean editSubject;

	/**
	 * true: list anchored at the bottom and more posts are asked for in "DESC" order; false after
	 * jumping to the first post, with "ASC".
	 */
	private boolean stackFromBottom = true;

	/**
	 * A single row that holds the button for more posts; it starts as a list header and may be
	 * moved to the footer.
	 */
	private View header;

	/**
	 * list_loader and load_button swap visibility: the click hides the button and shows the
	 * loader.
	 */
	public LinearLayout list_loader;
	public Button load_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());

		res = getResources();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Layout XML
		View view = inflater.inflate(R.layout.forum_posts, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset on each activity creation, so a recreated view always starts at the bottom,
		// whatever was chosen before.
		stackFromBottom = true;
		getListView().setStackFromBottom(true);

		// Missing int keys read as 0 and missing booleans default to false; ForumThreadsFragment
		// writes every key read here.
		topicid = getArguments().getInt(
				"de.priderio.app.forum.topic.id");
		threadid = getArguments().getInt(
				"de.priderio.app.forum.thread.id");
		title = getArguments()
				.getString(
						"de.priderio.app.forum.thread.title");
		numOfPosts = getArguments().getInt(
				"de.priderio.app.forum.thread.posts");
		closed = getArguments()
				.getBoolean(
						"de.priderio.app.forum.thread.closed",
						false);
		editSubject = getArguments()
				.getBoolean(
						"de.priderio.app.forum.post.editSubject",
						false);

		getSherlockActivity().getSupportActionBar().setTitle(title);

		getListView().setFastScrollEnabled(true);

		adapter = new ForumPostsAdapter(context, topicid, threadid, this);
		header = getSherlockActivity().getLayoutInflater().inflate(
				R.layout.forum_posts_header, null);

		load_button = (Button) header
				.findViewById(R.id.forum_posts_more_button);
		list_loader = (LinearLayout) header
				.findViewById(R.id.forum_posts_more_loader);

		load_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list_loader.setVisibility(View.VISIBLE);
				load_button.setVisibility(View.GONE);

				// With the default bottom stacking this passes "DESC"; after menu_jump_to_first it
				// passes "ASC".
				adapter.loadMore(stackFromBottom ? "DESC" : "ASC");

			}
		});

		// On older Android versions a header view must be added before an adapter is set, so the
		// adapter is cleared first; getListAdapter then returns null and the header is added
		// before the real adapter is attached.
		setListAdapter(null);
		if (getListAdapter() == null) {
			getListView().addHeaderView(header);
		}

		setListAdapter(adapter);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.forum_menu_posts, menu);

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

			// Hands the thread id, title and topic id to the compose screen with the CREATE_POST
			// mode, so it knows which thread the new post belongs to.
			Bundle args = new Bundle();
			args.putInt(
					"de.priderio.app.forum.thread.id",
					threadid);
			args.putString(
					"de.priderio.app.forum.thread.title",
					title);
			args.putInt(
					"de.priderio.app.forum.compose_mode",
					ComposeTypesEnum.CREATE_POST.getMode());
			args.putInt(
					"de.priderio.app.forum.topic.id",
					topicid);

			activity.switchFragment(ForumComposeFragment.class.getName(), args,
					Constants.FRAGMENT, true);

			break;

		case R.id.menu_jump_to_first:
			// Only onActivityCreated turns bottom stacking back on, so the list stays anchored at
			// the top until the view is made anew.
			stackFromBottom = false;
			getListView().setStackFromBottom(false);
			// The adapter refills from the first post; the direction flag above must already be
			// false so later "more" loads ask for "ASC".
			adapter.loadFromTop();
			// the row for more moves to the bottom once; a second time it is already there
			if (getListView().removeHeaderView(header))
				getListView().addFooterView(header);

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

}
