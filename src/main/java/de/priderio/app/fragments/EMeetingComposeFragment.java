/*
 * Screen for writing an eMeeting post. It prefills age and gender from the stored own user, checks
 * the form on submit, sends the post through the API and then leaves by popping the back stack. A
 * SmileyKeyboard bound to the text field can be toggled into innerView. keyboardOpen records
 * whether that keyboard's view is attached, and every path that removes the view also clears the
 * flag. The keyboard is built in onActivityCreated, after onCreateView has found the text field,
 * so the listeners wired in onCreateView rely on that order of callbacks.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class EMeetingComposeFragment extends SherlockFragment {

	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private Context context;
	private Resources res;
	private APICaller api;
	private Typeface roboto_light;
	private EditText ageView;
	private RadioGroup genderGroupView;
	private EditText text;
	private LinearLayout innerView;
	/**
	 * True only while the smiley keyboard view is attached to innerView; it decides whether the
	 * smiley button adds or removes that view.
	 */
	private boolean keyboardOpen;
	/**
	 * Created in onActivityCreated, and only when the text field was found; otherwise it stays
	 * null and the smiley button is disabled.
	 */
	private SmileyKeyboard keyboard;
	private int useridOfPoster;
	/**
	 * Own profile loaded once in onCreate and read only for prefilling; it may be null, so every
	 * use checks it first.
	 */
	private User myself;
	private ImageButton smiley_button;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());

		database = tudata.getDatabase(getSherlockActivity());

		roboto_light = Utils.getRobotoLight(context);
		
		api = database.getApi();
		res = getResources();

		setHasOptionsMenu(true);
		
		myself = database.getMyself(false, null);
		
		// The fragment starts with the keyboard closed, because its view is only added by a press
		// on the smiley button.
		keyboardOpen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(R.layout.emeeting_compose, container, false);
		
		innerView = (LinearLayout) view.findViewById(R.id.innerView);

		TextView headerView = (TextView) view.findViewById(R.id.emeeting_compose_header);
		headerView.setTypeface(roboto_light);
		
		ageView = (EditText) view.findViewById(R.id.emeeting_compose_age);
		ageView.setTypeface(roboto_light);
		// An age of 0 or less counts as unknown and leaves the field empty for the user to fill
		// in.
		if(myself != null && myself.age > 0) {
			ageView.setText(""+myself.age);
		}

		TextView ageLabel = (TextView) view.findViewById(R.id.emeeting_compose_age_label);
		ageLabel.setTypeface(roboto_light);
		
		TextView genderLabel = (TextView) view.findViewById(R.id.emeeting_compose_gender_label);
		genderLabel.setTypeface(roboto_light);
		
		genderGroupView = (RadioGroup) view.findViewById(R.id.emeeting_compose_gender_group);
		if(myself != null) {
			// Gender code "m" checks the male button and "w" checks the female one; any other code
			// leaves the group unchecked.
			if(myself.gender.equals("m")) {
				genderGroupView.check(R.id.emeeting_compose_gender_male);
			}
			else if(myself.gender.equals("w")) {
				genderGroupView.check(R.id.emeeting_compose_gender_female);
			}
		}

		RadioButton femaleButton = (RadioButton) view.findViewById(R.id.emeeting_compose_gender_female);
		femaleButton.setTypeface(roboto_light);
		
		RadioButton maleButton = (RadioButton) view.findViewById(R.id.emeeting_compose_gender_male);
		maleButton.setTypeface(roboto_light);
		
		TextView textLabel = (TextView) view.findViewById(R.id.emeeting_compose_text_label);
		textLabel.setTypeface(roboto_light);
		
		text = (EditText) view.findViewById(R.id.emeeting_compose_text);
		// Focusing or tapping the field removes the smiley keyboard view and clears the flag;
		// removeView on a view that is not a child of innerView does nothing, so this also works
		// when the keyboard is closed.
		text.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
		text.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;	
			}
		});
		
		text.setTypeface(roboto_light);
		text.setHint("Dein Text");
		
		Button button = (Button) view.findViewById(R.id.emeeting_compose_button);
		button.setTypeface(roboto_light);
     	button.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													
													// Any failed check sets this flag, and error_message
													// collects the missing field names so one toast can
													// report age and text together.
													boolean woahStopTheEngine = false;
													String error_message = "Bitte ausfüllen: ";
													
													int age = 0;
													// An empty or non-numeric entry throws here, and so
													// does a number beyond int range such as
													// 99999999999; each case is reported as a missing
													// age.
													try {
														
														age = Integer.parseInt(ageView.getText().toString());
													}
													catch (NumberFormatException e) {
														woahStopTheEngine = true;
														error_message += "Alter, ";
													}
													
													// Gender starts at 0 and becomes 1 only when the
													// female button is checked, which matches the 1 and
													// 0 tags on the female and male tabs of the list
													// fragment.
													int gender = 0;
													if(genderGroupView.getCheckedRadioButtonId() == R.id.emeeting_compose_gender_female) {
														gender = 1;
													}
													else if(genderGroupView.getCheckedRadioButtonId() == R.id.emeeting_compose_gender_female) {
														gender = 0;
													}
													
													String message = text.getText().toString();
													// Only an empty string fails this check; text made
													// of spaces passes.
													if(message.length() == 0) {
														woahStopTheEngine = true;
														error_message += "Nachricht";
													}

													if(woahStopTheEngine == false) {
														// Any return value of the send call is not read; the
														// success toast and the back-stack pop follow right
														// after it.
														api.sendEMeeting(message, gender, age);
														Toast.makeText(context, "eMeeting Beitrag geschrieben.", Toast.LENGTH_SHORT).show();
														getSherlockActivity().getSupportFragmentManager().popBackStack();	
													}
													else {
														Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
													}
													
												}
											});
     	
     	smiley_button = (ImageButton) view.findViewById(R.id.smiley_keyboard);
    	smiley_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The system soft keyboard is hidden before the toggle, so only the smiley
				// keyboard can be on screen.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if(keyboardOpen == true) {
					innerView.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				}
				else {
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

		// set title for actionbar 
		
		getSherlockActivity().getSupportActionBar().setTitle("eMeeting schreiben");
		
		// text is set in onCreateView, which runs before this callback; without it no keyboard is
		// built, and disabling the button keeps its listener away from a null keyboard.
		if(text != null) {
			keyboard = new SmileyKeyboard(activity, text);
		}
		else {
			smiley_button.setEnabled(false);
		}
	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		// A configuration change closes the smiley keyboard; the null checks cover a change that
		// arrives before the view or the keyboard exists.
		if(innerView != null && keyboard != null) {
			innerView.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}		
	}
	
	@Override
	public void onResume() {

		super.onResume();


	}

	public void onListItemClick(ListView l, View v, int position, long id) {

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// action bar button
		case android.R.id.home:
			// The home button is handed to the activity's toggle(), and all other items go to the
			// superclass.
			activity.toggle();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
