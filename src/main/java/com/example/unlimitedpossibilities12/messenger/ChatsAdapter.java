/*
 * Shows a searchable list of chats, where each row shows the chat name, its last message, a time
 * or date, and an unread badge. updateChats stores the full list together with a displayed copy,
 * and filter rebuilds the displayed copy from the full list by name. Tapping a row hands that
 * row's Chat to the listener.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.Chat;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {
    private static final String TAG = "ChatsAdapter";
    /**
     * The full, unfiltered list; filter always starts from this one.
     */
    private List<Chat> chats = new ArrayList<>();
    /**
     * The rows actually shown; positions and the item count refer to this list, not to chats.
     */
    private List<Chat> filteredChats = new ArrayList<>();
    private OnChatClickListener listener;

    interface OnChatClickListener {
        void onChatClick(Chat chat);
    }

    public ChatsAdapter(OnChatClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        Chat chat = filteredChats.get(position);
        holder.chatNameTextView.setText(chat.getName());
        holder.lastMessageTextView.setText(chat.getLastMessage() != null ? chat.getLastMessage() : "No messages yet");
        String timestamp = chat.getTimestamp();
        if (timestamp != null && !timestamp.isEmpty()) {
            try {
                // Instant.parse accepts only ISO-8601 instants with a trailing Z or an offset;
                // anything else throws DateTimeParseException and the row gets an empty time.
                Instant instant = Instant.parse(timestamp);
                long timeInMillis = instant.toEpochMilli();
                String formattedTime = DateUtils.formatDateTime(
                        holder.itemView.getContext(),
                        timeInMillis,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL // Форматируем только время
                );
                // Для сообщений не за сегодня показываем дату
                if (DateUtils.isToday(timeInMillis)) {
                    holder.timestampTextView.setText(formattedTime);
                } else {
                    String formattedDate = DateUtils.formatDateTime(
                            holder.itemView.getContext(),
                            timeInMillis,
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                    );
                    holder.timestampTextView.setText(formattedDate);
                }
            } catch (DateTimeParseException e) {
                Log.e(TAG, "Error parsing timestamp: " + timestamp + ", error: " + e.getMessage());
                holder.timestampTextView.setText("");
            }
        } else {
            holder.timestampTextView.setText("");
        }
        int unreadCount = chat.getUnreadCount();
        // Zero or negative counts hide the badge; both branches set visibility because recycled
        // rows keep their previous state.
        if (unreadCount > 0) {
            holder.unreadCountView.setText(String.valueOf(unreadCount));
            holder.unreadCountView.setVisibility(View.VISIBLE);
        } else {
            holder.unreadCountView.setVisibility(View.GONE);
        }
        // The lambda captures this row's Chat object, so the listener gets the chat bound here
        // rather than looking it up by position.
        holder.itemView.setOnClickListener(v -> listener.onChatClick(chat));
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "Item count: " + filteredChats.size());
        return filteredChats.size();
    }

    /**
     * Case-insensitive substring match on the name, so the query "wo" matches "Work group"; an
     * empty query restores every chat. Rebuilding from chats each time means successive queries do
     * not narrow cumulatively.
     */
    public void filter(String query) {
        filteredChats.clear();
        if (query.isEmpty()) {
            filteredChats.addAll(chats);
        } else {
            for (Chat chat : chats) {
                if (chat.getName().toLowerCase().contains(query.toLowerCase())) {
                    filteredChats.add(chat);
                }
            }
        }
        Log.d(TAG, "Filtered chats size: " + filteredChats.size());
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists with the new data, so any active search is dropped until filter runs
     * again; elements are added to the existing lists rather than keeping the caller's list.
     */
    public void updateChats(List<Chat> newChats) {
        Log.d(TAG, "Received newChats size: " + newChats.size());
        chats.clear();
        chats.addAll(newChats);
        filteredChats.clear();
        filteredChats.addAll(newChats);
        Log.d(TAG, "Updated chats size: " + filteredChats.size());
        for (Chat chat : filteredChats) {
            Log.d(TAG, "Chat in list: id=" + chat.getId() + ", name=" + chat.getName() + ", isPrivate=" + chat.isPrivate());
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views once per inflated item, so binding does not repeat findViewById
     * calls.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView chatNameTextView;
        TextView lastMessageTextView;
        TextView timestampTextView;
        TextView unreadCountView;
        ImageView chatIconView;

        ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            chatNameTextView = itemView.findViewById(R.id.chat_name_text_view);
            lastMessageTextView = itemView.findViewById(R.id.last_message_text_view);
            timestampTextView = itemView.findViewById(R.id.timestamp_text_view);
            unreadCountView = itemView.findViewById(R.id.unread_count_view);
            chatIconView = itemView.findViewById(R.id.chat_icon_view);
        }
    }
}
