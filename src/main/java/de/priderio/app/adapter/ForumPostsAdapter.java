/*
 * Shows one forum thread's posts as list rows and keeps the list in step with later fetches. The
 * constructor takes a first page from DBHelper.getForumPosts. forceReload, loadMore and
 * loadFromTop each ask getForumPosts again, passing the adapter itself. Incoming batches reach
 * setData, which swaps or merges them into posts depending on the loadMore and loadFromTop flags,
 * then sets the fragment's load button and empty view. getView fills each row from a post and
 * wires its profile, expand, edit, quote and spam-report actions.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.QuoteFormatter;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.URLImageParser;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.enums.ComposeTypesEnum;
import de.priderio.app.fragments.ForumComposeFragment;
import de.priderio.app.fragments.ForumPostsFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.models.ForumPost;
import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class ForumPostsAdapter extends RefreshAdapter {

	/**
	 * Held both as Context and, cast, as MainContainerActivity, so the adapter must be built with
	 * that activity or the constructor throws ClassCastException.
	 */
	private Context context;
	private MainContainerActivity activity;
	private APICaller api;
	private DBHelper database;
	private TUData tudata;
	private Typeface roboto_light, roboto_regular, roboto_medium;

	/**
	 * A poster's picture URL is this prefix plus the user id plus ".jpg", so user 42 gets
	 * ".../mobile/42.jpg".
	 */
	private final String base_image_url_mobile = "http://www.forum-host.example/fotos/profil/mobile/";
	
	private String maleSymbol;
	private String femaleSymbol;
	
	/**
	 * Both ids pick which posts every getForumPosts call fetches, and both are copied into the
	 * compose screen's bundle on edit and quote.
	 */
	private int topicid;
	private int threadid;
    private User myself;

	/**
	 * Rows in display order; getCount, getItem and getItemId all index into this list.
	 */
	private ArrayList<ForumPost> posts = new ArrayList<ForumPost>();
	
	/**
	 * Set by loadMore and cleared by setData or onNetworkFailed; it tells setData to merge the
	 * next batch instead of replacing the list.
	 */
	private boolean loadMore = false;
	/**
	 * Once loadFromTop sets this, nothing shown clears it, so every later batch is reversed and
	 * loadMore shifts its offset.
	 */
	private boolean loadFromTop = false;
	private boolean scrolledToBottom = false;

	private ForumPostsFragment fragment;

	public ForumPostsAdapter(Context context, int topicid, int threadid, ForumPostsFragment fragment) {
		super();
		
		this.context = context;
		this.activity = (MainContainerActivity) context;
		this.tudata = (TUData) context.getApplicationContext();
		this.database = tudata.getDatabase(context);
		this.api = database.getApi();
		this.topicid = topicid;
		this.threadid = threadid;
		this.fragment = fragment;
		this.roboto_light = Utils.getRobotoLight(context);
		this.roboto_regular = Utils.getRobotoRegular(context);
		// The progress spinner stays on until setData or onNetworkFailed turns it off.
		this.activity.setSupportProgressBarIndeterminateVisibility(true);
		// Used in getView to decide whether a post is the user's own, which shows Edit and hides
		// Spam.
		this.myself = database.getMyself(false, null);
		
		Resources resources = context.getResources();
		maleSymbol = resources.getString(R.string.user_male_symbol);
		femaleSymbol = resources.getString(R.string.user_female_symbol);

		// Only this call keeps getForumPosts' return value. The calls in forceReload, loadMore and
		// loadFromTop ignore it.
		posts = database.getForumPosts(threadid, topicid, 0, Constants.FORUM_POST_PER_PAGE, true, "DESC", true, this, true);
	}

	private void parsePosts(ArrayList<ForumPost> posts) {
		for (ForumPost post : posts) {
			URLImageParser p = new URLImageParser(null, activity);
			post.textFormatted = Html.fromHtml(post.text, p, null);
		}

	}

	@Override
	public void setData(ArrayList items, String type) {
		if (loadMore == true) {
			Log.d("TUAPP", "Posts size: " + items.size());
			if (loadFromTop) {
				Collections.reverse(items);
				posts.addAll(items);
			} else {
				posts.addAll(0, items);
			}
			loadMore = false;
		} else {
			posts = (ArrayList<ForumPost>) items;
			if (loadFromTop) {
				Collections.reverse(posts);
			}
		}
		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// The test uses the size of this batch, not of the merged list. A short batch means no
		// further page, so the load button is hidden. The list loader is hidden either way.
		if (items.size() < Constants.FORUM_POST_PER_PAGE) {
			fragment.load_button.setVisibility(View.GONE);
			fragment.list_loader.setVisibility(View.GONE);
		} else {
			fragment.load_button.setVisibility(View.VISIBLE);
			fragment.list_loader.setVisibility(View.GONE);
		}
		// The empty view switches from spinner to "no data" only here. Nothing shown switches it
		// back once posts later arrive.
		if (posts.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}

	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// Asks again from offset 0 for as many posts as are now shown. loadMore is normally false
		// here, so the result replaces the list instead of being merged.
		database.getForumPosts(threadid, topicid, 0, posts.size(), true, "DESC", true, this, false);
	}

	public void loadMore(String order) {
		Log.d("TUAPP", "Load more order: " + order);
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		int delta = 0;
		if (loadFromTop) {
			delta = 1;
		}
		// The next page starts after the posts already loaded. Under loadFromTop it starts one row
		// earlier, so with 20 loaded the offset is 19, not 20.
		database.getForumPosts(threadid, topicid, posts.size() - delta, Constants.FORUM_POST_PER_PAGE, true, order, true, this, false);
	}

	public void loadFromTop() {
		// Fetches the first page in "ASC" order with loadMore false. setData then replaces the
		// list and reverses that batch.
		loadFromTop = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		database.getForumPosts(threadid, topicid, 0, Constants.FORUM_POST_PER_PAGE, true, "ASC", true, this, false);
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the posts' own ids rather than positions.
		return posts.get(position).id;
	}

	/**
	 * Caches a row's child views on the row through setTag, so a recycled row skips the
	 * findViewById lookups and typeface setup.
	 */
	public static class ViewHolder {
		public RelativeLayout userWrapper;
		public ImageView user_picture;
		public TextView user_gender;
		public TextView user;
		public TextView user_age;
		public TextView user_tumember;
		public TextView user_rank;
		public TextView user_since;
		public TextView user_posts;
		public TextView date;
		public TextView text;
		public LinearLayout button_wrapper;
		public Button edit;
		public Button quote;
		public Button spam;
		public ImageButton expand;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// Only a fresh row is inflated and fitted with fonts. A recycled convertView brings its
		// holder back through getTag.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.forumpost_item, null);

			holder = new ViewHolder();
			holder.userWrapper = (RelativeLayout) v.findViewById(R.id.user_item);
			holder.user = (TextView) v.findViewById(R.id.forum_post_user_name);
			holder.user.setTypeface(roboto_light);
			holder.user_picture = (ImageView) v.findViewById(R.id.forum_post_user_picture);
			holder.user_age = (TextView) v.findViewById(R.id.forum_post_user_age);
			holder.user_age.setTypeface(roboto_light);
			holder.user_gender = (TextView) v.findViewById(R.id.forum_post_user_gender);
			holder.user_gender.setTypeface(roboto_light);
			holder.user_tumember = (TextView) v.findViewById(R.id.forum_post_user_tumember);
			holder.user_tumember.setTypeface(roboto_light);
			holder.user_rank = (TextView) v.findViewById(R.id.forum_post_user_rank);
			holder.user_rank.setTypeface(roboto_light);
			holder.user_since = (TextView) v.findViewById(R.id.forum_post_user_since);
			holder.user_since.setTypeface(roboto_light);
			holder.user_posts = (TextView) v.findViewById(R.id.forum_post_user_posts);
			holder.user_posts.setTypeface(roboto_light);
			holder.date = (TextView) v.findViewById(R.id.forum_post_date);
			holder.date.setTypeface(roboto_light);
			holder.text = (TextView) v.findViewById(R.id.forum_post_text);
			holder.text.setTypeface(roboto_light);
			holder.expand = (ImageButton) v.findViewById(R.id.forum_post_expand);
			holder.button_wrapper = (LinearLayout) v.findViewById(R.id.forum_post_button_wrapper);
			holder.edit = (Button) v.findViewById(R.id.forum_post_edit);
			holder.edit.setTypeface(roboto_light);
			holder.quote = (Button) v.findViewById(R.id.forum_post_quote);
			holder.quote.setTypeface(roboto_light);
			holder.spam = (Button) v.findViewById(R.id.forum_post_spam);
			holder.spam.setTypeface(roboto_light);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final ForumPost post = posts.get(position);

		if (post != null) {
			// Every listener is set again on each bind, because a recycled row would otherwise act
			// on the post it last showed.
			holder.userWrapper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle profileBundle = new Bundle();
					profileBundle.putInt("de.priderio.app.profile.userid", post.userid);
					activity.switchFragment(ProfileFragment.class.getName(), profileBundle,
							Constants.FRAGMENT, true);
				}
			});
			holder.user.setText(post.username);
			String image_url = base_image_url_mobile + post.userid + ".jpg";
			ImageLoader.getInstance().displayImage(image_url, holder.user_picture);
			// An age of -1 leaves the field blank. Any other value is shown as a number.
			if (post.user.age != -1) {
				holder.user_age.setText("" + post.user.age);
			} else {
				holder.user_age.setText("");
			}
			String genderSymbol = "";
			// Only "m" and "w" get a symbol, and any other gender value shows nothing.
			if (post.user != null && post.user.gender.equals("m")) {
				genderSymbol = maleSymbol;
			} else if (post.user != null && post.user.gender.equals("w")) {
				genderSymbol = femaleSymbol;
			}
			holder.user_gender.setText(genderSymbol);
			holder.user_tumember.setText(post.user.teammember ? "TU" : "");
			holder.user_rank.setText(Utils.getRank(post.user.forum_entries));
			holder.user_since.setText("Bei TU seit " + Utils.formatTUSince(post.user.registered_since));
			holder.user_posts.setText(post.user.forum_entries + " Beiträge");
			holder.date.setText("Geschrieben am: " + Utils.formatTimestamp(post.created) + " Uhr");
			// Quote markup is turned into spans first. Smiley images are laid over them only when
			// the smilies preference is on, and it is off by default.
			Spanned spanQuotes = QuoteFormatter.getQuotedText(context, post.text, database);
			if (tudata.getPrefs().getBoolean(activity.getResources().getString(R.string.pref_smilies), false)) {
				Spannable spanSmileys = Smilies.getSmiledText(context, spanQuotes);
				holder.text.setText(spanSmileys);
			} else {
				holder.text.setText(spanQuotes);
			}
			
			Pattern quotePattern = Pattern.compile("tu://.*");
			Linkify.addLinks(holder.text, quotePattern, "tu");
			

			// The final copy lets the expand listener toggle this row's own button bar and icon.
			final ViewHolder expandHolder = holder;
			holder.expand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (expandHolder.button_wrapper.getVisibility() == View.GONE) {
						expandHolder.button_wrapper.setVisibility(View.VISIBLE);
						expandHolder.expand.setImageResource(R.drawable.expander_close);
					} else {
						expandHolder.button_wrapper.setVisibility(View.GONE);
						expandHolder.expand.setImageResource(R.drawable.expander_open);
					}
				}
			});

			// Edit is shown only for posts whose author id equals the signed-in user's id.
			if (post.user.userid == myself.userid) {
				holder.edit.setVisibility(View.VISIBLE);
			} else {
				holder.edit.setVisibility(View.GONE);
			}

			holder.edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d("TUAPP", "Post id: " + post.id);
					Bundle bundle = new Bundle();
					bundle.putInt("de.priderio.app.forum.topic.id", topicid);
					bundle.putInt("de.priderio.app.forum.thread.id", threadid);
					bundle.putInt("de.priderio.app.forum.post.id", post.id);
					bundle.putInt("de.priderio.app.forum.post.user.id", post.userid);
					bundle.putString("de.priderio.app.forum.thread.title", fragment.title);
					bundle.putInt("de.priderio.app.forum.compose_mode", ComposeTypesEnum.EDIT_POST.getMode());

					// Only the thread's first post may change the subject, and only when the
					// fragment allows subject edits. Every other edit sends false.
					if (fragment.editSubject && post.isFirstPost) {
						bundle.putBoolean("de.priderio.app.forum.post.editSubject", fragment.editSubject);
					} else {
						bundle.putBoolean("de.priderio.app.forum.post.editSubject", false);
					}

					bundle.putString("de.priderio.app.forum.post.editText", post.text);
					activity.switchFragment(ForumComposeFragment.class.getName(), bundle,
							Constants.FRAGMENT, true);
				}
			});

			// Quoting opens the compose screen in create mode with the whole post text as
			// quoteText, so no post id is sent.
			holder.quote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("de.priderio.app.forum.topic.id", topicid);
					bundle.putInt("de.priderio.app.forum.thread.id", threadid);
					bundle.putInt("de.priderio.app.forum.post.user.id", post.userid);
					bundle.putString("de.priderio.app.forum.thread.title", fragment.title);
					bundle.putInt("de.priderio.app.forum.compose_mode", ComposeTypesEnum.CREATE_POST.getMode());
					bundle.putString("de.priderio.app.forum.post.quoteText", post.text);

					activity.switchFragment(ForumComposeFragment.class.getName(), bundle,
							Constants.FRAGMENT, true);
				}
			});
			
			
			// The spam button appears only on other users' posts.
			if (post.user.userid != myself.userid) {
				holder.spam.setVisibility(View.VISIBLE);
				holder.spam.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						api.sendForumSpamReport(topicid, threadid, post.id);
						Toast.makeText(context, "Dieser Beitrag wurde als Spam an TU gemeldet.", Toast.LENGTH_SHORT).show();
						// The button is hidden after reporting, but the next bind of a row for
						// another user's post shows it again.
						v.setVisibility(View.GONE);
					}
				});
			} else {
				holder.spam.setVisibility(View.GONE);
			}
		}

		return v;
	}

	@Override
	public void onNetworkFailed() {
		// Clearing loadMore makes the next setData replace the list rather than merge into it.
		// loadFromTop stays as it was.
		loadMore = false;
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
