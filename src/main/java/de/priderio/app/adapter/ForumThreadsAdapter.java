package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ForumThreadsFragment;
import de.priderio.app.models.ForumThread;

import java.util.ArrayList;

/**
 * Lists the threads of one topic. Pages are requested through DBHelper with this adapter as
 * listener; further pages are appended at the end.
 */
public class ForumThreadsAdapter extends RefreshAdapter {

	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private ForumThreadsFragment fragment;
	private Typeface roboto_light, roboto_regular, roboto_medium;
	
	private int threadid;
	private int topicid;

	private DBHelper database;
	
	private ArrayList<ForumThread> threads = new ArrayList<ForumThread>();
	
	private boolean loadMore = false;

	public ForumThreadsAdapter(Context context, int topicid, ForumThreadsFragment fragment) {
		super();
		
		this.context = context;
		this.activity = (MainContainerActivity) context;
		this.tudata = (TUData) context.getApplicationContext();
		this.fragment = fragment;
		this.database = tudata.getDatabase(context);
		this.topicid = topicid;
		this.roboto_light = Utils.getRobotoLight(context);
		this.roboto_regular = Utils.getRobotoRegular(context);
		this.activity.setSupportProgressBarIndeterminateVisibility(true);
		
		// Only this first request uses the return value; later ones rely on setData.
		threads = database.getForumThreads(topicid, 0, Constants.FORUM_THREADS_PER_PAGE, false, true, this, true);
	}

	@Override
	public void setData(ArrayList items, String type) {
		// When loadMore is set, the result is the next page and goes after the loaded threads;
		// otherwise it replaces the list. Either way the passed list is kept, not copied.
		if (loadMore == true) {
			threads.addAll((ArrayList<ForumThread>) items);
			loadMore = false;
		} else {
			threads = (ArrayList<ForumThread>) items;
		}
		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// A page shorter than FORUM_THREADS_PER_PAGE marks the end, so the load button hides.
		if (items.size() < Constants.FORUM_THREADS_PER_PAGE) {
			fragment.load_button.setVisibility(View.GONE);
			fragment.list_loader.setVisibility(View.GONE);
		} else {
			fragment.load_button.setVisibility(View.VISIBLE);
			fragment.list_loader.setVisibility(View.GONE);
		}
		if (threads.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes all loaded threads in one request from offset 0. The immediate
	 * notifyDataSetChanged redraws the current list; the new one arrives via setData.
	 */
	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		database.getForumThreads(topicid, 0, threads.size(), false, true, this, false);
		notifyDataSetChanged();
	}

	/**
	 * The next page starts at the count already loaded. With 40 threads shown, the request starts
	 * at offset 40.
	 */
	public void loadMore() {
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		database.getForumThreads(topicid, threads.size(), Constants.FORUM_THREADS_PER_PAGE, true, true, this, false);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return threads.size();
	}

	@Override
	public Object getItem(int position) {
		return threads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return threads.get(position).id;
	}
	
	public static class ViewHolder {
		public TextView title;
		public TextView user;
		public TextView posts;
		public TextView newestdate;
		public TextView newestuser;
		public ImageView pinned;
		public ImageView closed;
	}

	/**
	 * The pinned and closed icons are set both ways because recycled rows keep the previous
	 * thread's state.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.forumthread_item, null);
			
			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.forum_thread_title);
			holder.title.setTypeface(roboto_light);
			holder.user = (TextView) v.findViewById(R.id.forum_thread_user);
			holder.user.setTypeface(roboto_light);
			holder.posts = (TextView) v.findViewById(R.id.forum_thread_posts);
			holder.posts.setTypeface(roboto_light);
			holder.newestdate = (TextView) v.findViewById(R.id.forum_thread_newestdate);
			holder.newestdate.setTypeface(roboto_light);
			holder.newestuser = (TextView) v.findViewById(R.id.forum_thread_newestuser);
			holder.newestuser.setTypeface(roboto_light);
			holder.pinned = (ImageView) v.findViewById(R.id.forum_thread_pinned);
			holder.closed = (ImageView) v.findViewById(R.id.forum_thread_closed);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		ForumThread thread = threads.get(position);
		
		if (thread != null) {
			holder.title.setText(thread.title);
			holder.user.setText("Erstellt von: " + thread.username);
			holder.posts.setText(thread.posts + " Beiträge");
			// The sentence ends with "von"; the author's name follows in the separate newestuser
			// view.
			holder.newestdate.setText("Letzter Beitrag: " + Utils.formatTimestamp(thread.newestdate) + " Uhr, von");
			holder.newestuser.setText(thread.newestusername);
			
			if (thread.pinned) {
				holder.pinned.setVisibility(View.VISIBLE);
			} else {
				holder.pinned.setVisibility(View.GONE);
			}
			
			if (thread.closed) {
				holder.closed.setVisibility(View.VISIBLE);
			} else {
				holder.closed.setVisibility(View.GONE);
			}
		}
		
		return v;
	}

	@Override
	public void onNetworkFailed() {
		// Clears loadMore so a later reload is not appended as a page.
		loadMore = false;
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

}
