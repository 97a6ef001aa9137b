/*
 * Runs the OAuth handshake in two background tasks that share one provider and one consumer.
 * onCreate starts the request-token task, and the verifier that arrives later in onNewIntent
 * starts the access-token task. Any failure shows a toast and finishes the activity.
 */
package de.priderio.app.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import de.priderio.app.APICaller;
import de.priderio.app.DBHelper;
import de.priderio.app.R;
import de.priderio.app.TUData;
import de.priderio.app.activities.AuthWebView;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.models.User;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

/**
 * Fetches an OAuth request token, lets the user authorize it in AuthWebView and trades it for the access
 * token, which goes to the shared preferences. The teamulm:// callback comes back through onNewIntent.
 */
public class PrepareRequestTokenActivity extends Activity {

	/**
	 * Passed to the provider as the callback and also used as the prefix that onNewIntent accepts.
	 */
	private static final String CALLBACK_URL = "teamulm://oauth";

	private TUData tudata;

	private OAuthConsumer consumer;

	private OAuthProvider provider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tudata = (TUData) getApplicationContext();
		// Both tasks use this same consumer instance, so the request token set on it by the first
		// task is still there when the second task exchanges the verifier.
		consumer = tudata.getConsumer();
		String api = APICaller.getBaseUrl(this);
		provider = new DefaultOAuthProvider(api + "oauth/request_token", api + "oauth/access_token", api + "oauth/authorize");

		new OAuthRequestTokenTask().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only intents whose data starts with the callback URL are handled; if the oauth_verifier
		// parameter is missing, null is passed on to retrieveAccessToken.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			new RetrieveAccessTokenTask().execute(uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
		}
	}

	private void failed(Exception e) {
		Log.e("TUAPP", "OAuth failed: " + e);
		Toast.makeText(this, getResources().getString(R.string.network_no_connection_extended), Toast.LENGTH_LONG).show();
		finish();
	}

	private class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {
		private Exception error;

		@Override
		protected String doInBackground(Void... params) {
			try {
				return provider.retrieveRequestToken(consumer, CALLBACK_URL);
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authUrl) {
			if (authUrl == null) {
				failed(error);
				return;
			}
			Log.d("TUAPP", "Opening authorization page " + authUrl);
			Intent intent = new Intent(PrepareRequestTokenActivity.this, AuthWebView.class);
			intent.putExtra("de.priderio.app.oauth.url", authUrl);
			startActivity(intent);
		}
	}

	private class RetrieveAccessTokenTask extends AsyncTask<String, Void, Exception> {
		@Override
		protected Exception doInBackground(String... verifier) {
			try {
				// An exception here ends the task before anything is stored and becomes the
				// result, so onPostExecute reports it through failed.
				provider.retrieveAccessToken(consumer, verifier[0]);
			} catch (Exception e) {
				return e;
			}
			tudata.getPrefs().edit().putString(OAuth.OAUTH_TOKEN, consumer.getToken())
					.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret()).commit();
			// the signed-in user, so that the app starts with its own user known
			DBHelper database = tudata.getDatabase(PrepareRequestTokenActivity.this);
			database.resetApi();
			try {
				// A failure to fetch the signed-in user is only logged; the login still counts as
				// successful because the tokens are already stored.
				User myself = database.getApi().createUserObject(new JSONObject(database.getApi().genericGET("users/0", null)));
				database.setUser(myself, null, false);
				database.setMyself(myself.getId());
			} catch (Exception e) {
				Log.e("TUAPP", "Own user not fetched: " + e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception error) {
			if (error != null) {
				failed(error);
				return;
			}
			Log.d("TUAPP", "Access token stored");
			Intent intent = new Intent(PrepareRequestTokenActivity.this, MainContainerActivity.class);
			// CLEAR_TOP removes activities stacked above an existing MainContainerActivity, so the
			// login screens do not stay on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}
}
