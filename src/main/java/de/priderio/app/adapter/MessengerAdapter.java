/*
 * Feeds a sticky-header list of inbox or outbox messages, grouped under one header per day of
 * their sent time. The constructor loads up to 150 messages from the local database. When the
 * message timeout has passed, it also requests fresh ones with the adapter as callback. The fresh
 * list later arrives through setData, which replaces the whole dataset and hides the progress
 * spinner. removeMessage and forceLocalReload change the list without a network request, and
 * getView shows sender or recipient fields depending on the type given at construction.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.InboxOutboxFragment;
import de.priderio.app.models.Message;
import de.priderio.app.models.User;

import java.util.ArrayList;

public class MessengerAdapter extends RefreshAdapter implements StickyListHeadersAdapter {

	private InboxOutboxFragment fragment;
	private MainContainerActivity activity;

	// all messages from the database
	private ArrayList<Message> all_messages = new ArrayList<Message>();

	/**
	 * Either "inbox", which shows senders, or any other value, which shows recipients under an
	 * "An:" label; it is also passed to every database query.
	 */
	private String type;

	private Context context;

	private DBHelper database;
	private TUData tudata;
	private Typeface roboto_light;
	private LayoutInflater inflater;

	public MessengerAdapter(Context context, String type, InboxOutboxFragment fragm) {
		// The context must be a MainContainerActivity, or this cast fails, and its application
		// context must be a TUData.
		this.activity = (MainContainerActivity) context;
		this.fragment = fragm;
		this.context = context;
		this.type = type;

		this.tudata = (TUData) context.getApplicationContext();
		this.database = tudata.getDatabase(context);
		this.roboto_light = Utils.getRobotoLight(this.context);

		this.inflater = LayoutInflater.from(this.context);

		// initially create a dataset set
		if (database.mayFetchNewData("TIMEOUT_MSG_FETCH")) {
			Log.d("TUAPP", "Message timeout; fetching fresh messages from API");
			// fetch data from the API and return the dataset
			all_messages = database.getMessages(type, 0, 150, true, true, this, true);
			// The spinner stays on until setData or onNetworkFailed turns it off.
			activity.setSupportProgressBarIndeterminateVisibility(true);
		} else {
			Log.d("TUAPP", "No message timeout; using local messages");
			// Without the adapter as callback, only cached rows come back and nothing later calls
			// setData, so the spinner is switched off right here.
			all_messages = database.getMessages(type, 0, 150, true, false, null, true);
			notifyDataSetChanged();
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void setData(ArrayList all_msg, String type) {
		Log.d("TUAPP", "MessageAdapter, #Messages received: " + all_msg.size());
		// The incoming list replaces the current one instead of being merged, so the fetched list
		// becomes the whole dataset.
		this.all_messages = all_msg;
		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// If reaching the empty view throws IllegalStateException, only the empty-state toggle is
		// skipped; the data has already been set and announced.
		try {
			if (all_messages.isEmpty() == true) {
				// Swaps the loading spinner in the empty view for the no-data message once a
				// finished load returned nothing.
				fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
				fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
			}
		} catch (IllegalStateException e) {
			Log.e("TUAPP", "Illegal state in adapter when using the empty view. Skipping... (this is ok)");
		}
	}

	// remove a message from the adapter
	public void removeMessage(long messageid) {
		// Only the first message with that id is removed, and the break stops the loop before
		// indices shift. Without a match the list is unchanged, but listeners are still notified.
		for (int i = 0; i < all_messages.size(); i++) {
			if (all_messages.get(i).id == messageid) {
				all_messages.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void forceReload() {
		Log.d("TUAPP", "Force Messenger Reload");
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The returned list is not kept; refreshed rows reach the list only when the database
		// calls setData, and until then the old rows stay visible.
		database.getMessages(type, 0, 150, true, true, this, false);
		notifyDataSetChanged();
	}

	// force adapter to load data from local database (and do not fetch
	// from server)
	// can be used when messages are removed
	public void forceLocalReload() {
		activity.setSupportProgressBarIndeterminateVisibility(false);
		all_messages = database.getMessages(type, 0, 150, true, false, null, true);
		notifyDataSetChanged();
	}

	public String getType() {
		return type;
	}

	/* ******************************* */
	/* BaseAdapter default overrides */
	/* ******************************* */
	@Override
	public int getCount() {
		// A null list reports zero rows instead of throwing.
		return all_messages != null ? all_messages.size() : 0;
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
		ViewHolder holder;
		View v = convertView;
		String base_image_url = "http://www.portal.example/fotos/profil/medium/";
		// Rows are inflated only when the list offers no recycled view; the holder caches the
		// child views, and fonts are set once at that point.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.messenger_item, null);

			holder = new ViewHolder();
			holder.msg_to = (TextView) v.findViewById(R.id.message_to);
			holder.msg_to.setTypeface(roboto_light);
			holder.username = (TextView) v.findViewById(R.id.message_sender);
			holder.username.setTypeface(roboto_light);
			holder.topic = (TextView) v.findViewById(R.id.message_topic);
			holder.topic.setTypeface(roboto_light);
			holder.senttime = (TextView) v.findViewById(R.id.message_senttime);
			holder.senttime.setTypeface(roboto_light);
			holder.image = (ImageView) v.findViewById(R.id.messenger_profile_picture);

			holder.msg_box = (RelativeLayout) v.findViewById(R.id.textbox);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Message msg = all_messages.get(position);

		if (msg != null) {
			String image_url;
			// Inbox rows name the sender and leave the "to" label empty; every other type names
			// the recipient.
			if (type.equals("inbox") == true) {
				holder.msg_to.setText("");

				// try to get the User object from the Message object
				User user = msg.getSender_object();
				// if that does not work, try to get the object from the database manually
				if (user == null) {
					// Falls back to a local user lookup; if that also yields nothing, the numeric
					// id is shown, e.g. sender 42 displays "42".
					user = database.getUser(msg.getSender(), false, null);
					if (user == null) {
						// if there is no individual object, display the users ID instead
						holder.username.setText("" + msg.getSender());
					} else {
						holder.username.setText(user.getUsername());
					}
				} else {
					holder.username.setText(user.getUsername());
				}

				// select the correct URL for the user profil picture
				image_url = base_image_url + msg.getSender() + ".jpg";
			} else {
				holder.msg_to.setText("An:");

				// try to get the User object from the Message object
				User user = msg.getRecipient_object();
				// if that does not work, try to get the object from the database manually
				if (user == null) {
					user = database.getUser(msg.getRecipient(), false, null);
					if (user == null) {
						// if there is no individual object, display the users ID instead
						holder.username.setText("" + msg.getRecipient());
					} else {
						holder.username.setText(user.getUsername());
					}
				} else {
					holder.username.setText(user.getUsername());
				}

				// select the correct URL for the user profil picture
				image_url = base_image_url + msg.getRecipient() + ".jpg";

			}

			// Both branches set the background because a recycled row may still carry the unread
			// look of a previous message.
			if (msg.isRead() == false) {
				v.setBackgroundResource(R.drawable.unread_background);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			// The topic must not be null. When it is empty, the message body, with smiley codes
			// turned into images by Smilies, stands in for it.
			if (msg.getTopic().length() != 0) {
				holder.topic.setText(msg.getTopic());
			} else {
				Spannable spanSmileys = Smilies.getSmiledText(this.context, msg.getMessage());
				holder.topic.setText(spanSmileys);
			}

			// Wraps the formatted time as "Um <time> Uhr".
			holder.senttime.setText("Um " + Utils.formatToTime(msg.getSenttime()) + " Uhr");

			ImageLoader.getInstance().displayImage(image_url, holder.image);
		}

		return v;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.onlinestatus_header, parent, false);
			holder.label = (TextView) convertView.findViewById(R.id.buddylist_onlinestatus_header);
			holder.label.setTypeface(roboto_light);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The header shows the calendar day of the message at this position, parsed with the
		// pattern yyyy-MM-dd HH:mm:ss.
		String headerText = all_messages.get(position).senttime;
		holder.label.setText(Utils.formatToDay(headerText, "yyyy-MM-dd HH:mm:ss"));
		// return the modified view
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Integer division by DAY_IN_MILLIS gives one id per 24-hour window, and headers appear
		// where the id changes between neighbouring rows. For millisecond timestamps, 90,000,000
		// and 100,000,000 both give 1, while 180,000,000 gives 2.
		return Utils.dateToUnixTimestamp(all_messages.get(position).senttime) / DateUtils.DAY_IN_MILLIS;
	}

	// Hides the progress indicator when the network request
	// for messages has failed.
	@Override
	public void onNetworkFailed() {
		// Called instead of setData when a fetch started by the constructor or forceReload fails,
		// so the spinner does not stay on.
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	class HeaderViewHolder {
		TextView label;
	}

	/**
	 * Holds a row's child views so getView finds them without repeated lookups.
	 */
	public static class ViewHolder {
		public TextView username;
		public TextView senttime;
		public ImageView image;
		public TextView topic;
		public TextView msg_to;

		public RelativeLayout msg_box;
	}
}
