/*
 * Takes image file paths on a background thread, shrinks each so its longer side is at most size
 * pixels, optionally applies the EXIF orientation to the pixels, and writes the result as JPEG at
 * the given quality. Decoding goes through BitmapHandler: it reads the bounds first, then decodes
 * a sampled bitmap for the computed width and height. rotate and flipAndRotate return new bitmaps
 * built from a Matrix. When every path has been handled, onPostExecute reports the overall result
 * to the activity on the UI thread.
 */
package de.priderio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import de.priderio.app.activities.MainContainerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Params are file paths and Progress is never published. Result is true only if every file was
 * decoded, compressed and written.
 */
public class AsyncImageResizer extends AsyncTask<String, Integer, Boolean> {
	
	private MainContainerActivity activity;
	private int size;
	private int quality;
	/**
	 * Suffix appended to the source path to name the output file; null means the source file
	 * itself is overwritten.
	 */
	private String ext;
	/**
	 * When true, each file's EXIF orientation tag is read and applied to the decoded pixels before
	 * saving.
	 */
	private boolean rotate;
	
	public AsyncImageResizer(MainContainerActivity activity, int size, int quality, String ext, boolean rotate) {
		this.activity = activity;
		this.size = size;
		this.ext = ext;
		this.quality = quality;
		this.rotate = rotate;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// A decode failure returns false at once and skips the remaining paths. A write failure
		// only clears this flag, so later paths are still processed.
		Boolean isSuccess = true;
		for(String path : paths){				
			Bitmap myBitmap;
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options dimension_opts = BitmapHandler.justDecodeBounds(path);
			
			int hsize = size;
			int wsize = size;
			// Portrait and square images are limited by height. Example: 3000x4000 with size 1000
			// gives ratio 4.0, so wsize = 750 and hsize stays 1000.
			if(dimension_opts.outHeight >= dimension_opts.outWidth){
				Log.d(Constants.TAG, "Original size: " + dimension_opts.outWidth + "x" + dimension_opts.outHeight);
				// An image already within size keeps its own dimensions, so nothing is scaled up.
				if(dimension_opts.outHeight <= size){
					hsize = dimension_opts.outHeight;
					wsize = dimension_opts.outWidth;
				} else {
					float ratio = (float) dimension_opts.outHeight / (float) size;
					Log.d(Constants.TAG, "Ratio: " + ratio);
					// The int cast truncates, so the width can come out one pixel below the exact
					// proportion.
					wsize = (int) ((float) dimension_opts.outWidth / ratio);
				}
				
				// now decode photo with decreased size
				try {
					myBitmap = BitmapHandler.decodeSampledBitmapFromFile(path, wsize, hsize);
				} catch(RuntimeException e) {
					e.printStackTrace();
					return false;
				} catch(OutOfMemoryError e) {
					// Free memory and retry once
					System.gc();
					try{
						myBitmap = BitmapHandler.decodeSampledBitmapFromFile(path, wsize, hsize);
					} catch(OutOfMemoryError e2) {
						return false;
					}
				}
			} else { // width > height
				Log.d(Constants.TAG, "Original size: " + dimension_opts.outWidth + "x" + dimension_opts.outHeight);
				if(dimension_opts.outWidth <= size){
					hsize = dimension_opts.outHeight;
					wsize = dimension_opts.outWidth;
				} else {
					float ratio = (float) dimension_opts.outWidth / (float) size;
					Log.d(Constants.TAG, "Ratio: " + ratio);					
					hsize = (int) ((float) dimension_opts.outHeight / ratio);
				}
				
				// now decode photo with decreased size
				try {
					myBitmap = BitmapHandler.decodeSampledBitmapFromFile(path, wsize, hsize);
				} catch(RuntimeException e) {
					e.printStackTrace();
					return false;
				} catch(OutOfMemoryError e) {
					// Free memory and retry once
					System.gc();
					try{
						myBitmap = BitmapHandler.decodeSampledBitmapFromFile(path, wsize, hsize);
					} catch(OutOfMemoryError e2) {
						return false;
					}
				}	
			}
			
			// A null bitmap from the decoder also stops the task and skips the remaining paths.
			if(myBitmap == null) return false;
			
            try {
            	if(rotate){
	              	// check if orientation in EXIF exists
	    			// regular photoes use jpeg and compatible with EXIF
	              	Log.d(Constants.TAG, "Check if rotation is needed...");
	              	try {
	        			ExifInterface exif = new ExifInterface(path);
	        			
	        			Log.d(Constants.TAG, "Exif Orientation Tag: " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
	        			
	       	            // An orientation of 1 or a missing tag matches no branch, and the bitmap
	       	            // is left as decoded.
	       	            if ("2".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // flip horiz; - flipped
	       	            	// flipAxis 2 takes the left-right mirror branch in flipAndRotate.
	       	            	myBitmap = flipAndRotate(myBitmap, 2, 0);
	        	        }else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // rotate 180 - upside-down
	       	            	myBitmap = rotate(myBitmap, 180);
	        	        }else if ("4".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // flip vertic; - flipped
	       	            	myBitmap = flipAndRotate(myBitmap, 1, 0);
	        	        }else if ("5".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // 270 degree - rotated and flipped
	       	            	myBitmap = flipAndRotate(myBitmap, 2, 270);
	        	        }else if("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // rotated 90 degree cw
	        	            myBitmap = rotate(myBitmap, 90);
	        	        }else if ("7".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // 90 degree - rotated and flipped
	       	            	myBitmap = flipAndRotate(myBitmap, 2, 90);
	        	        }else if("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION))) { // rotated 270
	        	            myBitmap = rotate(myBitmap, 270);
	        	        }
	        		} catch (IOException e2) {
	        			e2.printStackTrace();
	        		}  
	              	// end rotation check
            	}
            	
            	boolean res;
            	FileOutputStream out;
            	if(ext != null){
            		// The data is always JPEG, whatever ext names.
            		out = new FileOutputStream(new File(path+ext));
            	} else {
            		out = new FileOutputStream(new File(path));
            	}
            	res = myBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            	out.close();
    			// A false result from compress clears isSuccess; nothing sets it back to true.
    			if(!res)
    				isSuccess = res;
    		} catch (IOException e) {
    			isSuccess = false;
    		}
		}
		return isSuccess;
	}
	
	/**
	 * With a rotating matrix, createBitmap returns a new bitmap sized to the rotated bounds, so 90
	 * and 270 degrees swap width and height. The final true turns on filtering.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        Log.d(Constants.TAG, "Rotated by " + degree + " degree.");
        
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
	
	/**
	 * flipAxis 1 mirrors top to bottom and any other value mirrors left to right. The translate
	 * keeps the mirrored image at positive coordinates, and a nonzero degree rotates after the
	 * flip.
	 */
	public static Bitmap flipAndRotate(Bitmap bitmap, int flipAxis, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        Matrix mtx = new Matrix();
        if(flipAxis == 1){
        	mtx.setScale(1, -1);
        	mtx.postTranslate(0, h);
        } else { // x
        	mtx.setScale(-1, 1);
        	mtx.postTranslate(w, 0);
        }
        
        if(degree != 0) // flipped on 90 or 270
            mtx.postRotate(degree);
        Log.d(Constants.TAG, "Flipped and rotated by " + degree + " degree.");
        
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }
	
	@Override
	protected void onProgressUpdate(Integer... values) {}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result){	
			Log.d(Constants.TAG, "Picture successfully resized.");
			if(activity != null)
				activity.onImageResized(true);
		} else {
			Log.d(Constants.TAG, "Picture NOT successfull resized.");
			if(activity != null)
				activity.onImageResized(false);
		}
	}
	
}
