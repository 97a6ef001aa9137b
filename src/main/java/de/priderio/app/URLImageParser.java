package de.priderio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * URLImageParser
 *  ImageGetter for Html.fromHtml: returns a placeholder at once and fills it when the image is loaded.
 */
public class URLImageParser implements Html.ImageGetter {
	private Context c;
	private View container;

	public URLImageParser(View container, Context c) {
		this.c = c;
		this.container = container;
	}

	@Override
	public Drawable getDrawable(String source) {
		final URLDrawable urlDrawable = new URLDrawable();

		ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Drawable drawable = new BitmapDrawable(c.getResources(), loadedImage);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				urlDrawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				urlDrawable.drawable = drawable;

				// redraw the text with the image
				if (container != null) container.invalidate();
			}
		});

		return urlDrawable;
	}

	// placeholder that draws the loaded image once it is there
	private static class URLDrawable extends BitmapDrawable {
		protected Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null) drawable.draw(canvas);
		}
	}
}
