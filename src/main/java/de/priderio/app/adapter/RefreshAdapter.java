/*
 * Contract for BaseAdapter lists that take new data through setData and learn of failed network
 * requests through onNetworkFailed.
 */
package de.priderio.app.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class RefreshAdapter extends BaseAdapter {
	public abstract void setData(ArrayList arrayList, String dataTag);
	public abstract void onNetworkFailed();
}
