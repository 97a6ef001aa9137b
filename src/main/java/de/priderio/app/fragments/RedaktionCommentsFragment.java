/*
 * Lists the comments of one article and leads to writing a new one. The article id, title and
 * comment permission come from arguments read in onActivityCreated. After that, a
 * RedaktionCommentsAdapter for that id backs the list. A header row carries a button that asks the
 * adapter for more comments. The empty-state button and the compose menu item both go through
 * startComposeFragment, which opens RedaktionComposeFragment only if the article's permission mode
 * allows comments.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.graphics.Typeface;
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
import de.priderio.app.adapter.RedaktionCommentsAdapter;
import de.priderio.app.enums.CommentsAllowedEnum;

public class RedaktionCommentsFragment extends SherlockListFragment {
	
	private MainContainerActivity activity;
	private Context context;
	private TUData tudata;
	private DBHelper database;
	private APICaller api;
	private RedaktionCommentsAdapter adapter;
	private Typeface roboto_light;
	private View header;
	public String title;
	public LinearLayout list_loader;
	public Button load_button;
	private int articleid;
	private String commentsAllowed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		api = database.getApi();
		setHasOptionsMenu(true);
		roboto_light = Utils.getRobotoLight(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.redaktion_comments, container, false);
		
		Button button = (Button) view.findViewById(R.id.list_empty_label_button);
		button.setTypeface(roboto_light);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startComposeFragment();		
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The arguments are read here rather than in onCreate. They use the same keys that
		// RedaktionArticleFragment puts in its bundle.
		title = getArguments().getString("de.priderio.app.redaktion.article.title");
		articleid = getArguments().getInt("de.priderio.app.redaktion.article.id");
		commentsAllowed = getArguments().getString("de.priderio.app.redaktion.article.comments_allowed");
		
		getSherlockActivity().getSupportActionBar().setTitle("Kommentare zu " + title);
		
		// The adapter is given this fragment as well as the article id.
		adapter = new RedaktionCommentsAdapter(context, articleid, this);
		
		// The header is inflated with a null parent because the ListView, not a layout, owns it as
		// a header row.
		header = getSherlockActivity().getLayoutInflater().inflate(R.layout.forum_posts_header, null);
		load_button = (Button) header.findViewById(R.id.forum_posts_more_button);
		list_loader = (LinearLayout) header.findViewById(R.id.forum_posts_more_loader);

		// The click swaps the button for the loading indicator before asking the adapter for more
		// comments. This class never switches the two back.
		load_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				list_loader.setVisibility(View.VISIBLE);
				load_button.setVisibility(View.GONE);
				adapter.loadMore();		
			}
		});
			
		// The header is added before the adapter is set, because ListView on older platform
		// versions throws when addHeaderView is called after setAdapter.
		setListAdapter(null);
		if(getListAdapter() == null)
			getListView().addHeaderView(header);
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
	
	/**
	 * Tapping a comment row does nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.forum_menu, menu);
		// The reload item of the forum menu is hidden on this screen.
		menu.findItem(R.id.menu_reload).setVisible(false);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result = true;
    	switch (item.getItemId()) {
		case android.R.id.home:
			activity.toggle();
			break;
		case R.id.menu_compose:
			startComposeFragment();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}; 
        return result;
    }
	
	private void startComposeFragment() {
		// Only the YES and MODERATED modes allow writing, and any other value shows a toast
		// instead. The compose screen gets the id and title but no reply_to key, so its replyTo
		// falls back to -1.
		if(commentsAllowed.equals(CommentsAllowedEnum.YES.getMode()) || commentsAllowed.equals(CommentsAllowedEnum.MODERATED.getMode())) {
			Bundle bundle = new Bundle();
			bundle.putInt("de.priderio.app.redaktion.article.id", articleid);
			bundle.putString("de.priderio.app.redaktion.article.title", title);
			activity.switchFragment(RedaktionComposeFragment.class.getName(), bundle, Constants.FRAGMENT, true);
		} else {
			Toast.makeText(getActivity(), "Für diesen Artikel sind keine Kommentare erlaubt.", Toast.LENGTH_LONG).show();
		}
	}
	
}
