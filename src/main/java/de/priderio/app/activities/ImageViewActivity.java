/*
 * Displays an image full screen, reached either through a "tu" scheme URI or through an internal
 * intent whose extra holds the image URL. For a "tu" URI whose path ends in .jpg, .jpeg or .png,
 * host and path are rebuilt as an http URL and loaded with Universal Image Loader while a progress
 * bar is shown. Any other "tu" URI is rebuilt the same way, with query and fragment, and handed to
 * another app; this viewer finishes when that app returns. The activity registers itself with the
 * shared TUData application object on create and on every resume.
 */
package de.priderio.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.priderio.app.Constants;
import de.priderio.app.R;
import de.priderio.app.TUData;

public class ImageViewActivity extends SherlockActivity {

	private TUData tudata;
	private ProgressBar bar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why both requests come
		// ahead of the layout being set.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		tudata = (TUData) getApplicationContext();
		tudata.setActiveActivity(this);

		// Fullscreen mode -- nice and immersive
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.imageview);
		ImageView image = (ImageView) findViewById(R.id.imageview);
		bar = (ProgressBar) findViewById(R.id.imageView_loader);


		// Used for tu:// protocol
		Uri uri = getIntent().getData();
		// Only the "tu" scheme takes this branch; an intent with no data or any other scheme is
		// treated as an internal request.
		if (uri != null && uri.getScheme().equals("tu")) {
			Log.d("TUAPP", "Host: " + uri.getHost());
			Log.d("TUAPP", "Path: " + uri.getPath());

			// In this case we know that imageview can handle it
			if (uri.getPath().endsWith(".jpg") ||
					uri.getPath().endsWith(".jpeg") ||
					uri.getPath().endsWith(".png")) {
				ImageLoader.getInstance().displayImage(
						"http://" + uri.getHost() + uri.getPath(),
						image, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								bar.setVisibility(View.VISIBLE);
							}
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								bar.setVisibility(View.GONE);
							}
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								bar.setVisibility(View.GONE);
							}
							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});
			} else {
				// Okay, so we can't do it, so lets open it via Intent :)
				Intent toweb = new Intent();

				toweb.setAction(Intent.ACTION_VIEW);
				String url = "http://"+uri.getHost()+uri.getPath();
				if (uri.getQuery() != null) {
					url += "?"+uri.getQuery();
				}
				if (uri.getFragment() != null) {
					url += "#"+uri.getFragment();
				}
				toweb.setData(Uri.parse(url));

				Log.d("TUAPP", "Opening URL via Intent: "+url);
				// Started for a result so that onActivityResult can close this otherwise empty
				// viewer when the other app returns.
				startActivityForResult(toweb, Constants.IMAGEVIEW_CODE);
			}
		} else {
			// Normal, known, internal request
			Intent i = getIntent();

			if (i!=null) {
				String url = i.getStringExtra("de.priderio.app.image_url");
				// No listener is given here, so the progress bar is not toggled for internal
				// requests.
				ImageLoader.getInstance().displayImage(url, image);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for IMAGEVIEW_CODE closes the viewer, whatever resultCode or data say.
		switch(requestCode) {
		case Constants.IMAGEVIEW_CODE:
			finish();
			break;
		}
	}

	@Override
    public void onResume(){
		super.onResume();
		// Registering again on resume keeps TUData pointing at this activity after another one was
		// shown on top.
		tudata.setActiveActivity(this);
	}
}
