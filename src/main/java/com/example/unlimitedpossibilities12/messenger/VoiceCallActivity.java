/*
 * Runs one side of a one-to-one voice call. Audio goes over a WebRTC peer connection, and offers,
 * answers, ICE candidates and control messages go as JSON over a STOMP client taken from a bound
 * CallService. Once bound, the callee sends acceptCall and ready. On ready, the caller stops its
 * ringtone, checks the microphone permission and sends an offer, which the callee answers. Both
 * sides share one room topic and drop their own echoed messages by their from field. Main-thread
 * handlers drive the clocks and waveform, and endCall is the single teardown path: it runs once
 * and records the call over HTTP.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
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
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import ua.naiksoftware.stomp.StompClient;

/**
 * All call state lives in instance fields, and the boolean flags below stop repeated signals,
 * permission callbacks and teardown paths from doing the same work twice.
 */
public class VoiceCallActivity extends AppCompatActivity {
    private static final String TAG = "VoiceCallActivity";
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private StompClient stompClient;
    /**
     * True only while the caller's ringtone has been started by the prepared listener; the ready
     * and rejectCall signals set it back to false.
     */
    private boolean isWaiting = false;
    private boolean isReadyReceived = false;
    /**
     * Set only when the peer's endCall signal arrives, so that the local endCall does not send
     * endCall messages back to a side that has already hung up.
     */
    private boolean terminationInitiator = false;
    private Disposable roomSubscription;
    /**
     * Read once from the launching Intent; roomId names both the subscribed topic
     * /topic/room/<roomId> and the send destination /app/signal/<roomId>.
     */
    private String currentUserId, recipientId, roomId;
    private Button endCallButton;
    /**
     * Fixes the role for the whole call: the caller waits for ready and makes the offer, the
     * callee answers. It also selects the TURN credentials and the caller and receiver fields
     * saved with the call.
     */
    private boolean isCaller;
    /**
     * Stays null until startCall copies recipientName into it, so on the callee, which never runs
     * startCall, the endCall toast shows the sender's id instead of a name.
     */
    private String userName;
    private MediaPlayer ringtonePlayer;
    private CallService callService;
    /**
     * True while CallService is connected; onServiceDisconnected clears it.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false;
    /**
     * Created only in startCall, so it is null on the callee, and endCall's null check covers that
     * case.
     */
    private Handler statsHandler;
    private Runnable statsRunnable;
    /**
     * Together with isOfferSent this keeps startCall from building a second offer when ready
     * arrives twice or the permission result comes after a direct start.
     */
    private boolean isCallStarted = false;
    /**
     * Makes endCall run its teardown once, whichever of the button, a signal, a permission denial
     * or onDestroy reaches it first.
     */
    private boolean isCallEnded = false;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private AudioManager audioManager;

    /**
     * Taken in onCreate, so both the running timer and the Start label measure from when this
     * screen opened, not from when audio connected.
     */
    private long callStartTime;
    /**
     * Keeps onServiceConnected from sending acceptCall and ready a second time if the service
     * connection is delivered again.
     */
    private boolean isAcceptCallSent = false; // Флаг для проверки отправки acceptCall
    /**
     * Set by saveCall before its request goes out, so only the first status recorded for this call
     * is ever sent, even if that request later fails.
     */
    private boolean hasSavedCall = false;

    private TextView callTitle, callTimer, startTime, currentTime;

    private CallWaveformView waveformView;

    private Handler timeHandler;
    private Runnable timeRunnable;
    private String callerName;
    private String recipientName;
    private Handler timerHandler;

    private Runnable timerRunnable;

    private Handler currentTimeHandler;

    private Runnable currentTimeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Missing extras come back as null strings and false for isCaller, so a launch without
        // isCaller always takes the callee role.
        currentUserId = getIntent().getStringExtra("currentUserId");
        recipientId = getIntent().getStringExtra("recipientId");
        roomId = getIntent().getStringExtra("roomId");
        isCaller = getIntent().getBooleanExtra("isCaller", false);
        callerName = getIntent().getStringExtra("callerName");
        recipientName = getIntent().getStringExtra("recipientName");

        Log.d(TAG, "onCreate: currentUserId=" + currentUserId + ", recipientId=" + recipientId +
                ", roomId=" + roomId + ", isCaller=" + isCaller);

        callTitle = findViewById(R.id.call_title);
        callTimer = findViewById(R.id.call_timer);
        startTime = findViewById(R.id.start_time);
        currentTime = findViewById(R.id.current_time);
        waveformView = findViewById(R.id.waveform_view);
        endCallButton = findViewById(R.id.end_call_button);

        callTitle.setText("Voice communication with " + recipientName);

        // Инициализация таймера
        timerHandler = new Handler(Looper.getMainLooper());
        callStartTime = System.currentTimeMillis();
        // Worked example: after 125000 ms, millis / 1000 is 125, giving minutes 2 and seconds 5,
        // shown as "02:05". Minutes are not wrapped at 60, so one hour shows as "60:00".
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long millis = System.currentTimeMillis() - callStartTime;
                int minutes = (int) (millis / 1000) / 60;
                int seconds = (int) (millis / 1000) % 60;
                callTimer.setText(String.format("%02d:%02d", minutes, seconds));
                // Reposting the same Runnable instance keeps the loop alive, and that same
                // instance is what endCall's removeCallbacks needs to stop it.
                timerHandler.postDelayed(this, 1000); // Обновление каждую секунду
            }
        };
        timerHandler.post(timerRunnable);

        // Инициализация времени начала звонка
        timeHandler = new Handler(Looper.getMainLooper());
        // One formatter is shared by the two runnables below; both are posted to main-looper
        // handlers, so it is only ever used from the main thread.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        currentTimeHandler = new Handler(Looper.getMainLooper());
        currentTimeRunnable = new Runnable() {
            @Override
            public void run() {
                currentTime.setText("Current: " + sdf.format(new Date()));
                currentTimeHandler.postDelayed(this, 1000); // Обновление каждую секунду
            }
        };
        currentTimeHandler.post(currentTimeRunnable);
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // The label is rewritten only while it still begins with "Start: --". After its
                // first pass this runnable only refreshes the waveform every 5 seconds.
                if (startTime.getText().toString().startsWith("Start: --")) {
                    startTime.setText("Start: " + sdf.format(new Date(callStartTime)));
                }
                waveformView.updateAmplitude();
                timeHandler.postDelayed(this, 5000);
            }
        };
        timeHandler.post(timeRunnable);

        // The call ends inside the end action of the 100 ms press-down animation, right after the
        // release animation starts; repeated taps are absorbed by endCall's isCallEnded check.
        endCallButton.setOnClickListener(v -> {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                endCall();
            }).start();
        });

        // Настройка AudioManager для голосового звонка
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode with speakerphone on sends call audio to the loudspeaker; endCall
        // puts back MODE_NORMAL and turns speakerphone off.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        // Устанавливаем громкость VOICE_CALL на максимум
        int maxVoiceCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Flag 0 changes the voice-call volume without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVoiceCallVolume, 0);
        Log.d(TAG, "VOICE_CALL volume set to max: " + maxVoiceCallVolume);

        // Настройка рингтона
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setDataSource("https://ringtones.example/incoming_dial_tone.mp3");
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepareAsync();
            ringtonePlayer.setOnPreparedListener(mp -> {
                // Only the caller hears the tone, only until ready arrives, and isWaiting stops a
                // second start for the same player.
                if (isCaller && !isWaiting && !isReadyReceived) {
                    isWaiting = true;
                    ringtonePlayer.start();
                    Log.d(TAG, "Ringtone started playing");
                }
            });
        } catch (IOException e) {
            // The catch covers the synchronous setup calls; preparation itself runs in the
            // background and reports through listeners.
            Log.e(TAG, "Error setting up ringtone: " + e.getMessage());
        }

        // Привязываемся к CallService для STOMP
        Intent serviceIntent = new Intent(this, CallService.class);
        // BIND_AUTO_CREATE creates the service if needed. All STOMP work starts in
        // onServiceConnected, so nothing is sent or received before the binding completes.
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // Only the factory is built here; the peer connection is created later, by sendReadySignal
        // on the callee or by startCall on the caller.
        initializeWebRTC();

        if (isCaller) {
            Log.d(TAG, "Caller waiting for 'ready' or 'acceptCall' signal...");
        }
    }

    /**
     * Receives the bound CallService and takes its STOMP client. The caller only subscribes and
     * then waits for the callee's signals. The callee subscribes, then sends acceptCall and ready.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");

            // This activity never opens a STOMP connection itself; it needs the service's client
            // to be connected already, and otherwise closes the screen at once.
            stompClient = callService.getStompClient();
            if (stompClient != null && stompClient.isConnected()) {
                Log.d(TAG, "Using STOMP client from CallService");
                subscribeToRoom();
                // Для получателя сразу отправляем acceptCall после привязки
                if (!isCaller && !isAcceptCallSent) {
                    sendSignal(createSignalJson("acceptCall", null));
                    Log.d(TAG, "Sent acceptCall signal after binding");
                    isAcceptCallSent = true;
                    // The callee builds its peer connection before announcing ready, so the offer
                    // that ready triggers on the caller finds a connection waiting.
                    sendReadySignal();
                }
            } else {
                Log.e(TAG, "STOMP client not available from CallService");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped here. stompClient keeps its last value, and
            // sendSignal goes on using it for as long as isConnected reports true.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    /**
     * Subscribes on the IO scheduler and delivers on the main thread, so handleSignal and
     * everything it touches, including toasts and the handlers, runs on the UI thread. A payload
     * that is not JSON is logged and dropped; a stream error is only logged, and the topic is not
     * subscribed again.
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
                }, throwable -> {
                    Log.e(TAG, "Subscription error: " + throwable.getMessage());
                });
    }

    /**
     * Loads the WebRTC native layer and builds a default factory. A missing currentUserId closes
     * the screen, because every outgoing message carries it as from and the own-message filter
     * compares against it.
     */
    private void initializeWebRTC() {
        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions
                .builder(this)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();

        if (currentUserId == null) {
            Log.e(TAG, "currentUserId is undefined. Check the Intent extras.");
            finish();
        }
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult. With the permission
     * already held the call starts at once; otherwise startCall waits for that callback.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denial, a dialog cancelled with empty grantResults, or any other request code shows the
        // toast and ends the call.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!isCallStarted) {
                startCall();
            }
        } else {
            Toast.makeText(this, "Permission to use microphone denied", Toast.LENGTH_LONG).show();
            endCall();
        }
    }

    private boolean isOfferSent = false; // Флаг для отслеживания отправки offer

    /**
     * Runs only on the caller, after ready. Both flags are set before any async work, so a
     * repeated ready is ignored. The offer is sent only after setLocalDescription succeeds, so the
     * SDP that goes out is the one this connection has applied.
     */
    private void startCall() {
        if (!isCallStarted && !isOfferSent) {
            isCallStarted = true;
            isOfferSent = true;
            Log.d(TAG, "startCall working...");
            userName = recipientName; // Устанавливаем имя пользователя для уведомлений
            Log.d(TAG, "userName: " + userName);

            // true selects the caller's TURN credentials in initializePeerConnection.
            initializePeerConnection(true);

            // A failure to create or apply the offer is only logged; nothing is sent and the
            // screen stays open.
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
                        public void onSetFailure(String s) {
                            Log.e(TAG, "Failed to set local description: " + s);
                        }
                        @Override
                        public void onCreateFailure(String s) {}
                    }, sdp);
                }

                @Override
                public void onSetSuccess() {}
                @Override
                public void onCreateFailure(String s) {
                    Log.e(TAG, "Failed to create offer: " + s);
                }
                @Override
                public void onSetFailure(String s) {}
            }, new MediaConstraints());

            statsHandler = new Handler(Looper.getMainLooper());
            // Polls the connection's stats every 5 seconds. The next poll is scheduled inside the
            // stats callback, so a new round starts only after the previous report has arrived;
            // endCall cancels the loop by removing statsRunnable.
            statsRunnable = () -> {
                peerConnection.getStats(statsReport -> {
                    RTCStatsReport report = statsReport;
                    for (RTCStats stats : report.getStatsMap().values()) {
                        // Only outbound RTP entries whose id contains "audio" are logged, with
                        // their bytesSent count.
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
        } else {
            Log.d(TAG, "Call already started or offer sent, ignoring duplicate startCall");
        }
    }


    /**
     * Builds the single peer connection with one local audio track, or reuses it. A connection not
     * in CLOSED state is kept as is, so calls from both sendReadySignal and the offer handler
     * create it only once. A closed one is disposed and replaced. The factory is rebuilt when
     * null, because endCall disposes it.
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

        if (peerConnectionFactory == null) {
            Log.d(TAG, "PeerConnectionFactory is null, initializing...");
            PeerConnectionFactory.InitializationOptions initOptions =
                    PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                            .setNativeLibraryName("jingle_peerconnection_so")
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initOptions);

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .createPeerConnectionFactory();
        }

        // Создаём AudioSource и AudioTrack вручную
        MediaConstraints audioConstraints = new MediaConstraints();
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        Log.d(TAG, "AudioSource created: " + audioSource);
        localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
        localAudioTrack.setEnabled(true);
        Log.d(TAG, "LocalAudioTrack created and enabled: " + localAudioTrack);

        // Создаём MediaStream и добавляем аудиотрек
        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("stream0");
        mediaStream.addTrack(localAudioTrack);
        Log.d(TAG, "MediaStream created and audio track added: " + mediaStream);

        // Настроим конфигурацию PeerConnection для использования TURN
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(Arrays.asList(
                // STUN сервер
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                // TURN сервер для "подстраховки"
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
                        .setUsername(isCaller ? "username1" : "username2")
                        .setPassword(isCaller ? "key1" : "key2")
                        .createIceServer()
        ));

        // ALL lets ICE use host, server-reflexive and relayed candidates alike.
        config.iceTransportsType = PeerConnection.IceTransportsType.ALL; // Используем все возможные соединения

        // SDP Semantics - делаем так, чтобы использовать стандартную реализацию
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = peerConnectionFactory.createPeerConnection(
                config,
                new PeerConnection.Observer() {
                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                        Log.d(TAG, "SignalingState: " + signalingState);
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        Log.d(TAG, "onIceCandidate event fired: " + iceCandidate);
                        // Each candidate is sent to the peer as soon as it is gathered, in the
                        // iceCandidate shape built by createSignalJson.
                        sendSignal(createSignalJson("candidate", iceCandidate));
                    }

                    @Override
                    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                        Log.d(TAG, "onIceCandidatesRemoved: " + Arrays.toString(iceCandidates));
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                        Log.d(TAG, "IceConnectionState: " + newState);
                        // On a connected or completed state, the candidate pair in the succeeded
                        // state is logged for diagnosis.
                        if (newState == PeerConnection.IceConnectionState.CONNECTED || newState == PeerConnection.IceConnectionState.COMPLETED) {
                            peerConnection.getStats(stats -> {
                                RTCStatsReport report = stats;
                                for (RTCStats stat : report.getStatsMap().values()) {
                                    if (stat.getType().equals("candidate-pair") && stat.getMembers().get("state").equals("succeeded")) {
                                        Log.d(TAG, "Selected ICE pair: " + stat.toString());
                                    }
                                }
                            });
                        } else if (newState == PeerConnection.IceConnectionState.FAILED || newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                            // Failure or disconnection does not end the call here; only an endCall
                            // signal, a rejection, a permission denial, the button or onDestroy
                            // closes the screen.
                            Log.w(TAG, "ICE connection failed or disconnected, waiting for endCall signal...");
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
                    }

                    @Override
                    public void onRemoveStream(MediaStream mediaStream) {
                        Log.d(TAG, "Remote stream removed: " + mediaStream);
                    }

                    @Override
                    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                        Log.d(TAG, "Remote track added: " + rtpReceiver.id());
                        // Enables the first audio track of the first stream. Playback of that
                        // track is handled by WebRTC itself; nothing here routes it.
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

        // If creation fails, the local track is not added and peerConnection stays null.
        if (peerConnection == null) {
            Log.e(TAG, "Failed to initialize RTCPeerConnection!");
            return;
        }

        Log.d(TAG, "RTCPeerConnection initialized: " + peerConnection);
        // The stream id "stream0" is the label the peer receives with this track in its
        // onAddTrack.
        peerConnection.addTrack(localAudioTrack, Arrays.asList("stream0"));
        Log.d(TAG, "Local audio track added to peer connection, enabled: " + localAudioTrack.enabled() + ", state: " + localAudioTrack.state());
    }


    /**
     * Handles one room message. The topic echoes this side's own sends, so messages whose from
     * equals currentUserId are skipped. A missing field throws JSONException, which drops the
     * whole message, and unknown types fall through the switch with no action.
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
                    // Only the callee answers; an offer reaching the caller is ignored.
                    if (!isCaller) {
                        if (peerConnection == null || peerConnection.signalingState() == PeerConnection.SignalingState.CLOSED) {
                            Log.d(TAG, "PeerConnection is null or closed when handling offer, initializing...");
                            initializePeerConnection(false);
                        } else {
                            Log.d(TAG, "Reusing existing PeerConnection for offer");
                        }

                        String sdp = signal.getString("sdp");
                        Log.d(TAG, "Received offer SDP: " + sdp);
                        // Set remote offer, create answer, set it locally, then send it: each step
                        // runs from the previous step's success callback, and a failure is logged
                        // and stops the chain, so no answer is sent.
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
                                            public void onSetFailure(String s) {
                                                Log.e(TAG, "Failed to set local answer: " + s);
                                            }
                                            @Override
                                            public void onCreateSuccess(SessionDescription sdp) {}
                                            @Override
                                            public void onCreateFailure(String s) {}
                                        }, answer);
                                    }
                                    @Override
                                    public void onCreateFailure(String s) {
                                        Log.e(TAG, "Failed to create answer: " + s);
                                    }
                                    @Override
                                    public void onSetSuccess() {}
                                    @Override
                                    public void onSetFailure(String s) {}
                                }, new MediaConstraints());
                            }
                            @Override
                            public void onSetFailure(String s) {
                                Log.e(TAG, "Failed to set remote offer: " + s);
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onCreateFailure(String s) {}
                        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
                    }
                    break;
                case "answer":
                    // The caller applies the callee's answer only if its connection exists; after
                    // this, ICE can finish on both sides.
                    if (isCaller && peerConnection != null) {
                        String sdp = signal.getString("sdp");
                        peerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Remote answer set");
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onSetFailure(String s) {
                                Log.e(TAG, "Failed to set remote description: " + s);
                            }
                            @Override
                            public void onCreateFailure(String s) {}
                        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                    }
                    break;
                case "candidate":
                    // Rebuilds the candidate from the same three fields that createSignalJson
                    // writes. The candidate is accepted in either role, but it is dropped, not
                    // queued, if no connection exists yet.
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
                    if (isCaller) {
                        Log.d(TAG, "Received ready signal from the other party.");
                        isWaiting = false;
                        isReadyReceived = true;
                        // The ringtone is paused and rewound to position 0, not released; endCall
                        // releases it later.
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                            Log.d(TAG, "Ringtone paused");
                        }
                        checkPermissionsAndStartCall();
                    }
                    break;
                // acceptCall only shows a toast; call setup waits for the separate ready signal.
                case "acceptCall":
                    if (isCaller) {
                        Log.d(TAG, "Received acceptCall signal.");
                        Toast.makeText(this, recipientName + " accepted the call.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case "rejectCall":
                    if (isCaller) {
                        Log.d(TAG, "Received rejectCall signal.");
                        isWaiting = false;
                        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                            ringtonePlayer.pause();
                            ringtonePlayer.seekTo(0);
                        }
                        Toast.makeText(this, recipientName + " rejected the call.", Toast.LENGTH_LONG).show();
                        // Saving "rejected" first means endCall's later saveCall("completed") is
                        // skipped by hasSavedCall, so the rejection is the recorded status.
                        saveCall("rejected");
                        endCall();
                    }
                    break;
                // Handled in both roles. terminationInitiator is set before endCall so that no
                // endCall is echoed back.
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
     * Builds {"from": currentUserId, "signal": {...}}. A SessionDescription adds only its text as
     * sdp; the receiver takes the SDP type from the signal type. An IceCandidate adds an
     * iceCandidate object with candidate, sdpMid and sdpMLineIndex. A null data adds only type. If
     * a put fails, the partly filled message is still returned.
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
     * Sends once with no queue or retry: while the client is disconnected the message is logged
     * and lost, and a toast is shown. runOnUiThread is needed because this is also reached from
     * WebRTC observer callbacks such as onIceCandidate.
     */
    private void sendSignal(JSONObject signalMessage) {
        if (stompClient != null && stompClient.isConnected()) {
            String jsonBody = signalMessage.toString();
            Log.d(TAG, "Attempting to send signal: " + jsonBody);
            stompClient.send("/app/signal/" + roomId, jsonBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Log.d(TAG, "Signal sent successfully: " + jsonBody);
                    }, throwable -> {
                        Log.e(TAG, "Error sending signal: " + throwable.getMessage());
                    });
        } else {
            Log.e(TAG, "STOMP client not connected, cannot send signal");
            runOnUiThread(() -> {
                Toast.makeText(this, "Connection lost, please try again", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Callee only: builds the connection with callee credentials, then sends ready to the caller.
     */
    private void sendReadySignal() {
        Log.d(TAG, "Preparing to send ready signal");
        initializePeerConnection(false);
        sendSignal(createSignalJson("ready", null));
    }

    /**
     * Single teardown path. Clock runnables stop first, then endCall messages go out while the
     * subscription is still open. The connection is closed before its track, source and factory
     * are disposed, and audio mode is restored. Last, the call is saved and the screen finished.
     */
    private void endCall() {
        if (isCallEnded) {
            Log.d(TAG, "Call already ended, skipping...");
            return;
        }
        Log.d(TAG, "Ending call...");
        isCallEnded = true;

        // Останавливаем таймер
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
            Log.d(TAG, "Timer stopped.");
        }

        // Останавливаем обновление времени начала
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

        // Отправляем endCall только если звонок не завершен инициатором
        if (!terminationInitiator && stompClient != null && stompClient.isConnected()) {
            sendSignal(createSignalJson("endCall", null));
            Log.d(TAG, "Sent endCall signal to /app/signal/" + roomId);

            // Отправка уведомления о завершении звонка только если isCaller === true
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
                            .subscribe(() -> {
                                Log.d(TAG, "endCall signal sent successfully to /app/call/" + recipientId);
                            }, throwable -> {
                                Log.e(TAG, "Error sending endCall signal to /app/call/" + recipientId + ": " + throwable.getMessage());
                            });
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating endCall JSON for /app/call/" + recipientId + ": " + e.getMessage());
                }
            } else {
                Log.d(TAG, "Not sending endCall to /app/call: isCaller=" + isCaller + ", recipientId=" + recipientId);
            }
        } else {
            Log.d(TAG, "Not sending endCall signals: terminationInitiator=" + terminationInitiator +
                    ", stompClient=" + (stompClient != null ? stompClient.isConnected() : "null"));
        }

        // Once disposed, no further signals reach handleSignal for the rest of teardown.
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

        // Closing and disposing the connection comes before disposing the track and source it
        // uses; the factory goes last because the connection, source and track were all created by
        // it.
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
            // stop is called only when playing; release runs either way and frees the player.
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
                Log.d(TAG, "Ringtone stopped.");
            }
            ringtonePlayer.release();
            ringtonePlayer = null;
            Log.d(TAG, "Ringtone player released.");
        }

        // Puts back the audio routing that onCreate changed for the call.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        Log.d(TAG, "Audio mode set to normal, speakerphone off.");

        // Records "completed" unless an earlier saveCall, such as the rejection path, already set
        // hasSavedCall.
        saveCall("completed");
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the portrait lock that onCreate set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen without hanging up, so the peer is still told and resources
        // are released.
        if (!isCallEnded) {
            endCall(); // Вызываем endCall для очистки и отправки сигнала, если звонок не завершён
        }
        if (isBindRequested) {
            // Unbinding comes after endCall, which still sends its messages over the service's
            // STOMP client.
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
    }

    /**
     * Posts one record of this call to the server. The first call sets hasSavedCall and later
     * calls return early, so the first status wins even if its request fails.
     */
    private void saveCall(String status) {
        if (hasSavedCall) {
            Log.d(TAG, "Call already saved, skipping saveCall");
            return; // Предотвращаем повторное сохранение
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject callData = new JSONObject();
        try {
            // Определяем caller и receiver в зависимости от isCaller
            callData.put("caller", isCaller ? currentUserId : recipientId);
            callData.put("receiver", isCaller ? recipientId : currentUserId);
            callData.put("direction", isCaller ? "outgoing" : "incoming");
            callData.put("status", status); // Например, "completed", "rejected"
            callData.put("callType", "voice"); // Тип звонка — аудио
            callData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
            callData.put("roomId", roomId);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating call JSON: " + e.getMessage());
            runOnUiThread(() -> {
                Toast.makeText(VoiceCallActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        RequestBody body = RequestBody.create(callData.toString(), JSON);
        Request request = new Request.Builder()
                .url("https://calls.example/api/calls?userId=" + currentUserId)
                .post(body)
                .build();

        // Помечаем звонок сохранённым до отправки, чтобы второй вызов не создал дубликат
        hasSavedCall = true;
        new Thread(() -> {
            // execute blocks, so the request runs on its own thread; the failure toasts are posted
            // back to the UI thread, and no retry is made.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Voice call saved to server with status: " + status);
                } else {
                    Log.e(TAG, "Failed to save call, response code: " + response.code());
                    runOnUiThread(() -> {
                        Toast.makeText(VoiceCallActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving voice call: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(VoiceCallActivity.this, "Failed to save call", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

}
