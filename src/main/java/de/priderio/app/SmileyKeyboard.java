package de.priderio.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * SmileyKeyboard
 *  A panel of smiley buttons; a tap writes the smiley's code into the EditText at the cursor.
 *  The callers add virtualKeyboardView to their layout and remove it again.
 */
public class SmileyKeyboard {

	/**
	 * The same object as panel, so buttons added by redraw appear in the caller's layout.
	 */
	public View virtualKeyboardView;

	private Activity activity;
	private EditText editText;
	private LinearLayout panel;

	public SmileyKeyboard(Activity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
		this.panel = new LinearLayout(activity);
		this.panel.setOrientation(LinearLayout.VERTICAL);
		this.virtualKeyboardView = panel;
		redraw();
	}

	// lays the buttons out in rows that fit the current screen width
	public void redraw() {
		// Clears the old rows so a repeated call does not duplicate the buttons.
		panel.removeAllViews();
		float density = activity.getResources().getDisplayMetrics().density;
		// 48 dp in pixels. At density 2.0 that is 96 px, so a 720 px wide screen gets 7 columns.
		int buttonSize = (int) (48 * density);
		// At least one column, so the modulo below never divides by zero.
		int columns = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels / buttonSize);

		LinearLayout row = null;
		int i = 0;
		for (Map.Entry<String, Integer> entry : Smilies.EMOTICONS.entrySet()) {
			// A new row starts at every multiple of columns. The first entry creates one, so row
			// is never null at addView.
			if (i % columns == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				panel.addView(row);
			}
			final String code = entry.getKey();
			ImageButton button = new ImageButton(activity);
			button.setImageResource(entry.getValue());
			button.setContentDescription(code);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insert(code);
				}
			});
			// the smiley's code as its word below it
			LinearLayout cell = new LinearLayout(activity);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.addView(button, new LinearLayout.LayoutParams(buttonSize, buttonSize));
			TextView word = new TextView(activity);
			word.setText(code);
			word.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.addView(word, new LinearLayout.LayoutParams(buttonSize, LinearLayout.LayoutParams.WRAP_CONTENT));
			row.addView(cell);
			i++;
		}
	}

	private void insert(String code) {
		// The selection is -1 when there is no cursor, so it is clamped to 0.
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		// Min and max, because a selection dragged backwards has start after end.
		editText.getText().replace(Math.min(start, end), Math.max(start, end), code);
		// Leaves the cursor right behind the inserted code.
		editText.setSelection(Math.min(start, end) + code.length());
	}
}
