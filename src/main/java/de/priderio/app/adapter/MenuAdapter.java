/*
 * Drives the side menu list, where each row shows labels[i], icons[i] and a color bar that is
 * visible only on the active position. setActivePosition stores the index and redraws the rows.
 * labels and icons must be parallel lists of the same length, since getView reads both at one
 * index.
 */
package de.priderio.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.priderio.app.R;
import de.priderio.app.Utils;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> labels;
    private ArrayList<Integer> icons;
    /**
     * An int field starts at 0, so the first row is marked active until setActivePosition is
     * called.
     */
    private int currentActivePosition;

    private Typeface roboto_light;

    public MenuAdapter(Context context, int textViewResourceId, ArrayList<String> labels, ArrayList<Integer> icons) {
        // The labels go to ArrayAdapter, so the row count follows the size of labels.
        super(context, textViewResourceId, labels);
        this.context = context;
        this.labels = labels;
        this.icons = icons;

        this.roboto_light = Utils.getRobotoLight(context);
    }

    public void setActivePosition(int position) {
        this.currentActivePosition = position;
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused, and every child is set below so no old values remain.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.main_menu_item, null);
        }

        String label = labels.get(position);
        // Drawable resource id at the same index; a shorter icons list throws
        // IndexOutOfBoundsException.
        int resId = icons.get(position);

        TextView colorbar_view = (TextView) view.findViewById(R.id.menu_item_colorbar);
        if(currentActivePosition == position) {
            colorbar_view.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so labels do not shift when the
            // active row changes.
            colorbar_view.setVisibility(View.INVISIBLE);
        }
        TextView label_view = (TextView) view.findViewById(R.id.menu_item_label);
        label_view.setTypeface(roboto_light);
        label_view.setText(label);

        ImageView icon_view = (ImageView) view.findViewById(R.id.menu_item_icon);
        icon_view.setImageResource(resId);

        return view;
    }
}
