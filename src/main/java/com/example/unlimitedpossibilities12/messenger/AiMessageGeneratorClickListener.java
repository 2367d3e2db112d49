/*
 * Links the AI message generator dialog's button to PrivateChatActivity. It keeps the dialog's
 * generate button, progress bar, history checkbox, prompt field and root view. On a click it hands
 * all of them, plus the clicked view, to a single activity method that does the actual work.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

// Click handler of the AI message generator dialog; forwards to the activity
public final class AiMessageGeneratorClickListener implements View.OnClickListener {
    public final PrivateChatActivity activity;
    public final Button generateButton;
    public final ProgressBar progressBar;
    public final CheckBox includeHistoryCheckBox;
    public final EditText promptEditText;
    public final View dialogView;

    public AiMessageGeneratorClickListener(PrivateChatActivity activity, Button generateButton,
            ProgressBar progressBar, CheckBox includeHistoryCheckBox, EditText promptEditText, View dialogView) {
        this.activity = activity;
        this.generateButton = generateButton;
        this.progressBar = progressBar;
        this.includeHistoryCheckBox = includeHistoryCheckBox;
        this.promptEditText = promptEditText;
        this.dialogView = dialogView;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match that activity method's parameters, with the clicked view
        // passed last.
        activity.generateAiMessage(
                generateButton, progressBar, includeHistoryCheckBox, promptEditText, dialogView, view);
    }
}
