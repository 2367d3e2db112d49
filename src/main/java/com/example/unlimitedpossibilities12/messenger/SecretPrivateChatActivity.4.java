/*
 * Runs one secret chat screen: it loads the chat, checks that it is flagged secret, finds the
 * partner from the chat name, then loads the partner's public key and only after that the message
 * history. Readable text for messages lives only on the device, in a memory map and in stores
 * keyed by message id; received ciphertext is decrypted once and saved there. Live messages arrive
 * through updateMessages, which swaps a temporary local copy of an own message for the server's
 * copy. The shared state is the messages list, the id-keyed local stores and the isMessageJustSent
 * flag.
 */
package com.example.unlimitedpossibilities12.messenger;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

/**
 * Receives message actions from SecretMessageAdapter; the adapter is always given the messages
 * list or a copy of it after each change.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    private long chatId;
    private String chatName;
    private int currentUserId;
    private String username;
    /**
     * Stays -1 until the partner lookup in fetchChatData succeeds; the avatar click checks for
     * this value.
     */
    private long partnerId = -1;
    private TextView chatNameTextView;
    private EditText inputMessage;
    private ApiService apiService;
    /**
     * Filled by fetchMessages and changed by updateMessages; it keeps temporary local copies until
     * the server echo replaces them.
     */
    private List<Message> messages = new ArrayList<>();
    private StompClient stompClient;
    private CallService callService;
    private boolean isBound = false;
    /**
     * Read and reset by updateMessages, so only the first update after a send uses it to force a
     * scroll.
     */
    private boolean isMessageJustSent = false;
    /**
     * isRecording and selectedFileUri decide which icons updateInputIcons shows.
     */
    private boolean isRecording = false;
    private Uri selectedFileUri;
    /**
     * In-memory plaintext per message id; updateMessages and clearLocalDataForMessage remove
     * entries from it directly.
     */
    private final Map<Long, String> localMessageContent = new HashMap<>();
    private SecretMessageAdapter messageAdapter;
    /**
     * Three calls run in order, each inside the previous callback: chat by id, then partner by
     * username, then the partner's public key, and then fetchMessages, so history is loaded only
     * after the partner id is known.
     */
    private void fetchChatData() {
        apiService.getChatById(chatId).enqueue(new Callback<Chat>() {
            @Override
            public void onResponse(Call<Chat> call, Response<Chat> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // A chat not flagged secret closes the screen before any partner or message
                    // work starts.
                    if (!response.body().getIsSecret()) {
                        Log.e("SecretPrivateChatActivity", "Chat is not secret: chatId=" + chatId);
                        Toast.makeText(SecretPrivateChatActivity.this, "This is not a secret chat", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    chatName = response.body().getName();
                    // The partner username comes from the chat name, not from a member list; see
                    // getChatPartnerName.
                    String partnerUsername = getChatPartnerName(chatName);
                    chatNameTextView.setText(partnerUsername);
                    apiService.getUserByUsername(partnerUsername).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // partnerId must be set here, before the status, key and
                                // click-listener code below reads it.
                                partnerId = response.body().getId();
                                String avatarFileName = response.body().getAvatar();
                                ImageView partnerAvatar = findViewById(R.id.partner_avatar);
                                if (partnerAvatar != null) {
                                    if (avatarFileName == null || avatarFileName.trim().isEmpty()) {
                                        // Fallback avatar uses the first letter in upper case:
                                        // "alice" gives "A", an empty name gives "?".
                                        String letter = TextUtils.isEmpty(partnerUsername) ? "?" : partnerUsername.substring(0, 1).toUpperCase();
                                        LetterAvatarDrawable drawable = new LetterAvatarDrawable(letter);
                                        partnerAvatar.setImageDrawable(drawable);
                                    } else {
                                        // The avatar path from the user record is appended to the
                                        // host string. Placeholder and error both fall back to the
                                        // default avatar.
                                        Glide.with(SecretPrivateChatActivity.this)
                                                .load("https://messenger-host.example" + avatarFileName)
                                                .apply(new RequestOptions()
                                                        .circleCrop()
                                                        .placeholder(R.drawable.ic_default_avatar)
                                                        .error(R.drawable.ic_default_avatar))
                                                .into(partnerAvatar);
                                    }
                                    // The listener reads partnerId when clicked, not when
                                    // attached. The id is narrowed to int for the profile screen.
                                    partnerAvatar.setOnClickListener(v -> {
                                        if (partnerId != -1) {
                                            Intent intent = new Intent(SecretPrivateChatActivity.this, UserProfileActivity.class);
                                            intent.putExtra("userId", (int) partnerId);
                                            startActivity(intent);
                                            Log.d("SecretPrivateChatActivity", "Открыт профиль собеседника по клику на аватар в тулбаре: userId=" + partnerId);
                                        } else {
                                            Log.w("SecretPrivateChatActivity", "partnerId = -1, клик по аватару в тулбаре отключён");
                                        }
                                    });
                                } else {
                                    Log.e("SecretPrivateChatActivity", "View с id=partner_avatar не найден в layout");
                                }
                                // Status and key subscription start without waiting for the key
                                // fetch below.
                                updatePartnerStatusIndicator();
                                subscribeToPartnerPublicKey();
                                // fetchMessages is called on both success and failure, so history
                                // always loads. Decryption then uses whatever key is cached.
                                fetchPublicKey(partnerId, new Callback<String>() {
                                    @Override
                                    public void onResponse(Call<String> call, Response<String> response) {
                                        if (response.isSuccessful() && response.body() != null) {
                                            cachePublicKey(partnerId, response.body());
                                            Log.d("SecretPrivateChatActivity", "Cached public key for partnerId: " + partnerId + ", key: " + response.body());
                                        } else {
                                            Log.e("SecretPrivateChatActivity", "Failed to fetch partner public key: code=" + response.code());
                                        }
                                        fetchMessages();
                                    }
                                    @Override
                                    public void onFailure(Call<String> call, Throwable t) {
                                        Log.e("SecretPrivateChatActivity", "Error fetching partner public key: " + t.getMessage());
                                        // The cached key is only checked for logging; the flow
                                        // goes on the same way either way.
                                        String cachedKey = getCachedPublicKey(partnerId);
                                        if (cachedKey != null) {
                                            Log.d("SecretPrivateChatActivity", "Using cached public key for partnerId: " + partnerId);
                                        } else {
                                            Log.w("SecretPrivateChatActivity", "No cached public key for partnerId: " + partnerId);
                                        }
                                        fetchMessages();
                                    }
                                });
                                // Sent right after the key request starts, not after it finishes.
                                requestPartnerStatus();
                            } else {
                                // No retry on a failed partner lookup: partnerId stays -1, no key
                                // is fetched and messages are never loaded.
                                Log.e("SecretPrivateChatActivity", "Failed to fetch partner: code=" + response.code());
                                Toast.makeText(SecretPrivateChatActivity.this, "Failed to fetch partner data", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e("SecretPrivateChatActivity", "Error fetching partner: " + t.getMessage());
                            Toast.makeText(SecretPrivateChatActivity.this, "Error fetching partner: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to fetch chat: code=" + response.code());
                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to fetch chat data", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<Chat> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching chat: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Error fetching chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Rebuilds the whole list from the server. Each message's readable content comes from the
     * local store or from decryption, never from the server's plaintext for own messages.
     */
    private void fetchMessages() {
        apiService.getMessagesByChatId(chatId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Clearing first means temporary messages not yet echoed by the server are
                    // dropped from the list.
                    messages.clear();
                    for (Message msg : response.body()) {
                        // Messages without a chat get one built from this screen's id and name, so
                        // the adapter always has a chat.
                        if (msg.getChat() == null) {
                            msg.setChat(new Chat(chatId, chatName));
                        }
                        // Own messages can only be shown from local storage, since the device does
                        // not decrypt its own ciphertext here. Without a stored copy the content
                        // is set to an empty string.
                        if (msg.getSender().getId() == currentUserId) {
                            String localContent = getLocalMessageContent(msg.getId());
                            if (localContent != null) {
                                msg.setContent(localContent);
                                Log.d("SecretPrivateChatActivity", "Restored local content for own message id=" + msg.getId());
                            } else {
                                Log.w("SecretPrivateChatActivity", "No local content found for own message id=" + msg.getId());
                                msg.setContent("");
                            }
                            // Metadata for own files is only looked up and logged; the message
                            // itself is not changed.
                            if ("file".equals(msg.getMessageType()) || "audio".equals(msg.getMessageType())) {
                                JSONObject metadata = getLocalFileMetadata(msg.getId());
                                if (metadata != null) {
                                    Log.d("SecretPrivateChatActivity", "Restored local file metadata for own message id=" + msg.getId());
                                }
                            }
                        }
                        else if ("text".equals(msg.getMessageType()) && msg.getEncryptedContent() != null) {
                            String localContent = getLocalMessageContent(msg.getId());
                            if (localContent != null) {
                                msg.setContent(localContent);
                                Log.d("SecretPrivateChatActivity", "Restored local content for received message id=" + msg.getId());
                            } else {
                                String decryptedContent = decryptMessage(msg.getEncryptedContent(), msg.getNonce(), msg.getSender().getId(), msg.getPublicKeyId());
                                if (decryptedContent != null) {
                                    msg.setContent(decryptedContent);
                                    saveLocalMessageContent(msg.getId(), decryptedContent);
                                    Log.d("SecretPrivateChatActivity", "Decrypted and saved content for message id=" + msg.getId());
                                } else {
                                    // The failure text is not saved, so the next fetch tries
                                    // decryption again.
                                    msg.setContent("Unable to decrypt message");
                                    Log.w("SecretPrivateChatActivity", "Failed to decrypt message id=" + msg.getId());
                                }
                            }
                        }
                        else if ("file".equals(msg.getMessageType()) && msg.getEncryptedContent() != null) {
                            String localContent = getLocalMessageContent(msg.getId());
                            if (localContent != null) {
                                msg.setContent(localContent);
                                Log.d("SecretPrivateChatActivity", "Restored local content for received file message id=" + msg.getId());
                            }
                            JSONObject metadata = getLocalFileMetadata(msg.getId());
                            if (metadata == null && msg.getEncryptedContent() != null) {
                                String decryptedMetadata = decryptMessage(msg.getEncryptedContent(), msg.getNonce(), msg.getSender().getId(), msg.getPublicKeyId());
                                if (decryptedMetadata != null) {
                                    try {
                                        // The decrypted text is expected to be JSON with fileName
                                        // and mimeType; missing keys fall back to the defaults
                                        // below, and bad JSON is logged and skipped.
                                        JSONObject fileInfo = new JSONObject(decryptedMetadata);
                                        String fileName = fileInfo.optString("fileName", "Unknown file");
                                        String mimeType = fileInfo.optString("mimeType", "application/octet-stream");
                                        saveLocalFileMetadata(msg.getId(), fileName, mimeType);
                                        Log.d("SecretPrivateChatActivity", "Decrypted and saved file metadata for message id=" + msg.getId());
                                    } catch (JSONException e) {
                                        Log.e("SecretPrivateChatActivity", "Error parsing decrypted metadata for message id=" + msg.getId() + ": " + e.getMessage());
                                    }
                                } else {
                                    Log.w("SecretPrivateChatActivity", "Failed to decrypt file metadata for message id=" + msg.getId());
                                }
                            }
                        }
                        // Messages that match no branch, such as received audio or received
                        // messages without ciphertext, are added exactly as the server sent them.
                        Log.d("SecretPrivateChatActivity", "Processing message from API: id=" + msg.getId() + ", contentType=" + msg.getContentType() + ", messageType=" + msg.getMessageType());
                        messages.add(msg);
                    }
                    // The adapter gets the list itself here, while updateMessages passes a copy.
                    messageAdapter.updateMessages(messages);
                    scrollToBottom();
                    markAllMessagesAsRead();
                    scheduleStatusCheck();
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to fetch messages: code=" + response.code());
                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to fetch messages", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching messages: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Error fetching messages: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Example with username "bob": "alice_bob_secret" gives "alice", and "bob_alice" gives
     * "alice". If neither part equals the username, the first part is returned. Any other number
     * of parts, including names that contain an underscore, gives "Unknown".
     */
    private String getChatPartnerName(String chatName) {
        String[] parts = chatName.split("_");
        if (parts.length == 3 && parts[2].equals("secret")) {
            return parts[0].equals(username) ? parts[1] : parts[0];
        } else if (parts.length == 2) {
            return parts[0].equals(username) ? parts[1] : parts[0];
        }
        return "Unknown";
    }
    /**
     * Does not connect; it only takes the client that the bound CallService holds. On a missing or
     * disconnected client it shows a toast and leaves stompClient as it is.
     */
    private void initStompClient() {
        if (!isBound || callService == null) {
            Log.e("SecretPrivateChatActivity", "CallService not bound, cannot initialize StompClient");
            Toast.makeText(this, "Service not available", Toast.LENGTH_LONG).show();
            return;
        }
        stompClient = callService.getStompClient();
        // A client that exists but is not connected is still stored in the field.
        if (stompClient == null || !stompClient.isConnected()) {
            Log.e("SecretPrivateChatActivity", "StompClient not available or not connected");
            Toast.makeText(this, "WebSocket connection not available", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Can be called from any thread. All reads and writes of messages and the adapter happen
     * inside runOnUiThread.
     */
    private void updateMessages(Message newMessage) {
        Log.d("SecretPrivateChatActivity", "Updating message: id=" + (newMessage != null ? newMessage.getId() : "null")
                + ", contentType=" + (newMessage != null ? newMessage.getContentType() : "null"));
        runOnUiThread(() -> {
            if (newMessage == null || newMessage.getSender() == null) {
                Log.w("SecretPrivateChatActivity", "Received null message or sender");
                return;
            }
            if (newMessage.getChat() == null) {
                newMessage.setChat(new Chat(chatId, chatName));
            }
            // Deletion comes as a normal message whose content is exactly "Message deleted". It
            // removes every entry with that id and clears its local text, metadata and file.
            if ("Message deleted".equals(newMessage.getContent())) {
                messages.removeIf(m -> m.getId() == newMessage.getId());
                clearLocalDataForMessage(newMessage.getId());
                messageAdapter.updateMessages(new ArrayList<>(messages));
                return;
            }
            boolean replacedTemp = false;
            // An own message echoed by the server replaces its temporary local copy
            if (newMessage.getSender().getId() == currentUserId && newMessage.getEncryptedContent() != null) {
                for (int i = 0; i < messages.size(); i++) {
                    Message tempMsg = messages.get(i);
                    if (tempMsg.isTemporary()
                            && tempMsg.getEncryptedContent() != null
                            && tempMsg.getEncryptedContent().equals(newMessage.getEncryptedContent())) {
                        long oldId = tempMsg.getId();
                        // Plaintext moves from the temporary id to the server id. Only the
                        // in-memory entry for the old id is removed here.
                        String localContent = getLocalMessageContent(oldId);
                        if (localContent != null) {
                            saveLocalMessageContent(newMessage.getId(), localContent);
                            localMessageContent.remove(oldId);
                        }
                        // File and audio messages also carry their metadata and stored bytes over
                        // to the server id.
                        if ("file".equals(tempMsg.getMessageType()) || "audio".equals(tempMsg.getMessageType())) {
                            JSONObject metadata = getLocalFileMetadata(oldId);
                            if (metadata != null) {
                                saveLocalFileMetadata(newMessage.getId(),
                                        metadata.optString("fileName"),
                                        metadata.optString("mimeType"));
                            }
                            transferLocalFile(oldId, newMessage.getId());
                        }
                        // The temporary object is updated in place, so it keeps its position and
                        // its plaintext. The server's id, delivery and read flags, timestamp and
                        // file URL are copied onto it.
                        tempMsg.setId(newMessage.getId());
                        tempMsg.setTemporary(false);
                        tempMsg.setDelivered(newMessage.isDelivered());
                        tempMsg.setRead(newMessage.isRead());
                        tempMsg.setTimestamp(newMessage.getTimestamp());
                        tempMsg.setFileUrl(newMessage.getFileUrl());
                        tempMsg.setContent(localContent != null ? localContent : tempMsg.getContent());
                        replacedTemp = true;
                        Log.d("SecretPrivateChatActivity", "Replaced temp message oldId=" + oldId + " → serverId=" + newMessage.getId());
                        break;
                    }
                }
            }
            // Without a matching temporary copy, the message is inserted or, if its id is already
            // present, replaced. Its content is restored or decrypted first.
            if (!replacedTemp) {
                int existingIndex = -1;
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getId() == newMessage.getId()) {
                        existingIndex = i;
                        break;
                    }
                }
                restoreOrDecryptContent(newMessage);
                if (existingIndex != -1) {
                    messages.set(existingIndex, newMessage);
                } else {
                    messages.add(newMessage);
                }
            }
            messageAdapter.updateMessages(new ArrayList<>(messages));
            // Scrolls for partner messages, and for own messages only right after a send; the flag
            // is cleared at the end of every update.
            if (isMessageJustSent || newMessage.getSender().getId() != currentUserId) {
                scrollToBottom();
            }
            // Only unread messages from the partner are marked read; own echoes are never marked.
            if (newMessage.getSender().getId() != currentUserId && !newMessage.isRead()) {
                markMessageAsRead(newMessage);
            }
            isMessageJustSent = false;
            Log.d("SecretPrivateChatActivity", "Messages updated, count=" + messages.size() + ", replacedTemp=" + replacedTemp);
        });
    }
    /**
     * Removes every local trace of a message: the memory map, the content and metadata preference
     * keys, and the stored file. The preference removals are applied asynchronously.
     */
    private void clearLocalDataForMessage(long messageId) {
        localMessageContent.remove(messageId);
        SharedPreferences contentPrefs = getSharedPreferences("local_message_content", MODE_PRIVATE);
        contentPrefs.edit().remove("content_" + messageId).apply();
        SharedPreferences metadataPrefs = getSharedPreferences("local_file_metadata", MODE_PRIVATE);
        metadataPrefs.edit().remove("metadata_" + messageId).apply();
        // The file is looked up with the name "unknown", the same name transferLocalFile uses.
        File file = getLocalFile(messageId, "unknown");
        if (file != null && file.exists()) {
            file.delete();
        }
    }
    /**
     * Moves a temporary message's stored file to the server id. It reads the whole file into
     * memory, saves it under the new id with the stored file name, and deletes the old file.
     */
    private void transferLocalFile(long oldId, long newId) {
        File temp = getLocalFile(oldId, "unknown");
        if (temp == null || !temp.exists()) return;
        try {
            byte[] bytes = new byte[(int) temp.length()];
            FileInputStream fis = new FileInputStream(temp);
            fis.read(bytes);
            fis.close();
            JSONObject metadata = getLocalFileMetadata(oldId);
            String fileName = metadata != null ? metadata.optString("fileName", "unknown") : "unknown";
            saveLocalFileContent(newId, bytes, fileName);
            // The old file is deleted only after the save returns. Any exception on the way is
            // logged and leaves the temporary file in place.
            temp.delete();
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Failed to transfer file from tempId=" + oldId, e);
        }
    }
    /**
     * Does the text-restore logic of fetchMessages for one message, with two differences. Own
     * messages keep their incoming content when nothing is stored, and failed decryption leaves
     * the content unchanged. File metadata is not handled here.
     */
    private void restoreOrDecryptContent(Message msg) {
        if (msg.getSender().getId() == currentUserId) {
            String local = getLocalMessageContent(msg.getId());
            if (local != null) msg.setContent(local);
        } else if ("text".equals(msg.getMessageType()) && msg.getEncryptedContent() != null) {
            String local = getLocalMessageContent(msg.getId());
            if (local == null) {
                String decrypted = decryptMessage(msg.getEncryptedContent(), msg.getNonce(),
                        msg.getSender().getId(), msg.getPublicKeyId());
                if (decrypted != null) {
                    msg.setContent(decrypted);
                    saveLocalMessageContent(msg.getId(), decrypted);
                }
            } else {
                msg.setContent(local);
            }
        }
    }
    /**
     * Icon priority: while recording, only the recording icon on the right. Otherwise, text or a
     * chosen file gives attach plus send. With neither, it gives attach plus mic.
     */
    private void updateInputIcons() {
        Drawable attachIcon = ContextCompat.getDrawable(this, R.drawable.ic_attachment);
        Drawable micIcon = ContextCompat.getDrawable(this, R.drawable.ic_mic);
        Drawable sendIcon = ContextCompat.getDrawable(this, R.drawable.ic_send);
        // mutate gives the attachment icon its own state, so the tint does not change other users
        // of that drawable.
        attachIcon = attachIcon.mutate();
        attachIcon.setTint(Color.parseColor("#94A3B8"));
        if (micIcon != null) micIcon.setTint(Color.parseColor("#757575"));
        if (sendIcon != null) sendIcon.setTint(Color.parseColor("#0288D1"));
        if (isRecording) {
            Drawable recordingIcon = ContextCompat.getDrawable(this, R.drawable.ic_recording);
            // The filter is applied with SRC_IN, so the icon's shape is kept and its colour is
            // replaced.
            if (recordingIcon != null) recordingIcon.setColorFilter(Color.parseColor("#EF4444"), PorterDuff.Mode.SRC_IN);
            inputMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, recordingIcon, null);
        } else if (inputMessage.getText().length() > 0 || selectedFileUri != null) {
            inputMessage.setCompoundDrawablesWithIntrinsicBounds(attachIcon, null, sendIcon, null);
        } else {
            inputMessage.setCompoundDrawablesWithIntrinsicBounds(attachIcon, null, micIcon, null);
        }
    }
}
