/*
 * Shows one stored message, lets the user reply to its sender, and offers smiley input plus
 * navigation to the conversation or the sender's profile. onCreate reads the message id, sender
 * name and push flag from the arguments and looks the message and its sender up in the database.
 * If there is no message it switches to the inbox; if the current user is the recipient it marks
 * the message read. onCreateView fills the views from that state and wires the reply, conversation
 * and smiley buttons. onActivityCreated then builds the smiley keyboard those listeners use, and
 * keyboardOpen records whether its view is attached so adds and removes stay paired.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.SmileyKeyboard;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends SherlockFragment {

	private Resources res;
	private Context context;
	private DBHelper database;
	private TUData tudata;
	private APICaller api;
	private MainContainerActivity activity;
	private Typeface roboto_light;
	/**
	 * Message id from the arguments, 0 when absent; the delete menu action also uses it.
	 */
	private int messageid;
	/**
	 * Sender name passed in the arguments, shown only when the sender's user record could not be
	 * loaded.
	 */
	private String msg_sender;
	private User myself;
	private User user;
	private Message msg;
	private LinearLayout view;
	private EditText message_view;
	private SmileyKeyboard keyboard;
	/**
	 * True exactly while keyboard.virtualKeyboardView is a child of view; every add or remove of
	 * that view below updates it.
	 */
	private boolean keyboardOpen;
	private ImageButton smiley_button;
	/**
	 * Chooses where a successful reply navigates: the inbox list when true, the previous
	 * back-stack entry otherwise.
	 */
	private boolean from_push;
	/**
	 * Prefix for the sender's profile picture; the sender id and ".jpg" are appended.
	 */
	private String base_image_url = "http://www.nightlife-portal.example/fotos/profil/medium/";

	public MessageFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainContainerActivity, otherwise this cast throws ClassCastException.
		activity = (MainContainerActivity) getSherlockActivity();
		context = getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		api = database.getApi();
		res = getResources();

		setHasOptionsMenu(true);

		// Current user's record; may be null, so every comparison against it below checks for null
		// first.
		myself = database.getMyself(false, null);

		roboto_light = Utils.getRobotoLight(getSherlockActivity());

		if (getArguments() != null) {
			messageid = getArguments().getInt("de.priderio.app.message.id", 0);
			msg_sender = getArguments().getString("de.priderio.app.message.sender");
			from_push = getArguments().getBoolean("de.priderio.app.message.push", false);
			msg = database.getMessage(messageid, false, null);

			if (msg != null) {
				// When this lookup with false returns null, the call with true is made, but its
				// result is not stored. user stays null for this creation and the view falls back
				// to msg_sender.
				user = database.getUser(msg.getSender(), false);
				if (user == null) {
					Log.d("TUAPP", "Local user " + msg.getSender() + " not found. Fetching from API...");
					database.getUser(msg.getSender(), true);
				}
			}
		}
		// if the message could not be found locally, go back to the inbox
		if (msg == null) {
			Log.d("TUAPP", "Message is null. fetch failed.. Going back to the inbox...");
			Bundle bundle = new Bundle();
			bundle.putString("type", "inbox");
			activity.switchFragment(InboxOutboxFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, false);
		}

		// Only a message received by the current user is marked read, so opening a message you
		// sent leaves its read state alone.
		if (msg != null && myself != null && msg.recipient == myself.userid) {
			database.markMessageRead(msg.getId(), true, null);
		}

		// smiley keyboard starts closed
		keyboardOpen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		view = (LinearLayout) inflater.inflate(R.layout.single_message, container, false);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.textbox);

		// With no message only the smiley button is wired; message_view then stays null and
		// onActivityCreated disables that button.
		if (msg != null) {

			TextView topic = (TextView) view.findViewById(R.id.message_topic);
			topic.setTypeface(roboto_light);
			// An empty topic hides the topic row rather than showing an empty label.
			if (msg.getTopic().length() > 0) {
				topic.setText("Betreff: " + msg.getTopic());
			} else {
				topic.setVisibility(View.GONE);
			}

			TextView sender = (TextView) view.findViewById(R.id.message_sender);
			sender.setTypeface(roboto_light);
			// Prefers the stored username and falls back to the name from the arguments.
			if (user != null) {
				sender.setText(user.getUsername());
			} else {
				sender.setText(msg_sender);
			}

			TextView senttime = (TextView) view.findViewById(R.id.message_senttime);
			senttime.setTypeface(roboto_light);
			senttime.setText(Utils.formatTimestamp(msg.getSenttime()) + " Uhr");

			TextView fromMobile = (TextView) view.findViewById(R.id.message_fromMobile);
			fromMobile.setTypeface(roboto_light);

			ImageView fromMobileIcon = (ImageView) view.findViewById(R.id.message_fromMobile_icon);

			if (msg.fromMobile) {
				fromMobile.setVisibility(View.VISIBLE);
				fromMobileIcon.setVisibility(View.VISIBLE);
			} else {
				fromMobile.setVisibility(View.GONE);
				fromMobileIcon.setVisibility(View.GONE);
			}

			TextView text = (TextView) view.findViewById(R.id.message_text);
			text.setTypeface(roboto_light);
			// Smiley codes are turned into spans first, then Linkify adds link spans on the same
			// text, so links inside a message stay clickable next to smileys.
			Spannable spanSmileys = Smilies.getSmiledText(context, msg.getMessage());
			text.setText(spanSmileys);
			Linkify.addLinks(text, Linkify.ALL);

			ImageView profile_picture = (ImageView) view.findViewById(R.id.message_profile_picture);
			// For sender 42 this yields the prefix followed by "42.jpg"; the image loader fetches
			// it into the view.
			String image_url = base_image_url + msg.getSender() + ".jpg";

			ImageLoader.getInstance().displayImage(image_url, profile_picture);

			String subject_to_json;

			if (msg.getTopic() != null && msg.getTopic().length() > 0) {
				subject_to_json = msg.getTopic();
			} else {
				if (msg.getMessage().length() > 20) {
					subject_to_json = msg.getMessage().substring(0, 20) + "...";
				} else {
					subject_to_json = msg.getMessage();
				}
			}
			// Final copy so the send listener can capture it; the reply always goes to the sender
			// of the shown message.
			final int recipient_id = msg.getSender();

			ImageButton send_msg_button = (ImageButton) view.findViewById(R.id.send_message);
			message_view = (EditText) view.findViewById(R.id.write_message);
			message_view.setTypeface(roboto_light);
			// Focusing or tapping the text field detaches the smiley keyboard so it is not shown
			// together with the soft keyboard.
			message_view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					view.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				}
			});

			message_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					view.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				}
			});

			send_msg_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CharSequence message_text = message_view.getText();
					// Empty input is ignored without any feedback.
					if (message_text.length() > 0) {
						// Without a network only a toast appears; the typed text is kept and
						// nothing is sent.
						if (Utils.isNetworkAvailable(context)) {
							Log.d("TUAPP", "Closing down MessageFragment...");

							// send reply to the original sender
							api.sendMessage(recipient_id, message_text.toString());

							// show toaster
							Toast.makeText(context, "Nachricht gesendet", Toast.LENGTH_SHORT).show();

							// hide soft keyboard
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							// The soft keyboard is hidden with the button's window token before
							// the fragment is left.
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

							// close the fragment and send back to the inbox if the message was read from push or directly otherwise
							if (from_push) {
								Bundle bundle = new Bundle();
								bundle.putString("type", "inbox");
								activity.switchFragment(InboxOutboxFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
							} else {
								getFragmentManager().popBackStack();
							}

							// Requests outbox messages through the database helper after the reply
							// is sent.
							database.getMessages("outbox", 0, 1, false, true, null, false);

						} else {
							Toast.makeText(context, res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			ImageButton to_conversation = (ImageButton) view.findViewById(R.id.to_conversation_button);
			// The conversation button is hidden when the sender is the current user.
			if (user != null && myself != null && myself.userid == user.userid) {
				to_conversation.setVisibility(View.GONE);
			} else {
				to_conversation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// user can still be null if the sender record was not found during
						// onCreate; the toast covers that case.
						if (user != null) {
							Bundle bundle = new Bundle();
							bundle.putInt("de.priderio.app.conversation.userid", user.getId());
							activity.switchFragment(ConversationFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
						} else {
							Toast.makeText(context, res.getString(R.string.no_can_do), Toast.LENGTH_LONG).show();
						}
					}
				});

			}
		}
		// Wired even when no message is shown; onActivityCreated disables it in that case.
		smiley_button = (ImageButton) view.findViewById(R.id.smiley_keyboard);
		smiley_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide soft keyboard if open
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden first so only one keyboard is visible at a time.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (keyboardOpen) {
					view.removeView(keyboard.virtualKeyboardView);
					keyboardOpen = false;
				} else {
					// The keyboard is redrawn each time it is opened, before its view is added to
					// the bottom of the root layout.
					keyboard.redraw();
					view.addView(keyboard.virtualKeyboardView);
					keyboardOpen = true;
				}

			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_message));
		// The smiley keyboard needs the reply field, which exists only when a message was shown.
		// Without it the button is disabled, so its listener never reaches a null keyboard.
		if (message_view != null) {
			keyboard = new SmileyKeyboard(activity, message_view);
		} else {
			smiley_button.setEnabled(false);
		}

		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Handle configuration changes such as screen rotation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Either reference can still be null if the change arrives before the view or keyboard was
		// built; the keyboard is detached and the flag reset.
		if (view != null && keyboard != null) {
			view.removeView(keyboard.virtualKeyboardView);
			keyboardOpen = false;
		}
	}

	/**
	 * From a push, fetches "messenger/<id>" with fullUser=true from the API and parses the JSON;
	 * otherwise reads the local database. The result overwrites msg. On a JSONException msg keeps
	 * its earlier value, which is then returned.
	 */
	public Message loadMessage(int messageid, boolean from_push) {
		if (from_push) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fullUser", "true"));

			try {
				msg = api.createMessageObject(new JSONObject(api.genericGET("messenger/" + messageid, params)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			msg = database.getMessage(messageid, false, null);
		}
		return msg;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message_menu, menu);

		// Hides and disables the conversation entry for your own messages, matching the hidden
		// conversation button.
		if (myself != null && user != null && myself.userid == user.userid) {
			menu.findItem(R.id.menu_to_conversation).setVisible(false);
			menu.findItem(R.id.menu_to_conversation).setEnabled(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.toggle();
			return true;
		// Deletes by the id from the arguments, then pops the back stack to leave the deleted
		// message.
		case R.id.menu_delete_message:
			database.deleteMessage(messageid, true, null);
			Toast.makeText(getSherlockActivity(), getResources().getString(R.string.toaster_message_deleted), Toast.LENGTH_SHORT).show();
			getSherlockActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.menu_to_conversation:
			// With no loaded sender this does nothing, unlike the conversation button, which shows
			// a toast.
			if (user != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("de.priderio.app.conversation.userid", user.getId());
				activity.switchFragment(ConversationFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
			}
			break;
		case R.id.menu_to_profile:
			if (user != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("de.priderio.app.profile.userid", user.getId());
				activity.switchFragment(ProfileFragment.class.getName(), bundle, Constants.FRAGMENT, true);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
