/*
 * Shows the messages of one conversation with a single partner as chat bubbles, with the user's
 * own messages placed on the right. fetchMessages asks the DBHelper for a number of messages, 20
 * by default, and setData merges what comes back into all_messages. Outside a local single insert,
 * setData drops entries with id -1 and skips incoming messages whose id is already held. It also
 * reloads the partner's online status into the fragment unless the fragment marked it as set by
 * push. getView lays out each bubble, applies smilies and links, shows a read mark on own read
 * messages and opens the sender's profile when the picture is tapped.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConversationAdapter extends RefreshAdapter {
	
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	
	/**
	 * Tag given to setData for a message the user has just sent; with it, no existing entry is
	 * removed and no incoming message counts as a duplicate.
	 */
	public static final String LOCAL_MSG_INSERT = "singleLocal";
	
	// all messages in this conversation
	private ArrayList<Message> all_messages = new ArrayList<Message>();
	
	private User conversation_partner;
	/**
	 * Set in the constructor from the database; getView compares each message's sender with its
	 * userid, so it has to be set before any row is drawn.
	 */
	private User myself = null;
	
	private Typeface roboto_light;
	private Typeface roboto_regular;
	
	private ConversationFragment fragment;
	
	public ConversationAdapter(Context context, User conversation_partner, ConversationFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		this.activity = (MainContainerActivity)context;
		this.tudata = (TUData)this.context.getApplicationContext();
		this.database = this.tudata.getDatabase(this.context);
		
		this.conversation_partner = conversation_partner;
		
		this.myself = this.database.getMyself(false, this);
		
		this.roboto_light = Utils.getRobotoLight(context);
		this.roboto_regular = Utils.getRobotoRegular(context);
	}
	
	public void fetchMessages(boolean fromLocal) {
		fetchMessages(fromLocal, 20);
	}
	
	public void fetchMessages(boolean fromLocal, int numOfMessages) {
		// The indicator turned on here is turned off again by setData or onNetworkFailed.
		activity.setSupportProgressBarIndeterminateVisibility(true);
		if (fromLocal) {
			// With fromLocal the returned list replaces all_messages at once; otherwise the return
			// value is dropped and the list only changes in setData.
			this.all_messages = this.database.getConversationMessages(conversation_partner, true, numOfMessages, true, this, true);
		} else {
			this.database.getConversationMessages(conversation_partner, true, numOfMessages, true, this, false);
		}
	}
	
	@Override
	public void setData(ArrayList new_messages, String isSingleLocal) {
		ArrayList<Integer> localMsgIds = new ArrayList<Integer>(); // ids of the messages already held locally
		ArrayList<Message> localMessagesToRemove = new ArrayList<Message>();
		// With the local insert tag this block does not run, so localMsgIds stays empty and every
		// incoming message is appended.
		if (!isSingleLocal.equals(LOCAL_MSG_INSERT)) {
			// clean messages with id -1 because we are refreshing the conversation on the server side
			// (except when the user is sending a message - indicated by isSingleLocal const)
			Log.w("TUAPP", "Cleaning messages...");
			for (Message msg : this.all_messages) {
				if (msg.id == -1) {
					localMessagesToRemove.add(msg);
					Log.w("TUAPP", "Message to be cleaned: " + msg.id + ", " + msg.message);
				}
				// Ids are collected for every held message, including the ones being removed. For
				// example, holding ids 5, 6 and -1 and receiving 6 and 7 leaves 5, 6 and 7.
				localMsgIds.add(msg.id);
			}
			this.all_messages.removeAll(localMessagesToRemove);
			Log.w("TUAPP", "Cleaning done.");
		}
		
		// add only messages whose id is not already present
		int countBefore = this.all_messages.size();
		for (Message msgfromServer : (ArrayList<Message>)new_messages) {
			// An incoming message with id -1 is always appended, because only ids other than -1
			// that are already held are skipped.
			if (msgfromServer.id != -1 && localMsgIds.contains(msgfromServer.id)) {
				continue; // message already exists as a local copy
			}
			this.all_messages.add(msgfromServer);
		}
		int countAfter = this.all_messages.size();
		Log.d("TUAPP", (countAfter - countBefore) + " (new) messages added.");
		
		// The partner is read again from the database only when the online state did not come from
		// a push, and the flag is then reset.
		if (!fragment.onlineViaPush) {
			// update online information
			this.conversation_partner = database.getUser(this.conversation_partner.userid, false);
			Log.d("TUAPP", "Chatpartner online: " + this.conversation_partner.online);
			fragment.setOnlineStatus(this.conversation_partner.online, false);
			fragment.onlineViaPush = false;
		}
		
		this.notifyDataSetChanged();
		
		activity.setSupportProgressBarIndeterminateVisibility(false);
	}
	
	// merge consecutive messages of the same sender or recipient
	private ArrayList<Message> filterMessages(ArrayList<Message> messages) {
		// Compares each message only with the last kept one and merges the two when the sender or
		// the recipient matches, joining the texts with a newline and taking the later sent time.
		// For example, "hi" and "there" from A to B followed by "yo" from B to A give "hi\nthere"
		// and "yo". Kept entries are the input's own Message objects, so those objects are changed
		// by merging, and lists of zero or one element are returned as they are.
		ArrayList<Message> filtered_messages;
		
		// no messages
		if (messages.isEmpty()) { return messages; }
		
		// only one message
		if (messages.size() == 1) { return messages; }
		
		// add first message
		filtered_messages = new ArrayList<Message>();
		filtered_messages.add(messages.get(0));
		
		// compare the other messages
		for (int i = 1; i < messages.size(); i++) {
			int last_index = filtered_messages.size() - 1;
			if (filtered_messages.get(last_index).getSender() == messages.get(i).getSender()
			|| filtered_messages.get(last_index).getRecipient() == messages.get(i).getRecipient()) {
				// add message to last present message in filtered_messages because the sender has not changed
				filtered_messages.get(last_index).setMessage(filtered_messages.get(last_index).getMessage() + "\n" + messages.get(i).getMessage());
				filtered_messages.get(last_index).setSenttime(messages.get(i).getSenttime());
			} else {
				// add a new message because the sender is different
				filtered_messages.add(messages.get(i));
			}
		}
		
		return filtered_messages;
	}
	
	/**
	 * Only the first message with a matching id is marked read, both in memory and in the
	 * database, and the list is redrawn; if no id matches, nothing changes.
	 */
	public void setMessageAsRead(int messageid) {
		for (Message msg : all_messages) {
			if (msg.id == messageid) {
				msg.read = true;
				database.markMessageRead(messageid, false, null);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	// default methods
	
	@Override
	public int getCount() {
		return all_messages.size();
	}
	
	@Override
	public Object getItem(int position) {
		return all_messages.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return all_messages.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A profile picture path is this base plus the sender's user id and ".jpg".
		String base_image_url = "http://www.partyportal.example/fotos/profil/medium/";
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.conversation_item, null);
			holder = new ViewHolder();
			
			holder.profile_picture = (ImageView) v.findViewById(R.id.profile_picture);
			holder.message = (TextView) v.findViewById(R.id.message);
			holder.message.setTypeface(roboto_light);
			holder.senttime = (TextView) v.findViewById(R.id.senttime);
			holder.senttime.setTypeface(roboto_light);
			holder.textbox = (RelativeLayout) v.findViewById(R.id.textbox);
			holder.isRead = (ImageView)v.findViewById(R.id.message_read);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		final Message message = all_messages.get(position);
		if (message != null) {
			// build image url
			String image_url = base_image_url + message.getSender() + ".jpg";
			
			// add image to profile_picture
			ImageLoader.getInstance().displayImage(image_url, holder.profile_picture);
			
			// New layout parameters are built on every call, because a recycled view may still be
			// laid out for the other side of the conversation.
			RelativeLayout.LayoutParams para_textbox = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			RelativeLayout.LayoutParams para_senttime = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			RelativeLayout.LayoutParams para_message = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			// 64 dp is turned into pixels for the screen density; the margin is 0 dp and so stays
			// 0 px.
			int picture_size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					64,
					context.getResources().getDisplayMetrics()
			);
			int picture_margin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					0,
					context.getResources().getDisplayMetrics()
			);
			RelativeLayout.LayoutParams para_picture = new RelativeLayout.LayoutParams(picture_size , picture_size);
			
			// For own messages the picture is pinned to the right with the bubble to its left, and
			// text and time are right-aligned; other messages get the mirror image. In both cases
			// the sent time sits below the message at the bottom.
			if (message.getSender() == myself.userid) {
				para_textbox.addRule(RelativeLayout.LEFT_OF, holder.profile_picture.getId());
				para_picture.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				para_picture.leftMargin = picture_margin;
				para_message.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				para_senttime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				para_senttime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				para_senttime.addRule(RelativeLayout.BELOW, holder.message.getId());
				holder.message.setGravity(Gravity.RIGHT);
				holder.senttime.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			} else {
				para_textbox.addRule(RelativeLayout.RIGHT_OF, holder.profile_picture.getId());
				para_picture.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				para_picture.rightMargin = picture_margin;
				para_message.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				para_senttime.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				para_senttime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				para_senttime.addRule(RelativeLayout.BELOW, holder.message.getId());
				holder.message.setGravity(Gravity.LEFT);
				holder.senttime.setGravity(Gravity.LEFT | Gravity.BOTTOM);
			}
			// All four views get their parameters on every call, so no rule from a row's earlier
			// use carries over.
			holder.textbox.setLayoutParams(para_textbox);
			holder.senttime.requestLayout();
			holder.senttime.setLayoutParams(para_senttime);
			holder.message.requestLayout();
			holder.message.setLayoutParams(para_message);
			holder.profile_picture.requestLayout();
			holder.profile_picture.setLayoutParams(para_picture);
			// done: add image to profile_picture
			
			holder.profile_picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping the picture opens the profile fragment for this message's sender,
					// passing the user id under the profile userid key.
					Bundle args = new Bundle();
					args.putInt("de.priderio.app.profile.userid", message.getSender());
					activity.switchFragment(ProfileFragment.class.getName(), args, Constants.FRAGMENT, true);
				}
			});
			
			// tags => ask for show smilies or not
			boolean prefs_tags_status = tudata.getPrefs().getBoolean(activity.getResources().getString(R.string.pref_smilies), false);
			
			// add message to corresponding message-box (sender == myself => message-box right side)
			if (prefs_tags_status) {
				holder.message.setText(Smilies.getSmiledText(context, message.getMessage()));
			} else {
				holder.message.setText(message.getMessage());
			}
			// Runs after the text is set, so web addresses, e-mail addresses, phone numbers and
			// map addresses in the shown text become tappable.
			Linkify.addLinks(holder.message, Linkify.ALL);
			
			// add isRead status for messages
			if (message.sender == myself.userid) {
				// The read mark is shown only on the user's own read messages and is hidden in
				// every other case, so a recycled row never keeps an old mark.
				if (message.read) {
					// message read
					holder.isRead.setVisibility(View.VISIBLE);
				} else {
					// message not read
					holder.isRead.setVisibility(View.GONE);
				}
			} else {
				holder.isRead.setVisibility(View.GONE);
			}
			
			// parse message timestamp to build a date string
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			// kk in the pattern is the hour of day from 1 to 24; if parsing fails, date stays null
			// and that null is passed to Utils.formatTime.
			Date date = null;
			try {
				date = df.parse(message.getSenttime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.senttime.setText(Utils.formatTime(date));
			
		}
		
		return v;
	}
	
	@Override
	public void onNetworkFailed() {
		// stop indeterminate progress bar
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	 * Child views found once per inflated item and stored as the view's tag for reuse.
	 */
	public static class ViewHolder {
		public TextView message;
		public ImageView profile_picture;
		public TextView senttime;
		public RelativeLayout textbox;
		public ImageView isRead;
	}
	
}
