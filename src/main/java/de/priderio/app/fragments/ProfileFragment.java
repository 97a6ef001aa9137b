/*
 * Drives the profile screen through ProfileAdapter and offers reload, message and buddy actions.
 * onCreate collects shared objects and the current user's record. onActivityCreated reads the
 * target userid and optional username from the arguments, sets the title and builds the adapter.
 * The menu compares userid with the current user's record, reloaded on every resume, to hide
 * actions aimed at yourself. onPrepareOptionsMenu sets the buddy entry from the database each time
 * the menu is prepared.
 */
package de.priderio.app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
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
import de.priderio.app.adapter.ProfileAdapter;
import de.priderio.app.models.User;

/**
 * This class is used to display a user's profile.
 */
public class ProfileFragment extends SherlockFragment {

	private ProfileAdapter adapter;
	private int userid;
	private String username;
	private Context context;
	private DBHelper database;
	private TUData tudata;
	private MainContainerActivity activity;
	private User user;
	private Typeface roboto_light;
	private Typeface roboto_regular;
	private User myself;
	private APICaller api;
	private final int GUESTBOOK_WRITE_RESULT = 1005;
	private Resources res;

	public ProfileFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tudata = (TUData) getSherlockActivity().getApplicationContext();
		database = tudata.getDatabase(getSherlockActivity());
		api = database.getApi();
		context = getSherlockActivity();
		res = getResources();

		activity = (MainContainerActivity) getSherlockActivity();

		setHasOptionsMenu(true);

		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);

		myself = database.getMyself(false, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.profile, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_profile));

		// getArguments must be non-null here; a missing id becomes 0.
		userid = getArguments().getInt("de.priderio.app.profile.userid", 0);
		username = getArguments().getString("de.priderio.app.profile.username");

		// With no name passed, a local record supplies it. If the record lacks a name a
		// placeholder is used; with no record at all username stays null and the title is set to
		// null.
		if (username == null) {
			User user = database.getUser(userid, false);
			if (user != null) {
				username = database.getUser(userid, false).getUsername();
				if (username == null)
					username = "L\u00e4dt...";
			}

		}
		getSherlockActivity().getSupportActionBar().setTitle(username);
		adapter = new ProfileAdapter(getSherlockActivity(), userid, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// reload own user data
		myself = database.getMyself(false, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_menu, menu);
		// Adding yourself as a buddy or messaging yourself is hidden on your own profile.
		if (myself != null && myself.userid == userid) {
			menu.findItem(R.id.menu_add_buddy).setVisible(false);
			menu.findItem(R.id.menu_send_message).setVisible(false);
		}
		// The ignore entry is hidden for every profile.
		menu.findItem(R.id.menu_ignore_user).setVisible(false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Runs before each menu display, so the entry reflects buddy changes made elsewhere.
		MenuItem item = menu.findItem(R.id.menu_add_buddy);
		if (database.isBuddy(userid)) {
			item.setTitle(res.getString(R.string.menu_remove_buddy));
			item.setIcon(R.drawable.ic_menu_remove_buddy);
		} else {
			item.setTitle(res.getString(R.string.menu_add_buddy));
			item.setIcon(R.drawable.ic_menu_add_buddy);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Bundle bundle = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.toggle();
			return true;
		case R.id.menu_reload:
			// The adapter is set in onActivityCreated, so this assumes the menu is only used after
			// that.
			adapter.forceReload();
			break;
		case R.id.menu_send_message:
			bundle = new Bundle();
			bundle.putInt("de.priderio.app.conversation.userid", userid);
			activity.switchFragment(ConversationFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);
			break;
		case R.id.menu_add_buddy:
			// Toggles buddy state through the database, passing the adapter to the call. The toast
			// and the entry's title and icon are updated at once rather than waiting for the next
			// menu preparation.
			if (database.isBuddy(userid)) {
				database.deleteBuddy(userid, true, adapter);
				Toast.makeText(context, username + " von der Buddylist entfernt.", Toast.LENGTH_SHORT).show();
				item.setTitle(res.getString(R.string.menu_add_buddy));
				item.setIcon(R.drawable.ic_menu_add_buddy);
			} else {
				database.setAsBuddy(userid, true, adapter);
				Toast.makeText(context, username + " als Buddy hinzugef\u00fcgt.", Toast.LENGTH_SHORT).show();
				item.setTitle(res.getString(R.string.menu_remove_buddy));
				item.setIcon(R.drawable.ic_menu_remove_buddy);
			}
			break;
		case R.id.menu_ignore_user:
			api.sendIgnoreUser(userid, null);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Public entry for reloading the profile; it does nothing until the adapter exists.
	 */
	public void reloadProfilePicture(){
		if(adapter!=null){
			Log.d("TUAPP", "Reloading Profile...");
			adapter.forceReload();
		}
	}
}
