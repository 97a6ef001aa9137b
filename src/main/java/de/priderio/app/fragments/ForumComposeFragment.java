package de.priderio.app.fragments;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.SmileyKeyboard;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.enums.ComposeTypesEnum;
import de.priderio.app.models.User;

/**
 * Fragment for creating a new forum thread or post.
 * 
 */
public class ForumComposeFragment extends SherlockFragment {

	// The parent activity
	private MainContainerActivity activity;

	// The context to use
	private Context context;

	// The global data (mainly caches of various data)
	private TUData tudata;

	// The database helper
	private DBHelper database;

	// The api caller
	private APICaller api;

	// How should the compose text be displayed?
	private int createMode;

	// Myself
	private User myself;

	// The topic title
	private String topicTitle;

	// The thread title
	private String threadTitle;

	// The id of the topic (necessary for composing thread or post)
	private int topicId;

	// The id of the thread (necessary for composing post)
	private int threadId;

	// The id of the post (necessary for editing posts)
	private int postId;

	// The old text of the post
	private String editText;

	// The quote text of the post
	private String quoteText;

	// The userid of the user who wrote the quoted or edited post
	private int useridOfPoster;

	// Should the subject of the post also be edited?
	private boolean editSubject;

	// Android resources
	private Resources res;

	// Typefaces
	private Typeface roboto_light;

	// Views
	private TextView subject;
	private EditText text;

	// Smiley Keyboard
	private SmileyKeyboard keyboard;
	private boolean keyboardOpen;
	private ImageButton smiley_button;

	private LinearLayout innerView;

	// Called on creation of the fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Default init as always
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

		// Save myself
		myself = database.getMyself(false, null);

		// Get the information what to display
		createMode = getArguments().getInt("de.priderio.app.forum.compose_mode");
		topicTitle = getArguments().getString("de.priderio.app.forum.topic.title");
		threadTitle = getArguments().getString("de.priderio.app.forum.thread.title");
		// Missing ids become -1. useridOfPoster and createMode have no default and fall back to 0.
		topicId = getArguments().getInt("de.priderio.app.forum.topic.id", -1);
		threadId = getArguments().getInt("de.priderio.app.forum.thread.id", -1);
		postId = getArguments().getInt("de.priderio.app.forum.post.id", -1);
		editText = getArguments().getString("de.priderio.app.forum.post.editText");
		quoteText = getArguments().getString("de.priderio.app.forum.post.quoteText");
		useridOfPoster = getArguments().getInt("de.priderio.app.forum.post.user.id");
		editSubject = getArguments().getBoolean("de.priderio.app.forum.post.editSubject", false);
		keyboardOpen = false;

	}

	// Called when the fragment is to be created.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Call super method as always
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the view
		View view = inflater.inflate(R.layout.forum_compose, container, false);

		// Inner view layout
		innerView = (LinearLayout) view.findViewById(R.id.innerView);

		// Header
		TextView header = (TextView) view
				.findViewById(R.id.forum_compose_header);
		header.setTypeface(roboto_light);
		// Only these three modes set the header. Any other mode keeps the layout's default text.
		if (createMode == ComposeTypesEnum.CREATE_THREAD.getMode()) {
			header.setText("Neues Thema im Forum \"" + topicTitle + "\" erstellen:");
		} else if (createMode == ComposeTypesEnum.CREATE_POST.getMode()) {
			header.setText("Antwort im Thread \"" + threadTitle + "\" schreiben:");
		} else if (createMode == ComposeTypesEnum.EDIT_POST.getMode()) {
			header.setText("Deinen Post im Thread \"" + threadTitle + "\" editieren:");
		}

		// Subject
		subject = (TextView) view.findViewById(R.id.forum_compose_subject);
		subject.setTypeface(roboto_light);
		subject.setText(threadTitle);

		// The subject field is shown only for a new thread or when the thread subject is being
		// edited.
		if (createMode == ComposeTypesEnum.CREATE_THREAD.getMode()
				|| editSubject) {
			subject.setVisibility(View.VISIBLE);
		} else {
			subject.setVisibility(View.GONE);
		}

		// Text
		text = (EditText) view.findViewById(R.id.forum_compose_text);
		if (editText != null){
			text.setText(editText);
		}
		// If both texts are given, the quote replaces the edit text. For poster 7 and quote "hi"
		// the field becomes "[quote=7]hi[/quote]".
		if (quoteText != null){
			text.setText("[quote=" + useridOfPoster + "]" + quoteText + "[/quote]");
		}
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing or tapping the text field closes the smiley keyboard, so it cannot
				// overlap the system keyboard.
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				innerView.removeView(keyboard.virtualKeyboardView);
				keyboardOpen = false;
			}
		});
		text.setTypeface(roboto_light);
		// Edit mode also gets the reply hint. Only thread creation uses "Dein Text".
		if (createMode == ComposeTypesEnum.CREATE_THREAD.getMode()) {
			text.setHint("Dein Text");
		} else {
			text.setHint("Deine Antwort");
		}

		// Button
		Button button = (Button) view.findViewById(R.id.forum_compose_button);
		button.setTypeface(roboto_light);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Which type of request?
				if (createMode == ComposeTypesEnum.CREATE_THREAD.getMode()) {

					// Create thread
					String subject_text = subject.getText().toString();
					String message = text.getText().toString();
					// The request is sent and navigation follows at once, without waiting for a
					// server result.
					api.sendForumThread(topicId, subject_text, message);

					// Go back to threads fragment
					Bundle bundle = new Bundle();
					bundle.putInt("de.priderio.app.forum.topic.id", topicId);
					bundle.putInt("de.priderio.app.forum.thread.id", threadId);
					bundle.putString("de.priderio.app.forum.topic.title", topicTitle);
					activity.switchFragment(ForumThreadsFragment.class.getName(),
							bundle, Constants.LIST_FRAGMENT, false);

				} else {

					// Create / Edit post
					String subject_text = subject.getText().toString();
					String message = text.getText().toString();

					// Edit own post, otherwise create a normal post
					if (createMode == ComposeTypesEnum.EDIT_POST.getMode()
							&& postId != -1
							&& myself.userid == useridOfPoster) {
						
						// Edit post
						Log.d("TUAPP", "Editing post " + postId + " via PUT");
						// editSubject also resends the thread subject through the thread edit
						// call. Otherwise only the post body changes.
						if (editSubject){
							
							// Edit the thread
							api.sendForumThreadEdit(topicId, threadId, postId, subject_text, message);
						} else {
							
							// Edit the post
							api.sendForumPostEdit(topicId, threadId, postId, message);
						}
					} else {
						api.sendForumPost(topicId, threadId, message);
					}

					// Go back to posts fragment
					Bundle bundle = new Bundle();
					bundle.putInt("de.priderio.app.forum.topic.id", topicId);
					bundle.putInt("de.priderio.app.forum.thread.id", threadId);
					bundle.putString("de.priderio.app.forum.thread.title", threadTitle);
					activity.switchFragment(ForumPostsFragment.class.getName(),
							bundle, Constants.LIST_FRAGMENT, false);

				}
			}
		});

		// smiley button
		smiley_button = (ImageButton)view.findViewById(R.id.smiley_keyboard);
		smiley_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
		
				// Hide the current keyboard
				InputMethodManager imm = (InputMethodManager) activity.
					      getSystemService(Context.INPUT_METHOD_SERVICE);
					  // The system keyboard is hidden first, so it and the smiley keyboard never
					  // show at the same time.
					  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
				// Show the custom smiley keyboard
				if (keyboardOpen){
					innerView.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				} else {
					// The keyboard is redrawn before each attach, so it shows a fresh view.
					keyboard.redraw();					
					innerView.addView(keyboard.virtualKeyboardView);					
					keyboardOpen = true;
				}
				
			}
		});
		

		return view;
	}

	// Bind data to Views
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Call superclass method
		super.onActivityCreated(savedInstanceState);

		// Set the title
		String title = getArguments().getString("de.priderio.app.forum.thread.title");
		// The title comes from the thread title argument, which may be absent when a new thread is
		// created.
		getSherlockActivity().getSupportActionBar().setTitle(title);
		
		// Initialize the smiley keyboard
		if (text != null){ 
			// The keyboard is built only here, after onCreateView has set text. The listeners
			// above use it, and it stays null until this runs.
			keyboard = new SmileyKeyboard(activity, text);
		} else {
			smiley_button.setEnabled(false);
		}
	}

	// Called when the configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Remove keyboard when rotating the screen
		super.onConfigurationChanged(newConfig);
		// Both guards are needed because a configuration change can arrive before the views or the
		// keyboard exist.
		if (innerView != null && keyboard != null){
			innerView.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}
	
	// Called when the fragment is resumed
	@Override
	public void onResume() {

		// Normal init stuff
		super.onResume();
	}

	// Called when an item in the list is clicked
	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	// Create options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	// A menu item was selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
