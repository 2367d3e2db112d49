/*
 * Drives a one-to-one encrypted chat screen. onCreate wires the views, input gestures and message
 * list, reads the chat id from the launch intent and the user from the "prefs" store, then starts
 * and binds CallService with a SUBSCRIBE_CHAT request for that chat. Starting STOMP, handling the
 * launch intent and initializing keys all wait until the service connection is established.
 * Broadcast receivers bring in new messages, which are decrypted or matched to locally kept
 * plaintext and merged into the shared messages list behind the adapter. They also bring incoming
 * calls, call cancellations and partner status, which update incomingCall, the dialogs and the
 * toolbar indicator.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.goterl.lazysodium.SodiumAndroid;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import com.example.unlimitedpossibilities12.api.PublicKeyRequest;
import com.example.unlimitedpossibilities12.api.PublicKeyResponse;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.example.unlimitedpossibilities12.api.User;
import java.util.concurrent.TimeUnit;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.unlimitedpossibilities12.api.Chat;
import java.io.FileInputStream;
import org.json.JSONException;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import com.example.unlimitedpossibilities12.api.MessageNotification;
import okhttp3.ResponseBody;
import com.example.unlimitedpossibilities12.api.FileUploadResponse;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import androidx.fragment.app.FragmentManager;
import android.Manifest;
import android.content.pm.PackageManager;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Secret private chat screen: encrypted messages, attachments, voice recording,
 * incoming calls, partner status and typing indicator.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    private static final String TAG = "SecretPrivateChatActivity";
    /**
     * Action compared against intent.getAction() in messageReceiver; a broadcast is handled only
     * when both the action and its chatId extra match this screen.
     */
    private static final String ACTION_NEW_MESSAGE = "com.example.unlimitedpossibilities12.NEW_MESSAGE";
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";
    private static final String ACTION_END_CALL = "com.example.unlimitedpossibilities12.END_CALL";
    /**
     * Action checked by userStatusReceiver, whose extras are read through EXTRA_USER_ID and
     * EXTRA_ONLINE with defaults -1 and false.
     */
    private static final String USER_STATUS = "com.example.unlimitedpossibilities12.USER_STATUS";
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_ONLINE = "online";
    private static final String KEYSTORE_ALIAS = "secret_chat_key";
    private static final String PUBLIC_KEY_PREFS = "public_keys";
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 100;
    private static final int FILE_PICKER_REQUEST_CODE = 1;
    private long chatId;
    /**
     * userStatusReceiver acts only on broadcasts whose userId equals this value, so the toolbar
     * indicator depends on it being set.
     */
    private long partnerId = -1;
    private String username;
    private String chatName;
    private TextView chatNameTextView;
    /**
     * Read from prefs with a -1 default; messageReceiver compares it with the sender id to
     * separate the user's own echoed messages from the partner's.
     */
    private int currentUserId;
    private RecyclerView messageList;
    private SecretMessageAdapter messageAdapter;
    private EditText inputMessage;
    private TextView attachedFileTextView;
    /**
     * The adapter keeps its own copy of this list, so additions here reach the RecyclerView
     * through messageAdapter.updateMessages.
     */
    private List<Message> messages = new ArrayList<>();
    private ApiService apiService;
    private MediaPlayer mediaPlayer;
    private Uri selectedFileUri;
    /**
     * The no-argument constructor binds to the looper of the thread that constructs the activity.
     */
    private Handler handler = new Handler();
    private boolean userInteracted = false;
    private CallService callService;
    private CallRequest incomingCall;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver endCallReceiver;
    private BroadcastReceiver userStatusReceiver;
    private boolean isBound = false;
    private boolean isBindRequested = false;
    private long lastStatusCheckTime = 0;
    private static final long STATUS_CHECK_DEBOUNCE_MS = 5000;
    private boolean isMessageJustSent = false;
    private StompClient stompClient;
    private Long editingMessageId;
    private MediaRecorder mediaRecorder;
    private File audioFile;
    private boolean isRecording = false;
    private Disposable partnerKeyDisposable;
    private SodiumAndroid sodium = new SodiumAndroid(); // Use libsodium-android
    /**
     * Keys start as temporary ids for messages sent from this screen; messageReceiver moves each
     * entry to the server id once the matching echo arrives.
     */
    private final Map<Long, String> localMessageContent = new HashMap<>(); // For temporary content storage

    // ─────────────────────────────────────────────────────────────
    // Typing indicator
    // ─────────────────────────────────────────────────────────────
    private TextView tvTyping;
    private String currentTypingName = null;   // last name that was typing

    // Debounce to avoid spamming the server with TYPING events on every character
    private long lastTypingSentTime = 0;
    private final long TYPING_DEBOUNCE_MS = 2400; // send at most once every 2.4 sec

    // Auto-hide "X is typing..." after no typing activity
    private Runnable typingHideRunnable;
    private final long TYPING_VISIBLE_DURATION_MS = 2500; // hide after 2.5 sec idle

    // Receiver for TYPING broadcast
    private BroadcastReceiver typingReceiver;

    /**
     * Bound to the main looper explicitly, so runnables posted here, such as typingHideRunnable,
     * can touch tvTyping safely.
     */
    private final Handler typingHandler = new Handler(Looper.getMainLooper());

    // Binds to CallService; once connected, starts STOMP, handles the launch intent and sets up keys
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for a local bind where CallService returns its LocalBinder.
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            // These three calls run here rather than in onCreate, so callService is already
            // non-null when they start.
            initStompClient();
            handleIntent(getIntent());
            initializeKeys();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, callService is null again, and isBound is the flag to check
            // before using it.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_secret_private_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Set lock icon for secret chat
        ImageView secretIcon = findViewById(R.id.secret_icon);
        if (secretIcon != null) {
            secretIcon.setImageResource(R.drawable.ic_lock);
            secretIcon.setVisibility(View.VISIBLE);
        }

        // Locks the screen to portrait, so the activity is not recreated by rotation while
        // recording or in a call.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        apiService = ApiClient.getApiService();
        chatNameTextView = findViewById(R.id.chat_name_text_view);

        // ── CRITICAL: Initialize all UI views BEFORE using them anywhere ──
        inputMessage = findViewById(R.id.input_message);
        messageList = findViewById(R.id.message_list);
        attachedFileTextView = findViewById(R.id.attached_file_text_view);

        // Initialize typing indicator view
        tvTyping = findViewById(R.id.tv_typing); // Make sure this id exists in activity_secret_private_chat.xml

        // ── Assistant icon in toolbar ────────────────────────────────────────
        // R.id.assistant_icon — must be present in the left part of the toolbar
        // in activity_secret_private_chat.xml
        ImageView assistantIcon = findViewById(R.id.assistant_icon);
        if (assistantIcon != null) {
            assistantIcon.setOnClickListener(v -> {
                AssistantChatDialogFragment dialog = new AssistantChatDialogFragment();
                dialog.show(getSupportFragmentManager(), "AssistantChatDialog");
                Log.d(TAG, "Assistant dialog opened from secret chat (left toolbar icon)");
            });
        } else {
            Log.w(TAG, "assistant_icon not found in layout — check activity_secret_private_chat.xml");
        }

        // Set up RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages pinned to the bottom as the list grows.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new SecretMessageAdapter(this, messages, currentUserId, this, apiService);
        messageList.setAdapter(messageAdapter);

        // Get intent extras and stored user data
        chatId = getIntent().getLongExtra("chatId", -1);
        username = getSharedPreferences("prefs", MODE_PRIVATE).getString("username", "");
        currentUserId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("userId", -1);

        // Finishing and returning here skips the service start, the bind and the receiver setup,
        // so an invalid launch leaves nothing bound.
        if (chatId == -1 || username.isEmpty()) {
            Log.e(TAG, "Invalid parameters: chatId=" + chatId + ", username=" + username);
            Toast.makeText(this, "Invalid chat or user data", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        validateUserAndFetchData();
        subscribeToPartnerPublicKey();

        // A tap on the content root only sets userInteracted.
        findViewById(android.R.id.content).setOnClickListener(v -> userInteracted = true);

        // setup callbacks...
        attachedFileTextView.setOnClickListener(v -> {
            if (selectedFileUri != null) {
                selectedFileUri = null;
                attachedFileTextView.setVisibility(View.GONE);
                updateInputIcons();
                Log.d(TAG, "File detached");
                Toast.makeText(this, "File detached", Toast.LENGTH_SHORT).show();
            }
        });

        // Setup input icons and send button
        inputMessage.setOnKeyListener((v, keyCode, event) -> {
            // Enter without Shift sends and consumes the key; any other key returns false and is
            // left to the EditText.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()) {
                sendMessage();
                return true;
            }
            return false;
        });
        // The attachment icon takes slot 0 (left) and the mic takes slot 2 (right), matching the
        // getCompoundDrawables indices the touch listener reads.
        Drawable micDrawable = ContextCompat.getDrawable(this, R.drawable.ic_mic);
        Drawable attachmentDrawable = ContextCompat.getDrawable(this, R.drawable.ic_attachment);
        if (micDrawable != null) micDrawable.setTint(Color.parseColor("#757575"));
        if (attachmentDrawable != null) attachmentDrawable.setTint(Color.parseColor("#757575"));
        inputMessage.setCompoundDrawablesWithIntrinsicBounds(attachmentDrawable, null, micDrawable, null);

        // Hit-tests the left and right compound drawables by horizontal position, because an
        // EditText gives its compound drawables no click listeners of their own.
        inputMessage.setOnTouchListener((v, event) -> {
            Drawable leftDrawable = inputMessage.getCompoundDrawables()[0];
            Drawable rightDrawable = inputMessage.getCompoundDrawables()[2];
            float leftDrawableWidth = leftDrawable != null ? leftDrawable.getBounds().width() : 0;
            float rightDrawableWidth = rightDrawable != null ? rightDrawable.getBounds().width() : 0;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Right-icon zone example: getRight 1000, icon width 48 and paddingEnd 16 give a
                // threshold of 936, so a press at x ≥ 936 counts as the right icon.
                if (rightDrawable != null && event.getRawX() >= (inputMessage.getRight() - rightDrawableWidth - inputMessage.getPaddingEnd()) && !isRecording) {
                    // On press, with text or a file present, the right icon is swapped for a blue
                    // send icon and the field shrinks to 0.9 scale; ACTION_UP restores the scale
                    // and updateInputIcons chooses the final icon.
                    if (inputMessage.getText().length() > 0 || selectedFileUri != null) {
                        Drawable sendDrawable = ContextCompat.getDrawable(this, R.drawable.ic_send);
                        if (sendDrawable != null) {
                            sendDrawable.setTint(Color.parseColor("#01579B"));
                            inputMessage.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, sendDrawable, null);
                            inputMessage.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        }
                        Log.d(TAG, "Send icon pressed (ACTION_DOWN)");
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                inputMessage.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                updateInputIcons();
                // Left-icon zone example: getLeft 0, icon width 48 and paddingStart 16 give a
                // threshold of 64, so a release at x ≤ 64 opens the file picker.
                if (leftDrawable != null && event.getRawX() <= (inputMessage.getLeft() + leftDrawableWidth + inputMessage.getPaddingStart())) {
                    Log.d(TAG, "Attachment icon clicked");
                    if (!isRecording) {
                        openFilePicker();
                        return true;
                    }
                    // While recording, a tap on the attachment icon is consumed but does nothing.
                    return true;
                } else if (rightDrawable != null && event.getRawX() >= (inputMessage.getRight() - rightDrawableWidth - inputMessage.getPaddingEnd())) {
                    Log.d(TAG, "Right icon clicked, isRecording=" + isRecording + ", selectedFileUri=" + selectedFileUri);
                    // The right icon has three roles: stop an active recording, ask for audio
                    // permission when there is no text and no file, or send.
                    if (isRecording) {
                        stopRecording();
                    } else if (!isRecording && inputMessage.getText().length() == 0 && selectedFileUri == null) {
                        requestAudioPermission();
                    } else if (!isRecording && (inputMessage.getText().length() > 0 || selectedFileUri != null)) {
                        sendMessage();
                    }
                    return true;
                }
            }
            // Other touches return false, so the EditText still handles cursor placement and
            // focus.
            return false;
        });

        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Text changed, length=" + s.length() + ", isRecording=" + isRecording + ", selectedFileUri=" + selectedFileUri);
                // Called on every edit, so the right icon tracks whether the field is empty.
                updateInputIcons();

                // Send typing event only when user has non-empty text
                String text = s != null ? s.toString().trim() : "";
                long now = System.currentTimeMillis();

                // Example with the 2400 ms debounce: edits at 0, 1000 and 2500 ms send events at 0
                // and 2500 only, since 1000 − 0 is below the window.
                if (!text.isEmpty() && now - lastTypingSentTime >= TYPING_DEBOUNCE_MS) {
                    sendTypingEvent(true);
                    lastTypingSentTime = now;
                }
            }
        });

        updateInputIcons();

        // The same intent is used to start and to bind; a started service keeps running after this
        // activity unbinds, and BIND_AUTO_CREATE creates it if needed.
        Intent serviceIntent = new Intent(this, CallService.class);
        serviceIntent.putExtra("action", "SUBSCRIBE_CHAT");
        serviceIntent.putExtra("chatId", chatId);
        startService(serviceIntent);
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // ─── Receivers setup ───────────────────────────────────────
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                // A dialog is shown only while the activity is alive, because showing a fragment
                // on a finishing or destroyed activity would fail.
                if (callRequest != null && !isFinishing() && !isDestroyed()) {
                    showIncomingCallDialog(callRequest);
                } else {
                    Log.w(TAG, "Received call broadcast but activity is not in a valid state");
                }
            }
        };

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_NEW_MESSAGE.equals(intent.getAction())) {
                    long receivedChatId = intent.getLongExtra("chatId", -1);
                    if (receivedChatId == chatId) {
                        String messageJson = intent.getStringExtra("messageJson");
                        try {
                            JSONObject msgJson = new JSONObject(messageJson);
                            Message newMessage = parseMessageFromJson(msgJson);
                            Log.d(TAG, "Parsed message from WebSocket: id=" + newMessage.getId() + ", contentType=" + newMessage.getContentType());
                            Log.d(TAG, "Received message via WebSocket: id=" + newMessage.getId() + ", senderId=" + newMessage.getSender().getId() + ", publicKeyId=" + newMessage.getPublicKeyId());

                            // The server echo of the user's own message carries only ciphertext,
                            // so its plaintext has to come from local storage.
                            if (newMessage.getSender().getId() == currentUserId) {
                                // Own message: move the locally kept plaintext from the temporary id to the server id
                                String localContent = null;
                                // Finds the temporary entry whose message in the list has exactly
                                // the same encrypted content, re-saves that text under the server
                                // id and drops the temporary key; the outer loop stops at the
                                // first match.
                                for (Map.Entry<Long, String> entry : localMessageContent.entrySet()) {
                                    long tempId = entry.getKey();
                                    for (Message msg : messages) {
                                        if (msg.getId() == tempId && msg.getEncryptedContent() != null && msg.getEncryptedContent().equals(newMessage.getEncryptedContent())) {
                                            localContent = entry.getValue();
                                            saveLocalMessageContent(newMessage.getId(), localContent);
                                            localMessageContent.remove(tempId);
                                            Log.d(TAG, "Transferred local content from tempId=" + tempId + " to serverId=" + newMessage.getId());
                                            break;
                                        }
                                    }
                                    if (localContent != null) break;
                                }
                                // Fallback for an id whose content was already saved under its
                                // server id, for example by an earlier echo.
                                if (localContent == null) {
                                    localContent = getLocalMessageContent(newMessage.getId());
                                }
                                // Without local content, the message keeps whatever content
                                // parseMessageFromJson produced.
                                if (localContent != null) {
                                    newMessage.setContent(localContent);
                                    Log.d(TAG, "Restored local content for received own message id=" + newMessage.getId());
                                } else {
                                    Log.w(TAG, "No local content found for received own message id=" + newMessage.getId());
                                }
                            } else {
                                // Only text messages that carry ciphertext are decrypted; other
                                // message types pass through unchanged.
                                if ("text".equals(newMessage.getMessageType()) && newMessage.getEncryptedContent() != null) {
                                    // The sender id and publicKeyId are passed along, so
                                    // decryptMessage can select the key the message was encrypted
                                    // with.
                                    String decryptedContent = decryptMessage(newMessage.getEncryptedContent(), newMessage.getNonce(), newMessage.getSender().getId(), newMessage.getPublicKeyId());
                                    if (decryptedContent != null) {
                                        newMessage.setContent(decryptedContent);
                                        // Saving the plaintext under the server id lets it be
                                        // restored later without decrypting again.
                                        saveLocalMessageContent(newMessage.getId(), decryptedContent);
                                        Log.d(TAG, "Saved decrypted content for message id=" + newMessage.getId());
                                    } else {
                                        // A placeholder replaces the content, so the message still
                                        // appears in the list.
                                        newMessage.setContent("Unable to decrypt message");
                                        Log.w(TAG, "Failed to decrypt message id=" + newMessage.getId());
                                    }
                                    // The fetch is asynchronous and starts after the decryption
                                    // attempt; its result only fills the key cache through
                                    // cachePublicKey.
                                    fetchPublicKey(newMessage.getSender().getId(), new Callback<String>() {
                                        @Override
                                        public void onResponse(Call<String> call, Response<String> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                cachePublicKey(newMessage.getSender().getId(), response.body());
                                                Log.d(TAG, "Cached public key for senderId=" + newMessage.getSender().getId() + ", key=" + response.body());
                                            } else {
                                                Log.e(TAG, "Failed to fetch public key for senderId=" + newMessage.getSender().getId() + ": code=" + response.code());
                                            }
                                        }
                                        @Override
                                        public void onFailure(Call<String> call, Throwable t) {
                                            Log.e(TAG, "Error fetching public key for senderId=" + newMessage.getSender().getId() + ": " + t.getMessage());
                                        }
                                    });
                                }
                            }

                            // Every parsed message, own or partner's, goes through updateMessages;
                            // any exception along the way, such as bad JSON or a missing sender,
                            // drops the message after logging it. The partner was already notified
                            // by the sender's checkMessageStatus.
                            updateMessages(newMessage);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing received message: " + e.getMessage(), e);
                        }
                    }
                }
            }
        };

        // END-CALL receiver
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ignores cancellations when no call is pending or when the room id differs from
                // the pending call's room.
                String roomId = intent.getStringExtra("roomId");
                if (roomId == null || incomingCall == null || !roomId.equals(incomingCall.getRoomId())) return;

                // dismissAllowingStateLoss lets the dialog close even if the activity has already
                // saved its state.
                IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) getSupportFragmentManager().findFragmentByTag("IncomingCallDialog");
                if (dialog != null && dialog.isAdded()) {
                    dialog.dismissAllowingStateLoss();
                }

                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(SecretPrivateChatActivity.this, "The caller cancelled the call.", Toast.LENGTH_LONG).show();
                }
                // Clearing the pending call makes repeated cancellations for the same room return
                // early.
                incomingCall = null;
            }
        };

        // USER STATUS receiver
        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (USER_STATUS.equals(intent.getAction())) {
                    long userId = intent.getLongExtra(EXTRA_USER_ID, -1);
                    boolean online = intent.getBooleanExtra(EXTRA_ONLINE, false);
                    Log.d(TAG, "Received USER_STATUS broadcast: userId=" + userId + ", online=" + online);
                    // Only the partner's status reaches the adapter and the toolbar indicator;
                    // broadcasts for other users are logged and ignored.
                    if (userId == partnerId) {
                        messageAdapter.updateUserStatus(userId, online);
                        updatePartnerStatusIndicator();
                        Log.d(TAG, "Updated toolbar status indicator for partnerId=" + partnerId + " → online=" + online);
                    }
                }
            }
        };
    }

    /*
     * Sets up and uses per-user key material for end-to-end encrypted chat messages with libsodium's
     * crypto_box. initializeKeys either generates a new key pair or reloads the stored public key,
     * then caches it and uploads it over REST and, after a successful upload, over STOMP. The private
     * key is sealed with crypto_secretbox under a random key, and the ciphertext, nonce and that key
     * are written to default SharedPreferences; getPrivateKeyFromKeystore reverses this.
     * encryptMessage combines the local private key with a recipient public key, which is fetched with
     * retries and falls back to a preferences cache. It yields a JSON string of unpadded Base64
     * ciphertext and nonce. All keys depend on currentUserId, which must be set before these methods
     * run.
     */

    /**
     * Ensures a key pair exists for currentUserId and republishes the public key on every call.
     * Any exception is logged and shown as a long toast instead of propagating.
     */
    private void initializeKeys() {
        try {
            String alias = "secret_chat_key_" + currentUserId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String publicKeyAlias = "public_key_" + currentUserId;

            if (!prefs.contains("encrypted_private_key_" + alias)) {
                // Generate key pair using lazysodium
                byte[] privateKey = new byte[32];
                byte[] publicKey = new byte[32];
                // Both buffers are 32 bytes, the crypto_box public and secret key sizes, and
                // crypto_box_keypair fills them in place.
                sodium.crypto_box_keypair(publicKey, privateKey);

                // Encrypt the private key and store it
                savePrivateKeyToKeystore(privateKey, alias);

                // Save public key to SharedPreferences
                String publicKeyBase64 = android.util.Base64.encodeToString(publicKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                // The public key is URL_SAFE Base64 with '=' padding stripped: 32 bytes encode to
                // 44 characters with one '=', so the stored string has 43. It goes both to default
                // preferences and to the "public_keys" cache used by fetch fallbacks.
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();
                cachePublicKey(currentUserId, publicKeyBase64);
                Log.d("SecretPrivateChatActivity", "Generated new key pair for userId: " + currentUserId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());

                // The upload happens after local storage, so a failed upload still leaves a usable
                // key pair; its outcome is only logged.
                sendPublicKeyToServer(publicKeyBase64);
            } else {
                // Retrieve public key from SharedPreferences
                String publicKeyBase64 = prefs.getString(publicKeyAlias, null);
                // This branch means the alias exists but no public key string was saved; throwing
                // sends control to the catch below, which reports the failure without uploading
                // anything.
                if (publicKeyBase64 == null) {
                    Log.e("SecretPrivateChatActivity", "Public key not found in SharedPreferences for userId: " + currentUserId);
                    throw new IllegalStateException("Public key missing for existing private key");
                }
                // Stripping padding caches and sends older strings saved with '=' in the same
                // 43-character form as freshly generated ones.
                publicKeyBase64 = publicKeyBase64.replace("=", ""); // Ensure no padding
                cachePublicKey(currentUserId, publicKeyBase64);
                Log.d("SecretPrivateChatActivity", "Retrieved public key for userId: " + currentUserId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());

                // Resend public key
                sendPublicKeyToServer(publicKeyBase64);
            }
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error initializing keys: " + e.getMessage());
            Toast.makeText(this, "Failed to initialize encryption keys", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seals the raw private key with crypto_secretbox under a fresh random 32-byte key and 24-byte
     * nonce. Failures are logged and toasted on the UI thread but not rethrown, so initializeKeys
     * still continues and uploads the public key.
     */
    private void savePrivateKeyToKeystore(byte[] privateKey, String alias) {
        try {
            // Generate a secret key for encrypting the private key
            byte[] secretBoxKey = new byte[32]; // secretbox key size
            sodium.randombytes_buf(secretBoxKey, secretBoxKey.length);

            // Generate a nonce
            byte[] nonce = new byte[24];
            sodium.randombytes_buf(nonce, nonce.length);

            // Encrypt the private key
            byte[] encryptedPrivateKey = new byte[privateKey.length + 16];
            // Secretbox output is the input plus a 16-byte authenticator, so a 32-byte private key
            // becomes 48 bytes, which encode to 64 Base64 characters with no padding.
            int result = sodium.crypto_secretbox_easy(
                    encryptedPrivateKey,
                    privateKey,
                    privateKey.length,
                    nonce,
                    secretBoxKey
            );

            if (result != 0) {
                throw new RuntimeException("Failed to encrypt private key");
            }

            // Save the encrypted private key, nonce and secretbox key to SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String encryptedKeyBase64 = android.util.Base64.encodeToString(encryptedPrivateKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
            String nonceBase64 = android.util.Base64.encodeToString(nonce, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
            String secretBoxKeyBase64 = android.util.Base64.encodeToString(secretBoxKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");

            // The three values share one editor and one apply(), under names prefixed with the
            // alias; getPrivateKeyFromKeystore reads the same three names back.
            prefs.edit()
                    .putString("encrypted_private_key_" + alias, encryptedKeyBase64)
                    .putString("nonce_" + alias, nonceBase64)
                    .putString("secretbox_key_" + alias, secretBoxKeyBase64)
                    .apply();

            Log.d("SecretPrivateChatActivity", "Private key encrypted and saved to SharedPreferences for alias: " + alias);
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error saving private key: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to save private key", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Rebuilds the alias from currentUserId, decodes the three stored strings and opens the
     * secretbox. Returns null rather than throwing when a value is missing, decoding fails or
     * authentication fails.
     */
    private byte[] getPrivateKeyFromKeystore() {
        try {
            // Retrieve the encrypted private key, nonce, and secretbox key from SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String alias = "secret_chat_key_" + currentUserId;
            String encryptedKeyBase64 = prefs.getString("encrypted_private_key_" + alias, null);
            String nonceBase64 = prefs.getString("nonce_" + alias, null);
            String secretBoxKeyBase64 = prefs.getString("secretbox_key_" + alias, null);

            // Any one missing value makes decryption impossible, so a partial set is treated like
            // no key at all.
            if (encryptedKeyBase64 == null || nonceBase64 == null || secretBoxKeyBase64 == null) {
                Log.e("SecretPrivateChatActivity", "Encrypted private key, nonce or secretbox key not found for alias: " + alias);
                return null;
            }

            // Decode Base64
            byte[] encryptedPrivateKey = decodeBase64(encryptedKeyBase64);
            byte[] nonce = decodeBase64(nonceBase64);
            byte[] secretBoxKey = decodeBase64(secretBoxKeyBase64);

            // Decrypt the private key
            byte[] decryptedPrivateKey = new byte[encryptedPrivateKey.length - 16];
            // Plaintext length is ciphertext length minus the 16-byte tag: 48 stored bytes give
            // the 32-byte private key back. A stored value shorter than 16 bytes makes the array
            // size negative, and the catch turns that into null.
            int result = sodium.crypto_secretbox_open_easy(
                    decryptedPrivateKey,
                    encryptedPrivateKey,
                    encryptedPrivateKey.length,
                    nonce,
                    secretBoxKey
            );

            // A nonzero result means the tag did not verify against the stored key and nonce.
            if (result != 0) {
                Log.e("SecretPrivateChatActivity", "Failed to decrypt private key for alias: " + alias);
                return null;
            }

            Log.d("SecretPrivateChatActivity", "Private key retrieved and decrypted for alias: " + alias);
            return decryptedPrivateKey;
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error retrieving private key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the URL_SAFE alphabet written by this class first and falls back to the standard
     * alphabet, for example for strings using '+' and '/'. If the fallback also fails, its
     * IllegalArgumentException reaches the caller.
     */
    private byte[] decodeBase64(String base64Str) {
        try {
            return android.util.Base64.decode(base64Str, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.w("SecretPrivateChatActivity", "Failed to decode Base64 as URL_SAFE, trying DEFAULT: " + e.getMessage());
            return android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT);
        }
    }

    /**
     * Uploads over REST first and, only on a 2xx status, announces the same key on this user's
     * STOMP destination. Both steps are asynchronous and only logged, so callers never learn
     * whether publication succeeded.
     */
    private void sendPublicKeyToServer(String publicKey) {
        PublicKeyRequest request = new PublicKeyRequest((long) currentUserId, publicKey); // Convert int to long
        apiService.uploadPublicKey(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d("SecretPrivateChatActivity", "Public key uploaded successfully for userId: " + currentUserId);
                    // Отправляем через WebSocket
                    if (stompClient != null && stompClient.isConnected()) {
                        try {
                            JSONObject json = new JSONObject();
                            // The payload is {"userId": id, "publicKey": key}; with id 7 it goes
                            // to "/app/publicKey/7".
                            json.put("userId", currentUserId);
                            json.put("publicKey", publicKey);
                            String destination = "/app/publicKey/" + currentUserId;
                            // The send Completable is subscribed on the io scheduler and its
                            // result observed on the main thread, where only log lines are
                            // written.
                            stompClient.send(destination, json.toString())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            () -> Log.d("SecretPrivateChatActivity", "Public key sent via WebSocket for userId: " + currentUserId),
                                            throwable -> Log.e("SecretPrivateChatActivity", "Error sending public key via WebSocket: " + throwable.getMessage())
                                    );
                        } catch (Exception e) {
                            Log.e("SecretPrivateChatActivity", "Error preparing public key JSON for WebSocket: " + e.getMessage());
                        }
                    } else {
                        Log.w("SecretPrivateChatActivity", "StompClient not connected, skipping WebSocket public key update");
                    }
                } else {
                    try {
                        // Reading the error body can throw IOException, which the inner catch
                        // handles.
                        Log.e("SecretPrivateChatActivity", "Failed to upload public key: code=" + response.code() + ", error=" + response.errorBody().string());
                    } catch (IOException e) {
                        Log.e("SecretPrivateChatActivity", "Error reading error body: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error uploading public key: " + t.getMessage());
            }
        });
    }

    /**
     * Reads the fallback cache in the separate "public_keys" preferences file, not the default
     * preferences, and returns null when the user id was never cached.
     */
    private String getCachedPublicKey(long userId) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        return prefs.getString("public_key_" + userId, null);
    }

    /**
     * Overwrites any earlier entry; it is written both for the user's own key at startup and for
     * each successfully fetched key.
     */
    private void cachePublicKey(long userId, String publicKey) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        prefs.edit().putString("public_key_" + userId, publicKey).apply();
    }

    /**
     * Entry point for key lookup with a budget of three retries, so up to four requests in total.
     */
    private void fetchPublicKey(long userId, retrofit2.Callback<String> callback) {
        fetchPublicKeyWithRetry(userId, callback, 3); // 3 повтора
    }

    /**
     * Delivers results through the given Callback with a null Call, so callers must read only the
     * Response or Throwable. Successful fetches refresh the cache, and final failures fall back to
     * the cached key before an error is reported.
     */
    private void fetchPublicKeyWithRetry(long userId, retrofit2.Callback<String> callback, int retries) {
        Log.d("SecretPrivateChatActivity", "Fetching public key for userId: " + userId + ", retries left: " + retries);
        apiService.getPublicKey(userId).enqueue(new retrofit2.Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(retrofit2.Call<PublicKeyResponse> call, retrofit2.Response<PublicKeyResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String publicKey = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for userId: " + userId + ": " + publicKey);
                    cachePublicKey(userId, publicKey);
                    callback.onResponse(null, retrofit2.Response.success(publicKey));
                } else if (retries > 0 && response.code() == 404) {
                    Log.w("SecretPrivateChatActivity", "Failed to fetch public key for userId: " + userId + ", code=" + response.code() + ", retrying...");
                    // The retry is posted to handler, so the next request is issued from that
                    // handler's looper with the budget reduced by one.
                    handler.postDelayed(() -> fetchPublicKeyWithRetry(userId, callback, retries - 1), 2000);
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to fetch public key for userId: " + userId + ", code=" + response.code());
                    String cachedKey = getCachedPublicKey(userId);
                    if (cachedKey != null) {
                        Log.d("SecretPrivateChatActivity", "Using cached public key for userId: " + userId + ": " + cachedKey);
                        callback.onResponse(null, retrofit2.Response.success(cachedKey));
                    } else {
                        Log.e("SecretPrivateChatActivity", "No cached public key available for userId: " + userId);
                        // With no cached key, the HTTP status and error body are passed on as an
                        // error Response, not through onFailure.
                        callback.onResponse(null, retrofit2.Response.error(response.code(), response.errorBody()));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<PublicKeyResponse> call, Throwable t) {
                // Network or conversion failures are retried whatever their cause, with the same
                // 2000 ms delay and retry budget as 404 answers.
                if (retries > 0) {
                    Log.w("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage() + ", retrying...");
                    handler.postDelayed(() -> fetchPublicKeyWithRetry(userId, callback, retries - 1), 2000);
                } else {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage());
                    String cachedKey = getCachedPublicKey(userId);
                    if (cachedKey != null) {
                        Log.d("SecretPrivateChatActivity", "Using cached public key for userId: " + userId + ": " + cachedKey);
                        callback.onResponse(null, retrofit2.Response.success(cachedKey));
                    } else {
                        Log.e("SecretPrivateChatActivity", "No cached public key available for userId: " + userId);
                        // Only this path reaches callback.onFailure, and it carries the last
                        // Throwable.
                        callback.onFailure(null, t);
                    }
                }
            }
        });
    }

    /**
     * Returns a future that completes with a JSON string holding "encryptedContent" and "nonce",
     * or completes exceptionally when a key is missing or invalid or encryption fails. Null or
     * empty content completes normally with null, so callers must check for null before sending.
     */
    private CompletableFuture<String> encryptMessage(String content, long recipientId) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            if (content == null || content.isEmpty()) {
                Log.w("SecretPrivateChatActivity", "Attempting to encrypt empty message");
                future.complete(null);
                return future;
            }
            Log.d("SecretPrivateChatActivity", "Encrypting message: length=" + content.length() + ", recipientId=" + recipientId);

            // Получение приватного ключа
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                Log.e("SecretPrivateChatActivity", "Private key not found for alias: secret_chat_key_" + currentUserId);
                future.completeExceptionally(new Exception("Private key not found"));
                return future;
            }
            Log.d("SecretPrivateChatActivity", "Private key: length=" + privateKey.length);

            // Получение публичного ключа
            fetchPublicKeyAsync(recipientId).whenComplete((publicKeyStr, throwable) -> {
                if (throwable != null) {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + recipientId + ", error=" + throwable.getMessage());
                    future.completeExceptionally(throwable);
                    return;
                }

                // A null key without an exception is also treated as a failure.
                if (publicKeyStr == null) {
                    Log.e("SecretPrivateChatActivity", "Public key is null for userId: " + recipientId);
                    future.completeExceptionally(new Exception("Failed to fetch recipient public key"));
                    return;
                }

                try {
                    Log.d("SecretPrivateChatActivity", "Fetched public key for recipientId=" + recipientId + ", publicKeyBase64=" + publicKeyStr);
                    byte[] publicKey = decodeBase64(publicKeyStr);
                    String publicKeyHex = bytesToHex(publicKey);
                    Log.d("SecretPrivateChatActivity", "Public key bytes: length=" + publicKey.length + ", hex=" + publicKeyHex);

                    if (!isValidBase64(publicKeyStr)) throw new Exception("Invalid public key base64: " + publicKeyStr);
                    // crypto_box needs 32-byte public and secret keys; a 43-character unpadded
                    // string decodes to exactly 32 bytes, and any other length is rejected before
                    // encryption.
                    if (publicKey.length != 32) {
                        throw new Exception("Invalid public key length: " + publicKey.length + ", expected=32");
                    }
                    if (privateKey.length != 32) {
                        throw new Exception("Invalid private key length: " + privateKey.length + ", expected=" + 32);
                    }

                    // Генерация nonce
                    byte[] nonce = new byte[24];
                    // Each message gets a fresh random 24-byte nonce, sent with the ciphertext
                    // because the recipient needs it to open the box. The 24 bytes encode to 32
                    // Base64 characters, so stripping '=' leaves the nonce unchanged.
                    sodium.randombytes_buf(nonce, nonce.length);
                    String nonceBase64 = android.util.Base64.encodeToString(nonce, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                    String nonceHex = bytesToHex(nonce);
                    Log.d("SecretPrivateChatActivity", "Nonce: length=" + nonce.length + ", base64=" + nonceBase64 + ", hex=" + nonceHex);

                    // Шифрование
                    byte[] messageBytes = content.getBytes(StandardCharsets.UTF_8);
                    Log.d("SecretPrivateChatActivity", "Message bytes: length=" + messageBytes.length);
                    // crypto_box_easy adds a 16-byte authenticator: the 2-byte UTF-8 message "hi"
                    // yields 18 bytes, encoded as 24 characters.
                    byte[] encryptedContent = new byte[messageBytes.length + 16];
                    // Takes the recipient's public key and this user's private key, so the
                    // recipient opens the box with their private key and this user's public key.
                    int result = sodium.crypto_box_easy(encryptedContent, messageBytes, messageBytes.length, nonce, publicKey, privateKey);

                    if (result != 0) throw new Exception("Encryption failed, result=" + result);

                    String encryptedContentBase64 = android.util.Base64.encodeToString(encryptedContent, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                    String encryptedContentHex = bytesToHex(encryptedContent);
                    Log.d("SecretPrivateChatActivity", "Encrypted output: encryptedContentBase64=" + encryptedContentBase64 + ", encryptedContentHex=" + encryptedContentHex + ", nonceBase64=" + nonceBase64 + ", nonceHex=" + nonceHex + ", encryptedBytesLength=" + encryptedContent.length);

                    if (!isValidBase64(encryptedContentBase64) || !isValidBase64(nonceBase64)) {
                        throw new Exception("Invalid base64 output: encryptedContentBase64=" + encryptedContentBase64 + ", nonceBase64=" + nonceBase64);
                    }

                    JSONObject result_json = new JSONObject();
                    result_json.put("encryptedContent", encryptedContentBase64);
                    result_json.put("nonce", nonceBase64);
                    Log.d("SecretPrivateChatActivity", "Encryption successful: resultJson=" + result_json.toString());

                    future.complete(result_json.toString());
                } catch (Exception e) {
                    Log.e("SecretPrivateChatActivity", "Error encrypting message: " + e.getMessage(), e);
                    future.completeExceptionally(e);
                }
            });
        } catch (Exception e) {
            // Catches failures raised before the asynchronous fetch starts; errors inside the
            // callback are handled by its own catch.
            Log.e("SecretPrivateChatActivity", "Error starting encryption: " + e.getMessage());
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Formats each byte as two lowercase hex digits, negative bytes included: {0x0a, (byte)0xff}
     * gives "0aff". It feeds only debug log lines.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Returns true if either the URL_SAFE or the standard alphabet decodes the string, matching
     * the two attempts in decodeBase64, but discards the bytes.
     */
    private boolean isValidBase64(String str) {
        try {
            android.util.Base64.decode(str, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            return true;
        } catch (IllegalArgumentException e) {
            try {
                android.util.Base64.decode(str, android.util.Base64.DEFAULT);
                return true;
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
    }

    public String decryptMessage(String encryptedContent, String nonce, long senderId, Long publicKeyId) {
        try {
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                throw new Exception("Private key not found");
            }

            String senderPublicKey = getCachedPublicKey(senderId);
            if (senderPublicKey == null && publicKeyId != null) {
                Log.w("SecretPrivateChatActivity", "Public key not found in cache for senderId=" + senderId + ", attempting to fetch by publicKeyId=" + publicKeyId);
                senderPublicKey = getCachedPublicKeyById(publicKeyId);
                if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                    try {
                        senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    } catch (Exception ex) {
                        senderPublicKey = null;
                    }
                    if (senderPublicKey == null) {
                        Log.e("SecretPrivateChatActivity", "Failed to fetch public key for publicKeyId=" + publicKeyId);
                        future = fetchPublicKeyAsync(senderId, true);
                        senderPublicKey = future.get(5, TimeUnit.SECONDS);
                        if (senderPublicKey == null) {
                            throw new Exception("Failed to fetch public key for senderId=" + senderId);
                        }
                    }
                    cachePublicKey(senderId, senderPublicKey);
                    cachePublicKeyById(publicKeyId, senderPublicKey);
                    Log.d("SecretPrivateChatActivity", "Fetched and cached public key for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + senderPublicKey);
                } else {
                    cachePublicKey(senderId, senderPublicKey);
                    Log.d("SecretPrivateChatActivity", "Using cached public key for publicKeyId=" + publicKeyId + ": " + senderPublicKey);
                }
            } else if (senderPublicKey == null) {
                Log.w("SecretPrivateChatActivity", "Public key not found in cache for senderId=" + senderId + ", attempting to fetch");
                CompletableFuture<String> future = fetchPublicKeyAsync(senderId, true);
                senderPublicKey = future.get(5, TimeUnit.SECONDS);
                if (senderPublicKey == null) {
                    throw new Exception("Failed to fetch public key for senderId=" + senderId);
                }
                cachePublicKey(senderId, senderPublicKey);
                Log.d("SecretPrivateChatActivity", "Fetched and cached public key for senderId=" + senderId + ": " + senderPublicKey);
            }

            byte[] publicKeyBytes = decodeBase64(senderPublicKey);
            if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                throw new Exception("Invalid public key: length=" + (publicKeyBytes != null ? publicKeyBytes.length : 0) + ", expected=32");
            }
            if (privateKey.length != 32) {
                throw new Exception("Invalid private key: length=" + privateKey.length + ", expected=32");
            }
            byte[] ciphertext = decodeBase64(encryptedContent);
            if (ciphertext == null || ciphertext.length < 16) {
                throw new Exception("Invalid ciphertext: " + (ciphertext == null ? "null" : "length=" + ciphertext.length));
            }
            byte[] nonceBytes = decodeBase64(nonce);
            if (nonceBytes == null || nonceBytes.length != 24) {
                throw new Exception("Invalid nonce: length=" + (nonceBytes != null ? nonceBytes.length : 0) + ", expected=24");
            }
            byte[] message = new byte[ciphertext.length - 16];
            int result = sodium.crypto_box_open_easy(message, ciphertext, ciphertext.length, nonceBytes, publicKeyBytes, privateKey);
            if (result != 0) {
                throw new Exception("Decryption failed, result=" + result);
            }
            return new String(message, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error decrypting message for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + e.getMessage());
            return null;
        }
    }

    private CompletableFuture<JSONObject> encryptFile(byte[] fileBytes, long recipientId) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        Log.d("SecretPrivateChatActivity", "Starting file encryption for recipientId=" + recipientId + ", fileSize=" + (fileBytes != null ? fileBytes.length : "null"));

        try {
            if (fileBytes == null || fileBytes.length == 0) {
                Log.e("SecretPrivateChatActivity", "Invalid file bytes: null or empty");
                runOnUiThread(() -> Toast.makeText(this, "Invalid file data", Toast.LENGTH_SHORT).show());
                future.completeExceptionally(new Exception("Invalid file data"));
                return future;
            }

            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null || privateKey.length != 32) {
                Log.e("SecretPrivateChatActivity", "Private key invalid for userId: " + currentUserId);
                runOnUiThread(() -> Toast.makeText(this, "Invalid private key", Toast.LENGTH_SHORT).show());
                future.completeExceptionally(new Exception("Invalid private key"));
                return future;
            }

            CompletableFuture<String> publicKeyFuture = fetchPublicKeyAsync(recipientId);
            publicKeyFuture.whenComplete((resultKey, throwable) -> {
                if (throwable != null || resultKey == null) {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + recipientId + ", error=" + (throwable != null ? throwable.getMessage() : "null key"));
                    runOnUiThread(() -> Toast.makeText(this, "Public key not found", Toast.LENGTH_SHORT).show());
                    future.completeExceptionally(throwable != null ? throwable : new Exception("Public key not found"));
                    return;
                }

                try {
                    byte[] publicKeyBytes = decodeBase64(resultKey);
                    if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                        Log.e("SecretPrivateChatActivity", "Invalid public key: " + (publicKeyBytes == null ? "null" : "length=" + publicKeyBytes.length));
                        runOnUiThread(() -> Toast.makeText(this, "Invalid public key", Toast.LENGTH_SHORT).show());
                        future.completeExceptionally(new Exception("Invalid public key"));
                        return;
                    }

                    byte[] nonce = new byte[24];
                    sodium.randombytes_buf(nonce, nonce.length);
                    String nonceBase64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");

                    byte[] encryptedFile = new byte[fileBytes.length + 16];
                    int result = sodium.crypto_box_easy(encryptedFile, fileBytes, fileBytes.length, nonce, publicKeyBytes, privateKey);
                    if (result != 0) {
                        Log.e("SecretPrivateChatActivity", "File encryption failed, result=" + result);
                        runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
                        future.completeExceptionally(new Exception("File encryption failed, result=" + result));
                        return;
                    }

                    String encryptedFileBase64 = Base64.encodeToString(encryptedFile, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                    JSONObject result1 = new JSONObject();
                    result1.put("encryptedFile", encryptedFileBase64);
                    result1.put("nonce", nonceBase64);
                    result1.put("publicKey", resultKey);
                    Log.d("SecretPrivateChatActivity", "File encryption successful: nonce=" + nonceBase64 + ", encryptedFileSize=" + encryptedFile.length);
                    future.complete(result1);
                } catch (Exception e) {
                    Log.e("SecretPrivateChatActivity", "Error encrypting file: " + e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
                    future.completeExceptionally(e);
                }
            });
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error starting file encryption: " + e.getMessage(), e);
            runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
            future.completeExceptionally(e);
        }

        return future;
    }

    public byte[] decryptFile(byte[] encryptedFile, String nonce, long senderId, Long publicKeyId) {
        try {
            Log.d("SecretPrivateChatActivity", "Starting file decryption: senderId=" + senderId + ", publicKeyId=" + publicKeyId + ", nonce=" + nonce + ", encryptedFileSize=" + (encryptedFile != null ? encryptedFile.length : 0));
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                throw new Exception("Private key not found for userId=" + currentUserId);
            }
            Log.d("SecretPrivateChatActivity", "Private key retrieved: length=" + privateKey.length);

            String senderPublicKey;
            if (senderId == (long) currentUserId) {
                if (partnerId == -1) {
                    throw new Exception("Partner ID not available for decrypting own file");
                }
                Log.d("SecretPrivateChatActivity", "Decrypting own file, fetching public key for partnerId=" + partnerId);
                senderPublicKey = getCachedPublicKey(partnerId);
                if (senderPublicKey == null && publicKeyId != null) {
                    Log.d("SecretPrivateChatActivity", "Public key not cached for partnerId=" + partnerId + ", fetching by publicKeyId=" + publicKeyId);
                    senderPublicKey = getCachedPublicKeyById(publicKeyId);
                    if (senderPublicKey == null) {
                        CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                        senderPublicKey = future.get(5, TimeUnit.SECONDS);
                        if (senderPublicKey == null) {
                            throw new Exception("Failed to fetch public key for publicKeyId=" + publicKeyId);
                        }
                        cachePublicKey(partnerId, senderPublicKey);
                        cachePublicKeyById(publicKeyId, senderPublicKey);
                    }
                } else if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyAsync(partnerId, true);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Failed to fetch public key for partnerId=" + partnerId);
                    }
                    cachePublicKey(partnerId, senderPublicKey);
                }
            } else {
                Log.d("SecretPrivateChatActivity", "Decrypting received file, fetching public key for senderId=" + senderId);
                senderPublicKey = getCachedPublicKey(senderId);
                if (senderPublicKey == null && publicKeyId != null) {
                    CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Failed to fetch public key for publicKeyId=" + publicKeyId);
                    }
                    cachePublicKey(senderId, senderPublicKey);
                    cachePublicKeyById(publicKeyId, senderPublicKey);
                } else if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyAsync(senderId, true);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Public key not found for senderId=" + senderId);
                    }
                    cachePublicKey(senderId, senderPublicKey);
                }

            }

            byte[] publicKeyBytes = decodeBase64(senderPublicKey);
            if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                throw new Exception("Invalid public key: length=" + (publicKeyBytes != null ? publicKeyBytes.length : 0) + ", expected=32");
            }
            Log.d("SecretPrivateChatActivity", "Public key: length=" + publicKeyBytes.length + ", hex=" + bytesToHex(publicKeyBytes));

            if (encryptedFile == null || encryptedFile.length <= 16) {
                throw new Exception("Invalid encrypted file: " + (encryptedFile == null ? "null" : "length=" + encryptedFile.length));
            }
            Log.d("SecretPrivateChatActivity", "Encrypted file: length=" + encryptedFile.length + ", hex=" + bytesToHex(encryptedFile).substring(0, Math.min(64, encryptedFile.length * 2)) + "...");

            byte[] nonceBytes = decodeBase64(nonce);
            if (nonceBytes == null || nonceBytes.length != 24) {
                throw new Exception("Invalid nonce: length=" + (nonceBytes != null ? nonceBytes.length : 0) + ", expected=24");
            }
            Log.d("SecretPrivateChatActivity", "Nonce: length=" + nonceBytes.length + ", hex=" + bytesToHex(nonceBytes));

            byte[] decryptedFile = new byte[encryptedFile.length - 16];
            int result = sodium.crypto_box_open_easy(decryptedFile, encryptedFile, encryptedFile.length, nonceBytes, publicKeyBytes, privateKey);
            if (result != 0) {
                throw new Exception("File decryption failed, result=" + result);
            }
            Log.d("SecretPrivateChatActivity", "File decrypted successfully: length=" + decryptedFile.length);
            return decryptedFile;
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error decrypting file for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + e.getMessage(), e);
            return null;
        }
    }

    private CompletableFuture<String> fetchPublicKeyAsync(long userId) {
        return fetchPublicKeyAsync(userId, false);
    }

    // decryptMessage and decryptFile pass true: they wait for the key, often on the main thread
    // that Retrofit would deliver the callback to.
    private CompletableFuture<String> fetchPublicKeyAsync(long userId, boolean offMainThread) {
        CompletableFuture<String> future = new CompletableFuture<>();
        Log.d("SecretPrivateChatActivity", "Fetching public key for userId: " + userId);
        Callback<PublicKeyResponse> callback = new Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(Call<PublicKeyResponse> call, Response<PublicKeyResponse> response) {
                Log.d("SecretPrivateChatActivity", "Public key request completed for userId: " + userId + ", responseCode=" + response.code());
                if (response.isSuccessful() && response.body() != null && response.body().getPublicKey() != null) {
                    String publicKey = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for userId: " + userId + ", publicKeyBase64=" + publicKey);
                    future.complete(publicKey);
                } else {
                    String error = "Failed to fetch public key, code=" + (response.errorBody() != null ? response.code() : "unknown");
                    Log.e("SecretPrivateChatActivity", error);
                    future.completeExceptionally(new Exception(error));
                }
            }

            @Override
            public void onFailure(Call<PublicKeyResponse> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage());
                future.completeExceptionally(t);
            }
        };
        if (offMainThread) enqueueOffMainThread(apiService.getPublicKey(userId), callback);
        else apiService.getPublicKey(userId).enqueue(callback);
        return future;
    }

    // Runs the call and its callback on a worker thread instead of Retrofit's main-thread delivery.
    private <T> void enqueueOffMainThread(Call<T> call, Callback<T> callback) {
        new Thread(() -> {
            try {
                callback.onResponse(call, call.execute());
            } catch (Exception e) {
                callback.onFailure(call, e);
            }
        }).start();
    }

    private void validateUserAndFetchData() {
        apiService.getUserByUsername(username).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    currentUserId = response.body().getId();
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    prefs.edit().putInt("userId", currentUserId).putString("username", username).apply();

                    messageAdapter = new SecretMessageAdapter(SecretPrivateChatActivity.this, messages, currentUserId, SecretPrivateChatActivity.this, apiService);
                    messageList.setAdapter(messageAdapter);

                    fetchChatData();
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to validate user: code=" + response.code());
                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to validate user", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error validating user: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Error validating user: " + t.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callReceiver, new IntentFilter("com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter("com.example.unlimitedpossibilities12.NEW_MESSAGE"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(endCallReceiver, new IntentFilter("com.example.unlimitedpossibilities12.END_CALL"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userStatusReceiver, new IntentFilter("com.example.unlimitedpossibilities12.USER_STATUS"));
        registerTypingReceiver();
        if (partnerId != -1) {
            requestPartnerStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        unregisterTypingReceiver();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            Log.e("SecretPrivateChatActivity", "Error releasing MediaPlayer: " + e.getMessage());
        }

        if (isBindRequested) {
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
        handler.removeCallbacksAndMessages(null);
        if (mediaRecorder != null) {
            try {
                if (isRecording) mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e("SecretPrivateChatActivity", "Error stopping MediaRecorder: " + e.getMessage());
            }
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
        }
        if (partnerKeyDisposable != null) {
            partnerKeyDisposable.dispose();
            partnerKeyDisposable = null;
        }
        unregisterTypingReceiver();
    }

    /*
     * Runs one secret chat screen: it loads the chat, checks that it is flagged secret, finds the
     * partner from the chat name, then loads the partner's public key and only after that the message
     * history. Readable text for messages lives only on the device, in a memory map and in stores
     * keyed by message id; received ciphertext is decrypted once and saved there. Live messages arrive
     * through updateMessages, which swaps a temporary local copy of an own message for the server's
     * copy. The shared state is the messages list, the id-keyed local stores and the isMessageJustSent
     * flag.
     */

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
                        // file URL are copied onto it. The adapter's copy holds the same object,
                        // so its row is rebound by position.
                        tempMsg.setId(newMessage.getId());
                        tempMsg.setTemporary(false);
                        tempMsg.setDelivered(newMessage.isDelivered());
                        tempMsg.setRead(newMessage.isRead());
                        tempMsg.setTimestamp(newMessage.getTimestamp());
                        tempMsg.setFileUrl(newMessage.getFileUrl());
                        tempMsg.setContent(localContent != null ? localContent : tempMsg.getContent());
                        replacedTemp = true;
                        messageAdapter.notifyItemChanged(i);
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
        // The file is looked up with the name "unknown", the same name transferLocalFile uses.
        File file = getLocalFile(messageId, "unknown");
        SharedPreferences metadataPrefs = getSharedPreferences("local_file_metadata", MODE_PRIVATE);
        metadataPrefs.edit().remove("metadata_" + messageId).apply();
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
                    try (Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column.
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (nameIndex != -1) {
                                fileName = cursor.getString(nameIndex);
                            }
                        }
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
                try (Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column,
                        // which leaves fileName null.
                        int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (nameIndex != -1) {
                            fileName = cursor.getString(nameIndex);
                        }
                    }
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
                try {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    inputStream.close();
                }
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
            Log.d("SecretPrivateChatActivity", "Saved local text content for tempId=" + tempId);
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
            // Appended at the end.
            messages.add(message);
            messageAdapter.updateMessages(new ArrayList<>(messages));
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
                                                    // A linear scan by temporary or server id; if no entry
                                                    // matches, nothing is replaced but the form is still
                                                    // reset.
                                                    for (int i = 0; i < messages.size(); i++) {
                                                        if (messages.get(i).getId() == tempId || messages.get(i).getId() == serverMessageId) {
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
        if (message.getContent() == null) message.setContent("");
        User sender = new User();
        sender.setId(currentUserId);
        sender.setUsername(username);
        sender.setAvatar(getSharedPreferences("prefs", MODE_PRIVATE).getString("avatar", null));
        message.setSender(sender);
        Chat chat = new Chat(chatId, chatName);
        message.setChat(chat);
        if (fileUrl != null) message.setFileUrl(fileUrl);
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
     * Acts only when the intent asks for the call dialog and carries a CallRequest. Showing the
     * dialog stores the request in incomingCall, because acceptCall reads that field rather than
     * the dialog.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("showCallDialog", false)) {
            CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
            if (callRequest != null) {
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
        // The accept and reject callbacks read the pending call from this field; a call that
        // arrives while a dialog is already shown leaves it to that dialog's call.
        incomingCall = callRequest;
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
        // second lookup serves as a success check, and any failure at either step shows a message,
        // leaving incomingCall set. The accepted request is kept locally for the callbacks.
        final CallRequest acceptedCall = incomingCall;
        apiService.getUserById(acceptedCall.getCallerId()).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String callerName = response.body().getUsername();
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Class<?> activityClass = acceptedCall.getType().equals("video") ? VideoCallActivity.class : VoiceCallActivity.class;
                                Intent intent = new Intent(SecretPrivateChatActivity.this, activityClass);
                                // Both ids are passed as strings, and isCaller false marks this
                                // side as the callee.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(acceptedCall.getCallerId()));
                                intent.putExtra("roomId", acceptedCall.getRoomId());
                                intent.putExtra("isCaller", false);
                                intent.putExtra("callerName", callerName);
                                // Here "recipientName" carries the caller's name from the request,
                                // while "callerName" is the username fetched from the server.
                                intent.putExtra("recipientName", acceptedCall.getCallerName());
                                startActivity(intent);
                                Toast.makeText(SecretPrivateChatActivity.this,
                                        acceptedCall.getType().equals("video") ? getString(R.string.video_call_accepted) : getString(R.string.voice_call_accepted),
                                        Toast.LENGTH_SHORT).show();
                                // Cleared only after the call screen starts, so a second accept
                                // for the same call does nothing.
                                if (incomingCall == acceptedCall) {
                                    incomingCall = null;
                                }
                            } else {
                                Toast.makeText(SecretPrivateChatActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e("SecretPrivateChatActivity", "Error fetching recipient info: " + t.getMessage());
                            Toast.makeText(SecretPrivateChatActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(SecretPrivateChatActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching caller info: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
            }
        });
    }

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
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            audioFile = null;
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
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                isRecording = false;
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
                            messageAdapter.updateMessages(new ArrayList<>(messages));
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

                                // Генерируем nonce для метаданных (24 байта)
                                byte[] nonce = new byte[24];
                                // crypto_box nonces are 24 bytes. This random nonce is used for
                                // the metadata and travels in the message; the file gets its own
                                // nonce, which travels in the upload form.
                                sodium.randombytes_buf(nonce, nonce.length);
                                // URL-safe Base64 without padding: the 24-byte nonce becomes
                                // exactly 32 characters, from 8 groups of 3 bytes with 4
                                // characters each.
                                String sharedEncodedNonce = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).replace("=", "");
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
                                String encodedMetadata = Base64.encodeToString(encryptedMetadata, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).replace("=", "");

                                // Шифруем содержимое файла отдельным nonce
                                byte[] fileNonce = new byte[24];
                                sodium.randombytes_buf(fileNonce, fileNonce.length);
                                String encodedFileNonce = Base64.encodeToString(fileNonce, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                                byte[] encryptedFileBytes = new byte[audioBytes.length + 16];
                                // The file buffer is sized as the audio length plus 16, the same
                                // rule as the metadata.
                                encryptResult = sodium.crypto_box_easy(
                                        encryptedFileBytes,
                                        audioBytes,
                                        audioBytes.length,
                                        fileNonce,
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

                                // Присваиваем зашифрованные метаданные и их nonce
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
                                            RequestBody nonceBody = RequestBody.create(MediaType.parse("text/plain"), encodedFileNonce);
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

    private void subscribeToPartnerPublicKey() {
        if (!isBound || callService == null || stompClient == null || !stompClient.isConnected()) {
            Log.w("SecretPrivateChatActivity", "Cannot subscribe to partner public key: StompClient not ready or not bound");
            return;
        }

        if (partnerId == -1L) {
            Log.w("SecretPrivateChatActivity", "Partner ID not available, subscription to public key deferred");
            return;
        }

        String destination = "/topic/publicKey/" + partnerId;
        if (partnerKeyDisposable != null) {
            partnerKeyDisposable.dispose();
        }
        partnerKeyDisposable = stompClient.topic(destination)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    try {
                        String payload = message.getPayload();
                        JSONObject json = new JSONObject(payload);
                        String publicKeyBase64 = json.getString("publicKey");
                        cachePublicKey(partnerId, publicKeyBase64);
                        Log.d("SecretPrivateChatActivity", "Received updated public key for partnerId=" + partnerId + ": " + publicKeyBase64);
                    } catch (Exception e) {
                        Log.e("SecretPrivateChatActivity", "Error parsing public key update: " + e.getMessage());
                    }
                }, throwable -> Log.e("SecretPrivateChatActivity", "Error subscribing to public key for partnerId=" + partnerId + ": " + throwable.getMessage()));
        Log.d("SecretPrivateChatActivity", "Subscribed to public key updates for partnerId=" + partnerId);
    }

    private CompletableFuture<String> fetchPublicKeyByIdAsync(long publicKeyId) {
        CompletableFuture<String> future = new CompletableFuture<>();

        Log.d("SecretPrivateChatActivity", "Fetching public key by publicKeyId: " + publicKeyId);
        // Only decryptMessage and decryptFile use this, and they wait for it, often on the main thread.
        enqueueOffMainThread(apiService.getPublicKeyById(publicKeyId), new Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(Call<PublicKeyResponse> call, Response<PublicKeyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getPublicKey() != null) {
                    String publicKeyBase64 = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for publicKeyId: " + publicKeyId + ", publicKeyBase64=" + publicKeyBase64);
                    cachePublicKeyById(publicKeyId, publicKeyBase64);
                    future.complete(publicKeyBase64);
                } else {
                    String error = "Failed to fetch public key for publicKeyId: " + publicKeyId + ", code=" + response.code();
                    Log.e("SecretPrivateChatActivity", error);
                    future.completeExceptionally(new Exception(error));
                }
            }

            @Override
            public void onFailure(Call<PublicKeyResponse> call, Throwable t) {
                String error = "Error fetching public key for publicKeyId: " + publicKeyId + ", error=" + t.getMessage();
                Log.e("SecretPrivateChatActivity", error);
                future.completeExceptionally(t);
            }
        });

        return future;
    }

    private void cachePublicKeyById(long publicKeyId, String publicKeyBase64) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        prefs.edit().putString("public_key_by_id_" + publicKeyId, publicKeyBase64).apply();
        Log.d("SecretPrivateChatActivity", "Cached public key for publicKeyId=" + publicKeyId + ": " + publicKeyBase64);
    }

    private String getCachedPublicKeyById(long publicKeyId) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        String publicKeyBase64 = prefs.getString("public_key_by_id_" + publicKeyId, null);
        if (publicKeyBase64 != null) {
            Log.d("SecretPrivateChatActivity", "Retrieved cached public key for publicKeyId=" + publicKeyId + ": " + publicKeyBase64);
        }
        return publicKeyBase64;
    }

    private void sendTypingEvent(boolean isTyping) {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject typingJson = new JSONObject();
                typingJson.put("messageType", isTyping ? "TYPING" : "STOP_TYPING");
                typingJson.put("sender", new JSONObject().put("id", currentUserId).put("username", username));
                typingJson.put("chat", new JSONObject().put("id", chatId));

                String destination = "/app/typing/" + chatId;
                stompClient.send(destination, typingJson.toString())
                        .subscribe(() -> Log.d("SecretPrivateChatActivity", "Typing sent: " + (isTyping ? "TYPING" : "STOP_TYPING")),
                                throwable -> Log.e("SecretPrivateChatActivity", "Failed to send typing", throwable));
            } catch (Exception e) {
                Log.e("SecretPrivateChatActivity", "Error preparing typing JSON", e);
            }
        } else {
            Log.w("SecretPrivateChatActivity", "Cannot send typing: Stomp not connected");
        }
    }

    private void showTypingIndicator(String name) {
        currentTypingName = name;
        if (tvTyping != null) {
            tvTyping.setText(name + " печатает…");
            tvTyping.setVisibility(View.VISIBLE);
            Log.d("SecretPrivateChatActivity", "Showing typing: " + name);
        }
    }

    private void hideTypingIndicator() {
        if (tvTyping != null) {
            tvTyping.setVisibility(View.GONE);
        }
        currentTypingName = null;
        Log.d("SecretPrivateChatActivity", "Hiding typing indicator");
    }

    private void registerTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
        }

        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.example.unlimitedpossibilities12.TYPING_EVENT".equals(action)) {
                    long receivedChatId = intent.getLongExtra("chatId", -1L);
                    Log.d("SecretPrivateChatActivity", "Typing event received for chatId=" + receivedChatId + ", current chatId=" + chatId);

                    if (receivedChatId == chatId) {
                        String type = intent.getStringExtra("type");
                        String who = intent.getStringExtra("username");
                        int senderId = intent.getIntExtra("senderId", -1);

                        // Ignore our own typing events
                        if (senderId == currentUserId) {
                            return;
                        }

                        if ("TYPING".equals(type)) {
                            showTypingIndicator(who != null ? who : "Собеседник");

                            if (typingHideRunnable != null) {
                                typingHandler.removeCallbacks(typingHideRunnable);
                            }
                            typingHideRunnable = () -> hideTypingIndicator();
                            typingHandler.postDelayed(typingHideRunnable, 2500L);
                        } else if ("STOP_TYPING".equals(type)) {
                            hideTypingIndicator();
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(typingReceiver, new IntentFilter("com.example.unlimitedpossibilities12.TYPING_EVENT"));
        Log.d("SecretPrivateChatActivity", "Typing receiver registered for chatId=" + chatId);
    }

    private void unregisterTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
            typingReceiver = null;
            Log.d("SecretPrivateChatActivity", "Typing receiver unregistered");
        }
    }

    private void updatePartnerStatusIndicator() {
        View indicator = findViewById(R.id.partner_status_indicator);
        if (indicator == null) return;

        Boolean online = messageAdapter.getUserOnlineStatus(partnerId);
        boolean isOnline = online != null && online;
        indicator.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        Log.d("SecretPrivateChatActivity", "Updated partner status indicator in toolbar: partnerId=" + partnerId + ", online=" + isOnline);
    }
}
