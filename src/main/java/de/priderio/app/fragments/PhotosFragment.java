/*
 * Lists photo galleries through PhotosAdapter, with a footer button that asks the adapter for more
 * entries, and opens a tapped gallery in ImageGalleryFragment. onCreate collects the shared
 * application objects. onActivityCreated builds the adapter and footer and attaches the footer
 * before the adapter is set. A click turns a gallery's picture count and its list of missing
 * picture numbers into arrays of full-size and thumbnail URLs passed to the gallery screen.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.PhotosAdapter;
import de.priderio.app.models.Gallery;

import java.util.ArrayList;
import java.util.HashSet;

public class PhotosFragment extends SherlockListFragment {

	private Resources res;
	private Context context;
	private DBHelper database;
	private TUData tudata;
	private APICaller api;
	private MainContainerActivity activity;
	private PhotosAdapter adapter;
	private ProgressDialog dialog = null;

	private View footer;
	/**
	 * Public, like load_button, so code holding this fragment (the adapter is given it) can switch
	 * between the loader and the button.
	 */
	public LinearLayout list_loader;
	public Button load_button;

	public PhotosFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		api = database.getApi();
		res = getResources();

		setHasOptionsMenu(true);
		getSherlockActivity().setTitle("Fotos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.gallery, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_fotos));

		adapter = new PhotosAdapter(context, this);

		footer = getSherlockActivity().getLayoutInflater().inflate(R.layout.gallery_more, null);
		load_button = (Button) footer.findViewById(R.id.gallery_more_button);
		list_loader = (LinearLayout) footer.findViewById(R.id.gallery_more_loader);
		load_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is swapped for the loading indicator before loadMore runs, so it
				// cannot be pressed again meanwhile.
				list_loader.setVisibility(View.VISIBLE);
				load_button.setVisibility(View.GONE);
				adapter.loadMore();
			}
		});

		// The count check keeps a second footer from being added; the footer is attached before
		// setListAdapter, which ListView requires on older platform versions.
		if (getListView() != null && getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(footer);
		}

		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.getSlidingMenu().showContent();
	}

	/**
	 * List Item was clicked. Go to the desired entry (gallery)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Gallery gallery = (Gallery) l.getItemAtPosition(position);
		// the footer row with the button for more has no gallery
		if (gallery == null) {
			return;
		}

		// missing holds picture numbers as comma-separated text. For "3,7" with 8 pictures, URLs
		// are built for 1, 2, 4, 5, 6 and 8. An empty string yields a set holding "", which
		// matches no number.
		HashSet<String> missing = new HashSet<String>();
		String[] missingPics = gallery.missing.split(",");
		for (String s : missingPics) {
			missing.add(s);
		}

		// The constructor argument is only the initial capacity; both lists start empty.
		ArrayList<String> imageUrls = new ArrayList<String>(gallery.pictures);
		ArrayList<String> thumbUrls = new ArrayList<String>(gallery.pictures);

		// Pictures are numbered from 1 up to and including the count; the full-size and thumbnail
		// lists stay index-aligned because both are filled in the same step.
		for (int i = 1; i <= gallery.pictures; i++) {
			if (!missing.contains("" + i)) {
				imageUrls.add("http://www.nightlife-portal.example" + gallery.baseURL + i + ".jpg");
				thumbUrls.add("http://www.nightlife-portal.example/fotos/parties/" + gallery.location + "/" + gallery.date + "/s_pic" + i + ".jpg");
			}
		}

		Bundle bundle = new Bundle();
		bundle.putStringArray("de.priderio.app.redaktion.article.images", imageUrls.toArray(new String[imageUrls.size()]));
		bundle.putStringArray("de.priderio.app.images.thumbs", thumbUrls.toArray(new String[thumbUrls.size()]));
		bundle.putInt("de.priderio.app.photos.gallery_id", gallery.id);
		bundle.putBoolean("de.priderio.app.photos.count", true);
		activity.switchFragment(ImageGalleryFragment.class.getName(), bundle, Constants.FRAGMENT, true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Reuses the forum menu and hides its compose entry, which has no meaning here.
		inflater.inflate(R.menu.forum_menu, menu);
		menu.findItem(R.id.menu_compose).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.toggle();
			return true;
		case R.id.menu_reload:
			// The adapter is reloaded even when offline; the missing connection is only reported
			// afterwards.
			if (adapter != null) {
				adapter.forceReload();
			}

			if (!Utils.isNetworkAvailable(getSherlockActivity())) {
				Toast.makeText(getSherlockActivity(), res.getString(R.string.network_no_connection), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
