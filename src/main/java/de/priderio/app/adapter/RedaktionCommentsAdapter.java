/*
 * Shows the comments of one article as a paged list, and lets the user open an author's profile or
 * reply to a comment. The constructor fills the list, and a map keyed by comment id, from the
 * first page returned by DBHelper.getArticleComments. loadMore sets a flag and asks for the next
 * page, starting at the current list size, so that setData appends the batch instead of replacing
 * the list. forceReload asks again for every row loaded so far. setData also sets the fragment's
 * load button, loader and empty label.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.Smilies;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.RedaktionCommentsFragment;
import de.priderio.app.fragments.RedaktionComposeFragment;
import de.priderio.app.models.ArticleComment;
import de.priderio.app.models.User;

import java.util.ArrayList;

public class RedaktionCommentsAdapter extends RefreshAdapter {

	// API objects
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private APICaller api;

	// Comment lists
	private ArrayList<ArticleComment> comments = new ArrayList<ArticleComment>();
	/**
	 * Comments keyed by id, which getView uses to find the comment a reply refers to. The code
	 * shown never clears it, so it can keep entries that a replacing setData removed from
	 * comments.
	 */
	private SparseArray<ArticleComment> commentMap = new SparseArray<ArticleComment>();

	// TU data
	private User myself;
	private int articleid;

	// Typefaces
	private Typeface roboto_light;
	private Typeface roboto_regular;
	private Typeface roboto_medium;

	// Constants
	private String maleSymbol;
	private String femaleSymbol;

	private RedaktionCommentsFragment fragment;

	// List mechanics
	private final String base_image_url_mobile = "http://www.team-ulm.de/fotos/profil/mobile/";
	/**
	 * Set by loadMore and read by the next setData to choose append over replace. Both setData and
	 * onNetworkFailed reset it, so a failed page request does not make a later reload append.
	 */
	private boolean loadMore = false;

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		public RelativeLayout userWrapper;
		public ImageView user_picture;
		public TextView user;
		public TextView user_age;
		public TextView user_gender;
		public TextView user_tumember;

		public TextView user_response;

		public TextView date;
		public TextView text;

		public LinearLayout button_wrapper;
		public ImageButton expand;
		public Button response;
	}

	/**
	 * context must be the MainContainerActivity, since it is cast to it. fragment must own the
	 * list, because setData and the reply button use its load_button, list_loader, list view and
	 * title.
	 */
	public RedaktionCommentsAdapter(Context context, int articleid, RedaktionCommentsFragment fragment) {
		this.context = context;

		activity = (MainContainerActivity) this.context;
		tudata = (TUData) this.context.getApplicationContext();
		database = tudata.getDatabase(this.context);
		api = database.getApi();

		this.articleid = articleid;
		this.fragment = fragment;

		// Get typefaces
		roboto_light = Utils.getRobotoLight(this.context);
		roboto_regular = Utils.getRobotoRegular(this.context);

		myself = database.getMyself(false, null);

		activity.setSupportProgressBarIndeterminateVisibility(true);

		// Read constants for gender symbols
		maleSymbol = context.getResources().getString(R.string.user_male_symbol);
		femaleSymbol = context.getResources().getString(R.string.user_female_symbol);

		// Asks for the first page from offset 0. The returned list becomes the initial content,
		// and the adapter passes itself so that later results can arrive through setData.
		this.comments = database.getArticleComments(this.articleid, 0, Constants.REDAKTION_COMMENTS_PER_PAGE, true, this, true);
		for (ArticleComment comment : comments) {
			commentMap.append(comment.id, comment);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(ArrayList arrayList, String dataTag) {
		// After loadMore the batch goes after the rows already shown. Otherwise it replaces the
		// list, which is how forceReload refreshes it.
		if (loadMore) {
			comments.addAll((ArrayList<ArticleComment>) arrayList);
			loadMore = false;
		} else {
			this.comments = (ArrayList<ArticleComment>) arrayList;
		}

		// The whole list is indexed again each time. SparseArray.append with an id already present
		// replaces that entry, so each id maps to its latest comment object.
		for (ArticleComment comment : comments) {
			commentMap.append(comment.id, comment);
		}

		this.notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// This checks the batch size, not the merged total, and a full batch means more pages may
		// exist. For example, with a page size of 10, a batch of 7 hides the load button and a
		// batch of 10 shows it. The loader is hidden either way.
		if (arrayList.size() < Constants.REDAKTION_COMMENTS_PER_PAGE) {
			fragment.load_button.setVisibility(View.GONE);
			fragment.list_loader.setVisibility(View.GONE);
		} else {
			fragment.load_button.setVisibility(View.VISIBLE);
			fragment.list_loader.setVisibility(View.GONE);
		}

		// The list view shows its empty view when there are no rows, and here its spinner is
		// swapped for the empty label.
		if (this.comments.size() == 0) {
			fragment.getListView().getEmptyView().findViewById(R.id.list_empty_label).setVisibility(View.VISIBLE);
			fragment.getListView().getEmptyView().findViewById(R.id.list_empty_spinner).setVisibility(View.GONE);
		}
	}

	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// Asks again for as many rows as are loaded, starting at offset 0. After two pages of 10
		// it asks for 20, and since loadMore is not set, setData replaces the list with them.
		database.getArticleComments(articleid, 0, comments.size(), true, this, false);
	}

	public void loadMore() {
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The offset is the current count, so with 10 comments loaded the next request starts at
		// row 10.
		database.getArticleComments(articleid, comments.size(), Constants.REDAKTION_COMMENTS_PER_PAGE, true, this, false);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return comments.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Inflating and setting typefaces happen only for new rows. A recycled row keeps its fonts
		// and its holder in the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.redaktion_comment_item, null);

			holder = new ViewHolder();
			holder.userWrapper = (RelativeLayout) v.findViewById(R.id.user_item);
			holder.user = (TextView) v.findViewById(R.id.redaktion_user_name);
			holder.user.setTypeface(roboto_light);
			holder.user_picture = (ImageView) v.findViewById(R.id.redaktion_user_picture);
			holder.user_age = (TextView) v.findViewById(R.id.redaktion_user_age);
			holder.user_age.setTypeface(roboto_light);
			holder.user_gender = (TextView) v.findViewById(R.id.redaktion_user_gender);
			holder.user_gender.setTypeface(roboto_light);
			holder.user_tumember = (TextView) v.findViewById(R.id.redaktion_user_tumember);
			holder.user_tumember.setTypeface(roboto_light);

			holder.user_response = (TextView) v.findViewById(R.id.redaktion_user_response);
			holder.user_response.setTypeface(roboto_light);

			holder.date = (TextView) v.findViewById(R.id.redaktion_comment_date);
			holder.date.setTypeface(roboto_light);
			holder.text = (TextView) v.findViewById(R.id.redaktion_comment_text);
			holder.text.setTypeface(roboto_light);
			holder.expand = (ImageButton) v.findViewById(R.id.redaktion_comment_expand);
			holder.button_wrapper = (LinearLayout) v.findViewById(R.id.redaktion_comment_button_wrapper);
			holder.response = (Button) v.findViewById(R.id.redaktion_comment_response);
			holder.response.setTypeface(roboto_light);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		// Listeners are set on every bind because each one captures this position's comment.
		// Without this, a recycled row would act on the comment it showed before.
		final ArticleComment comment = comments.get(position);
		if (comment != null) {
			holder.userWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("de.priderio.app.profile.userid", comment.author);
					activity.switchFragment(ProfileFragment.class.getName(), args, Constants.FRAGMENT, true);
				}
			});

			holder.user.setText(comment.user.username);

			// The picture file name is the author's id with .jpg appended, under
			// base_image_url_mobile.
			String image_url = base_image_url_mobile + comment.author + ".jpg";
			ImageLoader.getInstance().displayImage(image_url, holder.user_picture);

			holder.user_age.setText(Integer.toString(comment.user.age));

			// The gender code "m" gives the male symbol, "w" the female one, and anything else
			// gives an empty field, which also clears text left by a recycled row.
			String genderSymbol = "";
			if (comment.user.gender.equals("m")) {
				genderSymbol = maleSymbol;
			} else if (comment.user.gender.equals("w")) {
				genderSymbol = femaleSymbol;
			}
			holder.user_gender.setText(genderSymbol);

			holder.user_tumember.setText((comment.user.teammember) ? "TU" : "");

			// The replied-to comment may not be loaded yet
			if (comment.reply_to > 0 && commentMap.get(comment.reply_to) != null)
				holder.user_response.setText("Antwort auf " + commentMap.get(comment.reply_to).user.username
						+ ",\nBeitrag vom "
						+ Utils.formatTimestamp(commentMap.get(comment.reply_to).date, true) + " Uhr:");
			else
				holder.user_response.setText("");

			holder.date.setText("Geschrieben am: " + Utils.formatTimestamp(comment.date) + " Uhr");

			// The smilies preference is read on every bind, so a change shows the next time rows
			// are drawn. It defaults to off.
			SharedPreferences prefs = tudata.getPrefs();
			boolean allowSmilies = prefs.getBoolean(activity.getResources().getString(R.string.pref_smilies), false);
			if (allowSmilies) {
				holder.text.setText(Smilies.getSmiledText(context, comment.text));
			} else {
				holder.text.setText(comment.text);
			}
			// Final copy of the holder for the expand listener, which shows or hides this row's
			// reply button row and swaps the expander icon to match.
			final ViewHolder holderRef = holder;

			holder.expand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holderRef.button_wrapper.getVisibility() == View.GONE) {
						holderRef.button_wrapper.setVisibility(View.VISIBLE);
						holderRef.expand.setImageResource(R.drawable.expander_close);
					} else {
						holderRef.button_wrapper.setVisibility(View.GONE);
						holderRef.expand.setImageResource(R.drawable.expander_open);
					}
				}
			});

			final int commentUserId = comment.user.userid;
			final int myselfUserId = myself.userid;

			// Opens the compose screen for this article, passing the fragment's title and this
			// comment's id as the reply target.
			holder.response.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putInt("de.priderio.app.redaktion.article.id", articleid);
					args.putString("de.priderio.app.redaktion.article.title", fragment.title);
					args.putInt("de.priderio.app.redaktion.article.comment.reply_to", comment.id);
					activity.switchFragment(RedaktionComposeFragment.class.getName(), args, Constants.FRAGMENT,
							true);
				}
			});

		}

		return v;
	}

	@Override
	public void onNetworkFailed() {
		// Only the progress spinner is turned off here. The load button and loader keep their
		// current state.
		loadMore = false;
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

}
