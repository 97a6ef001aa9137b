package de.priderio.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import de.priderio.app.R;
import de.priderio.app.Utils;

/**
 * This activity loads the authorization web page via WebView. The
 * URL is passed to the activity via an intent.
 *
 */
public class AuthWebView extends SherlockActivity {

	private WebView webview;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clearing cookies here means each launch of this screen starts without a session left
		// from an earlier visit.
		cookieManager.removeAllCookie();

		webview = new WebView(this);
		webview.getSettings().setSaveFormData(true);
		webview.getSettings().setSavePassword(false);

		setContentView(webview);

		class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean overriden = false;

				if (url.startsWith("teamulm://")) {

					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					overriden = true;
				} else {
					view.loadUrl(url);
				}

				return overriden;
			}
		}

		webview.setWebViewClient(new MyWebViewClient());

		String url = getIntent().getStringExtra("de.priderio.app.oauth.url");
		webview.loadUrl(url);

		if (!Utils.isNetworkAvailable(this)) {
			Toast.makeText(
					this,
					getResources().getString(R.string.network_no_connection_extended),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so this activity and
		// its loaded page stay alive.
		moveTaskToBack(true);
	}

}
