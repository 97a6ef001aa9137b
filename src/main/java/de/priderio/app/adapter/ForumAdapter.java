/*
 * Shows a list of forum topics with title, description, the date and author of the newest post,
 * and the post count. The constructor starts the activity's progress indicator and reads the
 * topics from the DBHelper with the same first three arguments forceReload uses. Lists passed back
 * through setData replace the shown topics only when they are non-empty, then the list is redrawn
 * and the indicator stopped. onNetworkFailed also stops the indicator.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ForumFragment;
import de.priderio.app.models.ForumTopic;

import java.util.ArrayList;

public class ForumAdapter extends RefreshAdapter {
	
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private ForumFragment fragment;
	private DBHelper database;
	
	private ArrayList<ForumTopic> topics = new ArrayList<ForumTopic>();
	
	private Typeface roboto_light;
	private Typeface roboto_regular;
	private Typeface roboto_medium;
	
	public ForumAdapter(Context context, ForumFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		this.activity = (MainContainerActivity)context;
		this.tudata = (TUData)context.getApplicationContext();
		this.database = this.tudata.getDatabase(context);
		
		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);
		
		activity.setSupportProgressBarIndeterminateVisibility(true);
		
		// The returned list is shown at once, and this adapter is passed as the receiver of later
		// results through setData.
		topics = this.database.getForumTopics(false, true, this, true);
	}
	
	@Override
	public void setData(ArrayList new_data, String dataTag) {
		// An empty result keeps the topics already shown, so the empty view switches from its
		// spinner to the no-data message only when no topic was ever loaded.
		if (!new_data.isEmpty()) {
			this.topics = new_data;
		}
		
		this.notifyDataSetChanged();
		this.activity.setSupportProgressBarIndeterminateVisibility(false);
		if (this.topics.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}
	
	public void forceReload() {
		this.activity.setSupportProgressBarIndeterminateVisibility(true);
		// The return value is dropped, so the list changes only when setData is called later.
		this.database.getForumTopics(false, true, this, false);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.topics.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.topics.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are the topic ids rather than list positions.
		return this.topics.get(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.forumtopic_item, null);
		    holder = new ViewHolder();
		    
		    holder.title = (TextView)v.findViewById(R.id.forum_topic_title);
		    holder.title.setTypeface(roboto_light);
		    holder.description = (TextView)v.findViewById(R.id.forum_topic_description);
		    holder.description.setTypeface(roboto_light);
		    holder.newestdate = (TextView)v.findViewById(R.id.forum_topic_newestdate);
		    holder.newestdate.setTypeface(roboto_light);
		    holder.newestuser = (TextView)v.findViewById(R.id.forum_topic_newestuser);
		    holder.newestuser.setTypeface(roboto_light);
		    holder.posts = (TextView)v.findViewById(R.id.forum_topic_posts);
		    holder.posts.setTypeface(roboto_light);
		    v.setTag(holder);
		} else {
		    holder = (ViewHolder)v.getTag();
		}
		
		ForumTopic topic = this.topics.get(position);
		if (topic != null) {
		    holder.title.setText(topic.title);
		    holder.description.setText(topic.description);
		    // The newest post's time is formatted by Utils.formatTimestamp with " Uhr" appended;
		    // the author line shows the newest username after a fixed label.
		    holder.newestdate.setText(Utils.formatTimestamp(topic.newestdate) + " Uhr");
		    holder.newestuser.setText("Letzter Beitrag: " + topic.newestusername);
		    // The post count is shown before the word "Beiträge", for example "12 Beiträge".
		    holder.posts.setText(topic.posts + " Beitr\u00e4ge");
		}
		
		return v;
	}
	
	@Override
	public void onNetworkFailed() {
		// stop indeterminate progress bar
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Child views found once per inflated item and kept as the view's tag, so recycled rows skip
	 * the lookups.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView description;
		public TextView newestuser;
		public TextView newestdate;
		public TextView posts;
	}
	
}
