/*
 * Adapter for a buddy list with sticky headers that separate online users from offline users. The
 * constructor loads buddies and their status messages through the database helper. It asks for a
 * network refresh when a fetch timeout has passed or when the local users table is empty.
 * Refreshed data comes back through setData, which tells a buddy list from a status list by the
 * type of its first element. Buddies are sorted by name and then regrouped with online users
 * first, so getHeaderId finds one online block followed by one offline block. Status texts are
 * kept in a map keyed by user id and looked up for each row.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.models.Status;
import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BuddyAdapter extends RefreshAdapter implements StickyListHeadersAdapter {
	
	private Context context;
	private BuddylistFragment fragment;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private LayoutInflater inflater;
	
	/**
	 * Kept sorted with online users first, and alphabetically within each group.
	 */
	private ArrayList<User> users;
	/**
	 * Maps a user id to that user's status; a row with no entry shows an empty status.
	 */
	private HashMap<Integer, Status> all_status;
	
	private Typeface roboto_light;
	private Typeface roboto_light_italic;
	
	public BuddyAdapter(Context context, BuddylistFragment fragment) {
		this.context = context;
		this.activity = (MainContainerActivity) context;
		this.fragment = fragment;
		tudata = (TUData) context.getApplicationContext();
		database = tudata.getDatabase(this.context);
		roboto_light = Utils.getRobotoLight(context);
		roboto_light_italic = Utils.getRobotoLightItalic(context);
		inflater = LayoutInflater.from(context);
		
		// The defaults ask for a local read only; either condition below switches the request to a
		// network fetch that reports back to this adapter.
		boolean refresh = false;
		RefreshAdapter adapter = null;
		
		// Once the fetch timeout has passed, the spinner is shown and a network refresh is
		// requested.
		if(this.database.mayFetchNewData("TIMEOUT_BUDDIES_FETCH")){
			activity.setSupportProgressBarIndeterminateVisibility(true);
    		refresh = true;
    		adapter = this;
    	}
        
    	SQLiteDatabase db = this.database.getSQLite();
    	// An empty local users table also forces a refresh, because there is nothing on disk to
    	// show.
    	if(DatabaseUtils.queryNumEntries(db, "users") == 0){
    		refresh = true;
    		adapter = this;
    	}
    	
    	this.all_status = createStatusMap(database.getStatus(true, 0, 1, this));
    	
    	// The name sort runs first and the online sort second. Collections.sort is stable, so the
    	// second pass keeps the alphabetical order inside the online group and inside the offline
    	// group.
    	this.users = sortByOnlineStatus(sortByUsername(this.database.getBuddies(refresh, adapter, true)));
        
    	notifyDataSetChanged();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void setData(ArrayList set, String source) {
		// An empty set leaves both collections unchanged; otherwise the type of the first element
		// decides whether the set replaces the buddies or the status map.
		if(!set.isEmpty()){
			if(set.get(0) instanceof User){
				// List of buddies
    			users = sortByOnlineStatus(sortByUsername(set));
    		} else if(set.get(0) instanceof Status){
    			// List of status
    			all_status = createStatusMap(set);
    		}
		}
        
		// With no buddies, the empty view's spinner is swapped for the no-data message.
		// getListView throws IllegalStateException before the fragment's view exists, and that
		// case is only logged.
		try {
			if(users.isEmpty()){
				fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
				fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
			}
		} catch(IllegalStateException e){
			Log.e("TUAPP", "Illegal state in adapter when using the empty view. Skipping... (this is ok)");
		}
		
		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Replaces the whole status map at once, then redraws the list and hides the spinner.
	 */
	public void setStatus(ArrayList<Status> set)
	{
		this.all_status = createStatusMap(set);
		notifyDataSetChanged();
        activity.setSupportProgressBarIndeterminateVisibility(false);
	}
	
	public void forceReload()
	{
		Utils.clearCacheIfNeeded(context, this.users);
		
		activity.setSupportProgressBarIndeterminateVisibility(true);
		
		// Status laden. Status wartet auf Argument 'this'
        this.all_status = createStatusMap(database.getStatus(true, 0, 1, this));
        
		// Buddies laden
        this.users = sortByOnlineStatus(sortByUsername(this.database.getBuddies(true, this, true)));
        notifyDataSetChanged();
	}
	
	public void forceLocalReload()
	{
		// Buddies werden lokal aus der Datenbank geladen
		this.users = sortByOnlineStatus(sortByUsername(this.database.getBuddies(false, null, true)));
        
		// Status lokal laden
        this.all_status = createStatusMap(database.getStatus(false, 0, 1, null));
		
		notifyDataSetChanged();
	}
	
	private HashMap<Integer, Status> createStatusMap(ArrayList<Status> status)
	{
		// Pre-sized to the list length; if a user id appears twice, the later status wins.
		HashMap<Integer, Status> tmp = new HashMap<Integer, Status>(status.size());
		for(Status s : status){
			tmp.put(s.getUserid(), s);
		}
		
		return tmp;
	}
	
	private ArrayList<User> sortByUsername(ArrayList<User> buddylist)
	{
		Collections.sort(buddylist, new Comparator<User>() {
            public int compare(User user1, User user2) {
            	// Ignores case, so "alice" sorts before "Bob".
            	return user1.getUsername().compareToIgnoreCase(user2.getUsername());
            }

		});
		return buddylist;
	}
	
	private ArrayList<User> sortByOnlineStatus(ArrayList<User> buddylist)
	{
		Collections.sort(buddylist, new Comparator<User>() {
            public int compare(User user1, User user2) {
            	// Users with the same online state compare as equal and keep their earlier order.
            	if(user1.getOnline() && !user2.getOnline()) return -1; 			// order user1 before user 2
            	else if(!user1.getOnline() && user2.getOnline()) return 1;		// order user2 before user 1
            	return 0; // Keine Änderung der Reihenfolge
            }
        });
		return buddylist;
	}
	
	@Override
	public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    public long getItemId(int position) {
    	return users.get(position).getId();
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        // The image URL for each row is this base plus the user id and ".jpg".
        final String base_image_url = "http://www.portal.example/fotos/profil/medium/";
        
        // First let's verify the convertView is not null
        if (v == null) {
        	// This a new view we inflate the new layout
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.buddylist_item, null);
            // Now we can fill the layout with the right values
            holder = new ViewHolder();
            
            holder.list_item = (RelativeLayout) v.findViewById(R.id.list_item);
            
            holder.username = (TextView) v.findViewById(R.id.username);
            holder.username.setTypeface(roboto_light);
            
            holder.status = (TextView) v.findViewById(R.id.status);
            holder.status.setTypeface(roboto_light);
            
            holder.image = (ImageView) v.findViewById(R.id.profile_picture);
            
            holder.birthday_picture = (ImageView) v.findViewById(R.id.profile_birthday_picture);
            
            holder.conversation_button = (ImageView) v.findViewById(R.id.profile_button);
            
            holder.profile_wrapper = (LinearLayout) v.findViewById(R.id.profile_wrapper);
            
            // set tags
            v.setTag(holder);
        } else { // if convertView != null
        	// get already available view
        	holder = (ViewHolder) v.getTag();
        }
        
        // object item based on the position
        final User user = users.get(position);
        
        // assign values if the object is not null
        if (user != null) {
        	// Change username
        	holder.username.setText(user.getUsername());
        	
        	// Change status
        	if(this.all_status.containsKey(user.getId())){
        		// Present only if the status map has an entry for this id; otherwise the status
        		// text is cleared so a recycled row shows no stale status.
        		Status user_status = this.all_status.get(user.getId());
		    	holder.status.setText(user_status.getStatus());	
        	} else {
        		holder.status.setText("");
        	}
        	
        	// Change image
        	String image_url = base_image_url+user.getId()+".jpg";
			ImageLoader.getInstance().displayImage(image_url, holder.image);
        	
        	// Offline names are grey italic and online names dark regular; both branches set color
        	// and typeface, because a recycled row still carries the previous user's styling.
        	if (!user.online)
	        {
	        	holder.username.setTextColor(Color.parseColor("#999999"));
	        	holder.username.setTypeface(roboto_light_italic);
	        }
	        else
	        {
	        	holder.username.setTextColor(Color.parseColor("#191919"));
	        	holder.username.setTypeface(roboto_light);
	        }
        	
        	// The birthday icon is shown only for users who have a birthday.
        	if(user.isHas_birthday()){
        		holder.birthday_picture.setVisibility(View.VISIBLE);
        	} else {
        		holder.birthday_picture.setVisibility(View.GONE);
        	}
        }
        
        // Bound outside the null check and capturing user: the profile wrapper opens a
        // conversation in the list-fragment slot, and the rest of the row opens the profile.
        holder.profile_wrapper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Bundle args = new Bundle();
			    args.putInt("de.priderio.app.conversation.userid", user.getId());
		        
				activity.switchFragment(ConversationFragment.class.getName(), args, Constants.LIST_FRAGMENT, true);
        	}
        });
        
        holder.list_item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Bundle args = new Bundle();
            	args.putInt("de.priderio.app.profile.userid", user.getId());
		        activity.switchFragment(ProfileFragment.class.getName(), args, Constants.FRAGMENT, true);
        	}
        });
        
        // Returns false, so a long press is not consumed.
        holder.list_item.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
		        return false;
			}
        });
        
        return v;
    }
    
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
    	HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.onlinestatus_header, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.buddylist_onlinestatus_header);
            holder.label.setTypeface(roboto_light);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        String label;
        if(users.get(position).online){
        	label = "Online";
        } else {
        	label = "Offline";
        }
        
        holder.label.setText(label);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
    	if(users.get(position).online){
        	return 1;
        } else {
        	return 0;
        }
    }
    
    class HeaderViewHolder {
        TextView label;
    }
    
    public static class ViewHolder {
        public TextView username;
        public TextView status;
        public ImageView image;
        public ImageView birthday_picture;
        public ImageView conversation_button;
        
        public RelativeLayout list_item;
        public LinearLayout profile_wrapper;
    }
    
    @Override
	public void onNetworkFailed() {
		if(activity != null){
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
