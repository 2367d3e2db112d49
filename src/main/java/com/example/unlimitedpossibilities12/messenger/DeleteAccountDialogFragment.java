/*
 * Asks the user to confirm deleting their account. Delete runs the action given to the
 * constructor and closes the dialog; Cancel only closes it.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DeleteAccountDialogFragment extends DialogFragment {

    private Runnable onConfirm;

    public DeleteAccountDialogFragment() {
    }

    public DeleteAccountDialogFragment(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle("Delete account")
                .setMessage("Are you sure you want to delete your account? This cannot be undone.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
