/*
 * Runs a user search through DBHelper and shows the matching users. startSearch turns on the
 * progress spinner and the empty-view spinner and passes the adapter as the receiver of results.
 * setData then swaps in the new users and, if there are none, replaces the spinner with a no-data
 * label. getView binds the picture, name, gender, age, team-member flag and common-buddy count,
 * resetting visibilities that earlier bindings of a recycled row may have changed.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.UserSearchFragment;
import de.priderio.app.models.User;

import java.util.ArrayList;

public class UserSearchAdapter extends RefreshAdapter {

	// API objects
	private Context context;
	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private UserSearchFragment fragment;

	// User lists
	private ArrayList<User> users = new ArrayList<User>();

	// Fonts for UI elements
	private Typeface roboto_light;

	// Strings required for gender symbols
	private Resources res;

	public static class ViewHolder {
		public ImageView profile_image;
		public TextView username;
		public TextView gender;
		public TextView age;
		public TextView member;
		public TextView status;
	}

	/**
	 * context must be the MainContainerActivity, since it is cast to it, and fragment must own the
	 * list whose empty view startSearch and setData change.
	 */
	public UserSearchAdapter(Context context, UserSearchFragment fragment) {
		this.context = context;
		this.fragment = fragment;

		activity = (MainContainerActivity) this.context;
		tudata = (TUData) this.context.getApplicationContext();
		database = tudata.getDatabase(this.context);

		res = context.getResources();

		// Get font "Roboto"
		roboto_light = Utils.getRobotoLight(context);
	}

	public void startSearch(String query) {
		activity.setSupportProgressBarIndeterminateVisibility(true);
		database.searchUser(query, true, this);

		// The empty view is what the list shows while it has no rows, so its spinner signals a
		// search in progress.
		fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(ArrayList arrayList, String dataTag) {
		// The adapter keeps the same users list object and copies the entries in, so each search
		// result fully replaces the previous one.
		this.users.clear();
		this.users.addAll((ArrayList<User>) arrayList);
		this.notifyDataSetChanged();
		activity.setSupportProgressBarIndeterminateVisibility(false);
		// The label changes only matter when the list is empty, because otherwise the empty view
		// is not displayed.
		if (users.isEmpty()) {
			fragment.getListView().getEmptyView().findViewById(R.id.empty_spinner).setVisibility(View.GONE);
			fragment.getListView().getEmptyView().findViewById(R.id.empty_no_data).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return users.get(position).userid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.user_item, null);

			holder = new ViewHolder();
			holder.profile_image = (ImageView) v.findViewById(R.id.user_picture);
			holder.username = (TextView) v.findViewById(R.id.user_username);
			holder.username.setTypeface(roboto_light);
			holder.gender = (TextView) v.findViewById(R.id.user_gender);
			holder.age = (TextView) v.findViewById(R.id.user_age);
			holder.age.setTypeface(roboto_light);
			holder.member = (TextView) v.findViewById(R.id.user_tumember);
			holder.member.setTypeface(roboto_light);
			holder.status = (TextView) v.findViewById(R.id.user_status);
			holder.status.setTypeface(roboto_light);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		User user = users.get(position);
		if (user != null) {
			// The picture file name is the user's id with .jpg appended, under the medium-size
			// profile folder.
			final String image_url = "http://www.team-ulm.de/fotos/profil/medium/" + user.getId() + ".jpg";
			ImageLoader.getInstance().displayImage(image_url, holder.profile_image);

			holder.username.setText(user.getUsername());

			// Recycled views may have been hidden before
			holder.gender.setVisibility(View.VISIBLE);
			holder.age.setVisibility(View.VISIBLE);

			// The gender code "m" gives the male symbol and "w" the female one. Any other value
			// hides the field.
			if (user.gender.equals("m")) {
				holder.gender.setText(res.getString(R.string.user_male_symbol));
			} else if (user.gender.equals("w")) {
				holder.gender.setText(res.getString(R.string.user_female_symbol));
			} else {
				holder.gender.setVisibility(View.GONE);
			}
			// An age of -1 or below hides the field. Age 0 is still shown as "0".
			if (user.getAge() > -1) {
				holder.age.setText(user.getAge() + "");
			} else {
				holder.age.setVisibility(View.GONE);
			}

			if (user.teammember) {
				holder.member.setVisibility(View.VISIBLE);
			} else {
				holder.member.setVisibility(View.GONE);
			}

			// A count of 3 shows "3 gemeinsame Buddies.", while 0 or less clears the text that a
			// recycled row may still show.
			if (user.getCommonBuddies() > 0) {
				holder.status.setText(user.getCommonBuddies() + " gemeinsame Buddies.");
			} else {
				holder.status.setText("");
			}
		}

		return v;
	}

	@Override
	public void onNetworkFailed() {
		// Only the progress spinner is turned off. The empty-view spinner that startSearch made
		// visible is left as it is.
		if (activity != null) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

}
