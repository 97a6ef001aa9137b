/*
 * Loads one user's profile, their recent profile visitors and their guestbook entries through
 * DBHelper, and rebuilds the whole profile layout inside the fragment's profile_view ScrollView
 * whenever new data arrives. The constructor and forceReload start the fetches and pass this
 * adapter as the listener, and setData stores each result list by its type tag ("user", "visits",
 * "getGuestbook") before rebuilding. buildProfileView fills the layout from the shared fields
 * user, myself, visits and guestbooks. It also stores the editable widgets in fields so the edit
 * toggles and setDateString can still reach them after it returns. When the shown user matches
 * myself, inline editing sends changes through the database's API object, and a birth date chosen
 * in the date picker is handed back through setDateString.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.ImageViewActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.dialogs.DatePickerFragment;
import de.priderio.app.fragments.AllGuestbooksFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.WriteGuestbookFragment;
import de.priderio.app.models.Guestbook;
import de.priderio.app.models.Status;
import de.priderio.app.models.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Single-item adapter whose one item is the shown profile; the layout is built by buildProfileView
 * and placed into the ScrollView directly rather than through getView.
 */
public class ProfileAdapter extends RefreshAdapter{
	
	/**
	 * Lets the anonymous listeners below reach the adapter, since inside them this refers to the
	 * listener object.
	 */
	private ProfileAdapter adapter = this;
	
    /**
     * Visitors last delivered to setData under "visits"; empty until then, so a first build shows
     * no visitor rows.
     */
    private ArrayList<User> visits = new ArrayList<User>();
    /**
     * Entries delivered under "getGuestbook"; buildProfileView renders at most the first ten and
     * uses the list size to decide whether the more button appears.
     */
    private ArrayList<Guestbook> guestbooks = new ArrayList<Guestbook>();
    /**
     * Profile being shown; null until loaded, or after setData receives an empty "user" list, in
     * which case buildProfileView inflates only the plain profile layout.
     */
    private User user;
    /**
     * Logged-in user's record, compared by id with user to decide whether edit, camera and status
     * controls are offered; it may be null, and each of those checks tests for that first.
     */
    private User myself;
    private Context context;
    private int userid;
    private TUData tudata;
    private DBHelper database;
    private Resources res;
    private Typeface roboto_light;
    private Typeface roboto_regular;
    private Typeface roboto_thin;
    private MainContainerActivity activity;
    
    /**
     * Widgets kept as fields because the edit toggles and setDateString use them after
     * buildProfileView returns; every full build replaces them with the widgets of the new layout.
     */
    private EditText single_view;
    private Spinner singleSpinner;
    private EditText gender_view;
    private Spinner genderSpinner;
    private Button ageButton;
    private EditText age_view;
    
    private ImageView profile_picture;
    private ImageButton cameraView;
    /**
     * Set by forceReload so the next rebuild discards convertView and builds a full layout; both
     * rebuild sites reset it to false right after building.
     */
    private boolean picture_reload = false;
    
    private Drawable default_editText_background;
    private EditText self_descr;
	private EditText hobbies;
    private EditText my_message;
    private EditText likes;
    private EditText dislikes;
    private EditText motto;
    private EditText for_my_buddies;
    
    private SherlockFragment fragment;
    
    /**
     * Flipped by the matching edit button on each click; the current value decides whether the
     * click enters edit mode or saves and leaves it.
     */
    private boolean isEditingBeschreibung = false;
    private boolean isEditingProfile = false;
    
    /**
     * Picked birth date as year-month-day with a one-based month and no zero padding; empty until
     * setDateString runs, and sent unchanged with the profile update.
     */
    private String dateString = "";
    
    private final int GUESTBOOK_WRITE_RESULT = 1005;
    
    /**
     * Requires context to be the MainContainerActivity and its application object to be TUData,
     * since both are cast without checks. The fragment must already have a view, because the first
     * layout is built right away from whatever profile the cache returns.
     */
    public ProfileAdapter(Context context, int userid, SherlockFragment fragment){
		this.context = context;
		this.activity = (MainContainerActivity)context;
		this.tudata = (TUData)context.getApplicationContext();
		this.database = tudata.getDatabase(context);
		this.res = context.getResources();
		this.userid = userid;
		this.fragment = fragment;
		
		this.roboto_light = Utils.getRobotoLight(context);
		this.roboto_regular = Utils.getRobotoRegular(context);
		this.roboto_thin = Utils.getRobotoThin(context);
		
		// The progress indicator turned on here is turned off by setData or onNetworkFailed.
		activity.setSupportProgressBarIndeterminateVisibility(true);
		
		// Read once without a listener; this field is not assigned anywhere else, so a null result
		// stays null for this adapter.
		myself = database.getMyself(false, null);
		
		// This adapter is passed as the listener; setData handles results tagged "visits".
		database.getProfileVisits(userid, true, this);
		
		// Refetch the profile if the cached one is older than two minutes
		if(database.getLastProfileFetch(userid) < (System.currentTimeMillis() - 120000L)){
			// Example: a profile last fetched three minutes ago is 180000 ms old, more than the
			// 120000 ms limit, so it is requested again with this adapter as listener, and the
			// value the call returns is used meanwhile.
			user = database.getProfile(userid, true, this);
		} else{
			user = database.getProfile(userid, false, null);
			// A recent fetch time with no stored profile still triggers a network request; its
			// return value is not kept, so user stays null until setData fills it.
			if(user == null)
				database.getProfile(userid, true, this);
		}
		
		// Results come back under the "getGuestbook" tag; forceReload repeats the same request.
		database.getGuestbook(userid, 0, 11, true, true, this, false);
		
		ScrollView profile_content = (ScrollView) ((LinearLayout)fragment.getView().findViewById(R.id.main_view)).findViewById(R.id.profile_view);
		// Clearing happens in an earlier statement, so the profile_content lookup in the next
		// statement's argument runs after the old content has been detached.
		profile_content.removeAllViews();
		profile_content.addView(buildProfileView(0, activity.findViewById(R.id.profile_content), picture_reload));
		// Reset only after building, so a pending forced reload affects exactly one rebuild.
		picture_reload = false;
		
		notifyDataSetChanged();
    }

	/**
	 * Stores a result list according to its type tag, then rebuilds the profile when the fragment
	 * still has a view. An empty "user" list clears user, while empty visitor or guestbook lists
	 * leave the previous lists in place. Lists are stored by reference, and a non-empty list under
	 * any other tag only triggers a rebuild.
	 */
	@Override
	public void setData(ArrayList list, String type) {
		if(!list.isEmpty()){
			if(type.equals("user"))
				user = (User)list.get(0);
			else if(type.equals("visits"))
				visits = list;
			else if(type.equals("getGuestbook"))
				guestbooks = list;
			
			// The fragment's view can be gone when a result arrives after it was torn down; the
			// data is still stored and the progress indicator still stopped.
			if(fragment.getView()!=null){
				ScrollView profile_content = (ScrollView) ((LinearLayout)fragment.getView().findViewById(R.id.main_view)).findViewById(R.id.profile_view);
				profile_content.removeAllViews();
				profile_content.addView(buildProfileView(0, activity.findViewById(R.id.profile_content), picture_reload));
				
				if(type.equals("user") && user != null){
					// The action bar title follows the freshly loaded profile.
					activity.getSupportActionBar().setTitle(user.getUsername());
				}
				notifyDataSetChanged();
				picture_reload = false;
			}
		} else if(type.equals("user"))
			user = null;
		
		// Runs on every path, including empty lists and a missing fragment view.
		activity.setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Starts the same three fetches as the constructor, all from the network, and clears the
	 * cached profile picture. picture_reload makes the next rebuild in setData discard the
	 * existing view and build a full one.
	 */
	public void forceReload(){
		activity.setSupportProgressBarIndeterminateVisibility(true);
		picture_reload = true;
		database.getProfile(userid, true, this);
		database.getProfileVisits(userid, true, this);
		database.getGuestbook(userid, 0, 11, true, true, this, false);
		reloadProfilePicture(userid);
	}
	
	/**
	 * Drops the picture URL for the given id from the image loader's memory and disc caches, so
	 * the following displayImage call has to download it again. The image is loaded into the
	 * profile_picture widget of a newly inflated profile_content layout, and that widget replaces
	 * the profile_picture field.
	 */
	public void reloadProfilePicture(int userid){
		Log.d("TUAPP", "Reloading profile picture...");
		// Built from the parameter, not the field userid; forceReload passes the field's value.
		final String image_url = "http://www.community.example/fotos/profil/" + userid + ".jpg";
		MemoryCacheUtil.removeFromCache(image_url, ImageLoader.getInstance().getMemoryCache());
		DiscCacheUtil.removeFromCache(image_url, ImageLoader.getInstance().getDiscCache());
		
		profile_picture = (ImageView) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_content, null).findViewById(R.id.profile_picture);
		// The stub image shows until the download completes; the bitmap then fades in over one
		// second and is cached in memory and on disc again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
    	.cacheInMemory(true).cacheOnDisc(true).showStubImage(R.drawable.ic_tuplaceholder_small)
    	.displayer(new FadeInBitmapDisplayer(1000)).build();
		
        ImageLoader.getInstance().displayImage(image_url, profile_picture, options, new ImageLoadingListener() {
        	@Override
        	public void onLoadingStarted(String arg0, View arg1) {
        	}
        	
        	@Override
        	public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
        	}
        	
        	@Override
        	public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
        		// The listener reads the profile_picture field when it fires, so the scale type
        		// lands on whichever view the field holds at that moment.
        		profile_picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	}
        	
        	@Override
        	public void onLoadingCancelled(String arg0, View arg1) {
        	}
        }
        );
	}
	
	@Override
	public int getCount() {
		// The whole profile is a single item.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// May be null before the profile is loaded.
		return user;
	}

	@Override
	public long getItemId(int position) {
		// Requires user to be non-null.
		return user.getId();
	}

    /**
     * Builds the full profile_content layout only when convertView is null (or forceReload
     * discards it) and user is set. In every other case, including a non-null convertView, it
     * returns a freshly inflated plain profile layout. position is not read. Each full build
     * stores new widget references in the fields and adds visitor and guestbook rows from the
     * current lists.
     */
    public View buildProfileView(int position, View convertView, boolean forceReload) {
    	View v = convertView;
    	if(forceReload)
    		v = null;
    	
    	if(v == null && this.user != null){
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.profile_content, null);
                
            ((TextView) v.findViewById(R.id.profile_label_profil)).setTypeface(roboto_thin);
            ((TextView) v.findViewById(R.id.profile_label_beschreibung)).setTypeface(roboto_thin);
            ((TextView) v.findViewById(R.id.profile_label_profilbesucher)).setTypeface(roboto_thin);
            ((TextView) v.findViewById(R.id.profile_label_gaestebuch)).setTypeface(roboto_thin);
            
            ((TextView) v.findViewById(R.id.profile_gender_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_age_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_registered_since_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_single_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_last_profile_edit_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_last_login_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_guestbook_entries_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_forum_entries_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_comment_entries_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_tu_points_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_self_description_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_hobbies_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_likes_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_dislikes_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_motto_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_for_my_buddies_label)).setTypeface(roboto_light);
            ((TextView) v.findViewById(R.id.profile_my_message_label)).setTypeface(roboto_light);
            
            // Each profile value has a read-only EditText for display and a separate edit control;
            // the profile edit toggle swaps their visibility.
            singleSpinner = (Spinner) v.findViewById(R.id.profile_single_value_edit);
            single_view = (EditText) v.findViewById(R.id.profile_single_value);
            
            genderSpinner = (Spinner) v.findViewById(R.id.profile_gender_value_edit);
            gender_view = (EditText)v.findViewById(R.id.profile_gender_value);
            
            ageButton = (Button) v.findViewById(R.id.profile_age_value_edit);
            age_view = (EditText)v.findViewById(R.id.profile_age_value);
            
            ImageButton editProfile = (ImageButton) v.findViewById(R.id.profile_label_profil_edit);
            ImageButton editBeschreibung = (ImageButton) v.findViewById(R.id.profile_label_beschreibung_edit);
            self_descr = (EditText) v.findViewById(R.id.profile_self_description_value);
            hobbies = (EditText) v.findViewById(R.id.profile_hobbies_value);
            likes = (EditText) v.findViewById(R.id.profile_likes_value);
            dislikes = (EditText) v.findViewById(R.id.profile_dislikes_value);
            motto = (EditText) v.findViewById(R.id.profile_motto_value);
            my_message = (EditText) v.findViewById(R.id.profile_my_message_value);
            for_my_buddies = (EditText) v.findViewById(R.id.profile_for_my_buddies_value);
            Button write_gb_btn = (Button) v.findViewById(R.id.profile_write_guestbook_entry_btn);
            Button more_gb = (Button) v.findViewById(R.id.profile_more_guestbook_btn);
            
            LinearLayout visits_list = (LinearLayout) v.findViewById(R.id.profile_visits);
            LinearLayout guestbook_list = (LinearLayout) v.findViewById(R.id.profile_guestbook_wrapper);
            
            // The user has been deleted
            if(this.user.deleted){
            	TextView status_view = (TextView) v.findViewById(R.id.profile_status);
            	status_view.setTypeface(roboto_light);
            	// A deleted profile shows only a fixed message in red in place of the status.
            	status_view.setTextColor(activity.getResources().getColor(R.color.red_main));
            	status_view.setText("Dieser User existiert nicht mehr.");
            	
            	editProfile.setVisibility(View.GONE);
                editBeschreibung.setVisibility(View.GONE);
                
                // Lists, edit buttons and guestbook buttons are removed with GONE, while value
                // fields use INVISIBLE so they keep their space in the layout.
                singleSpinner.setVisibility(View.GONE);
                single_view.setVisibility(View.INVISIBLE);
                
                genderSpinner.setVisibility(View.GONE);
                gender_view.setVisibility(View.INVISIBLE);
                ageButton.setVisibility(View.GONE);
                age_view.setVisibility(View.INVISIBLE);
                
                self_descr.setVisibility(View.INVISIBLE);
    			hobbies.setVisibility(View.INVISIBLE);
    			likes.setVisibility(View.INVISIBLE);
    			dislikes.setVisibility(View.INVISIBLE);
    			motto.setVisibility(View.INVISIBLE);
    			my_message.setVisibility(View.INVISIBLE);
    			for_my_buddies.setVisibility(View.INVISIBLE);
    			
    			visits_list.setVisibility(View.GONE);
    			guestbook_list.setVisibility(View.GONE);
    			
    			write_gb_btn.setVisibility(View.GONE);
    			more_gb.setVisibility(View.GONE);
            } else{
            
	            // Picture
	            profile_picture = (ImageView) v.findViewById(R.id.profile_picture);
	            // Full-size picture URL built from the shown user's id; the same URL is handed to
	            // ImageViewActivity when the picture is tapped.
	            final String image_url = "http://www.community.example/fotos/profil/" + this.user.getId() + ".jpg";
	            // No options object is passed here, so the loader's default display options apply,
	            // unlike the stub and fade used in reloadProfilePicture.
	            ImageLoader.getInstance().displayImage(image_url, profile_picture, new ImageLoadingListener() {
		            	@Override
		            	public void onLoadingStarted(String arg0, View arg1) {
		            	}
		            	
		            	@Override
		            	public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		            	}
		            	
		            	@Override
		            	public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
		            		profile_picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            	}
		            	
		            	@Override
		            	public void onLoadingCancelled(String arg0, View arg1) {
		            	}
		            }
	            );
	            
	            profile_picture.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImageViewActivity.class);
	                	intent.putExtra("de.priderio.app.image_url", image_url);
	                	context.startActivity(intent);
						
					}
				});
	            
	            cameraView = (ImageButton) v.findViewById(R.id.profile_camera);
	            cameraView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The camera app writes the full-size photo to this file because it is
						// passed as EXTRA_OUTPUT.
						File f = Utils.getFotoFile();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				        intent.putExtra(MediaStore.EXTRA_OUTPUT,
				                        Uri.fromFile(f));
				        // commit() writes synchronously, so the path is stored before the camera
				        // activity starts; the result for Constants.PHOTO_CODE is delivered to the
				        // activity, not to this adapter.
				        tudata.getPrefs().edit().putString("tu_last_photo", f.getAbsolutePath()).commit();
				        activity.startActivityForResult(intent, Constants.PHOTO_CODE);
					}
				});
                // The camera button is offered only on one's own profile.
                if(myself != null && this.user.getId() == myself.getId()){
                	cameraView.setVisibility(View.VISIBLE);
                } else{
                	cameraView.setVisibility(View.GONE);
                }
	            
	            // Status
	            final TextView status_view = (TextView) v.findViewById(R.id.profile_status);
	            status_view.setTypeface(roboto_light);
	            String status_text = "";
	            try{
		            // Reads at most one stored status entry without a listener; an empty list
		            // leaves the status text empty.
		            ArrayList<Status> status_list = database.getUserStatus(this.user, 0, 1, false, null);
		            if(!status_list.isEmpty())
		            	status_text = status_list.get(0).getStatus();
	            } catch(IndexOutOfBoundsException e){
	            	e.printStackTrace();
	            }
	            status_view.setText(status_text);
	            // Linkify.ALL turns web URLs, e-mail addresses, phone numbers and map addresses
	            // into links.
	            Linkify.addLinks(status_view, Linkify.ALL);
	            
	            final EditText status_textfield = (EditText) v.findViewById(R.id.profile_set_status_text);
	            status_textfield.setTypeface(roboto_light);
	            status_textfield.setText(status_text);
	            // Puts the cursor after the existing text.
	            status_textfield.setSelection(status_text.length());
	            status_textfield.requestFocus();
	            
	            final Button set_status = (Button) v.findViewById(R.id.profile_set_status_button);
	            set_status.setTypeface(roboto_light);
	            // Status editing is offered only on one's own profile; for other profiles
	            // set_status keeps its visibility from the layout and gets no click handler.
	            if(myself != null && this.user.getId() == myself.getId()){
	            	set_status.setVisibility(View.VISIBLE);
	            	set_status.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The field's visibility is the mode switch: a GONE field means
							// display mode, so one click opens the editor and the next copies the
							// text to the status label and sends it with a null callback.
							if(status_textfield.getVisibility() == View.GONE){
								status_textfield.setVisibility(View.VISIBLE);
								status_view.setVisibility(View.GONE);
								set_status.setText("OK");
							} else{
								status_view.setText(status_textfield.getText());
								status_textfield.setVisibility(View.GONE);
								status_view.setVisibility(View.VISIBLE);
								set_status.setText("Status setzen");
								
								database.getApi().setStatus(status_textfield.getText().toString(), null);
							}
						}
					});
	            }
	            
	            // Birthday Wrapper
	            LinearLayout birthday_wrapper = (LinearLayout) v.findViewById(R.id.profile_birthday_wrapper);
	            LinearLayout birthday_message_wrapper = (LinearLayout) v.findViewById(R.id.profile_birthday_message_wrapper);
	            Button birthday_send_message = (Button) v.findViewById(R.id.profile_send_birthday_message_button);
	            birthday_send_message.setTypeface(roboto_light);
	            // Opens a conversation with the shown user, passing its id in the bundle.
	            birthday_send_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("de.priderio.app.conversation.userid", user.getId());
						activity.switchFragment(ConversationFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
					}
				});
	            // Both birthday rows depend on the same flag.
	            if(this.user.isHas_birthday()){
	            	birthday_wrapper.setVisibility(View.VISIBLE);
	            	birthday_message_wrapper.setVisibility(View.VISIBLE);
	            } else{
	            	birthday_wrapper.setVisibility(View.GONE);
	            	birthday_message_wrapper.setVisibility(View.GONE);
	            }
	            
	            // Gender
	           
	            if(myself != null && myself.userid == user.userid){
		            v.findViewById(R.id.profile_label_profil_edit_word).setVisibility(View.VISIBLE);
		            editProfile.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// In edit mode a click saves: the spinners and date button hide, the
							// display fields return, and the choices are mapped to the values sent
							// to the API.
							if(isEditingProfile){
								isEditingProfile = false;								
								((ImageButton)v).setImageResource(R.drawable.ic_action_edit);
								
								genderSpinner.setVisibility(View.GONE);
								gender_view.setVisibility(View.VISIBLE);

								ageButton.setVisibility(View.GONE);
								age_view.setVisibility(View.VISIBLE);
	
								singleSpinner.setVisibility(View.GONE);
								single_view.setVisibility(View.VISIBLE);
								
								String s_gender = "";
								
								// Gender positions map as 0 to "m" and 1 to "w"; any other
								// position sends an empty string, e.g. position 2 sends "".
								int posGender = genderSpinner.getSelectedItemPosition();
								
								if(posGender == 0){
									s_gender = "m";
								} else if(posGender == 1){
									s_gender = "w";
								}
								
								// Empty unless setDateString ran since this adapter was created,
								// so saving without picking a date sends "".
								String s_age = adapter.getDateString();
								
								int pos = singleSpinner.getSelectedItemPosition();
								// Single positions map as 0 to "false" and 1 to "true"; any other
								// position sends the literal text "null".
								String s_single = "null";
								if(pos == 0){
									s_single = "false";
								} 
								else if(pos == 1){
									s_single = "true";
								} 
								
								database.getApi().sendUserUpdate(s_gender, s_age, s_single);
								// Refetches the profile with this adapter as listener so the
								// rebuilt view shows the stored values.
								database.getProfile(userid, true, adapter);
	
							} else{
								isEditingProfile = true;
								((ImageButton)v).setImageResource(R.drawable.ic_action_done);
								
								// Entering edit mode preselects the spinners from user, with index
								// 2 standing for no answer, e.g. any gender other than "m" or "w"
								// selects 2.
								int genderSelection = 2;
								if(user.getGender().equals("m"))
									genderSelection = 0;
								if(user.getGender().equals("w"))
									genderSelection = 1;
								
								genderSpinner.setSelection(genderSelection);
								genderSpinner.setVisibility(View.VISIBLE);
								gender_view.setVisibility(View.GONE);
								
								// age_view stays visible beside the button, so the age computed by
								// setDateString shows while editing.
								ageButton.setVisibility(View.VISIBLE);
								
								int singleSelection = 2;
								// isSingle gives 0 for no and 1 for yes; any other value maps to
								// index 2.
								if(user.isSingle() == 0)
									singleSelection = 0;
								if(user.isSingle() == 1)
									singleSelection = 1;
	
								singleSpinner.setSelection(singleSelection);
								singleSpinner.setVisibility(View.VISIBLE);
								single_view.setVisibility(View.GONE);
							}
						}
					});
	            } else{
	            	// Profiles of other users lose the profile edit button.
	            	editProfile.setVisibility(View.GONE);
	            }
	            
	            gender_view.setTypeface(roboto_light);
	            // Removing the background and disabling the field makes the EditText read like
	            // plain text until edit mode.
	            gender_view.setBackgroundDrawable(null);
	            gender_view.setEnabled(false);
	            String gender_text = res.getString(R.string.keine_angaben);
	            // Same mapping as in edit mode; the text falls back to the keine_angaben string
	            // when the gender is neither "m" nor "w".
	            int genderSelection = 2;
				if(this.user.getGender().equals("m")){
					gender_text = res.getString(R.string.gender_male);
					genderSelection= 0;
	            }
				
				if(this.user.getGender().equals("w")){
					gender_text = res.getString(R.string.gender_female);
					genderSelection = 1;
				}
				
				gender_view.setText(gender_text);
				
				// Entries come from gender_array; the code maps positions 0 and 1 to "m" and "w"
				// when saving.
				ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(activity, R.array.gender_array, android.R.layout.simple_spinner_item);
	            genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            genderSpinner.setAdapter(genderAdapter);
	            genderSpinner.setSelection(genderSelection);
	            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	            	
	            	@Override
	                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	            		// Keeps the display field in step with the spinner by showing the chosen
	            		// entry's label.
	            		gender_view.setText(adapterView.getItemAtPosition(position) +"");
	                }
	            	
	            	@Override
	                public void onNothingSelected(AdapterView<?> arg0) {
	                }
	            });
	            
	            age_view.setTypeface(roboto_light);
	            age_view.setBackgroundDrawable(null);
	            age_view.setEnabled(false);
	            
	            // -1 marks a missing age and shows the keine_angaben string.
	            if(this.user.getAge() != -1){
					age_view.setText(this.user.getAge() +"");
	            }
				else{
					age_view.setText(res.getString(R.string.keine_angaben));
				}
				
				ageButton.setTypeface(roboto_light);
				ageButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The picker gets this adapter; setDateString below records the chosen
						// date and updates age_view.
						DialogFragment newFragment = new DatePickerFragment(adapter);
						newFragment.show(activity.getSupportFragmentManager(), "datePicker");
					}
				});
				
				// Single
	           
				single_view.setTypeface(roboto_light);
				single_view.setBackgroundDrawable(null);
				single_view.setEnabled(false);
				
				// Same index scheme as the gender spinner; the yes and no texts are literals here,
				// while the missing-value text is the keine_angaben string.
				int singleSelection = 2;
	            String single_text = res.getString(R.string.keine_angaben);
				if(this.user.isSingle() == 0){
					single_text = "Nein";
					singleSelection = 0;
	            }
				
				if(this.user.isSingle() == 1){
					single_text = "Ja";
					singleSelection = 1;
				}
				
				single_view.setText(single_text);
				
				ArrayAdapter<CharSequence> singleAdapter = ArrayAdapter.createFromResource(activity, R.array.single_array, android.R.layout.simple_spinner_item);
				singleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				singleSpinner.setAdapter(singleAdapter);
				singleSpinner.setSelection(singleSelection);
				singleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	            	
	            	@Override
	                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	            		// Shows the chosen entry's label in the display field.
	            		single_view.setText(adapterView.getItemAtPosition(position) +"");
	                }
	            	
	            	@Override
	                public void onNothingSelected(AdapterView<?> arg0) {
	                }
	            });
	            
	            // Registered since
	            TextView registered_view = (TextView) v.findViewById(R.id.profile_registered_since_value);
	            registered_view.setTypeface(roboto_light);
	            // Registration, last edit and last login times are all formatted by
	            // Utils.formatTime.
	            registered_view.setText(Utils.formatTime(this.user.getRegistered_since()));
	            
	            // Last profile Edit
	            TextView last_profileedit_view = (TextView) v.findViewById(R.id.profile_last_profile_edit_value);
	            last_profileedit_view.setTypeface(roboto_light);
	            last_profileedit_view.setText(Utils.formatTime(this.user.getLast_profile_edit()));
	            
	            // Last login
	            TextView last_login_view = (TextView) v.findViewById(R.id.profile_last_login_value);
	            last_login_view.setTypeface(roboto_light);
	            last_login_view.setText(Utils.formatTime(this.user.getLast_login()));
	            
	            // Guestbook entries
	            TextView gb_entries_view = (TextView) v.findViewById(R.id.profile_guestbook_entries_value);
	            gb_entries_view.setTypeface(roboto_light);
	            String gb_val = "";
	            // Negative counts show as empty text, e.g. -1 gives ""; the three counters below
	            // follow the same rule.
	            if(this.user.getGuestbook_entries() >= 0)
	            	gb_val = this.user.getGuestbook_entries() + "";
	            gb_entries_view.setText(gb_val);
	            
	            // Forum entries
	            TextView forum_entries_view = (TextView) v.findViewById(R.id.profile_forum_entries_value);
	            forum_entries_view.setTypeface(roboto_light);
	            String forum_val = "";
	            if(this.user.getForum_entries() >= 0)
	            	forum_val = this.user.getForum_entries() + "";
	            forum_entries_view.setText(forum_val);
	            
	            // Comment entries
	            TextView comment_entries = (TextView) v.findViewById(R.id.profile_comment_value);
	            comment_entries.setTypeface(roboto_light);
	            String comment_val = "";
	            if(this.user.getComment_entries() >= 0)
	            	comment_val = this.user.getComment_entries() + "";
	            comment_entries.setText(comment_val);
	            
	            // TU points
	            TextView tu_points_view = (TextView) v.findViewById(R.id.profile_tu_points_value);
	            tu_points_view.setTypeface(roboto_light);
	            String tu_val = "";
	            if(this.user.getTu_points() >= 0)
	            	tu_val = this.user.getTu_points() + "";
	            tu_points_view.setText(tu_val);
	            
	            // Self description
	            if(myself != null && myself.userid == user.userid){
		            v.findViewById(R.id.profile_label_beschreibung_edit_word).setVisibility(View.VISIBLE);
		            editBeschreibung.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Leaving edit mode disables each field and removes its background,
							// then sends all seven texts in one call, empty fields included.
							if(isEditingBeschreibung){
								isEditingBeschreibung = false;
								
								((ImageButton)v).setImageResource(R.drawable.ic_action_edit);
								
								self_descr.setEnabled(false);
								self_descr.setBackgroundDrawable(null);
								
								hobbies.setEnabled(false);
								hobbies.setBackgroundDrawable(null);
								
								likes.setEnabled(false);
								likes.setBackgroundDrawable(null);
								
								dislikes.setEnabled(false);
								dislikes.setBackgroundDrawable(null);
								
								motto.setEnabled(false);
								motto.setBackgroundDrawable(null);
								
								my_message.setEnabled(false);
								my_message.setBackgroundDrawable(null);
								
								for_my_buddies.setEnabled(false);
								for_my_buddies.setBackgroundDrawable(null);

								String s_self = self_descr.getText().toString();
								String s_hobbies = hobbies.getText().toString();
								String s_likes = likes.getText().toString();
								String s_dislikes = dislikes.getText().toString();
								String s_motto = motto.getText().toString();
								String s_my_message = my_message.getText().toString();
								String s_for_my_buddies = for_my_buddies.getText().toString();
								
								database.getApi().sendProfileUpdate(s_self, s_hobbies, s_likes, s_dislikes, s_motto, s_my_message, s_for_my_buddies);
							} else{
								// Entering edit mode restores the system edit box background on
								// every field and focuses the self-description field.
								isEditingBeschreibung = true;
								
								((ImageButton)v).setImageResource(R.drawable.ic_action_done);
								
								self_descr.setEnabled(true);
								self_descr.setBackgroundResource(android.R.drawable.editbox_background_normal);
								self_descr.requestFocus();
								
								hobbies.setEnabled(true);
								hobbies.setBackgroundResource(android.R.drawable.editbox_background_normal);
								
								likes.setEnabled(true);
								likes.setBackgroundResource(android.R.drawable.editbox_background_normal);
								
								dislikes.setEnabled(true);
								dislikes.setBackgroundResource(android.R.drawable.editbox_background_normal);
								
								motto.setEnabled(true);
								motto.setBackgroundResource(android.R.drawable.editbox_background_normal);
								
								my_message.setEnabled(true);
								my_message.setBackgroundResource(android.R.drawable.editbox_background_normal);
								
								for_my_buddies.setEnabled(true);
								for_my_buddies.setBackgroundResource(android.R.drawable.editbox_background_normal);
							}						
						}
					});
	            } 
	            
	            else{
	            	editBeschreibung.setVisibility(View.GONE);
	            }
	            
	            // Every build starts these fields read-only and without a background.
	            self_descr.setTypeface(roboto_light);
	            self_descr.setText(this.user.getSelf_descr());
	            self_descr.setBackgroundDrawable(null);
	            self_descr.setEnabled(false);
	            
	            hobbies.setTypeface(roboto_light);
	            hobbies.setText(this.user.getHobbies());
	            hobbies.setBackgroundDrawable(null);
	            hobbies.setEnabled(false);
	            
	            likes.setTypeface(roboto_light);
	            likes.setText(this.user.getLikes());
	            likes.setBackgroundDrawable(null);
	            likes.setEnabled(false);
	            
	            dislikes.setTypeface(roboto_light);
	            dislikes.setText(this.user.getDislikes());
	            dislikes.setBackgroundDrawable(null);
	            dislikes.setEnabled(false);
	            
	            motto.setTypeface(roboto_light);
	            motto.setText(this.user.getMotto());
	            motto.setBackgroundDrawable(null);
	            motto.setEnabled(false);
	            
	            my_message.setTypeface(roboto_light);
	            my_message.setText(this.user.getMy_message());
	            my_message.setBackgroundDrawable(null);
	            my_message.setEnabled(false);
	            
	            for_my_buddies.setTypeface(roboto_light);
	            for_my_buddies.setText(this.user.getFor_my_buddies());
	            for_my_buddies.setBackgroundDrawable(null);
	            for_my_buddies.setEnabled(false);
	            
	            // Last profile visitors
	            if(!visits.isEmpty()){
	            	// The loop variable user shadows the field, so everything inside this loop
	            	// refers to the visitor, not the shown profile.
	            	for(final User user : visits){
	            		LinearLayout visit_view = (LinearLayout)vi.inflate(R.layout.visits_item, null);
	            		
	            		TextView visit_username = (TextView) visit_view.findViewById(R.id.profile_visits_username);
	            		visit_username.setTypeface(roboto_light);
	            		visit_username.setText(user.getUsername());
	            		
	            		ImageView visit_profile_picture = (ImageView) visit_view.findViewById(R.id.profile_visits_picture);
	                    // Visitor thumbnails use the medium-size picture path, unlike the
	                    // full-size main picture.
	                    final String visit_image_url = "http://www.community.example/fotos/profil/medium/" + user.getId() + ".jpg";
	                    ImageLoader.getInstance().displayImage(visit_image_url, visit_profile_picture);
	            		
	            		TextView visit_time = (TextView) visit_view.findViewById(R.id.profile_visits_date);
	            		visit_time.setTypeface(roboto_light);
	            		visit_time.setText(Utils.formatTimestamp(user.profile_visit_timestamp));
	            		
	            		TextView visit_gender = (TextView) visit_view.findViewById(R.id.profile_visits_gender);
	                	visit_gender.setTypeface(roboto_light);
	        			if(user.gender.equals("m")){
	        				visit_gender.setText(res.getString(R.string.user_male_symbol));
	        			} else if(user.gender.equals("w")){
	        				visit_gender.setText(res.getString(R.string.user_female_symbol));
	        			} else{
	        				// An unknown gender removes the symbol with GONE, while an unknown age
	        				// below uses INVISIBLE and keeps its space.
	        				visit_gender.setVisibility(View.GONE);
	        			}
	        			
	        			TextView visit_age = (TextView) visit_view.findViewById(R.id.profile_visits_age);
	        			visit_age.setTypeface(roboto_light);
	        			if(user.getAge() > -1)
	        				visit_age.setText(user.getAge() + "");
	        			else
	        				visit_age.setVisibility(View.INVISIBLE);
	        			
	        			TextView visit_tumember = (TextView) visit_view.findViewById(R.id.profile_visits_tumember);
	        			visit_tumember.setTypeface(roboto_light);
	        			if(user.teammember){
	        				visit_tumember.setVisibility(View.VISIBLE);
	        			} else{
	        				visit_tumember.setVisibility(View.GONE);
	        			}
	        			
	        			// Copied into final locals for the click listener; this userid shadows the
	        			// field.
	        			final int userid = user.getId();
	        			final String username = user.getUsername();
	        			
	        			RelativeLayout rl = (RelativeLayout)visit_view.findViewById(R.id.profile_visits_item);
	        			rl.setOnClickListener(new View.OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					Bundle bundle = new Bundle();
	        					bundle.putInt("de.priderio.app.profile.userid", userid);
	        					bundle.putString("de.priderio.app.profile.username", username);
	        					// Opens the visitor's profile in a new ProfileFragment, passing id
	        					// and username.
	        					activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	        				}
	        			});
	        			
	        			// Rows are appended to the visits_list of the layout inflated in this
	        			// build, so earlier rows do not carry over between rebuilds.
	        			visits_list.addView(visit_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            	}
	            }
	            
	            write_gb_btn.setTypeface(roboto_light);
	            // Writing a guestbook entry is offered only when the shown profile is not one's
	            // own or myself is unknown.
	            if(myself != null && this.user.getId() == myself.getId()){
	            	write_gb_btn.setVisibility(View.GONE);
	            } else
	            	write_gb_btn.setVisibility(View.VISIBLE);
	            	
	            write_gb_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Inside this listener user is the field again; if an empty "user" result
						// cleared it, the cached profile is read without a listener.
						if(user == null)
							user = database.getProfile(userid, false, null);
						Bundle bundle = new Bundle();
						bundle.putInt("de.priderio.app.profile.userid", user.getId());
						activity.switchFragment(WriteGuestbookFragment.class.getName(), bundle, Constants.FRAGMENT, true);
					}
				});
	            
	            // Guestbook
	            if(!guestbooks.isEmpty()){
	            	// At most ten entries are rendered; the count stops the loop when it reaches
	            	// the eleventh entry.
	            	int count = 0;
	            	for(Guestbook gb : guestbooks){
	            		if(count == 10)
	            			break;
	            		LinearLayout gb_view = (LinearLayout)vi.inflate(R.layout.single_guestbook, null);
	            		// Captured as a final local so the click listener can open the writer's
	            		// profile.
	            		final int writerUserid = gb.writer.userid;
	            		RelativeLayout userWrapper = (RelativeLayout)gb_view.findViewById(R.id.guestbook_entry_upper);
	            		userWrapper.setOnClickListener(new View.OnClickListener() {
	            			@Override
	            			public void onClick(View v) {
	        					Bundle bundle = new Bundle();
	        					bundle.putInt("de.priderio.app.profile.userid", writerUserid);
	        					activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	            			}
	            		});
	            		
	            		ImageView gb_picture = (ImageView) gb_view.findViewById(R.id.profile_guestbook_picture);
		                final String gb_image_url = "http://www.community.example/fotos/profil/" + gb.writer.userid + ".jpg";
		                ImageLoader.getInstance().displayImage(gb_image_url, gb_picture);
	            		
		                TextView gb_username = (TextView) gb_view.findViewById(R.id.profile_guestbook_username);
	            		gb_username.setTypeface(roboto_light);
	            		gb_username.setText(gb.writer.username);
	            		
	            		TextView gb_gender = (TextView) gb_view.findViewById(R.id.profile_guestbook_gender);
	            		gb_gender.setTypeface(roboto_light);
	            		if(gb.writer.gender.equals("m")){
	            			gb_gender.setText(res.getString(R.string.user_male_symbol));
	            		} else if(gb.writer.gender.equals("w")){
	            			gb_gender.setText(res.getString(R.string.user_female_symbol));
	            		} else{
	            			gb_gender.setVisibility(View.GONE);
	            		}
	            		
	            		TextView gb_age = (TextView) gb_view.findViewById(R.id.profile_guestbook_age);
	            		gb_age.setTypeface(roboto_light);
	            		if(gb.writer.age == -1)
	            			gb_age.setVisibility(View.GONE);
	            		else
	            			gb_age.setText(gb.writer.age + "");
	            		
	            		TextView gb_tumember = (TextView) gb_view.findViewById(R.id.profile_guestbook_tumember);
	            		gb_tumember.setTypeface(roboto_light);
	            		if(gb.writer.teammember){
	            			gb_tumember.setVisibility(View.VISIBLE);
	            		} else{
	            			gb_tumember.setVisibility(View.GONE);
	            		}
	            		
	            		TextView gb_date = (TextView) gb_view.findViewById(R.id.profile_guestbook_date);
	            		gb_date.setTypeface(roboto_light);
	            		// The formatted send time is followed by a fixed suffix.
	            		gb_date.setText(Utils.formatTimestamp(gb.senttime) + " Uhr");
	            		
	            		TextView gb_entry = (TextView) gb_view.findViewById(R.id.profile_guestbook_entry);
	            		gb_entry.setTypeface(roboto_light);
	        			// Smileys are rendered only when the messageSmileys preference is on,
	        			// which defaults to false.
	        			if(tudata.getPrefs().getBoolean("messageSmileys", false)){
	        				gb_entry.setText(Smilies.getSmiledText(context, gb.entry));
	        			} else{
	        				gb_entry.setText(gb.entry);
	        			}
	        			Linkify.addLinks(gb_entry, Linkify.ALL);
	            		
	            		guestbook_list.addView(gb_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        			
	            		
	        			// Looked up by the same id as userWrapper, so this is the same view;
	        			// setOnClickListener keeps one listener, so this one, which also passes
	        			// the username, replaces the one set above.
	        			RelativeLayout writer_wrapper = (RelativeLayout) gb_view.findViewById(R.id.guestbook_entry_upper);
	        			final String username = gb.writer.username;
	        			final int userid = gb.writer.userid;
	        			writer_wrapper.setOnClickListener(new View.OnClickListener() {
	        				@Override
	        				public void onClick(View v) {
	        					Bundle bundle = new Bundle();
	        					bundle.putInt("de.priderio.app.profile.userid", userid);
	        					bundle.putString("de.priderio.app.profile.username", username);
	        					activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
	        				}
	        			});
	        			
	            		count++;
	            	}
	            } else{
	            	// An empty guestbook list shows the placeholder text.
	            	TextView no_guestbooks = (TextView) v.findViewById(R.id.profile_no_guestbooks);
	            	no_guestbooks.setVisibility(View.VISIBLE);
	            }
	            
	            more_gb.setTypeface(roboto_light);
	            // Example: eleven stored entries render ten and show the button; exactly ten hide
	            // it.
	            if(guestbooks.size() > 10)
	            	more_gb.setVisibility(View.VISIBLE);
	            else
	            	more_gb.setVisibility(View.GONE);
	            more_gb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putInt("de.priderio.app.profile.userid", user.getId());
						activity.switchFragment(AllGuestbooksFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
					}
				});
            }
    	} else{
    		// Reached when user is null or a convertView was passed without a forced reload.
    		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.profile, null);
    	}
    	
        return v;
    }
    
    /**
     * Read by the profile save handler in buildProfileView.
     */
    public String getDateString() {
    	return dateString;
    }
    
    /**
     * Records a picked birth date and, if a full build has created age_view, shows the resulting
     * age. month is zero-based as in Calendar, so it is stored plus one. The age is the year
     * difference, reduced by one when this year's birthday has not come yet.
     */
    public void setDateString(int year, int month, int day) {
    	dateString = year + "-" + (month + 1) + "-" + day;
    	
    	if(age_view != null){
			// Example: picked month index 5 while the current month index is 3 gives month_diff
			// -2, so alter drops by one; in the same month, a picked day 20 against today's 10
			// gives day_diff -10 and also drops it.
			int alter = Calendar.getInstance().get(Calendar.YEAR) - year;
			int month_diff = Calendar.getInstance().get(Calendar.MONTH) - month;
			int day_diff = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - day;
			
			if(month_diff < 0)
				alter--;
			else if(month_diff == 0 && day_diff < 0)
					alter--;
			// A date later in the current year yields -1 and is shown as 0.
			if(alter < 0)
				alter = 0;
			
			age_view.setText(alter + "");
    	}
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Not used for display; the profile view comes from buildProfileView.
		return null;
	}

	@Override
	public void onNetworkFailed() {
		// Only stops the progress indicator; the stored data and view are left as they are.
		if(activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(false);
	}


}
