/*
 * List adapter that shows one user's guestbook entries and grows the list one page at a time. The
 * constructor requests the first page from the database helper and passes itself as the callback.
 * Results arrive in setData, which either takes over the list when it is empty or appends to it.
 * The action-bar spinner is shown before each request and hidden in setData or onNetworkFailed.
 * The last row shows a button that calls loadMore, and tapping the writer area of an entry opens
 * that writer's profile.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.models.Guestbook;

import java.util.ArrayList;

public class AllGuestbooksAdapter extends RefreshAdapter {
	
	/**
	 * Holds the child views of one inflated row, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public RelativeLayout writer_wrapper;
		
		public ImageView picture;
		
		public TextView username;
		public TextView gender;
		public TextView age;
		public TextView tumember;
		
		public TextView date;
		
		public TextView entry;
		
		public LinearLayout wrapper; // Button-wrapper
		public Button button;
	}
	
	/**
	 * Entries in display order; it starts empty, and setData uses that emptiness to tell a first
	 * load from an appended page.
	 */
	private ArrayList<Guestbook> guestbooks = new ArrayList<Guestbook>();
	
	private Context context;
	private SherlockListFragment fragment;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private Resources res;
	
	/**
	 * Id of the user whose guestbook is shown; every later request reuses it.
	 */
	private int userid;
	
	private Typeface roboto_light;
	
	public AllGuestbooksAdapter(Context context, SherlockListFragment fragment, int userid) {
		this.context = context;
		this.fragment = fragment;
		// The adapter must be created from a MainContainerActivity; any other context throws
		// ClassCastException here.
		this.activity = (MainContainerActivity) context;
		tudata = (TUData) this.context.getApplicationContext();
		database = tudata.getDatabase(this.context);
		res = context.getResources();
		this.userid = userid;
		roboto_light = Utils.getRobotoLight(context);
		
		activity.setSupportProgressBarIndeterminateVisibility(true);
        // Requests data with the numbers 10 and 20 and this adapter as the callback. loadMore
        // later passes 10 plus the current entry count in the first slot, so that value moves
        // forward by the number of entries already held.
        database.getGuestbook(
        		userid, 10, 20,
        		true, true, this, false);
        Log.d("TUAPP", "gb size:"+guestbooks.size());
	}
	
	@Override
	public void setData(ArrayList l, String source) {
		// On the first delivery, the incoming list object itself becomes the backing list. Later
		// pages are appended, and the list view is scrolled by 30 dp converted to pixels.
		if(guestbooks.isEmpty()){
			guestbooks = l;
		} else {
			guestbooks.addAll(l);
			fragment.getListView().scrollBy(0, Utils.dpToInt(this.context, 30));
		}
		// The list is redrawn first, and then the spinner shown for the request is hidden.
		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
	}
	
	public void forceReload()
	{
		activity.setSupportProgressBarIndeterminateVisibility(true);
        // Unlike the constructor and loadMore, this call assigns the helper's return value
        // directly and passes true as the last flag; the adapter is still passed as the callback.
        guestbooks = database.getGuestbook(
        		userid, 11, 10,
        		true, true, this, true);
        notifyDataSetChanged();
	}
	
	public void loadMore(){
        activity.setSupportProgressBarIndeterminateVisibility(true);
        // With 20 entries held, the first number becomes 30, so each request moves past the
        // entries already shown.
        database.getGuestbook(
        		userid, 10 + guestbooks.size(), 20,
        		true, true, this, false);
	}
	
	@Override
	public int getCount() {
        return guestbooks.size();
    }

    public Object getItem(int position) {
        return guestbooks.get(position);
    }

    public long getItemId(int position) {
    	// The row id is the guestbook entry's own id, not the writer's.
    	return guestbooks.get(position).id;
    }

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
    	View v = convertView;
    	ViewHolder holder;
    	
    	// First let's verify the convertView is not null
        if (v == null) {
    		// This a new view we inflate the new layout
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the ViewHolder is attached as the tag so later recycled
            // rows can reuse it.
            v = vi.inflate(R.layout.single_guestbook, null);
            // Now we can fill the layout with the right values
            holder = new ViewHolder();
            
            holder.writer_wrapper = (RelativeLayout) v.findViewById(R.id.guestbook_entry_upper);
            
            holder.picture = (ImageView) v.findViewById(R.id.profile_guestbook_picture);
            
            holder.username = (TextView) v.findViewById(R.id.profile_guestbook_username);
            holder.username.setTypeface(roboto_light);
            holder.gender = (TextView) v.findViewById(R.id.profile_guestbook_gender);
            
            holder.age = (TextView) v.findViewById(R.id.profile_guestbook_age);
            holder.age.setTypeface(roboto_light);
            holder.tumember = (TextView) v.findViewById(R.id.profile_guestbook_tumember);
            holder.tumember.setTypeface(roboto_light);
            
            holder.date = (TextView) v.findViewById(R.id.profile_guestbook_date);
            holder.date.setTypeface(roboto_light);
            
            holder.entry = (TextView) v.findViewById(R.id.profile_guestbook_entry);
            holder.entry.setTypeface(roboto_light);
            
            holder.wrapper = (LinearLayout) v.findViewById(R.id.all_guestbooks_btn_wrapper);
            holder.button = (Button) v.findViewById(R.id.all_guestbooks_more_btn);
            holder.button.setTypeface(roboto_light);
            
            // set tags
            v.setTag(holder);
        } else { // if convertView != null
        	// get already available view
        	holder = (ViewHolder) v.getTag();
        }
        
        // object item based on the position
        final Guestbook gb = guestbooks.get(position);
        
        // assign values if the object is not null
        if (gb != null) {
        	// The picture address is built from the writer's user id plus .jpg, and the shared
        	// image loader loads it into the recycled ImageView without blocking the list.
        	String base_image_url = "http://www.portal.example/fotos/profil/"+gb.writer.userid+".jpg";
			ImageLoader.getInstance().displayImage(base_image_url, holder.picture);
        	
        	holder.username.setText(gb.writer.username);
        	
        	// Set back to VISIBLE first, because a recycled row may have hidden it for an earlier
        	// writer; only "m" and "w" show a symbol.
        	holder.gender.setVisibility(View.VISIBLE);
        	if(gb.writer.gender.equals("m")){
        		holder.gender.setText(res.getString(R.string.user_male_symbol));
        	} else if(gb.writer.gender.equals("w")){
        		holder.gender.setText(res.getString(R.string.user_female_symbol));
        	} else {
        		holder.gender.setVisibility(View.GONE);
        	}
        	
        	// A negative age such as -1 means unknown; INVISIBLE keeps the column's space, whereas
        	// GONE would collapse it.
        	if(gb.writer.age > -1){
        		holder.age.setText(""+gb.writer.age);
        		holder.age.setVisibility(View.VISIBLE);
        	} else {
        		holder.age.setVisibility(View.INVISIBLE);
        	}
        	
        	if(gb.writer.teammember){
        		holder.tumember.setVisibility(View.VISIBLE);
        	} else {
        		holder.tumember.setVisibility(View.GONE);
        	}
        	
        	holder.date.setText(Utils.formatTimestamp(gb.senttime));
        	
        	// Smiley images are shown only when the messageSmileys preference is set; the default
        	// is plain text.
        	if(tudata.getPrefs().getBoolean("messageSmileys", false)){
	        	holder.entry.setText(Smilies.getSmiledText(this.context, gb.entry));
	        } else {
	        	holder.entry.setText(gb.entry);
	        }
	        // Runs after the text is set and turns URLs, email addresses, phone numbers and map
	        // addresses in the entry into links.
	        Linkify.addLinks(holder.entry, Linkify.ALL);
	        
	        
	        
	        // Only the final row shows the load-more button; with 20 entries, only position 19
	        // shows it.
	        if(position == guestbooks.size()-1){
	        	holder.wrapper.setVisibility(View.VISIBLE);
	        } else {
	        	holder.wrapper.setVisibility(View.GONE);
	        }
	        
	        // The listeners are set again on every bind, so a recycled row acts on the entry it
	        // now shows (gb is captured as final).
	        holder.button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                loadMore();
	            }
	        });
	         
	        holder.writer_wrapper.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	Bundle args = new Bundle();
	            	args.putInt("de.priderio.app.profile.userid", gb.writer.userid);
			        args.putString("de.priderio.app.profile.username", gb.writer.username);
	                activity.switchFragment(ProfileFragment.class.getName(), args, Constants.FRAGMENT, true);
	            }
	        });
        }
        
        return v;
    }

	@Override
	public void onNetworkFailed() {
		if(activity != null){
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
