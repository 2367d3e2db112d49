/*
 * Builds rows for a popup menu list from PopupMenuItem values, one TextView per row showing the
 * title, color and optional left icon. Recycled rows are rebuilt for each item, so every visual
 * property set for one item must be set again, or reset, for the next.
 */
package com.example.unlimitedpossibilities12.messenger.popupMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {

    private final Context context;

    public PopupMenuAdapter(Context context, List<PopupMenuItem> items) {
        // The resource id is 0 because getView inflates its own layout and never relies on the
        // parent's default view.
        super(context, 0, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If convertView is null, inflate a new layout
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        PopupMenuItem item = getItem(position);

        // For a null item the row is returned unchanged, so a recycled row keeps whatever it
        // showed before.
        if (item == null) {
            return convertView;
        }

        // The root of simple_list_item_1 is itself a TextView
        TextView textView = (TextView) convertView;

        // Set the title text for the TextView
        textView.setText(item.title);

        // Set the item's text color
        textView.setTextColor(item.textColor);

        textView.setTextSize(16); // Set text size in SP
        // Padding and drawable spacing are in raw pixels, not dp.
        textView.setPadding(24, 16, 24, 16);

        // If the item has a drawable, set it
        if (item.icon != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null); // Add drawable to the left
            textView.setCompoundDrawablePadding(16); // Padding between drawable and text
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // Clear any previous drawables
        }

        return convertView;
    }
}
