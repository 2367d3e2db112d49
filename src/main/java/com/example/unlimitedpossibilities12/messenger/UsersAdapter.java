/*
 * Feeds a RecyclerView with user rows, keeping a full list plus a search-filtered list, and the
 * filtered list is the only one rows are read from. updateUsers replaces both lists, filter
 * rebuilds the shown list from the full one by a case-insensitive username match, and
 * updateUserStatus changes a user's online flag in both lists and redraws just that row. Binding
 * fills in the name, bio, online dot and avatar, and tapping a row opens the profile screen
 * through the hosting activity.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.User;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {
    private List<User> users = new ArrayList<>(); // Исходный список
    /**
     * Positions handed out by the RecyclerView index into this list, so every change to it is
     * followed by a notify call.
     */
    private List<User> filteredUsers = new ArrayList<>(); // Отфильтрованный список
    private OnUserClickListener listener;

    public UsersAdapter(OnUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        User user = filteredUsers.get(position); // Используем отфильтрованный список
        holder.usernameTextView.setText(user.getUsername());
        // A null or empty bio shows the placeholder text "No bio".
        holder.bioTextView.setText(user.getBio() != null && !user.getBio().isEmpty() ? user.getBio() : "No bio");
        holder.statusIndicator.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);

        if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            // The current time in the query string makes each bind request a distinct URL. With
            // disk and memory caching turned off, every bind downloads the avatar again, so a
            // changed picture appears at once.
            String avatarUrl = "https://messenger-host.example" + user.getAvatar() + "?t=" + System.currentTimeMillis();
            Glide.with(holder.itemView.getContext())
                    .load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .into(holder.avatarImageView);
            holder.avatarTextView.setVisibility(View.GONE);
        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.avatarImageView);
            holder.avatarImageView.setImageResource(R.drawable.default_messenger_avatar);
            // The initial is the username's first character upper-cased; substring(0, 1) throws on
            // an empty username, so a user without an avatar needs a non-empty name.
            holder.avatarTextView.setText(user.getUsername().substring(0, 1).toUpperCase());
            holder.avatarTextView.setVisibility(View.VISIBLE);
        }

        // The lambda captures the user of this bind. The casts require the row's context to be a
        // MessengerMainActivity, and request code 1 lets that activity recognise the result.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(holder.itemView.getContext(), UserProfileActivity.class);
            intent.putExtra("currentUserId", ((MessengerMainActivity) holder.itemView.getContext()).getCurrentUserId());
            intent.putExtra("userId", user.getId());
            ((MessengerMainActivity) holder.itemView.getContext()).startActivityForResult(intent, 1);
        });
    }

    @Override
    public int getItemCount() {
        Log.d("UsersAdapter", "Item count: " + filteredUsers.size());
        return filteredUsers.size();
    }

    /**
     * An empty search restores every user; otherwise both sides are lower-cased before contains,
     * so "an" matches both "Anna" and "Dan". A null argument throws on isEmpty.
     */
    public void filter(String searchText) {
        filteredUsers.clear();
        if (searchText.isEmpty()) {
            filteredUsers.addAll(users);
        } else {
            for (User user : users) {
                if (user.getUsername().toLowerCase().contains(searchText.toLowerCase())) {
                    filteredUsers.add(user);
                }
            }
        }
        Log.d("UsersAdapter", "Filtered users size: " + filteredUsers.size());
        notifyDataSetChanged();
    }

    /**
     * Both lists are refilled from newUsers, so later changes to the caller's list do not reach
     * the adapter. Any active search is dropped until filter is called again.
     */
    public void updateUsers(List<User> newUsers) {
        Log.d("UsersAdapter", "Received newUsers size: " + newUsers.size());
        users.clear();
        users.addAll(newUsers);
        filteredUsers.clear();
        filteredUsers.addAll(newUsers);
        Log.d("UsersAdapter", "Updated users size: " + filteredUsers.size());
        notifyDataSetChanged();
    }

    /**
     * The first loop records a row only when the flag actually changes, so repeating a status
     * causes no redraw. The second loop keeps the full list in step so a later filter shows the
     * new flag. A user that is hidden by the current search is updated without any notify.
     */
    public void updateUserStatus(long userId, boolean isOnline) {
        int positionToUpdate = -1;
        for (int i = 0; i < filteredUsers.size(); i++) {
            User user = filteredUsers.get(i);
            if (user.getId() == userId && user.isOnline() != isOnline) {
                user.setOnline(isOnline);
                positionToUpdate = i;
                Log.d("UsersAdapter", "Status changed for userId: " + userId + ", online: " + isOnline + ", position: " + positionToUpdate);
                break;
            }
        }

        for (User user : users) {
            if (user.getId() == userId) {
                user.setOnline(isOnline);
                break;
            }
        }

        if (positionToUpdate != -1) {
            notifyItemChanged(positionToUpdate);
            Log.d("UsersAdapter", "Notified item changed at position: " + positionToUpdate);
        } else {
            Log.d("UsersAdapter", "No UI update needed for userId: " + userId);
        }
    }

    interface OnUserClickListener {
        void onUserClick(User user);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding never calls findViewById.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView usernameTextView;
        ImageView avatarImageView;
        TextView avatarTextView;
        TextView bioTextView;
        View statusIndicator;

        UserViewHolder(View itemView) {
            super(itemView);
            usernameTextView = itemView.findViewById(R.id.username_text_view);
            avatarImageView = itemView.findViewById(R.id.avatar_image_view);
            avatarTextView = itemView.findViewById(R.id.avatar_text_view);
            bioTextView = itemView.findViewById(R.id.bio_text_view);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
        }
    }
}
