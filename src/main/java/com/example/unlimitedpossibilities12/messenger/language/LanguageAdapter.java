/*
 * Shows Language entries in a spinner with the translate screen's text color and size, using one
 * layout for the closed field and another for the open list. Both view methods reuse a recycled
 * view when given one and otherwise inflate, then fill the android.R.id.text1 TextView from the
 * item's toString(). getLanguageCode maps a selected position back to the item's code field.
 */
package com.example.unlimitedpossibilities12.messenger.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<Language> {

    public LanguageAdapter(Context context, int resource, List<Language> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.spinner_item_translate, parent, false);
        }

        // Both spinner layouts must contain a TextView with this id, or findViewById returns null
        // and setText fails.
        TextView textView = view.findViewById(android.R.id.text1);

        Language language = getItem(position);
        textView.setText(language.toString());
        textView.setTextColor(getContext().getResources().getColor(R.color.translate_text_primary));
        // Plain setTextSize takes scaled pixels (sp), so 18 follows the user's font scale.
        textView.setTextSize(18);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.spinner_dropdown_item_translate, parent, false);
        }

        TextView textView = view.findViewById(android.R.id.text1);

        Language language = getItem(position);
        textView.setText(language.toString());
        textView.setTextColor(getContext().getResources().getColor(R.color.translate_text_primary));
        textView.setTextSize(18);

        // These values are raw pixels, not dp, so the spacing looks smaller on denser screens.
        textView.setPadding(48, 24, 48, 24);

        view.setBackgroundColor(getContext().getResources().getColor(R.color.translate_background_card));

        return view;
    }

    public String getLanguageCode(int position) {
        // Any position outside 0..getCount()-1 yields "auto", for example -1 when nothing is
        // selected or any position on an empty list.
        if (position >= 0 && position < getCount()) {
            return getItem(position).code;
        }
        return "auto";
    }
}
