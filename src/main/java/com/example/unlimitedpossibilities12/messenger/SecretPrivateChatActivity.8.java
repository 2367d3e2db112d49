/*
 * Runs a one-to-one secret chat screen: it keeps the message list shown by SecretMessageAdapter,
 * talks to the server through ApiService, and hands call signalling and chat subscription to
 * CallService. Voice notes go from the microphone into a cache file and then through
 * sendAudioMessage. That method asks the server whether the chat is secret, and then either
 * encrypts the recording with libsodium for partnerId or uploads it as plain bytes. A message
 * shown while sending carries a temporary id taken from the clock, and it is swapped for the
 * server's message once the upload returns. Plain text and file copies are kept on the device
 * under message ids, in memory and in shared preferences, so they can be shown again later.
 */
package com.example.unlimitedpossibilities12.messenger;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.FileUploadResponse;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.goterl.lazysodium.SodiumAndroid;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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

/**
 * Registers itself as the adapter's action listener, so actions on a message row are handled by
 * this activity.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    private ApiService apiService;
    /**
     * Current chat. onNewIntent replaces it when a different id arrives, and onResume sends it to
     * CallService on every resume.
     */
    private long chatId;
    private String chatName;
    private String username;
    private int currentUserId;
    /**
     * Stays -1 until the partner is known. requestPartnerStatus does nothing while it is -1, and
     * the encrypted audio path fetches the public key for whatever value it holds.
     */
    private long partnerId = -1;
    private SecretMessageAdapter messageAdapter;
    /**
     * This is the same list the adapter renders. onNewIntent clears it and passes it back through
     * updateMessages, and the sending code adds and replaces entries in place from the UI thread.
     */
    private List<Message> messages = new ArrayList<>();

    private CallService callService;
    /**
     * True only while bound to CallService. Code that signals through callService checks this flag
     * together with a non-null callService.
     */
    private boolean isBound = false;
    /**
     * Pending call offer. Its room id names the call in the reject signal, and rejectCall clears
     * it.
     */
    private CallRequest incomingCall;

    private MediaRecorder mediaRecorder;
    private File audioFile;
    /**
     * Set only after a successful start, so stopRecording never calls stop on a recorder that did
     * not start.
     */
    private boolean isRecording = false;
    /**
     * One libsodium binding, reused for random nonces and for box encryption.
     */
    private SodiumAndroid sodium = new SodiumAndroid();


    /**
     * In-memory cache in front of the local_message_content preferences. A miss falls through to
     * preferences, and a value found there is put back here.
     */
    private final Map<Long, String> localMessageContent = new HashMap<>();



    /**
     * Returns at once when no call is pending, so a repeated reject does nothing.
     */
    private void rejectCall() {
        if (incomingCall == null) return;

        // Only the bound service can send the reject signal to the room. When unbound, the ringing
        // is stopped locally and no signal goes out, but the pending call is dropped in both
        // cases.
        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("rejectCall", incomingCall.getRoomId());
        } else {
            stopCallSoundLocally();
        }

        incomingCall = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that created
        // the activity.
        setIntent(intent);

        // Обновляем chatId
        long newChatId = intent.getLongExtra("chatId", -1);
        // -1 means the extra is absent, and the same id keeps the current list. For a new id, the
        // old messages are cleared and shown empty before fetchChatData runs, so entries from the
        // two chats are never shown together.
        if (newChatId != -1 && newChatId != chatId) {
            chatId = newChatId;
            messages.clear();
            messageAdapter.updateMessages(messages);
            fetchChatData();
        }

        // Intent handling goes through the service, so it is skipped until the binding exists.
        if (isBound && callService != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so the service gets the current chatId again when the screen
        // returns to the front, including after onNewIntent switched chats.
        Intent serviceIntent = new Intent(this, CallService.class);
        serviceIntent.putExtra("action", "SUBSCRIBE_CHAT");
        serviceIntent.putExtra("chatId", chatId);
        startService(serviceIntent);
        scheduleStatusCheck();
        fetchChatData();
    }

    /**
     * ISO_ZONED_DATE_TIME writes the date, the time, the offset and, for a region zone, its id in
     * brackets, giving a time part like 14:05:30.123+03:00[Europe/Moscow].
     */
    private String generateCurrentTimestamp() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    private void requestPartnerStatus() {
        // A status request needs both a live binding and a known partner. Before either exists the
        // call is skipped and not queued.
        if (isBound && callService != null && partnerId != -1) {
            callService.requestUserStatus(partnerId);
        }
    }

    /**
     * Request code 100 must match the check in onRequestPermissionsResult. If the permission is
     * already held, recording starts at once; otherwise it starts from that callback.
     */
    private void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
        } else {
            startRecording();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty results array means the request was cancelled, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                Toast.makeText(this, "Audio recording permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startRecording() {
        try {
            // The millisecond timestamp in the name gives each recording its own file in the cache
            // directory.
            audioFile = new File(getCacheDir(), "audio_" + System.currentTimeMillis() + ".mp3");
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and output
            // file, then prepare and start. A call out of order throws IllegalStateException,
            // which the catch turns into a toast.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // If anything above throws, this line is skipped, so isRecording stays false and
            // stopRecording ignores the recorder.
            isRecording = true;
            updateInputIcons();
            Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
        } catch (IOException | IllegalStateException e) {
            Log.e("SecretPrivateChatActivity", "Error starting recording: " + e.getMessage());
            Toast.makeText(this, "Failed to start recording", Toast.LENGTH_SHORT).show();
            updateInputIcons();
        }
    }

    private void stopRecording() {
        if (mediaRecorder != null && isRecording) {
            try {
                // stop throws a RuntimeException when no usable data was recorded, for example
                // when it is called right after start. The catch then drops audioFile, so nothing
                // is sent.
                mediaRecorder.stop();
                mediaRecorder.release();
                // The recorder is nulled after release, so a second stopRecording returns through
                // the guard above.
                mediaRecorder = null;
                isRecording = false;
                updateInputIcons();
                Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show();
                // Sending reads the file, so it must come after stop, which finishes writing it.
                sendAudioMessage();
            } catch (Exception e) {
                Log.e("SecretPrivateChatActivity", "Error stopping recording: " + e.getMessage());
                Toast.makeText(this, "Failed to stop recording", Toast.LENGTH_SHORT).show();
                updateInputIcons();
                audioFile = null;
            }
        }
    }

    /**
     * Sends the finished recording. The server's chat record decides the route: a secret chat gets
     * a temporary message and an encrypted send, and any other reply gets a plain upload. Failures
     * in the plain route clear audioFile and refresh the icons. Failures after the temporary
     * message exists mark that message through updateTempMessageStatus.
     */
    private void sendAudioMessage() {
        // Covers both a failed stop, which nulls audioFile, and a file that was never written.
        if (audioFile == null || !audioFile.exists()) {
            Toast.makeText(this, "No audio recorded", Toast.LENGTH_SHORT).show();
            updateInputIcons();
            audioFile = null;
            return;
        }

        try {
            // The file is read once here and the callbacks below capture these bytes, so the same
            // data is saved locally, encrypted and uploaded.
            byte[] audioBytes = Files.readAllBytes(audioFile.toPath());
            final String originalFileName = audioFile.getName(); // Сохраняем исходное имя файла
            final String mimeType = "audio/mpeg";

            // The secret flag comes from the server on each send, not from local state. An
            // unsuccessful reply or an empty body falls to the plain branch.
            apiService.getChatById(chatId).enqueue(new Callback<Chat>() {
                @Override
                public void onResponse(Call<Chat> call, Response<Chat> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getIsSecret()) {
                        // Добавляем временное сообщение, сохраняем метаданные и содержимое
                        long tempId = System.currentTimeMillis();
                        Message tempMessage = new Message();
                        // The clock value serves as the message id until the server assigns one.
                        // The replacement loop after the upload finds the entry by this id.
                        tempMessage.setId(tempId);
                        tempMessage.setChat(new Chat(chatId, chatName));
                        tempMessage.setSender(new User(currentUserId, username, null));
                        tempMessage.setMessageType("audio");
                        // The temporary message has empty content. The plain file name is set only
                        // on the server's message, after sending.
                        tempMessage.setContent("");
                        tempMessage.setDelivered(false);
                        tempMessage.setRead(false);
                        tempMessage.setTimestamp(generateCurrentTimestamp());
                        tempMessage.setTemporary(true);

                        // Сохраняем метаданные (имя файла и mimeType)
                        saveLocalFileMetadata(tempId, originalFileName, mimeType);
                        Log.d("SecretPrivateChatActivity", "Saved local audio metadata for tempId=" + tempId + ": " + originalFileName + ", " + mimeType);

                        // Сохраняем содержимое локального файла
                        saveLocalFileContent(tempId, audioBytes, originalFileName);
                        // Points the temporary message at the local copy, so it can be played
                        // before the encrypted upload finishes.
                        tempMessage.setFileUrl("file://" + getLocalFile(tempId, originalFileName).getAbsolutePath());
                        // The entry is added on the UI thread before any key work, so every later
                        // failure has an entry to mark.
                        runOnUiThread(() -> {
                            messages.add(tempMessage);
                            messageAdapter.notifyItemInserted(messages.size() - 1);
                            scrollToBottom();
                            Log.d("SecretPrivateChatActivity", "Added temporary audio message: tempId=" + tempId);
                        });

                        // Own private key for crypto_box. If it is missing, the send ends here and
                        // the temporary message is marked failed.
                        byte[] privateKey = getPrivateKeyFromKeystore();
                        if (privateKey == null) {
                            Log.e("SecretPrivateChatActivity", "Private key not found for audio encryption");
                            runOnUiThread(() -> {
                                updateTempMessageStatus(tempId, "Failed to encrypt audio");
                                Toast.makeText(SecretPrivateChatActivity.this, "Private key not found", Toast.LENGTH_SHORT).show();
                            });
                            return;
                        }

                        // The receiver's key is fetched asynchronously. An exception or a null key
                        // marks the temporary message, and nothing goes to the server.
                        fetchPublicKeyAsync(partnerId).whenComplete((receiverPublicKeyBase64, throwable) -> {
                            if (throwable != null || receiverPublicKeyBase64 == null) {
                                Log.e("SecretPrivateChatActivity", "Error fetching public key for audio: " +
                                        (throwable != null ? throwable.getMessage() : "null key"));
                                runOnUiThread(() -> {
                                    updateTempMessageStatus(tempId, "Public key not found");
                                    Toast.makeText(SecretPrivateChatActivity.this, "Public key not found", Toast.LENGTH_SHORT).show();
                                });
                                return;
                            }

                            try {
                                byte[] recipientPublicKey = decodeBase64(receiverPublicKeyBase64);
                                // crypto_box public keys are 32 bytes. A null decode or any other
                                // length stops the send here.
                                if (recipientPublicKey == null || recipientPublicKey.length != 32) {
                                    Log.e("SecretPrivateChatActivity", "Invalid public key for audio");
                                    runOnUiThread(() -> {
                                        updateTempMessageStatus(tempId, "Invalid public key");
                                        Toast.makeText(SecretPrivateChatActivity.this, "Invalid public key", Toast.LENGTH_SHORT).show();
                                    });
                                    return;
                                }

                                // Генерируем общий nonce (24 байта)
                                byte[] nonce = new byte[24];
                                // crypto_box nonces are 24 bytes. One random nonce is used for
                                // both the metadata and the file, and it travels in the message
                                // and again in the upload form.
                                sodium.randombytes_buf(nonce, nonce.length);
                                // URL-safe Base64 without padding: the 24-byte nonce becomes
                                // exactly 32 characters, from 8 groups of 3 bytes with 4
                                // characters each.
                                String sharedEncodedNonce = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING).replace("=", "");
                                Log.d("SecretPrivateChatActivity", "Generated shared nonce for audio: " + sharedEncodedNonce);

                                // Шифруем метаданные (имя файла и mimeType)
                                String metadataContent = "{\"fileName\":\"" + originalFileName + "\",\"mimeType\":\"" + mimeType + "\"}";
                                // The JSON is built by concatenation without escaping. The names
                                // from startRecording hold only letters, digits, an underscore and
                                // a dot.
                                byte[] metadataBytes = metadataContent.getBytes(StandardCharsets.UTF_8);
                                // crypto_box_easy output is the input plus a 16-byte
                                // authentication tag, so 60 bytes of JSON become 76 bytes of
                                // ciphertext.
                                byte[] encryptedMetadata = new byte[metadataBytes.length + 16];
                                int encryptResult = sodium.crypto_box_easy(
                                        encryptedMetadata,
                                        metadataBytes,
                                        metadataBytes.length,
                                        nonce,
                                        recipientPublicKey,
                                        privateKey
                                );
                                // libsodium returns 0 on success. Any other value marks the
                                // temporary message and stops before anything is sent.
                                if (encryptResult != 0) {
                                    Log.e("SecretPrivateChatActivity", "Metadata encryption failed, result=" + encryptResult);
                                    runOnUiThread(() -> {
                                        updateTempMessageStatus(tempId, "Failed to encrypt metadata");
                                        Toast.makeText(SecretPrivateChatActivity.this, "Failed to encrypt metadata", Toast.LENGTH_SHORT).show();
                                    });
                                    return;
                                }
                                // For example, 76 ciphertext bytes are 25 full groups plus 1 byte,
                                // which gives 100 + 2 = 102 characters with no padding.
                                String encodedMetadata = Base64.encodeToString(encryptedMetadata, Base64.URL_SAFE | Base64.NO_PADDING).replace("=", "");

                                // Шифруем содержимое файла с тем же nonce
                                byte[] encryptedFileBytes = new byte[audioBytes.length + 16];
                                // The file buffer is sized as the audio length plus 16, the same
                                // rule as the metadata.
                                encryptResult = sodium.crypto_box_easy(
                                        encryptedFileBytes,
                                        audioBytes,
                                        audioBytes.length,
                                        nonce,
                                        recipientPublicKey,
                                        privateKey
                                );
                                if (encryptResult != 0) {
                                    Log.e("SecretPrivateChatActivity", "File encryption failed, result=" + encryptResult);
                                    runOnUiThread(() -> {
                                        updateTempMessageStatus(tempId, "Failed to encrypt file");
                                        Toast.makeText(SecretPrivateChatActivity.this, "Failed to encrypt file", Toast.LENGTH_SHORT).show();
                                    });
                                    return;
                                }

                                // The ciphertext string is built here, but the upload sends
                                // encryptedFileBytes as raw bytes.
                                String encodedEncryptedFile = Base64.encodeToString(encryptedFileBytes, Base64.URL_SAFE | Base64.NO_PADDING).replace("=", "");

                                // Присваиваем зашифрованные метаданные и общий nonce
                                tempMessage.setEncryptedContent(encodedMetadata);
                                // The message body carries only the encrypted metadata and the
                                // nonce. The audio goes separately in the upload that follows.
                                tempMessage.setNonce(sharedEncodedNonce);

                                // Отправляем сообщение на сервер
                                sendMessageToServer(tempMessage, null, "audio", tempId, new Callback<Message>() {
                                    @Override
                                    public void onResponse(Call<Message> call, Response<Message> response) {
                                        // The server id from this reply links the message to the
                                        // file upload below.
                                        if (response.isSuccessful() && response.body() != null) {
                                            Message sentMessage = response.body();
                                            long serverMessageId = sentMessage.getId();
                                            Log.d("SecretPrivateChatActivity", "Audio message sent to server, serverMessageId=" +
                                                    serverMessageId + ", shared nonce=" + sharedEncodedNonce);

                                            // Переносим метаданные и содержимое на новый messageId
                                            JSONObject metadata = getLocalFileMetadata(tempId);
                                            // Metadata and the file copy are saved again under the
                                            // server id, so later lookups by the real id find
                                            // them. The copies under tempId are left in place.
                                            if (metadata != null) {
                                                // optString falls back to the original values if a
                                                // stored field is missing.
                                                String savedFileName = metadata.optString("fileName", originalFileName);
                                                String savedMimeType = metadata.optString("mimeType", mimeType);
                                                saveLocalFileMetadata(serverMessageId, savedFileName, savedMimeType);
                                                Log.d("SecretPrivateChatActivity", "Transferred audio metadata to serverMessageId=" + serverMessageId);
                                            }
                                            saveLocalFileContent(serverMessageId, audioBytes, originalFileName);

                                            // Используем имя файла как содержимое
                                            sentMessage.setContent(originalFileName);

                                            // Отправляем зашифрованный файл
                                            RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), encryptedFileBytes);
                                            // The form field is named file and carries the plain
                                            // file name while its body is ciphertext. The nonce
                                            // and the server message id go as text parts, which
                                            // let the server tie the file to the message.
                                            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", originalFileName, requestFile);
                                            RequestBody nonceBody = RequestBody.create(MediaType.parse("text/plain"), sharedEncodedNonce);
                                            RequestBody messageIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(serverMessageId));
                                            Call<FileUploadResponse> uploadCall = apiService.uploadEncryptedFile(
                                                    filePart,
                                                    nonceBody,
                                                    messageIdBody
                                            );

                                            uploadCall.enqueue(new Callback<FileUploadResponse>() {
                                                @Override
                                                public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                                                    if (response.isSuccessful() && response.body() != null) {
                                                        String fileUrl = response.body().getFileUrl();
                                                        sentMessage.setFileUrl(fileUrl);
                                                        // Clearing the temporary flag happens before the
                                                        // swap, so the entry put into the list is already
                                                        // final.
                                                        sentMessage.setTemporary(false);
                                                        runOnUiThread(() -> {
                                                            // Finds the temporary entry by tempId and swaps in
                                                            // the server message. If the list was cleared
                                                            // meanwhile, for example by onNewIntent switching
                                                            // chats, no entry matches and nothing is replaced.
                                                            for (int i = 0; i < messages.size(); i++) {
                                                                if (messages.get(i).getId() == tempId) {
                                                                    messages.set(i, sentMessage);
                                                                    messageAdapter.notifyItemChanged(i);
                                                                    scrollToBottom();
                                                                    Log.d("SecretPrivateChatActivity", "Updated audio: tempId=" + tempId +
                                                                            " \u2192 serverId=" + serverMessageId + ", fileUrl=" + fileUrl + ", nonce=" + sharedEncodedNonce);
                                                                    break;
                                                                }
                                                            }
                                                            // resetForm runs whether or not a matching entry was
                                                            // found.
                                                            resetForm();
                                                        });
                                                    } else {
                                                        // At this point the message already exists on the
                                                        // server without its file. Only the local temporary
                                                        // entry is marked.
                                                        Log.e("SecretPrivateChatActivity", "Failed upload encrypted audio: code=" + response.code());
                                                        runOnUiThread(() -> {
                                                            updateTempMessageStatus(tempId, "Failed to upload audio");
                                                            Toast.makeText(SecretPrivateChatActivity.this, "Failed to upload audio", Toast.LENGTH_SHORT).show();
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                                                    Log.e("SecretPrivateChatActivity", "Error upload encrypted audio: " + t.getMessage());
                                                    runOnUiThread(() -> {
                                                        updateTempMessageStatus(tempId, "Failed to upload audio");
                                                        Toast.makeText(SecretPrivateChatActivity.this, "Error uploading audio", Toast.LENGTH_SHORT).show();
                                                    });
                                                }
                                            });
                                        } else {
                                            // Nothing reached the server in this case, so only the
                                            // temporary entry shows the failure.
                                            Log.e("SecretPrivateChatActivity", "Failed to send audio message: code=" + response.code());
                                            runOnUiThread(() -> {
                                                updateTempMessageStatus(tempId, "Failed to send message");
                                                Toast.makeText(SecretPrivateChatActivity.this, "Failed to send audio message", Toast.LENGTH_SHORT).show();
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Message> call, Throwable t) {
                                        Log.e("SecretPrivateChatActivity", "Error sending audio message: " + t.getMessage());
                                        runOnUiThread(() -> {
                                            updateTempMessageStatus(tempId, "Failed to send message");
                                            Toast.makeText(SecretPrivateChatActivity.this, "Failed to send audio message", Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                });

                            } catch (Exception e) {
                                // Catches anything thrown while decoding, encrypting or building
                                // the send, and marks the temporary message.
                                Log.e("SecretPrivateChatActivity", "Error in audio encryption: " + e.getMessage());
                                runOnUiThread(() -> {
                                    updateTempMessageStatus(tempId, "Failed to process audio");
                                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to process audio", Toast.LENGTH_SHORT).show();
                                });
                            }
                        });
                    } else {
                        // Если чат не секретный (или ответ неуспешный), отправляем аудио без шифрования
                        Log.w("SecretPrivateChatActivity", "Chat is not secret, using non-encrypted upload");
                        // Plain branch: the recorded bytes go up unencrypted and no temporary
                        // message is shown. The message is created by sendMessageWithFile with
                        // empty text once the server returns the file URL.
                        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), audioBytes);
                        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", originalFileName, requestFile);
                        Call<FileUploadResponse> uploadCall = apiService.uploadFile(filePart);
                        uploadCall.enqueue(new Callback<FileUploadResponse>() {
                            @Override
                            public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    String fileUrl = response.body().getFileUrl();
                                    sendMessageWithFile("", fileUrl, "audio");
                                    // In the shown code, the cache file is deleted only here,
                                    // after a successful plain upload.
                                    if (audioFile != null && audioFile.exists()) {
                                        audioFile.delete();
                                    }
                                    audioFile = null;
                                    updateInputIcons();
                                } else {
                                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to upload audio", Toast.LENGTH_SHORT).show();
                                    // A rejected upload drops the reference to the recording, so a
                                    // new recording is needed to try again.
                                    audioFile = null;
                                    updateInputIcons();
                                }
                            }

                            @Override
                            public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                                Toast.makeText(SecretPrivateChatActivity.this, "Error uploading audio", Toast.LENGTH_SHORT).show();
                                audioFile = null;
                                updateInputIcons();
                            }
                        });
                    }
                }

                // If the lookup fails, neither branch runs and nothing is uploaded. The recording
                // is dropped from audioFile.
                @Override
                public void onFailure(Call<Chat> call, Throwable t) {
                    Log.e("SecretPrivateChatActivity", "Error checking chat for audio: " + t.getMessage());
                    Toast.makeText(SecretPrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show();
                    audioFile = null;
                    updateInputIcons();
                }
            });

        } catch (IOException e) {
            // readAllBytes failed before any network call, so there is no temporary message to
            // mark.
            Log.e("SecretPrivateChatActivity", "Error reading audio file: " + e.getMessage());
            Toast.makeText(this, "Error reading audio file", Toast.LENGTH_SHORT).show();
            audioFile = null;
            updateInputIcons();
        }
    }




    /**
     * Puts the content in the map first, then in preferences under content_ plus the id. apply
     * writes to disk in the background, while the map serves reads at once.
     */
    public void saveLocalMessageContent(long messageId, String content) {
        // Сохраняем в память
        localMessageContent.put(messageId, content);

        // Сохраняем в SharedPreferences
        SharedPreferences prefs = getSharedPreferences("local_message_content", MODE_PRIVATE);
        prefs.edit().putString("content_" + messageId, content).apply();

        Log.d("SecretPrivateChatActivity", "Saved local content for messageId=" + messageId);
    }

    /**
     * Returns null when the id was never saved, either in memory or in preferences.
     */
    public String getLocalMessageContent(long messageId) {
        // Попробуем взять из памяти
        String content = localMessageContent.getOrDefault(messageId, null);

        // Если пусто, попробуем достать из SharedPreferences
        if (content == null) {
            // Same file name and key pattern as saveLocalMessageContent, so values outlast a
            // recreated activity whose map starts empty.
            SharedPreferences prefs = getSharedPreferences("local_message_content", MODE_PRIVATE);
            content = prefs.getString("content_" + messageId, null);
            if (content != null) {
                localMessageContent.put(messageId, content); // кэшируем обратно в память
                Log.d("SecretPrivateChatActivity", "Restored local content from SharedPreferences for messageId=" + messageId);
            }
        }

        Log.d("SecretPrivateChatActivity", "Retrieved local content for messageId=" + messageId + ", found=" + (content != null));
        return content;
    }
}
