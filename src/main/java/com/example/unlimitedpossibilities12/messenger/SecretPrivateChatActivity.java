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
     * The same list instance is handed to the adapter, so whatever is added here is what the
     * RecyclerView renders.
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
    private long lastStatusCheckTime = 0;
    private static final long STATUS_CHECK_DEBOUNCE_MS = 5000;
    private boolean isMessageJustSent = false;
    private StompClient stompClient;
    private Long editingMessageId;
    private MediaRecorder mediaRecorder;
    private File audioFile;
    private boolean isRecording = false;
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
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // ─── Receivers setup ───────────────────────────────────────
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                // A dialog is shown only while the activity is alive, because showing a fragment
                // on a finishing or destroyed activity would fail.
                if (callRequest != null && !isFinishing() && !isDestroyed()) {
                    incomingCall = callRequest;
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

                            // Every parsed message, own or partner's, goes through updateMessages
                            // and then sendNotification; any exception along the way, such as bad
                            // JSON or a missing sender, drops the message after logging it.
                            updateMessages(newMessage);
                            sendNotification(newMessage);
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
}
