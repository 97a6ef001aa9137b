/*
 * Shows editorial articles in a list and a short-news box held by the fragment. The database
 * returns cached article pages and the latest short-news entry at once. When told to fetch, it
 * later delivers fresh data through setData with a type of "getArticles" or "getShortnews".
 * Articles either replace the list or, after loadMore, are appended, while short news only
 * rewrites the fragment's text views. Each setData call hides the progress spinner, whichever
 * request it answers.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.RedaktionFragment;
import de.priderio.app.models.Article;
import de.priderio.app.models.Shortnews;

import java.util.ArrayList;

public class RedaktionAdapter extends RefreshAdapter {

	/**
	 * Set by loadMore and cleared by the next articles result or onNetworkFailed; a short-news
	 * result leaves it untouched.
	 */
	private boolean loadMore = false;

	private ArrayList<Article> articles = new ArrayList<Article>();
	private ArrayList<Shortnews> shortnews = new ArrayList<Shortnews>();

	private Context context;
	private RedaktionFragment fragment;
	private MainContainerActivity activity;

	private DBHelper database;
	private TUData tudata;

	private Typeface roboto_light, roboto_regular;

	/**
	 * limit sets the size of the first page only; later pages use the page-size constant.
	 */
	public RedaktionAdapter(Context c, RedaktionFragment fragm, int limit) {
		this.fragment = fragm;
		this.context = c;
		this.activity = (MainContainerActivity) context;

		this.tudata = (TUData) c.getApplicationContext();
		this.database = tudata.getDatabase(context);

		this.roboto_light = Utils.getRobotoLight(this.context);
		this.roboto_regular = Utils.getRobotoRegular(this.context);
		
		boolean fetch_data = false;
		
		// The spinner is turned on first and turned off again only when no fetch is due.
		activity.setSupportProgressBarIndeterminateVisibility(true);
		if(database.mayFetchNewData("TIMEOUT_ARTICLES_UPDATE_FETCH") == true){
			fetch_data = true;		
		} else {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}

		// First, get cache entries from database
		articles = database.getArticles(0, limit, false, fetch_data, this, true);
		
		// if there are no articles in the cache, get data from server
		if(fetch_data == false && articles.size() == 0){
			// A due fetch already goes to the server, so this second request runs only when the
			// cache was empty and no fetch was planned.
			activity.setSupportProgressBarIndeterminateVisibility(true);
			database.getArticles(0, limit, false, true, this, false);
		}
	}

	@Override
	public void setData(ArrayList news, String type) {

		// Results are told apart by the request name passed as type; any other type only refreshes
		// the list and the spinner.
		if (type.equals("getArticles") == true) {
			if (loadMore == true) {
				articles.addAll(news);
				loadMore = false;
			} else {
				articles = news;
			}
			// Fewer articles than a full page mean there are no more pages, so the load-more
			// button hides; a full page keeps it visible.
			if (news.size() < Constants.REDAKTION_ARTICLES_PER_PAGE) {
				fragment.load_button.setVisibility(View.GONE);
				fragment.list_loader.setVisibility(View.GONE);
			} else {
				fragment.load_button.setVisibility(View.VISIBLE);
				fragment.list_loader.setVisibility(View.GONE);
			}
		} else if (type.equals("getShortnews") == true) {

			shortnews = news;

			// Only the newest entry is shown; an empty result leaves the previous text in place.
			Shortnews shortnews_data = shortnews.size() > 0 ? shortnews.get(0) : null;
			
			if(shortnews_data != null){
				// Each paragraph gets a bullet, so "A\n\nB" becomes "● A\n\n● B".
				fragment.shortnewsContent.setText("● "
						+ shortnews_data.text.replace("\n\n", "\n\n● "));
				fragment.shortnewsDate
						.setText(Utils.formatToDay(shortnews_data.date, "yyyy-MM-dd"));
			}
		}

		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// This check also runs after a short-news result, so an empty article list shows the
		// no-data state then too.
		if (articles.isEmpty() == true) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}

	}

	// force an update on the screen data
	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// Reloads the first page by the page-size constant, not by the constructor's limit, and
		// replaces the list since loadMore is false.
		database.getArticles(0, Constants.REDAKTION_ARTICLES_PER_PAGE, false, true, this, false);
		
		// shortnews
		database.getShortnews(0, 1, true, this, false);
	}

	public void loadMore() {
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The current article count is the offset of the next page; short news is refreshed along
		// with it.
		database.getArticles(articles.size(), Constants.REDAKTION_ARTICLES_PER_PAGE, false, true, this, false);
		
		// shortnews
		database.getShortnews(0, 1, true, this, false);
	}
	
	public void loadShortNews(){
		boolean fetch_data = false;
		
		// Short news has its own timeout, separate from the article fetch.
		if(database.mayFetchNewData("PREF_REDAKTION_SHORTNEWS_TIMEOUT") == true){
			fetch_data = true;
		}
		
		shortnews = database.getShortnews(0, 1, fetch_data, this, true);
		
		// The cached entry returned by the database is shown at once; if a fetch was started, its
		// result arrives again through setData.
		if(shortnews != null && shortnews.size() > 0){
			Shortnews shortnews_data = shortnews.get(0);
		
			if(shortnews_data != null){
				fragment.shortnewsContent.setText("● "
						+ shortnews_data.text.replace("\n\n", "\n\n● "));
				fragment.shortnewsDate.setText(Utils.formatToDay(shortnews.get(0).date, "yyyy-MM-dd"));
			}
		}
		
		notifyDataSetChanged();	
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return articles.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.articles_item, null);

			holder = new ViewHolder();
			holder.image = (ImageView) v.findViewById(R.id.article_picture);
			holder.title = (TextView) v.findViewById(R.id.article_title);
			holder.title.setTypeface(roboto_regular);
			holder.text = (TextView) v.findViewById(R.id.article_text);
			holder.text.setTypeface(roboto_light);
			holder.date = (TextView) v.findViewById(R.id.article_date);
			holder.date.setTypeface(roboto_light);
			holder.num_comments = (TextView) v.findViewById(R.id.article_comments);
			holder.num_comments.setTypeface(roboto_light);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Article article = articles.get(position);

		if (article != null) {
			if (article.imageUrls.size() > 0) {
				// Only the first image URL is used; without one, cancelling and clearing keeps a
				// recycled row from showing another article's picture.
				ImageLoader.getInstance().displayImage(article.imageUrls.get(0), holder.image);
			} else {
				Log.d("TUAPP", "no image urls found");
				ImageLoader.getInstance().cancelDisplayTask(holder.image);
				holder.image.setImageDrawable(null);
			}

			holder.title.setText(article.title);
			

			// sets the styled article text
			holder.text.setText(article.styledText);

			// date and author of the article
			if (article.date != null) {
				// Produces "<time> Uhr von <name>", or just "<time> Uhr" without an author, and
				// blank text without a date.
				if (article.username != null) {
					holder.date.setText(Utils.formatTimestamp(article.date, true) + " Uhr von " + article.username);
				} else {
					holder.date.setText(Utils.formatTimestamp(article.date, true) + " Uhr");
				}
			} else {
				holder.date.setText("");
			}

			// One comment gives "1 Kommentar zu diesem Artikel" and three give "3 Kommentare zu
			// diesem Artikel"; with none the line is hidden.
			if (article.num_comments > 0) {
				holder.num_comments.setVisibility(View.VISIBLE);
				holder.num_comments.setText(article.num_comments + " Kommentar" + (article.num_comments > 1 ? "e" : "")
						+ " zu diesem Artikel");
			} else {
				holder.num_comments.setVisibility(View.GONE);
			}
		}

		return v;
	}

	// Hides the progress indicator when the network request
	// for articles has failed.
	@Override
	public void onNetworkFailed() {
		// Resets the flag so the next articles result replaces the list instead of appending to
		// it.
		loadMore = false;
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	public static class ViewHolder {
		public TextView title;
		public TextView author;
		public TextView text;
		public TextView date;
		public TextView edited;
		public TextView num_comments;
		public ImageView image;
	}
}
