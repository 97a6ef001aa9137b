/*
 * Composes a private message to another user, optionally prefilled from share arguments. The
 * recipient field autocompletes from the usernames stored in the local database. On send, with a
 * network, the typed name is trimmed, lowercased and looked up locally. A local hit sends at once.
 * A miss shows a progress dialog and asks the server via searchUser, and the answer arrives in
 * onSearchResult, which looks for an exact name match. The smiley keyboard works as a toggle on
 * the wrapper layout, with keyboardOpen tracking whether its view is attached, and it is created
 * in onActivityCreated once message_text exists.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.SmileyKeyboard;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.User;

import java.util.ArrayList;

public class WriteMessageFragment extends SherlockFragment {

	private EditText message_text;
	private TextView topic_text;
	private TextView to_user;
	private APICaller api;
	private DBHelper database;
	private User recipient;
	private TUData tudata;
	private Context context;
	private Resources res;
	private Typeface roboto_light;
	private Button send_button;
	private ImageButton smiley_button;
	/**
	 * Points to this fragment so the anonymous listeners, where this is the listener, can pass it
	 * to searchUser as the target for the result.
	 */
	private WriteMessageFragment fragment = this;
	/**
	 * Set only when a server search starts and dismissed in onSearchResult.
	 */
	private ProgressDialog dialog;
	private SmileyKeyboard keyboard;
	private boolean keyboardOpen;
	private MainContainerActivity activity;
	private ScrollView view;
	private LinearLayout wrapper;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.activity = (MainContainerActivity) getSherlockActivity();
		
		this.context = getSherlockActivity();
		this.tudata = (TUData) getSherlockActivity().getApplicationContext();
		this.tudata.setActiveActivity(getSherlockActivity());
		this.database = tudata.getDatabase(getSherlockActivity());
		this.api = database.getApi();
		this.res = getResources();
		
		setHasOptionsMenu(true);
		this.roboto_light = Utils.getRobotoLight(getSherlockActivity());
	
		//Keyboard closed
	    this.keyboardOpen = false;
	}
	
	@Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		this.view = (ScrollView) inflater.inflate(R.layout.write_message, container, false);
		
        wrapper = (LinearLayout) view.findViewById(R.id.messenger_compose_wrapper);
        
        //AutoCompleteTextView named "to_user" with completion of all users in db
        final AutoCompleteTextView acView = (AutoCompleteTextView) view.findViewById(R.id.messenger_touser);
        // A threshold of 1 shows suggestions after the first typed character.
        acView.setThreshold(1);
        // The suggestion list is read from the database once per view creation; users added later
        // appear only when the view is rebuilt.
        ArrayAdapter<String> ac_adapter = new ArrayAdapter<String>(context, R.layout.autocomplete_user_list, database.getAllUsernames());
        acView.setAdapter(ac_adapter);

		TextView to = (TextView) view.findViewById(R.id.messenger_touser_label);
		to.setTypeface(roboto_light);
		
		TextView subject = (TextView) view.findViewById(R.id.messenger_subject_label);
		subject.setTypeface(roboto_light);
		
		TextView message = (TextView) view.findViewById(R.id.messenger_message_label);
		message.setTypeface(roboto_light);
		
		this.send_button = (Button) view.findViewById(R.id.messenger_sendbutton);
		send_button.setTypeface(roboto_light);
		
		// Same id as acView, so to_user is the autocomplete field itself seen as a TextView.
		to_user = (TextView) view.findViewById(R.id.messenger_touser);
        to_user.setTypeface(roboto_light);
        
		topic_text = (TextView) view.findViewById(R.id.messenger_topic);
		this.topic_text.setTypeface(roboto_light);
		
		this.message_text = (EditText) view.findViewById(R.id.messenger_message);
		this.message_text.setTypeface(roboto_light);
		
		message_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus changes and taps on the message field remove the smiley keyboard view so
				// the two keyboards are not shown together.
				wrapper.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
		
		message_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wrapper.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
        
		send_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(Utils.isNetworkAvailable(context)) {
		
					// The name is normalised before lookup, e.g. " Alice " becomes "alice";
					// onSearchResult repeats the same normalisation so both paths compare the same
					// string.
					String recipient_username = to_user.getText().toString().trim().toLowerCase();
					recipient = database.getUserByUsername(recipient_username);
					
					if (recipient != null) {
						Log.d("TUAPP", "Recipient: " + recipient.getId());
						// Only the message body must be non-empty; an empty topic is sent as "".
						if (message_text.getText().length() > 0) {
							api.sendMessage(recipient.getId(), topic_text.getText().toString(), message_text.getText().toString());
							Utils.showToast(context, context.getResources().getString(R.string.toaster_message_sent));
							// After sending, the screen pops the back stack if it has entries.
							// Otherwise, when it was opened through a share, it finishes the
							// activity. With neither, it stays open with the text still filled in.
							int backstack_count = getFragmentManager().getBackStackEntryCount();
			            	
							if (backstack_count > 0) {
								getFragmentManager().popBackStack();
							}else if(getArguments() != null && getArguments().getBoolean("de.priderio.app.message.share", false)) {
								activity.finish();
							}
						}else {
							Utils.showToast(context, context.getResources().getString(R.string.toaster_message_text_needed));
						}
					}else {
						// Unknown locally, so the send is deferred: an indeterminate dialog blocks
						// input while the server is searched with this fragment as callback and
						// null as the last argument.
						dialog = ProgressDialog.show(context, "", "Wird gesendet...", true);
						database.getApi().searchUser(fragment, recipient_username, null);
					}
				}else {
					// Without a network nothing is looked up or sent; only the toast is shown.
					Toast.makeText(context, res.getString(R.string.network_no_connection) + " Nachricht wurde nicht gesendet.", Toast.LENGTH_SHORT).show();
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
					wrapper.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				}else {
					keyboard.redraw();
					wrapper.addView(keyboard.virtualKeyboardView);
					keyboardOpen = true;
				}
			}
		});
		
		
		//If the arguments exist, we get them to set the layout
		if(getArguments() != null) {
			// For a share, the message body is prefilled from the arguments, defaulting to an
			// empty string.
			boolean share = getArguments().getBoolean("de.priderio.app.message.share", false);
			if(share) {
				this.message_text.setText(getArguments().getString("de.priderio.app.message.text", ""));
			}
		}

		return this.view;
   }
	
	/**
	 * Handles the server search: the first user whose lowercased name equals the typed name gets
	 * the message. Example with results [bob, alice] and typed "alice": bob does not match and is
	 * not last, so it is skipped, then alice matches and the message is sent. With [bob] only, bob
	 * is last, so "not found" is shown. An empty list shows "not found" from the size check and
	 * the loop does nothing.
	 */
	public void onSearchResult(ArrayList<User> users_found) {
		//If we get a result, dismiss the dialog
		dialog.dismiss();
		
		String recipient_username = this.to_user.getText().toString().trim().toLowerCase();

		if(users_found.size() == 0) {
			Utils.showToast(context, context.getResources().getString(R.string.toaster_message_user_not_found));
		}
		
		Log.d("TUAPP", "Users found:" + users_found.size());
		for(User user : users_found) {
			if(!user.getUsername().toLowerCase().equals(recipient_username)) {
				// not found only when the last one found does not match either
				if(users_found.indexOf(user) == users_found.size() - 1)
					Utils.showToast(context, context.getResources().getString(R.string.toaster_message_user_not_found));
				continue;
			}else {					
				// Even on a match, an empty body is refused with a toast rather than sent; no
				// second lookup happens for it.
				if (message_text.getText().length() > 0) {
					api.sendMessage(user.getId(), topic_text.getText().toString(), message_text.getText().toString());
					Utils.showToast(context, context.getResources().getString(R.string.toaster_message_sent));
					getFragmentManager().popBackStack();
				}else {
					Utils.showToast(context, context.getResources().getString(R.string.toaster_message_text_needed));
				}
				
				// The fields are cleared after any match, whether or not the message went out, and
				// the loop stops at that first match.
				this.topic_text.setText("");
				this.message_text.setText("");
				break;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// on-screen keyboard
		if (message_text != null) {
			// Binds the smiley keyboard to the message field; without that field the smiley button
			// is disabled.
			keyboard = new SmileyKeyboard(activity, message_text);
		}else{
			smiley_button.setEnabled(false);
		}

		// Shows the home icon as an up arrow and sets the screen title; the press itself is
		// handled in onOptionsItemSelected.
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle("Nachricht schreiben");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// A configuration change detaches the keyboard and resets keyboardOpen; the null checks
		// cover a call before the view or the keyboard exists.
		if(wrapper != null && keyboard != null) {
			wrapper.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}
	
	/**
	 * Left empty, so this fragment adds no menu items even though setHasOptionsMenu is on.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch (item.getItemId()) {
    			// Home goes to the activity's toggle and counts as handled; other items fall
    			// through to the superclass.
    			case android.R.id.home:
    				activity.toggle();
    				return true;
    		default:
    				return super.onOptionsItemSelected(item);
    	}
    }
}
