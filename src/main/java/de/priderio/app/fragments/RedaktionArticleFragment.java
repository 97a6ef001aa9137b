/*
 * Shows one editorial article whose fields all arrive in the fragment arguments, so no network or
 * database call is needed to render it. onCreate copies the arguments into fields. onCreateView
 * strips inline image tags from the HTML body, shows the first entry of the separate image list as
 * a clickable header, and fills in the title, body, byline and comment count. The comments button
 * and the comments menu item both open RedaktionCommentsFragment with the three arguments that
 * fragment reads. The header image opens ImageGalleryFragment with the full image list.
 */
package de.priderio.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.priderio.app.APICaller;
import de.priderio.app.Constants;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.Utils;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.adapter.RedaktionAdapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedaktionArticleFragment extends SherlockFragment {
	
	private MainContainerActivity activity;
	private Context context;
	private TUData tudata;
	private DBHelper database;
	private APICaller api;
	private ProgressDialog dialog = null;
	private RedaktionAdapter adapter;
	private Typeface roboto_light, roboto_regular;
	private int articleid, num_comments;
	private String title, date, author, text, commentsAllowed;
	private Resources res;
	private String[] imageUrls;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		context = getSherlockActivity();
		activity = (MainContainerActivity) getSherlockActivity();
		tudata = (TUData) getSherlockActivity().getApplicationContext();
		tudata.setActiveActivity(getSherlockActivity());
		database = tudata.getDatabase(getSherlockActivity());
		roboto_light = Utils.getRobotoLight(context);
		roboto_regular = Utils.getRobotoRegular(context);
		api = database.getApi();
		res = getResources();
		setHasOptionsMenu(true);
		
		// These keys must match the ones the caller puts in the bundle. getInt yields 0 for a
		// missing id or comment count, while a missing string comes back null.
		articleid = getArguments().getInt("de.priderio.app.redaktion.article.id");
		title = getArguments().getString("de.priderio.app.redaktion.article.title");
		date = getArguments().getString("de.priderio.app.redaktion.article.date");
		author = getArguments().getString("de.priderio.app.redaktion.article.author");
		text = getArguments().getString("de.priderio.app.redaktion.article.text");
		commentsAllowed = getArguments().getString("de.priderio.app.redaktion.article.comments_allowed");
		imageUrls = getArguments().getStringArray("de.priderio.app.redaktion.article.images");
		num_comments = getArguments().getInt("de.priderio.app.redaktion.article.comments_num");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.article, container, false);
		
		// Matches a whole img tag with a single- or double-quoted src and captures the URL. The
		// group() call below takes the whole tag, not the captured URL. Images are shown from
		// imageUrls instead, so the body text is left with no inline images.
		String regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);		
		// The matcher scans the original string, so replacing inside text during the loop does not
		// disturb it. replace removes every copy of a tag, so a repeated tag found later changes
		// nothing. For example, the body a<img src="x.jpg">b becomes ab. The field itself is
		// overwritten, so a later onCreateView starts from the already stripped text.
		while (matcher.find()) {
			String imgTag = matcher.group();
			text = text.replace(imgTag, "");			
		}
				
		ImageView header_view = (ImageView) view.findViewById(R.id.article_header_image);
		RelativeLayout header_wrapper = (RelativeLayout) view.findViewById(R.id.article_header_image_wrapper);
		// Only the first URL is shown in the header, and the wrapper is hidden entirely when the
		// list is empty.
		if(imageUrls.length > 0) {
			ImageLoader.getInstance().displayImage(imageUrls[0], header_view);
			header_wrapper.setVisibility(View.VISIBLE);
			
			header_view.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// The gallery gets the whole array, not just the header image.
					bundle.putStringArray("de.priderio.app.redaktion.article.images", imageUrls);							
					activity.switchFragment(ImageGalleryFragment.class.getName(), bundle, Constants.FRAGMENT, true);
				}
			});
		} else {
			header_wrapper.setVisibility(View.GONE);
		}
		
		TextView title_view = (TextView) view.findViewById(R.id.article_title);
		title_view.setTypeface(roboto_regular);
		title_view.setText(title);
		
		TextView text_view = (TextView) view.findViewById(R.id.article_text);
		text_view.setTypeface(roboto_light);
		text_view.setText(Html.fromHtml(text));
		// LinkMovementMethod makes the links in the HTML body tappable.
		text_view.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView date_view = (TextView) view.findViewById(R.id.article_date);
		date_view.setTypeface(roboto_light);
		// With a date and an author the byline reads "<formatted> Uhr von <author>". With only a
		// date it reads "<formatted> Uhr". Without a date it is blank, even if an author is known.
		if(date != null) {
			if(author != null)
				date_view.setText(Utils.formatTimestamp(date) + " Uhr von " + author);				
			else
				date_view.setText(Utils.formatTimestamp(date) + " Uhr");
		} else
			date_view.setText("");
			
		TextView comment_count = (TextView) view.findViewById(R.id.article_comments);
		comment_count.setText("Dieser Artikel hat " + num_comments + " Kommentare");
		comment_count.setTypeface(roboto_light);
		
		Button comment_button = (Button) view.findViewById(R.id.article_show_comments);
		comment_button.setTypeface(roboto_light);
		// With zero comments the button invites writing one. Either way it opens the same comments
		// list, whose empty-state button leads on to the compose screen.
		if(num_comments > 0)
			comment_button.setText("Kommentare anzeigen");
		else
			comment_button.setText("Kommentar schreiben");
		
		comment_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// These three keys are exactly what RedaktionCommentsFragment reads. LIST_FRAGMENT
				// is passed because that target is a list fragment.
				bundle.putInt("de.priderio.app.redaktion.article.id", articleid);
				bundle.putString("de.priderio.app.redaktion.article.title", title);
				bundle.putString("de.priderio.app.redaktion.article.comments_allowed", commentsAllowed);
				activity.switchFragment(RedaktionCommentsFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);				
			}
		});	
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.ab_label_article));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.article_menu, menu);
		// This screen hides the reload item from the article menu.
		menu.findItem(R.id.menu_reload).setVisible(false);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {		
		boolean result = true;
    	switch (item.getItemId()) {
		// The home and comments items return true to mark them as handled. Any other item returns
		// the superclass result.
		case android.R.id.home:
			activity.toggle();
			break;
		case R.id.menu_comments:
			// This does the same navigation as the comments button in onCreateView.
			Bundle bundle = new Bundle();
			bundle.putInt("de.priderio.app.redaktion.article.id", articleid);
			bundle.putString("de.priderio.app.redaktion.article.title", title);
			bundle.putString("de.priderio.app.redaktion.article.comments_allowed", commentsAllowed);
			activity.switchFragment(RedaktionCommentsFragment.class.getName(), bundle, Constants.LIST_FRAGMENT, true);				
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}; 
        return result;
    }

}
