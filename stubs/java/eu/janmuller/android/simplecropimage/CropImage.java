// Stand-in for eu.janmuller.android.simplecropimage.CropImage (simple-crop-image-lib, not on any reachable
// registry): the crop screen. No aspect ratio is asked for, so the whole picture is used: it returns RESULT_OK
// with the "image-path" it was given and finishes.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("image-path");
		if (path != null)
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
