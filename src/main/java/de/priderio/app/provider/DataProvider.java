/*
 * Exposes the articles table of the app database read-only through a content provider. A query on
 * the articles path runs straight against the database from TUData's DBHelper, and every write
 * method throws.
 */
package de.priderio.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import de.priderio.app.TUData;

public class DataProvider extends ContentProvider {

	public static final class TUContract {
		public static final Uri AUTHORITY = Uri.parse("content://de.priderio.app.provider");
	}

	private static final int ARTICLES = 1;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(TUContract.AUTHORITY.getAuthority(), "articles", ARTICLES);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (matcher.match(uri)) {
		case ARTICLES:
			TUData tudata = (TUData) getContext().getApplicationContext();
			// Projection, selection, arguments and sort order pass unchanged to the database
			// query, with no grouping or having clause.
			return tudata.getDatabase(getContext()).getSQLite().query("articles",
					projection, selection, selectionArgs, null, null, sortOrder);
		default:
			// Unknown URIs throw here, while getType returns null for them.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case ARTICLES:
			return "vnd.android.cursor.dir/vnd.de.priderio.app.articles";
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
