/*
 * Shows a debug screen with heap figures, the screen density and the stored GCM registration id,
 * plus two test buttons. One button posts a sample message notification and the other starts a
 * call intent with a fixed dial string. onCreate collects the shared application object, database
 * and API caller, onCreateView wires the buttons, and onActivityCreated fills the text view once.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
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
import de.priderio.app.gcm.GCMTools;

public class DebugFragment extends SherlockFragment {

	private APICaller api;
	private DBHelper database;
	private MainContainerActivity activity;
	private TUData tudata;
	private Context context;
	private Resources res;
	private PhotosAdapter adapter;
	public LinearLayout list_loader;
	public Button load_button;
	private TextView debug_textview;
	private Button notificationButton;
	private View footer;
	private Button callTalkButton;
	private ProgressDialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getSherlockActivity();

		activity = (MainContainerActivity) this.getSherlockActivity();
		tudata = (TUData) this.getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(this.getSherlockActivity());
		api = database.getApi();
		res = getResources();
		setHasOptionsMenu(true);
		
		// The activity title is set here and the action bar title again in onActivityCreated.
		getSherlockActivity().setTitle("DEBUG");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.debug, container, false);
		
		debug_textview = (TextView) view.findViewById(R.id.debug_text1);
		notificationButton = (Button) view.findViewById(R.id.debug_button1);
		notificationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fixed subject, long sample text, sender name and numeric arguments, so the
				// notification layout can be checked without a real message.
				Utils.showMessageNotification(context, "Der Betreff", "Die Nachricht ist eine etwas längere Geschichte die hier absichtlich länger ist.", "Beispielnutzer", 1036793, 1857203987, 1);
			}
		});
		callTalkButton = (Button) view.findViewById(R.id.debug_call_talk);
		callTalkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly without the dialer; Android allows this
				// only with the CALL_PHONE permission, otherwise startActivity throws a
				// SecurityException.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel: *#*#TALK#*#*"));
				startActivity(callIntent);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle("DEBUG");
		
		// Read once when the activity is created and not refreshed later; totalMemory and
		// freeMemory are JVM heap sizes in bytes, and density is the DisplayMetrics scale factor.
		String totalMem = "" + Runtime.getRuntime().totalMemory();
		String freeMem = "" + Runtime.getRuntime().freeMemory();
		String density = "" + getResources().getDisplayMetrics().density;
				
		// The registration id is read from the preferences held by the application object.
		debug_textview.setText("TotalMemory: "+totalMem+"\nFreeMemory: "+freeMem+"\nScreenDensity: "+density+" dpi"+"\n\nGCM token: "+GCMTools.getRegistrationId(context, tudata.getPrefs()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			// No menu is inflated here, so only the home item and items handled by the superclass
			// arrive.
			activity.toggle();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
