/*
 * Static helpers for an Android client that sit between activities, preferences and platform
 * services. They read package version data, check Google Play services, and seed fixed timeout
 * preferences. They build message notifications with action buttons, and clear cached profile
 * images on a timer. They parse and reformat "yyyy-MM-dd HH:mm:ss" strings, convert dp to pixels,
 * merge location lists and join, split or generate strings. State is shared only through the
 * application's preferences (reached through TUData) and the ImageLoader singleton's memory and
 * disc caches.
 */
package de.priderio.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.Location;
import de.priderio.app.models.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class Utils {
	public static void showUpdateMessage(MainContainerActivity ma){
		Log.d("TUAPP","SHOW A DIALOG HERE");
	}
	
	/**
	 * Reads the versionCode of the running package. A failed lookup of the app's own package
	 * becomes an unchecked RuntimeException here, whereas getVersionCode below returns -1 instead.
	 */
	public static int getAppVersion(Context context) {
		try{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}catch (PackageManager.NameNotFoundException e){
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Returns true only for SUCCESS. Every other code builds an error dialog with its own request
	 * code, 111 to 114, and unknown codes fall back to a SERVICE_MISSING dialog with request code
	 * 115.
	 */
	public static boolean isPlayAvailable(Activity act, boolean showDialog){
		int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		Dialog dialog;
	    switch (returnCode) {
	        case ConnectionResult.SUCCESS:
	            return true;
	        case ConnectionResult.SERVICE_MISSING:
	            dialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING, act, 111);
				break;
	        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
	            dialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, act, 112);
				break;
	        case ConnectionResult.SERVICE_DISABLED:
	            dialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_DISABLED, act, 113);
				break;
	        case ConnectionResult.SERVICE_INVALID:
	        	dialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_INVALID, act, 114);
				break;
	        default:
				dialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_MISSING,
						act, 115);
	    }
	    // The dialog is built in every failing case but shown only on request, and false is
	    // returned either way.
	    if(showDialog)
	    	dialog.show();
	    return false;
	}
	
	/**
	 * returns version name or empty string, if version information could not be obtained
	 */
	public static String getVersionName(Activity act){
		// Starts empty so a failed package lookup still yields a non-null default.
		String version = "";
		try {
			version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	/**
	 * returns version code or -1 on error
	 */
	public static int getVersionCode(Activity act){
		int code = -1;
		try {
			code = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return code;
	}
	
	/**
	 * Overwrites every listed key with fixed defaults, even if the user or server had already
	 * changed them. Casting the first factor to long makes each product long arithmetic; for
	 * example 1000 * 3600 * 2 gives 7,200,000 ms, which is two hours.
	 */
	public static void bootstrap(Activity act, SharedPreferences prefs){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("TIMEOUT_MSG_FETCH",(long)1000 * 30);
		editor.putLong("TIMEOUT_BUDDIES_FETCH",(long)1000 * 120);
		editor.putLong("TIMEOUT_LOCATIONS_FETCH",(long)1000 * 3600 * 2);
		editor.putLong("TIMEOUT_LOCATIONS_UPDATE_FETCH",(long)1000 * 20);
		editor.putLong("TIMEOUT_ARTICLES_UPDATE_FETCH",(long)1000 * 3600);
		editor.putLong(Constants.PREF_TIMEOUT_EMEETINGS_UPDATE_FETCH, Constants.EMEETINGS_CACHE_TIMEOUT);
		editor.putLong("PREF_REDAKTION_SHORTNEWS_TIMEOUT", (long)1000 * 3600 * 4);
		editor.putLong("PREF_TIMEOUT_NETWORK_ERROR_MSG", (long)1000 * 30);
		editor.putLong("PREF_TIMEOUT_CINEMA_TIMEOUT", (long)1000 * 3600 * 24);	
		editor.putInt("LOCATION_RADIUS", 500);
		// Records the current version code, or -1 if the lookup fails, so later runs can compare
		// it against the installed version.
		editor.putInt("de.priderio.app.last_app_version", getVersionCode(act));
		// commit() writes synchronously, so the values are on disk before bootstrap returns.
		editor.commit();
	}
	
	/**
	 * Builds a fresh JPEG path inside the public Pictures directory, creating only the folder and
	 * never the file itself.
	 */
	public static File getFotoFile() {
		// Retrieve the path to the Picture Directory
		File mediaStorage = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "TUPictures");
		// Create the storage directory if it does not exist
	    if (!mediaStorage.exists()){
	      // A failed mkdirs is only logged, so callers still get a path whose folder may not
	      // exist.
	      if (!mediaStorage.mkdirs()){
	        Log.e("TUAPP", "failed to create directory");
	      }
	    }
	    
	 // Create a media file name with timestamp and random characters
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = null;
	    // The name is "TU." plus a second-resolution timestamp, an underscore, eight random
	    // lowercase letters and ".jpg". The random part keeps two calls within the same second
	    // from sharing a name.
	    mediaFile = new File(mediaStorage.getPath() + File.separator + "TU." + timeStamp + "_" + Utils.randomString(8) + ".jpg");
	    return mediaFile;
	}
	
	/**
	 * Clears the medium and full-size profile picture URLs of every given user from both
	 * ImageLoader caches at most once per IMAGE_CACHE_TIMEOUT. It returns true only when that
	 * clearing ran.
	 */
	public static boolean clearCacheIfNeeded(Context context, ArrayList<User> users) {
		TUData data = (TUData)(context.getApplicationContext());
		long lastImageClear = data.getPrefs().getLong("prefImageCache", 0);
		// Math.abs also triggers a clear when the stored time lies in the future, for example
		// after the clock was set back. With nothing stored, the default 0 makes the gap the whole
		// epoch time.
		if (Math.abs(System.currentTimeMillis() - lastImageClear) > Constants.IMAGE_CACHE_TIMEOUT) {
			Log.d("TUAPP", "Image cache timeout. Clearing users profile pictures.");
			SharedPreferences.Editor editor = data.getPrefs().edit();
			// The new timestamp is saved before the loop runs, so the next call waits a full
			// timeout even if the user list was empty.
			editor.putLong("prefImageCache", System.currentTimeMillis());
			editor.commit();
			for (User u : users) {
				MemoryCacheUtil.removeFromCache("http://www.photo-portal.example/fotos/profil/medium/" + u.getId() + ".jpg", ImageLoader.getInstance().getMemoryCache());
				DiscCacheUtil.removeFromCache("http://www.photo-portal.example/fotos/profil/medium/" + u.getId() + ".jpg", ImageLoader.getInstance().getDiscCache());  
				MemoryCacheUtil.removeFromCache("http://www.photo-portal.example/fotos/profil/" + u.getId() + ".jpg", ImageLoader.getInstance().getMemoryCache());
				DiscCacheUtil.removeFromCache("http://www.photo-portal.example/fotos/profil/" + u.getId() + ".jpg", ImageLoader.getInstance().getDiscCache());
			}
			return true;
		} else {
			return false;
		}
	}
	

	
	public static void hideKeyboard(Activity act, View v) {
		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The view supplies the window token, so it must be attached to a window.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public static void showKeyboard(Activity act, View v) {
		InputMethodManager imm = (InputMethodManager) act
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}
	
	/**
	 * Each call loads the font file from assets again; nothing here keeps the result.
	 */
	public static Typeface getRobotoLight(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}
	
	public static Typeface getRobotoLightItalic(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
	}
	
	public static Typeface getRobotoMedium(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
	}
	
	public static Typeface getRobotoRegular(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
	}
	
	public static Typeface getRobotoThin(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
	}
	
	
	public static void showMessageNotification(Context context, String topic, String notify_message, String username, int user_id, int message_id, int unread) {
		// Every message notification uses the same NOTIFICATION_MSG id, so a newer message
		// replaces the one already shown.
		Utils.buildNotification(Constants.NOTIFICATION_MSG, context, topic, notify_message, username, user_id, message_id, unread, null, false);
	}
		
	/**
	 * Builds and posts a notification under the given id. Without a bitmap it shows the bundled
	 * large icon and, unless second_time is set, starts AsyncNotification on the sender's medium
	 * profile picture URL. A true second_time skips that download and also the sound and vibration
	 * settings.
	 */
	public static void buildNotification(int id, Context context, String topic, String notify_message, String username, int user_id, int message_id, int unread, Bitmap buddyBitmap, boolean second_time) {
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		TUData data = ((TUData)(context.getApplicationContext()));
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
	    .setSmallIcon(R.drawable.ic_notification_small)
	    .setContentTitle("TU Nachricht von "+username)
	    .setContentText(notify_message);
		if(buddyBitmap != null){
			mBuilder.setLargeIcon(buddyBitmap);
		} else {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large));
			if(!second_time)
				new AsyncNotification(context, topic, notify_message, username, user_id, message_id, unread).execute("http://www.photo-portal.example/fotos/profil/medium/"+user_id+".jpg");
		}
		
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notify_message));
		
		Intent resultIntent = new Intent(context, MainContainerActivity.class);
		resultIntent.putExtra("de.priderio.app.message.push", true);
		resultIntent.putExtra("de.priderio.app.message.id", message_id);
		
		// The parent stack makes Back from the opened MainContainerActivity follow its declared
		// parent chain instead of leaving the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		stackBuilder.addParentStack(MainContainerActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
		// its extras, so the tap always carries the latest message id.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		Intent readIntent = new Intent("de.priderio.de.app.message.READ");
		readIntent.putExtra("de.priderio.app.message.id", message_id);
		// The fixed request codes 7766 and 7789 give each action button its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes its message or user id on every build.
		PendingIntent pendingIntentRead = PendingIntent.getBroadcast(context, 7766, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(R.drawable.ic_content_read, "Gelesen", pendingIntentRead);
		
		Intent conversationIntent = new Intent("de.priderio.de.app.message.CONVERSATION");
		conversationIntent.putExtra("de.priderio.app.user.id", user_id);
		PendingIntent pendingIntentConversation = PendingIntent.getBroadcast(context, 7789, conversationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.addAction(R.drawable.ic_list_chat, "Zum Chat", pendingIntentConversation);
	
		Notification notification = mBuilder.build();
		
		// The badge count is set only for two or more unread messages; one or zero leaves the
		// default.
		if(unread > 1){
			notification.number = unread;
		}
		
		
		if(!second_time){
			// An empty ringtone preference leaves the sound unset, while vibration defaults to on
			// when the preference was never saved.
			String ringtoneString = data.getPrefs().getString("ringtonePushPref", "");
			if(ringtoneString.length() > 0)
				notification.sound = Uri.parse(ringtoneString);
			if(data.getPrefs().getBoolean("vibrationCheck", true))
				notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		// The LED blinks blue, 400 ms on and 600 ms off, a one-second cycle, and lights only if
		// blinkPushCheck is true or absent.
		notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 400;
        notification.ledOffMS = 600;
        if (data.getPrefs().getBoolean("blinkPushCheck", true)) {
        	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(id, notification);
	}
	
	private RemoteViews createNotificationRemoteView(Context context, String subject, String body) {

	    RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification);
	    notificationView.setTextViewText(R.id.notification_subject, subject);
	    notificationView.setTextViewText(R.id.notification_body, body);
	    return notificationView;
	}
	
	/**
	 * Performs a blocking HTTP GET and decodes the body into a Bitmap, so it must run off the main
	 * thread. It returns null on an IOException or when the data can't be decoded.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bm = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bm = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
	}
	
   public static boolean isNetworkAvailable(Context context) {
	   boolean networkAvailable = false;
	   ConnectivityManager ManagedConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo netinfo = ManagedConn.getActiveNetworkInfo();
	   // A null NetworkInfo means there is no active network at all, so both checks are needed.
	   if (netinfo != null && netinfo.isConnected()) {
	      networkAvailable = true;
	   }
	   return networkAvailable;
   }
   
   /**
    * converts DIP (Density independent pixels) to PX (Pixels)
    * @param context Activity/Fragments context 
    * @param dp_value value that should be converted
    */
   public static int dpToInt(Context context, int dp_value){
	   // The cast truncates, so 3 dp at density 1.5 gives 4.5, which becomes 4 px.
	   return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_value, context.getResources().getDisplayMetrics());
   }
   
   /**
    * converts DIP (Density independent pixels) to PX (Pixels)
    * @param dp - dip value to be converted
    * @param ctx - context in which rendering will be done
    * @return scaled value in PX
    */
   public static int dpToPx(int dp, Context ctx) {
	final Resources r = ctx.getResources();
	// Same conversion and truncation as dpToInt, only with the arguments in the other order.
	int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    return px;
   }
   
   /**
    * Creates a rounded corner bitmap from an input bitmap.
    * @param bitmap             Input bitmap.
    * @param roundedCornerPixel Rounded corner value in pixel.
    * @return Rounded corner bitmap.
    */
   public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundedCornerPixel) {
	    // The output has the input's size with an alpha channel; the input bitmap is only read.
	    final Bitmap roundPictureBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    final Canvas canvas = new Canvas(roundPictureBitmap);
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPixelFloat = roundedCornerPixel;
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    // Only the alpha of this opaque rounded shape matters; its grey colour is replaced in the
	    // next step.
	    canvas.drawRoundRect(rectF, roundPixelFloat, roundPixelFloat, paint);
	    // SRC_IN keeps the source pixels only where the rounded shape was drawn, so the corners
	    // outside it stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect,rect, paint);
	    return roundPictureBitmap;
   }
   
   /**
    * Parses in the device's default time zone and returns milliseconds since the epoch, not
    * seconds. An unparsable string yields 0.
    */
   public static long dateToUnixTimestamp(String date) {
	   SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	   long diff = 0;
		   
		try {
			diff = df.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	   return diff;
   }
   
   public static String formatTime(String date) {
	   String diff;
	   // A null value, an empty string or the literal text "null" all give an empty result.
	   if((date != null) && !date.equals("") && !date.equals("null")) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			try {
				// Delegates to formatTime(Date), which renders a span relative to now, such as a
				// number of minutes ago.
				diff = formatTime(df.parse(date));
			} catch (ParseException e) {
				diff = "";
				e.printStackTrace();
			}
	   } else {
		   diff = "";
	   }
	   return diff;
   }
   
   public static String formatTimestamp(String date){
	   return formatTimestamp(date, false);
   }
   
   /**
    * Reformats a "yyyy-MM-dd HH:mm:ss" string either as day.month.year with hours and minutes, or
    * with the month spelled out in the default locale. Unparsable input gives "".
    */
   public static String formatTimestamp(String date, boolean shortformat) {
	   String diff;
	   if(date != "" && date != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat df_out = null;
			if(shortformat){
				df_out = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
			} else {
				df_out = new SimpleDateFormat("dd. MMMM yyyy, HH:mm");
			}	
			try {
				diff = df_out.format(df.parse(date));
			} catch (ParseException e) {
				diff = "";
			}
	   } else {
		   diff = "";
	   }
	   return diff;
   }
   
   public static String formatToTime(String date) {
	   String formated;
	   if(date != "" && date != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Keeps only the time of day, so the date part of the input is dropped.
			SimpleDateFormat df_out = new SimpleDateFormat("HH:mm:ss");
			
			try {
				
				formated = df_out.format(df.parse(date));
			} catch (ParseException e) {
				formated = "";
			}
	   } else {
		   formated = "";
	   }
	   return formated;
   }
   
   /**
    * The input pattern comes from the caller. The output spells out the weekday and month in the
    * default locale; a parse failure gives "".
    */
   public static String formatToDay(String date, String input) {
	   String formated;
	   if(date != "" && date != null) {
			SimpleDateFormat df = new SimpleDateFormat(input);
			SimpleDateFormat df_out = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
			
			try {
				formated = df_out.format(df.parse(date));
			} catch (ParseException e) {
				formated = "";
			}
	   } else {
		   formated = "";
	   }
	   return formated;
   }
   
   public static String formatTUSince(String date) {
	   String formated;
	   if(date != "" && date != null) {
		   SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		   // Reduces the timestamp to month and year only, separated by a dot.
		   SimpleDateFormat df_out = new SimpleDateFormat("MM.yyyy");
		   try {
			   formated = df_out.format(df.parse(date));
			} catch (ParseException e) {
				formated = "";
			}
	   } else {
		   formated = ""; 
	   }
	   return formated;
   }
   
   public static String formatTime(Date date) {
	   // The span is measured from the current time at the moment of the call.
	   return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
   }

	/**
	 * Maps today's German weekday name to a two-letter lowercase key.
	 */
	public static String getDayOfWeek() {
		HashMap<String,String> date_mapper = new HashMap<String,String>();
		date_mapper.put("Montag", "mo");
		date_mapper.put("Dienstag", "di");
		date_mapper.put("Mittwoch", "mi");
		date_mapper.put("Donnerstag", "do");
		date_mapper.put("Freitag", "fr");
		date_mapper.put("Samstag", "sa");
		date_mapper.put("Sonntag", "so");
		// Locale.GERMAN is fixed so the formatted name matches the map keys whatever the device
		// language is.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.GERMAN);
		Date d = new Date();
		return date_mapper.get(sdf.format(d));
	}
   
   public static void showToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
   }
   
   /**
    * Returns a new list holding all of the longer list, with l1 winning a tie, followed by every
    * entry of the shorter list whose id is not already in the longer one. For example, ids {1,2,3}
    * and {2,4} give {1,2,3,4}. Duplicates within one list survive, and the nested scan costs the
    * product of both sizes.
    */
   public static ArrayList<Location> mergeLocations(ArrayList<Location> l1, ArrayList<Location> l2) {
	   ArrayList<Location> result = new ArrayList<Location>();
	   if(l2.isEmpty() && l1.isEmpty()) return result;
	   ArrayList<Location> sol = result;
	   ArrayList<Location> big;
	   ArrayList<Location> small;
	   if(l1.size() >= l2.size()) {
		   sol.addAll(l1);
		   big = l1;
		   small = l2;
	   } else {
		   sol.addAll(l2);
		   big = l2;
		   small = l1;
	   }
	   for(int j = 0; j < small.size(); j++) {
		   boolean found = false;
		   for(int i = 0; i < big.size(); i++) {
			   if(big.get(i).getId() == small.get(j).getId()) {
				   found = true;
				   break;
			   }
		   }
		   if(!found) {
			   sol.add(small.get(j));
		   }
	   }
	   return sol;
   }
   
   /**
    * Trims each element but not the glue, and an empty array gives "". For example, {" a", "b "}
    * with "," gives "a,b".
    */
   public static String implode(String[] s, String glue) {
		String res = "";
		for (int i = 0; i < s.length; i++) {
			if (i != 0) {
				res += glue;
			}
			res += s[i].trim();
		}
		return res;
	}
   
	public static String implode(ArrayList<String> s, String glue) {
		String res = "";
		for (int i = 0; i < s.size(); i++) {
			if (i != 0) {
				res += glue;
			}
			res += s.get(i).trim();
		}
		return res;
	}
	
	/**
	 * Numbers need no trimming, so they are appended as they are.
	 */
	public static String implode(int[] s, String glue) {
		String res = "";
		for (int i = 0; i < s.length; i++) {
			if (i != 0) {
				res += glue;
			}
			res += s[i];
		}
		return res;
	}
	/**
	 * Splits s at every match of the regular expression glue
	 */
	public static String[] stringToStringArray(String s, String glue) {
		// The glue is a regex, so "." or "|" must be escaped, and trailing empty pieces are
		// dropped.
		return s.split(glue);
	}
	
	/**
	 * Only the first character is upper-cased, using the default locale; the rest is left
	 * unchanged.
	 */
	public static String capitalize(String s) {
		if ( s.length() == 0 )  return s;
        if(s.length() > 1)
        	s = s.substring(0,1).toUpperCase() + s.substring(1);
        else 
        	s = s.toUpperCase();
        return s;
	}
	
	/**
	 * Below 1200 the value is rounded to whole metres; from 1200 up it is shown in kilometres with
	 * one decimal. For example, 1234 becomes 12.34, rounds to 12 and is printed as 1.2 km, while
	 * 850.6 becomes 851 Meter.
	 */
	public static String distanceFormat(double meters) {
		return (meters < 1200)? 
			String.valueOf(Math.round(meters)) + " Meter" : 
				String.valueOf(Math.round((meters/1000) * 10)/10.0) + " km";
	}
	
	/**
	 * Recursively enables or disables only focusable descendants. Non-focusable containers are
	 * still descended into, so their focusable children are reached.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
	    int childCount = viewGroup.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        View view = viewGroup.getChildAt(i);
	        if(view.isFocusable())
	        	view.setEnabled(enabled);
	        if (view instanceof ViewGroup) { 
	            enableDisableViewGroup((ViewGroup)view, enabled);
	        } else if(view instanceof ListView) {
	            if(view.isFocusable())
	            	view.setEnabled(enabled);
	            ListView listView = (ListView) view;
	            int listChildCount = listView.getChildCount();
	            for (int j = 0; j < listChildCount; j++) {
	                if(view.isFocusable())
	                	listView.getChildAt(j).setEnabled(false); 
	            }
	        }
	    }
	}
	
	/**
	 * Each bound is inclusive, so 25 posts is still the first rank and 26 the second. Zero or
	 * negative counts land in the first rank, and since the branches cover every int, the empty
	 * default is never returned.
	 */
	public static String getRank(int posting_count) {
		String rang = "";
		if(posting_count <= 25) {
			rang = "Anfänger";
		} else if(posting_count <= 100) {
			rang = "Fortgeschrittener";
		} else if(posting_count <= 400) {
			rang = "Halbprofi";
		} else if(posting_count <= 1000) {
			rang = "Profi";
		} else if(posting_count <= 2000) {
			rang = "Experte";
		} else if(posting_count > 2000) {
			rang = "Champion";
		}
		return rang;
	}
	
	/**
	 * Builds the string from lowercase letters a to z using a new Random on each call; a length of
	 * 0 gives "".
	 */
	public static String randomString(int length) {
		Random generator = new Random();
		String random_s = "";
		for(int i = 0; i < length; i++) {
			random_s += (char)(generator.nextInt(26) + 'a');
		}
		return random_s;
	}
}
