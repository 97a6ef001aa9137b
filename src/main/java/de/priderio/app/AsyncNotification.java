/*
 * Builds a message notification in the background. A profile image from an on-disk image cache is
 * attached when a file there matches the given URI. doInBackground reads params[0] as that URI;
 * all other notification fields come from the constructor.
 */
package de.priderio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class AsyncNotification extends AsyncTask<String, Integer, Boolean> {
	
	private Context context;
	private int count;
	private String topic;
	private String notify_message;
	private String username;
	private int userid;
	private int messageid;

	public AsyncNotification(Context context, String topic, String notify_message, String username,
			int userid, int messageid, int count) {
		this.topic = topic;
		this.notify_message = notify_message;
		this.username = username;
		this.userid = userid;
		this.messageid = messageid;
		this.count = count;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// With no URI the task returns false and builds nothing. A missing cache directory also
		// builds nothing, yet true is still returned.
		if(params.length == 0)
			return false;
        String uri = params[0];
		File cacheDir = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/de.priderio.app/cache/uil-images/");
		if (cacheDir.exists()) {
			Uri theUri = Uri.parse(uri);
			// Cache files are named by the decimal hashCode of the parsed Uri. Without a matching
			// file, the notification is built with a null image.
			File imageFile = new File(cacheDir, theUri.hashCode() + "");
			Bitmap profileImage = null;
			if (imageFile.exists()) {
				profileImage = BitmapFactory.decodeFile(imageFile
						.getAbsolutePath());
			}
			Utils.buildNotification(Constants.NOTIFICATION_MSG, context, topic,
					notify_message, username, userid, messageid, count,
					profileImage, true);
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

}
