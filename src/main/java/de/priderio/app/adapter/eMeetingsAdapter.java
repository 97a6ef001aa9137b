/*
 * Pages through eMeetings filtered by the fragment's currentGender and currentRange.
 * forceLocalAndRemoteReload sets the list at once from the value getEMeetings returns. forceReload
 * requests the first page again, and loadMore asks for the next page at the current list size
 * while flagging setData to append. setData otherwise replaces the list, sets the load button and
 * loader from the batch size, and shows the no-data label when the list ends up empty.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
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
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.EMeetingsFragment;
import de.priderio.app.models.eMeeting;

import java.util.ArrayList;

public class eMeetingsAdapter extends RefreshAdapter {

	// API objects
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;

	// Meeting list
	private ArrayList<eMeeting> emeetings = new ArrayList<eMeeting>();

	// Typefaces
	private Typeface roboto_light;
	private Typeface roboto_regular;
	private Typeface roboto_medium;

	// Constants
	private String maleSymbol;
	private String femaleSymbol;

	private EMeetingsFragment fragment;

	// List mechanics
	private final String base_image_url_mobile = "http://www.team-ulm.de/fotos/profil/mobile/";
	/**
	 * Set by loadMore and cleared by setData or onNetworkFailed. A failed page request therefore
	 * does not make the next delivered list append.
	 */
	boolean loadMore = false;

	public static class ViewHolder {
		public RelativeLayout userWrapper;
		public ImageView picture;
		public TextView username;
		public TextView date;
		public TextView meetage;
		public TextView meetmsg;
		public TextView gender;
	}

	/**
	 * The list starts empty. Nothing is requested until a reload method or loadMore is called.
	 */
	public eMeetingsAdapter(Context context, EMeetingsFragment fragment) {
		this.context = context;
		this.fragment = fragment;

		activity = (MainContainerActivity) this.context;
		tudata = (TUData) this.context.getApplicationContext();
		database = tudata.getDatabase(this.context);

		// Get typefaces
		roboto_light = Utils.getRobotoLight(this.context);
		roboto_regular = Utils.getRobotoRegular(this.context);

		// Read constants for gender symbols
		maleSymbol = context.getResources().getString(R.string.user_male_symbol);
		femaleSymbol = context.getResources().getString(R.string.user_female_symbol);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(ArrayList arrayList, String dataTag) {
		// After loadMore the batch goes after the meetings already shown; otherwise it replaces
		// the whole list.
		if (loadMore) {
			emeetings.addAll((ArrayList<eMeeting>) arrayList);
			loadMore = false;
		} else {
			this.emeetings = (ArrayList<eMeeting>) arrayList;
		}

		// This checks the batch size rather than the total. For example, with a page size of 10, a
		// batch of 4 hides the load button, which means no further page is expected, and a batch
		// of 10 shows it.
		if (arrayList.size() < Constants.EMEETINGS_PER_PAGE) {
			fragment.load_button.setVisibility(View.GONE);
			fragment.list_loader.setVisibility(View.GONE);
		} else {
			fragment.load_button.setVisibility(View.VISIBLE);
			fragment.list_loader.setVisibility(View.GONE);
		}

		this.notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		if (emeetings.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}

	public void forceReload() {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// Always asks for only the first page from offset 0. A reload after paging therefore
		// leaves one page once the replacing setData runs.
		database.getEMeetings(fragment.currentGender,
						fragment.currentRange, 0, Constants.EMEETINGS_PER_PAGE, true, this, false);
		this.notifyDataSetChanged();
	}

	public void forceLocalAndRemoteReload(boolean neednet) {
		// The progress spinner is shown only when neednet asks for a network request.
		activity.setSupportProgressBarIndeterminateVisibility(neednet);
		// The returned list replaces the current one at once, so rows appear without waiting for
		// setData.
		this.emeetings = database.getEMeetings(fragment.currentGender,
								fragment.currentRange, 0, Constants.EMEETINGS_PER_PAGE, neednet, this, true);
		this.notifyDataSetChanged();
	}

	public void loadMore() {
		loadMore = true;
		activity.setSupportProgressBarIndeterminateVisibility(true);
		// The offset is the number of meetings already loaded, so with 20 shown the request starts
		// at row 20.
		database.getEMeetings(fragment.currentGender,
						fragment.currentRange, emeetings.size(), Constants.EMEETINGS_PER_PAGE,
				true, this, false);
	}

	@Override
	public int getCount() {
		return emeetings.size();
	}

	@Override
	public Object getItem(int position) {
		return emeetings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return emeetings.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.emeetings_item, null);

			holder = new ViewHolder();
			holder.userWrapper = (RelativeLayout) v.findViewById(R.id.user_item);
			holder.picture = (ImageView) v.findViewById(R.id.emeeting_user_picture);
			holder.username = (TextView) v.findViewById(R.id.emeeting_user_name);
			holder.username.setTypeface(roboto_light);
			holder.date = (TextView) v.findViewById(R.id.emeeting_date);
			holder.date.setTypeface(roboto_light);
			holder.meetage = (TextView) v.findViewById(R.id.emeeting_user_age);
			holder.meetage.setTypeface(roboto_light);
			holder.meetmsg = (TextView) v.findViewById(R.id.emeetings_text);
			holder.meetmsg.setTypeface(roboto_light);
			holder.gender = (TextView) v.findViewById(R.id.emeeting_user_gender);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		eMeeting emeeting = emeetings.get(position);
		if (emeeting != null) {
			// The picture file name is the meeting author's user id with .jpg appended, under
			// base_image_url_mobile.
			String image_url = base_image_url_mobile + emeeting.userid + ".jpg";
			ImageLoader.getInstance().displayImage(image_url, holder.picture);

			holder.username.setText(emeeting.username);
			holder.date.setText(Utils.formatTimestamp(emeeting.date) + " Uhr");

			// An age of 0 or less leaves the field blank, while 25 shows "25 Jahre alt".
			if (emeeting.meetage <= 0)
				holder.meetage.setText("");
			else
				holder.meetage.setText(emeeting.meetage + " Jahre alt");

			holder.meetmsg.setText(emeeting.meetmsg);

			// Gender here is numeric: 0 gives the male symbol, 1 the female one, and any other
			// value an empty field.
			if (emeeting.gender == 0) {
				holder.gender.setText(maleSymbol);
			} else if (emeeting.gender == 1) {
				holder.gender.setText(femaleSymbol);
			} else {
				holder.gender.setText("");
			}

		}

		return v;
	}

	@Override
	public void onNetworkFailed() {
		// Clears the append flag and turns off the spinner. The load button and loader keep their
		// state.
		loadMore = false;
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}
}
