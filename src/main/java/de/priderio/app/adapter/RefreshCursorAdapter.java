/*
 * Cursor-backed base adapter that passes its constructor arguments to the support CursorAdapter
 * and requires subclasses to accept a list and a data tag through setData.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import java.util.ArrayList;

public abstract class RefreshCursorAdapter extends CursorAdapter {

	public RefreshCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	
	public abstract void setData(ArrayList arrayList, String dataTag);

}
