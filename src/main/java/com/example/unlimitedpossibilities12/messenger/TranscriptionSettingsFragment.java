/*
 * Shows a dialog that loads one chat's transcription on/off flag and mode from the "chat_prefs"
 * preferences, reflects them in a checkbox and three radio buttons, and on Save writes the current
 * choices back and reports them to the listener. The chat is identified by the "chatId" argument,
 * and both preference keys end in that id. Cancel dismisses the dialog without writing or
 * notifying anything.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.unlimitedpossibilities12.R;
import com.google.android.material.button.MaterialButton;

public class TranscriptionSettingsFragment extends DialogFragment {
    /**
     * Set only through the constructor and called only from the Save handler, once per save.
     */
    private OnTranscriptionSettingsListener listener;
    
    public enum TranscriptionMode {
        ALL,
        NEW_ONLY,
        SELECTIVELY
    }
    
    public interface OnTranscriptionSettingsListener {
        void onTranscriptionSettingsChanged(boolean enabled, TranscriptionMode mode);
    }
    
    public TranscriptionSettingsFragment() {
    }
    
    public TranscriptionSettingsFragment(OnTranscriptionSettingsListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Full-width dialog with a transparent background
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transcription_settings, container, false);
        
        // Set animation
        view.setAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.dialog_fade_in_translate));
        
        // Initialize views
        CheckBox enableTranscription = view.findViewById(R.id.enable_transcription);
        RadioGroup transcriptionModeGroup = view.findViewById(R.id.transcription_mode_group);
        RadioButton transcribeAll = view.findViewById(R.id.transcribe_all);
        RadioButton transcribeNewOnly = view.findViewById(R.id.transcribe_new_only);
        RadioButton transcribeSelectively = view.findViewById(R.id.transcribe_selectively);
        MaterialButton saveButton = view.findViewById(R.id.save_button);
        MaterialButton cancelButton = view.findViewById(R.id.cancel_button);
        
        // Get current settings
        SharedPreferences prefs = requireContext().getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        // Without arguments or a "chatId" entry the id is -1, so the keys become
        // "transcription_enabled_-1" and "transcription_mode_-1".
        long chatId = getArguments() != null ? getArguments().getLong("chatId", -1) : -1;
        boolean isEnabled = prefs.getBoolean("transcription_enabled_" + chatId, false);
        // The stored string must be an exact enum name, or valueOf throws. Save only ever writes
        // mode.name(). An absent key yields ALL.
        TranscriptionMode currentMode = TranscriptionMode.valueOf(
                prefs.getString("transcription_mode_" + chatId, TranscriptionMode.ALL.name()));
        
        // Set initial values
        enableTranscription.setChecked(isEnabled);
        // Any stored mode other than ALL or NEW_ONLY checks the selective button.
        if (currentMode == TranscriptionMode.ALL) {
            transcribeAll.setChecked(true);
        } else if (currentMode == TranscriptionMode.NEW_ONLY) {
            transcribeNewOnly.setChecked(true);
        } else {
            transcribeSelectively.setChecked(true);
        }
        
        // Set button listeners
        saveButton.setOnClickListener(v -> {
            // The widgets are read when Save is clicked, so the values saved are the user's edits,
            // not the values loaded.
            boolean isEnabledNow = enableTranscription.isChecked();
            TranscriptionMode mode;
            
            // If no radio button is checked, the chain falls through to SELECTIVELY.
            if (transcribeAll.isChecked()) {
                mode = TranscriptionMode.ALL;
            } else if (transcribeNewOnly.isChecked()) {
                mode = TranscriptionMode.NEW_ONLY;
            } else {
                mode = TranscriptionMode.SELECTIVELY;
            }
            
            // Save settings
            prefs.edit()
                .putBoolean("transcription_enabled_" + chatId, isEnabledNow)
                .putString("transcription_mode_" + chatId, mode.name())
                .apply();
            
            // The listener gets the same values just saved. apply() updates the in-memory
            // preferences at once and writes to disk in the background, so a read of prefs here
            // already sees the new values.
            if (listener != null) {
                listener.onTranscriptionSettingsChanged(isEnabledNow, mode);
            }
            dismiss();
        });
        
        // Nothing is persisted and the listener is not called.
        cancelButton.setOnClickListener(v -> dismiss());
        
        return view;
    }
}
