/*
 * Lets the user write a guestbook entry for the profile whose id arrives in the fragment
 * arguments. onCreate collects the shared application objects: the database, its API caller and
 * the typeface. onCreateView inflates the form and wires the three insert links to dialogs that
 * write into the entry field, the send button to the API, and the smiley button to a toggle.
 * onActivityCreated then builds the SmileyKeyboard bound to the entry field, which the listeners
 * need before they run. keyboardOpen records whether the smiley keyboard view is currently a child
 * of innerView, and every listener that adds or removes that view updates it.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.ImageHandler;
import de.priderio.app.R;
import de.priderio.app.SmileyKeyboard;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;

public class WriteGuestbookFragment extends SherlockFragment {
	
	private Context context;
	private MainContainerActivity activity;
	private Resources res;
	private Typeface roboto_light;
	private DBHelper database;
	private APICaller api;
	private TUData tudata;
	private EditText entry;
	/**
	 * Target profile id from the arguments; it falls back to 0 when the key is absent.
	 */
	private int userid;
	private boolean keyboardOpen;
	private SmileyKeyboard keyboard;
	private ImageHandler imageHandler;
	/**
	 * Kind codes passed to GuestbookDialogFragment.newInstance, one per insert link, together with
	 * the dialog title and the entry field.
	 */
	private final int DIALOG_IMG_INSERT = 9000;
	private final int DIALOG_YT_INSERT = 9001;
	private final int DIALOG_BOLD_INSERT = 9002;
	private ImageButton smiley_button;
	private LinearLayout innerView;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.context = getSherlockActivity();
        this.activity = (MainContainerActivity) getSherlockActivity();
        // The cast only succeeds because the application object is a TUData; the database and API
        // caller are then taken from it.
        this.tudata = (TUData) getSherlockActivity().getApplicationContext();
		this.tudata.setActiveActivity(getSherlockActivity());
		this.database = tudata.getDatabase(getSherlockActivity());
		this.api = database.getApi();
		this.res = getResources();
		this.roboto_light = Utils.getRobotoLight(context);
		this.userid = getArguments().getInt("de.priderio.app.profile.userid", 0);
		
		setHasOptionsMenu(true);
		
		//Keyboard closed
	    this.keyboardOpen = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view;
		view = inflater.inflate(R.layout.write_guestbook, container, false);
		
        innerView = (LinearLayout) view.findViewById(R.id.innerView);
 
		TextView header = (TextView) view.findViewById(R.id.profile_guestbook_header);
		header.setTypeface(roboto_light);
		
		TextView help = (TextView) view.findViewById(R.id.profile_guestbook_help);
		help.setTypeface(roboto_light);
      
		this.entry = (EditText) view.findViewById(R.id.profile_guestbook_textarea);
		this.entry.setTypeface(roboto_light);
     
		// Taking focus or tapping the text field detaches the smiley keyboard view so it does not
		// sit beside the system keyboard; keyboard is only assigned in onActivityCreated, after
		// this method has returned.
		entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
		
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
      
		TextView link_to_pic = (TextView) view.findViewById(R.id.profile_guestbook_link_pic);
		link_to_pic.setTypeface(roboto_light);
		link_to_pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three links show their dialog under the same tag "dialog" and hand over
				// entry so the dialog can insert its markup into the text.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				GuestbookDialogFragment dialog = GuestbookDialogFragment.newInstance(DIALOG_IMG_INSERT, "Adresse zum Bild einfügen", entry);
				dialog.show(ft, "dialog");
			}
		});
		
		TextView link_to_yt = (TextView) view.findViewById(R.id.profile_guestbook_link_yt);
		link_to_yt.setTypeface(roboto_light);
		link_to_yt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				GuestbookDialogFragment dialog = GuestbookDialogFragment.newInstance(DIALOG_YT_INSERT, "YouTube Link einfügen", entry);
				dialog.show(ft, "dialog");
			}
		});
		
		TextView bold_tags = (TextView) view.findViewById(R.id.profile_guestbook_link_bold);
		bold_tags.setTypeface(roboto_light);
		bold_tags.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				GuestbookDialogFragment dialog = GuestbookDialogFragment.newInstance(DIALOG_BOLD_INSERT, "Fetter Text einfügen", entry);
				dialog.show(ft, "dialog");
			}
		});

      
		Button send = (Button) view.findViewById(R.id.profile_guestbook_send_btn);
		send.setTypeface(roboto_light);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a zero-length text is refused; whitespace is not trimmed, so an entry of
				// two spaces has length 2 and is still sent.
				String gb_entry = entry.getText().toString();
				
				if(gb_entry.length() > 0) {
					// Sending is handed to the API caller; the success toast and the pop back to
					// the previous screen follow without waiting for a result.
					api.sendGuestbook(userid, gb_entry);
					Toast.makeText(context, res.getString(R.string.profile_guestbook_success), Toast.LENGTH_SHORT).show();
			
					WriteGuestbookFragment.this.getFragmentManager().popBackStack();
				}else {
					Toast.makeText(context, res.getString(R.string.profile_guestbook_no_empty), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});
		
		// on-screen keyboard
		this.smiley_button = (ImageButton) view.findViewById(R.id.smiley_keyboard);

		smiley_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// hide default keyboard
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// load customized keyboard	
				if(keyboardOpen) {
					innerView.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				}else {
					// The keyboard is redrawn on each open, before its view is appended at the end
					// of innerView.
					keyboard.redraw();
					innerView.addView(keyboard.virtualKeyboardView);
					keyboardOpen = true;
				}
			}
		});
		 
		return view;

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// on-screen keyboard
		if (entry != null) {
			keyboard = new SmileyKeyboard(activity, entry);
		}else{
			smiley_button.setEnabled(false);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// A configuration change detaches the keyboard and resets the flag; the null checks cover
		// a call before the view or the keyboard exists.
		if(innerView != null && keyboard != null) {
			innerView.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}
	
	@Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		
   		switch (item.getItemId()) {

   			// The home button is passed to the activity's toggle and the event is reported as
   			// handled.
   			case android.R.id.home:
   				activity.toggle();
   				return true;
   		default:
   				return super.onOptionsItemSelected(item);
   		}
   	}
}
