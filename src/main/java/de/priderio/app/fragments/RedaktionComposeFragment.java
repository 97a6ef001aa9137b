/*
 * Lets the user write a comment on an article and send it. The article id, title and an optional
 * reply_to comment id come from the arguments, with -1 standing for a missing id. A SmileyKeyboard
 * bound to the text field is built in onActivityCreated, once the view exists. The smiley button
 * adds its view to innerView or removes it, and keyboardOpen tracks whether it is currently
 * attached. Sending hands the text to APICaller.sendArticleComment and then pops the back stack at
 * once.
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
import android.widget.TextView;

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

public class RedaktionComposeFragment extends SherlockFragment{
	
	private MainContainerActivity activity;
	private Context context;
	private DBHelper database;
	private APICaller api;
	private TUData tudata;
	private User myself;
	private EditText text;
	private Typeface roboto_light;
	private int articleId, replyTo;
	private Resources res;
	private SmileyKeyboard keyboard;
	private ImageButton smiley_button;
	private String editText, articleTitle;
	private boolean keyboardOpen;
	private LinearLayout innerView;
	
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
		myself = database.getMyself(false ,null);
		articleTitle = getArguments().getString("de.priderio.app.redaktion.article.title");
		// -1 marks a missing value. RedaktionCommentsFragment never passes reply_to, so a comment
		// started from there gets replyTo -1.
		articleId = getArguments().getInt("de.priderio.app.redaktion.article.id", -1);
		replyTo = getArguments().getInt("de.priderio.app.redaktion.article.comment.reply_to", -1);
		keyboardOpen = false;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.redaktion_compose, container, false);
		
		innerView = (LinearLayout) view.findViewById(R.id.innerView);
		
		TextView header = (TextView) view.findViewById(R.id.redaktion_compose_header);
		header.setTypeface(roboto_light);
		header.setText("Kommentar zum Artikel \"" + articleTitle + "\" schreiben:");
		text = (EditText) view.findViewById(R.id.redaktion_compose_text);
		// Any focus change, gained or lost, detaches the smiley keyboard, and removing it when it
		// is not attached has no effect. keyboard is only used when the listener fires, which
		// comes after onActivityCreated has created it.
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {	
				innerView.removeView(keyboard.virtualKeyboardView);				
				keyboardOpen = false;
			}
		});
		// Tapping a field that already has focus fires no focus change, so this click listener
		// closes the smiley keyboard in that case too.
		text.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				innerView.removeView(keyboard.virtualKeyboardView);				
				keyboardOpen = false;
			}
		});
		text.setText(editText);
		
		Button button = (Button) view.findViewById(R.id.redaktion_compose_button);
		button.setTypeface(roboto_light);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The message is sent exactly as typed. The back stack is popped right after the
				// call, without waiting for any result.
				String message = text.getText().toString();
				api.sendArticleComment(articleId, message, replyTo);
				getFragmentManager().popBackStack();				
			}
		});
		
		smiley_button = (ImageButton) view.findViewById(R.id.smiley_keyboard);
		smiley_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden first, whichever way the toggle goes. redraw is
				// called each time before the keyboard view is attached.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(keyboardOpen) {
					innerView.removeView(keyboard.virtualKeyboardView);				
					keyboardOpen = false;
				} else {			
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
		getSherlockActivity().getSupportActionBar().setTitle(articleTitle);
		// The keyboard needs the EditText from onCreateView, so it is created here, after the view
		// exists. If there is no text field, the smiley button is disabled instead.
		if(text != null)
			keyboard = new SmileyKeyboard(activity, text);
		else
			smiley_button.setEnabled(false);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change detaches the smiley keyboard and marks it closed. The null checks
		// skip this when the view or the keyboard was never created.
		if(innerView != null && keyboard != null) {
			innerView.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * This adds no items, so the screen has no options of its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result;
    	switch (item.getItemId()) {
		// Only the home button is handled here, and every other item goes to the superclass.
		case android.R.id.home:
			activity.toggle();
			result = true;
			break;	
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}; 
        return result;
    }    
    
}
