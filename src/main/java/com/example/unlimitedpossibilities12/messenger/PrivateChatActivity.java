/*
 * Runs the screen for a two-person chat: it loads the chat, the partner and the message history
 * over REST through ApiService, and sends messages, read receipts, deletions and typing events
 * over the StompClient it borrows from the bound CallService. New messages, incoming and cancelled
 * calls, partner status and typing events arrive as local broadcasts and are matched against the
 * current chatId. The messages list is the one shared model: MessageAdapter and
 * PrivateChatTranslationAndSpellCheckHelper both work on it, and updateMessages is the main path
 * that changes it. Per-chat settings for translation, spell check, TTS and transcription live in
 * the "chat_prefs" preferences, under keys ending in the chatId. The order of calls matters:
 * onCreate reads settings and starts user validation, which rebuilds the adapter and then fetches
 * the chat; binding the service supplies the STOMP client; receivers live between onStart and
 * onStop.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.FileUploadResponse;
import com.example.unlimitedpossibilities12.api.GenerateMessageRequest;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.MessageNotification;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.example.unlimitedpossibilities12.messenger.translate_and_spell_check.PrivateChatTranslationAndSpellCheckHelper;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

/**
 * Implements the adapter's edit and delete callbacks. All UI work, Retrofit callbacks (which
 * Retrofit delivers on the Android main thread) and the RxJava completions that use
 * observeOn(mainThread) touch the same fields, so no locking is used.
 */
public class PrivateChatActivity extends AppCompatActivity implements MessageAdapter.OnMessageActionListener {
    private static final String TAG = "PrivateChatActivity";
    /**
     * Request code for the system content picker. onActivityResult only treats a result as a
     * chosen attachment when it carries this code.
     */
    private static final int FILE_PICKER_REQUEST_CODE = 1;
    /**
     * Request code for the RECORD_AUDIO runtime prompt. onRequestPermissionsResult checks for it
     * before it starts recording.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 100;
    /**
     * Action strings for the LocalBroadcastManager filters registered in onStart. The filters
     * match exactly, so the sender of each broadcast must use the identical string.
     */
    private static final String ACTION_NEW_MESSAGE = "com.example.unlimitedpossibilities12.NEW_MESSAGE";
    private static final String ACTION_END_CALL = "com.example.unlimitedpossibilities12.END_CALL";
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";
    private static final String USER_STATUS = "com.example.unlimitedpossibilities12.USER_STATUS";
    /**
     * Extra keys read by userStatusReceiver. The user id is read as a long and compared with
     * partnerId.
     */
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_ONLINE = "online";

    /**
     * Id of the open chat, read from the launching intent; -1 means it was missing and the
     * activity finishes. It is the suffix of every per-chat preference key, and onNewIntent can
     * change it later.
     */
    private long chatId;
    private String username;
    /**
     * Starts as the id cached in "prefs" and is replaced by the server's id in
     * validateUserAndFetchData. Sender ids are compared with it to decide what is the user's own
     * message (edit, delete, status polling) and what gets a read receipt.
     */
    private int currentUserId;
    /**
     * Stays -1 until fetchChatData resolves the partner by username. Status requests and
     * USER_STATUS broadcasts are ignored while it is -1.
     */
    private long partnerId = -1; // ID собеседника
    /**
     * Obtained from CallService in initStompClient once the service connects, and null before
     * that. Every send checks isConnected first and skips or shows a toast when the client is
     * down.
     */
    private StompClient stompClient;
    /**
     * The single list of displayed messages, passed by reference to MessageAdapter and the helper.
     * fetchChatData clears and refills it in place instead of replacing it, so that every holder
     * keeps seeing the same list.
     */
    private List<Message> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    private RecyclerView messageList;
    private EditText inputMessage;
    /**
     * The content URI of the attachment chosen in the picker. While it is non-null, sendMessage
     * treats the message as a file, and the send icon shows even with empty text. resetForm or a
     * tap on the attachment label clears it.
     */
    private Uri selectedFileUri;
    private TextView attachedFileTextView;
    private ApiService apiService;
    /**
     * Set by onEdit. While it is non-null, sendMessageWithFile sends this id instead of a fresh
     * temporary one, so the server receives an existing message id. resetForm clears it after a
     * successful send.
     */
    private Long editingMessageId;
    /**
     * Server chat name. getChatPartnerName and checkMessageStatus read it as two usernames joined
     * by "_". It may still be null while the first requests are in flight.
     */
    private String chatName;
    private TextView chatNameTextView;
    /**
     * The call waiting for the user's answer. callReceiver or handleIntent sets it; acceptCall,
     * rejectCall and a matching END_CALL broadcast clear it.
     */
    private CallRequest incomingCall;
    private CallService callService;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver endCallReceiver;
    private BroadcastReceiver userStatusReceiver;
    /**
     * Created on the main thread with the activity, so its delayed runnables (status checks and
     * retries) run on the main thread. onDestroy removes every pending callback.
     */
    private Handler handler = new Handler();
    /**
     * Minimum gap between two immediate runs of checkMessagesStatus in scheduleStatusCheck.
     */
    private static final long STATUS_CHECK_DEBOUNCE_MS = 5000;
    private long lastStatusCheckTime = 0;
    /**
     * Set just before a STOMP send and cleared at the end of the next updateMessages call. It
     * makes the echo of the user's own message scroll the list to the bottom.
     */
    private boolean isMessageJustSent = false;
    private boolean isBound;
    private boolean isBindRequested;

    private MediaRecorder mediaRecorder;
    /**
     * True between a successful MediaRecorder.start and stop. While it is true, the mic icon stops
     * recording instead of starting it, and attachment taps are swallowed.
     */
    private boolean isRecording = false;
    /**
     * Cache file of the current or last voice recording. sendMessage also counts it as content,
     * and it is deleted after a successful upload or in resetForm.
     */
    private File audioFile;
    private MediaPlayer mediaPlayer;

    private TextView translationTextView;
    private boolean isTranslationEnabled;
    private String translationLanguage;
    /**
     * Messages waiting for translation while another is in flight. isTranslating marks an active
     * request; each completion clears the flag and pulls the next entry from the front.
     */
    private List<Message> translationQueue = new ArrayList<>();
    private boolean isTranslating = false;
    /**
     * ALL and NEW_ONLY translate automatically, with NEW_ONLY passed on as a flag. SELECTIVELY
     * starts no automatic translation anywhere in this class.
     */
    private TranslationSettingsFragment.TranslationMode translationMode = TranslationSettingsFragment.TranslationMode.ALL;
    private ImageView translationIconView;

    private TextView spellCheckIndicator;
    private TextView spellCheckIconView;
    private boolean isSpellCheckEnabled;
    /**
     * ISO zoned time at which spell check was switched on, or null. sendMessage spell-checks only
     * when the flag is true and this value is non-null.
     */
    private String spellCheckEnabledTimestamp;

    private boolean isTTSEnabled;
    private TextView ttsIndicator;
    private ImageView ttsIconView;

    private ImageView transcriptionIconView;
    private boolean isTranscriptionEnabled;
    private TranscriptionSettingsFragment.TranscriptionMode transcriptionMode = TranscriptionSettingsFragment.TranscriptionMode.ALL;
    private Drawable aiSparkleDrawable;
    private TextView transcriptionIndicator;
    /**
     * Audio messages waiting for transcription, drained one at a time with isTranscribing as the
     * busy flag, the same way as translationQueue.
     */
    private List<Message> transcriptionQueue = new ArrayList<>();
    private boolean isTranscribing = false;

    /**
     * Builds the UI and registers the listeners before chatId is read from the intent. This order
     * works because the listeners read the chatId field only when they fire. Settings are then
     * restored from preferences and the parameters are validated. User validation, the service
     * start and bind, and the creation of the broadcast receivers follow; the receivers are
     * registered later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false); // скрываем название по умолчанию
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Per-chat settings store. Every key ends with the chatId, so each chat keeps its own
        // translation, spell check, TTS and transcription state.
        SharedPreferences lang_prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);

        apiService = ApiClient.getApiService();

        // Initialize views
        chatNameTextView = findViewById(R.id.chat_name_text_view);
        inputMessage = findViewById(R.id.input_message);
        messageList = findViewById(R.id.message_list);
        // TextView прикреплённого файла
        attachedFileTextView = findViewById(R.id.attached_file_text_view);

        // Translation views
        translationTextView = findViewById(R.id.translation_indicator);
        translationIconView = findViewById(R.id.translation_icon);
        spellCheckIndicator = findViewById(R.id.spell_check_indicator);
        spellCheckIconView = findViewById(R.id.spell_check_icon);
        ttsIndicator = findViewById(R.id.tts_indicator);
        ttsIconView = findViewById(R.id.tts_icon);
        transcriptionIndicator = findViewById(R.id.transcription_indicator);
        transcriptionIconView = findViewById(R.id.transcription_icon);
        tvTyping = findViewById(R.id.tv_typing);

        // Setup RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With stackFromEnd the items fill from the bottom, so a short history sits above the
        // input field and new items appear at the end.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // Built with -1 as the user id because the real id is not known yet.
        // validateUserAndFetchData creates a new adapter with the server id and swaps it in.
        messageAdapter = new MessageAdapter(this, messages, -1, this, isTranslationEnabled, isTranscriptionEnabled);
        messageList.setAdapter(messageAdapter);

        ImageView assistantIcon = findViewById(R.id.assistant_icon);
        assistantIcon.setOnClickListener(v -> {
            AssistantChatDialogFragment dialog = new AssistantChatDialogFragment();
            dialog.show(getSupportFragmentManager(), "AssistantChatDialog");
        });

        if (translationIconView != null) {
            translationIconView.setOnClickListener(v -> {
                // Receives the settings chosen in the dialog and saves enabled, language and mode
                // under this chat's keys. Enabling also stores the current ISO zoned time as the
                // moment translation started, and disabling removes that key. The indicator, the
                // icon and the adapter are then refreshed.
                TranslationSettingsFragment translationFragment = new TranslationSettingsFragment((enabled, language, mode) -> {
                    isTranslationEnabled = enabled;
                    translationLanguage = language;
                    translationMode = mode;
                    SharedPreferences.Editor prefsEditor = lang_prefs.edit();
                    prefsEditor.putBoolean("translation_enabled_" + chatId, enabled);
                    prefsEditor.putString("translation_language_" + chatId, language);
                    prefsEditor.putString("translation_mode_" + chatId, mode.name());
                    if (enabled) {
                        String timestamp = ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
                        prefsEditor.putString("translation_enabled_timestamp_" + chatId, timestamp);
                        Log.d(TAG, "Saved translation enabled timestamp: " + timestamp);
                    } else {
                        prefsEditor.remove("translation_enabled_timestamp_" + chatId);
                        Log.d(TAG, "Removed translation enabled timestamp");
                    }
                    prefsEditor.apply();
                    PrivateChatTranslationAndSpellCheckHelper.updateTranslationIndicator(this, translationTextView, isTranslationEnabled, translationLanguage);
                    PrivateChatTranslationAndSpellCheckHelper.updateTranslationIcon(this, translationIconView, isTranslationEnabled);
                    messageAdapter.setTranslationEnabled(enabled);
                    // Turning translation off clears the stored translations. Turning it on in ALL
                    // or NEW_ONLY translates the loaded history, passing true for NEW_ONLY, with
                    // translateNextMessage as the continuation that drains the queue. SELECTIVELY
                    // starts nothing here.
                    if (!enabled) {
                        PrivateChatTranslationAndSpellCheckHelper.clearTranslations(this, messages, chatId, translationQueue, messageAdapter);
                    } else if (mode != TranslationSettingsFragment.TranslationMode.SELECTIVELY) {
                        PrivateChatTranslationAndSpellCheckHelper.translateExistingMessages(this, messages, isTranslationEnabled, translationLanguage, mode == TranslationSettingsFragment.TranslationMode.NEW_ONLY, chatId, translationQueue, messageAdapter, () -> translateNextMessage());
                    }
                    messageAdapter.notifyDataSetChanged();
                    Log.d(TAG, "Translation settings applied: enabled=" + enabled + ", language=" + language + ", mode=" + mode);
                });
                // The dialog gets the chatId as an argument so it knows which chat's settings it
                // is editing.
                Bundle args = new Bundle();
                args.putLong("chatId", chatId);
                translationFragment.setArguments(args);
                translationFragment.show(getSupportFragmentManager(), "TranslationSettings");
            });
        } else {
            Log.e(TAG, "translationIconView is null");
        }

        if (spellCheckIconView != null) {
            spellCheckIconView.setOnClickListener(v -> {
                // Toggles spell check for this chat and saves the flag. The enable timestamp is
                // set when it turns on and cleared when it turns off, because sendMessage requires
                // both to be set before it spell-checks.
                isSpellCheckEnabled = !isSpellCheckEnabled;
                SharedPreferences.Editor prefsEditor = lang_prefs.edit();
                prefsEditor.putBoolean("spell_check_enabled_" + chatId, isSpellCheckEnabled);
                if (isSpellCheckEnabled) {
                    spellCheckEnabledTimestamp = ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
                    prefsEditor.putString("spell_check_enabled_timestamp_" + chatId, spellCheckEnabledTimestamp);
                    Log.d(TAG, "Saved spell check enabled timestamp: " + spellCheckEnabledTimestamp);
                } else {
                    spellCheckEnabledTimestamp = null;
                    prefsEditor.remove("spell_check_enabled_timestamp_" + chatId);
                    Log.d(TAG, "Removed spell check enabled timestamp");
                }
                prefsEditor.apply();
                PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIndicator(this, spellCheckIndicator, isSpellCheckEnabled);
                PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIcon(this, spellCheckIconView, isSpellCheckEnabled);
                Log.d(TAG, "Spell check toggled: enabled=" + isSpellCheckEnabled);
            });
        } else {
            Log.e(TAG, "spellCheckIconView is null");
        }

        if (ttsIconView != null) {
            ttsIconView.setOnClickListener(v -> {
                // TTS has no mode or timestamp: the flag is saved, the indicator and icon are
                // redrawn, and the adapter is told so rows can redraw with the new setting.
                isTTSEnabled = !isTTSEnabled;
                SharedPreferences.Editor prefsEditor = lang_prefs.edit();
                prefsEditor.putBoolean("tts_enabled_" + chatId, isTTSEnabled);
                prefsEditor.apply();
                updateTTSIndicator();
                updateTTSIcon();
                messageAdapter.setTTSEnabled(isTTSEnabled);
                messageAdapter.notifyDataSetChanged();
                Log.d(TAG, "TTS toggled: enabled=" + isTTSEnabled);
            });
        } else {
            Log.e(TAG, "ttsIconView is null");
        }

        if (transcriptionIconView != null) {
            transcriptionIconView.setOnClickListener(v -> {
                // Same pattern as translation. Enabling saves the mode and a start timestamp,
                // which updateMessages later compares with each incoming audio message to decide
                // whether to transcribe it.
                TranscriptionSettingsFragment transcriptionFragment = new TranscriptionSettingsFragment((enabled, mode) -> {
                    isTranscriptionEnabled = enabled;
                    transcriptionMode = mode;
                    SharedPreferences.Editor prefsEditor = lang_prefs.edit();
                    prefsEditor.putBoolean("transcription_enabled_" + chatId, enabled);
                    prefsEditor.putString("transcription_mode_" + chatId, mode.name());
                    if (enabled) {
                        String timestamp = ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
                        prefsEditor.putString("transcription_enabled_timestamp_" + chatId, timestamp);
                        Log.d(TAG, "Saved transcription enabled timestamp: " + timestamp);
                    } else {
                        prefsEditor.remove("transcription_enabled_timestamp_" + chatId);
                        Log.d(TAG, "Removed transcription enabled timestamp");
                    }
                    prefsEditor.apply();
                    PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIndicator(this, transcriptionIndicator, isTranscriptionEnabled);
                    PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIcon(this, transcriptionIconView, isTranscriptionEnabled);
                    messageAdapter.setTranscriptionEnabled(isTranscriptionEnabled);
                    // Disabling clears stored transcriptions. Enabling in a non-SELECTIVELY mode
                    // transcribes existing messages, with transcribeNextMessage draining
                    // transcriptionQueue afterwards.
                    if (!enabled) {
                        PrivateChatTranslationAndSpellCheckHelper.clearTranscriptions(this, messages, chatId, messageAdapter);
                    } else if (mode != TranscriptionSettingsFragment.TranscriptionMode.SELECTIVELY) {
                        PrivateChatTranslationAndSpellCheckHelper.transcribeExistingMessages(this, messages, isTranscriptionEnabled, transcriptionMode, chatId, transcriptionQueue, messageAdapter, () -> transcribeNextMessage());
                    }
                    messageAdapter.notifyDataSetChanged();
                    Log.d(TAG, "Transcription settings applied: enabled=" + enabled + ", mode=" + mode);
                });
                Bundle args = new Bundle();
                args.putLong("chatId", chatId);
                transcriptionFragment.setArguments(args);
                transcriptionFragment.show(getSupportFragmentManager(), "TranscriptionSettings");
            });
        } else {
            Log.e(TAG, "transcriptionIconView is null");
        }

        // Read only now, after the listeners were attached; they read the field at click time and
        // see this value.
        chatId = getIntent().getLongExtra("chatId", -1);
        username = getSharedPreferences("prefs", MODE_PRIVATE).getString("username", "");
        currentUserId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("userId", -1);
        isTranslationEnabled = lang_prefs.getBoolean("translation_enabled_" + chatId, false);
        translationLanguage = lang_prefs.getString("translation_language_" + chatId, "auto");
        // The stored string is the enum name written by the settings callback, and valueOf maps it
        // back to the constant. Without a stored value the default is ALL.
        translationMode = TranslationSettingsFragment.TranslationMode.valueOf(lang_prefs.getString("translation_mode_" + chatId, TranslationSettingsFragment.TranslationMode.ALL.name()));
        PrivateChatTranslationAndSpellCheckHelper.updateTranslationIndicator(this, translationTextView, isTranslationEnabled, translationLanguage);
        PrivateChatTranslationAndSpellCheckHelper.updateTranslationIcon(this, translationIconView, isTranslationEnabled);
        isSpellCheckEnabled = lang_prefs.getBoolean("spell_check_enabled_" + chatId, false);
        spellCheckEnabledTimestamp = lang_prefs.getString("spell_check_enabled_timestamp_" + chatId, null);
        PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIndicator(this, spellCheckIndicator, isSpellCheckEnabled);
        PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIcon(this, spellCheckIconView, isSpellCheckEnabled);
        isTTSEnabled = lang_prefs.getBoolean("tts_enabled_" + chatId, false);
        updateTTSIndicator();
        updateTTSIcon();
        isTranscriptionEnabled = lang_prefs.getBoolean("transcription_enabled_" + chatId, false);
        transcriptionMode = TranscriptionSettingsFragment.TranscriptionMode.valueOf(lang_prefs.getString("transcription_mode_" + chatId, TranscriptionSettingsFragment.TranscriptionMode.ALL.name()));
        PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIndicator(this, transcriptionIndicator, isTranscriptionEnabled);
        PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIcon(this, transcriptionIconView, isTranscriptionEnabled);

        // A chat id of -1 or an empty cached username means the activity cannot work. It shows a
        // toast and finishes before any network call, service binding or receiver creation.
        if (chatId == -1 || username.isEmpty()) {
            Log.e(TAG, "Invalid parameters: chatId=" + chatId + ", username=" + username);
            Toast.makeText(this, "Invalid chat or user data", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Asynchronous: the history is loaded only after the server confirms the user, inside the
        // callback.
        validateUserAndFetchData();

        // Track user interaction
        findViewById(android.R.id.content).setOnClickListener(v -> {
            userInteracted = true;
        });

        // Tap handler to detach file
        attachedFileTextView.setOnClickListener(v -> {
            if (selectedFileUri != null) {
                selectedFileUri = null;
                attachedFileTextView.setVisibility(TextView.GONE);
                updateInputIcons();
                Log.d(TAG, "File detached");
                Toast.makeText(this, "File detached", Toast.LENGTH_SHORT).show();
            }
        });

        // Enter on key down sends the message and returns true, which consumes the key so no
        // newline is inserted. With Shift held it returns false, and the EditText inserts the line
        // break itself.
        inputMessage.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!event.isShiftPressed()) { // Проверяем, что Shift не нажат
                    sendMessage();
                    return true;
                }
            }
            return false;
        });

        aiSparkleDrawable = ContextCompat.getDrawable(this, R.drawable.ic_ai_sparkle);
        if (aiSparkleDrawable != null) {
            aiSparkleDrawable.setTint(Color.parseColor("#757575"));
        }

        updateInputIcons();

        // Hit-tests the compound drawables: index 0 is the left attachment icon and index 2 the
        // right one. For example, with getRight 1000, a right icon 48 wide and paddingEnd 16, a
        // raw X of 936 or more counts as the send area.
        inputMessage.setOnTouchListener((v, event) -> {
            Drawable attachment = inputMessage.getCompoundDrawables()[0];
            Drawable rightDrawable = inputMessage.getCompoundDrawables()[2];
            float attachmentWidth = attachment != null ? attachment.getBounds().width() : 0;
            float rightWidth = rightDrawable != null ? rightDrawable.getBounds().width() : 0;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Проверяем, находится ли касание в области отправки
                if (rightDrawable != null && event.getRawX() >= inputMessage.getRight() - rightWidth - inputMessage.getPaddingEnd()) {
                    if (!isRecording && (inputMessage.getText().length() > 0 || selectedFileUri != null)) {
                        Drawable sendIcon = ContextCompat.getDrawable(this, R.drawable.ic_send);
                        if (sendIcon != null) {
                            sendIcon.setTint(Color.parseColor("#01579B"));
                            inputMessage.setCompoundDrawablesWithIntrinsicBounds(attachment, null, sendIcon, null);
                            inputMessage.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        }
                        Log.d(TAG, "Send icon pressed (ACTION_DOWN)");
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Возвращаем исходный масштаб и иконки
                inputMessage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                // On release the scale and icons are restored first, then the attachment area is
                // tested. A hit opens the picker unless a recording is running; in both cases it
                // returns true, so the EditText does not also handle the tap.
                updateInputIcons();

                // Проверяем клик по иконке вложения
                if (attachment != null && event.getRawX() <= inputMessage.getLeft() + attachmentWidth + inputMessage.getPaddingStart()) {
                    Log.d(TAG, "Attachment icon clicked");
                    if (!isRecording) {
                        openFilePicker();
                        return true;
                    }
                    return true;
                }
            }
            // Any other touch goes on to the EditText's own handling, such as focus and cursor
            // placement.
            return false; // Позволяем другим обработчикам обрабатывать событие
        });

        inputMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Text changed, length=" + s.length() + ", isRecording=" + isRecording + ", selectedFileUri=" + selectedFileUri);
                updateInputIcons();

                String content = s != null ? s.toString().trim() : "";

                // Sends at most one TYPING event per TYPING_DEBOUNCE_MS, and only for non-blank
                // text. For example, edits at 0, 1000 and 2500 ms send events at 0 and 2500, since
                // 2500 − 0 ≥ 2400.
                long now = System.currentTimeMillis();
                if (!content.isEmpty() && now - lastTypingSentTime >= TYPING_DEBOUNCE_MS) {
                    sendTypingEvent(true);
                    lastTypingSentTime = now;
                }
            }
        });

        ImageView aiIcon = findViewById(R.id.ai_assist_icon);
        ImageView micIcon = findViewById(R.id.mic_icon);
        if (aiIcon != null) {
            aiIcon.setOnClickListener(v -> {
                showAiMessageGeneratorDialog();
                Log.d(TAG, "AI assist icon clicked");
            });
        }
        if (micIcon != null) {
            // The same icon starts and stops recording. Starting goes through the permission
            // check; stopping also uploads the recording.
            micIcon.setOnClickListener(v -> {
                if (isRecording) {
                    stopRecording();
                } else {
                    requestAudioPermission();
                }
                Log.d(TAG, "Mic icon clicked");
            });
        }

        ImageView sendIcon = findViewById(R.id.send_icon);
        if (sendIcon != null) {
            // Both animations run at the same time as sendMessage, which is called right away
            // without waiting for them.
            sendIcon.setOnClickListener(v -> {
                // Анимация иконки отправки
                v.animate()
                        .scaleX(0.85f)
                        .scaleY(0.85f)
                        .setDuration(80)
                        .withEndAction(() -> v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100)
                                .start())
                        .start();

                // анимация поля ввода
                inputMessage.animate()
                        .scaleX(0.98f)
                        .scaleY(0.98f)
                        .setDuration(60)
                        .withEndAction(() -> inputMessage.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(80)
                                .start())
                        .start();

                // sendMessage reads the current input text and attachment fields itself.
                sendMessage();
                Log.d(TAG, "Send icon clicked");
            });
        }

        // Subscribe to chat updates via CallService
        Intent serviceIntent = new Intent(this, CallService.class);
        // The SUBSCRIBE_CHAT action and chatId extras ask CallService to follow this chat.
        // startService keeps the service running apart from the binding, and bindService delivers
        // the binder through connection.
        serviceIntent.putExtra("action", "SUBSCRIBE_CHAT");
        serviceIntent.putExtra("chatId", chatId);
        startService(serviceIntent);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected later sets
        // callService and the STOMP client.
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // BroadcastReceiver for call notifications
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows the incoming-call dialog for a broadcast CallRequest. The isFinishing and
                // isDestroyed checks stop fragment transactions on an activity that is going away.
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                if (callRequest != null && !isFinishing() && !isDestroyed()) {
                    showIncomingCallDialog(callRequest);
                } else {
                    Log.w(TAG, "Received call broadcast but activity is not in a valid state");
                }
            }
        };

        // BroadcastReceiver for new messages
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turns a NEW_MESSAGE broadcast for this chat into a Message. Broadcasts for other
                // chat ids are ignored. Parse errors, such as a missing "id" or a missing sender
                // "id" (getLong and getInt throw), are caught, so the message is dropped rather
                // than crashing the receiver.
                if (ACTION_NEW_MESSAGE.equals(intent.getAction())) {
                    long receivedChatId = intent.getLongExtra("chatId", -1);
                    Log.d(TAG, "Received message broadcast: receivedChatId=" + receivedChatId + ", current chatId=" + chatId);
                    if (receivedChatId == chatId) {
                        String messageJson = intent.getStringExtra("messageJson");
                        Log.d(TAG, "Received message JSON for chatId=" + chatId + ": " + messageJson);
                        try {
                            JSONObject msgJson = new JSONObject(messageJson);
                            Log.d(TAG, "Parsed JSON fields: id=" + msgJson.optLong("id") +
                                    ", content=" + msgJson.optString("content", "<null>") +
                                    ", delivered_status=" + msgJson.optBoolean("delivered_status", false) +
                                    ", read_status=" + msgJson.optBoolean("read_status", false) +
                                    ", fileUrl=" + msgJson.optString("fileUrl", "<null>") +
                                    ", sender=" + (msgJson.has("sender") && !msgJson.isNull("sender") ? msgJson.getJSONObject("sender").toString() : "<null>") +
                                    ", timestamp=" + msgJson.optString("timestamp", "<null>"));
                            Message newMessage = new Message();
                            newMessage.setId(msgJson.getLong("id"));
                            newMessage.setContent(msgJson.optString("content", ""));
                            User sender = new User();
                            if (msgJson.has("sender") && !msgJson.isNull("sender")) {
                                JSONObject senderJson = msgJson.getJSONObject("sender");
                                sender.setId(senderJson.getInt("id"));
                                sender.setUsername(senderJson.optString("username", "Unknown"));
                                sender.setAvatar(senderJson.optString("avatar", null));
                            } else {
                                sender.setId(-1);
                                sender.setUsername("Unknown");
                                Log.w(TAG, "Sender is null for message id=" + newMessage.getId());
                            }
                            newMessage.setSender(sender);
                            // The Chat is always built from the local chatId and chatName,
                            // whatever chat data the JSON contains.
                            Chat chat = new Chat(chatId, chatName);
                            newMessage.setChat(chat);
                            newMessage.setFileUrl(msgJson.optString("fileUrl", null));
                            newMessage.setDelivered(msgJson.optBoolean("delivered_status", false));
                            newMessage.setRead(msgJson.optBoolean("read_status", false));
                            String timestamp = msgJson.optString("timestamp", null);
                            // An absent or empty timestamp is replaced by the current time, so
                            // sorting and time display always have a value.
                            newMessage.setTimestamp(timestamp != null && !timestamp.isEmpty() ? timestamp : generateCurrentTimestamp());
                            String messageType = msgJson.optString("messageType", null);
                            if (messageType == null || messageType.isEmpty()) {
                                // Проверяем fileUrl для определения типа
                                String fileUrl = msgJson.optString("fileUrl", null);
                                // A missing messageType is inferred from the file URL. For
                                // example, ".../a.webm" becomes "audio", while any other URL, or
                                // none, becomes "text".
                                messageType = (fileUrl != null && fileUrl.endsWith(".webm")) ? "audio" : "text";
                                Log.w(TAG, "messageType is null/empty for id=" + newMessage.getId() + ", set to: " + messageType);
                            }
                            newMessage.setMessageType(messageType);
                            Log.d(TAG, "Parsed message: id=" + newMessage.getId() + ", messageType=" + messageType + ", fileUrl=" + newMessage.getFileUrl());
                            // updateMessages moves the rest of the work onto the UI thread.
                            updateMessages(newMessage);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing received message: " + e.getMessage(), e);
                        }
                    }
                }
            }
        };

        // BroadcastReceiver for end call notifications
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received END_CALL broadcast with intent: " + intent.toString());
                // Only an END_CALL whose roomId matches the pending call closes the dialog, shows
                // the toast and clears incomingCall. A broadcast without a roomId, or for another
                // room, changes nothing.
                String roomId = intent.getStringExtra("roomId");
                Log.d(TAG, "END_CALL for roomId: " + roomId + ", incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null"));
                if (roomId == null) {
                    Log.e(TAG, "roomId is null in END_CALL broadcast");
                    return;
                }
                if (incomingCall != null && roomId.equals(incomingCall.getRoomId())) {
                    Log.d(TAG, "Processing endCall for matching roomId: " + roomId);
                    IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) getSupportFragmentManager()
                            .findFragmentByTag("IncomingCallDialog");
                    if (dialog != null && dialog.isAdded()) {
                        try {
                            // dismissAllowingStateLoss does not throw when the activity state is
                            // already saved, unlike dismiss.
                            dialog.dismissAllowingStateLoss();
                            Log.d(TAG, "Incoming call dialog dismissed for roomId: " + roomId);
                        } catch (Exception e) {
                            Log.e(TAG, "Error dismissing dialog: " + e.getMessage());
                        }
                    } else {
                        Log.d(TAG, "No active dialog found for IncomingCallDialog");
                    }
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(PrivateChatActivity.this, "The caller cancelled the call.", Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Toast shown for roomId: " + roomId);
                    }
                    incomingCall = null;
                    Log.d(TAG, "incomingCall reset for roomId: " + roomId);
                } else {
                    Log.w(TAG, "No matching incoming call for roomId: " + roomId + ", current incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null"));
                }
            }
        };

        // BroadcastReceiver for user status updates
        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the partner's status reaches the adapter; updates for other users are
                // logged and dropped.
                if (USER_STATUS.equals(intent.getAction())) {
                    long userId = intent.getLongExtra(EXTRA_USER_ID, -1);
                    boolean online = intent.getBooleanExtra(EXTRA_ONLINE, false);
                    Log.d(TAG, "Received USER_STATUS broadcast: userId=" + userId + ", online=" + online);
                    if (userId == partnerId) {
                        messageAdapter.updateUserStatus(userId, online);
                        Log.d(TAG, "Updating adapter status for partnerId=" + userId);
                    }
                }
            }
        };
    }

    /**
     * Needs a bound service and a known partnerId. It is called from onStart and again after the
     * partner is resolved in fetchChatData. When a condition is missing it only logs.
     */
    private void requestPartnerStatus() {
        if (isBound && callService != null && partnerId != -1) {
            Log.d(TAG, "Requesting status for partnerId=" + partnerId);
            callService.requestUserStatus(partnerId);
        } else {
            Log.w(TAG, "Cannot request partner status: isBound=" + isBound + ", partnerId=" + partnerId);
        }
    }

    /**
     * Confirms the cached username with the server and takes the server's id as currentUserId,
     * then writes both back to "prefs". The adapter is then rebuilt with that id, and only after
     * that are the chat and history fetched. Both a failed response and a network error finish the
     * activity.
     */
    private void validateUserAndFetchData() {
        apiService.getUserByUsername(username).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    currentUserId = response.body().getId();
                    Log.d(TAG, "Validated user: id=" + currentUserId + ", username=" + username);
                    // Update adapter with correct userId
                    getSharedPreferences("prefs", MODE_PRIVATE)
                            .edit()
                            .putInt("userId", currentUserId)
                            .putString("username", username)
                            .apply();
                    SharedPreferences lang_prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
                    // The translation flag is re-read from preferences so the new adapter starts
                    // with the stored value.
                    isTranslationEnabled = lang_prefs.getBoolean("translation_enabled_" + chatId, false);
                    // Replaces the field. Later code uses this adapter, and the one built in
                    // onCreate is no longer attached to the list.
                    messageAdapter = new MessageAdapter(PrivateChatActivity.this, messages, currentUserId, PrivateChatActivity.this, isTranslationEnabled, isTranscriptionEnabled);
                    messageAdapter.setTTSEnabled(isTTSEnabled);
                    messageList.setAdapter(messageAdapter);
                    fetchChatData();
                } else {
                    Log.e(TAG, "Failed to validate user: code=" + response.code());
                    Toast.makeText(PrivateChatActivity.this, "Failed to validate user", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Error validating user: " + t.getMessage());
                Toast.makeText(PrivateChatActivity.this, "Error validating user: " + t.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * Set to true by a tap on the root content view.
     */
    private boolean userInteracted = false;

    /**
     * Registers the four broadcast receivers and the typing receiver for the visible period, and
     * asks for the partner's status again if the partner is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The application context is used for LocalBroadcastManager here, in onStop and in
        // onDestroy, so registration and unregistration go through the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(callReceiver, new IntentFilter(ACTION_SHOW_CALL_DIALOG));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(messageReceiver, new IntentFilter(ACTION_NEW_MESSAGE));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(endCallReceiver, new IntentFilter(ACTION_END_CALL));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(userStatusReceiver, new IntentFilter(USER_STATUS));
        registerTypingReceiver();
        Log.d(TAG, "Receivers registered in onStart, including endCallReceiver for " + ACTION_END_CALL + " and TYPING_EVENT");
        if (partnerId != -1) {
            requestPartnerStatus();
        }
    }

    /**
     * Unregisters the receivers registered in onStart. Broadcasts sent while the screen is stopped
     * are therefore not received.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        unregisterTypingReceiver();
        Log.d(TAG, "Receivers unregistered in onStop, including endCallReceiver");
        // Releases the portrait lock that onCreate and onStart set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Releases playback, stops TTS, unbinds, unregisters the receivers and drops pending handler
     * work, so delayed status checks never run after destruction. LocalBroadcastManager ignores a
     * receiver that is not registered, so repeating the onStop unregistration is harmless.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // stop is called only while playing, and IllegalStateException from a player in a bad
            // state is caught so teardown continues.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "MediaPlayer released in onDestroy");
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error releasing MediaPlayer in onDestroy: " + e.getMessage());
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
        }
        // messageAdapter is always set before this point because onCreate creates it before any
        // early return.
        messageAdapter.stopCurrentTTS();
        if (isBindRequested) {
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(typingReceiver);
            typingReceiver = null;
        }
        Log.d(TAG, "Receivers unregistered in onDestroy");
        // Passing null removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends two independent requests: chat metadata, followed by a partner lookup, and the full
     * message list. They can complete in either order, so messages may be stamped with a Chat
     * whose name is still null.
     */
    private void fetchChatData() {
        Log.d(TAG, "Fetching chat data for chatId=" + chatId);
        apiService.getChatById(chatId).enqueue(new Callback<Chat>() {
            @Override
            public void onResponse(Call<Chat> call, Response<Chat> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The displayed title is the partner's username taken from the chat name, not
                    // the raw chat name.
                    chatName = response.body().getName();
                    // getChatPartnerName needs chatName non-null, which is true here because it
                    // comes from the successful response body. The partner name is then used to
                    // look up the partner's user record for the id, the avatar and the status
                    // request.
                    String partnerName = getChatPartnerName(chatName);
                    chatNameTextView.setText(partnerName);
                    Log.d(TAG, "Chat fetched: name=" + chatName + ", displayed as: Chat with " + partnerName);

                    // Get partner info from username
                    apiService.getUserByUsername(partnerName).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                partnerId = response.body().getId(); // Сохраняем ID собеседника
                                Log.d(TAG, "Partner fetched: id=" + partnerId + ", username=" + partnerName);

                                // Обработка аватарки
                                String avatarUrl = response.body().getAvatar();
                                ImageView partnerAvatar = findViewById(R.id.partner_avatar);

                                if (avatarUrl != null && !avatarUrl.trim().isEmpty()) {
                                    // The avatar is a path relative to the server, prefixed with
                                    // its base address. Glide crops it to a circle and shows the
                                    // default avatar while loading and on error.
                                    Glide.with(PrivateChatActivity.this)
                                            .load("https://chat-server.example" + avatarUrl)
                                            .apply(new RequestOptions()
                                                    .circleCrop()
                                                    .placeholder(R.drawable.ic_default_avatar)
                                                    .error(R.drawable.ic_default_avatar))
                                            .into(partnerAvatar);
                                } else {
                                    // Without an avatar, a letter avatar shows the first character
                                    // upper-cased, for example "bob" becomes "B".
                                    String initial = partnerName.substring(0, 1).toUpperCase();
                                    LetterAvatarDrawable avatarDrawable = new LetterAvatarDrawable(initial);
                                    partnerAvatar.setImageDrawable(avatarDrawable);
                                }
                                // The profile intent carries the partner id as an int extra,
                                // converted from the long field. After this, the partner's status
                                // is requested now that partnerId is known.
                                if (partnerId != -1) {
                                    partnerAvatar.setOnClickListener(v -> {
                                        int userIdForProfile = (int) partnerId;
                                        Intent profileIntent = new Intent(PrivateChatActivity.this, UserProfileActivity.class);
                                        profileIntent.putExtra("userId", userIdForProfile);
                                        startActivity(profileIntent);
                                        Log.d(TAG, "Открыт профиль по клику на аватар в заголовке: userId(long)=" + partnerId + ", передан как int=" + userIdForProfile);
                                    });
                                } else {
                                    Log.w(TAG, "partnerId = -1, клик по аватару в заголовке отключён");
                                }

                                // === Запрашиваем актуальный статус ===
                                requestPartnerStatus();
                            } else {
                                Log.e(TAG, "Failed to fetch partner: code=" + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e(TAG, "Error fetching partner: " + t.getMessage());
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to fetch chat: code=" + response.code() + ", message=" + response.message());
                    Toast.makeText(PrivateChatActivity.this, "Failed to fetch chat data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Chat> call, Throwable t) {
                Log.e(TAG, "Error fetching chat: " + t.getMessage());
                Toast.makeText(PrivateChatActivity.this, "Error fetching chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Loads the whole history. It then restores cached translations and transcriptions,
        // refreshes the list, sends read receipts and starts status polling, in that order.
        apiService.getMessagesByChatId(chatId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Messages onResponse: isTranslationEnabled=" + isTranslationEnabled + ", translationMode=" + translationMode);
                    // Refilled in place so the adapter and the helper keep the same list
                    // reference.
                    messages.clear();
                    for (Message message : response.body()) {
                        // Messages from the server without a chat get one built locally, so later
                        // code can rely on getChat being non-null.
                        if (message.getChat() == null) {
                            message.setChat(new Chat(chatId, chatName));
                            Log.d(TAG, "Set chat for message id=" + message.getId() + ": chatId=" + chatId);
                        }
                        Log.d(TAG, "Fetched message id=" + message.getId() +
                                ", delivered=" + message.isDelivered() +
                                ", read=" + message.isRead() +
                                ", senderId=" + message.getSender().getId() +
                                ", timestamp=" + message.getTimestamp());

                        messages.add(message);
                    }
                    // Restores cached translations without calling the server. For chat 7 and
                    // message 42 the keys are "translation_7_42" and "translation_7_42_language",
                    // and both must be present.
                    if (isTranslationEnabled || isTranscriptionEnabled) {
                        SharedPreferences lang_prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
                        for (Message msg : messages) {
                            // Обрабатываем перевод
                            if (isTranslationEnabled) {
                                String translationKey = "translation_" + chatId + "_" + msg.getId();
                                if (lang_prefs.contains(translationKey)) {
                                    String translatedContent = lang_prefs.getString(translationKey, null);
                                    String translationLanguage = lang_prefs.getString(translationKey + "_language", null);
                                    if (translatedContent != null && translationLanguage != null) {
                                        msg.setTranslatedContent(translatedContent);
                                        msg.setTranslationLanguage(translationLanguage);
                                        Log.d(TAG, "Restored translation for message id=" + msg.getId() + ": " + translatedContent);
                                    }
                                }
                            }
                            // Обрабатываем расшифровку
                            if (isTranscriptionEnabled && "audio".equals(msg.getMessageType())) {
                                // Only audio messages have cached transcriptions, under
                                // "transcription_<chatId>_<messageId>".
                                String transcriptionKey = "transcription_" + chatId + "_" + msg.getId();
                                if (lang_prefs.contains(transcriptionKey)) {
                                    String transcribedContent = lang_prefs.getString(transcriptionKey, null);
                                    if (transcribedContent != null) {
                                        msg.setTranscribedContent(transcribedContent);
                                        Log.d(TAG, "Restored transcription for message id=" + msg.getId() + ": " + transcribedContent);
                                    }
                                }
                            }
                        }
                    }
                    // Read receipts go out after the list is shown. markAllMessagesAsRead sends
                    // nothing when STOMP is not yet connected.
                    messageAdapter.updateMessages(messages);
                    scrollToBottom();
                    markAllMessagesAsRead();
                    scheduleStatusCheck();
                    Log.d(TAG, "Messages fetched: count=" + messages.size());
                    // Automatic translation of the loaded history for ALL and NEW_ONLY. Its
                    // completion hands the queue, the busy flag and translateNextMessage to the
                    // helper's translateNextMessage.
                    if (isTranslationEnabled && translationMode != TranslationSettingsFragment.TranslationMode.SELECTIVELY) {
                        List<Message> translatedMessages = new ArrayList<>();
                        PrivateChatTranslationAndSpellCheckHelper.translateExistingMessages(PrivateChatActivity.this, messages, isTranslationEnabled, translationLanguage, translationMode == TranslationSettingsFragment.TranslationMode.NEW_ONLY, chatId, translationQueue, messageAdapter, () -> PrivateChatTranslationAndSpellCheckHelper.translateNextMessage(translationQueue, isTranslating, () -> translateNextMessage(), messageAdapter, messages, PrivateChatActivity.this, translatedMessages));
                    }
                } else {
                    Log.e(TAG, "Failed to fetch messages: code=" + response.code() + ", message=" + response.message());
                    Toast.makeText(PrivateChatActivity.this, "Failed to fetch messages", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                Log.e(TAG, "Error fetching messages: " + t.getMessage());
                Toast.makeText(PrivateChatActivity.this, "Error fetching messages: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Splits the chat name on "_" and returns the first part that is not the current username. For
     * example, "alice_bob" with username "bob" gives "alice"; "bob_bob" gives "Unknown".
     */
    private String getChatPartnerName(String chatName) {
        String[] names = chatName.split("_");
        for (String name : names) {
            if (!name.equals(username)) {
                return name;
            }
        }
        return "Unknown";
    }

    /**
     * Takes CallService's StompClient once the service is bound. The client is kept even when it
     * is not connected yet, because every send checks isConnected again. The toasts only tell the
     * user that sending will not work.
     */
    private void initStompClient() {
        if (isBound && callService != null) {
            stompClient = callService.getStompClient();
            if (stompClient != null && stompClient.isConnected()) {
                Log.d(TAG, "Using StompClient from CallService");
            } else {
                Log.e(TAG, "StompClient not available or not connected");
                Toast.makeText(this, "WebSocket connection not available", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e(TAG, "CallService not bound, cannot initialize StompClient");
            Toast.makeText(this, "Service not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The single place where one incoming or refreshed message changes the list. It runs on the UI
     * thread because it is called from broadcast receivers, RxJava completions and Retrofit
     * callbacks. Steps: handle deletion, replace or append by id, re-sync settings, queue
     * translation and transcription, refresh the adapter, scroll, send a read receipt.
     */
    private void updateMessages(Message newMessage) {
        runOnUiThread(() -> {
            // A message without a sender cannot be classed as own or partner, so it is dropped.
            if (newMessage == null || newMessage.getSender() == null) {
                Log.w(TAG, "Received null message or sender");
                return;
            }
            if (newMessage.getChat() == null) {
                newMessage.setChat(new Chat(chatId, chatName));
                Log.d(TAG, "Set chat for message id=" + newMessage.getId() + ": chatId=" + chatId);
            }
            Log.d(TAG, "Updating message: id=" + newMessage.getId() +
                    ", content=" + (newMessage.getContent() != null ? newMessage.getContent() : "<null>") +
                    ", delivered=" + newMessage.isDelivered() +
                    ", read=" + newMessage.isRead() +
                    ", timestamp=" + newMessage.getTimestamp() +
                    ", senderId=" + newMessage.getSender().getId() +
                    ", messageType=" + newMessage.getMessageType() +
                    ", isDeleted=" + "Message deleted".equals(newMessage.getContent()));

            // Content equal to "Message deleted" marks a deletion: every entry with that id is
            // removed, and nothing else runs for it.
            if ("Message deleted".equals(newMessage.getContent())) {
                boolean removed = messages.removeIf(msg -> msg.getId() == newMessage.getId());
                Log.d(TAG, "Message with id=" + newMessage.getId() + " removed (Message deleted), success=" + removed);
                messageAdapter.updateMessages(messages);
                return;
            }

            boolean isNewMessage = true;
            int existingIndex = -1;
            // Matches by id. The first match is replaced so the list keeps its order; no match
            // means the message is appended at the end.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getId() == newMessage.getId()) {
                    existingIndex = i;
                    isNewMessage = false;
                    break;
                }
            }

            if (existingIndex != -1) {
                Message oldMessage = messages.get(existingIndex);
                if (Objects.equals(oldMessage.getContent(), newMessage.getContent())) {
                    if (newMessage.getTranslatedContent() == null) {
                        newMessage.setTranslatedContent(oldMessage.getTranslatedContent());
                        newMessage.setTranslationLanguage(oldMessage.getTranslationLanguage());
                    }
                    if (newMessage.getTranscribedContent() == null) {
                        newMessage.setTranscribedContent(oldMessage.getTranscribedContent());
                    }
                }
                messages.set(existingIndex, newMessage);
                Log.d(TAG, "Updated message with id=" + newMessage.getId());
            } else {
                messages.add(newMessage);
                Log.d(TAG, "Added new message with id=" + newMessage.getId());
            }

            // Синхронизируем настройки
            SharedPreferences lang_prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
            // Settings are re-read from preferences on every update, so changes saved elsewhere
            // apply to the next incoming message.
            isTTSEnabled = lang_prefs.getBoolean("tts_enabled_" + chatId, false);
            isTranslationEnabled = lang_prefs.getBoolean("translation_enabled_" + chatId, false);
            isTranscriptionEnabled = lang_prefs.getBoolean("transcription_enabled_" + chatId, false);
            translationLanguage = lang_prefs.getString("translation_language_" + chatId, "auto");
            String modeStr = lang_prefs.getString("translation_mode_" + chatId, "ALL");
            // Guards against a stored mode name that does not match an enum constant and falls
            // back to ALL.
            try {
                translationMode = TranslationSettingsFragment.TranslationMode.valueOf(modeStr);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid translation mode: " + modeStr + ", defaulting to ALL");
                translationMode = TranslationSettingsFragment.TranslationMode.ALL;
            }
            messageAdapter.setTTSEnabled(isTTSEnabled);
            messageAdapter.setTranslationEnabled(isTranslationEnabled);
            messageAdapter.setTranscriptionEnabled(isTranscriptionEnabled);
            Log.d(TAG, "Synced settings: isTTSEnabled=" + isTTSEnabled +
                    ", isTranslationEnabled=" + isTranslationEnabled +
                    ", isTranscriptionEnabled=" + isTranscriptionEnabled +
                    ", translationLanguage=" + translationLanguage +
                    ", translationMode=" + translationMode +
                    " for message id=" + newMessage.getId());

            // Очищаем translatedContent для аудиосообщений
            if ("audio".equals(newMessage.getMessageType())) {
                // Audio messages never keep translation fields; their text comes from
                // transcription instead.
                newMessage.setTranslatedContent(null);
                newMessage.setTranslationLanguage(null);
                Log.d(TAG, "Cleared translatedContent and translationLanguage for audio message id=" + newMessage.getId());
            }

            // Обработка перевода
            if (isTranslationEnabled && newMessage.getTranslatedContent() == null && translationMode != TranslationSettingsFragment.TranslationMode.SELECTIVELY) {
                // Runs only for untranslated messages outside SELECTIVELY mode, and only when the
                // helper says the message counts as new for the current mode. One translation runs
                // at a time, and others wait in translationQueue until the completion runnable
                // clears the flag and drains the queue.
                boolean shouldTranslate = PrivateChatTranslationAndSpellCheckHelper.isMessageNew(this, newMessage, translationMode == TranslationSettingsFragment.TranslationMode.NEW_ONLY, chatId);
                if (shouldTranslate) {
                    if (isTranslating) {
                        translationQueue.add(newMessage);
                        Log.d(TAG, "Added message id=" + newMessage.getId() + " to translation queue");
                    } else {
                        isTranslating = true;
                        PrivateChatTranslationAndSpellCheckHelper.translateMessage(this, newMessage, translationLanguage, chatId, messageAdapter, messages, new ArrayList<>(), () -> {
                            isTranslating = false;
                            translateNextMessage();
                        });
                        Log.d(TAG, "Started translation for message id=" + newMessage.getId() + " to language=" + translationLanguage);
                    }
                }
            }

            // Обработка расшифровки только для аудиосообщений
            if (isTranscriptionEnabled && "audio".equals(newMessage.getMessageType()) && newMessage.getTranscribedContent() == null && transcriptionMode != TranscriptionSettingsFragment.TranscriptionMode.SELECTIVELY) {
                // An audio message is transcribed only if it is newer than the time transcription
                // was enabled for this chat. Older audio is left as it is.
                String transcriptionEnabledTimestamp = lang_prefs.getString("transcription_enabled_timestamp_" + chatId, null);
                boolean shouldTranscribe = PrivateChatTranslationAndSpellCheckHelper.isMessageNewerThanTimestamp(newMessage, transcriptionEnabledTimestamp);
                if (shouldTranscribe) {
                    if (isTranscribing) {
                        transcriptionQueue.add(newMessage);
                        Log.d(TAG, "Added message id=" + newMessage.getId() + " to transcription queue");
                    } else {
                        isTranscribing = true;
                        PrivateChatTranslationAndSpellCheckHelper.transcribeMessage(this, newMessage, chatId, messageAdapter, messages, apiService, () -> {
                            isTranscribing = false;
                            transcribeNextMessage();
                        });
                        Log.d(TAG, "Started transcription for message id=" + newMessage.getId());
                    }
                }
            }

            // Обновляем адаптер
            messageAdapter.updateMessages(messages);
            // The list is passed to the adapter and then fully redrawn.
            messageAdapter.notifyDataSetChanged();

            // Прокрутка
            if (isMessageJustSent || (isNewMessage && newMessage.getSender().getId() != currentUserId)) {
                // Scrolls for the echo of a message just sent, or for a new message from the
                // partner. Updates to existing messages, and own messages not just sent (such as
                // status refreshes), leave the scroll position alone.
                Log.d(TAG, "Scrolling to bottom: isMessageJustSent=" + isMessageJustSent +
                        ", isNewMessage=" + isNewMessage +
                        ", senderId=" + newMessage.getSender().getId());
                scrollToBottom();
            } else {
                Log.d(TAG, "Skipping scroll: isMessageJustSent=" + isMessageJustSent +
                        ", isNewMessage=" + isNewMessage +
                        ", senderId=" + newMessage.getSender().getId());
            }

            // Отметка как прочитанного
            if (newMessage.getSender().getId() != currentUserId && !newMessage.isRead()) {
                // Every unread partner message that passes through here gets a read receipt when
                // STOMP is connected.
                markMessageAsRead(newMessage);
            }

            // Cleared at the end so only the first update after a send counts as the echo.
            isMessageJustSent = false;
        });
    }

    /**
     * Chooses one of three input states. While recording, only a red mic shows. With text or an
     * attachment, only send shows. When the field is empty, the AI and grey mic icons show. It
     * returns early when any of the three views is missing from the layout.
     */
    private void updateInputIcons() {
        ImageView aiIcon = findViewById(R.id.ai_assist_icon);
        ImageView micIcon = findViewById(R.id.mic_icon);
        ImageView sendIcon = findViewById(R.id.send_icon);
        if (aiIcon == null || micIcon == null || sendIcon == null) {
            Log.w(TAG, "AI, mic or send icon not found");
            return;
        }

        if (isRecording) {
            micIcon.setImageResource(R.drawable.ic_recording);
            micIcon.setColorFilter(Color.parseColor("#EF4444")); // Красный для записи
            micIcon.setVisibility(ImageView.VISIBLE);
            aiIcon.setVisibility(ImageView.GONE);
            sendIcon.setVisibility(ImageView.GONE);
        } else if (inputMessage.getText().length() > 0 || selectedFileUri != null) {
            aiIcon.setVisibility(ImageView.GONE);
            micIcon.setVisibility(ImageView.GONE);
            sendIcon.setVisibility(ImageView.VISIBLE);
        } else {
            aiIcon.setVisibility(ImageView.VISIBLE);
            micIcon.setVisibility(ImageView.VISIBLE);
            sendIcon.setVisibility(ImageView.GONE);
            micIcon.setImageResource(R.drawable.ic_mic);
            micIcon.setColorFilter(Color.parseColor("#757575")); // Серый по умолчанию
        }
    }


    /**
     * Sends the message id as the body to /app/readMessage/<chatId>. The local read flag is set
     * only after the send completes; with no connection nothing happens and the message stays
     * unread locally.
     */
    private void markMessageAsRead(Message message) {
        if (stompClient != null && stompClient.isConnected()) {
            stompClient.send("/app/readMessage/" + chatId, String.valueOf(message.getId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Log.d(TAG, "Read message sent for id=" + message.getId());
                        message.setRead(true);
                        messageAdapter.updateMessages(messages);
                    }, throwable -> {
                        Log.e(TAG, "Error marking message as read: " + throwable.getMessage());
                    });
        }
    }

    /**
     * Runs the check at once unless the last immediate run was within 5000 ms; in that case it
     * posts the check for the rest of the window. For example, last run at 10000 and a call at
     * 12000 posts a check for 15000. That branch does not update lastStatusCheckTime.
     */
    private void scheduleStatusCheck() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastStatusCheckTime < STATUS_CHECK_DEBOUNCE_MS) {
            Log.d(TAG, "Skipping status check due to debounce");
            handler.postDelayed(this::checkMessagesStatus, STATUS_CHECK_DEBOUNCE_MS - (currentTime - lastStatusCheckTime));
            return;
        }
        lastStatusCheckTime = currentTime;
        checkMessagesStatus();
    }

    /**
     * Polls the server for each of the user's messages that is not yet both delivered and read,
     * and feeds each answer through updateMessages. The responses arrive later as callbacks, so
     * the loop itself does not modify the list.
     */
    private void checkMessagesStatus() {
        Log.d(TAG, "Checking status for messages of user: " + currentUserId);
        for (Message msg : messages) {
            if (msg.getSender().getId() == currentUserId && (!msg.isDelivered() || !msg.isRead())) {
                apiService.getMessageById(msg.getId()).enqueue(new Callback<Message>() {
                    @Override
                    public void onResponse(Call<Message> call, Response<Message> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Message updatedMessage = response.body();
                            Log.d(TAG, "Message " + updatedMessage.getId() + ": delivered=" + updatedMessage.isDelivered() +
                                    ", read=" + updatedMessage.isRead() + ", timestamp=" + updatedMessage.getTimestamp());
                            updateMessages(updatedMessage);
                        } else {
                            Log.w(TAG, "Failed to fetch status for message " + msg.getId() + ": code=" + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<Message> call, Throwable t) {
                        Log.e(TAG, "Error fetching status for message " + msg.getId() + ": " + t.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Confirms a sent message by searching for its content, user and chat, since the local id is
     * only a temporary millisecond value. A failed search or a failed fetch retries after 3000 ms.
     * Attempts run with retryCount 0, 1 and 2; a call with 3 stops with a toast.
     */
    private void checkMessageStatus(Message message, int retryCount) {
        if (retryCount >= 3) {
            Log.e(TAG, "Max retries reached for message: " + message.getContent());
            runOnUiThread(() -> Toast.makeText(this, "Unable to verify message delivery", Toast.LENGTH_SHORT).show());
            return;
        }

        Log.d(TAG, "Checking message status for content: " + message.getContent() + ", tempId: " + message.getId() + ", attempt: " + (retryCount + 1));
        // The search is by content, so the match depends on the server's search for that exact
        // text.
        apiService.searchMessage(message.getContent(), currentUserId, chatId).enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Message serverMessage = response.body();
                    long serverMessageId = serverMessage.getId();
                    Log.d(TAG, "Found message ID: " + serverMessageId);

                    // The full record gives the current delivered and read flags, which
                    // updateMessages merges by the server id.
                    apiService.getMessageById(serverMessageId).enqueue(new Callback<Message>() {
                        @Override
                        public void onResponse(Call<Message> call, Response<Message> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Message updatedMessage = response.body();
                                if (updatedMessage.getChat() == null) {
                                    updatedMessage.setChat(new Chat(chatId, chatName));
                                    Log.d(TAG, "Set chat for updated message id=" + updatedMessage.getId() + ": chatId=" + chatId);
                                }
                                Log.d(TAG, "Message " + updatedMessage.getId() + ": delivered=" + updatedMessage.isDelivered() +
                                        ", read=" + updatedMessage.isRead() + ", timestamp=" + updatedMessage.getTimestamp());
                                updateMessages(updatedMessage);

                                // While the message is still unread, the recipient is looked up so
                                // a notification can be sent through the REST API.
                                if (!updatedMessage.isRead()) {
                                    Log.d(TAG, "Message not read, fetching recipient info");
                                    // The recipient is the part of "<a>_<b>" that is not the
                                    // current user. For example, "alice_bob" with username "alice"
                                    // gives "bob". The chat name must have at least two parts.
                                    String[] names = chatName.split("_");
                                    String recipientName = names[0].equals(username) ? names[1] : names[0];
                                    Log.d(TAG, "Recipient name: " + recipientName);
                                    apiService.getUserByUsername(recipientName).enqueue(new Callback<User>() {
                                        @Override
                                        public void onResponse(Call<User> call, Response<User> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                int recipientId = response.body().getId();
                                                Log.d(TAG, "Recipient ID: " + recipientId);
                                                // The notification carries sender id, recipient id,
                                                // the message text and the chat id.
                                                MessageNotification notification = new MessageNotification(
                                                        currentUserId, recipientId, message.getContent(), chatId);
                                                apiService.notifyMessage(notification).enqueue(new Callback<Void>() {
                                                    @Override
                                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                                        if (response.isSuccessful()) {
                                                            Log.d(TAG, "Notification sent successfully");
                                                        } else {
                                                            Log.e(TAG, "Failed to send notification: code=" + response.code());
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Void> call, Throwable t) {
                                                        Log.e(TAG, "Error sending notification: " + t.getMessage());
                                                    }
                                                });
                                            } else {
                                                Log.e(TAG, "Failed to fetch recipient: code=" + response.code());
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<User> call, Throwable t) {
                                            Log.e(TAG, "Error fetching recipient by username: " + t.getMessage());
                                        }
                                    });
                                } else {
                                    Log.d(TAG, "Message already read, skipping notification");
                                }
                            } else {
                                Log.e(TAG, "Failed to fetch message status: code=" + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<Message> call, Throwable t) {
                            Log.e(TAG, "Error checking message status: " + t.getMessage());
                            handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1), 3000);
                        }
                    });
                } else {
                    Log.w(TAG, "Message not found, retrying after delay: code=" + response.code());
                    // A non-successful search response is retried like a network failure, with
                    // retryCount one higher.
                    handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1), 3000);
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                Log.e(TAG, "Error searching message: " + t.getMessage());
                handler.postDelayed(() -> checkMessageStatus(message, retryCount + 1), 3000);
            }
        });
    }


    /**
     * Scrolls to the last item. It does nothing on an empty list, where index size - 1 would be
     * -1.
     */
    private void scrollToBottom() {
        if (messages.size() > 0) {
            messageList.smoothScrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Accepts any MIME type; the result comes back through onActivityResult with
     * FILE_PICKER_REQUEST_CODE.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
    }

    /**
     * Stores the chosen URI and shows its display name followed by a red ✕ that marks the label as
     * tappable to detach. Cancelled or empty results leave the current attachment as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            selectedFileUri = data.getData();
            if (selectedFileUri != null) {
                String fileName = null;
                try {
                    // The display name comes from the provider's OpenableColumns.DISPLAY_NAME. Any
                    // query error is only logged, and the fallback name is used.
                    try (Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (nameIndex != -1) {
                                fileName = cursor.getString(nameIndex);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get file name: " + e.getMessage());
                }

                // Used when the provider gives no name, so the label and the toast always have
                // text.
                if (fileName == null) {
                    fileName = "selected_file";
                }

                // The span covers just the ✕. For example, "report.pdf" (10 characters) gives
                // "report.pdf ✕" (12), and the red span runs from 11 to 12.
                String displayText = fileName + " ✕";
                SpannableString spannable = new SpannableString(displayText);
                spannable.setSpan(new ForegroundColorSpan(Color.RED),
                        fileName.length() + 1, spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                attachedFileTextView.setText(spannable);
                attachedFileTextView.setVisibility(TextView.VISIBLE);
                updateInputIcons();
                Toast.makeText(this, "File selected: " + fileName, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks that there is something to send and decides the message type. For text, it optionally
     * spell-checks. In every path the server must confirm that the chat is still among the user's
     * private chats before proceedWithSendingMessage runs.
     */
    private void sendMessage() {
        String content = inputMessage.getText().toString().trim();
        // A recorded audioFile alone also counts as content here.
        if (content.isEmpty() && selectedFileUri == null && audioFile == null) {
            Toast.makeText(this, "Content is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        String messageType = selectedFileUri != null ? "file" : "text";
        if (selectedFileUri != null) {
            String mimeType = getContentResolver().getType(selectedFileUri);
            if (mimeType != null && mimeType.startsWith("audio/")) {
                messageType = "audio";
            }
        }

        // Spell check applies only to non-empty text messages, and only while both the flag and
        // its enable timestamp are set.
        if (isSpellCheckEnabled && spellCheckEnabledTimestamp != null && !content.isEmpty() && messageType.equals("text")) {
            String finalMessageType = messageType;
            PrivateChatTranslationAndSpellCheckHelper.spellCheckMessage(this, content, apiService, new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // A failed or empty correction falls back to the original text, so spell check
                    // never blocks sending.
                    String finalContent = (response.isSuccessful() && response.body() != null) ? response.body() : content;
                    apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.isSuccessful() && response.body() != null) {
                                    String responseText = response.body().string();
                                    Log.d(TAG, "Check chat response: " + responseText);
                                    // The chat check compares the whole response body with this
                                    // exact text; any other body is treated as "chat not found".
                                    if (responseText.equals("Chat exists in user's private chats")) {
                                        proceedWithSendingMessage(finalContent, finalMessageType);
                                    } else {
                                        Log.w(TAG, "Chat does not exist for user: " + currentUserId + ", chatId: " + chatId);
                                        Toast.makeText(PrivateChatActivity.this, "Chat not found", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.e(TAG, "Failed to check chat: code=" + response.code() + ", message=" + response.message());
                                    Toast.makeText(PrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Error reading response: " + e.getMessage());
                                Toast.makeText(PrivateChatActivity.this, "Error reading response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Error checking chat: " + t.getMessage());
                            Toast.makeText(PrivateChatActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure of the spell check also sends the original content, after
                    // the same chat check.
                    Log.e(TAG, "Spell check failed, sending original content: " + t.getMessage());
                    apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.isSuccessful() && response.body() != null) {
                                    String responseText = response.body().string();
                                    Log.d(TAG, "Check chat response: " + responseText);
                                    if (responseText.equals("Chat exists in user's private chats")) {
                                        proceedWithSendingMessage(content, finalMessageType);
                                    } else {
                                        Log.w(TAG, "Chat does not exist for user: " + currentUserId + ", chatId: " + chatId);
                                        Toast.makeText(PrivateChatActivity.this, "Chat not found", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.e(TAG, "Failed to check chat: code=" + response.code() + ", message=" + response.message());
                                    Toast.makeText(PrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Error reading response: " + e.getMessage());
                                Toast.makeText(PrivateChatActivity.this, "Error reading response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Error checking chat: " + t.getMessage());
                            Toast.makeText(PrivateChatActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // Without spell check, the trimmed input goes straight to the chat check.
            String finalMessageType = messageType;
            apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            String responseText = response.body().string();
                            Log.d(TAG, "Check chat response: " + responseText);
                            if (responseText.equals("Chat exists in user's private chats")) {
                                proceedWithSendingMessage(content, finalMessageType);
                            } else {
                                Log.w(TAG, "Chat does not exist for user: " + currentUserId + ", chatId: " + chatId);
                                Toast.makeText(PrivateChatActivity.this, "Chat not found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e(TAG, "Failed to check chat: code=" + response.code() + ", message=" + response.message());
                            Toast.makeText(PrivateChatActivity.this, "Error checking chat", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading response: " + e.getMessage());
                        Toast.makeText(PrivateChatActivity.this, "Error reading response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Error checking chat: " + t.getMessage());
                    Toast.makeText(PrivateChatActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * With an attachment, it works out the name and MIME type, reads the whole file into memory,
     * uploads it as multipart part "file", and passes the returned URL to sendMessageWithFile.
     * Without an attachment it sends directly with a null URL.
     */
    private void proceedWithSendingMessage(String content, String messageType) {
        if (selectedFileUri != null) {
            try {
                // Determine file name and MIME type
                String fileName = null;
                String mimeType = null;
                try {
                    try (Cursor cursor = getContentResolver().query(selectedFileUri, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (nameIndex != -1) {
                                fileName = cursor.getString(nameIndex);
                            }
                        }
                    }
                    // Try to get MIME type from ContentResolver
                    mimeType = getContentResolver().getType(selectedFileUri);
                    // When the resolver gives no MIME type, it is guessed from the file extension,
                    // with application/octet-stream for anything unknown.
                    if (mimeType == null) {
                        // Fallback based on file extension
                        if (fileName != null) {
                            // The extension is the text after the last dot, in lower case. For
                            // example, "photo.JPG" gives "jpg" and so image/jpeg. A name with no
                            // dot makes lastIndexOf return -1, so the whole name becomes the
                            // "extension" and maps to the default.
                            String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                            switch (extension) {
                                case "pdf":
                                    mimeType = "application/pdf";
                                    break;
                                case "jpg":
                                case "jpeg":
                                    mimeType = "image/jpeg";
                                    break;
                                case "png":
                                    mimeType = "image/png";
                                    break;
                                case "mp3":
                                    mimeType = "audio/mpeg";
                                    break;
                                default:
                                    mimeType = "application/octet-stream"; // Default fallback
                            }
                        } else {
                            mimeType = "application/octet-stream"; // Default fallback
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not get file name or MIME type: " + e.getMessage());
                }
                if (fileName == null) {
                    // Генерируем имя файла с расширением в зависимости от MIME-типа
                    String extension = mimeType.startsWith("image/") ? ".jpg" :
                            mimeType.equals("application/pdf") ? ".pdf" :
                                    mimeType.startsWith("audio/") ? ".mp3" : ".bin";
                    fileName = "uploaded_file_" + System.currentTimeMillis() + extension;
                }

                // Read file data into memory
                InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies the stream in 8192-byte chunks until read returns -1. The whole file ends
                // up in memory before the upload starts.
                byte[] buffer = new byte[8192];
                int bytesRead;
                try {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    inputStream.close();
                }
                byte[] fileData = byteArrayOutputStream.toByteArray();

                // Create RequestBody
                RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), fileData);
                // "file" is the multipart field name sent for uploads, the same one
                // sendAudioMessage uses.
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", fileName, requestFile);

                // Upload file
                Call<FileUploadResponse> uploadCall = apiService.uploadFile(body);
                Log.d(TAG, "Uploading file: name=" + fileName + ", mimeType=" + mimeType + ", size=" + fileData.length);
                // Asynchronous. The STOMP send happens only inside the success callback, so a
                // failed upload sends no message and keeps the form contents.
                uploadCall.enqueue(new Callback<FileUploadResponse>() {
                    @Override
                    public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            String fileUrl = response.body().getFileUrl();
                            Log.d(TAG, "File uploaded successfully, fileUrl=" + fileUrl);
                            // The uploaded file's URL goes into the message; the local URI is not
                            // sent.
                            sendMessageWithFile(content, fileUrl, messageType);
                        } else {
                            String errorBody = getErrorBody(response);
                            Log.e(TAG, "Failed to upload file: code=" + response.code() + ", message=" + response.message() + ", errorBody=" + errorBody);
                            runOnUiThread(() -> Toast.makeText(PrivateChatActivity.this, "Failed to upload file: " + errorBody, Toast.LENGTH_SHORT).show());
                        }
                    }

                    @Override
                    public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                        Log.e(TAG, "Error uploading file: " + t.getMessage(), t);
                        runOnUiThread(() -> Toast.makeText(PrivateChatActivity.this, "Error uploading file: " + t.getMessage(), Toast.LENGTH_SHORT).show());
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error preparing file for upload: " + e.getMessage(), e);
                runOnUiThread(() -> Toast.makeText(PrivateChatActivity.this, "Error preparing file: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        } else {
            // Text-only message: there is no upload, so no file URL.
            sendMessageWithFile(content, null, messageType);
        }
    }

    /**
     * Reads the error body for the toast; a missing or unreadable body gives a fixed description
     * instead.
     */
    private String getErrorBody(Response<?> response) {
        try {
            return response.errorBody() != null ? response.errorBody().string() : "No error details";
        } catch (IOException e) {
            Log.e(TAG, "Could not read error body: " + e.getMessage());
            return "Error reading response";
        }
    }

    /**
     * Builds the outgoing Message and sends it as JSON to /app/sendMessage/chat/<chatId>. The
     * message is not added to messages here; it appears only when an update for it reaches
     * updateMessages. The local object is kept for the delayed checkMessageStatus search.
     */
    private void sendMessageWithFile(String content, String fileUrl, String messageType) {
        Message message = new Message();
        long tempId = System.currentTimeMillis();
        // The current time in milliseconds serves as a temporary id, unless an edit is in
        // progress, in which case the edited message's id is reused.
        message.setId(editingMessageId != null ? editingMessageId : tempId);
        message.setContent(content);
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

        // Without a connected client nothing is sent, and the form keeps its text and attachment.
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject jsonMessage = new JSONObject();
                jsonMessage.put("id", message.getId());
                jsonMessage.put("content", message.getContent());
                JSONObject senderJson = new JSONObject();
                senderJson.put("id", sender.getId());
                senderJson.put("username", sender.getUsername());
                if (sender.getAvatar() != null) {
                    senderJson.put("avatar", sender.getAvatar());
                }
                jsonMessage.put("sender", senderJson);
                JSONObject chatJson = new JSONObject();
                chatJson.put("id", chat.getId());
                jsonMessage.put("chat", chatJson);
                if (fileUrl != null && !fileUrl.trim().isEmpty()) {
                    jsonMessage.put("fileUrl", fileUrl);
                }
                // The status keys use the same snake_case names that messageReceiver parses, and a
                // new message always starts undelivered and unread.
                jsonMessage.put("delivered_status", false);
                jsonMessage.put("read_status", false);
                jsonMessage.put("messageType", messageType);

                String destination = "/app/sendMessage/chat/" + chatId;
                Log.d(TAG, "Sending message to: " + destination + ", payload: " + jsonMessage.toString());

                // Set before the send so the echo, which may arrive quickly, scrolls to the
                // bottom.
                isMessageJustSent = true;
                stompClient.send(destination, jsonMessage.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            Log.d(TAG, "Message sent successfully to " + destination);
                            // Check status after 3 seconds
                            handler.postDelayed(() -> checkMessageStatus(message, 0), 3000);
                            // On success, the status check is scheduled for 3000 ms later, the
                            // form is cleared and a STOP_TYPING event is sent. On failure the flag
                            // is reset and the input stays for a retry.
                            resetForm();
                            sendTypingEvent(false);
                        }, throwable -> {
                            Log.e(TAG, "Error sending message: " + throwable.getMessage());
                            runOnUiThread(() -> {
                                Toast.makeText(this, "Failed to send message", Toast.LENGTH_SHORT).show();
                            });
                            isMessageJustSent = false;
                        });
            } catch (Exception e) {
                Log.e(TAG, "Error preparing message JSON: " + e.getMessage());
                Toast.makeText(this, "Error preparing message: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                isMessageJustSent = false;
            }
        } else {
            Log.w(TAG, "StompClient not connected");
            Toast.makeText(this, "WebSocket not connected", Toast.LENGTH_SHORT).show();
            isMessageJustSent = false;
        }
    }

    /**
     * Same parsing as messageReceiver, except that a missing messageType defaults to "text"
     * instead of being inferred from the file URL.
     */
    private Message parseMessageFromJson(JSONObject msgJson) throws Exception {
        Message newMessage = new Message();
        newMessage.setId(msgJson.getLong("id"));
        newMessage.setContent(msgJson.optString("content", ""));
        User sender = new User();
        if (msgJson.has("sender") && !msgJson.isNull("sender")) {
            JSONObject senderJson = msgJson.getJSONObject("sender");
            sender.setId(senderJson.getInt("id"));
            sender.setUsername(senderJson.optString("username", "Unknown"));
            sender.setAvatar(senderJson.optString("avatar", null));
        } else {
            sender.setId(-1);
            sender.setUsername("Unknown");
            Log.w(TAG, "Sender is null for message id=" + newMessage.getId());
        }
        newMessage.setSender(sender);
        Chat chat = new Chat(chatId, chatName);
        newMessage.setChat(chat);
        newMessage.setFileUrl(msgJson.optString("fileUrl", null));
        newMessage.setDelivered(msgJson.optBoolean("delivered_status", false));
        newMessage.setRead(msgJson.optBoolean("read_status", false));
        String timestamp = msgJson.optString("timestamp", null);
        newMessage.setTimestamp(timestamp != null && !timestamp.isEmpty() ? timestamp : generateCurrentTimestamp());
        newMessage.setMessageType(msgJson.optString("messageType", "text"));
        return newMessage;
    }

    /**
     * Clears the text, the attachment and the edit state after a successful send, and deletes a
     * leftover recording. setText("") fires afterTextChanged, but the empty content sends no
     * typing event.
     */
    private void resetForm() {
        inputMessage.setText("");
        selectedFileUri = null;
        editingMessageId = null;
        // The recording is deleted only when the file still exists on disk.
        if (audioFile != null && audioFile.exists()) {
            audioFile.delete();
            audioFile = null;
        }
        attachedFileTextView.setVisibility(TextView.GONE);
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
        if (message.getSender().getId() == currentUserId) {
            if (stompClient != null && stompClient.isConnected()) {
                stompClient.send("/app/deleteMessage/" + chatId, String.valueOf(message.getId()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            Log.d(TAG, "Delete message sent for id=" + message.getId());
                            messages.removeIf(msg -> msg.getId() == message.getId());
                            messageAdapter.updateMessages(messages);
                            Toast.makeText(this, "Message deleted!", Toast.LENGTH_SHORT).show();
                        }, throwable -> {
                            Log.e(TAG, "Error deleting message: " + throwable.getMessage());
                            Toast.makeText(this, "Failed to delete message", Toast.LENGTH_SHORT).show();
                        });
            } else {
                Log.w(TAG, "StompClient not connected for delete");
                Toast.makeText(this, "WebSocket not connected", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "You can only delete your own messages", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Connects the activity to CallService. Once bound, the STOMP client becomes available, and an
     * intent that opened this screen for a call is handled, because answering needs the service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            // получаем ссылку на сервис
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            // Runs before handleIntent so the client is in place before any call handling.
            initStompClient();  // Берём StompClient из callService
            // Handle call intent from notification
            handleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so requestPartnerStatus and the call actions fall back or only
            // log.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    /**
     * Sends a read receipt for each unread partner message and marks each one read locally only
     * after its own send completes.
     */
    private void markAllMessagesAsRead() {
        for (Message msg : messages) {
            if (msg.getSender().getId() != currentUserId && !msg.isRead()) {
                if (stompClient != null && stompClient.isConnected()) {
                    stompClient.send("/app/readMessage/" + chatId, String.valueOf(msg.getId()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(() -> {
                                Log.d(TAG, "Read message sent for id=" + msg.getId());
                                msg.setRead(true);
                                messageAdapter.updateMessages(messages);
                            }, throwable -> {
                                Log.e(TAG, "Error marking message as read: " + throwable.getMessage());
                            });
                }
            }
        }
    }

    /**
     * Fallback used when the service is not bound. It stops, resets and releases the player and
     * nulls the field so it is not reused. IllegalStateException is only logged.
     */
    private void stopCallSoundLocally() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    Log.d(TAG, "Call sound stopped");
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "Call sound stopped and MediaPlayer released locally");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error stopping MediaPlayer: " + e.getMessage());
            }
        }
    }

    /**
     * Launch intents with showCallDialog=true carry a CallRequest. It becomes the pending call,
     * and the dialog is shown.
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
     * Shows the answer dialog once per call, with a toast naming the caller. It returns early when
     * the activity is finishing, when the state is saved (a dialog show would throw then), or when
     * a dialog with the same tag is already added.
     */
    private void showIncomingCallDialog(CallRequest callRequest) {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot show dialog");
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            Log.w(TAG, "FragmentManager state is saved, cannot show dialog");
            return;
        }

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fragmentManager
                .findFragmentByTag("IncomingCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming call dialog already shown for roomId: " + callRequest.getRoomId());
            return;
        }
        // The accept and reject callbacks read the pending call from this field; a call that
        // arrives while a dialog is already shown leaves it to that dialog's call.
        incomingCall = callRequest;

        // Without a caller name, "User " plus the caller id is shown.
        String callerName = callRequest.getCallerName() != null
                ? callRequest.getCallerName()
                : "User " + callRequest.getCallerId();

        String toastMessage;
        // Only "video" uses the video-call text; every other type, including unknown ones, uses
        // the voice text.
        switch (callRequest.getType()) {
            case "video":
                toastMessage = getString(R.string.incoming_video_call, callerName);
                break;
            case "voice":
            default:
                toastMessage = getString(R.string.incoming_voice_call, callerName);
                break;
        }
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(
                callRequest,
                this::acceptCall,
                this::rejectCall
        );
        try {
            dialog.show(fragmentManager, "IncomingCallDialog");
            Log.d(TAG, "IncomingCallDialog shown for roomId: " + callRequest.getRoomId() + ", type: " + callRequest.getType());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingCallDialog: " + e.getMessage());
        }
    }

    /**
     * Stops the ringtone and signals acceptance through the service when it is bound, or only
     * stops the sound locally otherwise. It then looks up the caller and the current user and
     * opens the call screen that matches the call type. incomingCall is cleared when the screen
     * opens or when a lookup returns a failed response.
     */
    private void acceptCall() {
        if (incomingCall == null) {
            Log.e(TAG, "Cannot accept call: incomingCall is null");
            return;
        }
        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("acceptCall", incomingCall.getRoomId());
        } else {
            Log.w(TAG, "CallService not bound, stopping sound locally");
            stopCallSoundLocally();
        }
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
                                response.body().getUsername();
                                Intent intent;
                                // "video", "voice_secure" and "translate" each open their own
                                // screen; any other type opens the voice call screen.
                                switch (acceptedCall.getType()) {
                                    case "video":
                                        intent = new Intent(PrivateChatActivity.this, VideoCallActivity.class);
                                        break;
                                    case "voice_secure":
                                        intent = new Intent(PrivateChatActivity.this, SecureVoiceCallActivity.class);
                                        break;
                                    case "translate":
                                        intent = new Intent(PrivateChatActivity.this, VoiceCallWithTranslateActivity.class);
                                        break;
                                    case "voice":
                                    default:
                                        intent = new Intent(PrivateChatActivity.this, VoiceCallActivity.class);
                                        break;
                                }
                                // The ids are passed as strings. isCaller=false marks this side as
                                // the answering one.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(acceptedCall.getCallerId()));
                                intent.putExtra("roomId", acceptedCall.getRoomId());
                                intent.putExtra("isCaller", false);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", acceptedCall.getCallerName());
                                startActivity(intent);
                                Toast.makeText(PrivateChatActivity.this,
                                        "video".equals(acceptedCall.getType())
                                                ? getString(R.string.video_call_accepted)
                                                : getString(R.string.voice_call_accepted),
                                        Toast.LENGTH_SHORT).show();
                                if (incomingCall == acceptedCall) {
                                    incomingCall = null;
                                }
                            } else {
                                Log.e(TAG, "Failed to fetch recipient info: code=" + response.code());
                                Toast.makeText(PrivateChatActivity.this, "Failed to open call", Toast.LENGTH_SHORT).show();
                                if (incomingCall == acceptedCall) {
                                    incomingCall = null;
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e(TAG, "Error fetching recipient info: " + t.getMessage());
                            Toast.makeText(PrivateChatActivity.this, "Failed to open call", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to fetch caller info: code=" + response.code());
                    Toast.makeText(PrivateChatActivity.this, "Failed to open call", Toast.LENGTH_SHORT).show();
                    if (incomingCall == acceptedCall) {
                        incomingCall = null;
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Error fetching caller info: " + t.getMessage());
                Toast.makeText(PrivateChatActivity.this, "Failed to open call", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Signals rejection through the service when it is bound, or just stops the local sound, then
     * forgets the pending call.
     */
    private void rejectCall() {
        if (incomingCall == null) {
            Log.e(TAG, "Cannot reject call: incomingCall is null");
            return;
        }
        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("rejectCall", incomingCall.getRoomId());
        } else {
            Log.w(TAG, "CallService not bound, stopping sound locally");
            stopCallSoundLocally();
        }
        incomingCall = null;
        Log.d(TAG, "Call rejected");
    }

    /**
     * Handles a relaunch of an activity that is already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which onServiceConnected reads if the
        // service connects later.
        setIntent(intent);
        long newChatId = intent.getLongExtra("chatId", -1);
        Log.d(TAG, "onNewIntent: received chatId=" + newChatId + ", current chatId=" + chatId);
        // A different valid chat id switches chats: the list is emptied in place and chat data is
        // fetched again. The service subscription follows in onResume.
        if (newChatId != -1 && newChatId != chatId) {
            chatId = newChatId;
            SharedPreferences lang_prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
            isTranslationEnabled = lang_prefs.getBoolean("translation_enabled_" + chatId, false);
            translationLanguage = lang_prefs.getString("translation_language_" + chatId, "auto");
            translationMode = TranslationSettingsFragment.TranslationMode.valueOf(lang_prefs.getString("translation_mode_" + chatId, TranslationSettingsFragment.TranslationMode.ALL.name()));
            isSpellCheckEnabled = lang_prefs.getBoolean("spell_check_enabled_" + chatId, false);
            spellCheckEnabledTimestamp = lang_prefs.getString("spell_check_enabled_timestamp_" + chatId, null);
            isTTSEnabled = lang_prefs.getBoolean("tts_enabled_" + chatId, false);
            isTranscriptionEnabled = lang_prefs.getBoolean("transcription_enabled_" + chatId, false);
            transcriptionMode = TranscriptionSettingsFragment.TranscriptionMode.valueOf(lang_prefs.getString("transcription_mode_" + chatId, TranscriptionSettingsFragment.TranscriptionMode.ALL.name()));
            PrivateChatTranslationAndSpellCheckHelper.updateTranslationIndicator(this, translationTextView, isTranslationEnabled, translationLanguage);
            PrivateChatTranslationAndSpellCheckHelper.updateTranslationIcon(this, translationIconView, isTranslationEnabled);
            PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIndicator(this, spellCheckIndicator, isSpellCheckEnabled);
            PrivateChatTranslationAndSpellCheckHelper.updateSpellCheckIcon(this, spellCheckIconView, isSpellCheckEnabled);
            updateTTSIndicator();
            updateTTSIcon();
            PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIndicator(this, transcriptionIndicator, isTranscriptionEnabled);
            PrivateChatTranslationAndSpellCheckHelper.updateTranscriptionIcon(this, transcriptionIconView, isTranscriptionEnabled);
            messageAdapter.setTranslationEnabled(isTranslationEnabled);
            messageAdapter.setTTSEnabled(isTTSEnabled);
            messageAdapter.setTranscriptionEnabled(isTranscriptionEnabled);
            messages.clear();
            messageAdapter.updateMessages(messages);
            fetchChatData();
            Log.d(TAG, "Switched to new chatId=" + chatId);
        }
        // When the service is not bound yet, the call in this intent is handled later by
        // onServiceConnected through getIntent.
        if (isBound && callService != null) {
            handleIntent(intent);
        }
    }

    /**
     * Re-subscribes the service to the current chatId, which may have changed in onNewIntent,
     * refreshes statuses and chat data, and rebuilds the typing receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent serviceIntent = new Intent(this, CallService.class);
        serviceIntent.putExtra("action", "SUBSCRIBE_CHAT");
        serviceIntent.putExtra("chatId", chatId);
        startService(serviceIntent);

        scheduleStatusCheck();
        fetchChatData();

        // Перерегистрируем typing receiver на актуальный чат
        registerTypingReceiver();
        Log.d(TAG, "Typing receiver перерегистрирован в onResume для chatId=" + chatId);
    }

    /**
     * Local time in ISO zoned format, the same format used for the feature enable timestamps.
     */
    private String generateCurrentTimestamp() {
        return ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    /**
     * Returns true without inflating a menu, so the toolbar shows no overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // убираем три точки
        return true;
    }

    /**
     * Drains translationQueue one message at a time in FIFO order. The runnable handed to the
     * helper takes the head of the queue, translates it, and on completion clears isTranslating
     * and calls this method again. An empty queue just clears the flag.
     */
    private void translateNextMessage() {
        List<Message> translatedMessages = new ArrayList<>();
        PrivateChatTranslationAndSpellCheckHelper.translateNextMessage(
                translationQueue,
                isTranslating,
                () -> {
                    isTranslating = true;
                    if (!translationQueue.isEmpty()) {
                        Message messageToTranslate = translationQueue.remove(0);
                        PrivateChatTranslationAndSpellCheckHelper.translateMessage(
                                this,
                                messageToTranslate,
                                translationLanguage,
                                chatId,
                                messageAdapter,
                                messages,
                                translatedMessages,
                                () -> {
                                    isTranslating = false;
                                    translateNextMessage();
                                }
                        );
                    } else {
                        isTranslating = false;
                    }
                },
                messageAdapter,
                messages,
                this,
                translatedMessages
        );
    }

    /**
     * Starts recording at once if RECORD_AUDIO is already granted; otherwise the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST_CODE);
        } else {
            startRecording();
        }
    }

    /**
     * Recording starts only when the first grant result is GRANTED; an empty result array counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                Toast.makeText(this, "Audio recording permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The MediaRecorder is configured in the order its state machine requires: source, output
     * format, encoder, output file, prepare, start. The file has an .mp3 name but holds MPEG-4
     * container data with AAC audio.
     */
    private void startRecording() {
        try {
            // A timestamped name in the cache directory, so each recording gets its own file.
            audioFile = new File(getCacheDir(), "audio_" + System.currentTimeMillis() + ".mp3");
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
            updateInputIcons();
            Log.d(TAG, "Recording started");
            Toast.makeText(this, "Recording started", Toast.LENGTH_SHORT).show();
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "Error starting recording: " + e.getMessage());
            Toast.makeText(this, "Failed to start recording", Toast.LENGTH_SHORT).show();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            audioFile = null;
            updateInputIcons();
        }
    }

    /**
     * Stops and releases the recorder, restores the icons and uploads the recording straight away.
     * MediaRecorder.stop throws a RuntimeException when nothing valid was recorded; that is caught
     * and the recording is discarded.
     */
    private void stopRecording() {
        if (mediaRecorder != null && isRecording) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                isRecording = false;
                updateInputIcons();
                Log.d(TAG, "Recording stopped");
                Toast.makeText(this, "Recording stopped", Toast.LENGTH_SHORT).show();
                sendAudioMessage();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping recording: " + e.getMessage());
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
     * Uploads the recording as "audio/mpeg" under its file name, then sends a message of type
     * "audio" with empty text and the returned URL. The local file is deleted after a successful
     * send; in the failure paths only the reference is dropped.
     */
    private void sendAudioMessage() {
        if (audioFile == null || !audioFile.exists()) {
            Toast.makeText(this, "No audio recorded", Toast.LENGTH_SHORT).show();
            updateInputIcons();
            audioFile = null;
            return;
        }

        try {
            // Reads the whole recording into memory before the upload.
            byte[] fileData = Files.readAllBytes(audioFile.toPath());
            RequestBody requestFile = RequestBody.create(MediaType.parse("audio/mpeg"), fileData);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", audioFile.getName(), requestFile);
            Call<FileUploadResponse> uploadCall = apiService.uploadFile(body);
            Log.d(TAG, "Uploading audio file: " + audioFile.getName());
            uploadCall.enqueue(new Callback<FileUploadResponse>() {
                @Override
                public void onResponse(Call<FileUploadResponse> call, Response<FileUploadResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        String fileUrl = response.body().getFileUrl();
                        Log.d(TAG, "Audio uploaded, fileUrl=" + fileUrl);
                        // Empty content is allowed because the type is "audio" and the file URL
                        // carries the content.
                        sendMessageWithFile("", fileUrl, "audio");
                        updateInputIcons();
                        if (audioFile != null && audioFile.exists()) {
                            audioFile.delete();
                        }
                        audioFile = null;
                    } else {
                        Log.e(TAG, "Failed to upload audio: code=" + response.code());
                        Toast.makeText(PrivateChatActivity.this, "Failed to upload audio", Toast.LENGTH_SHORT).show();
                        updateInputIcons();
                        audioFile = null;
                    }
                }

                @Override
                public void onFailure(Call<FileUploadResponse> call, Throwable t) {
                    Log.e(TAG, "Error uploading audio: " + t.getMessage());
                    Toast.makeText(PrivateChatActivity.this, "Error uploading audio", Toast.LENGTH_SHORT).show();
                    updateInputIcons();
                    audioFile = null;
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Error reading audio file: " + e.getMessage());
            Toast.makeText(this, "Error reading audio file", Toast.LENGTH_SHORT).show();
            updateInputIcons();
            audioFile = null;
        }
    }

    /**
     * Shows the TTS indicator only while TTS is on for this chat.
     */
    private void updateTTSIndicator() {
        if (ttsIndicator != null) {
            ttsIndicator.setVisibility(isTTSEnabled ? View.VISIBLE : View.GONE);
            Log.d(TAG, "TTS indicator updated: visibility=" + (isTTSEnabled ? "VISIBLE" : "GONE"));
        }
    }

    /**
     * Same icon in both states: the accent colour when enabled, grey when disabled.
     */
    private void updateTTSIcon() {
        if (ttsIconView != null) {
            ttsIconView.setImageResource(R.drawable.ic_tts);
            ttsIconView.setColorFilter(ContextCompat.getColor(this, isTTSEnabled ? R.color.tts_accent : R.color.grey_500));
            Log.d(TAG, "TTS icon updated: enabled=" + isTTSEnabled);
        }
    }

    /**
     * Drains transcriptionQueue one audio message at a time. Each completion clears isTranscribing
     * and recurses until the queue is empty.
     */
    private void transcribeNextMessage() {
        PrivateChatTranslationAndSpellCheckHelper.transcribeNextMessage(
                transcriptionQueue,
                isTranscribing,
                () -> {
                    if (!transcriptionQueue.isEmpty()) {
                        isTranscribing = true;
                        Message messageToTranscribe = transcriptionQueue.remove(0);
                        PrivateChatTranslationAndSpellCheckHelper.transcribeMessage(
                                this, messageToTranscribe, chatId, messageAdapter, messages, apiService, () -> {
                                    isTranscribing = false;
                                    transcribeNextMessage();
                                });
                    } else {
                        isTranscribing = false;
                        Log.d(TAG, "Transcription queue is empty, stopping transcription");
                    }
                },
                messageAdapter
        );
    }

    /**
     * Time of the last TYPING send, used by the debounce in afterTextChanged.
     */
    private long lastTypingSentTime = 0;
    private static final long TYPING_DEBOUNCE_MS = 2400;

    /**
     * Sends a TYPING or STOP_TYPING event with the sender and chat ids to /app/typing/<chatId>. It
     * is skipped when STOMP is not connected.
     */
    private void sendTypingEvent(boolean typing) {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject json = new JSONObject();
                json.put("messageType", typing ? "TYPING" : "STOP_TYPING");
                json.put("sender", new JSONObject()
                        .put("id", currentUserId)
                        .put("username", username));
                json.put("chat", new JSONObject().put("id", chatId));

                String dest = "/app/typing/" + chatId;
                stompClient.send(dest, json.toString())
                        .subscribe(
                                () -> Log.d(TAG, "Typing sent: " + (typing ? "TYPING" : "STOP_TYPING")),
                                throwable -> Log.e(TAG, "Failed to send typing", throwable)
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error preparing typing JSON", e);
            }
        } else {
            Log.w(TAG, "Cannot send typing: Stomp not connected");
        }
    }

    // ─────────────── Отображение / скрытие надписи ───────────────
    private TextView tvTyping;

    /**
     * When the other side sends with the same 2400 ms debounce, each TYPING arrives before the
     * 2500 ms hide fires. For example, events at 0 and 2400 move the hide from 2500 to 4900, so
     * the label stays visible.
     */
    private static final long TYPING_VISIBLE_DURATION_MS = 2500; // показывать 2.5 сек после последнего TYPING
    /**
     * Bound to the main looper so the hide runnable can update the view.
     */
    private final Handler typingHandler = new Handler(Looper.getMainLooper());

    private String currentTypingName = null;

    /**
     * Shows "<name> is typing…" and records whose typing is shown.
     */
    private void showTypingIndicator(String typingName) {
        this.currentTypingName = typingName;
        if (tvTyping != null) {
            tvTyping.setText(typingName + " is typing…");
            tvTyping.setVisibility(View.VISIBLE);
            Log.d(TAG, "Showing typing: " + typingName);
        }
    }

    /**
     * Hides the label and forgets the name; it is called by the timer or on STOP_TYPING.
     */
    private void hideTypingIndicator() {
        if (tvTyping != null) {
            tvTyping.setVisibility(View.GONE);
        }
        currentTypingName = null;
        Log.d(TAG, "Hiding typing indicator");
    }

    // ─────────────── Receiver для событий набора текста ───────────────
    private BroadcastReceiver typingReceiver;

    /**
     * Rebuilds the typing receiver. It is called from both onStart and onResume, so the old
     * receiver is unregistered first to avoid duplicate registrations.
     */
    private void registerTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
        }

        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.example.unlimitedpossibilities12.TYPING_EVENT".equals(intent.getAction())) {
                    long receivedChatId = intent.getLongExtra("chatId", -1);
                    Log.d(TAG, "Typing event received for chatId=" + receivedChatId + ", current chatId=" + chatId);
                    // The chatId field is read at receive time, so after a chat switch the
                    // receiver already filters on the new chat.
                    if (receivedChatId != chatId) {
                        // Игнорируем события из других чатов
                        return;
                    }
                    String type = intent.getStringExtra("type");
                    String name = intent.getStringExtra("username");
                    int senderId = intent.getIntExtra("senderId", -1);
                    // The user's own typing events are ignored.
                    if (senderId == currentUserId) return;
                    // Each TYPING shows the label and restarts the hide timer by removing the
                    // previous runnable before posting a new one. STOP_TYPING hides the label at
                    // once.
                    if ("TYPING".equals(type)) {
                        showTypingIndicator(name != null ? name : "Кто-то");
                        if (typingHideRunnable != null) {
                            typingHandler.removeCallbacks(typingHideRunnable);
                        }
                        typingHideRunnable = () -> hideTypingIndicator();
                        typingHandler.postDelayed(typingHideRunnable, TYPING_VISIBLE_DURATION_MS);
                    } else if ("STOP_TYPING".equals(type)) {
                        hideTypingIndicator();
                    }
                }
            }
        };

        // Registered with the activity context, while the other receivers use the application
        // context.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                typingReceiver,
                new IntentFilter("com.example.unlimitedpossibilities12.TYPING_EVENT")
        );
        Log.d(TAG, "Typing receiver (re)registered for current chatId=" + chatId);
    }

    private void unregisterTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
            typingReceiver = null;
            Log.d(TAG, "Typing receiver unregistered");
        }
    }

    /**
     * The pending hide task, kept so the next TYPING event can cancel it.
     */
    private Runnable typingHideRunnable;

    /**
     * Builds the AI reply dialog. Generate sends the latest messages and an optional wish to the
     * server and reveals the result with copy, edit and send actions. Send puts the text into the
     * input and goes through the normal sendMessage path.
     */
    private void showAiMessageGeneratorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AIAssistDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_ai_message_generator, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        CheckBox preferenceCheck = dialogView.findViewById(R.id.preference_checkbox);
        EditText preferenceInput = dialogView.findViewById(R.id.preference_input);
        Button generateButton = dialogView.findViewById(R.id.generate_button);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        EditText generatedMessage = dialogView.findViewById(R.id.generated_message);
        Button copyButton = dialogView.findViewById(R.id.copy_button);
        Button editButton = dialogView.findViewById(R.id.edit_button);
        Button sendButton = dialogView.findViewById(R.id.send_button);

        title.setText("AI message generation");
        preferenceCheck.setText("Add a wish to the message");
        // The wish field stays disabled until the checkbox is ticked.
        preferenceInput.setEnabled(false);
        generatedMessage.setVisibility(View.GONE);
        copyButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        preferenceCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferenceInput.setEnabled(isChecked);
            if (isChecked) {
                preferenceInput.requestFocus();
            }
        });

        AlertDialog dialog = builder.create();
        // The button is disabled and the progress bar shown while a request is in flight; both
        // callbacks restore them.
        generateButton.setOnClickListener(new AiMessageGeneratorClickListener(this, generateButton, progressBar, preferenceCheck, preferenceInput, dialogView));

        // Обработчики кнопок действия
        copyButton.setOnClickListener(v -> {
            // Copies the generated text to the clipboard as plain text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Generated message", generatedMessage.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show();
        });

        editButton.setOnClickListener(v -> {
            // Enables editing of the generated text and puts the cursor at its end.
            generatedMessage.setEnabled(true);
            generatedMessage.requestFocus();
            generatedMessage.setSelection(generatedMessage.getText().length());
            Toast.makeText(this, "Edit the text", Toast.LENGTH_SHORT).show();
        });

        sendButton.setOnClickListener(v -> {
            String finalMessage = generatedMessage.getText().toString().trim();
            if (!finalMessage.isEmpty()) {
                // Goes through sendMessage, so spell check, the chat check and the STOMP send
                // apply as they do for typed text. An empty result only shows a toast.
                inputMessage.setText(finalMessage);
                sendMessage();
                dialog.dismiss();
            } else {
                Toast.makeText(this, "The message is empty", Toast.LENGTH_SHORT).show();
            }
        });

        // The dismiss listener is empty; closing the dialog has no side effects.
        dialog.setOnDismissListener(d -> {

        });

        dialog.show();
    }

    void generateAiMessage(Button generateButton, ProgressBar progressBar, CheckBox preferenceCheck,
            EditText preferenceInput, View dialogView, View v) {
        generateButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        List<Message> history = new ArrayList<>();
        // Up to the last 20 messages go to the server. For example, 35 messages give indexes
        // 15 to 34, and 5 messages give all of them.
        int startIndex = Math.max(0, messages.size() - 20);
        for (int i = startIndex; i < messages.size(); i++) {
            history.add(messages.get(i));
        }

        // The wish is null when the checkbox is unticked, so the request carries no
        // preference.
        String userPreference = preferenceCheck.isChecked() ? preferenceInput.getText().toString().trim() : null;
        GenerateMessageRequest request = new GenerateMessageRequest(history, userPreference);

        apiService.generateMessage(request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                generateButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);

                Log.d("AI_DEBUG", "onResponse: code = " + response.code() + ", successful = " + response.isSuccessful());
                Log.d("AI_DEBUG", "response.body() = " + response.body());

                if (response.isSuccessful() && response.body() != null) {
                    String raw = response.body().trim();
                    Log.d("AI_DEBUG", "Текст от сервера: " + raw);

                    // Показываем generatedContainer и само поле
                    TextInputLayout container = dialogView.findViewById(R.id.generated_container);
                    // The generated text and the action buttons are looked up again inside
                    // dialogView and made visible. A missing container is logged, and for the
                    // buttons a toast is shown.
                    if (container != null) {
                        // Обращаемся к EditText внутри контейнера
                        EditText innerEdit = container.findViewById(R.id.generated_message);
                        if (innerEdit != null) {
                            innerEdit.setText(raw);
                            innerEdit.setVisibility(View.VISIBLE);
                            container.setVisibility(View.VISIBLE);
                            Log.d("AI_DEBUG", "generatedContainer показан + текст установлен");
                        } else {
                            Log.e("AI_DEBUG", "generated_message внутри контейнера == null");
                        }
                    } else {
                        Log.e("AI_DEBUG", "generated_container == null");
                    }

                    // Показываем ВСЕ кнопки отдельно
                    LinearLayout buttonsContainer = dialogView.findViewById(R.id.buttons_container);
                    Log.d("AI_DEBUG", "buttonsContainer = " + (buttonsContainer != null ? "найден" : "NULL"));

                    if (buttonsContainer != null) {
                        buttonsContainer.setVisibility(View.VISIBLE);
                        Log.d("AI_DEBUG", "buttonsContainer показан");

                        Button copy = buttonsContainer.findViewById(R.id.copy_button);
                        Button edit = buttonsContainer.findViewById(R.id.edit_button);
                        Button send = buttonsContainer.findViewById(R.id.send_button);

                        // Логируем каждую кнопку
                        Log.d("AI_DEBUG", "copy_button = " + (copy != null ? "найден" : "NULL"));
                        Log.d("AI_DEBUG", "edit_button = " + (edit != null ? "найден" : "NULL"));
                        Log.d("AI_DEBUG", "send_button = " + (send != null ? "найден" : "NULL"));

                        if (copy != null) copy.setVisibility(View.VISIBLE);
                        if (edit != null) edit.setVisibility(View.VISIBLE);
                        if (send != null) send.setVisibility(View.VISIBLE);
                    } else {
                        Log.e("AI_DEBUG", "buttons_container == null — кнопки не покажутся");
                        Toast.makeText(PrivateChatActivity.this, "Error: Button container not found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PrivateChatActivity.this, "Failed to generate (code " + response.code() + ")", Toast.LENGTH_LONG).show();
                    Log.e("AI_DEBUG", "Неуспешный ответ: code = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                generateButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(PrivateChatActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

}
