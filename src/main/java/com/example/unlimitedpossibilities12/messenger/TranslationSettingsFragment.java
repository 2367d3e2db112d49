/*
 * Shows a per-chat translation settings dialog with an enable checkbox, three mode radio buttons
 * and a spinner of target languages. onCreateView builds the language list, reads the saved values
 * for the chat id from the "chat_prefs" SharedPreferences and pre-selects the widgets. Save reads
 * the widgets back, writes the same three keys, passes the values to the listener given to the
 * constructor and dismisses. The adapter and the Save handler share one Language list, so a
 * spinner position indexes it directly. onStart widens the dialog window once it exists.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.language.Language;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TranslationSettingsFragment extends DialogFragment {

    /**
     * Receives the saved values every time Save is pressed. It is only called after the
     * preferences have been written.
     */
    private OnTranslationSettingsListener listener;

    /**
     * Only the callback comes through the constructor. The chat whose settings are edited is read
     * later from the "chatId" argument in onCreateView.
     */
    public TranslationSettingsFragment(OnTranslationSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the framework when it recreates the fragment. No callback is set in that case.
     */
    public TranslationSettingsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() or its window can be null, for example when the fragment is not shown as a
        // dialog. In that case the layout and background changes are skipped.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // MATCH_PARENT replaces the default dialog width so the content spans the screen.
            // WRAP_CONTENT keeps the height to what the layout needs.
            getDialog().getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // A transparent window background removes the default dialog frame, so only the
            // inflated layout's own background is drawn.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        View view = inflater.inflate(R.layout.fragment_translation_settings, container, false);
        // The entry animation is attached to the root view and plays when the view is first drawn.
        view.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.dialog_fade_in_translate));

        CheckBox enableTranslation = view.findViewById(R.id.enable_translation1);
        RadioGroup translationModeGroup = view.findViewById(R.id.translation_mode_group);
        RadioButton translateAll = view.findViewById(R.id.translate_all);
        RadioButton translateNewOnly = view.findViewById(R.id.translate_new_only);
        RadioButton translateSelectively = view.findViewById(R.id.translate_selectively);
        Spinner languageSpinner = view.findViewById(R.id.language_spinner1);
        MaterialButton saveButton = view.findViewById(R.id.save_button1);
        MaterialButton cancelButton = view.findViewById(R.id.cancel_button);


        // Built fresh on each call. Index 0 is always "Auto" and the other languages follow in
        // sorted order.
        List<Language> languages = getLanguageList();


        // The adapter keeps this same list, so spinner position i is languages.get(i) in the Save
        // handler below.
        LanguageAdapter adapter = new LanguageAdapter(requireContext(),
                R.layout.spinner_item_translate, languages);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_translate);
        languageSpinner.setAdapter(adapter);


        // All three settings are stored per chat by appending the chat id to a fixed prefix.
        SharedPreferences prefs = requireContext().getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        // Without arguments, or without a "chatId" entry, the id is -1. Keys then read, for
        // example, "translation_enabled_-1". With id 42 they read "translation_enabled_42".
        long chatId = getArguments() != null ? getArguments().getLong("chatId", -1L) : -1;
        boolean isTranslationEnabled = prefs.getBoolean("translation_enabled_" + chatId, false);
        // The default "auto" matches the first list entry, so a chat with no saved language opens
        // on Auto.
        String savedLanguage = prefs.getString("translation_language_" + chatId, "auto");
        // The stored string must be exactly one of the enum constant names. valueOf throws
        // IllegalArgumentException for any other value. Renaming a constant therefore breaks
        // existing saved entries.
        TranslationMode savedMode = TranslationMode.valueOf(prefs.getString("translation_mode_" + chatId, TranslationMode.ALL.name()));


        enableTranslation.setChecked(isTranslationEnabled);
        // getIndex turns the saved code into a list position. A code not in the list falls back to
        // 0, which is Auto.
        languageSpinner.setSelection(getIndex(languages, savedLanguage));
        // Exactly one radio button is checked from the saved mode. SELECTIVELY is the fall-through
        // branch.
        if (savedMode == TranslationMode.ALL) {
            translateAll.setChecked(true);
        } else if (savedMode == TranslationMode.NEW_ONLY) {
            translateNewOnly.setChecked(true);
        } else {
            translateSelectively.setChecked(true);
        }


        // Reads the current widget state rather than the loaded values, so whatever the user
        // changed is what gets saved.
        saveButton.setOnClickListener(v -> {
            boolean isEnabled = enableTranslation.isChecked();
            // The selected position comes from the spinner backed by this same list. The code is
            // therefore always one of the listed codes, with "auto" at position 0.
            String languageCode = languages.get(languageSpinner.getSelectedItemPosition()).code;
            TranslationMode selectedMode;
            if (translateAll.isChecked()) {
                selectedMode = TranslationMode.ALL;
            } else if (translateNewOnly.isChecked()) {
                selectedMode = TranslationMode.NEW_ONLY;
            } else {
                selectedMode = TranslationMode.SELECTIVELY;
            }

            // Writes the same three per-chat keys that were read above. A later opening of the
            // dialog for this chat therefore shows these values.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("translation_enabled_" + chatId, isEnabled);
            editor.putString("translation_language_" + chatId, languageCode);
            // The enum name is stored, which is the form valueOf expects when loading.
            editor.putString("translation_mode_" + chatId, selectedMode.name());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. Readers in the same process see the new values immediately.
            editor.apply();

            // The listener is notified after the preferences are updated and before the dialog
            // closes. The listener gets the same values that were just stored.
            if (listener != null) {
                listener.onTranslationSettingsChanged(isEnabled, languageCode, selectedMode);
            }
            dismiss();
        });


        // Cancel writes nothing and does not call the listener, so the stored settings stay as
        // they were.
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Builds the spinner entries with Auto pinned at index 0 and the rest sorted by display name.
     */
    private List<Language> getLanguageList() {
        List<Language> languages = new ArrayList<>();
        // Auto is added to the outer list before the sort runs, so sorting never moves it from
        // position 0.
        languages.add(new Language("Auto", "auto", "\ud83c\udf10"));

        List<Language> otherLanguages = new ArrayList<>();
        otherLanguages.add(new Language("Afrikaans", "af", "\ud83c\uddff\ud83c\udde6"));
        otherLanguages.add(new Language("Albanian", "sq", "\ud83c\udde6\ud83c\uddf1"));
        otherLanguages.add(new Language("Amharic", "am", "\ud83c\uddea\ud83c\uddf9"));
        otherLanguages.add(new Language("Arabic", "ar", "\ud83c\uddf8\ud83c\udde6"));
        otherLanguages.add(new Language("Armenian", "hy", "\ud83c\udde6\ud83c\uddf2"));
        otherLanguages.add(new Language("Azerbaijani", "az", "\ud83c\udde6\ud83c\uddff"));
        otherLanguages.add(new Language("Basque", "eu", "\ud83c\uddea\ud83c\uddf8"));
        otherLanguages.add(new Language("Belarusian", "be", "\ud83c\udde7\ud83c\uddfe"));
        otherLanguages.add(new Language("Bengali", "bn", "\ud83c\udde7\ud83c\udde9"));
        otherLanguages.add(new Language("Bosnian", "bs", "\ud83c\udde7\ud83c\udde6"));
        otherLanguages.add(new Language("Bulgarian", "bg", "\ud83c\udde7\ud83c\uddec"));
        otherLanguages.add(new Language("Catalan", "ca", "\ud83c\uddea\ud83c\uddf8"));
        otherLanguages.add(new Language("Cebuano", "ceb", "\ud83c\uddf5\ud83c\udded"));
        otherLanguages.add(new Language("Chichewa", "ny", "\ud83c\uddf2\ud83c\uddfc"));
        otherLanguages.add(new Language("Chinese (Simplified)", "zh", "\ud83c\udde8\ud83c\uddf3"));
        otherLanguages.add(new Language("Chinese (Traditional)", "zh-TW", "\ud83c\uddf9\ud83c\uddfc"));
        otherLanguages.add(new Language("Corsican", "co", "\ud83c\uddeb\ud83c\uddf7"));
        otherLanguages.add(new Language("Croatian", "hr", "\ud83c\udded\ud83c\uddf7"));
        otherLanguages.add(new Language("Czech", "cs", "\ud83c\udde8\ud83c\uddff"));
        otherLanguages.add(new Language("Danish", "da", "\ud83c\udde9\ud83c\uddf0"));
        otherLanguages.add(new Language("Dutch", "nl", "\ud83c\uddf3\ud83c\uddf1"));
        otherLanguages.add(new Language("English", "en", "\ud83c\uddec\ud83c\udde7"));
        otherLanguages.add(new Language("Esperanto", "eo", "\ud83c\udff3\ufe0f"));
        otherLanguages.add(new Language("Estonian", "et", "\ud83c\uddea\ud83c\uddea"));
        otherLanguages.add(new Language("Filipino", "tl", "\ud83c\uddf5\ud83c\udded"));
        otherLanguages.add(new Language("Finnish", "fi", "\ud83c\uddeb\ud83c\uddee"));
        otherLanguages.add(new Language("French", "fr", "\ud83c\uddeb\ud83c\uddf7"));
        otherLanguages.add(new Language("Frisian", "fy", "\ud83c\uddf3\ud83c\uddf1"));
        otherLanguages.add(new Language("Galician", "gl", "\ud83c\uddea\ud83c\uddf8"));
        otherLanguages.add(new Language("Georgian", "ka", "\ud83c\uddec\ud83c\uddea"));
        otherLanguages.add(new Language("German", "de", "\ud83c\udde9\ud83c\uddea"));
        otherLanguages.add(new Language("Greek", "el", "\ud83c\uddec\ud83c\uddf7"));
        otherLanguages.add(new Language("Gujarati", "gu", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Haitian Creole", "ht", "\ud83c\udded\ud83c\uddf9"));
        otherLanguages.add(new Language("Hausa", "ha", "\ud83c\uddf3\ud83c\uddec"));
        otherLanguages.add(new Language("Hawaiian", "haw", "\ud83c\uddfa\ud83c\uddf8"));
        otherLanguages.add(new Language("Hebrew", "he", "\ud83c\uddee\ud83c\uddf1"));
        otherLanguages.add(new Language("Hindi", "hi", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Hmong", "hmn", "\ud83c\udde8\ud83c\uddf3"));
        otherLanguages.add(new Language("Hungarian", "hu", "\ud83c\udded\ud83c\uddfa"));
        otherLanguages.add(new Language("Icelandic", "is", "\ud83c\uddee\ud83c\uddf8"));
        otherLanguages.add(new Language("Igbo", "ig", "\ud83c\uddf3\ud83c\uddec"));
        otherLanguages.add(new Language("Indonesian", "id", "\ud83c\uddee\ud83c\udde9"));
        otherLanguages.add(new Language("Irish", "ga", "\ud83c\uddee\ud83c\uddea"));
        otherLanguages.add(new Language("Italian", "it", "\ud83c\uddee\ud83c\uddf9"));
        otherLanguages.add(new Language("Japanese", "ja", "\ud83c\uddef\ud83c\uddf5"));
        otherLanguages.add(new Language("Javanese", "jv", "\ud83c\uddee\ud83c\udde9"));
        otherLanguages.add(new Language("Kannada", "kn", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Kazakh", "kk", "\ud83c\uddf0\ud83c\uddff"));
        otherLanguages.add(new Language("Khmer", "km", "\ud83c\uddf0\ud83c\udded"));
        otherLanguages.add(new Language("Kinyarwanda", "rw", "\ud83c\uddf7\ud83c\uddfc"));
        otherLanguages.add(new Language("Korean", "ko", "\ud83c\uddf0\ud83c\uddf7"));
        otherLanguages.add(new Language("Kurdish", "ku", "\ud83c\uddee\ud83c\uddf6"));
        otherLanguages.add(new Language("Kyrgyz", "ky", "\ud83c\uddf0\ud83c\uddec"));
        otherLanguages.add(new Language("Lao", "lo", "\ud83c\uddf1\ud83c\udde6"));
        otherLanguages.add(new Language("Latin", "la", "\ud83c\udff3\ufe0f"));
        otherLanguages.add(new Language("Latvian", "lv", "\ud83c\uddf1\ud83c\uddfb"));
        otherLanguages.add(new Language("Lithuanian", "lt", "\ud83c\uddf1\ud83c\uddf9"));
        otherLanguages.add(new Language("Luxembourgish", "lb", "\ud83c\uddf1\ud83c\uddfa"));
        otherLanguages.add(new Language("Macedonian", "mk", "\ud83c\uddf2\ud83c\uddf0"));
        otherLanguages.add(new Language("Malagasy", "mg", "\ud83c\uddf2\ud83c\uddec"));
        otherLanguages.add(new Language("Malay", "ms", "\ud83c\uddf2\ud83c\uddfe"));
        otherLanguages.add(new Language("Malayalam", "ml", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Maltese", "mt", "\ud83c\uddf2\ud83c\uddf9"));
        otherLanguages.add(new Language("Maori", "mi", "\ud83c\uddf3\ud83c\uddff"));
        otherLanguages.add(new Language("Marathi", "mr", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Mongolian", "mn", "\ud83c\uddf2\ud83c\uddf3"));
        otherLanguages.add(new Language("Myanmar (Burmese)", "my", "\ud83c\uddf2\ud83c\uddf2"));
        otherLanguages.add(new Language("Nepali", "ne", "\ud83c\uddf3\ud83c\uddf5"));
        otherLanguages.add(new Language("Norwegian", "no", "\ud83c\uddf3\ud83c\uddf4"));
        otherLanguages.add(new Language("Odia", "or", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Pashto", "ps", "\ud83c\udde6\ud83c\uddeb"));
        otherLanguages.add(new Language("Persian", "fa", "\ud83c\uddee\ud83c\uddf7"));
        otherLanguages.add(new Language("Polish", "pl", "\ud83c\uddf5\ud83c\uddf1"));
        otherLanguages.add(new Language("Portuguese", "pt", "\ud83c\uddf5\ud83c\uddf9"));
        otherLanguages.add(new Language("Punjabi", "pa", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Romanian", "ro", "\ud83c\uddf7\ud83c\uddf4"));
        otherLanguages.add(new Language("Russian", "ru", "\ud83c\uddf7\ud83c\uddfa"));
        otherLanguages.add(new Language("Samoan", "sm", "\ud83c\uddfc\ud83c\uddf8"));
        otherLanguages.add(new Language("Scots Gaelic", "gd",
                "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc73\udb40\udc63\udb40\udc74\udb40\udc7f"));
        otherLanguages.add(new Language("Serbian", "sr", "\ud83c\uddf7\ud83c\uddf8"));
        otherLanguages.add(new Language("Sesotho", "st", "\ud83c\uddf1\ud83c\uddf8"));
        otherLanguages.add(new Language("Shona", "sn", "\ud83c\uddff\ud83c\uddfc"));
        otherLanguages.add(new Language("Sindhi", "sd", "\ud83c\uddf5\ud83c\uddf0"));
        otherLanguages.add(new Language("Sinhala", "si", "\ud83c\uddf1\ud83c\uddf0"));
        otherLanguages.add(new Language("Slovak", "sk", "\ud83c\uddf8\ud83c\uddf0"));
        otherLanguages.add(new Language("Slovenian", "sl", "\ud83c\uddf8\ud83c\uddee"));
        otherLanguages.add(new Language("Somali", "so", "\ud83c\uddf8\ud83c\uddf4"));
        otherLanguages.add(new Language("Spanish", "es", "\ud83c\uddea\ud83c\uddf8"));
        otherLanguages.add(new Language("Sundanese", "su", "\ud83c\uddee\ud83c\udde9"));
        otherLanguages.add(new Language("Swahili", "sw", "\ud83c\uddf9\ud83c\uddff"));
        otherLanguages.add(new Language("Swedish", "sv", "\ud83c\uddf8\ud83c\uddea"));
        otherLanguages.add(new Language("Tajik", "tg", "\ud83c\uddf9\ud83c\uddef"));
        otherLanguages.add(new Language("Tamil", "ta", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Tatar", "tt", "\ud83c\uddf7\ud83c\uddfa"));
        otherLanguages.add(new Language("Telugu", "te", "\ud83c\uddee\ud83c\uddf3"));
        otherLanguages.add(new Language("Thai", "th", "\ud83c\uddf9\ud83c\udded"));
        otherLanguages.add(new Language("Turkish", "tr", "\ud83c\uddf9\ud83c\uddf7"));
        otherLanguages.add(new Language("Turkmen", "tk", "\ud83c\uddf9\ud83c\uddf2"));
        otherLanguages.add(new Language("Ukrainian", "uk", "\ud83c\uddfa\ud83c\udde6"));
        otherLanguages.add(new Language("Urdu", "ur", "\ud83c\uddf5\ud83c\uddf0"));
        otherLanguages.add(new Language("Uyghur", "ug", "\ud83c\udde8\ud83c\uddf3"));
        otherLanguages.add(new Language("Uzbek", "uz", "\ud83c\uddfa\ud83c\uddff"));
        otherLanguages.add(new Language("Vietnamese", "vi", "\ud83c\uddfb\ud83c\uddf3"));
        otherLanguages.add(new Language("Welsh", "cy",
                "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc77\udb40\udc6c\udb40\udc73\udb40\udc7f"));
        otherLanguages.add(new Language("Xhosa", "xh", "\ud83c\uddff\ud83c\udde6"));
        otherLanguages.add(new Language("Yiddish", "yi", "\ud83c\uddee\ud83c\uddf1"));
        otherLanguages.add(new Language("Yoruba", "yo", "\ud83c\uddf3\ud83c\uddec"));
        otherLanguages.add(new Language("Zulu", "zu", "\ud83c\uddff\ud83c\udde6"));

        // Sorting makes the order independent of the order the entries were added in.
        // String.compareTo is case-sensitive and compares character by character, so "Chinese
        // (Simplified)" sorts before "Chinese (Traditional)".
        Collections.sort(otherLanguages, new Comparator<Language>() {
            @Override
            public int compare(Language l1, Language l2) {
                return l1.name.compareTo(l2.name);
            }
        });

        // The sorted entries are appended after Auto, giving the final order the adapter and
        // getIndex rely on.
        languages.addAll(otherLanguages);
        return languages;
    }

    /**
     * A linear search that returns the first position whose code equals the given code. Codes are
     * unique in the list, so the first match is the only one. Unknown codes return 0, the Auto
     * entry, so the spinner always gets a valid position.
     */
    private int getIndex(List<Language> languages, String code) {
        for (int i = 0; i < languages.size(); i++) {
            // code is never null for the built entries. A null argument simply matches nothing and
            // yields 0.
            if (languages.get(i).code.equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The constant names are written to preferences as strings, so they serve as stored values as
     * well as identifiers.
     */
    public enum TranslationMode {
        ALL, NEW_ONLY, SELECTIVELY
    }

    public interface OnTranslationSettingsListener {
        /**
         * targetLanguage is a code from the list, such as "auto" or "fr", not a display name.
         */
        void onTranslationSettingsChanged(boolean enabled, String targetLanguage, TranslationMode mode);
    }

    /**
     * Declared as a non-static inner class so that getResources() resolves to the enclosing
     * fragment; ArrayAdapter has no such method.
     */
    private class LanguageAdapter extends ArrayAdapter<Language> {
        public LanguageAdapter(Context context, int resource, List<Language> languages) {
            super(context, resource, languages);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflating only when convertView is null lets the spinner recycle existing rows.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_translate,
                        parent, false);
            }
            // The row layouts must contain a TextView with id android.R.id.text1. Without it,
            // findViewById returns null and setText fails.
            TextView textView = convertView.findViewById(android.R.id.text1);
            Language language = getItem(position);
            textView.setText(language.toString());
            // The colour is looked up through the fragment's resources, so the fragment must still
            // be attached when rows are drawn.
            textView.setTextColor(getResources().getColor(R.color.translate_text_primary));
            // setTextSize(float) uses scaled pixels, so 18 follows the user's font-size setting.
            textView.setTextSize(18);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item_translate,
                        parent, false);
            }
            TextView textView = convertView.findViewById(android.R.id.text1);
            Language language = getItem(position);
            textView.setText(language.toString());
            textView.setTextColor(getResources().getColor(R.color.translate_text_primary));
            textView.setTextSize(18);
            // setPadding takes raw pixels, not dp, so the spacing around each entry looks smaller
            // on denser screens.
            textView.setPadding(48, 24, 48, 24);
            return convertView;
        }
    }
}
