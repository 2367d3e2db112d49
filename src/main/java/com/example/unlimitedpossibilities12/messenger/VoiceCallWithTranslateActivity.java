/*
 * Runs one side of a one-to-one voice call: audio travels peer to peer over WebRTC, while
 * microphone PCM is also streamed in Base64 chunks over STOMP for server-side transcription, and
 * the peer's transcription comes back to be shown, optionally translated and optionally played as
 * TTS audio. onCreate reads the intent extras, builds the UI, timers and audio routing, then binds
 * CallService; once bound, the service's STOMP client carries room signaling, three subscriptions
 * and recipient registration. The callee sends acceptCall and ready; the caller answers ready with
 * startCall and an offer, and handleSignal drives the answer and ICE exchange. endCall is a
 * one-shot teardown guarded by isCallEnded, and onDestroy finishes whatever endCall leaves.
 * Translation and TTS choices persist in SharedPreferences keyed by roomId and are pushed to the
 * server on every change.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.MessageRequest;
import com.example.unlimitedpossibilities12.api.Settings;
import com.example.unlimitedpossibilities12.messenger.language.Language;
import com.example.unlimitedpossibilities12.messenger.language.LanguageAdapter;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

/**
 * All call state lives in instance fields. Rx subscriptions observe on the main thread, and
 * Retrofit delivers enqueue callbacks there. PeerConnection observer and SDP callbacks arrive on a
 * WebRTC thread, which is why sendSignal and the ICE handler use runOnUiThread for UI work. The
 * audio capture loop and the saveCall request each run on their own plain thread.
 */
public class VoiceCallWithTranslateActivity extends AppCompatActivity {

    private static final String TAG = "VoiceCallWithTranslateActivity";
    private TextView callTitle, callTimer, startTime, currentTime;
    private CallWaveformView waveformView;
    private Button endCallButton;
    private TextView transcriptionTextView;
    private Switch translationSwitch;
    private Spinner languageSpinner;
    private LanguageAdapter languageAdapter;
    private Handler timerHandler, timeHandler, currentTimeHandler;
    private Runnable timerRunnable, timeRunnable, currentTimeRunnable;
    /**
     * Set in onCreate, not when the media connection comes up, so the timer and the start label
     * count from the moment the screen opened, ringing time included.
     */
    private long callStartTime;

    /**
     * True only while the caller's ringtone is meant to be playing. The prepared listener sets it;
     * a ready or rejectCall signal clears it. It also keeps the prepared callback from starting
     * playback twice.
     */
    private boolean isWaiting = false;

    private String recipientName;
    /**
     * Assigned only in startCall, so it is set on the caller side alone. On the callee it stays
     * null, and an incoming endCall toast then names the sender's id instead.
     */
    private String userName; // Имя собеседника для уведомления о завершении

    private MediaPlayer ringtonePlayer;

    /**
     * Set when the peer's endCall signal arrives. It tells endCall not to send endCall signals
     * back, so the two sides don't bounce termination messages at each other.
     */
    private boolean terminationInitiator = false; // Флаг инициатора завершения
    /**
     * True while CallService is connected; onServiceDisconnected clears it.
     */
    private boolean isBound = false; // Флаг для отслеживания подключения к CallService
    private boolean isBindRequested = false;
    private CallService callService; // Сервис, предоставляющий STOMP-клиент

    private String currentUserId;
    private String recipientId;
    private boolean isCaller;
    private String callerName;

    private String roomId;

    private PeerConnection peerConnection;
    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Taken from CallService once the binding is made. This activity only sends and subscribes on
     * it and never disconnects it, so the connection belongs to the service.
     */
    private StompClient stompClient;

    private Disposable transcriptionSubscription;

    private Disposable roomSubscription;

    /**
     * Built as the user id, an underscore and the creation time in milliseconds, for example
     * "u7_123456". It tags every audio chunk and is the only filter that tells this device's own
     * transcriptions apart on the shared room topic.
     */
    private String sessionId;

    private AudioManager audioManager;
    private AudioRecord audioRecord;
    /**
     * Loop condition for the capture thread. stopAudioCapture clears it so the thread leaves its
     * read loop.
     */
    private volatile boolean isRecording;

    /**
     * Set by startCall before any async work, so a second ready signal or a repeated permission
     * result can't start a second offer.
     */
    private boolean isCallStarted = false; // Флаг, чтобы проверить, началась ли основная логика звонка
    private boolean isCallEnded = false; // Флаг, чтобы проверить, был ли уже завершён звонок
    /**
     * Makes sure the callee sends acceptCall and ready only once, even if the service connects
     * again.
     */
    private boolean isAcceptCallSent = false;

    // Флаг для предотвращения повторного сохранения звонка
    private boolean hasSavedCall = false;

    /**
     * Checked together with isCallStarted in startCall. Both are set at the same moment, so either
     * one alone blocks a duplicate offer.
     */
    private boolean isOfferSent = false;

    private final ApiService apiService = ApiClient.getApiService();

    private Handler statsHandler;

    private Runnable statsRunnable;

    // Переменные для перевода
    private TextView friendTranscriptionTextView; // Для отображения переведённой транскрипции
    /**
     * Null while translation is off. The value "auto" means no client-side translation is done.
     * sendSettingsToServer sends null as "auto".
     */
    private String selectedLanguageCode; // Код выбранного языка

    private Disposable friendSubscription;

    private Switch ttsSwitch;
    /**
     * Per-user TTS topic subscription. onDestroy disposes it, because endCall does not.
     */
    private Disposable ttsSubscription;
    /**
     * At most one TTS player exists at a time. A new clip releases the previous player before it
     * creates its own.
     */
    private MediaPlayer ttsMediaPlayer;
    private File ttsTempFile;


    private AudioSource audioSource; // Аудиоисточник

    /**
     * The track whose enabled flag subscribeToTts clears during TTS playback and sets again when
     * playback completes.
     */
    private AudioTrack localAudioTrack; // Локальная аудиодорожка


    /**
     * Everything that needs the network starts here and not in onCreate, because the STOMP client
     * only becomes reachable once the service is bound.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");

            // With no client, or a client that isn't connected, the activity finishes at once;
            // there is no retry or wait for a later connection.
            stompClient = callService.getStompClient();
            if (stompClient != null && stompClient.isConnected()) {
                Log.d(TAG, "Using STOMP client from CallService");
                subscribeToRoom();
                subscribeToTranscription();
                subscribeToFriendTranscription();
                subscribeToTts();
                registerRecipient();

                // Callee only, once. acceptCall goes first as a notice to the caller.
                // sendReadySignal then builds this side's peer connection before sending ready, so
                // the connection already exists when the caller's offer arrives.
                if (!isCaller && !isAcceptCallSent) {
                    sendSignal(createSignalJson("acceptCall", null));
                    Log.d(TAG, "Sent acceptCall signal after binding");
                    isAcceptCallSent = true;

                    sendReadySignal();
                }
            } else {
                Log.e(TAG, "STOMP client not available from CallService");
                VoiceCallWithTranslateActivity.this.finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    /**
     * Reads the call parameters, refuses to run without a user id, and wires UI listeners, timers,
     * audio routing and the ringtone. It then binds CallService, which starts signaling, and
     * creates the WebRTC factory.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call_with_translate);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        currentUserId = getIntent().getStringExtra("currentUserId");
        recipientId = getIntent().getStringExtra("recipientId");
        roomId = getIntent().getStringExtra("roomId");
        isCaller = getIntent().getBooleanExtra("isCaller", false);
        callerName = getIntent().getStringExtra("callerName");
        recipientName = getIntent().getStringExtra("recipientName");

        // A missing or empty user id ends the activity before any field below is set. That is why
        // endCall, reached through onDestroy, has to cope with null handlers, a null audioManager
        // and a null peer connection.
        if (currentUserId == null || currentUserId.isEmpty()) {
            Log.e(TAG, "currentUserId is null or empty! Intent extras: " + getIntent().getExtras());
            Toast.makeText(this, "User ID is missing", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Its uniqueness depends on the creation time, so two sessions of the same user started in
        // different milliseconds get different ids.
        sessionId = currentUserId + "_" + System.currentTimeMillis();

        Log.d(TAG, "onCreate: currentUserId=" + currentUserId + ", recipientId=" + recipientId + ", roomId=" + roomId + ", isCaller=" + isCaller + ", sessionId=" + sessionId);

        // Инициализация SharedPreferences
        SharedPreferences prefs = getSharedPreferences("call_prefs", MODE_PRIVATE);

        callTitle = findViewById(R.id.call_title);
        callTimer = findViewById(R.id.call_timer);
        startTime = findViewById(R.id.start_time);
        currentTime = findViewById(R.id.current_time);
        waveformView = findViewById(R.id.waveform_view);
        endCallButton = findViewById(R.id.end_call_button);
        transcriptionTextView = findViewById(R.id.transcription_text_view);
        translationSwitch = findViewById(R.id.translation_switch);
        languageSpinner = findViewById(R.id.language_spinner);

        // Инициализация элементов перевода
        friendTranscriptionTextView = findViewById(R.id.friend_transcription_text_view);

        // Инициализация ttsSwitch
        ttsSwitch = findViewById(R.id.tts_switch);

        // Загрузка сохранённого состояния ttsSwitch
        boolean isTtsEnabled = prefs.getBoolean("tts_enabled_" + roomId, false);
        // The saved checked state is applied before the listener below is attached, so restoring
        // it writes no preferences and sends no settings request.
        ttsSwitch.setChecked(isTtsEnabled);
        // Visibility follows translationSwitch's checked state at this moment. TTS only has
        // meaning when translation is on.
        ttsSwitch.setVisibility(translationSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // Обработчик переключения ttsSwitch
        ttsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d(TAG, "TTS switch toggled: " + isChecked);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tts_enabled_" + roomId, isChecked);
            editor.apply();
            sendSettingsToServer();
        });

        callTitle.setText("Voice communication with " + recipientName);

        timerHandler = new Handler(Looper.getMainLooper());
        callStartTime = System.currentTimeMillis();
        // Shows elapsed mm:ss since callStartTime and reposts itself every second until endCall
        // removes it. Example: 125000 ms gives 125 s, which gives 2 minutes and 5 seconds and
        // shows "02:05". Minutes are not wrapped into hours, so 3700 s shows "61:40".
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long millis = System.currentTimeMillis() - callStartTime;
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                callTimer.setText(String.format("%02d:%02d", minutes, seconds));
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(timerRunnable);

        timeHandler = new Handler(Looper.getMainLooper());
        // One formatter shared by two runnables. Both run on the main looper, so it is never used
        // from two threads at once.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        currentTimeHandler = new Handler(Looper.getMainLooper());
        currentTimeRunnable = new Runnable() {
            @Override
            public void run() {
                currentTime.setText("Current time: " + sdf.format(new Date()));
                currentTimeHandler.postDelayed(this, 1000);
            }
        };
        // The first tick is delayed by one second, so the current-time label keeps its layout text
        // until then.
        currentTimeHandler.postDelayed(currentTimeRunnable, 1000);

        // Fills the start label only while it still holds the "Start: --" placeholder, so the
        // start time is written once. After that it just refreshes the waveform every 5 seconds.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                if (startTime.getText().toString().startsWith("Start: --")) {
                    startTime.setText("Start: " + sdf.format(new Date(callStartTime)));
                }
                waveformView.updateAmplitude();
                timeHandler.postDelayed(this, 5000);
            }
        };
        timeHandler.post(timeRunnable);

        // endCall runs in the end action of the shrink animation, so it fires about 100 ms after
        // the tap, as the button starts to grow back. The endCall guard absorbs repeated taps.
        endCallButton.setOnClickListener(v -> {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                endCall();
            }).start();
        });

        // Communication mode plus speakerphone routes the call to the loudspeaker. endCall
        // restores normal mode and turns the speaker off.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true); // Включаем динамик

        // Устанавливаем громкость голосового вызова до максимума
        int maxVolumeVoiceCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolumeVoiceCall, 0);
        Log.d(TAG, "VOICE_CALL volume set to max: " + maxVolumeVoiceCall);

        // The tone loops and is started only on the caller side, once async preparation finishes.
        // It is paused and rewound by ready or rejectCall and stopped and released by endCall.
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setDataSource("https://ringtones.example/Messenger/incoming_dial_tone.mp3");
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepareAsync();
            ringtonePlayer.setOnPreparedListener(mp -> {
                if (isCaller && !isWaiting) {
                    isWaiting = true;
                    ringtonePlayer.start();
                    Log.d(TAG, "Ringtone started playing");
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Error setting up ringtone: " + e.getMessage());
        }

        // BIND_AUTO_CREATE starts the service if it isn't running. The signaling path continues in
        // onServiceConnected.
        Intent serviceIntent = new Intent(this, CallService.class);
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // The adapter must exist before setSpinnerSelection, which loops over it, and before the
        // translation listener, which reads language codes from it.
        setupLanguageSpinner();

        // Загрузка сохранённых настроек
        boolean isTranslationEnabled = prefs.getBoolean("translation_enabled_" + roomId, false);
        String savedLanguage = prefs.getString("translation_language_" + roomId, "en");

        // Применение настроек
        translationSwitch.setChecked(isTranslationEnabled);
        languageSpinner.setVisibility(isTranslationEnabled ? View.VISIBLE : View.GONE);
        ttsSwitch.setVisibility(isTranslationEnabled ? View.VISIBLE : View.GONE);
        setSpinnerSelection(savedLanguage);

        // Обработчик переключения translationSwitch
        translationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            languageSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            ttsSwitch.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            // Сохранение состояния
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("translation_enabled_" + roomId, isChecked);
            if (isChecked) {
                selectedLanguageCode = languageAdapter.getLanguageCode(languageSpinner.getSelectedItemPosition());
                editor.putString("translation_language_" + roomId, selectedLanguageCode);
                Log.d(TAG, "Translation enabled, selected language code: " + selectedLanguageCode);
            } else {
                selectedLanguageCode = null;
                editor.remove("translation_language_" + roomId);
                friendTranscriptionTextView.setText("Friend's Transcription: Waiting...");
                Log.d(TAG, "Translation disabled");
            }
            editor.apply();
            sendSettingsToServer();
        });

        // Selections made while translation is off are ignored, so they change neither the stored
        // language nor the server settings until the switch is turned on.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (translationSwitch.isChecked()) {
                    selectedLanguageCode = languageAdapter.getLanguageCode(position);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("translation_language_" + roomId, selectedLanguageCode);
                    editor.apply();
                    Log.d(TAG, "Selected language code: " + selectedLanguageCode);
                    sendSettingsToServer();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection the code becomes null, which sendSettingsToServer reports as
                // "auto".
                selectedLanguageCode = null;
                Log.d(TAG, "No language selected");
                sendSettingsToServer();
            }
        });

        // Creates the factory early. initializePeerConnection only builds a new one if endCall has
        // disposed this one.
        initializeWebRTC();

        if (isCaller) {
            Log.d(TAG, "Caller waiting for 'ready' or 'acceptCall' signal...");
        }
    }

    /**
     * Streams microphone PCM to the transcription endpoint, independently of the WebRTC audio
     * track. Both startCall and the ICE connected handler call it, and the isRecording guard makes
     * the second call a no-op.
     */
    private void startAudioCapture() {
        if (isRecording) {
            return; // Не запускаем повторно, если запись уже идёт
        }

        // 16 kHz mono 16-bit PCM is 32000 bytes per second. The 1600-byte read below therefore
        // holds 800 samples, or 50 ms.
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // Without the permission this only logs: no chunks are sent and isRecording stays false.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
            audioRecord.startRecording();
            isRecording = true;

            // Each read chunk is Base64-encoded without line breaks and wrapped with sessionId. A
            // full 1600-byte chunk becomes 2136 characters (534 groups of 4). Reads of zero or
            // fewer bytes are skipped. Chunks are also skipped while STOMP is down, so audio read
            // during that time is never sent.
            AudioRecord recorder = audioRecord;
            new Thread(() -> {
                byte[] buffer = new byte[1600]; // 50 мс аудио
                while (isRecording) {
                    int bytesRead = recorder.read(buffer, 0, buffer.length);
                    if (bytesRead > 0 && stompClient != null && stompClient.isConnected()) {
                        String base64Audio = Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP);
                        JSONObject audioMessage = new JSONObject();
                        try {
                            audioMessage.put("audio", base64Audio);
                            audioMessage.put("sessionId", sessionId);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error creating audio JSON: " + e.getMessage());
                        }
                        Log.d(TAG, "Encoded Base64 audio length: " + base64Audio.length());
                        // Every chunk is its own send with its own subscription, about twenty per
                        // second. Failures are only logged and the chunk is not retried.
                        stompClient.send("/app/audio-transcription/" + roomId, audioMessage.toString())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> Log.d(TAG, "Sent audio buffer: " + bytesRead + " bytes, sessionId: " + sessionId),
                                        throwable -> Log.e(TAG, "Error sending audio: " + throwable.getMessage())
                                );
                    }
                }
            }).start();
            Log.d(TAG, "Audio capture started");
        } else {
            Log.e(TAG, "No RECORD_AUDIO permission");
        }
    }

    /**
     * The flag is cleared before stopping the recorder, so the capture loop ends after its current
     * read instead of starting another.
     */
    private void stopAudioCapture() {
        if (isRecording) {
            isRecording = false;
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
                Log.d(TAG, "Audio capture stopped");
            }
        }
    }

    /**
     * Shows only this device's own transcriptions, taken from the room-wide topic. The panel
     * height is computed after layout, once line height is known.
     */
    private void subscribeToTranscription() {
        ScrollView scrollView = findViewById(R.id.transcription_scroll_view);
        TextView textView = findViewById(R.id.transcription_text_view);

        // Устанавливаем высоту ScrollView для отображения ~5 строк
        scrollView.post(() -> {
            float lineHeight = textView.getLineHeight(); // Высота одной строки в пикселях
            // Five lines plus 16 px of padding. Example: a 40 px line height gives 5 × 40 + 16 =
            // 216 px.
            int maxHeightPx = (int) (5 * lineHeight + 16); // 5 строк + 16 px отступа
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.height = maxHeightPx;
            scrollView.setLayoutParams(params);
            scrollView.requestLayout();
            Log.d(TAG, "Set transcription_scroll_view height to " + maxHeightPx + "px (~5 lines)");
            Log.d(TAG, "Actual transcription_scroll_view height: " + scrollView.getHeight() + "px");
        });

        // Подписка на транскрипции
        transcriptionSubscription = stompClient.topic("/topic/transcription/" + roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received transcription message: " + payload);
                    try {
                        JSONObject json = new JSONObject(payload);
                        if (json.has("error")) {
                            String error = json.getString("error");
                            Log.e(TAG, "Transcription error: " + error);
                            transcriptionTextView.setText("Error: " + error);
                            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN)); // Автоскролл
                        } else if (json.has("transcription")) {
                            String transcription = json.getString("transcription");
                            // This local variable hides the field of the same name, which is why
                            // the comparison uses this.sessionId.
                            String sessionId = json.getString("sessionId");
                            if (sessionId.equals(this.sessionId)) {
                                // Получаем текущий текст и разбиваем на строки
                                String currentText = transcriptionTextView.getText().toString();
                                String[] lines = currentText.split("\n");
                                StringBuilder newText = new StringBuilder();

                                // Ограничиваем до 50 строк
                                if (currentText.equals("Transcription: Waiting...") || currentText.startsWith("Error")) {
                                    newText.append(transcription); // Первая строка
                                } else {
                                    // Берём до 49 последних строк, оставляя место для новой
                                    if (lines.length >= 50) {
                                        for (int i = lines.length - 49; i < lines.length; i++) {
                                            newText.append(lines[i]).append("\n");
                                        }
                                    } else {
                                        newText.append(currentText).append("\n");
                                    }
                                    newText.append(transcription);
                                }

                                transcriptionTextView.setText(newText.toString());
                                // Автоматически прокручиваем вниз, если пользователь не просматривает историю
                                scrollView.post(() -> {
                                    if (scrollView.getScrollY() >= (scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - 50)) {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                                Log.d(TAG, "Updated transcriptionTextView with: " + transcription);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing transcription JSON: " + e.getMessage());
                    }
                }, throwable -> {
                    Log.e(TAG, "Transcription subscription error: " + throwable.getMessage());
                    transcriptionTextView.setText("Subscription error: " + throwable.getMessage());
                    scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
                });
        Log.d(TAG, "Subscribed to transcription topic: /topic/transcription/" + roomId);
    }

    /**
     * Shows the peer's transcriptions, which arrive on a topic addressed to this user. No
     * sessionId filter is needed here, and each line can be translated before display.
     */
    private void subscribeToFriendTranscription() {
        ScrollView scrollView = findViewById(R.id.friend_transcription_scroll_view);
        TextView textView = findViewById(R.id.friend_transcription_text_view);

        // Устанавливаем высоту ScrollView для отображения ~5 строк
        scrollView.post(() -> {
            float lineHeight = textView.getLineHeight(); // Высота одной строки в пикселях
            int maxHeightPx = (int) (5 * lineHeight + 16); // 5 строк + 16 px отступа
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            params.height = maxHeightPx;
            scrollView.setLayoutParams(params);
            scrollView.requestLayout();
            Log.d(TAG, "Set friend_transcription_scroll_view height to " + maxHeightPx + "px (~5 lines)");
            Log.d(TAG, "Actual friend_transcription_scroll_view height: " + scrollView.getHeight() + "px");
        });

        // Подписка на friend-transcription
        friendSubscription = stompClient.topic("/topic/friend-transcription/" + roomId + "/" + currentUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received friend transcription: " + payload);
                    try {
                        JSONObject json = new JSONObject(payload);
                        if (json.has("error")) {
                            String error = json.getString("error");
                            Log.e(TAG, "Friend transcription error: " + error);
                            friendTranscriptionTextView.setText("Error: " + error);
                            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN)); // Автоскролл
                        } else if (json.has("transcription")) {
                            String transcription = json.getString("transcription");
                            // Перевод транскрипции, если включен translationSwitch
                            if (translationSwitch.isChecked() && selectedLanguageCode != null && !selectedLanguageCode.equals("auto")) {
                                translateTranscription(transcription, selectedLanguageCode, translatedText -> {
                                    String displayText = (translatedText != null) ? translatedText : transcription;
                                    updateFriendTranscriptionTextView(displayText, scrollView);
                                });
                            } else {
                                updateFriendTranscriptionTextView(transcription, scrollView);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing friend transcription JSON: " + e.getMessage());
                    }
                }, throwable -> {
                    Log.e(TAG, "Friend transcription subscription error: " + throwable.getMessage());
                    friendTranscriptionTextView.setText("Subscription error: " + throwable.getMessage());
                    scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
                });
        Log.d(TAG, "Subscribed to friend transcription topic: /topic/friend-transcription/" + roomId + "/" + currentUserId);
    }

    /**
     * Calls the callback exactly once on every path, with the translated text or with null for any
     * error, HTTP failure or filtered reply. Callers can therefore always fall back to the source
     * text.
     */
    private void translateTranscription(String text, String targetLanguage, Consumer<String> callback) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("prompt", text);
            requestBody.put("targetLanguage", targetLanguage);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating translation JSON: " + e.getMessage());
            callback.accept(null);
            return;
        }

        // The request actually sent to the server is built from this MessageRequest through the
        // Retrofit service.
        MessageRequest messageRequest = new MessageRequest(text, targetLanguage);
        Call<String> call = apiService.translateMessage(messageRequest);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Replies that read like a comment about the translation are dropped. Example: a
                // reply of "\"Hola\" is the translation of the phrase" contains a quote and
                // "translat", so the callback gets null.
                if (response.isSuccessful() && response.body() != null) {
                    String translatedText = response.body();
                    String normalized = translatedText.toLowerCase().replaceAll("\\s+", " ").trim();
                    // Фильтрация недопустимых ответов
                    if (translatedText.contains("\"") && (normalized.contains("translat") || normalized.contains("phrase") || normalized.contains("word"))) {
                        Log.e(TAG, "Filtered out invalid translation: " + translatedText);
                        callback.accept(null);
                        return;
                    }
                    // Catches the same kind of meta reply without quotes. For example, "The
                    // translation is Hola" contains "the translation" and is rejected.
                    if (normalized.contains("the translation") || normalized.contains("translated") || normalized.contains("phrase is")) {
                        Log.e(TAG, "Filtered out invalid translation with translation/phrase: " + translatedText);
                        callback.accept(null);
                        return;
                    }
                    // Удаляем кавычки, если есть
                    if (translatedText.startsWith("\"") && translatedText.endsWith("\"")) {
                        translatedText = translatedText.substring(1, translatedText.length() - 1);
                    }
                    Log.d(TAG, "Translated transcription to " + targetLanguage + ": " + translatedText);
                    callback.accept(translatedText);
                } else {
                    Log.e(TAG, "Translation API error: " + response.code() + ", " + (response.errorBody() != null ? response.errorBody().toString() : "No response body"));
                    callback.accept(null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Error during translation request: " + t.getMessage());
                callback.accept(null);
            }
        });
    }

    // Вспомогательный метод для обновления friendTranscriptionTextView
    private void updateFriendTranscriptionTextView(String displayText, ScrollView scrollView) {
        String currentText = friendTranscriptionTextView.getText().toString();
        String[] lines = currentText.split("\n");
        StringBuilder newText = new StringBuilder();

        // Ограничиваем до 50 строк
        if (currentText.equals("Friend's Transcription: Waiting...") || currentText.startsWith("Error")) {
            newText.append(displayText); // Первая строка
        } else {
            // Берём до 49 последних строк, оставляя место для новой
            if (lines.length >= 50) {
                for (int i = lines.length - 49; i < lines.length; i++) {
                    newText.append(lines[i]).append("\n");
                }
            } else {
                newText.append(currentText).append("\n");
            }
            newText.append(displayText);
        }

        friendTranscriptionTextView.setText(newText.toString());
        // Автоматически прокручиваем вниз, если пользователь не просматривает историю
        scrollView.post(() -> {
            if (scrollView.getScrollY() >= (scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - 50)) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        Log.d(TAG, "Updated friend_transcription_text_view with: " + displayText);
    }

    /**
     * Plays server-generated speech for this user. Each payload is decoded to a temporary MP3 in
     * the cache dir and played with a fresh MediaPlayer. While it plays, the outgoing WebRTC track
     * is disabled; completion enables it again and deletes the file.
     */
    private void subscribeToTts() {
        ttsSubscription = stompClient.topic("/topic/tts/" + roomId + "/" + currentUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received TTS audio: " + payload);
                    try {
                        JSONObject json = new JSONObject(payload);
                        // Both keys must be present. The sessionId value is not compared, so every
                        // clip on this user's topic is played.
                        if (json.has("audio") && json.has("sessionId")) {
                            byte[] audioData = Base64.decode(json.getString("audio"), Base64.DEFAULT);
                            File tempFile = File.createTempFile("tts_audio", ".mp3", getCacheDir());
                            if (ttsTempFile != null) {
                                ttsTempFile.delete();
                            }
                            ttsTempFile = tempFile;
                            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                fos.write(audioData);
                            }

                            if (ttsMediaPlayer != null) {
                                ttsMediaPlayer.release();
                            }
                            ttsMediaPlayer = new MediaPlayer();
                            ttsMediaPlayer.setDataSource(tempFile.getAbsolutePath());
                            // prepare() is synchronous and runs on the main thread here, because
                            // the subscription observes there.
                            ttsMediaPlayer.prepare();
                            if (localAudioTrack != null) {
                                localAudioTrack.setEnabled(false);
                                Log.d(TAG, "Muted WebRTC audio track during TTS playback");
                            }
                            ttsMediaPlayer.start();
                            Log.d(TAG, "Started TTS audio playback");

                            // The listener is attached after start(). The completion handler
                            // re-enables the outgoing track, releases this player, clears the
                            // field and removes the temp file.
                            ttsMediaPlayer.setOnCompletionListener(mp -> {
                                Log.d(TAG, "TTS audio playback completed");
                                if (localAudioTrack != null) {
                                    localAudioTrack.setEnabled(true);
                                    Log.d(TAG, "Restored WebRTC audio track");
                                }
                                ttsMediaPlayer.release(); // Используем ttsMediaPlayer вместо mp
                                ttsMediaPlayer = null;
                                tempFile.delete();
                            });
                        }
                    } catch (JSONException | IOException e) {
                        Log.e(TAG, "Error processing TTS audio: " + e.getMessage());
                    }
                }, throwable -> Log.e(TAG, "TTS subscription error: " + throwable.getMessage()));
        Log.d(TAG, "Subscribed to TTS topic: /topic/tts/" + roomId + "/" + currentUserId);
    }

    /**
     * Tells the server which recipient belongs to this session in the room. It is sent once, right
     * after the subscriptions are made in onServiceConnected.
     */
    private void registerRecipient() {
        if (stompClient != null && stompClient.isConnected()) {
            JSONObject registerMessage = new JSONObject();
            try {
                registerMessage.put("sessionId", sessionId);
                registerMessage.put("recipientId", recipientId);
            } catch (JSONException e) {
                Log.e(TAG, "Error creating register JSON: " + e.getMessage());
            }
            stompClient.send("/app/register-recipient/" + roomId, registerMessage.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(TAG, "Sent register recipient: sessionId=" + sessionId + ", recipientId=" + registerMessage.optString("recipientId")),
                            throwable -> Log.e(TAG, "Error sending register recipient: " + throwable.getMessage())
                    );
        } else {
            Log.e(TAG, "STOMP client not connected, cannot register recipient");
        }
    }

    /**
     * Every signaling message for the room arrives here. Each one is parsed as JSON on the main
     * thread and passed to handleSignal; malformed payloads are logged and dropped.
     */
    private void subscribeToRoom() {
        roomSubscription = stompClient.topic("/topic/room/" + roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received raw message: " + payload);
                    try {
                        JSONObject json = new JSONObject(payload);
                        handleSignal(json);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing message: " + e.getMessage());
                    }
                }, throwable -> Log.e(TAG, "Subscription error: " + throwable.getMessage()));
    }

    /**
     * Performs the process-wide WebRTC initialization and builds a default factory. The null check
     * after it can only matter if the user id was lost after the onCreate guard.
     */
    private void initializeWebRTC() {
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(this)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();

        if (currentUserId == null) {
            Log.e(TAG, "currentUserId is undefined. Check the Intent extras.");
            finish();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks. If permission is already
     * granted, the call starts at once unless it is already running.
     */
    private void checkPermissionsAndStartCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            if (!isCallStarted) {
                startCall();
            } else {
                Log.d(TAG, "Call already started, ignoring checkPermissionsAndStartCall");
            }
        }
    }

    /**
     * An empty result array, which is what a cancelled dialog gives, counts as a denial and ends
     * the call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!isCallStarted) {
                startCall();
            }
        } else {
            Toast.makeText(this, "Permission to use microphone denied", Toast.LENGTH_LONG).show();
            endCall();
        }
    }

    /**
     * Caller path only; it runs after the callee's ready signal. The offer is created, set as the
     * local description, and only then sent, so the SDP sent is the one actually applied. Failures
     * along the chain are only logged.
     */
    private void startCall() {
        if (isCallStarted || isOfferSent) {
            Log.d(TAG, "Call already started or offer sent, ignoring duplicate startCall");
            return;
        }

        isCallStarted = true;
        isOfferSent = true;
        Log.d(TAG, "startCall working...");
        userName = recipientName;
        Log.d(TAG, "userName: " + userName);

        initializePeerConnection(true);

        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "Local description set: " + sdp.description);
                        sendSignal(createSignalJson("offer", sdp));
                    }
                    @Override
                    public void onCreateSuccess(SessionDescription sdp) {}
                    @Override
                    public void onCreateFailure(String error) {}
                    @Override
                    public void onSetFailure(String error) {
                        Log.e(TAG, "Failed to set local description: " + error);
                    }
                }, sdp);
            }
            @Override
            public void onSetSuccess() {}
            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "Failed to create offer: " + error);
            }
            @Override
            public void onSetFailure(String error) {}
        }, new MediaConstraints());

        // Добавляем периодический сбор статистики
        statsHandler = new Handler(Looper.getMainLooper());
        // Reschedules itself from inside the stats callback, so each poll starts 5 seconds after
        // the previous report arrives. endCall removes the pending post.
        statsRunnable = () -> {
            peerConnection.getStats(statsReport -> {
                for (RTCStats stats : statsReport.getStatsMap().values()) {
                    if (stats.getType().equals("outbound-rtp") && stats.getId().contains("audio")) {
                        Log.d(TAG, "Outbound RTP: bytesSent=" + stats.getMembers().get("bytesSent"));
                    }
                }
                runOnUiThread(() -> {
                    if (statsHandler != null && statsRunnable != null) {
                        statsHandler.postDelayed(statsRunnable, 5000);
                    }
                });
            });
        };
        statsHandler.postDelayed(statsRunnable, 5000);

        // Запускаем захват аудио
        startAudioCapture();
    }

    /**
     * The isCaller parameter hides the field. It only selects which of two credential pairs is
     * given to the relay server. An open connection is reused, a closed one is disposed and
     * rebuilt, so repeated calls from sendReadySignal and the offer handler share one connection.
     */
    private void initializePeerConnection(boolean isCaller) {
        if (peerConnection != null) {
            if (peerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                Log.d(TAG, "PeerConnection already initialized and not closed, reusing it.");
                return;
            } else {
                Log.d(TAG, "Closing and disposing existing PeerConnection.");
                peerConnection.close();
                peerConnection.dispose();
                peerConnection = null;
            }
        }

        // Инициализация peerConnectionFactory, если она null
        if (peerConnectionFactory == null) {
            Log.d(TAG, "PeerConnectionFactory is null, initializing...");
            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                            .setNativeLibraryName("jingle_peerconnection_so")
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .createPeerConnectionFactory();
        }

        // Создание AudioSource
        MediaConstraints audioConstraints = new MediaConstraints();
        // Each new connection gets a new source and track. The fields are overwritten, and endCall
        // disposes whichever ones are current.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        Log.d(TAG, "AudioSource created: " + audioSource);

        // Создание AudioTrack
        localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
        localAudioTrack.setEnabled(true);
        Log.d(TAG, "LocalAudioTrack created and enabled: " + localAudioTrack);

        // Создание MediaStream для трека
        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("stream0");
        mediaStream.addTrack(localAudioTrack);
        Log.d(TAG, "MediaStream created and audio track added: " + mediaStream);

        // One STUN server plus a TURN relay over TCP. Transport type ALL lets ICE use host,
        // server-reflexive and relayed candidates.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(
                Arrays.asList(
                        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                        PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
                                .setUsername(isCaller ? "username1" : "username2")
                                .setPassword(isCaller ? "key1" : "key2")
                                .createIceServer()
                )
        );
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // Unified Plan is what the addTrack call and onAddTrack callback used here work with.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG, "SignalingState: " + signalingState);
            }

            // Trickle ICE: each local candidate is sent to the room as soon as it is gathered, in
            // the format createSignalJson builds.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(TAG, "onIceCandidate event fired: " + iceCandidate);
                JSONObject signal = createSignalJson("candidate", iceCandidate);
                sendSignal(signal);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(TAG, "onIceCandidatesRemoved: " + Arrays.toString(iceCandidates));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                Log.d(TAG, "IceConnectionState: " + state);
                // On CONNECTED or COMPLETED, capture is started on the UI thread and the succeeded
                // candidate pair is logged. FAILED or DISCONNECTED does not tear anything down;
                // the call ends only through an endCall signal, the button or a permission denial.
                if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                    Log.d(TAG, "WebRTC connection established, starting audio capture");
                    runOnUiThread(() -> {
                        if (!isRecording) {
                            startAudioCapture();
                        }
                    });
                    peerConnection.getStats(statsReport -> {
                        for (RTCStats stats : statsReport.getStatsMap().values()) {
                            if (stats.getType().equals("candidate-pair") && stats.getMembers().get("state").equals("succeeded")) {
                                Log.d(TAG, "Selected ICE pair: " + stats.toString());
                            }
                        }
                    });
                } else if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    Log.w(TAG, "ICE connection failed or disconnected, waiting for endCall signal...");
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                Log.d(TAG, "IceConnectionReceivingChange: " + receiving);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                Log.d(TAG, "PeerConnectionState: " + newState);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "DataChannel created: " + dataChannel.label());
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "Renegotiation needed.");
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "Remote stream added: " + mediaStream);
                // Только логируем
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(TAG, "Remote stream removed: " + mediaStream);
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                Log.d(TAG, "Remote track added: " + rtpReceiver.id());
                // Uses the first audio track of the first stream and enables it. Tracks that
                // arrive without a stream are only logged.
                if (mediaStreams.length > 0 && !mediaStreams[0].audioTracks.isEmpty()) {
                    AudioTrack remoteAudioTrack = mediaStreams[0].audioTracks.get(0);
                    remoteAudioTrack.setEnabled(true);
                    Log.d(TAG, "Remote audio track enabled: " + remoteAudioTrack.id());
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                Log.d(TAG, "IceGatheringState: " + newState);
            }
        });

        // On failure this returns with peerConnection still null, and the local track is not
        // attached.
        if (peerConnection == null) {
            Log.e(TAG, "Failed to initialize RTCPeerConnection!");
            return;
        }

        Log.d(TAG, "RTCPeerConnection initialized: " + peerConnection);

        // Добавление локальной аудиодорожки
        peerConnection.addTrack(localAudioTrack, Arrays.asList("stream0"));
        Log.d(TAG, "Local audio track added to peer connection, enabled: " + localAudioTrack.enabled() + ", state: " + localAudioTrack.state());
    }

    /**
     * Messages are shaped as {from, signal: {type, ...}}. Messages whose from equals currentUserId
     * are dropped, so this side never acts on its own offer, candidates or endCall if they come
     * back on the room topic. Unknown types fall through without action, and JSON errors are only
     * logged.
     */
    private void handleSignal(JSONObject signalMessage) {
        Log.d(TAG, "Received signal message: " + signalMessage);
        try {
            String from = signalMessage.getString("from");
            if (from.equals(currentUserId)) {
                Log.d(TAG, "Ignoring own message from " + from);
                return;
            }

            JSONObject signal = signalMessage.getJSONObject("signal");
            String type = signal.getString("type");
            Log.d(TAG, "Processing signal type: " + type);

            switch (type) {
                case "offer":
                    // Only the callee answers. Normally the connection already exists from
                    // sendReadySignal. The chain is remote offer, create answer, set local answer,
                    // and only then send the answer.
                    if (!isCaller) {
                        if (peerConnection == null || peerConnection.signalingState() == PeerConnection.SignalingState.CLOSED) {
                            Log.d(TAG, "PeerConnection is null or closed when handling offer, initializing...");
                            initializePeerConnection(false);
                        } else {
                            Log.d(TAG, "Reusing existing PeerConnection for offer");
                        }
                        String sdp = signal.getString("sdp");
                        Log.d(TAG, "Received offer SDP: " + sdp);
                        peerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Remote offer set successfully");
                                peerConnection.createAnswer(new SdpObserver() {
                                    @Override
                                    public void onCreateSuccess(SessionDescription answer) {
                                        Log.d(TAG, "Answer created: " + answer.description);
                                        peerConnection.setLocalDescription(new SdpObserver() {
                                            @Override
                                            public void onSetSuccess() {
                                                Log.d(TAG, "Local answer set successfully");
                                                sendSignal(createSignalJson("answer", answer));
                                            }
                                            @Override
                                            public void onSetFailure(String error) {
                                                Log.e(TAG, "Failed to set local answer: " + error);
                                            }
                                            @Override
                                            public void onCreateSuccess(SessionDescription sdp) {}
                                            @Override
                                            public void onCreateFailure(String error) {}
                                        }, answer);
                                    }
                                    @Override
                                    public void onCreateFailure(String error) {
                                        Log.e(TAG, "Failed to create answer: " + error);
                                    }
                                    @Override
                                    public void onSetSuccess() {}
                                    @Override
                                    public void onSetFailure(String error) {}
                                }, new MediaConstraints());
                            }
                            @Override
                            public void onSetFailure(String error) {
                                Log.e(TAG, "Failed to set remote offer: " + error);
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onCreateFailure(String error) {}
                        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    }
                    break;

                case "answer":
                    // Only the caller applies an answer, and only when it has a connection. A
                    // stray answer on the callee side is ignored.
                    if (isCaller && peerConnection != null) {
                        String sdp = signal.getString("sdp");
                        peerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Remote answer set");
                            }
                            @Override
                            public void onSetFailure(String error) {
                                Log.e(TAG, "Failed to set remote description: " + error);
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onCreateFailure(String error) {}
                        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                    }
                    break;

                // Candidates are added whenever a connection exists. Candidates that arrive while
                // peerConnection is null are discarded.
                case "candidate":
                    JSONObject iceCandidate = signal.getJSONObject("iceCandidate");
                    String candidate = iceCandidate.getString("candidate");
                    String sdpMid = iceCandidate.getString("sdpMid");
                    int sdpMLineIndex = iceCandidate.getInt("sdpMLineIndex");
                    IceCandidate iceCandidateToAdd = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                    if (peerConnection != null) {
                        peerConnection.addIceCandidate(iceCandidateToAdd);
                        Log.d(TAG, "ICE candidate added: " + iceCandidateToAdd);
                    }
                    break;

                case "ready":
                    // The callee is ready: stop and rewind the ringtone, then go through the
                    // permission check into startCall.
                    if (isCaller) {
                        Log.d(TAG, "Received ready signal from the other party.");
                        isWaiting = false;
                        if (ringtonePlayer != null) {
                            ringtonePlayer.setOnPreparedListener(null);
                        }
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                            Log.d(TAG, "Ringtone paused");
                        }
                        checkPermissionsAndStartCall();
                    }
                    break;

                case "acceptCall":
                    // Informational only. The call itself starts on the later ready signal.
                    if (isCaller) {
                        Log.d(TAG, "Received acceptCall signal.");
                        Toast.makeText(this, recipientName + " accepted the call.", Toast.LENGTH_LONG).show();
                    }
                    break;

                case "rejectCall":
                    // The caller stops ringing, records the call as rejected and tears down.
                    if (isCaller) {
                        Log.d(TAG, "Received rejectCall signal.");
                        isWaiting = false;
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                        }
                        Toast.makeText(this, recipientName + " rejected the call.", Toast.LENGTH_LONG).show();
                        saveCall("rejected");
                        endCall();
                    }
                    break;

                // Handled on both sides. Setting terminationInitiator first makes endCall skip
                // sending endCall signals back.
                case "endCall":
                    Log.d(TAG, "Call ended by the other party.");
                    String notificationMessage;
                    if (userName != null) {
                        notificationMessage = userName + " interrupted the conversation.";
                    } else {
                        notificationMessage = "User with ID " + from + " interrupted the conversation.";
                    }
                    Toast.makeText(this, notificationMessage, Toast.LENGTH_LONG).show();
                    terminationInitiator = true;
                    endCall();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing signal message: " + e.getMessage());
        }
    }

    /**
     * Builds the signal envelope. With null data only the type is set. A SessionDescription adds
     * "sdp". An IceCandidate adds {candidate, sdpMid, sdpMLineIndex}, the exact keys handleSignal
     * reads. Example: {"from":"u1","signal":{"type":"ready"}}.
     */
    private JSONObject createSignalJson(String type, Object data) {
        JSONObject message = new JSONObject();
        JSONObject signal = new JSONObject();
        try {
            signal.put("type", type);
            if (data instanceof SessionDescription) {
                SessionDescription sdp = (SessionDescription) data;
                signal.put("sdp", sdp.description);
            } else if (data instanceof IceCandidate) {
                IceCandidate candidate = (IceCandidate) data;
                JSONObject iceCandidate = new JSONObject();
                iceCandidate.put("candidate", candidate.sdp);
                iceCandidate.put("sdpMid", candidate.sdpMid);
                iceCandidate.put("sdpMLineIndex", candidate.sdpMLineIndex);
                signal.put("iceCandidate", iceCandidate);
            }
            message.put("from", currentUserId);
            message.put("signal", signal);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating signal JSON: " + e.getMessage());
        }
        return message;
    }

    /**
     * If STOMP is down the signal is lost, and only a toast reports it. runOnUiThread is needed
     * because this also runs from WebRTC callbacks such as onIceCandidate.
     */
    private void sendSignal(JSONObject signalMessage) {
        if (stompClient != null && stompClient.isConnected()) {
            String jsonBody = signalMessage.toString();
            Log.d(TAG, "Attempting to send signal: " + jsonBody);
            stompClient.send("/app/signal/" + roomId, jsonBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(TAG, "Signal sent successfully: " + jsonBody),
                            throwable -> Log.e(TAG, "Error sending signal: " + throwable.getMessage())
                    );
        } else {
            Log.e(TAG, "STOMP client not connected, cannot send signal");
            runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Connection lost, please try again", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The connection is built before ready is sent, so the offer that ready triggers finds a
     * connection to apply to.
     */
    private void sendReadySignal() {
        Log.d(TAG, "Preparing to send ready signal");
        initializePeerConnection(false);
        sendSignal(createSignalJson("ready", null));
    }

    /**
     * One-shot teardown. Audio capture stops first, then the closeWebSocket notice is sent, the UI
     * timers stop, and the endCall signals go out unless the peer ended the call. The room
     * subscription is disposed only after those sends. The peer connection is closed before its
     * track and source are disposed, and the factory is disposed last. Friend and TTS
     * subscriptions and the service binding are left for onDestroy.
     */
    private void endCall() {
        if (isCallEnded) {
            Log.d(TAG, "Call already ended, skipping...");
            return;
        }

        Log.d(TAG, "Ending call...");
        isCallEnded = true;

        stopAudioCapture();

        if (transcriptionSubscription != null && !transcriptionSubscription.isDisposed()) {
            transcriptionSubscription.dispose();
            Log.d(TAG, "Unsubscribed from transcription topic: /topic/transcription/" + roomId);
        }

        if (stompClient != null && stompClient.isConnected()) {
            JSONObject closeSignal = new JSONObject();
            try {
                closeSignal.put("type", "closeWebSocket");
                closeSignal.put("roomId", roomId);
                stompClient.send("/app/close-websocket", closeSignal.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> Log.d(TAG, "Sent closeWebSocket signal for roomId: " + roomId),
                                throwable -> Log.e(TAG, "Error sending closeWebSocket signal: " + throwable.getMessage())
                        );
            } catch (JSONException e) {
                Log.e(TAG, "Error creating closeWebSocket JSON: " + e.getMessage());
            }
        }

        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
            Log.d(TAG, "Timer stopped.");
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
            timeHandler = null;
            timeRunnable = null;
            Log.d(TAG, "Time updates stopped.");
        }
        if (currentTimeHandler != null && currentTimeRunnable != null) {
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
            currentTimeHandler = null;
            currentTimeRunnable = null;
            Log.d(TAG, "Current time updates stopped.");
        }

        // Sent only when this side ends the call. The caller also notifies the recipient's call
        // destination, so a callee that hasn't joined the room yet still hears of it.
        if (!terminationInitiator && stompClient != null && stompClient.isConnected()) {
            JSONObject endCallSignal = createSignalJson("endCall", null);
            sendSignal(endCallSignal);
            Log.d(TAG, "Sent endCall signal to /app/signal/" + roomId);

            if (isCaller && recipientId != null) {
                JSONObject endCallMessage = new JSONObject();
                try {
                    endCallMessage.put("type", "endCall");
                    endCallMessage.put("roomId", roomId);
                    endCallMessage.put("callerId", currentUserId);
                    endCallMessage.put("recipientId", recipientId);
                    Log.d(TAG, "Sending endCall to /app/call/" + recipientId + ": " + endCallMessage.toString());
                    stompClient.send("/app/call/" + recipientId, endCallMessage.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    () -> Log.d(TAG, "endCall signal sent successfully to /app/call/" + recipientId),
                                    throwable -> Log.e(TAG, "Error sending endCall signal to /app/call/" + recipientId + ": " + throwable.getMessage())
                            );
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating endCall JSON for /app/call/" + recipientId + ": " + e.getMessage());
                }
            } else {
                Log.d(TAG, "Not sending endCall to /app/call: isCaller=" + isCaller + ", recipientId=" + recipientId);
            }
        } else {
            Log.d(TAG, "Not sending endCall signals: terminationInitiator=" + terminationInitiator + ", stompClient=" + (stompClient != null ? stompClient.isConnected() : "null"));
        }

        if (roomSubscription != null && !roomSubscription.isDisposed()) {
            roomSubscription.dispose();
            Log.d(TAG, "Unsubscribed from room topic: /topic/room/" + roomId);
        }

        if (statsHandler != null && statsRunnable != null) {
            statsHandler.removeCallbacks(statsRunnable);
            statsHandler = null;
            statsRunnable = null;
            Log.d(TAG, "Stats collection task cancelled.");
        }

        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
            Log.d(TAG, "Peer connection closed and disposed.");
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
            Log.d(TAG, "Local audio track disposed.");
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
            Log.d(TAG, "Audio source disposed.");
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
            Log.d(TAG, "PeerConnectionFactory disposed.");
        }
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
                Log.d(TAG, "Ringtone stopped.");
            }
            ringtonePlayer.release();
            ringtonePlayer = null;
            Log.d(TAG, "Ringtone player released.");
        }

        // audioManager отсутствует, если onCreate завершился досрочно
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            Log.d(TAG, "Audio mode set to normal, speakerphone off.");
        }

        // Reached on every path. When the call was already saved successfully, saveCall skips this
        // one. Without a user id onCreate ended early, so there is no call to record.
        if (currentUserId != null && !currentUserId.isEmpty()) {
            saveCall("completed");
        }
        finish();
    }

    /**
     * Posts one call record. hasSavedCall is set before the request goes out, so a later call,
     * such as endCall's after a rejection, sends nothing. Roles are swapped by side. Example: a
     * callee "b" with recipientId "a" records caller "a", receiver "b", direction "incoming".
     */
    private void saveCall(String status) {
        if (hasSavedCall) {
            Log.d(TAG, "Call already saved, skipping saveCall");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        JSONObject callData = new JSONObject();
        try {
            callData.put("caller", isCaller ? currentUserId : recipientId);
            callData.put("receiver", isCaller ? recipientId : currentUserId);
            callData.put("direction", isCaller ? "outgoing" : "incoming");
            callData.put("status", status);
            callData.put("callType", "voice_with_translate");
            String currentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date());
            callData.put("timestamp", currentTime);
            callData.put("roomId", roomId);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating call JSON: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show());
            return;
        }

        RequestBody body = RequestBody.create(callData.toString(), JSON);

        Request request = new Request.Builder()
                .url("https://calls-api.example/api/calls?userId=" + currentUserId)
                .post(body)
                .build();

        // The blocking execute() runs on a separate thread, and failure toasts are sent back to
        // the UI thread.
        hasSavedCall = true;
        new Thread(() -> {
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Voice call with translation saved to server with status: " + status);
                } else {
                    Log.e(TAG, "Failed to save call, response code: " + response.code());
                    runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving voice call with translation: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Releases the portrait lock set in onCreate.
     */
    @Override
    protected void onStop() {
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Covers destruction without a prior endCall, such as the system closing the screen. It also
     * releases what endCall leaves behind: the binding, the friend and TTS subscriptions and the
     * TTS player. The per-room TTS flag is removed so it doesn't carry into the next call, while
     * the translation keys are kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isCallEnded) {
            endCall();
        }

        if (isBindRequested) {
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }

        if (friendSubscription != null && !friendSubscription.isDisposed()) {
            friendSubscription.dispose();
            Log.d(TAG, "Unsubscribed from friend transcription topic");
        }

        if (ttsSubscription != null && !ttsSubscription.isDisposed()) {
            ttsSubscription.dispose();
            Log.d(TAG, "Unsubscribed from TTS topic");
        }

        if (ttsMediaPlayer != null) {
            ttsMediaPlayer.release();
            ttsMediaPlayer = null;
            Log.d(TAG, "TTS MediaPlayer released");
        }
        if (ttsTempFile != null) {
            ttsTempFile.delete();
            ttsTempFile = null;
        }

        // Сброс состояния при уничтожении
        selectedLanguageCode = null;
        SharedPreferences prefs = getSharedPreferences("call_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("tts_enabled_" + roomId);
        editor.apply();
    }

    /**
     * Binds the fixed language list to the spinner. Position 0 is always "Auto".
     */
    private void setupLanguageSpinner() {
        List<Language> languages = getLanguageList();
        languageAdapter = new LanguageAdapter(this,
                R.layout.spinner_item_translate, languages);
        languageAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_translate);
        languageSpinner.setAdapter(languageAdapter);
    }

    /**
     * Selects the first entry whose code matches and makes it the active code. With no match, the
     * spinner keeps its default selection and selectedLanguageCode is left unchanged.
     */
    private void setSpinnerSelection(String languageCode) {
        for (int i = 0; i < languageAdapter.getCount(); i++) {
            if (languageAdapter.getLanguageCode(i).equals(languageCode)) {
                languageSpinner.setSelection(i);
                selectedLanguageCode = languageCode;
                break;
            }
        }
    }

    /**
     * "Auto" is placed first and the rest follow in name order. Sorting uses String.compareTo,
     * which orders by UTF-16 code units, so "Chinese (Simplified)" comes before "Chinese
     * (Traditional)".
     */
    private List<Language> getLanguageList() {
        List<Language> languages = new ArrayList<>();
        languages.add(new Language("Auto", "auto", "🌐"));
        List<Language> otherLanguages = new ArrayList<>();
        otherLanguages.add(new Language("Afrikaans", "af", "🇿🇦"));
        otherLanguages.add(new Language("Albanian", "sq", "🇦🇱"));
        otherLanguages.add(new Language("Amharic", "am", "🇪🇹"));
        otherLanguages.add(new Language("Arabic", "ar", "🇸🇦"));
        otherLanguages.add(new Language("Armenian", "hy", "🇦🇲"));
        otherLanguages.add(new Language("Azerbaijani", "az", "🇦🇿"));
        otherLanguages.add(new Language("Basque", "eu", "🇪🇸"));
        otherLanguages.add(new Language("Belarusian", "be", "🇧🇾"));
        otherLanguages.add(new Language("Bengali", "bn", "🇧🇩"));
        otherLanguages.add(new Language("Bosnian", "bs", "🇧🇦"));
        otherLanguages.add(new Language("Bulgarian", "bg", "🇧🇬"));
        otherLanguages.add(new Language("Catalan", "ca", "🇪🇸"));
        otherLanguages.add(new Language("Cebuano", "ceb", "🇵🇭"));
        otherLanguages.add(new Language("Chichewa", "ny", "🇲🇼"));
        otherLanguages.add(new Language("Chinese (Simplified)", "zh", "🇨🇳"));
        otherLanguages.add(new Language("Chinese (Traditional)", "zh-TW", "🇹🇼"));
        otherLanguages.add(new Language("Corsican", "co", "🇫🇷"));
        otherLanguages.add(new Language("Croatian", "hr", "🇭🇷"));
        otherLanguages.add(new Language("Czech", "cs", "🇨🇿"));
        otherLanguages.add(new Language("Danish", "da", "🇩🇰"));
        otherLanguages.add(new Language("Dutch", "nl", "🇳🇱"));
        otherLanguages.add(new Language("English", "en", "🇬🇧"));
        otherLanguages.add(new Language("Esperanto", "eo", "\ud83c\udff3\ufe0f"));
        otherLanguages.add(new Language("Estonian", "et", "🇪🇪"));
        otherLanguages.add(new Language("Filipino", "tl", "🇵🇭"));
        otherLanguages.add(new Language("Finnish", "fi", "🇫🇮"));
        otherLanguages.add(new Language("French", "fr", "🇫🇷"));
        otherLanguages.add(new Language("Frisian", "fy", "🇳🇱"));
        otherLanguages.add(new Language("Galician", "gl", "🇪🇸"));
        otherLanguages.add(new Language("Georgian", "ka", "🇬🇪"));
        otherLanguages.add(new Language("German", "de", "🇩🇪"));
        otherLanguages.add(new Language("Greek", "el", "🇬🇷"));
        otherLanguages.add(new Language("Gujarati", "gu", "🇮🇳"));
        otherLanguages.add(new Language("Haitian Creole", "ht", "🇭🇹"));
        otherLanguages.add(new Language("Hausa", "ha", "🇳🇬"));
        otherLanguages.add(new Language("Hawaiian", "haw", "🇺🇸"));
        otherLanguages.add(new Language("Hebrew", "he", "🇮🇱"));
        otherLanguages.add(new Language("Hindi", "hi", "🇮🇳"));
        otherLanguages.add(new Language("Hmong", "hmn", "🇨🇳"));
        otherLanguages.add(new Language("Hungarian", "hu", "🇭🇺"));
        otherLanguages.add(new Language("Icelandic", "is", "🇮🇸"));
        otherLanguages.add(new Language("Igbo", "ig", "🇳🇬"));
        otherLanguages.add(new Language("Indonesian", "id", "🇮🇩"));
        otherLanguages.add(new Language("Irish", "ga", "🇮🇪"));
        otherLanguages.add(new Language("Italian", "it", "🇮🇹"));
        otherLanguages.add(new Language("Japanese", "ja", "🇯🇵"));
        otherLanguages.add(new Language("Javanese", "jv", "🇮🇩"));
        otherLanguages.add(new Language("Kannada", "kn", "🇮🇳"));
        otherLanguages.add(new Language("Kazakh", "kk", "🇰🇿"));
        otherLanguages.add(new Language("Khmer", "km", "🇰🇭"));
        otherLanguages.add(new Language("Kinyarwanda", "rw", "🇷🇼"));
        otherLanguages.add(new Language("Korean", "ko", "🇰🇷"));
        otherLanguages.add(new Language("Kurdish", "ku", "🇮🇶"));
        otherLanguages.add(new Language("Kyrgyz", "ky", "🇰🇬"));
        otherLanguages.add(new Language("Lao", "lo", "🇱🇦"));
        otherLanguages.add(new Language("Latin", "la", "\ud83c\udff3\ufe0f"));
        otherLanguages.add(new Language("Latvian", "lv", "🇱🇻"));
        otherLanguages.add(new Language("Lithuanian", "lt", "🇱🇹"));
        otherLanguages.add(new Language("Luxembourgish", "lb", "🇱🇺"));
        otherLanguages.add(new Language("Macedonian", "mk", "🇲🇰"));
        otherLanguages.add(new Language("Malagasy", "mg", "🇲🇬"));
        otherLanguages.add(new Language("Malay", "ms", "🇲🇾"));
        otherLanguages.add(new Language("Malayalam", "ml", "🇮🇳"));
        otherLanguages.add(new Language("Maltese", "mt", "🇲🇹"));
        otherLanguages.add(new Language("Maori", "mi", "🇳🇿"));
        otherLanguages.add(new Language("Marathi", "mr", "🇮🇳"));
        otherLanguages.add(new Language("Mongolian", "mn", "🇲🇳"));
        otherLanguages.add(new Language("Myanmar (Burmese)", "my", "🇲🇲"));
        otherLanguages.add(new Language("Nepali", "ne", "🇳🇵"));
        otherLanguages.add(new Language("Norwegian", "no", "🇳🇴"));
        otherLanguages.add(new Language("Odia", "or", "🇮🇳"));
        otherLanguages.add(new Language("Pashto", "ps", "🇦🇫"));
        otherLanguages.add(new Language("Persian", "fa", "🇮🇷"));
        otherLanguages.add(new Language("Polish", "pl", "🇵🇱"));
        otherLanguages.add(new Language("Portuguese", "pt", "🇵🇹"));
        otherLanguages.add(new Language("Punjabi", "pa", "🇮🇳"));
        otherLanguages.add(new Language("Romanian", "ro", "🇷🇴"));
        otherLanguages.add(new Language("Russian", "ru", "🇷🇺"));
        otherLanguages.add(new Language("Samoan", "sm", "🇼🇸"));
        otherLanguages.add(new Language("Scots Gaelic", "gd",
                "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc73\udb40\udc63\udb40\udc74\udb40\udc7f"));
        otherLanguages.add(new Language("Serbian", "sr", "🇷🇸"));
        otherLanguages.add(new Language("Sesotho", "st", "🇱🇸"));
        otherLanguages.add(new Language("Shona", "sn", "🇿🇼"));
        otherLanguages.add(new Language("Sindhi", "sd", "🇵🇰"));
        otherLanguages.add(new Language("Sinhala", "si", "🇱🇰"));
        otherLanguages.add(new Language("Slovak", "sk", "🇸🇰"));
        otherLanguages.add(new Language("Slovenian", "sl", "🇸🇮"));
        otherLanguages.add(new Language("Somali", "so", "🇸🇴"));
        otherLanguages.add(new Language("Spanish", "es", "🇪🇸"));
        otherLanguages.add(new Language("Sundanese", "su", "🇮🇩"));
        otherLanguages.add(new Language("Swahili", "sw", "🇹🇿"));
        otherLanguages.add(new Language("Swedish", "sv", "🇸🇪"));
        otherLanguages.add(new Language("Tajik", "tg", "🇹🇯"));
        otherLanguages.add(new Language("Tamil", "ta", "🇮🇳"));
        otherLanguages.add(new Language("Tatar", "tt", "🇷🇺"));
        otherLanguages.add(new Language("Telugu", "te", "🇮🇳"));
        otherLanguages.add(new Language("Thai", "th", "🇹🇭"));
        otherLanguages.add(new Language("Turkish", "tr", "🇹🇷"));
        otherLanguages.add(new Language("Turkmen", "tk", "🇹🇲"));
        otherLanguages.add(new Language("Ukrainian", "uk", "🇺🇦"));
        otherLanguages.add(new Language("Urdu", "ur", "🇵🇰"));
        otherLanguages.add(new Language("Uyghur", "ug", "🇨🇳"));
        otherLanguages.add(new Language("Uzbek", "uz", "🇺🇿"));
        otherLanguages.add(new Language("Vietnamese", "vi", "🇻🇳"));
        otherLanguages.add(new Language("Welsh", "cy",
                "\ud83c\udff4\udb40\udc67\udb40\udc62\udb40\udc77\udb40\udc6c\udb40\udc73\udb40\udc7f"));
        otherLanguages.add(new Language("Xhosa", "xh", "🇿🇦"));
        otherLanguages.add(new Language("Yiddish", "yi", "🇮🇱"));
        otherLanguages.add(new Language("Yoruba", "yo", "🇳🇬"));
        otherLanguages.add(new Language("Zulu", "zu", "🇿🇦"));
        Collections.sort(otherLanguages, new Comparator<Language>() {
            @Override
            public int compare(Language l1, Language l2) {
                return l1.name.compareTo(l2.name);
            }
        });
        languages.addAll(otherLanguages);
        return languages;
    }

    /**
     * Sends the full settings set each time, reading the switches live. A null language goes out
     * as "auto". Failures only show a toast; nothing is retried.
     */
    private void sendSettingsToServer() {
        Log.d(TAG, "Sending settings to server: roomId=" + roomId + ", userId=" + currentUserId +
                ", translationEnabled=" + translationSwitch.isChecked() +
                ", translationLanguage=" + selectedLanguageCode + ", ttsEnabled=" + ttsSwitch.isChecked());
        Settings settings = new Settings(
                roomId,
                currentUserId,
                translationSwitch.isChecked(),
                selectedLanguageCode != null ? selectedLanguageCode : "auto",
                ttsSwitch.isChecked()
        );
        Call<Void> call = apiService.saveSettings(settings);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Settings sent successfully: " + settings.toString());
                } else {
                    Log.e(TAG, "Failed to send settings: HTTP " + response.code());
                    runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Failed to save settings", Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Error sending settings: " + t.getMessage());
                runOnUiThread(() -> Toast.makeText(VoiceCallWithTranslateActivity.this, "Error saving settings", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
