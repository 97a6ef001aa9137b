/*
 * Wraps a text in a Spannable and lays an ImageSpan over every occurrence of each code in
 * EMOTICONS, so each code is drawn as its drawable while its characters stay in the text.
 */
package de.priderio.app;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Smilies
 *  Shows the smiley codes of a text as smiley images.
 */
public class Smilies {

	// smiley code -> drawable; also the keys of the SmileyKeyboard
	public static final Map<String, Integer> EMOTICONS = new LinkedHashMap<String, Integer>();
	static {
		EMOTICONS.put(":)", R.drawable.smiley_smile);
		EMOTICONS.put(";)", R.drawable.smiley_wink);
		EMOTICONS.put(":(", R.drawable.smiley_sad);
		EMOTICONS.put(":D", R.drawable.smiley_grin);
		EMOTICONS.put(":P", R.drawable.smiley_tongue);
	}

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		String s = spannable.toString();
		for (Map.Entry<String, Integer> entry : EMOTICONS.entrySet()) {
			String code = entry.getKey();
			int index = s.indexOf(code);
			while (index >= 0) {
				spannable.setSpan(new ImageSpan(context, entry.getValue()), index, index + code.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes right after the previous match, so matches of one code never
				// overlap; in "a :) b :)" the spans cover 2 to 4 and 7 to 9.
				index = s.indexOf(code, index + code.length());
			}
		}
		return spannable;
	}
}
