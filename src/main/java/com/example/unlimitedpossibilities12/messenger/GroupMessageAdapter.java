/*
 * The group chat's message list: MessageAdapter's rows, inflated from item_group_message, which
 * puts the sender's name above the first received message of each run. Group messages have no
 * Edit/Delete popup. GroupChatTranslationAndSpellCheckHelper refreshes it with notifyDataSetChanged.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.Message;

import java.util.List;

public class GroupMessageAdapter extends MessageAdapter {

    public GroupMessageAdapter(Context context, List<Message> messages, int currentUserId, boolean translationEnabled, boolean transcriptionEnabled) {
        super(context, messages, currentUserId, null, translationEnabled, transcriptionEnabled);
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Message message = messages.get(position);
        TextView senderNameTextView = holder.itemView.findViewById(R.id.sender_name_text_view);
        boolean showName = message.getSender() != null && message.getSender().getId() != currentUserId && startsRun(position);
        senderNameTextView.setText(showName ? message.getSender().getUsername() : null);
        senderNameTextView.setVisibility(showName ? View.VISIBLE : View.GONE);
    }
}
