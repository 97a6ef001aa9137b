package de.priderio.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads images on one background thread. It keeps a memory map with no eviction and a disk cache
 * named by URL hash code.
 */
public class ImageHandler {

	// Handles the currently active URLs
	// and the ImageViews to which the Bitmaps
	// should be set when downloaded

	private Map<String, Bitmap> profile_pictures_map = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	ImageQueue queue = new ImageQueue();
	/**
	 * The single loader thread is started lazily on the first request and never restarted.
	 */
	private Thread loaderThread = new Thread(new ImageQueueHandler());
	private File cacheDir;

	// Constructor of the class
	public ImageHandler(Context context) {

		loaderThread.setPriority(Thread.NORM_PRIORITY);
		// If Android state is "ready to use"
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// Creates cache folder in the SDCard
			File sdDir = Environment.getExternalStorageDirectory();
			// On mounted external storage the cache sits at data/teamulm under its root; otherwise
			// the app's internal cache is used.
			cacheDir = new File(sdDir, "data/teamulm");
		} else
			// Get the cache directory and store the current cached photos
			cacheDir = context.getCacheDir();

		// If it doesn't exist, create it
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void displayImage(String url, Context context, ImageView imgv) {
		displayImage(url, context, imgv, false, false);
	}

	public void displayImage(String url, Context context, ImageView imgv,
			boolean forceReload, boolean crop) {
		// A memory hit skips disk and network; forceReload always requeues.
		if (!forceReload && profile_pictures_map.containsKey(url))
			imgv.setImageBitmap(profile_pictures_map.get(url)); // If they were
																// already
																// displayed
																// before,
																// fetch them
																// from memory
		else {
			// First time of display, put them into a queue
			queueImage(url, imgv, forceReload, crop);

			// Set the placeholder image to the ImageView
			imgv.setImageResource(R.drawable.ic_mainlogo_ball);
		}
	}

	public void reloadImage(String url, Context context) {
		// The dummy view has no tag, so the result is never displayed; this only refreshes the
		// caches.
		ImageView dummy = new ImageView(context);
		queueImage(url, dummy, true, false);
	}

	private void queueImage(String url, ImageView imgv, boolean forceReload,
			boolean crop) {
		// remove related reference from the stack
		queue.cleanStack(imgv);

		// Encapsulate infos into an object that will be used in the download
		// queue
		Image i = new Image(url, imgv, forceReload, crop);

		// Synchronously add the object above to the download queue stack
		synchronized (queue.refs) {
			// It is a stack, so the newest request is served first. notifyAll wakes the loader
			// waiting on refs.
			queue.refs.push(i);
			queue.refs.notifyAll();
		}

		// Start thread if it's not started yet
		if (loaderThread.getState() == Thread.State.NEW)
			loaderThread.start();
	}

	private Bitmap getBitmap(String url, boolean forceReload, boolean crop) {
		// Distinct URLs with equal hash codes share one cache file.
		String filename = String.valueOf(url.hashCode());
		File file = new File(cacheDir, filename);
		// from SD cache
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null && !forceReload)
			return bitmap;
		// Download ImageSource from web
		try {
			Bitmap bitmp;

			URL imageUrl = new URL(url);
			URLConnection con = imageUrl.openConnection();

			InputStream is = con.getInputStream();
			bitmp = BitmapFactory.decodeStream(is);
			is.close();
			// Example: a 200x400 bitmap gives offset y 100 and height 200.
			if (crop == true) {
				// centered crop: keep the middle half of the height
				int D_WIDTH, D_HEIGHT, D_OFFSETX, D_OFFSETY;
				D_WIDTH = bitmp.getWidth();
				D_HEIGHT = bitmp.getHeight();
				D_OFFSETX = 0;
				D_OFFSETY = D_HEIGHT / 4;
				bitmp = Bitmap.createBitmap(bitmp, D_OFFSETX, D_OFFSETY,
						D_WIDTH, D_HEIGHT / 2);
			}
			bitmap = bitmp;

			// Saving to SD cache
			writeFile(bitmap, file);

			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	// Save the downloaded image Bitmap to SD cache
	private void writeFile(Bitmap bmp, File f) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class ImageQueue {
		private Stack<Image> refs = new Stack<Image>();

		// removes the instances of this ImageView
		public void cleanStack(ImageView view) {
			synchronized (refs) {
				// Drops pending requests for the same view, so a reused view loads only its latest
				// URL.
				for (int i = 0; i < refs.size(); i++) {
					if (refs.get(i).imageView == view) {
						refs.remove(i);
					}
				}
			}
		}
	}

	private class ImageQueueHandler implements Runnable {
		// Runs until the thread is interrupted
		@Override
		public void run() {
			try {
				while (true) {
					// Keeps thread paused while the download stack is empty
					if (queue.refs.size() == 0) {
						synchronized (queue.refs) {
							if (queue.refs.size() == 0)
								queue.refs.wait();
						}
					}
					// Loop images in the stack
					if (queue.refs.size() != 0) {
						Image image = null;

						// Pop Image object to be obtained from web
						synchronized (queue.refs) {
							if (queue.refs.size() != 0)
								image = queue.refs.pop();
						}
						if (image == null)
							continue;
						// Download the image
						Bitmap bmp = getBitmap(image.url, image.forceReload,
								image.crop);
						// Store it to memory
						if (bmp != null)
							profile_pictures_map.put(image.url, bmp);
						// Check if the ImageView of this bitmap still
						// shows this image by matching the tag with the URL
						Object tag = image.imageView.getTag();

						// If the tag is still the same
						// go ahead and "send" the Bitmap to UI Thread
						if (tag != null && ((String) tag).equals(image.url)) {
							// Views without the URL as their tag never receive the result. Callers
							// must set the tag before requesting.
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									image.imageView);

							// Sets the ImageView of the Bitmap on UI Thread
							Activity a = (Activity) image.imageView
									.getContext();
							// The view's context must be an Activity. Any other context throws
							// here and ends the loader thread.
							a.runOnUiThread(bd);
						}
					}
					// An interrupt during wait exits through the InterruptedException instead.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		/**
		 * A null bitmap, from a failed download, shows R.drawable.icon.
		 */
		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(R.drawable.icon);
		}
	}

	// Utility Image class
	private class Image {
		public String url;
		public ImageView imageView;
		public boolean forceReload;
		public boolean crop;

		// Constructor
		public Image(String u, ImageView i, boolean forceReload, boolean crop) {
			url = u;
			imageView = i;
			this.forceReload = forceReload;
			this.crop = crop;
		}
	}
}
