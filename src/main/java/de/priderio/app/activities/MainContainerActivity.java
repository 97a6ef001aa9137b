/*
 * Hosts one fragment container and a sliding side menu, and sends app startup, notification taps,
 * share intents and menu clicks into that container. onCreate checks the stored app version, then
 * startAuth either launches the token activity or loads the own user and picks the first fragment,
 * and createMenu builds the menu, whose header shows that user. Screen changes made here go
 * through switchFragment, which records the last fragment name, type and bundle and refreshes the
 * header status line. onActivityResult chains photo capture, cropping and resizing, and
 * onImageResized uploads the photo path stored in preferences.
 */
package de.priderio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Window;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.AsyncImageResizer;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.Installation;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.adapter.MenuAdapter;
import de.priderio.app.adapter.UserSearchAdapter;
import de.priderio.app.c2dm.C2DMessaging;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.CinemaFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.DebugFragment;
import de.priderio.app.fragments.EMeetingsFragment;
import de.priderio.app.fragments.EventsFragment;
import de.priderio.app.fragments.ForumFragment;
import de.priderio.app.fragments.HelpFragment;
import de.priderio.app.fragments.InboxOutboxFragment;
import de.priderio.app.fragments.LocationDetailFragment;
import de.priderio.app.fragments.LocationsFragment;
import de.priderio.app.fragments.MessageFragment;
import de.priderio.app.fragments.PhotosFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.RedaktionFragment;
import de.priderio.app.fragments.UserSearchFragment;
import de.priderio.app.fragments.WriteMessageFragment;
import de.priderio.app.gcm.GCMTools;
import de.priderio.app.models.User;
import de.priderio.app.oauth.PrepareRequestTokenActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import java.util.ArrayList;

public class MainContainerActivity extends SlidingFragmentActivity {
  private UserSearchAdapter adapter;

  /**
   * Application object cast in onCreate; it supplies the preferences and the database, so it must
   * be set before any other method here runs.
   */
  private TUData tudata;

  private DBHelper database;

  private User myself;

  /**
   * Status line in the menu header; it stays null when createMenu found no own user, which is why
   * switchFragment checks it before refreshing.
   */
  private TextView header_status;

  private Typeface roboto_light;

  private Typeface roboto_regular;

  /**
   * Kept so the item click listener can mark the tapped row; the adapter's positions are one lower
   * than the list's because of the header view.
   */
  private MenuAdapter menuAdapter;

  /**
   * Same object as this, used inside anonymous listeners where this would mean the listener
   * instead of the activity.
   */
  private Context context = this;

  private FragmentManager fm;

  /**
   * Name, type and bundle of the fragment last passed to switchFragment, written into the saved
   * state in onSaveInstanceState.
   */
  private String current_fragment_name;

  private Bundle current_bundle;

  private int current_type;

  /**
   * Carry the location result from onActivityResult into the Runnable it posts, which runs later.
   */
  private String _locName;
  private int _locId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // indeterminate progress feature
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    // Comes after requestWindowFeature because a window feature must be requested before any
    // content is set.
    super.onCreate(savedInstanceState);
    tudata = (TUData) getApplicationContext();
    // Registers this instance with the application object before the database is fetched with it.
    tudata.setActiveActivity(this);
    database = tudata.getDatabase(this);

    setContentView(R.layout.front_fragment);
    setSupportProgressBarIndeterminateVisibility(false);

    // init FontManager
    roboto_light = Utils.getRobotoLight(this);
    roboto_regular = Utils.getRobotoRegular(this);

    fm = getSupportFragmentManager();

    // Get a unique installation id
    Installation.id(context);

    // Let's check if this App was UPDATED or INSTALLED
    int last_known_version = tudata.getPrefs().getInt("de.priderio.app.last_app_version", 0);
    int versionCode = Utils.getVersionCode(this);

    if (last_known_version != versionCode) {
      Log.d("TUAPP", "Bootstraping shared prefs...");

      Utils.bootstrap(this, tudata.getPrefs());
      Utils.showUpdateMessage(this);
    }

    // startAuth runs before createMenu, so any own-user fetch it starts is issued before
    // createMenu reads the own user offline for the header.
    startAuth(savedInstanceState);

    createMenu();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports the foreground state to the application object; onPause reports the matching pause.
    TUData.activityResumed();

  }

  @Override
  protected void onPause() {
    super.onPause();
    TUData.activityPaused();
  }

  

  /**
   * Chooses the first screen. Without a stored token it starts the token activity and switches no
   * fragment. With a token it loads the own user, may register for push, then opens a message, a
   * conversation or a share screen from the launch intent, or the buddy list on a fresh start.
   * Each intent branch returns right after its switch, so at most one fragment is chosen per call.
   */
  public void startAuth(Bundle savedInstanceState) {
    // First of all, let's check if we got an OAuth key... If not, we'll
    // need it!
    String oauth_token = tudata.getPrefs().getString("oauth_token", "undefined");

    Log.d("TUAPP", "Checking local Access Token...");

    if (oauth_token.equals("undefined")) {
      Log.d("TUAPP", "Found no access key in shared preferences, fetching new one...");

      // Start a new activity to fetch the key. It redirects here after
      Intent get_key_intent = new Intent(this, PrepareRequestTokenActivity.class);
      // No fragment is switched in this branch, so the container stays empty for this call.
      startActivityForResult(get_key_intent, Constants.OAUTH_CODE);

    }


    else {
      // Things to do if the access key is already there:

      Log.d("TUAPP", "Access key found! ");

      database.resetApiIfNeeded();
      
      // Online, the own user is fetched anew (true); offline, the stored copy is read (false) and
      // a toast warns that only local data is available.
      if (Utils.isNetworkAvailable(this)) {
        Log.d("TUAPP", "Network connection found");
        // If we are online, fetch myself...
        this.myself = tudata.getDatabase(this).getMyself(true, null);

        // ...and save it in sharedPrefs
        tudata.getDatabase(this).getProfile(0, true, null);
      } else {
        // If we are NOT online, use local data from sharedPrefs
        this.myself = tudata.getDatabase(this).getMyself(false, null);
        
        Toast.makeText(
            this,
            "Momentan keine Datenverbindung vorhanden. Nur Zugriff auf lokale Daten m\u00f6glich.",
            Toast.LENGTH_LONG).show();

      }

      // Check if push messages are enabled
      boolean push_msg_enabled = tudata.getPrefs().getBoolean("pushMessagesCheck", true);

      // Push registration needs API level 8 or higher and the user setting, which defaults to
      // enabled when it was never set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && push_msg_enabled) {
        Log.d("TUAPP", "Starting GCM...");
        GCMTools.handleGCMRegister(this, tudata.getPrefs());
      }

      getIntent().getData();
      // Push notification tap: only a positive message id opens the message. With 0, the default
      // for a missing extra, the chain has already matched this branch, so neither the share
      // screen nor the buddy list opens.
      if (getIntent() != null && getIntent().getBooleanExtra("de.priderio.app.message.push", false)) {
        // User clicked on GCM notification (We got a REGISTERED PUSH
        // message)

        int messageid = getIntent().getIntExtra("de.priderio.app.message.id", 0);
        
        if (messageid > 0) {
          Log.d("TUAPP", "Notification clicked. Opening MessageFragment");
          Bundle b = new Bundle();
          b.putInt("de.priderio.app.message.id", messageid);
          b.putBoolean("de.priderio.app.message.push", true);

          // Not added to the back stack, so Back from here goes straight to the menu handling in
          // onBackPressed.
          switchFragment(MessageFragment.class.getName(), b, Constants.FRAGMENT, false);
          return;
        }

      } else if (getIntent() != null
          && getIntent().getBooleanExtra("de.priderio.app.message.to_chat", false)) {
        // User clicked on CHAT notification

        int userid = getIntent().getIntExtra("de.priderio.app.user.id", 0);

        // Chat notification: a user id of 0 means the extra was absent; then no conversation opens
        // and the default buddy list is skipped as well.
        if (userid != 0) {
          Bundle b = new Bundle();
          b.putInt("de.priderio.app.conversation.userid", userid);
          switchFragment(ConversationFragment.class.getName(), b, Constants.LIST_FRAGMENT, false);
          return;
        }

      } else if (getIntent().getAction() != null
          && getIntent().getAction().equals(Intent.ACTION_SEND)) {
        // User wants to share something via Intent-Filter
        Log.d("TUAPP", "Starting message fragment via Intent-Filter request...");

        // EXTRA_TEXT can be null when the sender gave no text; it is passed on unchanged together
        // with the share flag.
        String intent_data = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        Bundle b = new Bundle();
        b.putString("de.priderio.app.message.text", intent_data);
        b.putBoolean("de.priderio.app.message.share", true);

        // Let's start the FRAGMENT directly!
        switchFragment(WriteMessageFragment.class.getName(), b, Constants.FRAGMENT, false);

        return;

      } else {

        // Only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment, and switching here would replace it with the buddy list.
        if (savedInstanceState == null) {
          Log.d("TUAPP", "savedInstancteState IS null.");

          Log.d("TUAPP", "Starting BuddyListFragment in startAuth. All is ok, normal startup.");
          this.switchFragment(BuddylistFragment.class.getName(), new Bundle(), Constants.LIST_FRAGMENT, false);
        } else {
          Log.d("TUAPP", "savedInstancteState NOT null.");
        }
      }

    }
  }

  

  /**
   * Requests a new push registration only when online and the last registration change is older
   * than Constants.C2DM_TIMEOUT milliseconds. Example: with a timeout of 60,000 ms and a last
   * change 90,000 ms ago, lastrequest is below now minus 60,000, so a request is sent; with a
   * change 30,000 ms ago nothing happens.
   */
  public void handleC2DM() {
    // Check if we got network connection
    if (Utils.isNetworkAvailable(this)) {

      // Get info if we've requested a key before
      long lastrequest = C2DMessaging.getLastRegistrationChange(this);

      // The logged age divides milliseconds by 1000 and then by 60 in integer math, so 150,000 ms
      // prints as 2 minutes.
      Log.d("TUAPP", "GCM Last Registration: " + lastrequest + " ("
          + (((System.currentTimeMillis() - lastrequest) / 1000) / 60) + " minutes ago)");

      if (lastrequest < System.currentTimeMillis() - Constants.C2DM_TIMEOUT) {
        // OK, if the last time we got one was more than 6 hours
        // ago...

        Log.d("TUAPP", "Requesting new GCM registration id...");

        // Request a new REGISTRATION ID

        C2DMessaging.register(this, "YOUR_GCM_SENDER_ID");
      } else {
        Log.d("TUAPP", "(New) GCM request not needed.");
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    Log.d("TUAPP", "onRestoreInstance called. savedInstanceState is "
        + (savedInstanceState == null ? "null" : "NOT null"));

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Set side menu behind view width
    int dpwidth = Utils.dpToPx(200, this);
    // Converts 200 dp to pixels again, because the behind width is set in pixels and the pixel
    // count depends on the current screen configuration.
    this.getSlidingMenu().setBehindWidth(dpwidth);

    super.onConfigurationChanged(newConfig);
  }

  // Fragments stuff

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores what switchFragment recorded; before the first switch the bundle and name are null
    // and the type is 0.
    outState.putString("current_fragment_name", current_fragment_name);
    outState.putInt("current_type", current_type);
    outState.putBundle("current_bundle", current_bundle);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Location result: both codes must match. The switch is posted to a Handler so it runs after
    // onActivityResult returns, since committing a fragment transaction before the activity has
    // resumed can fail with a state-loss error.
    if (resultCode == Constants.LOCATION_BUBBLE_RESULT && requestCode == Constants.LOCATION_BUBBLE_REQUEST) {
      
      if(data!=null) {
        Log.d("TUAPP", "onActivityResult: data is NOT null");
        
        _locName = data.getStringExtra("de.priderio.app.location.name");
        // The location id falls back to 0 when the extra is missing.
        _locId = data.getIntExtra("de.priderio.app.location.id", 0);
        
        new Handler().post(new Runnable() {
          
          @Override
          public void run() {
            Bundle b = new Bundle();
            b.putString("de.priderio.app.location.name",_locName);
            b.putInt("de.priderio.app.location.id",_locId);
            
            switchFragment(LocationDetailFragment.class.getName(), b, Constants.FRAGMENT, true);
          }
        });
      } else {
        Log.d("TUAPP", "onActivityResult: data is null");
      }
      

    }
    
    
    // Capture Photo and start Crop-Intent
  if (requestCode == Constants.PHOTO_CODE && resultCode == RESULT_OK) {
      // The photo path is read from preferences rather than from data; without a stored path,
      // cropping is skipped.
      String path = tudata.getPrefs().getString("tu_last_photo", null);
      if(path != null)
        startCroppingIntent(path);
    }
    
    // We got the image-path from our Capture-Intent and got the cropped file path back
    if(requestCode == Constants.CROP_CODE && data != null) {
      // The crop screen returns the cropped file path in the same image-path extra that
      // startCroppingIntent sent, and the resize runs in the background with the profile picture
      // size.
      String path = data.getStringExtra("image-path");
      
      Log.d("TUAPP", "Cropped path: " + path );
      
      new AsyncImageResizer(this,Constants.PROFILE_PICTURE_IMAGE_SIZE,90,null,true).execute(new String[] {path});
    }
    
  } 
  
  /**
   * Opens the crop screen on the given file with scaling on and both aspect values set to 0; the
   * result comes back to onActivityResult under CROP_CODE.
   */
  private void startCroppingIntent(String path) {
    
    Intent intent = new Intent(this, CropImage.class);
    intent.putExtra("image-path", path);
    intent.putExtra("scale", true);
    intent.putExtra("aspectX", 0);
    intent.putExtra("aspectY", 0);
    
    startActivityForResult(intent, Constants.CROP_CODE);
    
  }
  
  /**
   * Uploads the file at the stored tu_last_photo path. The status argument is not read, and
   * nothing is sent when no path is stored.
   */
  public void onImageResized(boolean status) {
    String local_path = tudata.getPrefs().getString("tu_last_photo", null);
    
    if(local_path!=null) {
      database.sendProfilePicture(local_path);
    }
  }



  // we need two or three arguments, for FRAGMENT_BOTH
  public void switchFragment(String fragment1_name, Bundle fragment1_bundle, int type,
      boolean addToBackStack) {
    // Delegates with no second fragment name, so a DUAL_PANE_FRAGMENT type passed through this
    // overload commits no transaction but is still recorded as current.
    switchFragment(fragment1_name, null, fragment1_bundle, type, addToBackStack);
  }

  /**
   * Each type builds one transaction that replaces whatever is in fragment_container, tags the new
   * fragment with its class name and commits. The class must fit the cast for its type, a list
   * fragment for LIST_FRAGMENT and a plain fragment for FRAGMENT, or the cast throws a
   * ClassCastException.
   */
  public void switchFragment(String fragment1_name, String fragment2_name, Bundle fragment1_bundle,
      int type, boolean addToBackStack) {
    FragmentTransaction ft = null;

    ft = fm.beginTransaction();

    if (type == Constants.LIST_FRAGMENT) {
      SherlockListFragment new_fragment = (SherlockListFragment) SherlockListFragment.instantiate(
          this, fragment1_name, fragment1_bundle);

      ft.replace(R.id.fragment_container, new_fragment, fragment1_name);

      // The back stack entry is named after the fragment, so Back pops back to the previous screen
      // instead of reaching the menu handling.
      if (addToBackStack)
        ft.addToBackStack(fragment1_name);

      ft.commit();
    }

    if (type == Constants.FRAGMENT) {

      SherlockFragment new_fragment = (SherlockFragment) SherlockFragment.instantiate(this,
          fragment1_name, fragment1_bundle);
      ft.replace(R.id.fragment_container, new_fragment, fragment1_name);
      if (addToBackStack)
        ft.addToBackStack(fragment1_name);

      ft.commit();
    }

    // Dual pane: replace clears the container and puts in the left fragment, then add puts the
    // right fragment into the same container. The right fragment gets no arguments, and the back
    // stack entry is named after the right fragment.
    if (type == Constants.DUAL_PANE_FRAGMENT && fragment2_name != null) {
      // Create fragments
      SherlockListFragment left_fragment = (SherlockListFragment) SherlockListFragment.instantiate(
          this, fragment1_name, fragment1_bundle);

      SherlockFragment right_fragment = (SherlockFragment) SherlockFragment.instantiate(this,
          fragment2_name);

      // Replace it
      ft.replace(R.id.fragment_container, left_fragment, fragment1_name);

      // Add new one
      ft.add(R.id.fragment_container, right_fragment, fragment2_name);

      if (addToBackStack)
        ft.addToBackStack(fragment2_name);

      ft.commit();
    }

    // Keep track of the current fragment for recreating
    current_fragment_name = fragment1_name;
    current_type = type;
    current_bundle = fragment1_bundle;

    // Update the status line in the menu header
    if (header_status != null)
      generateHeaderStatus(context, myself, header_status);
  }

  @Override
  public void onBackPressed() {
    Log.d("TUAPP", "BackPressed");

    // get rid of last fragment
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      getSupportFragmentManager().popBackStack();
      Log.d("TUAPP", "Popping backstack... (BackStack count: "
          + getSupportFragmentManager().getBackStackEntryCount() + ")");
    } else {
      Log.d("TUAPP", "Backstack empty");
      
      if(getSlidingMenu().isMenuShowing()) {
        Log.d("TUAPP", "Menu is showing");
        finish();
      } else {
        Log.d("TUAPP", "Menu is NOT showing");
        getSlidingMenu().showMenu();
      }
    }

  }

  public void createMenu() {

    // Create Menu values
    ArrayList<String> values = createMenuValues();

    // Create Menu icons
    ArrayList<Integer> icons = createMenuIcons();

    // Reads the stored own user (false, no network). With a null result the header gets no image,
    // name, status or click handler, and header_status stays null.
    myself = database.getMyself(false, null);

    // Set Menu to SideMenu
    this.setBehindContentView(R.layout.main_menu);

    // Set side menu behind view width
    int dpwidth = Utils.dpToPx(200, this);
    this.getSlidingMenu().setBehindWidth(dpwidth);

    // Inflate menu header
    LayoutInflater inflater = (LayoutInflater) this
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ListView listView = (ListView) inflater.inflate(R.layout.main_menu, null);

    RelativeLayout menu_header = (RelativeLayout) inflater.inflate(R.layout.main_menu_header,
        null);

    // generate header-image

    ImageView header_image = (ImageView) menu_header.findViewById(R.id.menu_header_image);

    if (myself != null) {
      // The header image address is built from the own user id, and the image loader fills the
      // view asynchronously.
      ImageLoader.getInstance().displayImage(
          "http://www.team-ulm.de/fotos/profil/medium/" + myself.userid + ".jpg", header_image);

      // generate user-information
      TextView header_name = (TextView) menu_header.findViewById(R.id.menu_header_username);
      header_name.setTypeface(roboto_light);
      header_name.setText(myself.username);

      // user status line below the name
      header_status = (TextView) menu_header.findViewById(R.id.menu_header_status);
      header_status.setTypeface(roboto_light);
      generateHeaderStatus(context, myself, header_status);

      menu_header.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // debug account opens the debug screen instead of the profile
          if (myself.userid == 925169) {
            switchFragment(DebugFragment.class.getName(), new Bundle(), Constants.FRAGMENT, true);
            getSlidingMenu().showContent();
          } else {
            if (myself != null) {
              Bundle b = new Bundle();
              b.putInt("de.priderio.app.profile.userid", myself.getId());
              switchFragment(ProfileFragment.class.getName(), b, Constants.FRAGMENT, true);
              getSlidingMenu().showContent();
            } else {
              Toast.makeText(context, getResources().getString(R.string.no_can_do),
                  Toast.LENGTH_SHORT).show();
            }
          }

        }
      });
    }

    listView.setHeaderDividersEnabled(false);

    // The header takes list position 0, so menu items run from 1 to 12 and the adapter gets
    // position minus 1. Example: tapping Forum, the fourth label, gives position 4 and active row
    // 3.
    listView.addHeaderView(menu_header);
    menuAdapter = new MenuAdapter(this, R.layout.main_menu_item, values, icons);
    listView.setAdapter(menuAdapter);
    // costumize main menu

    this.setBehindContentView(listView);

    // Click on Item inside the menu
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Background color replacement for selected Items
        MainContainerActivity.this.menuAdapter.setActivePosition(position - 1);

        // Fragment recreation
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Cases follow the order of createMenuValues and createMenuIcons; adding or reordering an
        // entry means changing all three together.
        switch (position) {

        // Buddylist
        case 1:
          MainContainerActivity.this.switchFragment(BuddylistFragment.class.getName(), new Bundle(),
              Constants.LIST_FRAGMENT, false);
          break;

        // Usersearch: Creates a new Fragment
        case 2:
          switchFragment(UserSearchFragment.class.getName(), new Bundle(),
              Constants.LIST_FRAGMENT, false);
          break;

        // Inbox/Outbox
        case 3:
          Bundle b = new Bundle();
          b.putString("type", "inbox");
          switchFragment(InboxOutboxFragment.class.getName(), b, Constants.LIST_FRAGMENT, false);
          break;

        // Forum
        case 4:
          MainContainerActivity.this.switchFragment(ForumFragment.class.getName(), new Bundle(),
              Constants.LIST_FRAGMENT, false);
          break;

        // eMeetings
        case 5:
          switchFragment(EMeetingsFragment.class.getName(), new Bundle(),
              Constants.LIST_FRAGMENT, false);
          break;

        // Redaktion
        case 6:
          MainContainerActivity.this.switchFragment(RedaktionFragment.class.getName(),
              new Bundle(), Constants.LIST_FRAGMENT, false);
          break;

        // Locations
        case 7:
          MainContainerActivity.this.switchFragment(LocationsFragment.class.getName(),
              new Bundle(), Constants.LIST_FRAGMENT, false);
          break;

        // Kino
        case 8:
          switchFragment(CinemaFragment.class.getName(), new Bundle(), Constants.LIST_FRAGMENT,
              false);
          break;

        // Events/Partyticker
        case 9:
          switchFragment(EventsFragment.class.getName(), new Bundle(), Constants.LIST_FRAGMENT,
              false);
          break;

        // Photos
        case 10:
          switchFragment(PhotosFragment.class.getName(), new Bundle(), Constants.LIST_FRAGMENT,
              false);
          break;

        // Settings/Einstellungen
        case 11:
          // Creates a new Intent to the Settings of this Application
          Intent intent = new Intent(context, PreferencesActivity.class);
          // start the Preferences Activity
          MainContainerActivity.this.startActivity(intent);
          break;

        // Help
        case 12:
          switchFragment(HelpFragment.class.getName(), new Bundle(), Constants.FRAGMENT,
              false);
          break;
        }

      }
    });

  }

  /**
   * Defining menu values
   * 
   * @return Array of values
   */
  private ArrayList<String> createMenuValues() {
    // Labels must stay index-aligned with createMenuIcons and with the cases in the click
    // listener.
    ArrayList<String> values = new ArrayList<String>();
    values.add("Buddies");
    values.add("Usersuche");
    values.add("Messenger");
    values.add("Forum");
    values.add("eMeetings");
    values.add("Redaktion");
    values.add("Locations");
    values.add("Kino");
    values.add("Partytipps");
    values.add("Fotos");
    values.add("Einstellungen");
    values.add("Hilfe");

    return values;
  }

  /**
   * Defining values for menu icons
   * 
   * @return Array of icon drawable ids
   */
  private ArrayList<Integer> createMenuIcons() {
    // Twelve icons in the same order as the twelve labels; MenuAdapter pairs them by index.
    ArrayList<Integer> icons = new ArrayList<Integer>();
    icons.add(R.drawable.ic_mainmenu_buddylist);
    icons.add(R.drawable.ic_mainmenu_search);
    icons.add(R.drawable.ic_mainmenu_messenger);
    icons.add(R.drawable.ic_mainmenu_forum);
    icons.add(R.drawable.ic_mainmenu_emeetings);
    icons.add(R.drawable.ic_mainmenu_redaktion);
    icons.add(R.drawable.ic_mainmenu_locations);
    icons.add(R.drawable.ic_mainmenu_cinema);
    icons.add(R.drawable.ic_mainmenu_events);
    icons.add(R.drawable.ic_mainmenu_fotos);
    icons.add(R.drawable.ic_mainmenu_preferences);
    icons.add(R.drawable.ic_mainmenu_help);
    return icons;
  }

  /**
   * Needs a non-null user whose gender is non-null, since equals is called on it. Online, it
   * builds the gender symbol for m or w (empty otherwise), the age only when above 0, and a TU
   * suffix for team members. Example: w, 30 and a team member give the female symbol, then " - 30
   * - TU". Offline, it shows Kein Netz in red.
   */
  private void generateHeaderStatus(Context context, User myself, TextView header_status) {
    if (Utils.isNetworkAvailable(context)) {
      String gender = "";
      if (myself.gender.equals("m")) {
        gender = context.getResources().getString(R.string.user_male_symbol);
      } else if (myself.gender.equals("w")) {
        gender = context.getResources().getString(R.string.user_female_symbol);
      }
      String age = "";
      if (myself.age > 0) {
        age = "" + myself.age;
      }
      header_status.setTextColor(getResources().getColor(R.color.teamulm_blue_complementary));
      header_status.setText(gender + " - " + age + (myself.teammember ? " - TU" : ""));
    } else {
      header_status.setTextColor(getResources().getColor(R.color.red_main));
      header_status.setText("Kein Netz");
    }
  }
}
