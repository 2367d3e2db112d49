/*
 * Sends chat messages that carry a picked file, encrypting them for secret chats and uploading
 * them plainly otherwise. proceedWithSendingMessage reads the file into memory and works out its
 * name and MIME type. It then asks the server whether the chat is secret and either builds a
 * temporary message for sendMessageToServerForFile or uploads the bytes and passes the returned
 * URL to sendMessageWithFile. The secret path shows the message at once and stores its text,
 * metadata and bytes locally under a temporary id. It then creates the server message, re-keys
 * local data to the server id, encrypts and uploads the file, and swaps the list entry. The
 * messages list and adapter are only touched inside runOnUiThread, while localMessageContent is
 * also changed from network callbacks.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.FileUploadResponse;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    /**
     * Notified of inserts and changes to messages, so its positions must match the indexes of that
     * list.
     */
    private SecretMessageAdapter messageAdapter;
    private ApiService apiService;
    /**
     * The picked attachment; when null, proceedWithSendingMessage skips all file handling and
     * sends with a null file URL.
     */
    private Uri selectedFileUri;
    private int currentUserId;
    private String username;
    /**
     * Used both to ask the server whether the chat is secret and to build the Chat on temporary
     * messages.
     */
    private long chatId;
    private String chatName;
    /**
     * Starts at -1; every encryptMessage and encryptFile call receives whatever value it holds at
     * send time.
     */
    private long partnerId = -1;
    /**
     * Backs the adapter; a temporary entry is later found again by comparing getId() with its
     * temporary id.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Message text kept on the device, keyed by message id; an entry moves from the temporary id
     * to the server id once the server answers.
     */
    private final Map<Long, String> localMessageContent = new HashMap<>();

    /**
     * messageType is only used on the non-secret path and the no-file path; the secret path picks
     * "audio" or "file" from the MIME type instead.
     */
    private void proceedWithSendingMessage(String content, String messageType) {
        if (selectedFileUri != null) {
            String fileName = null;
            String mimeType = null;
            try {
                // The display name comes from the provider's OpenableColumns; if the query yields
                // no row, fileName stays null and a generated name is used later.
                Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column,
                    // which leaves fileName null.
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                    cursor.close();
                }
                // The resolver's type wins; the extension table below is only consulted when the
                // resolver returns null.
                mimeType = getContentResolver().getType(selectedFileUri);
                if (mimeType == null && fileName != null) {
                    // Takes the text after the last dot in lower case, e.g. "Photo.JPG" gives
                    // "jpg" and so image/jpeg. A name with no dot gives lastIndexOf -1 + 1 = 0, so
                    // the whole name is used, e.g. "readme", and falls to octet-stream.
                    String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    switch (ext) {
                        case "jpg":
                        case "jpeg":
                            mimeType = "image/jpeg";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        case "pdf":
                            mimeType = "application/pdf";
                            break;
                        case "mp3":
                            mimeType = "audio/mpeg";
                            break;
                        default:
                            mimeType = "application/octet-stream";
                    }
                } else if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
            } catch (Exception e) {
                // Failures here are only logged; fileName and mimeType may still be null and are
                // filled in by the fallbacks below.
                Log.w("SecretPrivateChatActivity", "Could not get file name or MIME type: " + e.getMessage());
            }

            try {
                // Generated name is "uploaded_file_" plus current millis plus an extension guessed
                // from the MIME type. Any image/ type gets ".jpg", e.g. image/png gives
                // "uploaded_file_<millis>.jpg", audio/ gives ".mp3", PDF gives ".pdf" and the rest
                // ".bin".
                final String finalFileName = fileName != null ? fileName : "uploaded_file_" + System.currentTimeMillis() +
                        (mimeType != null && mimeType.startsWith("image/") ? ".jpg" :
                                mimeType != null && mimeType.equals("application/pdf") ? ".pdf" :
                                        mimeType != null && mimeType.startsWith("audio/") ? ".mp3" : ".bin");
                // Guarantees a non-null type for the later MediaType.parse and startsWith calls.
                final String finalMimeType = mimeType != null ? mimeType : "application/octet-stream";

                // The whole file is read into memory in 8 KB chunks, and the resulting array is
                // captured by every callback below, so file size is bounded by the heap.
                InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                byte[] fileBytes = byteArrayOutputStream.toByteArray();

                // Secrecy is asked of the server on each send rather than cached, and the answer
                // picks the encrypted or the plain upload path.
                apiService.getChatById(chatId).enqueue(new Callback<Chat>() {
                    @Override
                    public void onResponse(Call<Chat> call, Response<Chat> response) {
                        // Only a successful, non-null response with getIsSecret true takes the
                        // encrypted path. Any other response, e.g. an error code, falls to the
                        // plain upload in the else branch.
                        if (response.isSuccessful() && response.body() != null && response.body().getIsSecret()) {
                            Message message = new Message();
                            // The current time in millis serves as the message id and as the key
                            // for all local storage until the server id is known.
                            long tempId = System.currentTimeMillis();
                            message.setId(tempId);
                            message.setChat(new Chat(chatId, chatName));
                            message.setSender(new User(currentUserId, username, null));
                            message.setMessageType(finalMimeType.startsWith("audio/") ? "audio" : "file");
                            message.setContent(content.isEmpty() ? "" : content);
                            message.setDelivered(false);
                            message.setRead(false);
                            message.setTimestamp(generateCurrentTimestamp());
                            message.setTemporary(true);

                            // A caption is encrypted before the file path starts.
                            // sendMessageToServerForFile later sets encryptedContent and nonce
                            // from the metadata encryption, replacing the values set here.
                            if (!content.isEmpty()) {
                                // The future's result is parsed as a JSON string holding
                                // "encryptedContent" and "nonce".
                                encryptMessage(content, partnerId).whenComplete((result, throwable) -> {
                                    if (throwable != null) {
                                        Log.e("SecretPrivateChatActivity", "Text encryption failed: " + throwable.getMessage());
                                        runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Failed to encrypt text", Toast.LENGTH_SHORT).show());
                                        // On failure nothing is sent and no temporary message is
                                        // added to the list.
                                        return;
                                    }
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        message.setEncryptedContent(json.getString("encryptedContent"));
                                        message.setNonce(json.getString("nonce"));
                                        // Stores the caption under the temporary id;
                                        // sendMessageToServerForFile saves it again under the same
                                        // key.
                                        saveLocalMessageContent(tempId, content);
                                        message.setContent(content);
                                        sendMessageToServerForFile(message, fileBytes, finalFileName, finalMimeType, tempId);
                                    } catch (Exception e) {
                                        Log.e("SecretPrivateChatActivity", "Error parsing text encryption result: " + e.getMessage());
                                        runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Failed to encrypt text", Toast.LENGTH_SHORT).show());
                                    }
                                });
                            } else {
                                sendMessageToServerForFile(message, fileBytes, finalFileName, finalMimeType, tempId);
                            }
                        } else {
                            // Plain path: the unencrypted bytes go up as the multipart field
                            // "file" with the resolved name and type.
                            RequestBody fileBody = RequestBody.create(MediaType.parse(finalMimeType), fileBytes);
                            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", finalFileName, fileBody);
                            Call<FileUploadResponse> fileCall = apiService.uploadFile(filePart);
                            fileCall.enqueue(new Callback<FileUploadResponse>() {
                                @Override
                                public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        String fileUrl = response.body().getFileUrl();
                                        // The server's URL and the caller's messageType are handed
                                        // on, so message creation happens only after a successful
                                        // upload.
                                        sendMessageWithFile(content, fileUrl, messageType);
                                    } else {
                                        runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Failed to upload file: " + getErrorBody(response), Toast.LENGTH_SHORT).show());
                                    }
                                }

                                @Override
                                public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                                    Log.e("SecretPrivateChatActivity", "Error uploading file: " + t.getMessage());
                                    runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Error uploading file: " + t.getMessage(), Toast.LENGTH_SHORT).show());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<Chat> call, Throwable t) {
                        // If the chat check itself fails, nothing is uploaded or sent.
                        Log.e("SecretPrivateChatActivity", "Error checking chat: " + t.getMessage());
                        runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show());
                    }
                });
            } catch (Exception e) {
                // Catches I/O errors from opening or reading the file before any network call is
                // made.
                Log.e("SecretPrivateChatActivity", "Error preparing file for upload: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(SecretPrivateChatActivity.this, "Error preparing file: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        } else {
            // No attachment: the message is sent with a null file URL.
            sendMessageWithFile(content, null, messageType);
        }
    }
    /**
     * Expects message.getContent() to be non-null, since it calls isEmpty() on it. Local data is
     * stored before the entry is shown, so its file URL already points at the cached copy.
     */
    private void sendMessageToServerForFile(Message message, byte[] fileBytes, String fileName, String mimeType, long tempId) {
        Log.d("SecretPrivateChatActivity", "Preparing to send file message: tempId=" + tempId + ", fileName=" + fileName + ", mimeType=" + mimeType);

        // Save local text content if present
        if (!message.getContent().isEmpty()) {
            // Keeps the caption under the temporary id so it can be moved to the server id later.
            saveLocalMessageContent(tempId, message.getContent());
            Log.d("SecretPrivateChatActivity", "Saved local text content for tempId=" + tempId + ": " + message.getContent());
        }

        // Save local file metadata and content
        saveLocalFileMetadata(tempId, fileName, mimeType);
        Log.d("SecretPrivateChatActivity", "Saved local file metadata for tempId=" + tempId + ": fileName=" + fileName + ", mimeType=" + mimeType);
        // saveLocalFileContent reads the metadata saved just above to choose its extension and
        // suffix, so the metadata must be stored first.
        saveLocalFileContent(tempId, fileBytes, fileName);
        Log.d("SecretPrivateChatActivity", "Saved local file content for tempId=" + tempId + ", fileName=" + fileName);

        // Set up message object
        message.setId(tempId);
        // Sender, type and temporary flag are set again here, so the method does not depend on the
        // caller having set them.
        message.setSender(new User(currentUserId, username, null));
        message.setMessageType(mimeType.startsWith("audio/") ? "audio" : "file");
        message.setTemporary(true);
        // The display text is the caption when there is one and the file name otherwise.
        message.setContent(!message.getContent().isEmpty() ? message.getContent() : fileName);
        message.setFileUrl("file://" + getLocalFile(tempId, fileName).getAbsolutePath());

        // Add the temporary message to the list immediately
        runOnUiThread(() -> {
            // Appended at the end, which is why the insert position is size() - 1.
            messages.add(message);
            messageAdapter.notifyItemInserted(messages.size() - 1);
            scrollToBottom();
            Log.d("SecretPrivateChatActivity", "Added temporary message: tempId=" + tempId + ", fileUrl=" + message.getFileUrl());
        });

        // Encrypt metadata (file name and MIME type)
        String metadata = "{\"fileName\":" + JSONObject.quote(fileName) + ",\"mimeType\":" + JSONObject.quote(mimeType) + "}";
        // The metadata is built as a small JSON string, e.g.
        // {"fileName":"a.pdf","mimeType":"application/pdf"}, with JSONObject.quote escaping quotes
        // in the name. It is then encrypted like ordinary text.
        encryptMessage(metadata, partnerId).whenComplete((metaResult, metaThrowable) -> {
            // A null result counts as a failure; the temporary entry stays in the list with a
            // status text.
            if (metaThrowable != null || metaResult == null) {
                Log.e("SecretPrivateChatActivity", "Failed to encrypt file metadata: " + (metaThrowable != null ? metaThrowable.getMessage() : "null result"));
                runOnUiThread(() -> {
                    updateTempMessageStatus(tempId, "Failed to encrypt metadata");
                    Toast.makeText(this, "Failed to encrypt file metadata", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            try {
                JSONObject json = new JSONObject(metaResult);
                // The metadata ciphertext and nonce replace any caption values set by the caller
                // before the message is sent.
                message.setEncryptedContent(json.getString("encryptedContent"));
                message.setNonce(json.getString("nonce"));

                // Send the message to server
                sendMessageToServer(message, null, message.getMessageType(), tempId, new Callback<Message>() {
                    @Override
                    public void onResponse(Call<Message> call, Response<Message> response) {
                        // The first request creates the message record, and its id is what later
                        // links the encrypted file upload to it.
                        if (response.isSuccessful() && response.body() != null) {
                            Message serverMessage = response.body();
                            long serverMessageId = serverMessage.getId();
                            Log.d("SecretPrivateChatActivity", "Message sent to server, serverMessageId=" + serverMessageId);

                            // Transfer local text content
                            String localContent = getLocalMessageContent(tempId);
                            // The text is re-keyed to the server id and the temporary key removed,
                            // so later lookups by the server id find it.
                            if (localContent != null) {
                                saveLocalMessageContent(serverMessageId, localContent);
                                localMessageContent.remove(tempId);
                                serverMessage.setContent(localContent);
                                Log.d("SecretPrivateChatActivity", "Transferred local text content from tempId=" + tempId + " to serverMessageId=" + serverMessageId);
                            }

                            // Transfer local file metadata
                            JSONObject fileMetadata = getLocalFileMetadata(tempId);
                            // Copies metadata to the server id; optString falls back to the name
                            // and type in scope if a field is absent. The temporary-id metadata is
                            // left in place.
                            if (fileMetadata != null) {
                                saveLocalFileMetadata(serverMessageId, fileMetadata.optString("fileName", fileName), fileMetadata.optString("mimeType", mimeType));
                                Log.d("SecretPrivateChatActivity", "Transferred local file metadata from tempId=" + tempId + " to serverMessageId=" + serverMessageId);
                            }

                            // The file is rewritten under the server id from the in-memory bytes
                            // rather than copied; the temporary-id file remains in the cache.
                            File tempFile = getLocalFile(tempId, fileName);
                            if (tempFile != null && tempFile.exists()) {
                                saveLocalFileContent(serverMessageId, fileBytes, fileName);
                                Log.d("SecretPrivateChatActivity", "Transferred local file content from tempId=" + tempId + " to serverMessageId=" + serverMessageId);
                            }

                            // Encrypt the file
                            encryptFile(fileBytes, partnerId).whenComplete((fileResult, fileThrowable) -> {
                                // The file is encrypted only after the server message exists,
                                // because the upload form must carry serverMessageId.
                                if (fileThrowable != null || fileResult == null) {
                                    Log.e("SecretPrivateChatActivity", "File encryption failed: " + (fileThrowable != null ? fileThrowable.getMessage() : "null result"));
                                    runOnUiThread(() -> {
                                        updateTempMessageStatus(tempId, "Failed to encrypt file");
                                        Toast.makeText(SecretPrivateChatActivity.this, "Failed to encrypt file", Toast.LENGTH_SHORT).show();
                                    });
                                    return;
                                }
                                try {
                                    // encryptFile yields a JSONObject whose "encryptedFile" is
                                    // Base64; it is decoded back to raw bytes for the multipart
                                    // body.
                                    String encryptedFileBase64 = fileResult.getString("encryptedFile");
                                    String nonce = fileResult.getString("nonce");
                                    byte[] encryptedFileBytes = decodeBase64(encryptedFileBase64);

                                    // The part keeps the original MIME type and file name although
                                    // its body is now ciphertext.
                                    RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), encryptedFileBytes);
                                    MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fileName, fileBody);
                                    RequestBody nonceBody = RequestBody.create(MediaType.parse("text/plain"), nonce);
                                    // The server message id travels as a plain-text part next to
                                    // the nonce, tying the upload to the message created above.
                                    RequestBody messageIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(serverMessageId));
                                    Call<FileUploadResponse> fileCall = apiService.uploadEncryptedFile(filePart, nonceBody, messageIdBody);
                                    fileCall.enqueue(new Callback<FileUploadResponse>() {
                                        @Override
                                        public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                String fileUrl = response.body().getFileUrl();
                                                // The server's copy replaces the temporary one with
                                                // the uploaded URL, the same type, temporary false,
                                                // and the caption or file name as display text.
                                                serverMessage.setFileUrl(fileUrl);
                                                serverMessage.setMessageType(message.getMessageType());
                                                serverMessage.setTemporary(false);
                                                serverMessage.setContent(localContent != null ? localContent : fileName);
                                                runOnUiThread(() -> {
                                                    // A linear scan by temporary id; if no entry
                                                    // matches, nothing is replaced but the form is still
                                                    // reset.
                                                    for (int i = 0; i < messages.size(); i++) {
                                                        if (messages.get(i).getId() == tempId) {
                                                            messages.set(i, serverMessage);
                                                            messageAdapter.notifyItemChanged(i);
                                                            scrollToBottom();
                                                            Log.d("SecretPrivateChatActivity", "Updated message: tempId=" + tempId + " to serverMessageId=" + serverMessageId + ", fileUrl=" + fileUrl);
                                                            break;
                                                        }
                                                    }
                                                    // The form is reset and typing cleared only after
                                                    // the whole chain has succeeded; every failure
                                                    // leaves the input as it was.
                                                    resetForm();
                                                    sendTypingEvent(false);
                                                });
                                            } else {
                                                // Upload failures leave the temporary entry in the
                                                // list and mark it through updateTempMessageStatus.
                                                Log.e("SecretPrivateChatActivity", "Failed to upload encrypted file: code=" + response.code());
                                                runOnUiThread(() -> {
                                                    updateTempMessageStatus(tempId, "Failed to upload file");
                                                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to upload file", Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                                            Log.e("SecretPrivateChatActivity", "Error uploading encrypted file: " + t.getMessage());
                                            runOnUiThread(() -> {
                                                updateTempMessageStatus(tempId, "Failed to upload file");
                                                Toast.makeText(SecretPrivateChatActivity.this, "Error uploading file", Toast.LENGTH_SHORT).show();
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("SecretPrivateChatActivity", "Error processing encrypted file: " + e.getMessage());
                                    runOnUiThread(() -> {
                                        updateTempMessageStatus(tempId, "Failed to process file");
                                        Toast.makeText(SecretPrivateChatActivity.this, "Failed to process file", Toast.LENGTH_SHORT).show();
                                    });
                                }
                            });
                        } else {
                            // When message creation fails, neither file encryption nor upload is
                            // attempted.
                            Log.e("SecretPrivateChatActivity", "Failed to send message: code=" + response.code());
                            runOnUiThread(() -> {
                                updateTempMessageStatus(tempId, "Failed to send message");
                                Toast.makeText(SecretPrivateChatActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<Message> call, Throwable t) {
                        Log.e("SecretPrivateChatActivity", "Error sending message: " + t.getMessage());
                        runOnUiThread(() -> {
                            updateTempMessageStatus(tempId, "Failed to send message");
                            Toast.makeText(SecretPrivateChatActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            } catch (Exception e) {
                Log.e("SecretPrivateChatActivity", "Error parsing metadata encryption result: " + e.getMessage());
                runOnUiThread(() -> {
                    updateTempMessageStatus(tempId, "Failed to process metadata");
                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to process file metadata", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Writes the bytes to "file_<id>_<suffix>.<ext>" in the cache directory. The suffix is the
     * metadata's uniqueSuffix, or the id itself when it is absent, so id 42 without metadata gives
     * "file_42_42.<ext>". The extension comes from getFileExtension on the stored MIME type and
     * the name.
     */
    public void saveLocalFileContent(long messageId, byte[] fileBytes, String fileName) {
        JSONObject metadata = getLocalFileMetadata(messageId);
        String mimeType = metadata != null ? metadata.optString("mimeType", null) : null;
        String uniqueSuffix = metadata != null ? metadata.optString("uniqueSuffix", String.valueOf(messageId)) : String.valueOf(messageId);
        String extension = getFileExtension(mimeType, fileName);
        String fileNameWithSuffix = "file_" + messageId + "_" + uniqueSuffix + "." + extension;
        File file = new File(getCacheDir(), fileNameWithSuffix);
        // FileOutputStream replaces an existing file of the same name, and try-with-resources
        // closes it even when the write fails. Errors are only logged, so callers are not told of
        // a failed save.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(fileBytes);
            Log.d("SecretPrivateChatActivity", "Saved local file for messageId=" + messageId + ", fileName=" + fileNameWithSuffix);
        } catch (IOException e) {
            Log.e("SecretPrivateChatActivity", "Error saving local file for messageId=" + messageId + ": " + e.getMessage());
        }
    }
}
