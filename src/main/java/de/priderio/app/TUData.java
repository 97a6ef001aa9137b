package de.priderio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Application object: shared preferences, the one database helper, the OAuth consumer and the activity
 * shown last.
 */
public class TUData extends Application {

	private static volatile boolean activityVisible;

	private DBHelper database;

	private volatile Activity activeActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
	}

	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * @return the database helper of the app, created on the first call
	 */
	public synchronized DBHelper getDatabase(Context ctx) {
		if (database == null) {
			database = new DBHelper(this, getPrefs());
		}
		return database;
	}

	/**
	 * @return a new OAuth consumer holding the stored access token, if there is one
	 */
	public OAuthConsumer getConsumer() {
		OAuthConsumer consumer = new DefaultOAuthConsumer(Constants.OAUTH_CONSUMER_KEY, Constants.OAUTH_CONSUMER_SECRET);
		String token = getPrefs().getString("oauth_token", "undefined");
		if (!token.equals("undefined")) {
			consumer.setTokenWithSecret(token, getPrefs().getString("oauth_token_secret", "undefined"));
		}
		return consumer;
	}

	public void setActiveActivity(Activity activity) {
		activeActivity = activity;
	}

	public Activity getActiveActivity() {
		return activeActivity;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}
}
