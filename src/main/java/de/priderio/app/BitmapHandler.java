package de.priderio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHandler {

	// reads only the size of the picture
	public static BitmapFactory.Options justDecodeBounds(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	// decodes the picture sampled down and scaled to exactly reqWidth x reqHeight
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = justDecodeBounds(path);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Must be reset, or the second decodeFile would again read only the bounds.
		options.inJustDecodeBounds = false;
		Bitmap sampled = BitmapFactory.decodeFile(path, options);
		if (sampled == null) return null;
		if (sampled.getWidth() == reqWidth && sampled.getHeight() == reqHeight) return sampled;
		Bitmap scaled = Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
		// createScaledBitmap can hand back the same object, which must not be recycled then.
		if (scaled != sampled) sampled.recycle();
		return scaled;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Doubles while both halves still reach the request. For 4000x3000 to 500x500 the loop
			// yields 4, so it decodes 1000x750 and then scales.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
