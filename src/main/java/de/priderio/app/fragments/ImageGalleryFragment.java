/*
 * Shows image URLs from the fragment arguments as the pages of a ViewPager, opening on a given
 * page. Each page loads its image through the shared ImageLoader and shows a progress bar while
 * loading. onCreate reads the arguments before onCreateView builds the pager, so the page count
 * and start page are known when the pager is created. The home button calls toggle on the hosting
 * MainContainerActivity.
 */
package de.priderio.app.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.priderio.app.Constants;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.activities.MainContainerActivity;

/**
 * ImageGalleryFragment
 *  Shows the images of an article or a photo gallery, one per page.
 */
public class ImageGalleryFragment extends SherlockFragment {

	private TUData tudata;
	private MainContainerActivity activity;
	/**
	 * Starts empty instead of null, so getCount returns 0 when no arguments or no URL array were
	 * given.
	 */
	private String[] imageUrls = new String[0];
	private int position;

	public ImageGalleryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Casts the host, so this fragment only works inside a MainContainerActivity; any other
		// host throws ClassCastException here.
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		setHasOptionsMenu(true);

		if (getArguments() != null) {
			String[] urls = getArguments().getStringArray(Constants.F_REDAKTION_ARTICLE_IMAGES);
			if (urls != null) imageUrls = urls;
			// Without a stored position, the gallery opens on the first image.
			position = getArguments().getInt(Constants.F_REDAKTION_ARTICLE_IMAGES_POSITION, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewPager pager = new ViewPager(getSherlockActivity());
		pager.setAdapter(new ImagePagerAdapter(inflater));
		// This is called after setAdapter, so the pager already knows how many pages exist when it
		// moves to the start page.
		pager.setCurrentItem(position);
		return pager;
	}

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

	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;

		ImagePagerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without attaching; the page is added to the container by hand below and
			// removed again in destroyItem.
			View page = inflater.inflate(R.layout.imageview, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.imageview);
			final ProgressBar bar = (ProgressBar) page.findViewById(R.id.imageView_loader);

			// The listener only shows and hides the progress bar; the ImageLoader itself puts the
			// bitmap into the ImageView.
			ImageLoader.getInstance().displayImage(imageUrls[position], image, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					bar.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					bar.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					bar.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					bar.setVisibility(View.GONE);
				}
			});

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is identified by its root view, which is the object instantiateItem
			// returns.
			return view == object;
		}
	}
}
