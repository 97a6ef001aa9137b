/*
 * Runs a one-to-one chat screen for the partner whose user id arrives in the fragment arguments.
 * onCreate resolves the partner and the own user id from the database and builds a
 * ConversationAdapter. onCreateView wires the text input, the send button and a smiley keyboard
 * view that is added to or removed from the layout. onActivityCreated attaches the adapter and
 * creates that keyboard. While the fragment is resumed a Timer polls the partner's status and
 * recent messages, and onPause stops it. Public methods let other code mark outgoing messages
 * read, show a typing hint in the title and recolour the online bar.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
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
import de.priderio.app.adapter.ConversationAdapter;
import de.priderio.app.adapter.RefreshAdapter;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationFragment extends SherlockListFragment
{	
	private APICaller api;
	private MainContainerActivity activity;
	private DBHelper database;
	private EditText message_input;
	private ImageButton smiley_button;
	private ConversationAdapter adapter = null;
	private TUData tudata;
	private Context context;
	private User user;
	private Resources res;
	private Typeface roboto_light, roboto_regular;
	private LinearLayout view;
	
	/**
	 * True only while keyboard.virtualKeyboardView is attached to view; every place that adds or
	 * removes that view updates this flag alongside it.
	 */
	private boolean keyboardOpen;
	private SmileyKeyboard keyboard;
	
	private TimerTask saveTask = null;
	/**
	 * Created on the thread that builds the fragment; timer callbacks post through it so the
	 * adapter is touched on that thread, not on the Timer thread.
	 */
	private final Handler handler = new Handler();
	private Timer t = null;
	
	public Handler uiHandler = new Handler();
	public boolean onlineViaPush = false;
	
	/**
	 * Zero means nothing has been typed yet, which forces the first typing notice to be sent.
	 */
	private long lastTimeTyped = 0L;
	private int my_userid;
	
	/**
	 * Separate from t: this timer only carries the 15 second typing timeout, while t drives
	 * message polling.
	 */
	private Timer timer;
	
	private TextView onlinebar;

	
	private int userid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		context = this.getSherlockActivity();
		activity = (MainContainerActivity) this.getSherlockActivity();
		tudata = (TUData) this.getSherlockActivity().getApplicationContext();
        tudata.setActiveActivity(getSherlockActivity());
		res = getResources();
		this.getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true); // tells the fragment to receive the onCreateOptionsMenu event
		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);
		database = tudata.getDatabase(this.getSherlockActivity());
        api = database.getApi();
		
		// A missing argument yields user id 0.
		userid = this.getArguments().getInt("de.priderio.app.conversation.userid", 0);
		user = database.getUser(userid, false);
		// The second getUser call with true starts an API fetch; its return value is not used
		// here, so the placeholder below is what this fragment keeps.
		if(user == null)
		{
			Log.d("TUAPP","User for conversation unknown. Fetching from API...");
			database.getUser(userid, true);
			// stands in for the partner until the fetched user is stored
			user = new User(userid, null);
		}
		// Requires the own user to be already stored, since getId is called on the result
		// directly.
		my_userid = database.getMyself(false, null).getId();
		adapter = new ConversationAdapter(this.getSherlockActivity(), user, this);

        keyboardOpen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		view = (LinearLayout) inflater.inflate(R.layout.conversation, container, false);
		
		onlinebar = (TextView) view.findViewById(R.id.conversation_online_bar);
		
		// The bar's first colour comes from the cached online flag; viaPush is false because no
		// push is involved.
		setOnlineStatus(user.online, false);
		
		ImageButton send_button = (ImageButton) view.findViewById(R.id.send_message);
		message_input = (EditText) view.findViewById(R.id.write_message);
		message_input.setTypeface(roboto_light);
		
        message_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	// Any focus change, gained or lost, closes the smiley keyboard; keyboard is only
            	// created in onActivityCreated, before the user can interact.
            	view.removeView(keyboard.virtualKeyboardView);
                keyboardOpen = false;
            }
        });

		message_input.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	view.removeView(keyboard.virtualKeyboardView);
                keyboardOpen = false;
			}
		});
		
		message_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Each text change restarts a 15 second timer, so status 4 is sent only after 15
				// seconds without another change.
				if(timer != null)
				{
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						api.sendIsTyping(user.getId(), 4, null);
						
					}
				}, 15000);
				
				// Status 3 is sent at most once per quiet gap above 2 seconds: with lastTimeTyped
				// 10000, a change at 11500 gives 9500, not greater, so nothing is sent; a change
				// at 14000 gives 12000 > 11500 and sends. Because lastTimeTyped moves on every
				// change, steady typing sends only once.
				long now = System.currentTimeMillis();
				if(lastTimeTyped == 0L || (now-2000L) > lastTimeTyped)
				{
					api.sendIsTyping(user.getId(), 3, null);
				}
			    lastTimeTyped = now;
				
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		send_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// getText returns the field's live text, so it is converted with toString before
				// the field is cleared below.
				CharSequence message = message_input.getText();
				if(message.length() > 0)
				{
					// When offline the message is not sent, yet it is still added to the list
					// below.
					if(Utils.isNetworkAvailable(context))
					{
						api.sendMessage(userid, message.toString());
					}
					else
					{
						Toast.makeText(context, res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
					}
					// A local copy with id -1 and the current time in the same yyyy-MM-dd HH:mm:ss
					// form is pushed into the adapter in "singleLocal" mode, so it shows at once
					// without waiting for the next poll.
					Message m = new Message(-1);
					m.setMessage(message.toString());
					m.setTopic("");
					m.setSender(my_userid);
					m.setRecipient(userid);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					m.setSenttime(df.format(new Date()));
					ArrayList<Message> ml = new ArrayList<Message>();
					ml.add(m);
					adapter.setData(ml, "singleLocal");
					// The pending typing timeout is cancelled before the input is cleared.
					if(timer != null)
					{
						timer.cancel();
					}
					// clearing the input starts the timer that says "stopped typing"
					message_input.setText("");
				}

			}
		});
		
        smiley_button = (ImageButton) view.findViewById(R.id.smiley_keyboard);
        smiley_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system soft keyboard is hidden first so it and the smiley keyboard are not
                // shown together.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                if (keyboardOpen) {
                	view.removeView(keyboard.virtualKeyboardView);
                    keyboardOpen = false;
                } else {
                    // The keyboard view is redrawn each time before it is attached.
                    keyboard.redraw();
                	view.addView(keyboard.virtualKeyboardView);
                    keyboardOpen = true;
                }
            }
        });

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        if(user.username!=null)
            this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_conversation) + " mit " + user.username);
        else
            this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_conversation));
        
        ListView lv = getListView();
        // Together with stack-from-bottom this keeps the newest message in view as items are
        // added.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        lv.setStackFromBottom(true);
		
		setListAdapter(adapter);

		// Needs to be called after setContentView (and createView of fragment)!
		if(message_input != null)
		{
			keyboard = new SmileyKeyboard(activity, message_input);
		}
		else
		{
			// Without an input field no smiley keyboard is created, so its button is disabled.
			smiley_button.setEnabled(false);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// A configuration change closes the smiley keyboard; the null checks cover a call before
		// the views or the keyboard exist.
		if (view != null && keyboard != null)
		{
			view.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

    @Override
    public void onResume()
    {
        super.onResume();
		Log.d("TUAPP","reloaded messages from API onResume()");
        // A full fetch on every resume, after which periodic polling starts.
        if(adapter!=null)
        	adapter.fetchMessages(true);
        runTimer();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// cancel stops the timer and purge drops its cancelled tasks, returning how many were
    	// removed for the log.
    	t.cancel();
    	int num = t.purge();
    	Log.d("TUAPP","stopped saveTimer task in onPause(). "+num+" tasks canceled.");
    }

    /**
     * A new Timer is built on each resume because a cancelled java.util.Timer cannot schedule
     * further tasks.
     */
    private void runTimer() {
        t = new Timer();
        Log.d("TUAPP","created new timer in onResume() in "+ this.getClass().getName());
        saveTask = new TimerTask() {
                public void run() {
                handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Log.d("TUAPP","time to fetch new messages");
        if(adapter!=null)
        {
            // Refetching the partner keeps the online status current; the message fetch passes 10
            // as its second argument.
            database.getUser(userid, true); // check whether user is online
            adapter.fetchMessages(false, 10);
        }
                            }
                        });
                    }
                };
        // Timer.schedule with a period runs at fixed delay: first after INITIAL_DELAY, then
        // FETCH_DELAY after each previous run.
        t.schedule(saveTask, Constants.INITIAL_DELAY, Constants.FETCH_DELAY);
    }
	
	public RefreshAdapter getAdapter()
	{
		return adapter;
	}

    public int getConversationPartner(){
        return userid;
    }
	
	/**
	 * Forwards the message id to the adapter; the call is ignored while adapter is null.
	 */
	public void markOutgoingAsRead(int messageid)
	{
		if(adapter != null)
		{
			adapter.setMessageAsRead(messageid);
		}
	}
	
	/**
	 * showIt true puts the partner's name followed by " schreibt..." in the title; false restores
	 * the "mit" title set in onActivityCreated.
	 */
	public void typingNotification(boolean showIt)
	{
		if(adapter != null)
		{
			if(showIt)
			{
				getSherlockActivity().getSupportActionBar().setTitle(user.username+" schreibt...");
			}
			else
			{
		        this.getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_conversation) + " mit " + user.username);
			}
		}
	}
	
	/**
	 * Green for online, red for offline; viaPush is kept in the public onlineViaPush field.
	 */
	public void setOnlineStatus(final boolean isOnline, final boolean viaPush)
	{
		if(isOnline)
		{
			Log.d("TUAPP","Setting user as online: "+isOnline);

			onlinebar.setBackgroundColor(activity.getResources().getColor(R.color.green_main));
		}
		else
		{
			Log.d("TUAPP","Setting user as online: "+isOnline);
			onlinebar.setBackgroundColor(activity.getResources().getColor(R.color.red_main));		
			}
		onlineViaPush = viaPush;
		
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.conversation_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=false;
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				activity.toggle();
				handled = true;
				break;
			case R.id.menu_reload:
				if(adapter != null)
				{
					// A manual reload fetches with false, unlike the full fetch done in onResume.
					adapter.fetchMessages(false);
				}
				if(!Utils.isNetworkAvailable(getSherlockActivity()))
				{
					Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				break;			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
