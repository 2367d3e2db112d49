/*
 * The group chat screen, opened from MessengerMainActivity's group chats tab with the extras
 * chatId and chatName. It loads the group's history over REST, receives new messages as the
 * NEW_MESSAGE local broadcasts CallService sends once SUBSCRIBE_CHAT has subscribed it to the
 * chat, and sends text over the StompClient of the bound CallService, as PrivateChatActivity does.
 * Translation, transcription and spell check run through GroupChatTranslationAndSpellCheckHelper
 * with the per-chat settings in "chat_prefs"; read-aloud is GroupMessageAdapter's, as in the
 * private chat. Leaving the screen stores last_visit_chat_<chatId> as an ISO instant, from which
 * MessengerMainActivity counts unread messages. It reuses activity_private_chat and hides the
 * views a group has no use for.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.example.unlimitedpossibilities12.messenger.translate_and_spell_check.GroupChatTranslationAndSpellCheckHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

public class GroupChatsActivity extends AppCompatActivity {
    private static final String TAG = "GroupChatsActivity";
    /**
     * The action CallService broadcasts for each message of a subscribed chat.
     */
    private static final String ACTION_NEW_MESSAGE = "com.example.unlimitedpossibilities12.NEW_MESSAGE";

    /**
     * Set from the "chatId" extra, which defaults to -1 when absent; it is the suffix of every
     * per-chat key in chat_prefs and the filter for incoming broadcasts.
     */
    private long chatId;
    private String chatName;
    private String username;
    /**
     * -1 is the "no logged-in user" value read from "prefs"; onCreate closes the screen when it
     * sees it.
     */
    private int currentUserId;
    private ApiService apiService;
    private SharedPreferences chatPrefs;
    /**
     * The displayed messages, refilled in place and handed to the adapter after each change.
     */
    private final List<Message> messages = new ArrayList<>();
    private GroupMessageAdapter messageAdapter;
    private RecyclerView messageList;
    private EditText inputMessage;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so sendText checks
     * it before each use.
     */
    private CallService callService;
    private boolean isBound;
    /**
     * Holds bindService's result; onDestroy unbinds only when it is true.
     */
    private boolean isBindRequested;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so it only receives
     * while the screen is started.
     */
    private BroadcastReceiver messageReceiver;

    private TextView translationIndicator;
    private ImageView translationIconView;
    private boolean isTranslationEnabled;
    private String translationLanguage;
    /**
     * SELECTIVELY keeps addMessage from queueing new messages for automatic translation.
     */
    private TranslationSettingsFragment.TranslationMode translationMode;
    /**
     * Messages waiting for translation or transcription; the flags mark a request in flight, and
     * each completion takes the next entry from the front.
     */
    private final List<Message> translationQueue = new ArrayList<>();
    /**
     * True from the moment a translation request starts until its completion callback runs;
     * together with the queue it keeps a single request in flight.
     */
    private boolean isTranslating = false;
    private TextView transcriptionIndicator;
    private ImageView transcriptionIconView;
    private boolean isTranscriptionEnabled;
    private TranscriptionSettingsFragment.TranscriptionMode transcriptionMode;
    /**
     * Fed by the helper's transcribe calls and drained by transcribeNextMessage, in the same way
     * as translationQueue.
     */
    private final List<Message> transcriptionQueue = new ArrayList<>();
    private boolean isTranscribing = false;
    private TextView spellCheckIndicator;
    private TextView spellCheckIconView;
    private boolean isSpellCheckEnabled;
    private ImageView ttsIconView;
    private TextView ttsIndicator;
    private boolean isTTSEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The private chat layout is reused; the loop further down hides the views a group does
        // not need.
        setContentView(R.layout.activity_private_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        chatId = getIntent().getLongExtra("chatId", -1);
        chatName = getIntent().getStringExtra("chatName");
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        username = prefs.getString("username", "");
        currentUserId = prefs.getInt("userId", -1);
        chatPrefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
        // Checked before any per-chat key is built. finish() from onCreate leads straight to
        // onDestroy, with no adapter created and no bind requested, which is why onDestroy tests
        // both.
        if (chatId == -1 || currentUserId == -1) {
            Log.e(TAG, "Invalid parameters: chatId=" + chatId + ", userId=" + currentUserId);
            Toast.makeText(this, "Invalid chat or user data", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        apiService = ApiClient.getApiService();
        isTranslationEnabled = chatPrefs.getBoolean("translation_enabled_" + chatId, false);
        translationLanguage = chatPrefs.getString("translation_language_" + chatId, "auto");
        // valueOf throws IllegalArgumentException if the stored text is not one of the enum's
        // names; ALL is used only when the key is absent.
        translationMode = TranslationSettingsFragment.TranslationMode.valueOf(chatPrefs.getString("translation_mode_" + chatId, TranslationSettingsFragment.TranslationMode.ALL.name()));
        isTranscriptionEnabled = chatPrefs.getBoolean("transcription_enabled_" + chatId, false);
        transcriptionMode = TranscriptionSettingsFragment.TranscriptionMode.valueOf(chatPrefs.getString("transcription_mode_" + chatId, TranscriptionSettingsFragment.TranscriptionMode.ALL.name()));
        isSpellCheckEnabled = chatPrefs.getBoolean("spell_check_enabled_" + chatId, false);
        isTTSEnabled = chatPrefs.getBoolean("tts_enabled_" + chatId, false);

        ((TextView) findViewById(R.id.chat_name_text_view)).setText(chatName);
        // Parts of the private chat screen a group does not use: partner, assistant, AI text,
        // voice notes and attachments.
        for (int id : new int[]{R.id.partner_avatar, R.id.assistant_icon, R.id.ai_assist_icon, R.id.mic_icon, R.id.attached_file_text_view, R.id.tv_typing}) {
            View view = findViewById(id);
            // The null check lets the loop skip an id the inflated layout does not contain.
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        messageList = findViewById(R.id.message_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short list against the input field at the bottom instead
        // of at the top.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // The adapter gets this same list, so changes made here in place are what it shows after a
        // notify.
        messageAdapter = new GroupMessageAdapter(this, messages, currentUserId, isTranslationEnabled, isTranscriptionEnabled);
        messageAdapter.setTTSEnabled(isTTSEnabled);
        messageList.setAdapter(messageAdapter);

        inputMessage = findViewById(R.id.input_message);
        inputMessage.setCompoundDrawables(null, null, null, null);
        inputMessage.setHint("Message");
        // Enter sends; Shift+Enter inserts a line break.
        inputMessage.setOnKeyListener((v, keyCode, event) -> {
            // Reacting only to ACTION_DOWN sends once per key press rather than on both the down
            // and the up event.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN && !event.isShiftPressed()) {
                sendMessage();
                return true;
            }
            return false;
        });
        ImageView sendIcon = findViewById(R.id.send_icon);
        sendIcon.setVisibility(View.VISIBLE);
        sendIcon.setOnClickListener(v -> sendMessage());

        translationIndicator = findViewById(R.id.translation_indicator);
        translationIconView = findViewById(R.id.translation_icon);
        transcriptionIndicator = findViewById(R.id.transcription_indicator);
        transcriptionIconView = findViewById(R.id.transcription_icon);
        spellCheckIndicator = findViewById(R.id.spell_check_indicator);
        spellCheckIconView = findViewById(R.id.spell_check_icon);
        ttsIconView = findViewById(R.id.tts_icon);
        ttsIndicator = findViewById(R.id.tts_indicator);
        // Called before the listeners are set, so the icons and indicators start out in the states
        // loaded from chat_prefs.
        updateSettingViews();

        // The settings dialogs store enabled, language and mode themselves; enabling also stores
        // the moment, after which messages count as new.
        translationIconView.setOnClickListener(v -> {
            TranslationSettingsFragment fragment = new TranslationSettingsFragment((enabled, language, mode) -> {
                isTranslationEnabled = enabled;
                translationLanguage = language;
                translationMode = mode;
                // The timestamp is removed again on disable, so re-enabling starts a fresh cutoff.
                storeEnabledTimestamp("translation_enabled_timestamp_", enabled);
                updateSettingViews();
                messageAdapter.setTranslationEnabled(enabled);
                if (enabled) {
                    // The enabled flag is passed as true because only this branch runs the batch
                    // over messages already in the list.
                    GroupChatTranslationAndSpellCheckHelper.translateExistingMessages(this, messages, true, language, chatId, translationQueue, messageAdapter, this::translateNextMessage);
                } else {
                    GroupChatTranslationAndSpellCheckHelper.clearTranslations(this, messages, chatId, translationQueue, messageAdapter);
                }
                // The adapter's flag has just changed, so every row is rebound, not only the ones
                // the helper touched.
                messageAdapter.notifyDataSetChanged();
            });
            showSettings(fragment, "TranslationSettings");
        });
        transcriptionIconView.setOnClickListener(v -> {
            TranscriptionSettingsFragment fragment = new TranscriptionSettingsFragment((enabled, mode) -> {
                isTranscriptionEnabled = enabled;
                transcriptionMode = mode;
                storeEnabledTimestamp("transcription_enabled_timestamp_", enabled);
                updateSettingViews();
                messageAdapter.setTranscriptionEnabled(enabled);
                if (enabled) {
                    GroupChatTranslationAndSpellCheckHelper.transcribeExistingMessages(this, messages, true, mode, chatId, transcriptionQueue, this::transcribeNextMessage);
                } else {
                    GroupChatTranslationAndSpellCheckHelper.clearTranscriptions(this, messages, chatId, messageAdapter);
                }
                messageAdapter.notifyDataSetChanged();
            });
            showSettings(fragment, "TranscriptionSettings");
        });
        spellCheckIconView.setOnClickListener(v -> {
            // The toggle is saved right away and only affects messages sent from now on; the list
            // is not refreshed.
            isSpellCheckEnabled = !isSpellCheckEnabled;
            chatPrefs.edit().putBoolean("spell_check_enabled_" + chatId, isSpellCheckEnabled).apply();
            updateSettingViews();
        });
        ttsIconView.setOnClickListener(v -> {
            isTTSEnabled = !isTTSEnabled;
            chatPrefs.edit().putBoolean("tts_enabled_" + chatId, isTTSEnabled).apply();
            updateSettingViews();
            messageAdapter.setTTSEnabled(isTTSEnabled);
            messageAdapter.notifyDataSetChanged();
        });

        // The request is asynchronous; its result is applied on the main thread after onCreate has
        // finished.
        fetchMessages();

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // NEW_MESSAGE is shared by all chats, so a broadcast for another chat, or one with
                // no chatId extra (read as -1), is dropped; chatId itself is never -1 here.
                if (intent.getLongExtra("chatId", -1) != chatId) {
                    return;
                }
                try {
                    // Catching Exception rather than JSONException also stops failures other than
                    // bad JSON from escaping onReceive.
                    addMessage(parseMessage(new JSONObject(intent.getStringExtra("messageJson"))));
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing received message: " + e.getMessage(), e);
                }
            }
        };
        // Bound for the STOMP client; the SUBSCRIBE_CHAT command goes out in onResume.
        isBindRequested = bindService(new Intent(this, CallService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The application context is used here and in onStop, as LocalBroadcastManager requires
        // for unregistering the same receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter(ACTION_NEW_MESSAGE));
    }

    /**
     * Asks CallService to follow this chat, so its messages arrive as NEW_MESSAGE broadcasts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent serviceIntent = new Intent(this, CallService.class);
        serviceIntent.putExtra("action", "SUBSCRIBE_CHAT");
        serviceIntent.putExtra("chatId", chatId);
        // The command is sent again on every resume, not only the first one, so the subscription
        // is requested each time the screen comes back.
        startService(serviceIntent);
    }

    /**
     * The visit ends here, so every message shown so far counts as read.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Instant.toString gives an ISO-8601 UTC string ending in "Z"; writing it in onPause also
        // covers leaving for another screen, not only closing.
        chatPrefs.edit().putString("last_visit_chat_" + chatId, Instant.now().toString()).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageAdapter != null) {
            // Stops any message that is still being read aloud, so playback does not outlive the
            // screen.
            messageAdapter.stopCurrentTTS();
        }
        if (isBindRequested) {
            // unbindService throws IllegalArgumentException for a connection that was never bound,
            // hence the isBindRequested guard; the flags are reset so a repeated call does
            // nothing.
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
    }

    /**
     * The chat's translation mode, read by GroupChatTranslationAndSpellCheckHelper.
     */
    public TranslationSettingsFragment.TranslationMode getTranslationMode() {
        return translationMode;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because CallService runs in this app's process and hands back its
            // LocalBinder.
            callService = ((CallService.LocalBinder) service).getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, sendText finds no client and reports that the WebSocket is not
            // connected.
            callService = null;
            isBound = false;
        }
    };

    private void showSettings(DialogFragment fragment, String tag) {
        // The dialog receives chatId through its arguments, so it works on this chat's settings.
        Bundle args = new Bundle();
        args.putLong("chatId", chatId);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), tag);
    }

    private void storeEnabledTimestamp(String keyPrefix, boolean enabled) {
        SharedPreferences.Editor editor = chatPrefs.edit();
        if (enabled) {
            // ISO_ZONED_DATE_TIME keeps the offset and the zone id in brackets, unlike the Instant
            // format used for last_visit_chat_, so whatever reads these keys must parse the zoned
            // form.
            editor.putString(keyPrefix + chatId, ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
        } else {
            editor.remove(keyPrefix + chatId);
        }
        editor.apply();
    }

    private void updateSettingViews() {
        // All four settings are redrawn together, so any one toggle brings every indicator in line
        // with the fields.
        GroupChatTranslationAndSpellCheckHelper.updateTranslationIndicator(this, translationIndicator, isTranslationEnabled, translationLanguage);
        GroupChatTranslationAndSpellCheckHelper.updateTranslationIcon(this, translationIconView, isTranslationEnabled);
        GroupChatTranslationAndSpellCheckHelper.updateTranscriptionIndicator(this, transcriptionIndicator, isTranscriptionEnabled);
        GroupChatTranslationAndSpellCheckHelper.updateTranscriptionIcon(this, transcriptionIconView, isTranscriptionEnabled);
        GroupChatTranslationAndSpellCheckHelper.updateSpellCheckIndicator(this, spellCheckIndicator, isSpellCheckEnabled);
        GroupChatTranslationAndSpellCheckHelper.updateSpellCheckIcon(this, spellCheckIconView, isSpellCheckEnabled);
        ttsIndicator.setVisibility(isTTSEnabled ? View.VISIBLE : View.GONE);
        // The TTS icon is tinted with the accent colour when enabled and with grey when disabled.
        ttsIconView.setColorFilter(ContextCompat.getColor(this, isTTSEnabled ? R.color.tts_accent : R.color.grey_500));
    }

    /**
     * Loads the history, restores the translations and transcriptions cached for it, then starts
     * the automatic translation and transcription the settings ask for.
     */
    private void fetchMessages() {
        // Retrofit delivers these callbacks on the Android main thread, so the list and the views
        // are changed directly.
        apiService.getMessagesByChatId(chatId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                // On failure the list keeps whatever it already holds.
                if (!response.isSuccessful() || response.body() == null) {
                    Log.e(TAG, "Failed to fetch messages: code=" + response.code());
                    Toast.makeText(GroupChatsActivity.this, "Failed to fetch messages", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Cleared and refilled rather than replaced, because the adapter holds this same
                // list object.
                messages.clear();
                for (Message message : response.body()) {
                    // A message the server returns without a chat is given this chat's id and
                    // name.
                    if (message.getChat() == null) {
                        message.setChat(new Chat(chatId, chatName));
                    }
                    // For chatId 7 and message id 42 the cached keys are "translation_7_42" and
                    // "translation_7_42_language".
                    String key = "translation_" + chatId + "_" + message.getId();
                    if (isTranslationEnabled && chatPrefs.contains(key)) {
                        message.setTranslatedContent(chatPrefs.getString(key, null));
                        message.setTranslationLanguage(chatPrefs.getString(key + "_language", null));
                        // Text messages with a cached translation start with the original showing;
                        // other types start with the translation.
                        message.setShowOriginal("text".equalsIgnoreCase(message.getMessageType()));
                    }
                    // A transcript from the server wins; the cached one is used only when the
                    // server sent none.
                    if (isTranscriptionEnabled && message.getTranscribedContent() == null) {
                        message.setTranscribedContent(chatPrefs.getString("transcription_" + chatId + "_" + message.getId(), null));
                    }
                    messages.add(message);
                }
                messageAdapter.updateMessages(messages);
                messageAdapter.notifyDataSetChanged();
                scrollToBottom();
                // Both batches get the current enabled flags; the settings and the helper decide
                // which messages are queued.
                GroupChatTranslationAndSpellCheckHelper.transcribeExistingMessages(GroupChatsActivity.this, messages, isTranscriptionEnabled, transcriptionMode, chatId, transcriptionQueue, GroupChatsActivity.this::transcribeNextMessage);
                GroupChatTranslationAndSpellCheckHelper.translateExistingMessages(GroupChatsActivity.this, messages, isTranslationEnabled, translationLanguage, chatId, translationQueue, messageAdapter, GroupChatsActivity.this::translateNextMessage);
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.e(TAG, "Error fetching messages: " + t.getMessage());
                Toast.makeText(GroupChatsActivity.this, "Error fetching messages: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The broadcast carries the server's JSON, with the status flags under the snake_case names.
     */
    private Message parseMessage(JSONObject msgJson) throws JSONException {
        Message message = new Message();
        // getLong throws when "id" is missing, and the receiver then logs and drops the message.
        message.setId(msgJson.getLong("id"));
        message.setContent(msgJson.optString("content", ""));
        User sender = new User();
        JSONObject senderJson = msgJson.optJSONObject("sender");
        // A sender object without "id" throws here too; a missing sender object becomes id -1 and
        // "Unknown".
        sender.setId(senderJson != null ? senderJson.getInt("id") : -1);
        sender.setUsername(senderJson != null ? senderJson.optString("username", "Unknown") : "Unknown");
        sender.setAvatar(senderJson != null ? senderJson.optString("avatar", null) : null);
        message.setSender(sender);
        // The chat is always set to this screen's chat, whatever the JSON says.
        message.setChat(new Chat(chatId, chatName));
        message.setFileUrl(msgJson.optString("fileUrl", null));
        message.setContentType(msgJson.optString("contentType", null));
        message.setDelivered(msgJson.optBoolean("delivered_status", false));
        message.setRead(msgJson.optBoolean("read_status", false));
        String timestamp = msgJson.optString("timestamp", "");
        // A missing or empty timestamp becomes the time of receipt.
        message.setTimestamp(timestamp.isEmpty() ? Instant.now().toString() : timestamp);
        message.setMessageType(msgJson.optString("messageType", "text"));
        return message;
    }

    /**
     * Replaces the message with the same id or appends it, then queues it for translation and
     * transcription as the settings ask. Voice messages are translated after their transcript.
     */
    private void addMessage(Message newMessage) {
        // Linear search by id, so a message broadcast twice, or sent again with changes, replaces
        // its row instead of adding a second one.
        int existingIndex = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == newMessage.getId()) {
                existingIndex = i;
                break;
            }
        }
        if (existingIndex != -1) {
            // The replacement is the freshly parsed object, so fields that were set on the old
            // one, such as a restored translation, are not carried over.
            messages.set(existingIndex, newMessage);
        } else {
            messages.add(newMessage);
        }
        messageAdapter.updateMessages(messages);
        messageAdapter.notifyDataSetChanged();
        scrollToBottom();
        // Audio is left out here and empty content is skipped; SELECTIVELY leaves translation to
        // the user, and the helper's newness check compares the message with this chat's stored
        // state.
        if (isTranslationEnabled && translationMode != TranslationSettingsFragment.TranslationMode.SELECTIVELY
                && !"audio".equalsIgnoreCase(newMessage.getMessageType()) && !TextUtils.isEmpty(newMessage.getContent())
                && GroupChatTranslationAndSpellCheckHelper.isMessageNew(this, newMessage, chatId)) {
            translationQueue.add(newMessage);
            translateNextMessage();
        }
        // The single message is wrapped so the batch method can decide whether it needs a
        // transcript; singletonList is immutable, so the helper must not change that list.
        GroupChatTranslationAndSpellCheckHelper.transcribeExistingMessages(this, Collections.singletonList(newMessage), isTranscriptionEnabled, transcriptionMode, chatId, transcriptionQueue, this::transcribeNextMessage);
    }

    private void translateNextMessage() {
        // isTranslating is passed by value, so the helper sees the flag as it was at the call.
        // With the queue [a, b], the first call starts a; a call made while a is in flight sees
        // true and does nothing; a's completion clears the flag and calls again, which starts b.
        GroupChatTranslationAndSpellCheckHelper.translateNextMessage(translationQueue, isTranslating, () -> {
            isTranslating = true;
            // The flag is set before the head is removed and the request starts, so a call that
            // comes in between finds it true.
            GroupChatTranslationAndSpellCheckHelper.translateMessage(this, translationQueue.remove(0), translationLanguage, chatId, messageAdapter, () -> {
                isTranslating = false;
                translateNextMessage();
            });
        });
    }

    private void transcribeNextMessage() {
        GroupChatTranslationAndSpellCheckHelper.transcribeNextMessage(transcriptionQueue, isTranscribing, () -> {
            isTranscribing = true;
            // Translation settings are passed along so a finished transcript can itself be
            // translated, in line with the transcription mode.
            GroupChatTranslationAndSpellCheckHelper.transcribeMessage(this, transcriptionQueue.remove(0), chatId, apiService, messageAdapter, isTranslationEnabled, translationLanguage, transcriptionMode, () -> {
                isTranscribing = false;
                transcribeNextMessage();
            });
        });
    }

    /**
     * With spell check on, the corrected text is sent; the helper falls back to the original.
     */
    private void sendMessage() {
        // Trimmed first, so text of only spaces or line breaks counts as empty and is not sent.
        String content = inputMessage.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "Content is missing", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isSpellCheckEnabled) {
            sendText(content);
            return;
        }
        GroupChatTranslationAndSpellCheckHelper.spellCheckMessage(this, content, apiService, new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit leaves the body null for an error response, so a failed check also
                // sends the original text.
                sendText(response.body() != null ? response.body() : content);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                sendText(content);
            }
        });
    }

    /**
     * Sends the message as JSON to /app/sendMessage/chat/<chatId>, as PrivateChatActivity does; it
     * appears in the list when the server's copy comes back as a NEW_MESSAGE broadcast. The client
     * is taken from the service at each send, because the service replaces it on reconnect.
     */
    private void sendText(String content) {
        // A null callService (not yet connected, or disconnected) and a null client are both
        // handled by the check below.
        StompClient stompClient = callService != null ? callService.getStompClient() : null;
        if (stompClient == null || !stompClient.isConnected()) {
            Toast.makeText(this, "WebSocket not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonMessage = new JSONObject();
            // The current time in milliseconds serves as the id in the outgoing JSON.
            jsonMessage.put("id", System.currentTimeMillis());
            jsonMessage.put("content", content);
            jsonMessage.put("sender", new JSONObject()
                    .put("id", currentUserId)
                    .put("username", username)
                    .put("avatar", getSharedPreferences("prefs", MODE_PRIVATE).getString("avatar", null)));
            // Only the chat's id is sent; the receiving side does not read the JSON's chat, since
            // parseMessage sets it from this screen.
            jsonMessage.put("chat", new JSONObject().put("id", chatId));
            jsonMessage.put("delivered_status", false);
            jsonMessage.put("read_status", false);
            jsonMessage.put("messageType", "text");
            // The send completes or fails on an io thread, and its result is observed on the main
            // thread, where the input field and the toast are touched.
            stompClient.send("/app/sendMessage/chat/" + chatId, jsonMessage.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> inputMessage.setText(""), throwable -> {
                        Log.e(TAG, "Error sending message: " + throwable.getMessage());
                        Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show();
                    });
        } catch (JSONException e) {
            // A build failure is only logged; the user gets no toast and the text stays in the
            // field.
            Log.e(TAG, "Error preparing message JSON: " + e.getMessage());
        }
    }

    private void scrollToBottom() {
        // With an empty list the last position would be -1, so scrolling is skipped.
        if (!messages.isEmpty()) {
            messageList.smoothScrollToPosition(messages.size() - 1);
        }
    }
}
