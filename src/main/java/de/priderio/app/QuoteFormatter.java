package de.priderio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;

import de.priderio.app.models.User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QuoteFormatter
 *  Formats a forum post: [quote=userid]...[/quote] (also nested) becomes a quote headed
 *  with "name schrieb:", images and links become "tu://" lines that the adapter linkifies.
 */
public class QuoteFormatter {

	private static final Pattern IMG_BBCODE = Pattern.compile("\\[img\\](.*?)\\[/img\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern IMG_HTML = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern URL_BBCODE = Pattern.compile("\\[url(?:=([^\\]]+))?\\](.*?)\\[/url\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern URL_PLAIN = Pattern.compile("(?<![\\w/])(https?://[^\\s\\[\\]<>\"']+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern QUOTE = Pattern.compile("\\[quote(?:=(\\d*))?\\]|\\[/quote\\]", Pattern.CASE_INSENSITIVE);

	public static Spanned getQuotedText(Context context, String text, DBHelper database) {
		if (text == null) text = "";
		text = replaceImages(text, IMG_BBCODE);
		text = replaceImages(text, IMG_HTML);
		text = replaceImages(text, URL_BBCODE);
		text = replaceImages(text, URL_PLAIN);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		// start positions of the open quotes in builder
		ArrayList<Integer> open = new ArrayList<Integer>();
		Matcher m = QUOTE.matcher(text);
		int last = 0;
		// Quote tags pair up like a stack: a closing tag ends the innermost open quote. Anything
		// left open is closed at the end.
		while (m.find()) {
			builder.append(text, last, m.start());
			last = m.end();
			if (m.group().startsWith("[/")) {
				if (open.isEmpty()) {
					// closing tag without opening tag: keep it as it is
					builder.append(m.group());
				} else {
					closeQuote(builder, open.remove(open.size() - 1));
					// closeQuote ends the line already
					if (text.startsWith("\n", last)) last++;
				}
			} else {
				// A quote always starts on a line of its own.
				if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') builder.append('\n');
				// The start is taken before the header, so the header lies inside the quote span.
				open.add(builder.length());
				String header = quoteHeader(m.group(1), database);
				int headerStart = builder.length();
				builder.append(header);
				builder.setSpan(new StyleSpan(Typeface.BOLD), headerStart, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.append('\n');
			}
		}
		builder.append(text, last, text.length());
		// quotes left open end with the text
		while (!open.isEmpty()) {
			closeQuote(builder, open.remove(open.size() - 1));
		}
		return builder;
	}

	private static String quoteHeader(String userid, DBHelper database) {
		// Covers both [quote] and [quote=] with no digits.
		if (userid == null || userid.length() == 0) return "Zitat:";
		User user = null;
		try {
			// \d* allows digits past int range, such as eleven nines, and parseInt throws on them.
			user = database.getUser(Integer.parseInt(userid), false);
		} catch (NumberFormatException e) {
			// too long for an id; show it as it is
		}
		return (user != null && user.getUsername() != null ? user.getUsername() : userid) + " schrieb:";
	}

	private static void closeQuote(SpannableStringBuilder builder, int start) {
		// drop the line break right before the closing tag
		if (builder.length() > start && builder.charAt(builder.length() - 1) == '\n') {
			builder.delete(builder.length() - 1, builder.length());
		}
		int end = builder.length();
		builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new QuoteSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Appended after the spans are set, so this break stays outside the quote.
		builder.append('\n');
	}

	// an image or link becomes a line of its own: tu://host/path (ImageViewActivity shows it or opens the browser);
	// the text of a [url=...]text[/url] link stays before it
	private static String replaceImages(String text, Pattern pattern) {
		Matcher m = pattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			boolean named = pattern == URL_BBCODE && m.group(1) != null;
			String url = (named ? m.group(1) : m.group(m.groupCount())).trim().replaceFirst("^(?i)https?://", "");
			// quoteReplacement keeps $ and \ in URLs from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement((named ? m.group(2) : "") + "\ntu://" + url + "\n"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
