/*
 * Shows chat participants as RecyclerView rows, each with a username, a circular avatar and a
 * tappable avatar. Rows are inflated in onCreateViewHolder and their views are looked up once into
 * ParticipantViewHolder. onBindViewHolder then fills each row from the shared participants list,
 * whose size also drives getItemCount. Tapping an avatar passes that user's id to the listener
 * given at construction.
 */
package com.example.unlimitedpossibilities12.messenger;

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

import java.util.List;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {
    /**
     * Kept as the caller's own list, not a copy, so changes the caller makes show up once the
     * adapter is notified.
     */
    private List<User> participants;
    private OnAvatarClickListener avatarClickListener;

    /**
     * Receives only the numeric id of the tapped participant; the adapter itself takes no other
     * action on the click.
     */
    public interface OnAvatarClickListener {
        void onAvatarClick(int userId);
    }

    public ParticipantsAdapter(List<User> participants, OnAvatarClickListener avatarClickListener) {
        this.participants = participants;
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_participant, parent, false);
        return new ParticipantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ParticipantViewHolder holder, int position) {
        User user = participants.get(position);
        holder.usernameTextView.setText(user.getUsername());

        if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            // Appending the current time makes the URL differ on every bind. With both caches also
            // switched off, the avatar is downloaded again each time, so a new picture stored
            // under the same path appears at once.
            String avatarUrl = "https://messenger-host.example" + user.getAvatar() + "?t=" + System.currentTimeMillis();
            Glide.with(holder.itemView.getContext())
                    .load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE) // Отключаем кэширование
                    .skipMemoryCache(true) // Пропускаем кэш памяти
                    .circleCrop()
                    .into(holder.avatarImageView);
            holder.avatarTextView.setVisibility(View.GONE);
        } else {
            // Without an avatar path, the default drawable is shown with the username's first
            // letter, uppercased, laid over it; for example, "anna" gives "A".
            Glide.with(holder.itemView.getContext()).clear(holder.avatarImageView);
            holder.avatarImageView.setImageResource(R.drawable.default_messenger_avatar);
            holder.avatarTextView.setText(user.getUsername().substring(0, 1).toUpperCase());
            holder.avatarTextView.setVisibility(View.VISIBLE);
        }

        // Set on every bind so a recycled holder reports the user now bound to it; a null listener
        // makes taps do nothing.
        holder.avatarImageView.setOnClickListener(v -> {
            if (avatarClickListener != null) {
                avatarClickListener.onAvatarClick(user.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return participants.size();
    }

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        TextView avatarTextView;
        TextView usernameTextView;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            usernameTextView = itemView.findViewById(R.id.username_text_view);
            avatarImageView = itemView.findViewById(R.id.avatar_image_view);
            avatarTextView = itemView.findViewById(R.id.avatar_text_view);
        }
    }
}
