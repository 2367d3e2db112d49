/*
 * Runs a secret one-to-one chat screen that keeps one message list shared with
 * SecretMessageAdapter and keeps it in step with the server. Incoming messages are marked read
 * over the STOMP connection. The current user's outgoing messages are polled over REST for
 * delivered and read flags, and plaintext kept locally by message id is put back when a text
 * message arrives empty. After a send, checkMessageStatus finds the server copy by matching
 * encrypted content and moves the local plaintext from the temporary id to the server id.
 * Attachments come from a system picker, and sendMessage confirms the chat exists before calling
 * proceedWithSendingMessage.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.MessageNotification;
import com.example.unlimitedpossibilities12.api.User;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

/**
 * Implements SecretMessageAdapter.OnMessageActionListener so the adapter can pass row actions back
 * to this activity.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {

    private ApiService apiService;
    private StompClient stompClient;
    private RecyclerView messageList;
    private SecretMessageAdapter messageAdapter;
    private EditText inputMessage;
    /**
     * Shared with the adapter: the callbacks below change these Message objects in place and then
     * redraw the adapter, so the list and the adapter must refer to the same objects.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the delayed status checks and retries posted here run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Used in the STOMP destination "/app/readMessage/<chatId>" and in every chat-scoped REST call
     * and notification.
     */
    private long chatId;
    /**
     * A message's sender id is compared with this value to tell the user's own messages from
     * incoming ones.
     */
    private int currentUserId;
    private String username;
    /**
     * Split on "_" to find the other participant; the code accepts two parts ("alice_bob") or
     * three parts ending in "secret" ("alice_bob_secret").
     */
    private String chatName;

    // Переменные для хранения выбранного файла
    private Uri selectedFileUri;
    /**
     * A non-null value counts as content in sendMessage even when the text field is empty.
     */
    private File audioFile;
    /**
     * Shows the picked file's name followed by a red cross and is made visible once a file is
     * chosen.
     */
    private TextView attachedFileTextView;

    // Кэш для локального хранения расшифрованного контента по id сообщения
    private final Map<Long, String> localMessageContent = new HashMap<>();

    // Переменная для отслеживания времени последнего запроса статусов
    private long lastStatusCheckTime = 0;



    // Mark message as read
    private void markMessageAsRead(Message message) {
        // When STOMP is missing or disconnected, nothing is sent and nothing is retried, so the
        // message stays unread locally.
        if (stompClient != null && stompClient.isConnected()) {
            // The message id is sent as a decimal string, and the chat id is part of the
            // destination path.
            stompClient.send("/app/readMessage/" + chatId, String.valueOf(message.getId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        // The read flag is set only after the send completes, then the whole list
                        // is handed back to the adapter so it redraws.
                        message.setRead(true);
                        messageAdapter.updateMessages(messages);
                    }, throwable -> {
                        Log.e("SecretPrivateChatActivity", "Error marking message as read: " + throwable.getMessage());
                    });
        }
    }

    // Планирование запроса статусов
    private void scheduleStatusCheck() {
        // Throttles polling to one run every 5000 ms. Example: if the last run was at t=10000 and
        // now is 12000, the gap is 2000, so the check is posted to run after 5000-2000=3000 ms, at
        // t=15000.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastStatusCheckTime >= 5000) { // Минимальный интервал 5 секунд
            lastStatusCheckTime = currentTime;
            checkMessagesStatus();
        } else {
            handler.postDelayed(this::checkMessagesStatus, 5000 - (currentTime - lastStatusCheckTime));
        }
    }

    // Проверка статуса сообщений
    private void checkMessagesStatus() {
        // Sends one getMessageById request for each of the user's own messages that is still not
        // delivered or not read; incoming messages are never polled.
        for (Message msg : messages) {
            if (msg.getSender().getId() == currentUserId && (!msg.isDelivered() || !msg.isRead())) {
                // The callback captures msg but searches the list again by id, because the list
                // can change before the response arrives.
                apiService.getMessageById(msg.getId()).enqueue(new Callback<Message>() {
                    @Override
                    public void onResponse(Call<Message> call, Response<Message> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Message updatedFromServer = response.body();
                            // Находим позицию существующего сообщения
                            int index = -1;
                            // Linear search by id; if the message has been removed in the
                            // meantime, index stays -1 and the response is ignored.
                            for (int i = 0; i < messages.size(); i++) {
                                if (messages.get(i).getId() == msg.getId()) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                Message existingMsg = messages.get(index);
                                // Обновляем только статусы (delivered, read), сохраняем контент
                                existingMsg.setDelivered(updatedFromServer.isDelivered());
                                existingMsg.setRead(updatedFromServer.isRead());
                                // Восстанавливаем контент, если он пустой
                                if ("text".equalsIgnoreCase(existingMsg.getMessageType()) && existingMsg.getContent().isEmpty()) {
                                    String localContent = getLocalMessageContent(existingMsg.getId());
                                    if (localContent != null) {
                                        existingMsg.setContent(localContent);
                                        saveLocalMessageContent(existingMsg.getId(), localContent);
                                        Log.d("SecretPrivateChatActivity", "Restored content in polling for id=" + existingMsg.getId());
                                    }
                                }
                                // Redraws only the changed row rather than the whole list.
                                messageAdapter.notifyItemChanged(index);
                                Log.d("SecretPrivateChatActivity", "Updated status only for message id=" + msg.getId() + " (content preserved)");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Message> call, Throwable t) {
                        Log.e("SecretPrivateChatActivity", "Error fetching status for message " + msg.getId() + ": " + t.getMessage());
                    }
                });
            }
        }
    }

    // Проверка статуса отправленного сообщения после отправки
    private void checkMessageStatus(Message message, int retryCount, long tempId, Callback<Message> callback) {
        // Attempts run with retryCount 0, 1 and 2, spaced 3000 ms apart; at 3 the user sees a
        // toast and the callback receives onFailure with a null Call.
        if (retryCount >= 3) {
            runOnUiThread(() -> {
                Toast.makeText(this, "Unable to verify message delivery", Toast.LENGTH_SHORT).show();
            });
            if (callback != null) {
                callback.onFailure(null, new Exception("Max retries reached"));
            }
            return;
        }

        // Loads the whole chat history, since the temporary id is not known to the server and
        // cannot be looked up directly.
        apiService.getMessagesByChatId(chatId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The local plaintext is read once under the temporary id, before the server
                    // list is scanned.
                    String localContent = getLocalMessageContent(tempId);
                    Log.d("SecretPrivateChatActivity", "Checking message status for tempId=" + tempId + ", hasLocalContent=" + (localContent != null));
                    for (Message serverMessage : response.body()) {
                        // The server copy is the first message from the current user whose
                        // encrypted content equals the sent one; if identical ciphertext appears
                        // twice, the earlier one in server order is taken.
                        if (serverMessage.getSender().getId() == currentUserId && serverMessage.getEncryptedContent() != null && serverMessage.getEncryptedContent().equals(message.getEncryptedContent())) {
                            Log.d("SecretPrivateChatActivity", "Found matching server message: serverId=" + serverMessage.getId() + ", tempId=" + tempId);
                            if (localContent != null) {
                                // Переносим локальный контент под серверный id
                                saveLocalMessageContent(serverMessage.getId(), localContent);
                                // Removing the temporary key keeps one local entry per message
                                // once it is stored under the server id.
                                localMessageContent.remove(tempId); // Удаляем временный id
                                Log.d("SecretPrivateChatActivity", "Transferred local content from tempId=" + tempId + " to serverId=" + serverMessage.getId());
                                // Устанавливаем контент для серверного сообщения
                                serverMessage.setContent(localContent);
                            }
                            // The server copy, now carrying the restored plaintext, is passed to
                            // updateMessages.
                            updateMessages(serverMessage);
                            if (callback != null) {
                                // Success is reported with a Response built locally and a null
                                // Call, so callbacks must not use the Call argument.
                                callback.onResponse(null, Response.success(serverMessage));
                            }
                            // Asks the server to notify the recipient only while the server copy
                            // is still unread.
                            if (!serverMessage.isRead()) {
                                // Определяем получателя сообщения
                                String[] parts = chatName.split("_");
                                String recipientName = null;
                                if (parts.length >= 2) {
                                    if (parts[0].equals(username)) {
                                        recipientName = parts[1];
                                    } else {
                                        recipientName = parts[0];
                                    }
                                }
                                if (recipientName != null) {
                                    // Отправляем уведомление получателю
                                    apiService.getUserByUsername(recipientName).enqueue(new Callback<User>() {
                                        @Override
                                        public void onResponse(Call<User> call, Response<User> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                int recipientId = response.body().getId();
                                                // Arguments are sender id, recipient id, a fixed
                                                // notification text and the chat id.
                                                MessageNotification notification = new MessageNotification(
                                                        currentUserId, recipientId, "New secret message", chatId
                                                );
                                                apiService.notifyMessage(notification).enqueue(new Callback<Void>() {
                                                    @Override
                                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                                        if (response.isSuccessful()) {
                                                            Log.d("SecretPrivateChatActivity", "Notification sent for message id=" + serverMessage.getId());
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Void> call, Throwable t) {
                                                        Log.e("SecretPrivateChatActivity", "Error sending notification: " + t.getMessage());
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<User> call, Throwable t) {
                                            Log.e("SecretPrivateChatActivity", "Error fetching recipient: " + t.getMessage());
                                        }
                                    });
                                }
                            }
                            // Stops the scan and skips the retry once a match has been handled.
                            return;
                        }
                    }
                    // No matching message yet (the server may not have stored it), so another
                    // attempt is scheduled with retryCount plus one.
                    Log.w("SecretPrivateChatActivity", "No matching server message found for tempId=" + tempId + ", retrying...");
                    handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1, tempId, callback), 3000);
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to fetch messages: code=" + response.code());
                    // A non-success HTTP code is retried the same way as a missing match.
                    handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1, tempId, callback), 3000);
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching messages: " + t.getMessage());
                handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1, tempId, callback), 3000);
            }
        });
    }

    /**
     * Same as the four-argument version with no callback; the caller gets only the toast on final
     * failure.
     */
    private void checkMessageStatus(Message message, int retryCount, long tempId) {
        checkMessageStatus(message, retryCount, tempId, null);
    }
    // Send notification to recipient
    private void sendNotification(Message message) {
        // Acts only on messages whose sender is not the current user.
        if (message.getSender().getId() != currentUserId) {
            String[] parts = chatName.split("_");
            String recipientName;
            // Example: "alice_bob_secret" splits into three parts with "secret" last, and the
            // recipient is whichever of alice or bob is not the current user. A name in any other
            // shape is logged and dropped.
            if (parts.length == 3 && parts[2].equals("secret")) {
                if (parts[0].equals(username)) {
                    recipientName = parts[1];
                } else {
                    recipientName = parts[0];
                }
            } else if (parts.length == 2) {
                if (parts[0].equals(username)) {
                    recipientName = parts[1];
                } else {
                    recipientName = parts[0];
                }
            } else {
                Log.e("SecretPrivateChatActivity", "Invalid chatName format: " + chatName);
                return;
            }

            apiService.getUserByUsername(recipientName).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        int recipientId = response.body().getId();
                        MessageNotification notification = new MessageNotification(
                                currentUserId, recipientId, "New secret message", chatId
                        );
                        apiService.notifyMessage(notification).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    Log.d("SecretPrivateChatActivity", "Notification sent successfully");
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Log.e("SecretPrivateChatActivity", "Error sending notification: " + t.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    Log.e("SecretPrivateChatActivity", "Error fetching recipient by username: " + t.getMessage());
                }
            });
        }
    }

    private void scrollToBottom() {
        // Guards against an empty list, which would give position -1.
        if (messages.size() > 0) {
            messageList.smoothScrollToPosition(messages.size() - 1);
        }
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a missing result.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            selectedFileUri = data.getData();
            if (selectedFileUri != null) {
                String fileName = null;
                try {
                    // Reads the display name from the content provider; any exception is logged
                    // and the fallback name below is used.
                    Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column.
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex != -1) {
                            fileName = cursor.getString(nameIndex);
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.w("SecretPrivateChatActivity", "Could not get file name: " + e.getMessage());
                }
                // Fallback used when the provider gives no name or the query fails.
                if (fileName == null) {
                    fileName = "selected_file";
                }

                // The red span starts at fileName.length()+1 to skip the space and covers only the
                // cross. Example: "a.pdf" (5 chars) gives "a.pdf ✕" (7 chars) and a span from 6 to
                // 7.
                SpannableString spannable = new SpannableString(fileName + " \u2715");
                spannable.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        fileName.length() + 1,
                        spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

                attachedFileTextView.setText(spannable);
                attachedFileTextView.setVisibility(View.VISIBLE);
                // Called after the attachment label changes so the input icons can reflect the new
                // state.
                updateInputIcons();
                Toast.makeText(this, "File selected: " + fileName, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendMessage() {
        // Trimmed, so input made only of whitespace counts as empty.
        String content = inputMessage.getText().toString().trim();
        if (content.isEmpty() && selectedFileUri == null && audioFile == null) {
            Toast.makeText(this, "Content is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        // Type is "text" unless a file Uri is set; a MIME type starting with "audio/" gives
        // "audio", and any other type, including a null one, gives "file".
        String messageType = "text";
        if (selectedFileUri != null) {
            String mimeType = getContentResolver().getType(selectedFileUri);
            if (mimeType != null && mimeType.startsWith("audio/")) {
                messageType = "audio";
            } else {
                messageType = "file";
            }
        }
        // A final copy is needed because the anonymous callback below cannot capture the
        // reassigned local.
        final String finalMessageType = messageType;

        // Confirms on the server that this chat belongs to the user before anything is sent; the
        // send happens only inside the success branch.
        apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The body is read once and compared as exact text; any other string, even
                        // one with a different case or extra spacing, is treated as chat not
                        // found.
                        String result = response.body().string();
                        if (result.equals("Chat exists in user's private chats")) {
                            proceedWithSendingMessage(content, finalMessageType);
                        } else {
                            Log.w("SecretPrivateChatActivity", "Chat does not exist for user: " + currentUserId + ", chatId: " + chatId);
                            Toast.makeText(SecretPrivateChatActivity.this, "Chat not found", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("SecretPrivateChatActivity", "Failed to check chat: code=" + response.code());
                        Toast.makeText(SecretPrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    // string() can throw IOException while reading the body; the user sees a toast
                    // and nothing is sent.
                    Log.e("SecretPrivateChatActivity", "Error reading response: " + e.getMessage());
                    Toast.makeText(SecretPrivateChatActivity.this, "Error reading response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error checking chat: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
