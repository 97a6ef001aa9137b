/*
 * Static help screen: inflates the help layout, gives its five text views the Roboto Light
 * typeface and makes e-mail addresses in the crash text tappable. The typeface is loaded in
 * onCreate, which runs before onCreateView uses it. On resume the sliding menu is closed so the
 * help text is visible, and the home item toggles the menu.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.PhotosAdapter;

/**
 * HelpFragment represents a short list of helpful advice
 * 
 */
public class HelpFragment extends SherlockFragment {

	private Context context;
	private APICaller api;

	private PhotosAdapter adapter;
	private Resources res;

	private ProgressDialog dialog = null;

	private MainContainerActivity activity;

	private TUData tudata;

	private DBHelper database;

	private Button callTalkButton;

	private Button notificationButton;

	private Typeface roboto_light;

	public LinearLayout list_loader;

	public Button load_button;

	private View footer;

	private TextView debug_textview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		// Registers the host as the active activity with the shared TUData object, as the forum
		// fragments do.
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());

		api = database.getApi();
		res = getResources();
		// A fragment only receives onOptionsItemSelected, including the home item handled below,
		// when it reports an options menu.
		setHasOptionsMenu(true);

		// Must be loaded here: onCreateView applies it to each text view and would otherwise pass
		// null.
		roboto_light = Utils.getRobotoLight(context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Layout XML
		View view = inflater.inflate(R.layout.help, container, false);
		
		TextView title = (TextView) view.findViewById(R.id.help_push_title);
		title.setTypeface(roboto_light);
		
		TextView push_header = (TextView) view
				.findViewById(R.id.help_push_header);
		push_header.setTypeface(roboto_light);

		TextView push_content = (TextView) view
				.findViewById(R.id.help_push_text);
		push_content.setTypeface(roboto_light);

		TextView crash_header = (TextView) view
				.findViewById(R.id.help_crash_header);
		crash_header.setTypeface(roboto_light);

		TextView crash_text = (TextView) view.findViewById(R.id.help_crash_text);
		crash_text.setTypeface(roboto_light);
		// Turns e-mail addresses in the crash text into links that open a mail app.
		Linkify.addLinks(crash_text, Linkify.EMAIL_ADDRESSES);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The title is a fixed string here, not a string resource.
		getSherlockActivity().getSupportActionBar().setTitle("Hilfe");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Closes the sliding menu on every resume so the help content is visible.
		activity.getSlidingMenu().showContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			// The home button toggles the sliding menu; every other item goes to the superclass.
			activity.toggle();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
}
