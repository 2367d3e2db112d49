/*
 * Lists the user's private chats in a RecyclerView, one row per entry of filteredChats. Each row
 * shows the partner's name, an avatar or initial, an online dot, a secret-chat lock, the last
 * message, a short time or date and the unread count. The partner is looked up in chatPartners by
 * chat id, while the displayed name is cut from the chat's own name. updateChats and
 * updateChatPartners replace the data and redraw every row, while updatePartnerStatus changes one
 * partner's online flag in place and then either refreshes that row or has the hosting
 * PersonalChatsActivity redo its search filter.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivateChatsAdapter extends RecyclerView.Adapter<PrivateChatsAdapter.ChatViewHolder> {
    private static final String TAG = "PrivateChatsAdapter";
    private final Context context;
    /**
     * Both lists start as separate copies of the constructor's list, so later changes to the
     * caller's list do not reach the adapter; rows are read only from filteredChats.
     */
    private final List<Chat> allChats;
    private final List<Chat> filteredChats;
    /**
     * Keyed by chat id, not user id. It holds the caller's own map, so updateChatPartners clears
     * and refills that same map.
     */
    private final Map<Long, User> chatPartners;
    /**
     * Used by getChatPartnerName to skip the current user's part of a chat name.
     */
    private final String currentUserName;
    private final OnChatClickListener onChatClickListener;
    private final OnChatLongClickListener onChatLongClickListener;

    public interface OnChatClickListener {
        void onChatClick(long chatId);
    }

    public interface OnChatLongClickListener {
        /**
         * anchor is the long-pressed row view, so the receiver can place something next to it.
         */
        void onChatLongClick(long chatId, View anchor);
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        TextView avatarTextView;
        TextView partnerNameTextView;
        TextView lastMessageTextView;
        TextView timestampTextView;
        TextView unreadIndicator;
        ImageView statusIndicator;

        ChatViewHolder(View itemView) {
            super(itemView);
            avatarImageView = itemView.findViewById(R.id.avatar_image_view);
            avatarTextView = itemView.findViewById(R.id.avatar_text_view);
            partnerNameTextView = itemView.findViewById(R.id.partner_name_text_view);
            lastMessageTextView = itemView.findViewById(R.id.last_message_text_view);
            timestampTextView = itemView.findViewById(R.id.timestamp_text_view);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
        }
    }

    public PrivateChatsAdapter(Context context, List<Chat> chats, Map<Long, User> chatPartners,
                               String currentUserName, OnChatClickListener onChatClickListener,
                               OnChatLongClickListener onChatLongClickListener) {
        this.context = context;
        this.allChats = new ArrayList<>(chats);
        this.filteredChats = new ArrayList<>(chats);
        this.chatPartners = chatPartners;
        this.currentUserName = currentUserName;
        this.onChatClickListener = onChatClickListener;
        this.onChatLongClickListener = onChatLongClickListener;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_private, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat chat = filteredChats.get(position);
        User partner = chatPartners.get(chat.getId());
        String partnerName = getChatPartnerName(chat.getName());

        holder.partnerNameTextView.setText(partnerName);

        // Secret chat icon
        ImageView secretIcon = holder.itemView.findViewById(R.id.secret_chat_icon);
        // The lock is looked up on each bind rather than stored in the holder, and a layout
        // without it is only logged. getIsSecret is checked for null first, so a missing flag
        // hides the lock instead of failing on unboxing.
        if (secretIcon != null) {
            if (chat.getIsSecret() != null && chat.getIsSecret()) {
                secretIcon.setVisibility(View.VISIBLE);
                Log.d(TAG, "Showing secret lock for chat id=" + chat.getId());
            } else {
                secretIcon.setVisibility(View.GONE);
            }
        } else {
            Log.w(TAG, "secret_chat_icon not found in item layout for position " + position);
        }

        // Each bind first restores the image view with the default drawable and hides the initial,
        // because a recycled holder may still show a previous chat's picture or letter.
        holder.avatarImageView.setImageResource(R.drawable.default_messenger_avatar); // Default placeholder
        holder.avatarImageView.setVisibility(View.VISIBLE);
        holder.avatarTextView.setVisibility(View.GONE);

        if (partner != null && partner.getAvatar() != null && !partner.getAvatar().isEmpty()) {
            // Here the URL carries no time suffix and disk caching is automatic, so a picture
            // under an unchanged path may come from cache. The placeholder and the error image are
            // both the default drawable, and the loaded picture fades in over 300 ms.
            String avatarUrl = "https://messenger-host.example" + partner.getAvatar();
            Log.d(TAG, "Loading avatar for " + partnerName + ": " + avatarUrl);
            Glide.with(context)
                    .load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .placeholder(R.drawable.default_messenger_avatar)
                    .error(R.drawable.default_messenger_avatar)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .into(holder.avatarImageView);
        } else {
            Log.d(TAG, "Using default avatar for " + partnerName);
            // With no partner or no avatar path, the initial replaces the image entirely; "bob"
            // shows "B", and an empty partner name gives an empty initial.
            holder.avatarTextView.setText(partnerName.isEmpty() ? "" : partnerName.substring(0, 1).toUpperCase());
            holder.avatarTextView.setVisibility(View.VISIBLE);
            holder.avatarImageView.setVisibility(View.GONE);
        }

        // A chat with no entry in chatPartners counts as offline.
        if (partner != null && partner.isOnline()) {
            holder.statusIndicator.setVisibility(View.VISIBLE);
            Log.d(TAG, "Showing online indicator for " + partnerName);
        } else {
            holder.statusIndicator.setVisibility(View.GONE);
            Log.d(TAG, "Hiding online indicator for " + partnerName);
        }

        // A null last message shows fixed placeholder text, and a null or unparsable timestamp
        // leaves the time field empty.
        String lastMessage = chat.getLastMessage() != null ? chat.getLastMessage() : "No messages yet";
        String timestamp = "";
        if (chat.getTimestamp() != null) {
            try {
                // Parse the zoned timestamp
                java.time.ZonedDateTime utcTime = java.time.ZonedDateTime.parse(
                        chat.getTimestamp(), java.time.format.DateTimeFormatter.ISO_ZONED_DATE_TIME);
                // Convert to Europe/Kiev
                java.time.ZonedDateTime kievTime = utcTime.withZoneSameInstant(java.time.ZoneId.of("Europe/Kiev"));
                // Get current date in Europe/Kiev
                java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Kiev"));
                // Show date if not today, else show time
                if (!kievTime.toLocalDate().isEqual(now.toLocalDate())) {
                    // Both the message time and today are taken in Europe/Kiev, so the choice does
                    // not depend on the device zone. For example, 22:30 UTC becomes 00:30 or 01:30
                    // there, which falls on the next day, so it shows as a two-digit day, month
                    // and year instead of a time.
                    timestamp = kievTime.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy"));
                } else {
                    timestamp = kievTime.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
                }
            } catch (Exception e) {
                // Any parse failure, such as a timestamp without an offset, is only logged, and
                // the row still binds with an empty time.
                Log.w(TAG, "Failed to parse timestamp for chat " + chat.getId() + ": " + e.getMessage());
            }
        }

        holder.lastMessageTextView.setText(lastMessage);
        holder.timestampTextView.setText(timestamp);

        // A count of zero or less hides the badge; a positive count shows the number itself.
        if (chat.getUnreadCount() > 0) {
            holder.unreadIndicator.setText(String.valueOf(chat.getUnreadCount()));
            holder.unreadIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.unreadIndicator.setVisibility(View.GONE);
        }

        // The listeners capture this bind's chat, so recycled rows report the chat they currently
        // show; returning true from the long press consumes the event.
        holder.itemView.setOnClickListener(v -> onChatClickListener.onChatClick(chat.getId()));
        holder.itemView.setOnLongClickListener(v -> {
            onChatLongClickListener.onChatLongClick(chat.getId(), v);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return filteredChats.size();
    }

    private String getChatPartnerName(String chatName) {
        // Chat names are user names joined by underscores, and the first part that differs from
        // the current user is taken as the partner. For example, "alice_bob" with current user
        // "bob" gives "alice", while "bob_bob" gives an empty string.
        String[] names = chatName.split("_");
        for (String name : names) {
            if (!name.equals(currentUserName)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Replaces both lists with the new chats, which drops any active filter until it is applied
     * again, and redraws every row.
     */
    public void updateChats(List<Chat> newChats) {
        Log.d(TAG, "Updating chats, received " + newChats.size() + " chats");
        for (Chat chat : newChats) {
            Log.d(TAG, "Received chat: id=" + chat.getId() + ", name=" + chat.getName());
        }
        allChats.clear();
        allChats.addAll(newChats);
        filteredChats.clear();
        filteredChats.addAll(newChats);
        Log.d(TAG, "Chats list updated, now contains " + filteredChats.size() + " chats");
        notifyDataSetChanged();
    }

    /**
     * Copies the new entries into the existing map, so the map passed in at construction changes
     * as well.
     */
    public void updateChatPartners(Map<Long, User> newPartners) {
        Log.d(TAG, "Updating chat partners, received " + newPartners.size() + " partners");
        chatPartners.clear();
        chatPartners.putAll(newPartners);
        notifyDataSetChanged();
    }

    public void updatePartnerStatus(long userId, boolean online) {
        // position stays -1 unless a row in filteredChats has a partner with this user id; the
        // first loop stops at the first such row.
        int position = -1;
        boolean partnerFound = false;
        Log.d(TAG, "updatePartnerStatus called for userId=" + userId + ", online=" + online +
                ", filteredChats size=" + filteredChats.size());

        // Check in filteredChats
        for (int i = 0; i < filteredChats.size(); i++) {
            Chat chat = filteredChats.get(i);
            User partner = chatPartners.get(chat.getId());
            if (partner != null) {
                Log.d(TAG, "Checking partner for chatId=" + chat.getId() + ", partnerId=" + partner.getId() + ", currentOnline=" + partner.isOnline());
                if (partner.getId() == userId) {
                    partner.setOnline(online);
                    position = i;
                    partnerFound = true;
                    Log.d(TAG, "Status updated for partner userId=" + userId + ", online=" + online + ", position=" + position);
                    break;
                }
            } else {
                Log.w(TAG, "No partner found for chatId=" + chat.getId());
            }
        }

        // Check in chatPartners even if not in filteredChats
        for (Map.Entry<Long, User> entry : chatPartners.entrySet()) {
            User partner = entry.getValue();
            // Every map entry for this user is updated, including chats outside filteredChats, so
            // the flag is already correct when those rows show. A User changed in the first loop
            // is simply set to the same value again.
            if (partner != null && partner.getId() == userId) {
                partner.setOnline(online);
                partnerFound = true;
                Log.d(TAG, "Updated status in chatPartners for userId=" + userId + ", chatId=" + entry.getKey());
            }
        }

        // A visible row is redrawn on its own. If the user was found only outside the visible
        // rows, a non-empty search query is run again through the activity to rebuild the filtered
        // list, which works only when the context is a PersonalChatsActivity.
        if (position != -1) {
            notifyItemChanged(position);
            Log.d(TAG, "Notified item changed at position: " + position);
        } else if (partnerFound) {
            Log.d(TAG, "Partner found but not in filteredChats, reapplying filter if active");
            if (context instanceof PersonalChatsActivity) {
                SearchView searchView = ((PersonalChatsActivity) context).findViewById(R.id.search_view);
                if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
                    ((PersonalChatsActivity) context).filterChats(searchView.getQuery().toString());
                    Log.d(TAG, "Reapplied filter after status update for userId=" + userId);
                }
            }
        } else {
            // Reached only when no map entry has this user id; nothing is changed or redrawn.
            Log.w(TAG, "No partner found for userId=" + userId + " in chatPartners");
        }
    }
}
