/*
 * Lets the logged-in user pick who to invite to a group call. The users come from the server,
 * without the current user, one check box per user. Start hands the ticked users, the current
 * user's id and name to the listener and closes the dialog; the caller starts the call screen.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.User;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupCallUserSelectionDialogFragment extends DialogFragment {

    private static final String TAG = "GroupCallUserSelection";

    /**
     * The id stays -1 unless newInstance put one into the arguments. The name can stay null when
     * neither the saved preferences nor the server list supply it.
     */
    private int currentUserId;
    private String currentUsername;
    /**
     * users holds the rows on screen, and selectedUsers holds the ticked ones. User has no equals
     * of its own, so contains and remove on these lists compare object identity.
     */
    private final List<User> users = new ArrayList<>();
    private final List<User> selectedUsers = new ArrayList<>();
    private UserSelectionAdapter adapter;
    private OnStartGroupCallListener listener;

    /**
     * The id travels in the arguments Bundle, which the fragment gets back when it is recreated.
     * The listener is not in the Bundle and must be set separately.
     */
    public static GroupCallUserSelectionDialogFragment newInstance(int currentUserId) {
        GroupCallUserSelectionDialogFragment fragment = new GroupCallUserSelectionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("currentUserId", currentUserId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Call this before Start is pressed. If no listener is set, Start still closes the dialog but
     * hands the ticked users to no one.
     */
    public void setOnStartGroupCallListener(OnStartGroupCallListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_call_user_selection, container, false);
        // A missing Bundle and a missing key both give -1.
        currentUserId = getArguments() != null ? getArguments().getInt("currentUserId", -1) : -1;
        // The name saved at login; replaced by the server's name once the user list arrives.
        currentUsername = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("username", null);

        RecyclerView recyclerView = view.findViewById(R.id.users_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new UserSelectionAdapter();
        recyclerView.setAdapter(adapter);

        // With nothing ticked, a toast appears and the dialog stays open. Otherwise the listener
        // gets a copy of selectedUsers, so later changes to the field do not reach the list it was
        // given.
        view.findViewById(R.id.start_call_button).setOnClickListener(v -> {
            if (selectedUsers.isEmpty()) {
                Toast.makeText(requireContext(), "Select at least one user", Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) {
                listener.onStartGroupCall(new ArrayList<>(selectedUsers), currentUserId, currentUsername);
            }
            dismiss();
        });

        // The fetch starts after the empty adapter is attached, so the list is blank until the
        // response arrives.
        fetchUsers();
        return view;
    }

    private void fetchUsers() {
        ApiClient.getApiService().getUsers().enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // A response can arrive after the dialog is gone. requireContext would then throw,
                // so the callback returns early.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first means a second response replaces the rows instead of adding
                    // duplicates.
                    users.clear();
                    for (User user : response.body()) {
                        // The current user gets no row, and the server's name replaces the saved
                        // one. For example, with currentUserId 5 and the list [5 "ann", 7 "bob"],
                        // only bob is shown and currentUsername becomes "ann".
                        if (user.getId() == currentUserId) {
                            currentUsername = user.getUsername();
                        } else {
                            users.add(user);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "Failed to fetch users: " + response.code());
                    Toast.makeText(requireContext(), "Failed to fetch users", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                // Failures are always logged, but the toast appears only while the dialog is still
                // attached.
                Log.e(TAG, "Error fetching users: " + t.getMessage());
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error fetching users", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * initiatorId is -1 when the dialog was built without arguments.
     */
    public interface OnStartGroupCallListener {
        void onStartGroupCall(List<User> selectedUsers, int initiatorId, String initiatorName);
    }

    /**
     * One check box per user, labelled with the username. Ticking adds the user to selectedUsers
     * and unticking removes them.
     */
    private class UserSelectionAdapter extends RecyclerView.Adapter<UserSelectionAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_selection, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            User user = users.get(position);
            // The listener is cleared before setChecked so that restoring a recycled row's state
            // does not count as a tick.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setText(user.getUsername());
            // The tick is restored from selectedUsers, because a recycled row may still show the
            // state of another user.
            holder.checkBox.setChecked(selectedUsers.contains(user));
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // The contains check keeps a user from being added twice if the listener fires
                    // with true more than once.
                    if (!selectedUsers.contains(user)) {
                        selectedUsers.add(user);
                    }
                } else {
                    selectedUsers.remove(user);
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;

            ViewHolder(View itemView) {
                super(itemView);
                // item_user_selection must contain a CheckBox with the id user_check_box, or this
                // lookup returns null and binding fails.
                checkBox = itemView.findViewById(R.id.user_check_box);
            }
        }
    }
}
