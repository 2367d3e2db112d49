/*
 * Runs a one-to-one secret chat screen whose outgoing text is encrypted for the partner before it
 * goes over a STOMP socket, while the plaintext of the user's own messages is kept only on the
 * device. Sending goes from sendMessageWithFile through encryption to sendMessageToServer, which
 * builds the JSON frame and, after the socket accepts it, resets the form and starts
 * checkMessageStatus. Incoming frames are turned into Message objects by parseMessageFromJson,
 * which restores the user's own text from local storage by message id. Attachment metadata lives
 * in private SharedPreferences and maps each message id to a file in the cache directory. The
 * shared messages list and the adapter are changed on the main thread. Incoming calls arrive by
 * intent and lead through a dialog to acceptCall, which opens the voice or video call screen.
 */
package com.example.unlimitedpossibilities12.messenger;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.io.IOException;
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
 * Secret private chat screen: local file metadata and lookup, message sending
 * over the socket with encryption, parsing incoming messages, message edit and
 * delete actions, and incoming call handling.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {

    /**
     * Id of the open chat; it sets the socket destinations for sending and deleting and the Chat
     * attached to every built or parsed message.
     */
    private long chatId;
    private String chatName;
    private int currentUserId;
    private String username;
    /**
     * Stays -1 until set; it is the key owner passed to encryptMessage for text messages.
     */
    private long partnerId = -1L;
    /**
     * Backing list for the adapter, shared by sending, parsing, deleting and read marking; the
     * code here changes it from UI-thread callbacks.
     */
    private List<Message> messages = new ArrayList<>();
    private StompClient stompClient;
    private SecretMessageAdapter messageAdapter;
    private ApiService apiService;
    private CallService callService;
    private boolean isBound = false;
    private TextView attachedFileTextView;
    private Uri selectedFileUri;
    private File audioFile;
    private MediaPlayer mediaPlayer;
    private CallRequest incomingCall;
    private EditText inputMessage;
    /**
     * Non-null while an edit is pending; sendMessageWithFile then reuses this id in place of a
     * fresh temporary one, and resetForm clears it.
     */
    private Long editingMessageId;
    /**
     * Set to true just before a frame is handed to the socket and back to false on every failure
     * path; the success path leaves it true.
     */
    private boolean isMessageJustSent = false;

    /**
     * Rebuilds the cache file name from the stored metadata and returns the file only if it
     * exists; it returns null when there is no metadata or no file. For message 42 with metadata
     * {fileName:"a.txt", mimeType:"text/plain"} and no uniqueSuffix, the suffix defaults to "42"
     * and the name is "file_42_42.txt".
     */
    public File getLocalFile(long messageId, String fileName) {
        JSONObject metadata = getLocalFileMetadata(messageId);
        if (metadata != null) {
            String storedFileName = metadata.optString("fileName", fileName);
            // A null fallback lets getFileExtension fall back to the file name when no MIME type
            // was stored.
            String mimeType = metadata.optString("mimeType", null);
            String uniqueSuffix = metadata.optString("uniqueSuffix", String.valueOf(messageId));
            String extension = getFileExtension(mimeType, storedFileName);
            String fileNameWithSuffix = "file_" + messageId + "_" + uniqueSuffix + "." + extension;
            File file = new File(getCacheDir(), fileNameWithSuffix);
            if (file.exists()) {
                Log.d("SecretPrivateChatActivity", "Retrieved local file for messageId=" + messageId + ", fileName=" + fileNameWithSuffix);
                return file;
            } else {
                Log.w("SecretPrivateChatActivity", "Local file not found for messageId=" + messageId + ", fileName=" + fileNameWithSuffix);
            }
        } else {
            Log.w("SecretPrivateChatActivity", "No metadata found for messageId=" + messageId);
        }
        return null;
    }

    /**
     * Maps a MIME type to an extension, and if that fails uses the text after the last dot of the
     * name, and if that fails uses "bin". The table is built again on every call.
     */
    private String getFileExtension(String mimeType, String fileName) {
        Map<String, String> mimeToExtension = new HashMap<>();
        mimeToExtension.put("image/jpeg", "jpg");
        mimeToExtension.put("image/jpg", "jpg");
        mimeToExtension.put("image/png", "png");
        mimeToExtension.put("image/gif", "gif");
        mimeToExtension.put("image/bmp", "bmp");
        mimeToExtension.put("image/webp", "webp");
        mimeToExtension.put("audio/mpeg", "mp3");
        mimeToExtension.put("audio/wav", "wav");
        mimeToExtension.put("audio/ogg", "ogg");
        mimeToExtension.put("audio/aac", "aac");
        mimeToExtension.put("video/mp4", "mp4");
        mimeToExtension.put("video/mpeg", "mpeg");
        mimeToExtension.put("video/webm", "webm");
        mimeToExtension.put("video/3gpp", "3gp");
        mimeToExtension.put("video/avi", "avi");
        mimeToExtension.put("application/pdf", "pdf");
        mimeToExtension.put("application/msword", "doc");
        mimeToExtension.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        mimeToExtension.put("application/vnd.ms-excel", "xls");
        mimeToExtension.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        mimeToExtension.put("application/vnd.ms-powerpoint", "ppt");
        mimeToExtension.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        mimeToExtension.put("text/plain", "txt");
        mimeToExtension.put("text/csv", "csv");
        mimeToExtension.put("application/zip", "zip");
        mimeToExtension.put("application/x-7z-compressed", "7z");
        mimeToExtension.put("application/x-rar-compressed", "rar");
        mimeToExtension.put("application/json", "json");
        mimeToExtension.put("text/html", "html");
        mimeToExtension.put("image/tiff", "tiff");

        // The MIME type is lower-cased before the lookup, so "IMAGE/PNG" gives "png"; an unknown
        // type such as "application/x-foo" yields null and falls through.
        String extension = mimeType != null ? mimeToExtension.get(mimeType.toLowerCase()) : null;
        if (extension != null) {
            return extension;
        }

        // For "report.Final.PDF" with no known type this returns "pdf", because only the part
        // after the last dot is kept and it is lower-cased. A name with no dot skips this step and
        // gets "bin".
        if (fileName != null && fileName.contains(".")) {
            try {
                return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            } catch (Exception e) {
                Log.w("SecretPrivateChatActivity", "Failed to extract extension from fileName=" + fileName + ", defaulting to bin");
            }
        }

        return "bin";
    }

    /**
     * Stores one JSON record per message under the key "metadata_<messageId>", written
     * asynchronously by apply(). The uniqueSuffix is always the message id itself, so getLocalFile
     * looks for names of the form file_<id>_<id>.<ext>.
     */
    public void saveLocalFileMetadata(long messageId, String fileName, String mimeType) {
        SharedPreferences prefs = getSharedPreferences("local_file_metadata", MODE_PRIVATE);
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("fileName", fileName);
            // With org.json, putting a null value removes the key, so a null MIME type leaves no
            // "mimeType" entry and the extension is later taken from the file name.
            metadata.put("mimeType", mimeType);
            String uniqueSuffix = String.valueOf(messageId);
            metadata.put("uniqueSuffix", uniqueSuffix);
            prefs.edit().putString("metadata_" + messageId, metadata.toString()).apply();
            Log.d("SecretPrivateChatActivity", "Saved local file metadata for messageId=" + messageId + ": " + metadata.toString());
        } catch (JSONException e) {
            Log.e("SecretPrivateChatActivity", "Error saving local file metadata for messageId=" + messageId + ": " + e.getMessage());
        }
    }

    /**
     * Returns the parsed record or null. Malformed JSON is logged as an error and then also
     * reaches the "not found" warning below before null is returned.
     */
    public JSONObject getLocalFileMetadata(long messageId) {
        SharedPreferences prefs = getSharedPreferences("local_file_metadata", MODE_PRIVATE);
        String metadataJson = prefs.getString("metadata_" + messageId, null);
        if (metadataJson != null) {
            try {
                JSONObject metadata = new JSONObject(metadataJson);
                Log.d("SecretPrivateChatActivity", "Retrieved local file metadata for messageId=" + messageId + ": " + metadata.toString());
                return metadata;
            } catch (JSONException e) {
                Log.e("SecretPrivateChatActivity", "Error parsing local file metadata for messageId=" + messageId + ": " + e.getMessage());
            }
        }
        Log.w("SecretPrivateChatActivity", "No local file metadata found for messageId=" + messageId);
        return null;
    }

    // Marks the temporary message with the given id as an error showing the status text
    private void updateTempMessageStatus(long tempId, String status) {
        // The list and the adapter are touched only on the UI thread. The loop updates only the
        // first message with a matching id, and if none matches nothing happens.
        runOnUiThread(() -> {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getId() == tempId) {
                    // Clearing the file URL and setting type "error" makes the row show the status
                    // text in place of its attachment.
                    messages.get(i).setFileUrl("");
                    messages.get(i).setMessageType("error");
                    messages.get(i).setContent(status);
                    messageAdapter.notifyItemChanged(i);
                    break;
                }
            }
        });
    }

    /**
     * Gives the server's error text for logging; it returns fixed placeholder strings when there
     * is no error body or it cannot be read.
     */
    private String getErrorBody(Response<?> response) {
        try {
            return response.errorBody() != null ? response.errorBody().string() : "No error details";
        } catch (IOException e) {
            Log.e("SecretPrivateChatActivity", "Could not read error body: " + e.getMessage());
            return "Error reading response";
        }
    }

    /**
     * Entry point for sending. Non-empty text is encrypted first and shown as a temporary message
     * only once encryption succeeds. Every other case, including empty text and file messages,
     * goes straight to the server with no encrypted fields and is not added to the list here.
     */
    private void sendMessageWithFile(String content, String fileUrl, String messageType) {
        Message message = new Message();
        // The current time in milliseconds serves as the temporary id; an edit reuses
        // editingMessageId as the message id, but local plaintext is still stored under this
        // tempId.
        long tempId = System.currentTimeMillis();
        message.setId(editingMessageId != null ? editingMessageId : tempId);
        message.setContent("");
        Log.d("SecretPrivateChatActivity", "Preparing message: tempId=" + tempId + ", messageType=" + messageType);

        if ("text".equals(messageType) && !content.isEmpty()) {
            // The plaintext is saved before encryption so that parseMessageFromJson can later show
            // the user's own message, since the server copy carries only ciphertext.
            saveLocalMessageContent(tempId, content);
            Log.d("SecretPrivateChatActivity", "Saved local content for tempId=" + tempId);
            // The encryption result is expected to be a JSON string with "encryptedContent" and
            // "nonce". A thrown error, a null result or a missing key each show a toast and stop,
            // so nothing is added or sent.
            encryptMessage(content, partnerId).whenComplete((encryptionResult, throwable) -> {
                if (throwable != null) {
                    Log.e("SecretPrivateChatActivity", "Encryption failed: " + throwable.getMessage());
                    runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt message", Toast.LENGTH_SHORT).show());
                    return;
                }
                if (encryptionResult != null) {
                    try {
                        JSONObject resultJson = new JSONObject(encryptionResult);
                        message.setEncryptedContent(resultJson.getString("encryptedContent"));
                        message.setNonce(resultJson.getString("nonce"));
                        message.setContent(content);
                        User sender = new User();
                        sender.setId(currentUserId);
                        sender.setUsername(username);
                        sender.setAvatar(getSharedPreferences("prefs", MODE_PRIVATE).getString("avatar", null));
                        message.setSender(sender);
                        message.setChat(new Chat(chatId, chatName));
                        message.setFileUrl(fileUrl);
                        message.setDelivered(false);
                        message.setRead(false);
                        message.setTimestamp(generateCurrentTimestamp());
                        message.setMessageType(messageType);
                        // Marked temporary so it can be told apart from server copies, which
                        // parseMessageFromJson always marks as not temporary.
                        message.setTemporary(true);
                        updateMessages(message);
                        Log.d("SecretPrivateChatActivity", "Message added to UI with tempId=" + tempId);
                        sendMessageToServer(message, fileUrl, messageType, tempId);
                    } catch (Exception e) {
                        Log.e("SecretPrivateChatActivity", "Error parsing encryption result: " + e.getMessage());
                        runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt message", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    Log.e("SecretPrivateChatActivity", "Encryption result is null");
                    runOnUiThread(() -> Toast.makeText(this, "Encryption failed", Toast.LENGTH_SHORT).show());
                }
            });
        } else {
            sendMessageToServer(message, fileUrl, messageType, tempId);
        }
    }

    /**
     * Fills the sender, chat, file, status, timestamp and type fields on the message and sends it
     * as JSON to /app/sendMessage/chat/<chatId>. Every failure shows a toast, resets
     * isMessageJustSent, and passes a null Call to callback.onFailure, so callbacks must not rely
     * on the Call.
     */
    private void sendMessageToServer(Message message, String fileUrl, String messageType, long tempId, Callback<Message> callback) {
        // The outgoing frame always has empty "content"; text travels only as encryptedContent
        // plus nonce.
        message.setContent("");
        User sender = new User();
        sender.setId(currentUserId);
        sender.setUsername(username);
        sender.setAvatar(getSharedPreferences("prefs", MODE_PRIVATE).getString("avatar", null));
        message.setSender(sender);
        Chat chat = new Chat(chatId, chatName);
        message.setChat(chat);
        message.setFileUrl(fileUrl);
        message.setDelivered(false);
        message.setRead(false);
        message.setTimestamp(generateCurrentTimestamp());
        message.setMessageType(messageType);

        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("id", message.getId());
                jsonMessage.put("content", "");
                // Encrypted fields are added only when present, so file and empty messages go
                // without them.
                if (message.getEncryptedContent() != null) {
                    jsonMessage.put("encryptedContent", message.getEncryptedContent());
                    jsonMessage.put("nonce", message.getNonce());
                }
                JSONObject senderJson = new JSONObject();
                senderJson.put("id", sender.getId());
                senderJson.put("username", sender.getUsername());
                // Optional values are left out rather than sent as null: the avatar when it is
                // absent, and fileUrl when it is null or blank.
                if (sender.getAvatar() != null) {
                    senderJson.put("avatar", sender.getAvatar());
                }
                jsonMessage.put("sender", senderJson);
                JSONObject chatJson = new JSONObject();
                // Only the chat id is sent; the name stays local.
                chatJson.put("id", chat.getId());
                jsonMessage.put("chat", chatJson);
                if (fileUrl != null && !fileUrl.trim().isEmpty()) {
                    jsonMessage.put("fileUrl", fileUrl);
                }
                jsonMessage.put("delivered_status", false);
                jsonMessage.put("read_status", false);
                jsonMessage.put("messageType", messageType);

                String destination = "/app/sendMessage/chat/" + chatId;
                isMessageJustSent = true;

                Log.d("SecretPrivateChatActivity", "Sending message to server: tempId=" + tempId + ", json=" + jsonMessage.toString());
                // The send runs on an io thread and its result is observed on the main thread, so
                // the success and error handlers can touch views directly.
                stompClient.send(destination, jsonMessage.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            Log.d("SecretPrivateChatActivity", "Message sent successfully, tempId=" + tempId);
                            sendTypingEvent(false);
                            // The form is reset only after the socket accepts the frame, so on
                            // failure the typed text and attachment remain for a retry.
                            resetForm();
                            // Status checking starts at attempt 0 with the temporary id and hands
                            // on the caller's callback.
                            checkMessageStatus(message, 0, tempId, callback);
                        }, throwable -> {
                            Log.e("SecretPrivateChatActivity", "Error sending message: " + throwable.getMessage());
                            runOnUiThread(() -> Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show());
                            isMessageJustSent = false;
                            if (callback != null) {
                                callback.onFailure(null, throwable);
                            }
                        });
            } catch (Exception e) {
                Log.e("SecretPrivateChatActivity", "Error preparing message JSON: " + e.getMessage());
                Toast.makeText(this, "Error preparing message: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                isMessageJustSent = false;
                if (callback != null) {
                    callback.onFailure(null, e);
                }
            }
        } else {
            // When the socket is down nothing is queued or retried; the user only gets a toast.
            Log.w("SecretPrivateChatActivity", "StompClient not connected");
            Toast.makeText(this, "WebSocket not connected", Toast.LENGTH_SHORT).show();
            isMessageJustSent = false;
            if (callback != null) {
                callback.onFailure(null, new Exception("WebSocket not connected"));
            }
        }
    }

    /**
     * Variant with no callback, so failures are only logged and shown as toasts.
     */
    private void sendMessageToServer(Message message, String fileUrl, String messageType, long tempId) {
        sendMessageToServer(message, fileUrl, messageType, tempId, null);
    }

    /**
     * Builds a Message from a server frame. A missing "id", or a sender without "id", throws to
     * the caller. The chat is always set to this screen's chat, whatever the frame contains.
     */
    private Message parseMessageFromJson(JSONObject msgJson) throws Exception {
        Log.d("SecretPrivateChatActivity", "Received JSON for parsing: " + msgJson.toString());
        Message newMessage = new Message();
        newMessage.setId(msgJson.getLong("id"));
        newMessage.setContent(msgJson.optString("content", null));
        newMessage.setEncryptedContent(msgJson.optString("encryptedContent", null));
        newMessage.setNonce(msgJson.optString("nonce", null));
        if (msgJson.has("publicKeyId") && !msgJson.isNull("publicKeyId")) {
            newMessage.setPublicKeyId(msgJson.getLong("publicKeyId"));
        }

        User sender = new User();
        if (msgJson.has("sender") && !msgJson.isNull("sender")) {
            JSONObject senderJson = msgJson.getJSONObject("sender");
            sender.setId(senderJson.getInt("id"));
            sender.setUsername(senderJson.optString("username", "Unknown"));
            sender.setAvatar(senderJson.optString("avatar", null));
        } else {
            // A frame with no sender gets id -1 and "Unknown", so it never counts as the current
            // user's message.
            sender.setId(-1);
            sender.setUsername("Unknown");
        }
        newMessage.setSender(sender);

        Chat chat = new Chat(chatId, chatName);
        newMessage.setChat(chat);

        newMessage.setFileUrl(msgJson.optString("fileUrl", null));
        newMessage.setDelivered(msgJson.optBoolean("delivered_status", false));
        newMessage.setRead(msgJson.optBoolean("read_status", false));

        String timestamp = msgJson.optString("timestamp", null);
        // A missing or empty timestamp is replaced with the local current time.
        newMessage.setTimestamp(timestamp != null && !timestamp.isEmpty() ? timestamp : generateCurrentTimestamp());

        newMessage.setMessageType(msgJson.optString("messageType", "text"));
        newMessage.setContentType(msgJson.optString("contentType", null));
        newMessage.setTemporary(false);

        Log.d("SecretPrivateChatActivity", "Parsed message: id=" + newMessage.getId() + ", contentType=" + newMessage.getContentType() + ", messageType=" + newMessage.getMessageType());

        // For the user's own text messages the displayed text comes from local storage, looked up
        // by the server id, so it is found only if it was stored under that same id. The re-save
        // keeps it under that id.
        if (sender.getId() == currentUserId && "text".equals(newMessage.getMessageType())) {
            String localContent = getLocalMessageContent(newMessage.getId());
            if (localContent != null) {
                newMessage.setContent(localContent);
                saveLocalMessageContent(newMessage.getId(), localContent);
                Log.d("SecretPrivateChatActivity", "Restored and saved local content in parseMessageFromJson for message id=" + newMessage.getId());
            } else {
                Log.w("SecretPrivateChatActivity", "No local content found in parseMessageFromJson for message id=" + newMessage.getId());
            }
        }

        return newMessage;
    }

    /**
     * Clears the input, attachment and pending edit, so the next send is a new message. A recorded
     * audio file is deleted from disk before the reference is dropped.
     */
    private void resetForm() {
        inputMessage.setText("");
        selectedFileUri = null;
        editingMessageId = null;
        if (audioFile != null && audioFile.exists()) {
            audioFile.delete();
            audioFile = null;
        }
        attachedFileTextView.setVisibility(View.GONE);
        updateInputIcons();
    }

    @Override
    public void onEdit(Message message) {
        if (message.getSender().getId() == currentUserId) {
            inputMessage.setText(message.getContent());
            editingMessageId = message.getId();
        } else {
            Toast.makeText(this, "You can only edit your own messages", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDelete(Message message) {
        // The sender check runs locally before any request, so other users' messages are never
        // sent for deletion.
        if (message.getSender().getId() == currentUserId) {
            if (stompClient != null && stompClient.isConnected()) {
                // The payload is just the message id as plain text. The local copy is removed only
                // after the socket accepts the frame, and every entry with that id is removed
                // before the adapter is refreshed with the whole list.
                stompClient.send("/app/deleteMessage/" + chatId, String.valueOf(message.getId()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            messages.removeIf(msg -> msg.getId() == message.getId());
                            messageAdapter.updateMessages(messages);
                            Toast.makeText(this, "Message deleted!", Toast.LENGTH_SHORT).show();
                        }, throwable -> {
                            Log.e("SecretPrivateChatActivity", "Error deleting message: " + throwable.getMessage());
                            Toast.makeText(this, "Failed to delete message", Toast.LENGTH_SHORT).show();
                        });
            } else {
                Toast.makeText(this, "WebSocket not connected", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "You can only delete your own messages", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks only messages from other users that are still unread; the user's own messages are
     * skipped.
     */
    private void markAllMessagesAsRead() {
        for (Message msg : messages) {
            if (msg.getSender().getId() != currentUserId && !msg.isRead()) {
                markMessageAsRead(msg);
            }
        }
    }

    /**
     * stop() is called only while playing, since MediaPlayer throws IllegalStateException in other
     * states. After release the field is set to null so a later call does nothing. If an exception
     * occurs the field keeps the old player.
     */
    private void stopCallSoundLocally() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (IllegalStateException e) {
                Log.e("SecretPrivateChatActivity", "Error stopping MediaPlayer: " + e.getMessage());
            }
        }
    }

    /**
     * Acts only when the intent asks for the call dialog and carries a CallRequest. The request is
     * stored in incomingCall first, because acceptCall reads that field rather than the dialog.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("showCallDialog", false)) {
            CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
            if (callRequest != null) {
                incomingCall = callRequest;
                showIncomingCallDialog(callRequest);
            }
        }
    }

    /**
     * Does nothing while the activity is finishing or destroyed, after its state has been saved
     * (showing a fragment then would throw), or while a dialog with the same tag is already shown,
     * so repeated intents do not stack dialogs.
     */
    private void showIncomingCallDialog(CallRequest callRequest) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fm.findFragmentByTag("IncomingCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            return;
        }
        // Falls back to "User <callerId>" when the request has no name; a call with id 7 shows
        // "User 7".
        String callerName = callRequest.getCallerName() != null ? callRequest.getCallerName() : "User " + callRequest.getCallerId();
        // getType() must be non-null here; any type other than "video" is treated as a voice call.
        String notificationMessage = callRequest.getType().equals("video")
                ? getString(R.string.incoming_video_call, callerName)
                : getString(R.string.incoming_voice_call, callerName);
        Toast.makeText(this, notificationMessage, Toast.LENGTH_SHORT).show();
        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(callRequest, this::acceptCall, this::rejectCall);
        dialog.show(fm, "IncomingCallDialog");
    }

    /**
     * Does nothing without a pending call. When bound to the call service, the service stops the
     * ringtone and sends the "acceptCall" signal for the room; otherwise only the local ringtone
     * is stopped and no signal is sent.
     */
    private void acceptCall() {
        if (incomingCall == null) {
            return;
        }
        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("acceptCall", incomingCall.getRoomId());
        } else {
            stopCallSoundLocally();
        }
        // Fetches the caller and then the current user. Only the caller's username is used; the
        // second lookup serves as a success check, and any failure at either step is only logged,
        // leaving incomingCall set.
        apiService.getUserById(incomingCall.getCallerId()).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String callerName = response.body().getUsername();
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Class<?> activityClass = incomingCall.getType().equals("video") ? VideoCallActivity.class : VoiceCallActivity.class;
                                Intent intent = new Intent(SecretPrivateChatActivity.this, activityClass);
                                // Both ids are passed as strings, and isCaller false marks this
                                // side as the callee.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(incomingCall.getCallerId()));
                                intent.putExtra("roomId", incomingCall.getRoomId());
                                intent.putExtra("isCaller", false);
                                intent.putExtra("callerName", callerName);
                                // Here "recipientName" carries the caller's name from the request,
                                // while "callerName" is the username fetched from the server.
                                intent.putExtra("recipientName", incomingCall.getCallerName());
                                startActivity(intent);
                                Toast.makeText(SecretPrivateChatActivity.this,
                                        incomingCall.getType().equals("video") ? getString(R.string.video_call_accepted) : getString(R.string.voice_call_accepted),
                                        Toast.LENGTH_SHORT).show();
                                // Cleared only after the call screen starts, so a second accept
                                // for the same call does nothing.
                                incomingCall = null;
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e("SecretPrivateChatActivity", "Error fetching recipient info: " + t.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching caller info: " + t.getMessage());
            }
        });
    }

}
