/*
 * Lists photo galleries page by page, starting with a database request for the first page that
 * also asks the database to call back with fresh data. setData either replaces the list or, after
 * loadMore, appends to it. It then shows the load-more button only when a full page came back. The
 * loadMore flag is the only state linking a loadMore request to its callback, and onNetworkFailed
 * clears it.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
import de.priderio.app.fragments.PhotosFragment;
import de.priderio.app.models.Gallery;

import java.util.ArrayList;

public class PhotosAdapter extends RefreshAdapter {

	/**
	 * Grows by whole pages through loadMore; its size is the offset of the next page.
	 */
	private ArrayList<Gallery> galleries = new ArrayList<Gallery>();
	/**
	 * Set by loadMore and cleared by the next setData or onNetworkFailed; while set, incoming
	 * galleries are appended instead of replacing the list.
	 */
	private boolean loadMore = false;

	private Context context;
	private PhotosFragment fragment;
	private MainContainerActivity activity;

	private DBHelper database;
	private TUData tudata;

	private Typeface roboto_light, roboto_regular, roboto_medium;

	public PhotosAdapter(Context context, PhotosFragment fragment) {
		this.context = context;
		this.fragment = fragment;
		this.activity = (MainContainerActivity) context;

		this.tudata = (TUData) context.getApplicationContext();
		this.database = tudata.getDatabase(context);

		this.roboto_light = Utils.getRobotoLight(this.context);
		this.roboto_regular = Utils.getRobotoRegular(this.context);
		
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The returned cached galleries show at once; the fetch result arrives later through
		// setData, which turns the spinner off.
		galleries = database.getGalleries(0, Constants.GALLERY_PER_PAGE, true, this, true);
	}

	// This method will be called by the DBHelper class, when
	// a new list with Galleries have been loaded
	@Override
	public void setData(ArrayList new_galleries, String type) {
		if (loadMore == true) {
			galleries.addAll(new_galleries);
			loadMore = false;
		} else {
			galleries = new_galleries;
		}

		notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// A short page means the end was reached. With a page size of 20, a reply of 12 hides the
		// button, while a reply of exactly 20 keeps it even if nothing more exists.
		if (new_galleries.size() < Constants.GALLERY_PER_PAGE) {
			fragment.load_button.setVisibility(View.GONE);
			fragment.list_loader.setVisibility(View.GONE);
		} else {
			fragment.load_button.setVisibility(View.VISIBLE);
			fragment.list_loader.setVisibility(View.GONE);
		}
		// The empty state is judged on the whole list, so an empty appended page after earlier
		// results does not show it.
		if (galleries.isEmpty() == true) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}

	// force an update on the screen data
	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The result is delivered to setData, and with loadMore false it replaces the list.
		database.getGalleries(0, Constants.GALLERY_PER_PAGE, true, this, false);
	}

	public void loadMore() {
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The current count is the offset, e.g. with 40 galleries loaded the request starts at
		// index 40.
		database.getGalleries(galleries.size(), Constants.GALLERY_PER_PAGE, true, this, false);
	}

	@Override
	public int getCount() {
		return galleries.size();
	}

	@Override
	public Object getItem(int position) {
		return galleries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return galleries.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// Views are inflated only when no recycled row is offered, and the holder keeps the child
		// lookups.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.gallery_item, null);

			holder = new ViewHolder();
			holder.preview = (ImageView) v.findViewById(R.id.gallery_preview_picture);
			holder.title = (TextView) v.findViewById(R.id.gallery_title);
			holder.title.setTypeface(roboto_light);
			holder.location = (TextView) v.findViewById(R.id.gallery_location);
			holder.location.setTypeface(roboto_light);
			holder.date = (TextView) v.findViewById(R.id.gallery_date);
			holder.date.setTypeface(roboto_light);
			holder.pictures = (TextView) v.findViewById(R.id.gallery_pictures);
			holder.pictures.setTypeface(roboto_light);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Gallery gallery = galleries.get(position);

		if (gallery != null) {
			// get preview image if there are pictures
			if (gallery.pictures >= 1) {
				// The preview URL is built from the gallery's base path and its best picture id.
				String image_url = "http://www.portal.example" + gallery.baseURL + gallery.best + ".jpg";
				ImageLoader.getInstance().displayImage(image_url, holder.preview);
			} else {
				// Cancelling and clearing keeps a recycled row from showing, or later receiving,
				// the previous gallery's picture.
				ImageLoader.getInstance().cancelDisplayTask(holder.preview);
				holder.preview.setImageDrawable(null);
			}

			holder.title.setText(gallery.title);
			holder.location.setText(gallery.location);
			holder.date.setText(Utils.formatToDay(gallery.date, "yyyy-MM-dd"));
			holder.pictures.setText(gallery.pictures + " Fotos");

		}

		return v;
	}
	
	// Hides the progress indicator when the network request
	// for galleries has failed.
	@Override
	public void onNetworkFailed() {
		// Without this reset, the next forceReload result would be appended to the list rather
		// than replacing it.
		loadMore = false;
		if (this.activity != null) {
			this.activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	public static class ViewHolder {
		public TextView title;
		public ImageView preview;
		public TextView location;
		public TextView date;
		public TextView pictures;
	}
}
