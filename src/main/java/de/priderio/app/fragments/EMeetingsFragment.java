/*
 * Lists eMeeting posts, filtered by gender through two action bar tabs and by age group through a
 * choice dialog. Both choices are saved in shared preferences under keys that onCreate reads back,
 * so the last filter is restored. The tabs are created in onCreate, but the adapter that receives
 * this fragment only exists from onActivityCreated on, so tab selections before then are ignored.
 * A list footer with a load button asks the adapter for more items. Tab navigation is switched on
 * in onResume and back to standard in onPause.
 */
package de.priderio.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
import de.priderio.app.adapter.eMeetingsAdapter;
import de.priderio.app.models.eMeeting;

public class EMeetingsFragment extends SherlockListFragment {

	private MainContainerActivity activity;
	private TUData tudata;
	private DBHelper database;
	private Context context;
	private Resources res;
	private APICaller api;
	private ProgressDialog dialog = null;
	private eMeetingsAdapter adapter;
	/**
	 * 1 selects the female tab and 0 the male tab; it is loaded from prefs in onCreate, with 1 as
	 * the default.
	 */
	public int currentGender = 1;
	/**
	 * Index into the age-group array chosen in the dialog; it defaults to 0.
	 */
	public int currentRange = 0;
	private View footer;
	/**
	 * The footer's loader and load button switch visibility in opposite directions: a tap hides
	 * the button and shows the loader.
	 */
	public LinearLayout list_loader;
	public Button load_button;
	private ActionBar actionBar;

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

		currentRange = tudata.getPrefs().getInt(
				"de.priderio.app.emeeting.last_choosen_age", 0);
		currentGender = tudata.getPrefs().getInt(
				"de.priderio.app.emeeting.last_choosen_gender", 1);

		// setup action bar for tabs
		actionBar = activity.getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

				// Tabs are added and selected in onCreate, before onActivityCreated creates the
				// adapter, so those early selections return here without reloading.
				if (adapter == null) {
					return;
				}

				// The tag is 1 for the first tab and 0 for the second, as set when the tabs are
				// added below.
				int gender = (Integer) tab.getTag();

				// write to prefs
				tudata.getPrefs()
						.edit()
						.putInt("de.priderio.app.emeeting.last_choosen_gender", gender)
						.commit();

				// fetch from the API when the timeout has expired or the
				// gender was changed
				boolean fetchFromApi = false;
				// Example: going from the female tab (1) to the male tab (0) always fetches from
				// the API; picking the gender already in use fetches only when mayFetchNewData
				// allows it, and otherwise passes false.
				if (database
						.mayFetchNewData(Constants.PREF_TIMEOUT_EMEETINGS_UPDATE_FETCH) == true
						|| currentGender != gender) {
					fetchFromApi = true;
				}

				// set current gender, reload adapter
				currentGender = gender;

				adapter.forceLocalAndRemoteReload(fetchFromApi);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

				activity.setSupportProgressBarIndeterminateVisibility(false);
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

			}
		};

		// clear tabs and create them
		actionBar.removeAllTabs();

		actionBar.addTab(actionBar
				.newTab()
				.setText("Weiblich")
				.setTag(Integer.valueOf(1))
				.setTabListener(tabListener));

		actionBar.addTab(actionBar
				.newTab()
				.setText("Männlich")
				.setTag(Integer.valueOf(0))
				.setTabListener(tabListener));

		// Maps the saved gender to a tab position: 1 selects position 0 (female), and any other
		// value selects position 1 (male).
		actionBar.setSelectedNavigationItem((currentGender == 1) ? 0 : 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.emeetings, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// set title for actionbar
		getSherlockActivity().getSupportActionBar().setTitle(
				getResources().getString(R.string.ab_label_emeetings));

		adapter = new eMeetingsAdapter(context, this);

		footer = getSherlockActivity().getLayoutInflater().inflate(
				R.layout.emeetings_footer, null);

		load_button = (Button) footer.findViewById(R.id.emeetings_more_button);
		list_loader = (LinearLayout) footer
				.findViewById(R.id.emeetings_more_loader);

		load_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// show the loading indicator
				list_loader.setVisibility(View.VISIBLE);
				load_button.setVisibility(View.GONE);

				adapter.loadMore();
			}
		});

		// Clearing the adapter first lets the null check pass, so the footer is added before the
		// real adapter is set; older ListView versions accept footers only before setAdapter.
		setListAdapter(null);
		if (getListAdapter() == null) {
			getListView().addFooterView(footer);
		}

		setListAdapter(adapter);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onResume() {

		super.onResume();

		// set tabs
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// make sure the content is shown instead of the sliding menu
		activity.getSlidingMenu().showContent();
	}

	@Override
	public void onPause() {

		super.onPause();

		// disable navigation tabs
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// get according item (the footer row has none)
		final eMeeting item = (eMeeting) l.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		
		Bundle args = new Bundle();
		// The poster's user id is the only argument handed to the profile fragment.
		args.putInt("de.priderio.app.profile.userid", item.userid);
		activity.switchFragment(ProfileFragment.class.getName(), args, Constants.FRAGMENT, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.emeetings_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// action bar button
		case android.R.id.home:
			activity.toggle();
			return true;

		case R.id.menu_reload:

			// force reload
			if (adapter != null)
				adapter.forceReload();

			// inform user when network not available
			if (!Utils.isNetworkAvailable(getSherlockActivity())) {
				Toast.makeText(getSherlockActivity(),
						res.getString(R.string.network_no_connection),
						Toast.LENGTH_SHORT).show();
			}

			return true;

		case R.id.menu_compose:

			Bundle bundle = new Bundle();
			
			// The compose fragment reads no arguments, so an empty bundle is enough.
			activity.switchFragment(EMeetingComposeFragment.class.getName(), bundle, Constants.FRAGMENT, true);

			return true;

		case R.id.menu_age_filter:

			// show single choice dialog for the age group
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// OK always reloads with a remote fetch, since the age choice may have changed; the
			// choice itself is already saved by the item listener below.
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							adapter.forceLocalAndRemoteReload(true);
						}
					});

			// The saved index preselects the matching entry, and 0 is used when nothing was saved.
			int currentValue = tudata.getPrefs().getInt(
					"de.priderio.app.emeeting.last_choosen_age", 0);

			builder.setSingleChoiceItems(R.array.emeetings_age_groups,
					currentValue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each tap saves the index right away, so leaving the dialog without
							// OK keeps the new range for the next load but starts no reload.
							currentRange = which;

							// write to prefs
							SharedPreferences.Editor editor = tudata.getPrefs()
									.edit();
							editor.putInt("de.priderio.app.emeeting.last_choosen_age",
									which);
							editor.commit();
						}
					});
			builder.setTitle("Altersgruppe wählen");

			AlertDialog dialog = builder.create();
			dialog.show();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
