/*
 * Runs one side of a two-party WebRTC video call, exchanging JSON signals over a STOMP client
 * borrowed from the bound CallService, in a per-room topic. onCreate reads the call parameters
 * from the Intent, starts the on-screen clocks and speakerphone audio, creates the EGL context and
 * PeerConnectionFactory, and binds the service. The caller waits for a "ready" signal before
 * building its connection and sending an offer. The callee builds its connection and local tracks
 * at once and answers offers, parking an offer in pendingOffer while its camera track is not
 * ready. All inbound messages go through handleSignal and all outbound ones through
 * createSignalJson and sendSignal. endCall is the single teardown path and runs only once: it
 * stops timers, tells the peer unless the peer ended first, records the call with saveCall, then
 * closes and releases native resources before finishing.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import ua.naiksoftware.stomp.StompClient;

/**
 * One instance handles one call in one room. All signaling callbacks are delivered on the main
 * thread, but WebRTC observer callbacks arrive on WebRTC's own threads and reach the same fields.
 */
public class VideoCallActivity extends AppCompatActivity {
    private static final String TAG = "VideoCallActivity";

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private VideoCapturer videoCapturer;
    private EglBase eglBase;
    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private TextView callTimer;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private Handler currentTimeHandler;
    private Runnable currentTimeRunnable;
    private Handler timeHandler;
    private AudioManager audioManager;
    private Runnable timeRunnable;
    private TextView startTime;
    private TextView currentTime;
    private CallWaveformView waveformView;
    /**
     * Set to true by startCall together with isOfferSent, before any offer work begins. A second
     * "ready" signal or a late permission result therefore cannot produce a second offer.
     */
    private boolean isCallStarted = false;

    /**
     * Set as the first step of endCall. The end button, ICE failure, a remote endCall, a failed
     * offer or answer and onDestroy can all reach endCall, and only the first of them tears the
     * call down.
     */
    private boolean isCallEnded = false;
    private boolean isCaller; // Флаг, указывающий, является ли пользователь вызывающим (false для входящего звонка)
    private boolean isAcceptCallSent = false; // Флаг для отслеживания отправки acceptCall
    /**
     * Looping waiting tone that plays only on the caller side. It is paused and rewound by the
     * ready, acceptCall, rejectCall and answer signals, and it is stopped and released in
     * cleanupResources.
     */
    private MediaPlayer ringtonePlayer ;
    /**
     * Set by saveCall before its request goes out, so only the first status recorded for this
     * call is ever sent.
     */
    private boolean hasSavedCall = false;
    private boolean isOfferSent = false;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * Set to false at the start of joinCall and set to true once a video track has been added to
     * the connection. The offer handling reads it to decide whether to answer now or store the
     * offer in pendingOffer.
     */
    private AtomicBoolean isVideoTrackReady = new AtomicBoolean(false);
    /**
     * Holds the whole received message, with both its "from" and "signal" parts, not just the SDP.
     * handlePendingOffer reads signal.sdp from it and sets it back to null once the local answer
     * is set and sent.
     */
    private JSONObject pendingOffer = null;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private SurfaceTextureHelper surfaceTextureHelper;

    // Для подключения к CallService
    private CallService callService;

    /**
     * Stays null until the service connects. sendSignal refuses to send while it is null or
     * disconnected, so no signal can leave before binding completes.
     */
    private StompClient stompClient;
    private String currentUserId;
    private String recipientId;
    private String roomId;
    private String callerName;
    private String recipientName;

    /**
     * The room-topic subscription made by subscribeToRoom. endCall disposes it so that no signal
     * is handled once teardown has begun.
     */
    private Disposable roomSubscription;
    private Button endCallButton;
    private TextView callTitle;
    /**
     * Taken in onCreate, not when media connects. The elapsed timer therefore counts from the
     * moment the screen opened, ringing time included.
     */
    private long callStartTime;
    private Handler statsHandler;
    private Runnable statsRunnable;
    /**
     * Set to true only in handleSignal's endCall case, which means the other side ended the call.
     * endCall then skips sending its own endCall back.
     */
    private boolean terminationInitiator = false;
    /**
     * Assigned only in startCall, so on the callee side it stays null. The remote-endCall toast
     * then falls back to showing the sender's id.
     */
    private String userName;
    /**
     * True while CallService is connected; onServiceDisconnected clears it.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false;
    /**
     * True while the caller's waiting tone is meant to be playing. It is set for the caller
     * before the ringtone is prepared, the prepared listener starts playback only while it is
     * still set, and the ready, acceptCall and rejectCall signals clear it.
     */
    private boolean isWaiting = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast works only when CallService runs in the same process and returns its
            // LocalBinder from onBind.
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");

            // Используем существующий STOMP-клиент из CallService
            stompClient = callService.getStompClient();
            // Without a connected client no signal could be exchanged, so the screen closes.
            // onDestroy then still runs endCall, because isCallEnded is false.
            if (stompClient != null && stompClient.isConnected()) {
                Log.d(TAG, "Using STOMP client from CallService");
                // The subscription is made before acceptCall and ready are sent. The caller's
                // offer, which it sends in reaction to "ready", is therefore received by a
                // subscription that is already active.
                subscribeToRoom(); // Подписываемся на комнату

                // Отправляем acceptCall и ready только для входящего звонка
                if (!isCaller && !isAcceptCallSent) {
                    sendSignal(createSignalJson("acceptCall", null));
                    Log.d(TAG, "Sent acceptCall signal after binding");
                    isAcceptCallSent = true;
                    sendReadySignal();
                }
            } else {
                Log.e(TAG, "STOMP client not available from CallService");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the service reference are cleared. stompClient keeps pointing at
            // the client it was given earlier.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Получаем данные из Intent
        currentUserId = getIntent().getStringExtra("currentUserId");
        recipientId = getIntent().getStringExtra("recipientId");
        roomId = getIntent().getStringExtra("roomId");
        isCaller = getIntent().getBooleanExtra("isCaller", false); // По умолчанию false — входящий звонок
        callerName = getIntent().getStringExtra("callerName"); // Имя звонящего
        recipientName = getIntent().getStringExtra("recipientName");

        Log.d(TAG, "onCreate: currentUserId=" + currentUserId + ", recipientId=" + recipientId + ", roomId=" + roomId + ", isCaller=" + isCaller);

        // Инициализация UI

        callTitle = findViewById(R.id.call_title);
        callTimer = findViewById(R.id.call_timer);
        startTime = findViewById(R.id.start_time);
        currentTime = findViewById(R.id.current_time);
        waveformView = findViewById(R.id.waveform_view);
        endCallButton = findViewById(R.id.end_call_button);
        localVideoView = findViewById(R.id.local_video_view);
        remoteVideoView = findViewById(R.id.remote_video_view);

        callTitle.setText("Video call with " + recipientName);

        timerHandler = new Handler(Looper.getMainLooper());
        // Worked example for timerRunnable: 125000 ms elapsed gives 125 seconds, which is 2
        // minutes and 5 seconds and is shown as "02:05". The runnable posts itself again every
        // second until endCall removes it.
        callStartTime = System.currentTimeMillis();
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
        // A single formatter is shared by the two runnables below. Both run on the main looper, so
        // they never use it at the same time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

// Обновление текущего времени
        currentTimeHandler = new Handler(Looper.getMainLooper());
        currentTimeRunnable = new Runnable() {
            @Override
            public void run() {
                currentTime.setText("Current: " + sdf.format(new Date()));
                currentTimeHandler.postDelayed(this, 1000);
            }
        };
        currentTimeHandler.post(currentTimeRunnable);

// Обновление времени начала звонка и генерация волн
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // Обновляем время начала звонка (если callStartTime доступен)
                if (startTime.getText().toString().startsWith("Start: --")) {
                    startTime.setText("Start: " + sdf.format(new Date(callStartTime)));
                }
                // Обновляем амплитуду волн
                waveformView.updateAmplitude();
                timeHandler.postDelayed(this, 5000); // Обновляем амплитуду каждые 5 секунд
            }
        };
        timeHandler.post(timeRunnable);
        // The button shrinks to 90% over 100 ms, and endCall runs in the end action together with
        // the restore animation, so the call ends about 100 ms after the tap.
        endCallButton.setOnClickListener(v -> {
            v.animate()
                    .scaleX(0.9f)
                    .scaleY(0.9f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        v.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .start();
                        endCall();
                    })
                    .start();
        });

        // Инициализация AudioManager для управления воспроизведением через динамик
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true); // Включаем громкую связь по умолчанию
        // Устанавливаем максимальную громкость для VOICE_CALL
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
        Log.d(TAG, "VOICE_CALL volume set to max: " + maxVolume);
        // The tone is streamed over the network. prepareAsync returns at once, and the prepared
        // listener starts playback later, only for the caller and only if the waiting flag is
        // still set.
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setDataSource("https://ringtones.example/Messenger/incoming_dial_tone.mp3");
            ringtonePlayer.setLooping(true);
            isWaiting = isCaller;
            ringtonePlayer.prepareAsync();
            ringtonePlayer.setOnPreparedListener(mp -> {
                if (isCaller && isWaiting) {
                    // ← Проверка на isWaiting, чтобы не стартовало после ответа
                    ringtonePlayer.start();
                    Log.d(TAG, "Ringtone started playing");
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Error setting up ringtone: " + e.getMessage());
        }

        // Инициализация WebRTC
        eglBase = EglBase.create();
        localVideoView.init(eglBase.getEglBaseContext(), null);
        remoteVideoView.init(eglBase.getEglBaseContext(), null);
        // Both views are SurfaceViews. Marking only the local view as a media overlay draws the
        // small self-view above the remote video.
        localVideoView.setZOrderMediaOverlay(true);
        remoteVideoView.setZOrderMediaOverlay(false);

        // Привязываемся к CallService для получения STOMP-клиента
        Intent serviceIntent = new Intent(this, CallService.class);
        // Binding is asynchronous. onServiceConnected runs later on the main thread, after the
        // rest of onCreate, so the callee's joinCall below runs before any signal is sent or
        // received.
        isBindRequested = bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        // This creates peerConnectionFactory, which initializePeerConnection and
        // createLocalMediaStream both need, so it must come before them.
        initializeWebRTC();

        // Nothing more happens on the caller side until a "ready" signal reaches handleSignal and
        // calls checkPermissionsAndStartCall.
        if (isCaller) {
            Log.d(TAG, "Caller waiting for 'ready' or 'acceptCall' signal...");
        } else {
            Log.d(TAG, "Initializing for incoming call");
            initializePeerConnection(false); // Для получателя
            joinCall();
        }
    }

    /**
     * Builds the callee's local media and adds it to the existing peerConnection, then answers any
     * stored offer. It is called again from onRequestPermissionsResult and from the offer
     * handling. Each call creates a fresh audio source, capturer and tracks, overwrites the media
     * fields, and adds the new tracks to the same connection.
     */
    private void joinCall() {
        Log.d(TAG, "joinCall: Initializing for incoming call");

        // Проверяем разрешения
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        };
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // Request code 1 is shared with checkPermissionsAndStartCall. onRequestPermissionsResult
        // calls joinCall again for the callee once every permission is granted.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    1
            );
            return; // Окружение вернёт пользователя в onRequestPermissionsResult
        }

        // Создаём медиапоток и добавляем треки
        isVideoTrackReady.set(false);
        MediaStream localStream = createLocalMediaStream();
        if (localStream != null) {
            // Добавляем аудио-трек
            for (AudioTrack audioTrack : localStream.audioTracks) {
                audioTrack.setEnabled(true);
                peerConnection.addTrack(audioTrack, Collections.singletonList("stream0"));
                Log.d(TAG, "Audio track added for incoming call: " + audioTrack.id() + ", enabled: " + audioTrack.enabled());
            }
            // Добавляем видео-трек
            for (VideoTrack videoTrack : localStream.videoTracks) {
                videoTrack.setEnabled(true);
                peerConnection.addTrack(videoTrack, Collections.singletonList("stream0"));
                Log.d(TAG, "Video track added for incoming call: " + videoTrack.id() + ", enabled: " + videoTrack.enabled());
                isVideoTrackReady.set(true);
            }
        } else {
            Log.w(TAG, "Local stream is null, initializing audio-only");
            // Если медиапоток не создан, инициализируем только аудио
            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
            localAudioTrack.setEnabled(true); // Включаем аудио-трек
            peerConnection.addTrack(localAudioTrack, Collections.singletonList("stream0"));
            Log.d(TAG, "Audio track added for incoming call: " + localAudioTrack.id() + ", enabled: " + localAudioTrack.enabled());
        }

        // Проверяем, есть ли отложенный оффер
        if (videoCapturer != null && isVideoTrackReady.get()) {
            Log.d(TAG, "Video capturer initialized, checking pending offer");
            if (pendingOffer != null) {
                Log.d(TAG, "Processing pending offer after video track is ready");
                handlePendingOffer();
            }
        } else if (pendingOffer != null) {
            Log.w(TAG, "Video capturer not ready, waiting for initialization");
            // Задержка для инициализации видеокамеры
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (isCallEnded) {
                    return;
                }
                if (videoCapturer != null && isVideoTrackReady.get()) {
                    Log.d(TAG, "Video capturer ready after delay, processing pending offer");
                    handlePendingOffer();
                } else {
                    Log.e(TAG, "Video capturer still not ready, proceeding with audio-only answer");
                    // Принудительно обрабатываем оффер с аудио
                    handlePendingOffer();
                }
            }, 2000); // Задержка 2 секунды
        }
    }
    /**
     * Messages are parsed and handled on the main thread. A payload that is not valid JSON is
     * logged and dropped. A stream error is only logged, and no new subscription is made.
     */
    private void subscribeToRoom() {
        roomSubscription = stompClient.topic("/topic/room/" + roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        message -> {
                            String payload = message.getPayload();
                            Log.d(TAG, "Received raw message: " + payload);
                            try {
                                JSONObject json = new JSONObject(payload);
                                handleSignal(json);
                            } catch (JSONException e) {
                                Log.e(TAG, "Error parsing message: " + e.getMessage());
                            }
                        },
                        throwable -> Log.e(TAG, "Subscription error: " + throwable.getMessage())
                );
    }


    /**
     * Performs the global WebRTC initialization, then builds the factory with hardware codecs
     * bound to the shared EGL context. The two true flags of DefaultVideoEncoderFactory enable the
     * Intel VP8 encoder and H.264 High Profile.
     */
    private void initializeWebRTC() {
        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(this)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        // finish only schedules the close. onCreate keeps running after this returns, so the
        // binding and connection setup still go ahead.
        if (currentUserId == null) {
            Log.e(TAG, "currentUserId is undefined. Check the Intent extras.");
            finish();
        }
    }

    /**
     * The caller's entry point after "ready". If permissions are missing, it requests them and the
     * result handler calls startCall. Otherwise it starts the call unless one has already started.
     */
    private void checkPermissionsAndStartCall() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        };
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 1);
        } else if (!isCallStarted) {
            startCall();
        } else {
            Log.d(TAG, "Call already started, ignoring checkPermissionsAndStartCall");
        }
    }

    /**
     * Both roles use request code 1, and isCaller picks what happens after a grant. A single
     * denied permission ends the call. An empty grantResults array, which Android delivers when
     * another request is already on screen, is neither: that request's own answer follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Log.d(TAG, "All permissions granted");
                if (isCaller && !isCallStarted) {
                    startCall(); // Только звонящий начинает вызов
                } else if (!isCaller) {
                    joinCall(); // Получатель только присоединяется
                }
            } else {
                Log.e(TAG, "Required permissions not granted, ending call");
                Toast.makeText(this, "Camera and microphone permissions are required", Toast.LENGTH_LONG).show();
                endCall();
            }
        }
    }

    /**
     * Builds the caller's connection and local tracks, then creates an offer. The offer is sent
     * only from setLocalDescription's success callback, because each SDP step is asynchronous and
     * must finish before the next begins. Both guard flags are set before any of this work, so a
     * second call is ignored.
     */
    private void startCall() {
        if (!isCallStarted && !isOfferSent) {
            isCallStarted = true;
            isOfferSent = true;

            Log.d(TAG, "startCall working...");
            userName = recipientName;
            Log.d(TAG, "userName: " + userName);

            // The true argument selects the caller's TURN credentials. If a connection already
            // exists and is not closed, it is reused.
            initializePeerConnection(true);
            MediaStream localStream = createLocalMediaStream();
            if (localStream != null) {
                // Добавляем аудио-трек
                for (AudioTrack audioTrack : localStream.audioTracks) {
                    audioTrack.setEnabled(true);
                    peerConnection.addTrack(audioTrack, Collections.singletonList("stream0"));
                    Log.d(TAG, "Audio track added: " + audioTrack.id() + ", enabled: " + audioTrack.enabled());
                }
                // Добавляем видео-трек
                    for (VideoTrack videoTrack : localStream.videoTracks) {
                        videoTrack.setEnabled(true);
                        peerConnection.addTrack(videoTrack, Collections.singletonList("stream0"));
                        Log.d(TAG, "Video track added: " + videoTrack.id() + ", enabled: " + videoTrack.enabled());
                    }

            } else {
                Log.w(TAG, "Local stream is null, proceeding with audio only");
                // Инициализируем только аудио-поток, если медиапоток не создан
                MediaConstraints audioConstraints = new MediaConstraints();
                audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
                localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
                localAudioTrack.setEnabled(true); // Явно включаем аудио-трек
                peerConnection.addTrack(localAudioTrack, Collections.singletonList("stream0"));
                Log.d(TAG, "Audio track added: " + localAudioTrack.id() + ", enabled: " + localAudioTrack.enabled());
            }

            // Используем обычные обязательные ограничения
            MediaConstraints sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")); // Всегда запрашиваем видео
            peerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    Log.d(TAG, "Created SDP offer: " + sdp.description);
                    peerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {}
                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "Local description set: " + sdp.description);
                            sendSignal(createSignalJson("offer", sdp));
                        }
                        @Override
                        public void onCreateFailure(String s) {}
                        @Override
                        public void onSetFailure(String s) {
                            Log.e(TAG, "Failed to set local description: " + s);
                        }
                    }, sdp);
                }

                @Override
                public void onSetSuccess() {}

                // Without an offer there is nothing to send, so the call is ended. endCall also
                // notifies the peer.
                @Override
                public void onCreateFailure(String s) {
                    Log.e(TAG, "Failed to create offer: " + s);
                    endCall();
                }

                @Override
                public void onSetFailure(String s) {}
            }, sdpConstraints);

            // Every 5 seconds the outbound RTP byte counts are logged. The stats callback posts
            // the next run, so the cycle continues until endCall removes statsRunnable.
            statsHandler = new Handler(Looper.getMainLooper());
            statsRunnable = () -> {
                peerConnection.getStats(statsReport -> {
                    for (RTCStats stats : statsReport.getStatsMap().values()) {
                        if (stats.getType().equals("outbound-rtp")) {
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
        } else {
            Log.d(TAG, "Call already started or offer sent, ignoring duplicate startCall");
        }
    }

    /**
     * Builds the local stream as audio plus front-camera video when possible, as audio only when
     * there is no front camera or no capturer, and returns null when camera start fails or any
     * exception occurs. As side effects it sets audioSource, localAudioTrack and, on the video
     * path, videoCapturer, videoSource and localVideoTrack. cleanupResources later disposes these.
     */
    private MediaStream createLocalMediaStream() {
        try {
            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource); // Уникальный ID
            localAudioTrack.setEnabled(true); // Явно включаем аудио-трек
            Log.d(TAG, "Audio track created: " + localAudioTrack.id() + ", enabled: " + localAudioTrack.enabled());

            // Находим фронтальную камеру
            Camera2Enumerator cameraEnumerator = new Camera2Enumerator(this);
            String cameraId = null;
            // The first front-facing Camera2 device is chosen. If there is none, cameraId stays
            // null and the method takes the audio-only path.
            for (String deviceName : cameraEnumerator.getDeviceNames()) {
                if (cameraEnumerator.isFrontFacing(deviceName)) {
                    cameraId = deviceName;
                    break;
                }
            }

            if (cameraId != null) {
                videoCapturer = cameraEnumerator.createCapturer(cameraId, null);
                if (videoCapturer != null) {
                    videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                    // Capture frames are delivered on a dedicated "CaptureThread" into a texture
                    // in the shared EGL context, which the encoder can use directly.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                    videoCapturer.initialize(surfaceTextureHelper, this, videoSource.getCapturerObserver());
                    try {
                        // Asks the camera for 1280x720 at 30 fps. The camera may pick the closest
                        // format it supports.
                        videoCapturer.startCapture(1280, 720, 30); // 720p @ 30fps
                        Log.d(TAG, "Video capture started successfully");
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to start video capture: " + e.getMessage());
                        // The capturer is disposed and cleared so that neither endCall nor
                        // cleanupResources touches it. audioSource and localAudioTrack stay
                        // assigned, and the callers replace them with new audio-only objects.
                        videoCapturer.dispose();
                        videoCapturer = null;
                        surfaceTextureHelper.dispose();
                        surfaceTextureHelper = null;
                        return null; // Возвращаем null, чтобы обработать в вызывающем коде
                    }

                    // Создаём видео-трек
                    VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("video0", videoSource);
                    videoTrack.setEnabled(true); // Явно включаем видео-трек
                    // Mirroring changes only how the self-view is drawn. The frames sent to the
                    // peer are not flipped.
                    localVideoView.setMirror(true); // Зеркалируем локальное видео
                    videoTrack.addSink(localVideoView);
                    Log.d(TAG, "Video track created: " + videoTrack.id() + ", enabled: " + videoTrack.enabled());

                    // Создаём медиа-поток и добавляем треки
                    MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("stream0"); // Уникальный ID
                    mediaStream.addTrack(localAudioTrack);
                    mediaStream.addTrack(videoTrack);
                    // Assigned only when video succeeds. The offer handling treats a null or
                    // disabled localVideoTrack, with no local audio track yet, as a reason to run
                    // joinCall again.
                    localVideoTrack = videoTrack; // Сохраняем для проверки
                    return mediaStream;
                } else {
                    Log.w(TAG, "Failed to create video capturer");
                }
            } else {
                Log.w(TAG, "No front-facing camera found");
            }

            // Если видео не создано, возвращаем только аудио-поток
            MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("stream0");
            mediaStream.addTrack(localAudioTrack);
            return mediaStream;

        } catch (Exception e) {
            Log.e(TAG, "Error creating local media stream: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates the connection unless an open one already exists. A closed connection is disposed
     * and replaced. The isCaller parameter hides the field of the same name and only chooses which
     * TURN credential pair is used.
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
        // A public STUN server lets each side learn its public address. A TURN relay over TCP
        // covers networks where direct UDP paths fail.
        List<PeerConnection.IceServer> iceServers = Arrays.asList(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("turn:203.0.113.1:3478?transport=tcp")
                        .setUsername(isCaller ? "TURN_USERNAME_CALLER" : "TURN_USERNAME_CALLEE")
                        .setPassword(isCaller ? "TURN_PASSWORD_CALLER" : "TURN_PASSWORD_CALLEE")
                        .createIceServer()
        );
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);

        // Настраиваем ICE Transport Type
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL; // Используем все типы транспорта

        // Включаем Unified Plan
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; // Поддержка Unified Plan

        peerConnection = peerConnectionFactory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG, "SignalingState: " + signalingState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(TAG, "onIceCandidate event fired: " + iceCandidate);
                sendSignal(createSignalJson("candidate", iceCandidate));
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(TAG, "onIceCandidatesRemoved: " + Arrays.toString(iceCandidates));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "IceConnectionState: " + iceConnectionState);
                // On success a toast is shown on the UI thread and the ICE pair that succeeded is
                // logged. FAILED and DISCONNECTED both end the call at once, with no wait for
                // recovery.
                if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED ||
                        iceConnectionState == PeerConnection.IceConnectionState.COMPLETED) {
                    runOnUiThread(() -> Toast.makeText(VideoCallActivity.this, "Call connected", Toast.LENGTH_SHORT).show());
                    peerConnection.getStats(statsReport -> {
                        for (RTCStats stats : statsReport.getStatsMap().values()) {
                            if (stats.getType().equals("candidate-pair") && stats.getMembers().get("state").equals("succeeded")) {
                                Log.d(TAG, "Selected ICE pair: " + stats.toString());
                            }
                        }
                    });
                } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED ||
                        iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    Log.w(TAG, "ICE connection failed or disconnected, ending call...");
                    runOnUiThread(() -> Toast.makeText(VideoCallActivity.this, "Connection failed, ending call", Toast.LENGTH_SHORT).show());
                    runOnUiThread(() -> endCall());
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "IceConnectionReceivingChange: " + b);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                Log.d(TAG, "PeerConnectionState: " + newState);
            }

            @Override
            public void onDataChannel (DataChannel dataChannel){
                Log.d(TAG, "DataChannel created: " + dataChannel.label());
            }

            @Override
            public void onRenegotiationNeeded () {
                Log.d(TAG, "Renegotiation needed.");
            }

            @Override
            public void onAddStream (MediaStream mediaStream){
                Log.d(TAG, "Remote stream added: " + mediaStream);
            }

            @Override
            public void onRemoveStream (MediaStream mediaStream){
                Log.d(TAG, "Remote stream removed: " + mediaStream);
            }

            @Override
            public void onAddTrack (RtpReceiver rtpReceiver, MediaStream[] mediaStreams){
                Log.d(TAG, "Remote track added: " + rtpReceiver.id() + ", streams: " + mediaStreams.length);
                if (mediaStreams.length > 0) {
                    // Проверяем аудио-треки
                    if (!mediaStreams[0].audioTracks.isEmpty()) {
                        AudioTrack remoteAudioTrack = mediaStreams[0].audioTracks.get(0);
                        remoteAudioTrack.setEnabled(true); // Явно включаем аудио-трек
                        Log.d(TAG, "Remote audio track enabled: " + remoteAudioTrack.id() + ", enabled: " + remoteAudioTrack.enabled());
                    }
                    // Проверяем видео-треки
                    if (!mediaStreams[0].videoTracks.isEmpty()) {
                        VideoTrack remoteVideoTrack = mediaStreams[0].videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true); // Явно включаем видео-трек
                        remoteVideoTrack.addSink(remoteVideoView);
                        Log.d(TAG, "Remote video track enabled and added to remoteVideoView: " + remoteVideoTrack.id() + ", enabled: " + remoteVideoTrack.enabled());
                    } else {
                        Log.d(TAG, "No remote video track available (expected if React has no camera)");
                    }
                } else {
                    Log.w(TAG, "No media streams received in onAddTrack");
                }
            }

            @Override
            public void onIceGatheringChange (PeerConnection.IceGatheringState iceGatheringState){
                Log.d(TAG, "IceGatheringState: " + iceGatheringState);
            }
        });
        // A null connection leaves peerConnection null. Later offer handling calls it directly,
        // while candidate handling skips it.
        if (peerConnection == null) {
            Log.e(TAG, "Failed to initialize RTCPeerConnection!");
            return;
        }
        Log.d(TAG, "RTCPeerConnection initialized: " + peerConnection);
    }

    /**
     * Expects a message of the form {"from": id, "signal": {"type": t, ...}}. A missing field
     * throws JSONException, which is caught at the end so the message is dropped. The signal types
     * are offer, answer, candidate, ready, acceptCall, rejectCall and endCall. Any other type
     * falls through the switch with no effect.
     */
    private void handleSignal(JSONObject signalMessage) {
        Log.d(TAG, "Received signal message: " + signalMessage);
        try {
            String from = signalMessage.getString("from");
            // Messages that carry the local user's id are dropped, so this client never acts on
            // the signals it publishes itself.
            if (from.equals(currentUserId)) {
                Log.d(TAG, "Ignoring own message from " + from);
                return;
            }
            JSONObject signal = signalMessage.getJSONObject("signal");
            String type = signal.getString("type");
            Log.d(TAG, "Processing signal type: " + type);

            // Once the call has ended, a repeated endCall does nothing. Other late signals are not
            // filtered here, but the disposed subscription stops delivery.
            if (type.equals("endCall") && isCallEnded) {
                Log.d(TAG, "Ignoring duplicate endCall signal");
                return;
            }

            switch (type) {
                case "offer":
                    // Only the callee answers offers. On the caller side this case does nothing.
                    if (!isCaller) {
                        // Проверяем, существует ли peerConnection
                        if (peerConnection == null || peerConnection.signalingState() == PeerConnection.SignalingState.CLOSED) {
                            Log.d(TAG, "PeerConnection is null or closed when handling offer, initializing...");
                            initializePeerConnection(false);
                            joinCall();
                        } else {
                            Log.d(TAG, "Reusing existing PeerConnection for offer");
                            // Убедимся, что видео-трек добавлен
                            if ((localVideoTrack == null || !localVideoTrack.enabled()) && localAudioTrack == null) {
                                Log.w(TAG, "Video track not added or not enabled, reinitializing");
                                joinCall();
                            }
                        }
                            // Проверяем, инициализирована ли видеокамера
                            if (!isVideoTrackReady.get() || localVideoTrack == null) {
                                Log.w(TAG, "Video track not ready, postponing offer processing");
                                pendingOffer = signalMessage;
                                if (localAudioTrack == null) {
                                    joinCall();
                                } else {
                                    handlePendingOffer();
                                }
                                return;
                            }
                            // Устанавливаем удалённое описание
                            String sdp = signal.getString("sdp");
                            Log.d(TAG, "Received offer SDP: " + sdp);
                            peerConnection.setRemoteDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {}
                                @Override
                                public void onSetSuccess() {
                                    Log.d(TAG, "Remote offer set successfully");
                                    MediaConstraints sdpConstraints = new MediaConstraints();
                                    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                                    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                                    peerConnection.createAnswer(new SdpObserver() {
                                        @Override
                                        public void onCreateSuccess(SessionDescription answer) {
                                            Log.d(TAG, "Answer created: " + answer.description);
                                            peerConnection.setLocalDescription(new SdpObserver() {
                                                @Override
                                                public void onCreateSuccess(SessionDescription sessionDescription) {}
                                                @Override
                                                public void onSetSuccess() {
                                                    Log.d(TAG, "Local answer set successfully");
                                                    sendSignal(createSignalJson("answer", answer));
                                                    pendingOffer = null;
                                                }
                                                @Override
                                                public void onCreateFailure(String s) {}
                                                @Override
                                                public void onSetFailure(String s) {
                                                    Log.e(TAG, "Failed to set local answer: " + s);
                                                }
                                            }, answer);
                                        }
                                        @Override
                                        public void onSetSuccess() {}
                                        @Override
                                        public void onCreateFailure(String s) {
                                            Log.e(TAG, "Failed to create answer: " + s);
                                            endCall();
                                        }
                                        @Override
                                        public void onSetFailure(String s) {}
                                    }, sdpConstraints);
                                }
                                @Override
                                public void onCreateFailure(String s) {}
                                @Override
                                public void onSetFailure(String s) {
                                    Log.e(TAG, "Failed to set remote offer: " + s);
                                    endCall();
                                }
                            }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
                            break;
                    }
                    break;

                case "answer":
                    // Only the caller applies answers, and only when its connection exists.
                    // Applying the answer completes negotiation, and the waiting tone is stopped
                    // and rewound so it can be restarted.
                    if (isCaller && peerConnection != null) {
                        String sdp = signal.getString("sdp");
                        peerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {}
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Remote answer set");
                                if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                    ringtonePlayer.pause();
                                    ringtonePlayer.seekTo(0);
                                    Log.d(TAG, "Ringtone paused after answer");
                                }
                            }
                            @Override
                            public void onCreateFailure(String s) {}
                            @Override
                            public void onSetFailure(String s) {
                                Log.e(TAG, "Failed to set remote description: " + s);
                            }
                        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                    }
                    break;

                case "candidate":
                    // A candidate missing any of the three fields throws, and the catch below
                    // drops it. A candidate that arrives while peerConnection is null is parsed
                    // and then dropped; it is not queued.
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
                    // "ready" is what triggers the caller's offer. The tone stops, and
                    // checkPermissionsAndStartCall runs startCall directly or after a permission
                    // request. A duplicate "ready" is ignored by startCall's flags.
                    if (isCaller) {
                        Log.d(TAG, "Received ready signal from the other party.");
                        isWaiting = false;
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                            Log.d(TAG, "Ringtone paused");
                        }
                        checkPermissionsAndStartCall();
                    }
                    break;

                case "acceptCall":
                    // This only updates the UI and the tone. No offer is made until "ready"
                    // arrives.
                    if (isCaller) {
                        Log.d(TAG, "Received acceptCall signal.");
                        Toast.makeText(this, recipientName + " accepted the call.", Toast.LENGTH_LONG).show();
                        isWaiting = false;
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                            Log.d(TAG, "Ringtone paused after acceptCall");
                        }
                    }
                    break;

                case "rejectCall":
                    // A rejection records the call with status "rejected" first. Then endCall
                    // runs, which calls saveCall again with "completed"; that call is skipped once
                    // hasSavedCall is true.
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

                // terminationInitiator keeps endCall from sending an endCall back to the side that
                // just ended the call. This case runs for both roles.
                case "endCall":
                    Log.d(TAG, "Call ended by the other party.");
                    String notificationMessage;
                    if (userName != null) {
                        notificationMessage = userName + " interrupted the conversation.";
                    } else {
                        notificationMessage = "User with ID " + from + " interrupted the conversation.";
                    }
                    Toast.makeText(this, notificationMessage, Toast.LENGTH_LONG).show();
                    terminationInitiator = true; // Помечаем, что завершение инициировано другим участником
                    endCall();
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing signal message: " + e.getMessage());
        }
    }
    /**
     * Replays the stored offer through the same four-step SDP chain as the inline offer path and
     * clears pendingOffer after the answer is sent. It assumes peerConnection is not null. A
     * stored message without signal.sdp ends the call.
     */
    private void handlePendingOffer() {
        if (pendingOffer == null) {
            Log.d(TAG, "No pending offer to process");
            return;
        }

        try {
            String sdp = pendingOffer.getJSONObject("signal").getString("sdp");
            Log.d(TAG, "Processing pending offer SDP: " + sdp);
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {}
                @Override
                public void onSetSuccess() {
                    Log.d(TAG, "Remote offer set successfully for pending offer");
                    MediaConstraints sdpConstraints = new MediaConstraints();
                    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    peerConnection.createAnswer(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription answer) {
                            Log.d(TAG, "Answer created for pending offer: " + answer.description);
                            peerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {}
                                @Override
                                public void onSetSuccess() {
                                    Log.d(TAG, "Local answer set successfully for pending offer");
                                    sendSignal(createSignalJson("answer", answer));
                                    pendingOffer = null;
                                }
                                @Override
                                public void onCreateFailure(String s) {}
                                @Override
                                public void onSetFailure(String s) {
                                    Log.e(TAG, "Failed to set local answer for pending offer: " + s);
                                }
                            }, answer);
                        }
                        @Override
                        public void onSetSuccess() {}
                        @Override
                        public void onCreateFailure(String s) {
                            Log.e(TAG, "Failed to create answer for pending offer: " + s);
                            endCall();
                        }
                        @Override
                        public void onSetFailure(String s) {}
                    }, sdpConstraints);
                }
                @Override
                public void onCreateFailure(String s) {}
                @Override
                public void onSetFailure(String s) {
                    Log.e(TAG, "Failed to set remote offer for pending offer: " + s);
                    endCall();
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        } catch (JSONException e) {
            Log.e(TAG, "Error processing pending offer: " + e.getMessage());
            endCall();
        }
    }
    /**
     * Builds {"from": currentUserId, "signal": {"type": type}} and adds "sdp" for a
     * SessionDescription or an "iceCandidate" object with candidate, sdpMid and sdpMLineIndex for
     * an IceCandidate. A null or other data value gives a message with the type only. The SDP's
     * own type is not sent, because the receiver takes it from the signal type.
     */
    private JSONObject createSignalJson(String type, Object data) {
        JSONObject message = new JSONObject();
        JSONObject signal = new JSONObject();
        try {
            signal.put("type", type);
            if (data instanceof SessionDescription) {
                signal.put("sdp", ((SessionDescription) data).description);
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
     * Fire and forget. The send runs on the IO scheduler, and its result is only logged. Nothing
     * is queued or retried, so a signal sent while disconnected is lost after the toast.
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
            runOnUiThread(() -> Toast.makeText(this, "Connection lost, please try again", Toast.LENGTH_SHORT).show());
        }
    }
    /**
     * initializePeerConnection reuses the connection built in onCreate unless it has been closed.
     * The "ready" signal is then what lets the caller begin its offer.
     */
    private void sendReadySignal() {
        Log.d(TAG, "Preparing to send ready signal");
        // Инициализация peerConnection
        initializePeerConnection(false);
        // Отправка сигнала "ready"
            sendSignal(createSignalJson("ready", null));
    }


    /**
     * Teardown order: mark the call ended, stop the clocks, notify the peer, unsubscribe, stop
     * stats and capture, record the call, close the connection, then release everything and
     * finish. Every later call returns at once.
     */
    private void endCall() {
        if (isCallEnded) {
            Log.d(TAG, "Call already ended, skipping...");
            return;
        }
        Log.d(TAG, "Ending call...");

        // Помечаем, что звонок завершён
        isCallEnded = true;

        // Отменяем все обработчики
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
            timeHandler = null;
            timeRunnable = null;
        }
        if (currentTimeHandler != null && currentTimeRunnable != null) {
            currentTimeHandler.removeCallbacks(currentTimeRunnable);
            currentTimeHandler = null;
            currentTimeRunnable = null;
        }

        // The peer is notified only when this side ended the call and the client is still
        // connected. The room topic always gets the signal, and the caller also sends a plain JSON
        // endCall with roomId, callerId and recipientId to the recipient's call destination.
        if (!terminationInitiator && stompClient != null && stompClient.isConnected()) {
            // Отправляем endCall в топик комнаты
            sendSignal(createSignalJson("endCall", null));
            Log.d(TAG, "Sent endCall signal to /app/signal/" + roomId);
            // Дополнительно отправляем endCall в /app/call/{recipientId} для вызывающего
            if (isCaller && recipientId != null) {
                JSONObject endCallMessage = new JSONObject();
                try {
                    endCallMessage.put("type", "endCall");
                    endCallMessage.put("roomId", roomId);
                    endCallMessage.put("callerId", currentUserId);
                    endCallMessage.put("recipientId", recipientId);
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
            }
        }

        // Отписываемся от комнаты
        if (roomSubscription != null && !roomSubscription.isDisposed()) {
            roomSubscription.dispose();
            Log.d(TAG, "Unsubscribed from room topic: /topic/room/" + roomId);
        }
        if (statsHandler != null && statsRunnable != null) {
            statsHandler.removeCallbacks(statsRunnable);
            statsHandler = null;
            statsRunnable = null;
        }
        // This stops only the camera. The capturer itself is disposed later, in cleanupResources.
        if (videoCapturer != null) {
            try {
                Log.d(TAG, "Stopping video capturer...");
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error stopping video capturer: " + e.getMessage());
            }
        }
        // Records status "completed" unless an earlier save already succeeded. This includes calls
        // that end through permission denial or connection failure.
        saveCall("completed");
        // Закрываем соединение WebRTC
        if (peerConnection != null) {
            Log.d(TAG, "Closing peer connection...");
            if (peerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                peerConnection.close();
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                cleanupResources();
                finish();
            }, 500);
        } else {
            cleanupResources();
            finish();
        }
    }

    /**
     * Releases objects after those that use them: capturer, then tracks and sources, then the
     * connection, then the factory that created them all. The renderers and EGL come after that,
     * since the encoder, decoder and views use the shared context. Last, the tone is released and
     * the audio routing is reset.
     */
    private void cleanupResources() {
        Log.d(TAG, "Cleaning up resources...");
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
            Log.d(TAG, "Video capturer disposed");
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // Освобождаем видео-трек
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
            Log.d(TAG, "Local video track disposed");
        }
        // Освобождаем источник видео
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
            Log.d(TAG, "Video source disposed");
        }
        // Освобождаем соединение
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
            Log.d(TAG, "Peer connection disposed");
        }
        // Освобождаем аудио-трек
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
            Log.d(TAG, "Local audio track disposed");
        }
        // Освобождаем источник аудио
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
            Log.d(TAG, "Audio source disposed");
        }
        // Освобождаем фабрику
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
            Log.d(TAG, "Peer connection factory disposed");
        }
        // Освобождаем видео-рендереры
        localVideoView.release();
        remoteVideoView.release();
        Log.d(TAG, "Video views released");
        // Освобождаем EGL
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
            Log.d(TAG, "EGL base released");
        }
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.release();
            ringtonePlayer = null;
            Log.d(TAG, "Ringtone player released");
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        Log.d(TAG, "Audio manager settings restored");

    }

    /**
     * Posts a single JSON record of the call from a background thread. The record is oriented by
     * role: for a callee B called by A, it has caller A, receiver B and direction incoming.
     * hasSavedCall is set before the request goes out, so a later call, such as endCall's after a
     * rejection, sends nothing.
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
            callData.put("callType", "video");
            // The pattern puts a literal Z at the end, while SimpleDateFormat uses the device's
            // default time zone for the numbers.
            callData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
            callData.put("roomId", roomId);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating call JSON: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to save call", Toast.LENGTH_SHORT).show());
            return;
        }

        RequestBody body = RequestBody.create(callData.toString(), JSON);
        Request request = new Request.Builder()
                .url("https://calls.example/api/calls?userId=" + currentUserId)
                .post(body)
                .build();
        // The request blocks, so it runs on its own thread. Failure toasts are posted back to the
        // UI thread.
        hasSavedCall = true;
        new Thread(() -> {
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Video call saved to server with status: " + status);
                } else {
                    Log.e(TAG, "Failed to save call, response code: " + response.code());
                    runOnUiThread(() -> Toast.makeText(this, "Failed to save call", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving video call: " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, "Failed to save call", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the portrait lock set in onCreate when the screen is no longer visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen in any other way, such as back or the system destroying it, still
        // runs the full teardown. The finish call inside endCall then has no further effect.
        if (!isCallEnded) {
            endCall();
        }

        // Отключаемся от службы
        if (isBindRequested) {
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
    }
}
