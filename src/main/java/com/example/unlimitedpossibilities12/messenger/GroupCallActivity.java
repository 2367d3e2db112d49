/*
 * Runs one side of a mesh group call: each participant holds a separate WebRTC PeerConnection to
 * every other participant, and offers, answers, ICE candidates and control messages travel as JSON
 * over a STOMP room topic. onCreate reads the intent and fetches participant profiles, then two
 * seconds later checks the roster and microphone permission before building the peer connection
 * factory and the shared local audio track. The bound CallService supplies the STOMP client; the
 * activity then subscribes to the room and either sends invites (initiator) or sends acceptCall
 * and ready (invitee). The initiator counts ready signals before startCall opens and offers a
 * connection to everyone, while handleSignal moves each connection through its offer, answer and
 * candidate steps. The maps keyed by remote user id are the state every path reads and replaces,
 * and endCall tears all of it down once before saveCall reports the call and the activity
 * finishes.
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
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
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
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

public class GroupCallActivity extends AppCompatActivity {
    private static final String TAG = "GroupCallActivity";
    private TextView callTitle,callTimer, currentTime, startTime;
    private Button endCallButton , toggleCameraButton;
    private CallWaveformView waveformView;
    private RecyclerView participantsRecyclerView;
    private ParticipantsAdapter participantsAdapter;
    private VideoParticipantsAdapter videoParticipantsAdapter;
    private StompClient stompClient;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private Handler statsHandler;
    private Runnable statsRunnable;
    /**
     * Taken once in onCreate when the activity is created, so the on-screen timer and the start
     * label both count from opening the screen, not from the first connected peer.
     */
    private long callStartTime;
    /**
     * Suffix of both the subscribed topic and the send destination. An initiator without one gets
     * a random UUID in onCreate, and an invitee overwrites it with the room id carried by a
     * groupCallInvite.
     */
    private String roomId;
    /**
     * The local id as a string. Every check against signal "from"/"to" fields and against
     * participant ids goes through String.valueOf, so comparisons are string equality rather than
     * int equality.
     */
    private String currentUserId;
    /**
     * Stays -1 when the intent carries no initiatorId extra, and that value then also becomes the
     * fallback local id in onCreate.
     */
    private int initiatorId;
    private String initiatorName;
    /**
     * Holds every loaded profile, including the local user and the initiator. Both adapters
     * receive this same list, so the positions passed to their notify calls are indexes into it,
     * and every insert or removal must be reported to both adapters.
     */
    private ArrayList<User> participants;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Holds at most one connection per remote user id. An offer from a new remote connection of
     * that user, a retry or a received endCall removes the entry, so code that reads it must treat
     * a missing key as "no connection yet".
     */
    private Map<String, PeerConnection> peerConnections;
    /**
     * On the initiator it collects the ids that sent "ready", and its size is compared with
     * participants.size() - 1 to decide when to start. Any side also adds a user when ICE reaches
     * CONNECTED. Because it is a set, repeated ready signals from one user count once.
     */
    private Set<String> readyUsers;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private boolean isBound = false;
    private boolean isBindRequested = false;
    private Handler timeHandler;
    private Runnable timeRunnable;
    /**
     * True while the initiator's ringtone is meant to loop. The prepared listener checks it so
     * playback starts at most once, and the all-ready branch clears it when it pauses the
     * ringtone.
     */
    private boolean isWaiting = false;
    private MediaPlayer ringtonePlayer;
    private boolean isCallStarted = false;
    /**
     * Set at the start of endCall, so teardown runs once however many paths (button, departed
     * peers, permission denial, onDestroy) request it. The periodic connection check also stops
     * rescheduling once it is true.
     */
    private boolean isCallEnded = false;
    /**
     * Set on the upload thread, and only after the server answers with success, so a failed upload
     * leaves it false.
     */
    private boolean hasSavedCall = false;
    private boolean isInitiator = false;
    /**
     * Decides whether sendGroupCallInvite runs as soon as all profiles have loaded or is queued in
     * pendingInvites until the STOMP client is found connected.
     */
    private boolean isStompConnected = false;
    private Handler connectionCheckHandler;
    private Runnable connectionCheckRunnable;
    /**
     * Work deferred until the STOMP client is usable. It is drained both when the service connects
     * with a live client and when subscribeToRoomWithRetry sees the client connected, and it is
     * cleared after each drain.
     */
    private final List<Runnable> pendingInvites = new ArrayList<>();
    private Disposable roomSubscription;
    /**
     * Local record of each connection's signaling state. The observer callback writes it, and it
     * is also forced to STABLE after an answer is applied or sent. The offer handler reads it to
     * decide whether a rollback is needed first.
     */
    private Map<String, PeerConnection.SignalingState> signalingStates = new HashMap<>();
    /**
     * Ids whose offer has already been set as local description. createAndSendOffer skips them,
     * and every path that replaces a connection removes the id so the new connection may offer
     * again.
     */
    private final Set<String> sentOffers = new HashSet<>();
    private Handler currentTimeHandler;
    private Runnable currentTimeRunnable;
    /**
     * Camera flags by user id, remote and local. Each is seeded false when a profile is added,
     * then updated by cameraOn/cameraOff signals and by the local camera code.
     */
    private Map<String, Boolean> cameraStates;
    private boolean isVideoMode = false;
    private boolean isCameraOn = false;
    private VideoTrack localVideoTrack;
    private SurfaceViewRenderer localVideoView ;
    private TextView localNoVideoText;
    private CameraVideoCapturer videoCapturer;
    private Camera1Enumerator cameraEnumerator;
    private VideoSource videoSource;
    /**
     * Holds the RtpSender returned when the local video track was added to a connection, kept per
     * user so cleanupCamera can remove exactly that sender when the camera goes off.
     */
    private Map<String, RtpSender> videoTrackSenders = new HashMap<>();
    /**
     * Context for the local preview renderer, the video encoder and decoder factories and the
     * capture thread's SurfaceTextureHelper; released in endCall.
     */
    private EglBase localEglBase;
    /**
     * Context handed to VideoParticipantsAdapter and used whenever a remote tile's renderer is
     * re-initialized; released in endCall.
     */
    private EglBase remoteEglBase;
    /**
     * Latest video track received from each remote user. onAddTrack stores it so that a cameraOn
     * signal arriving afterwards can attach it to that user's tile.
     */
    private Map<String, VideoTrack> remoteVideoTracks;
    private AudioManager audioManager; // Поле для управления аудио
    /**
     * Set from the camera's first-frame callback, which runs off the main thread, and read on the
     * main and executor threads, hence the atomic. It gates adding video to new connections,
     * attaching the preview, and deferring incoming offers.
     */
    private AtomicBoolean isVideoTrackReady = new AtomicBoolean(false);
    /**
     * One worker thread for camera on/off work, so a cleanup and a start queued one after the
     * other never overlap and the blocking surface wait stays off the main thread. It is shut down
     * in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * Links the activity to CallService, whose STOMP client carries all signaling; the whole
     * invite/accept handshake starts from onServiceConnected.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because CallService returns its LocalBinder, which requires the
            // service to run in this process.
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            // The activity reuses the service's STOMP connection instead of opening its own, so
            // signaling depends on the service staying bound.
            stompClient = callService.getStompClient();
            Log.d(TAG, "STOMP client: " + (stompClient != null ? "not null" : "null") + ", connected: " + (stompClient != null && stompClient.isConnected()));
            // When the client exists but is still connecting, subscribeToRoomWithRetry waits for
            // it and an invitee's accept/ready messages are queued until it connects. A missing
            // client leaves both undone.
            if (stompClient != null && stompClient.isConnected()) {
                isStompConnected = true;
                Log.d(TAG, "Using STOMP client from CallService");
                // Allows up to five more checks one second apart before giving up and finishing.
                subscribeToRoomWithRetry(5, 1000);
                if (!isInitiator) {
                    // An invitee announces acceptance to the initiator and then sends ready. If
                    // the audio track is not built yet, sendReadySignal returns early; the delayed
                    // block in onCreate then sends ready once audio is initialized.
                    sendSignal(createSignalJson("acceptCall", null, String.valueOf(initiatorId)));
                    Log.d(TAG, "Sent acceptCall signal after binding");
                    sendReadySignal();
                } else {
                    Log.d(TAG, "Initiator, executing pending invites");
                    // Invites queued while the client was unavailable run now. A queued
                    // sendGroupCallInvite that still finds no connected client queues itself
                    // again.
                    for (Runnable invite : pendingInvites) {
                        invite.run();
                    }
                    pendingInvites.clear();
                }
            } else {
                Log.w(TAG, "STOMP client not available or not connected, waiting for connection");
                if (stompClient != null) {
                    if (!isInitiator) {
                        pendingInvites.add(() -> {
                            sendSignal(createSignalJson("acceptCall", null, String.valueOf(initiatorId)));
                            sendReadySignal();
                        });
                    }
                    subscribeToRoomWithRetry(5, 1000);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service is lost unexpectedly, not on unbindService.
            // The client reference kept in stompClient is left as it is.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };


    private CallService callService;



    /**
     * Sets up the screen and starts several independent timelines: profile loading; a two-second
     * roster and permission check that builds WebRTC; service binding that yields the STOMP
     * client; and main-thread loops for the timer, clock, waveform and connection health. Their
     * relative order is not fixed. That is why later steps check for missing audio, an unconnected
     * client or an incomplete roster, and retry or queue accordingly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call);
        // Portrait is locked for the call, released again in onStop and taken again in onStart.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Missing extras fall back to -1, null and false respectively.
        initiatorId = getIntent().getIntExtra("initiatorId", -1);
        initiatorName = getIntent().getStringExtra("initiatorName");
        isInitiator = getIntent().getBooleanExtra("isInitiator", false);
        roomId = getIntent().getStringExtra("roomId");

        // Only an initiator may create a room. An invitee without a roomId keeps null, and
        // sendSignal refuses to send until a groupCallInvite supplies one.
        if (isInitiator && roomId == null) {
            roomId = UUID.randomUUID().toString();
        }

        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // On the initiator's device, falls back to initiatorId when no user id is stored. With an
        // empty store and initiatorId 7 the local id becomes "7"; with neither present it becomes
        // "-1". An invitee with an empty store gets "-1".
        currentUserId = String.valueOf(prefs.getInt("userId", isInitiator ? initiatorId : -1));

        // An invitee whose local id resolved to "-1" cannot be addressed in signals, so the screen
        // closes before anything is allocated.
        if (currentUserId.equals(String.valueOf(-1)) && !isInitiator) {
            Log.e(TAG, "currentUserId is not set and user is not initiator. Finishing activity.");
            Toast.makeText(this, "Please log in to join the call", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The collections are created here, replacing the field initializers of signalingStates
        // and videoTrackSenders, so every path below starts from empty state.
        peerConnections = new ConcurrentHashMap<>();
        readyUsers = ConcurrentHashMap.newKeySet();
        participants = new ArrayList<>();
        signalingStates = new ConcurrentHashMap<>();
        cameraStates = new HashMap<>();
        remoteVideoTracks = new HashMap<>();
        videoTrackSenders = new HashMap<>();

        ArrayList<String> recipientIds = getIntent().getStringArrayListExtra("selectedUsersIds");
        // Allows at most four invitees plus the initiator. An empty list passes this check, but
        // startCall later demands at least two participants.
        if (recipientIds == null || recipientIds.size() > 4) {
            Toast.makeText(this, "Invalid number of participants (max 4 + initiator)", Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        callTitle = findViewById(R.id.call_title);
        callTimer = findViewById(R.id.call_timer);
        startTime = findViewById(R.id.start_time);
        currentTime = findViewById(R.id.current_time);
        waveformView = findViewById(R.id.waveform_view);
        endCallButton = findViewById(R.id.end_call_button);
        participantsRecyclerView = findViewById(R.id.participants_recycler_view);

        callTitle.setText("Group Call with " + initiatorName);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a participant row only ever switches into video mode; switching back is left to
        // the mode button.
        participantsAdapter = new ParticipantsAdapter(participants, userId -> {
            if (!isVideoMode) {
                toggleMode();
            }
        });
        participantsRecyclerView.setAdapter(participantsAdapter);

        localEglBase = EglBase.create();
        remoteEglBase = EglBase.create();

        RecyclerView videoGrid = findViewById(R.id.video_grid);
        videoGrid.setLayoutManager(new GridLayoutManager(this, 2));

        // The grid adapter shares the participants list and the remote EGL context. Its callback
        // ignores the requested value and simply flips the local camera.
        videoParticipantsAdapter = new VideoParticipantsAdapter(participants, currentUserId, remoteEglBase, enable -> toggleCamera());

        videoGrid.setAdapter(videoParticipantsAdapter);
        videoGrid.setItemViewCacheSize(participants.size());
        // With no item animator, inserts, removals and changes in the video grid take effect
        // without animation.
        videoGrid.setItemAnimator(null);

        localVideoView = findViewById(R.id.local_video_view);
        localNoVideoText = findViewById(R.id.local_no_video_text);
        toggleCameraButton = findViewById(R.id.toggle_camera_button);

        AtomicBoolean isSurfaceReady = new AtomicBoolean(false);
        // Every surface lifecycle event re-shows the camera toggle button and raises it above the
        // renderer, so the button stays reachable while the surface is created, resized or
        // destroyed.
        localVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d(TAG, "localVideoView: Surface created, isValid=" + holder.getSurface().isValid());
                isSurfaceReady.set(true);
                runOnUiThread(() -> {
                    localVideoView.requestLayout();
                    localVideoView.invalidate();
                    toggleCameraButton.setVisibility(View.VISIBLE);
                    toggleCameraButton.bringToFront();
                    Log.d(TAG, "localVideoView: Surface created, UI updated, toggleCameraButton visible");
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "localVideoView: Surface changed, format=" + format + ", width=" + width + ", height=" + height);
                runOnUiThread(() -> {
                    toggleCameraButton.setVisibility(View.VISIBLE);
                    toggleCameraButton.bringToFront();
                });
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d(TAG, "localVideoView: Surface destroyed");
                isSurfaceReady.set(false);
                runOnUiThread(() -> {
                    toggleCameraButton.setVisibility(View.VISIBLE);
                    toggleCameraButton.bringToFront();
                });
            }
        });

        // The renderer is bound to the local EGL context before any frames exist; toggleCamera
        // re-initializes it with an event listener once the camera runs.
        localVideoView.init(localEglBase.getEglBaseContext(), null);
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localVideoView.setEnableHardwareScaler(false);
        // Mirrored because the camera code prefers the front camera, whose preview reads naturally
        // when flipped.
        localVideoView.setMirror(true);
        // Media-overlay Z order places this surface above the window's other SurfaceViews, such as
        // the remote tiles in the grid.
        localVideoView.setZOrderMediaOverlay(true);
        localVideoView.setVisibility(View.VISIBLE);
        localNoVideoText.setVisibility(View.VISIBLE);
        toggleCameraButton.setVisibility(View.VISIBLE);
        toggleCameraButton.bringToFront();

        Log.d(TAG, "Initialized localVideoView, surface valid=" + localVideoView.getHolder().getSurface().isValid());
        // Posted so the logging and the button raise happen after the first layout pass, when the
        // view has its measured size.
        localVideoView.post(() -> {
            Log.d(TAG, "localVideoView size: width=" + localVideoView.getWidth() + ", height=" + localVideoView.getHeight());
            Log.d(TAG, "localVideoView surface state: isValid=" + localVideoView.getHolder().getSurface().isValid());
            toggleCameraButton.setVisibility(View.VISIBLE);
            toggleCameraButton.bringToFront();
        });

        toggleCameraButton.setOnClickListener(v -> toggleCamera());
        Log.d(TAG, "Initialized toggleCameraButton");

        ImageButton toggleModeButton = findViewById(R.id.toggle_mode_button);
        toggleModeButton.setOnClickListener(v -> toggleMode());

        // Prepared asynchronously from a network source. The prepared listener plays it looped
        // only for the initiator and only while isWaiting is still set, and the all-ready branch
        // of handleSignal clears the flag and pauses and rewinds it.
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setDataSource("https://ringtones.example/incoming_dial_tone.mp3");
            ringtonePlayer.setLooping(true);
            isWaiting = isInitiator;
            ringtonePlayer.prepareAsync();
            ringtonePlayer.setOnPreparedListener(mp -> {
                if (isInitiator && isWaiting) {
                    ringtonePlayer.start();
                    Log.d(TAG, "Ringtone started playing");
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Error setting up ringtone: " + e.getMessage());
        }

        // Fetches run in parallel and their callbacks fill participants in arrival order, so the
        // list order need not match the order of recipientIds.
        loadParticipants(recipientIds);

        // Two seconds after creation the roster must hold every invitee plus the initiator; with
        // three invitees it needs four entries, and any shortfall closes the screen. Only after
        // that check is the microphone permission checked and WebRTC built.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (participants.size() != recipientIds.size() + 1) {
                Log.e(TAG, "Not all participants loaded, expected: " + (recipientIds.size() + 1) + ", got: " + participants.size());
                Toast.makeText(this, "Failed to load all participants", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Log.d(TAG, "All participants loaded: " + participants.stream().map(u -> u.getId() + ":" + u.getUsername()).collect(Collectors.joining(", ")));
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 marks the microphone; onRequestPermissionsResult repeats the same
                // setup when it is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            } else {
                // The factory must exist before the audio track, which it creates. An invitee then
                // tells the initiator it is ready.
                initializeWebRTC();
                initializeAudioTrack();
                if (!isInitiator) {
                    sendReadySignal();
                }
            }
        }, 2000);

        Intent serviceIntent = new Intent(this, CallService.class);
        isBindRequested = bindService(serviceIntent, connection, BIND_AUTO_CREATE);

        timerHandler = new Handler(Looper.getMainLooper());
        callStartTime = System.currentTimeMillis();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Example: 125,000 ms elapsed gives 125 s, so seconds is 5, minutes is 2 and the
                // label reads 02:05. Minutes keep growing past 59, so 3,725 s shows 62:05.
                long millis = System.currentTimeMillis() - callStartTime;
                int seconds = (int) (millis / 1000) % 60;
                int minutes = (int) (millis / 1000) / 60;
                callTimer.setText(String.format("%02d:%02d", minutes, seconds));
                // Re-posts itself every second until endCall removes it.
                timerHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs immediately, so the label shows 00:00 right away.
        timerHandler.post(timerRunnable);

        timeHandler = new Handler(Looper.getMainLooper());
        // One formatter is shared by the clock and the start-time runnables; both run on the main
        // looper, so it is never used from two threads at once.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        currentTimeHandler = new Handler(Looper.getMainLooper());
        currentTimeRunnable = new Runnable() {
            @Override
            public void run() {
                currentTime.setText("Current: " + sdf.format(new Date()));
                currentTimeHandler.postDelayed(this, 1000);
            }
        };
        currentTimeHandler.post(currentTimeRunnable);

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // The start label is filled only while its text still begins with the "Start: --"
                // placeholder, so later runs leave it alone.
                if (startTime.getText().toString().startsWith("Start: --")) {
                    startTime.setText("Start: " + sdf.format(new Date(callStartTime)));
                }
                // The waveform is refreshed every five seconds alongside the start-label check.
                waveformView.updateAmplitude();
                timeHandler.postDelayed(this, 5000);
            }
        };
        timeHandler.post(timeRunnable);

        connectionCheckHandler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous runnable below count its runs, because locals it
        // captures must be effectively final.
        final int[] checkCount = {0};
        // Health loop for a started call. A connection counts as not established when ICE is
        // neither CONNECTED nor COMPLETED, or when the overall state is NEW, CONNECTING or FAILED.
        // Remote participants with no connection at all count too, and any such case triggers
        // retryFailedConnections across all participants.
        connectionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCallStarted && !isCallEnded) {
                    Log.d(TAG, "Periodic connection check triggered, checkCount=" + checkCount[0]);
                    boolean hasFailedConnections = false;
                    Set<String> checkedUsers = new HashSet<>();
                    for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                        String userId = entry.getKey();
                        PeerConnection pc = entry.getValue();
                        checkedUsers.add(userId);
                        // && binds tighter than ||, so this reads as (ICE not CONNECTED and not
                        // COMPLETED) or NEW or CONNECTING or FAILED.
                        if (pc.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED &&
                                pc.iceConnectionState() != PeerConnection.IceConnectionState.COMPLETED ||
                                pc.connectionState() == PeerConnection.PeerConnectionState.NEW ||
                                pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTING ||
                                pc.connectionState() == PeerConnection.PeerConnectionState.FAILED) {
                            hasFailedConnections = true;
                            Log.d(TAG, "Connection with user " + userId + " not established, iceConnectionState: " +
                                    pc.iceConnectionState() + ", connectionState: " + pc.connectionState());
                        } else {
                            Log.d(TAG, "Connection with user " + userId + " established, iceConnectionState: " +
                                    pc.iceConnectionState() + ", connectionState: " + pc.connectionState());
                        }
                    }
                    // Catches participants that never got a connection, since the loop above only
                    // sees existing map entries.
                    for (User user : participants) {
                        String userId = String.valueOf(user.getId());
                        if (!userId.equals(currentUserId) && !checkedUsers.contains(userId)) {
                            hasFailedConnections = true;
                            Log.d(TAG, "No PeerConnection for user " + userId + ", marking as failed");
                        }
                    }
                    if (hasFailedConnections) {
                        Log.d(TAG, "Initiating retry for failed or missing connections");
                        retryFailedConnections();
                    } else {
                        Log.d(TAG, "All connections established, no retry needed");
                    }
                    checkCount[0]++;
                    // The first three checks follow at 4 s intervals, then every 10 s, so runs
                    // land at 4, 8, 12, 22, 32 s and so on after creation, provided the call is
                    // live at each run.
                    long nextDelay = checkCount[0] < 3 ? 4000 : 10000;
                    connectionCheckHandler.postDelayed(this, nextDelay);
                } else {
                    Log.d(TAG, "Connection check skipped: isCallStarted=" + isCallStarted + ", isCallEnded=" + isCallEnded);
                }
            }
        };
        // The first health check runs four seconds after creation, and the loop only continues if
        // startCall has set isCallStarted by then.
        connectionCheckHandler.postDelayed(connectionCheckRunnable, 4000);

        // endCall runs only after the 100 ms shrink animation finishes.
        endCallButton.setOnClickListener(v -> {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).withEndAction(() -> {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                endCall();
            }).start();
        });
    }





    /**
     * Requests one profile per invitee plus the initiator and upserts each result into
     * participants by id, notifying both adapters at the same index. Only the initiator's profile
     * has a fallback: a placeholder built from the intent's initiatorName. Any other failed fetch
     * leaves that user out and makes the two-second roster check in onCreate fail. The initiator
     * sends its invites from the callback that completes the roster.
     */
    private void loadParticipants(ArrayList<String> recipientIds) {
        // Example: recipients ["5","9"] with initiator 3 expect three profiles.
        int expectedParticipants = recipientIds.size() + 1;
        List<String> allUserIds = new ArrayList<>(recipientIds);
        // The initiator is fetched as well, unless already listed among the recipients.
        if (!allUserIds.contains(String.valueOf(initiatorId))) {
            allUserIds.add(String.valueOf(initiatorId));
        }

        for (String userId : allUserIds) {
            // Every id must be a decimal integer string; parseInt throws for anything else.
            retrofit2.Call<User> call = ApiClient.getApiService().getUserById(Integer.parseInt(userId));
            // Retrofit delivers these callbacks on the Android main thread, so the list and
            // adapters are changed on the UI thread.
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        User user = response.body();
                        int existingIndex = -1;
                        for (int i = 0; i < participants.size(); i++) {
                            if (participants.get(i).getId() == user.getId()) {
                                existingIndex = i;
                                break;
                            }
                        }
                        // A profile already present is replaced in place, for instance the
                        // initiator's placeholder when the real profile arrives later.
                        if (existingIndex >= 0) {
                            participants.set(existingIndex, user);
                            participantsAdapter.notifyItemChanged(existingIndex);
                            videoParticipantsAdapter.notifyItemChanged(existingIndex);
                        } else {
                            participants.add(user);
                            // New users start with the camera off.
                            cameraStates.put(String.valueOf(user.getId()), false);
                            participantsAdapter.notifyItemInserted(participants.size() - 1);
                            videoParticipantsAdapter.notifyItemInserted(participants.size() - 1);
                        }
                        Log.d(TAG, "Added/Updated participant: " + user.getUsername() + ", current size: " + participants.size());

                        // Only the initiator reacts, once the roster size reaches the expected
                        // count. The invite goes out at once when STOMP is known to be connected;
                        // otherwise it is queued.
                        if (participants.size() == expectedParticipants && isInitiator) {
                            Log.d(TAG, "All participants loaded, preparing to send group call invite");
                            if (isStompConnected) {
                                sendGroupCallInvite();
                            } else {
                                Log.d(TAG, "STOMP client not connected yet, queueing invite");
                                pendingInvites.add(GroupCallActivity.this::sendGroupCallInvite);
                            }
                        }
                    } else {
                        Log.e(TAG, "Failed to fetch user " + userId + ": HTTP " + response.code());
                        // Only the initiator's failed fetch gets a substitute, built from the
                        // intent's initiatorName, with no avatar and marked offline.
                        if (userId.equals(String.valueOf(initiatorId))) {
                            User initiator = new User();
                            initiator.setId(initiatorId);
                            initiator.setUsername(initiatorName);
                            initiator.setAvatar(null);
                            initiator.setOnline(false);
                            int existingIndex = -1;
                            for (int i = 0; i < participants.size(); i++) {
                                if (participants.get(i).getId() == initiatorId) {
                                    existingIndex = i;
                                    break;
                                }
                            }
                            if (existingIndex >= 0) {
                                participants.set(existingIndex, initiator);
                                participantsAdapter.notifyItemChanged(existingIndex);
                                videoParticipantsAdapter.notifyItemChanged(existingIndex);
                            } else {
                                participants.add(initiator);
                                cameraStates.put(String.valueOf(initiator.getId()), false);
                                participantsAdapter.notifyItemInserted(participants.size() - 1);
                                videoParticipantsAdapter.notifyItemInserted(participants.size() - 1);
                            }
                            Log.d(TAG, "Added initiator with default data: " + initiator.getUsername() + ", current size: " + participants.size());
                        }
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    // A network failure takes the same fallback as an unsuccessful HTTP response
                    // above.
                    Log.e(TAG, "Error fetching user " + userId + ": " + t.getMessage());
                    if (userId.equals(String.valueOf(initiatorId))) {
                        User initiator = new User();
                        initiator.setId(initiatorId);
                        initiator.setUsername(initiatorName);
                        initiator.setAvatar(null);
                        initiator.setOnline(false);
                        int existingIndex = -1;
                        for (int i = 0; i < participants.size(); i++) {
                            if (participants.get(i).getId() == initiatorId) {
                                existingIndex = i;
                                break;
                            }
                        }
                        if (existingIndex >= 0) {
                            participants.set(existingIndex, initiator);
                            participantsAdapter.notifyItemChanged(existingIndex);
                            videoParticipantsAdapter.notifyItemChanged(existingIndex);
                        } else {
                            participants.add(initiator);
                            cameraStates.put(String.valueOf(initiator.getId()), false);
                            participantsAdapter.notifyItemInserted(participants.size() - 1);
                            videoParticipantsAdapter.notifyItemInserted(participants.size() - 1);
                        }
                        Log.d(TAG, "Added initiator with default data on failure: " + initiator.getUsername() + ", current size: " + participants.size());
                    }
                }
            });
        }
    }

    /**
     * Initializes the WebRTC library for this process and builds the factory whose encoders and
     * decoders share the local EGL context, so hardware codecs can work with texture frames. It is
     * called from the roster check and again after a microphone permission grant.
     */
    private void initializeWebRTC() {
        try {
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(this)
                    .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and
            // the H.264 High profile.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(localEglBase.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(localEglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
            Log.d(TAG, "PeerConnectionFactory initialized successfully");
        } catch (Exception e) {
            // finish() only schedules closing, so the caller continues with a null factory;
            // initializeAudioTrack then fails inside its own try block and ends the call.
            Log.e(TAG, "Error initializing WebRTC: " + e.getMessage(), e);
            runOnUiThread(() -> Toast.makeText(this, "Failed to initialize WebRTC", Toast.LENGTH_LONG).show());
            finish();
        }
        if (currentUserId == null) {
            Log.e(TAG, "currentUserId is undefined. Check the Intent extras.");
            finish();
        }
    }

    /**
     * Builds the single local audio track that initializePeerConnection adds to every connection,
     * after putting the device into communication mode with the speaker on. Each failed step shows
     * a message and ends the whole call, because no connection can be created without this track.
     */
    private void initializeAudioTrack() {
        // Returns early when either object exists, so a second call (for example from
        // onRequestPermissionsResult after the delayed block already ran) does nothing.
        if (localAudioTrack != null || audioSource != null) {
            Log.d(TAG, "localAudioTrack or audioSource already initialized");
            return;
        }

        // Checked again here because callers reach this method both from the delayed block and
        // from a permission result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RECORD_AUDIO permission not granted");
            runOnUiThread(() -> Toast.makeText(this, "Microphone permission required", Toast.LENGTH_LONG).show());
            endCall();
            return;
        }

        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            // Communication mode, speaker on and maximum voice-call volume are applied only when
            // the mode is not already set; endCall restores normal mode and turns the speaker off.
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true); // Включаем динамик
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                Log.d(TAG, "AudioManager initialized for VOICE_CALL, max volume: " + maxVolume);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initializing AudioManager: " + e.getMessage(), e);
            runOnUiThread(() -> Toast.makeText(this, "Audio manager initialization error", Toast.LENGTH_LONG).show());
            endCall();
            return;
        }

        try {
            MediaConstraints audioConstraints = new MediaConstraints();
            Log.d(TAG, "Creating AudioSource with empty constraints");
            // Empty constraints leave the audio source with WebRTC's default processing.
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            if (audioSource == null) {
                Log.e(TAG, "Failed to create AudioSource");
                runOnUiThread(() -> Toast.makeText(this, "Failed to initialize audio", Toast.LENGTH_LONG).show());
                endCall();
                return;
            }
            Log.d(TAG, "AudioSource created successfully");

            // Every connection shares the fixed id "audio0", since the same track object is added
            // to each one.
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
            if (localAudioTrack == null) {
                Log.e(TAG, "Failed to create AudioTrack");
                runOnUiThread(() -> Toast.makeText(this, "Failed to initialize audio track", Toast.LENGTH_LONG).show());
                // The source is disposed and cleared so the early-return guard at the top of this
                // method does not mistake a half-built state for a finished one.
                audioSource.dispose();
                audioSource = null;
                endCall();
                return;
            }
            localAudioTrack.setEnabled(true);
            Log.d(TAG, "AudioTrack created successfully: audio0");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing audio: " + e.getMessage(), e);
            runOnUiThread(() -> Toast.makeText(this, "Audio initialization error", Toast.LENGTH_LONG).show());
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            endCall();
        }
    }



    /**
     * Polls the STOMP client on the main looper at a fixed interval. With 5 and 1000 it checks at
     * 0, 1, 2, 3, 4 and 5 seconds, six checks in all, and finishes the activity if the last one
     * still finds no connection. On success it subscribes to the room and runs any queued work:
     * the initiator's invites or an invitee's accept and ready signals.
     */
    private void subscribeToRoomWithRetry(int maxRetries, long delayMs) {
        if (stompClient != null && stompClient.isConnected()) {
            isStompConnected = true;
            Log.d(TAG, "STOMP client connected, subscribing to /topic/room/" + roomId);
            subscribeToRoom();
            if (!pendingInvites.isEmpty()) {
                Log.d(TAG, "STOMP client connected, executing pending invites");
                for (Runnable invite : pendingInvites) {
                    invite.run();
                }
                pendingInvites.clear();
            }
        } else if (maxRetries > 0) {
            Log.w(TAG, "STOMP client not connected, retrying in " + delayMs + "ms, attempts left: " + maxRetries);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                subscribeToRoomWithRetry(maxRetries - 1, delayMs);
            }, delayMs);
        } else {
            Log.e(TAG, "Failed to connect to STOMP client after retries");
            Toast.makeText(this, "Failed to connect to call server", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Every participant listens on the same room topic. The subscription is set up on an IO thread
     * but messages are observed on the main thread, so handleSignal can touch views and maps
     * directly. Non-JSON payloads are logged and dropped, and the Disposable is kept so endCall
     * can unsubscribe.
     */
    private void subscribeToRoom() {
        Log.d(TAG, "Subscribing to /topic/room/" + roomId);
        roomSubscription = stompClient.topic("/topic/room/" + roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        message -> {
                            String payload = message.getPayload();
                            Log.d(TAG, "Received raw message: " + payload);
                            try {
                                JSONObject signalMessage = new JSONObject(payload);
                                handleSignal(signalMessage);
                            } catch (JSONException e) {
                                Log.e(TAG, "Error parsing message: " + e.getMessage());
                            }
                        },
                        throwable -> {
                            Log.e(TAG, "Subscription error: " + throwable.getMessage());
                        }
                );
    }


    /**
     * Ends the call if nothing else has, which also sends endCall signals and releases WebRTC
     * objects, then unbinds the service and releases every renderer. The executor is shut down
     * last, and the main thread waits up to five seconds for queued camera work before forcing it
     * to stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoParticipantsAdapter == null) {
            // onCreate returned before allocating anything beyond the executor.
            executor.shutdown();
            return;
        }
        if (!isCallEnded) {
            endCall();
        }
        if (isBindRequested) {
            // isBound is cleared right away because onServiceDisconnected is not called for an
            // explicit unbind.
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }

        // Очистка SurfaceViewRenderer для каждого участника
        for (Map.Entry<String, SurfaceViewRenderer> entry : videoParticipantsAdapter.getVideoViews().entrySet()) {
            SurfaceViewRenderer videoView = entry.getValue();
            if (videoView != null) {
                try {
                    videoView.release();
                    Log.d(TAG, "Released SurfaceViewRenderer for user " + entry.getKey());
                } catch (Exception e) {
                    Log.e(TAG, "Error releasing SurfaceViewRenderer for user " + entry.getKey() + ": " + e.getMessage());
                }
            }
        }

        // Очистка локального SurfaceViewRenderer
        if (localVideoView != null) {
            try {
                localVideoView.release();
                Log.d(TAG, "Released localVideoView");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing localVideoView: " + e.getMessage());
            }
            // Cleared after release, so cleanupCamera, which checks for null, skips the renderer
            // afterwards.
            localVideoView = null;
        }

        // Завершение лишь в конце
        executor.shutdown();
        try {
            // Waits on the main thread for a running camera task, for example the surface wait of
            // up to 2.5 s in toggleCamera, before interrupting it.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }

    /**
     * Used on the initiator when the last ready signal arrives. If the microphone permission is
     * missing, the call starts later from onRequestPermissionsResult instead.
     */
    private void checkPermissionsAndStartCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else if (!isCallStarted) {
            startCall();
        }
    }

    /**
     * Request code 1 is the microphone and 2 the camera. A microphone grant repeats the setup from
     * onCreate, then sends ready (invitee) or starts the call (initiator). A camera grant
     * re-enters toggleCamera, which now passes its permission check. An empty grantResults, which
     * Android delivers when another request is already on screen, is neither a grant nor a
     * denial: that request's own answer follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializeWebRTC();
            initializeAudioTrack();
            if (!isInitiator) {
                sendReadySignal();
            } else if (!isCallStarted) {
                startCall();
            }
        } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toggleCamera();
        } else {
            Log.e(TAG, "Permission denied for request code " + requestCode);
            Toast.makeText(this, requestCode == 1 ? "Permission to use microphone denied" : "Permission to use camera denied", Toast.LENGTH_LONG).show();
            // Without the microphone the call cannot continue and ends; a camera denial only shows
            // a message.
            if (requestCode == 1) {
                endCall();
            }
        }
    }



    /**
     * Sends the same JSON invite separately to each participant other than the initiator, on a
     * per-user destination rather than the room destination used by sendSignal. It requires a room
     * id and a connected client; without the client it queues itself in pendingInvites and
     * returns.
     */
    private void sendGroupCallInvite() {
        if (roomId == null) {
            Log.e(TAG, "Cannot send group call invite: roomId is null");
            Toast.makeText(this, "Failed to initiate call: roomId is missing", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (stompClient == null || !stompClient.isConnected()) {
            Log.w(TAG, "Cannot send group call invite: STOMP client is null or not connected");
            Toast.makeText(this, "Connecting to call server, please wait...", Toast.LENGTH_LONG).show();
            pendingInvites.add(this::sendGroupCallInvite);
            return;
        }

        // Example: initiator 3, room id R and participants 3, 5 and 9 produce
        // {"type":"group","initiatorId":"3","initiatorName":...,"roomId":R,"recipientIds":["5","9"]}.
        JSONObject groupCallRequest = new JSONObject();
        try {
            groupCallRequest.put("type", "group");
            groupCallRequest.put("initiatorId", String.valueOf(initiatorId));
            groupCallRequest.put("initiatorName", initiatorName);
            groupCallRequest.put("roomId", roomId);
            JSONArray recipientIds = new JSONArray();
            for (User user : participants) {
                if (user.getId() != initiatorId) {
                    recipientIds.put(String.valueOf(user.getId()));
                }
            }
            groupCallRequest.put("recipientIds", recipientIds);
            Log.d(TAG, "Sending group call invite with roomId: " + roomId + ", to users: " + recipientIds.toString());
            for (User user : participants) {
                if (user.getId() != initiatorId) {
                    String destination = "/app/groupCall/" + user.getId();
                    // Each send is its own Completable, so a failure for one user is only logged
                    // and does not stop the others.
                    stompClient.send(destination, groupCallRequest.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    () -> Log.d(TAG, "Group call invite sent to user " + user.getId() + " with roomId: " + roomId),
                                    throwable -> Log.e(TAG, "Error sending invite to user " + user.getId() + ": " + throwable.getMessage())
                            );
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating group call invite JSON: " + e.getMessage());
            Toast.makeText(this, "Failed to create call invite", Toast.LENGTH_LONG).show();
        }
    }








    /**
     * Opens the mesh from this side. After a short delay it creates a connection to every remote
     * participant lacking one and offers to every one not yet connected, then starts a five-second
     * stats logging loop. It requires the factory, audio source and audio track and at least one
     * remote participant, and ends the call otherwise.
     */
    private void startCall() {
        if (isCallStarted) {
            Log.d(TAG, "Call already started, ignoring");
            return;
        }
        if (peerConnectionFactory == null || audioSource == null || localAudioTrack == null) {
            Log.e(TAG, "Cannot start call: WebRTC or audio not initialized");
            runOnUiThread(() -> Toast.makeText(this, "Failed to start call: audio not initialized", Toast.LENGTH_LONG).show());
            endCall();
            return;
        }
        // Two entries mean the local user plus one remote user, the smallest possible call.
        if (participants.size() < 2) {
            Log.e(TAG, "Not enough participants to start call: " + participants.size());
            runOnUiThread(() -> Toast.makeText(this, "Not enough participants", Toast.LENGTH_LONG).show());
            endCall();
            return;
        }

        // Set before the delayed work, so a second trigger such as a repeated ready signal returns
        // at the top instead of opening connections twice. It also lets the periodic connection
        // check keep running.
        isCallStarted = true;
        Log.d(TAG, "Starting call for room: " + roomId + ", participants: " +
                participants.stream().map(u -> u.getId() + ":" + u.getUsername()).collect(Collectors.joining(", ")));

        // The initiator waits 500 ms and invitees 1000 ms before creating connections and offers.
        long delayMs = isInitiator ? 500 : 1000;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Инициализация PeerConnections
            for (User user : participants) {
                String userId = String.valueOf(user.getId());
                if (!userId.equals(currentUserId) && !peerConnections.containsKey(userId)) {
                    // Created as offerer, so initializePeerConnection already calls
                    // createAndSendOffer for this user.
                    initializePeerConnection(userId, true);
                    Log.d(TAG, "Initialized PeerConnection for user: " + userId);
                }
            }

            // Создание и отправка оффера
            for (User user : participants) {
                // This pass also covers connections made earlier, for instance the one an invitee
                // opened to the initiator in sendReadySignal; createAndSendOffer skips users
                // already recorded in sentOffers.
                String userId = String.valueOf(user.getId());
                if (!userId.equals(currentUserId)) {
                    PeerConnection pc = peerConnections.get(userId);
                    if (pc != null) {
                        if (pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED ||
                                pc.iceConnectionState() == PeerConnection.IceConnectionState.COMPLETED) {
                            Log.d(TAG, "Skipping offer for user: " + userId + ", already connected, iceConnectionState=" + pc.iceConnectionState());
                            continue;
                        }
                        Log.d(TAG, "Creating offer for user: " + userId);
                        createAndSendOffer(userId, pc);
                    } else {
                        Log.e(TAG, "PeerConnection is null for user: " + userId);
                        runOnUiThread(() -> Toast.makeText(this, "Connection not initialized for user " + userId, Toast.LENGTH_SHORT).show());
                    }
                }
            }

            // Периодический вывод статистики
            statsHandler = new Handler(Looper.getMainLooper());
            // Every five seconds, logs bytesSent from each connection's outbound audio RTP stats;
            // the stats callback only logs and touches no shared state.
            statsRunnable = () -> {
                for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                    String userId = entry.getKey();
                    PeerConnection pc = entry.getValue();
                    if (pc != null) {
                        pc.getStats(statsReport -> {
                            for (RTCStats stats : statsReport.getStatsMap().values()) {
                                if (stats.getType().equals("outbound-rtp") && stats.getId().contains("audio")) {
                                    Log.d(TAG, "Outbound RTP for user " + userId + ": bytesSent=" + stats.getMembers().get("bytesSent"));
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, "No PeerConnection for user " + userId + " during stats collection");
                    }
                }
                statsHandler.postDelayed(statsRunnable, 5000);
            };
            statsHandler.postDelayed(statsRunnable, 5000);
        }, delayMs);
    }







    /**
     * For each remote participant, a connection that fails the same test as the periodic check is
     * closed and dropped together with its signaling and sent-offer records, then rebuilt as
     * offerer and offered again. A missing connection is simply created and offered. An exception
     * stops the loop for the remaining participants and is reported with one message.
     */
    private void retryFailedConnections() {
        Log.d(TAG, "Checking connection states for all participants");
        try {
            for (User user : participants) {
                String userId = String.valueOf(user.getId());
                if (userId.equals(currentUserId)) {
                    continue; // Пропускаем текущего пользователя
                }

                PeerConnection peerConnection = peerConnections.get(userId);
                if (peerConnection != null) {
                    if (peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED &&
                            peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.COMPLETED ||
                            peerConnection.connectionState() == PeerConnection.PeerConnectionState.FAILED ||
                            peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTING ||
                            peerConnection.connectionState() == PeerConnection.PeerConnectionState.NEW) {
                        Log.d(TAG, "Retrying connection for user " + userId + ", iceConnectionState: " +
                                peerConnection.iceConnectionState() + ", connectionState: " + peerConnection.connectionState() +
                                ", signalingState: " + peerConnection.signalingState());
                        // Закрываем существующее соединение
                        peerConnection.close();
                        peerConnection.dispose();
                        peerConnections.remove(userId);
                        videoTrackSenders.remove(userId);
                        signalingStates.remove(userId);
                        // Removing the sentOffers entry is what lets createAndSendOffer offer on
                        // the replacement connection.
                        sentOffers.remove(userId);

                        // Инициализируем новое соединение
                        initializePeerConnection(userId, true);
                        // The replacement can still be missing when the audio track is null or
                        // creation fails, which the null check below reports.
                        PeerConnection newPeerConnection = peerConnections.get(userId);
                        if (newPeerConnection != null) {
                            Log.d(TAG, "Creating retry offer for user " + userId);
                            createAndSendOffer(userId, newPeerConnection);
                        } else {
                            Log.e(TAG, "Failed to initialize PeerConnection for user " + userId + " on retry");
                            runOnUiThread(() -> Toast.makeText(this, "Failed to reconnect with user " + userId, Toast.LENGTH_SHORT).show());
                        }
                    } else {
                        Log.d(TAG, "Connection with user " + userId + " is already established, iceConnectionState: " +
                                peerConnection.iceConnectionState() + ", connectionState: " + peerConnection.connectionState());
                    }
                } else {
                    Log.w(TAG, "No PeerConnection for user " + userId + ", initializing new one");
                    // Инициализируем новое соединение, так как его нет
                    initializePeerConnection(userId, true);
                    PeerConnection newPeerConnection = peerConnections.get(userId);
                    if (newPeerConnection != null) {
                        // Создаем первый оффер, так как соединение новое
                        Log.d(TAG, "Creating initial offer for user " + userId + " after initializing new connection");
                        createAndSendOffer(userId, newPeerConnection);
                    } else {
                        Log.e(TAG, "Failed to initialize PeerConnection for user " + userId);
                        runOnUiThread(() -> Toast.makeText(this, "Failed to initialize connection for user " + userId, Toast.LENGTH_SHORT).show());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrying failed connections: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to retry connections", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Creates the connection to one remote user and registers it in peerConnections with a STABLE
     * signaling record. It adds the local audio track and, when the camera is already streaming,
     * the local video track. The observer forwards local ICE candidates as signals and binds
     * incoming remote video to the user's tile. With isOfferer true it starts an offer
     * immediately; with false it waits for the remote offer.
     */
    private void initializePeerConnection(String userId, boolean isOfferer) {
        // Without the audio track no connection is created and nothing is stored, so callers
        // reading peerConnections afterwards find no entry.
        if (localAudioTrack == null) {
            Log.e(TAG, "localAudioTrack is null, cannot initialize PeerConnection for user " + userId);
            runOnUiThread(() -> Toast.makeText(this, "Audio track not initialized for user " + userId, Toast.LENGTH_SHORT).show());
            return;
        }

        MediaStream mediaStream = peerConnectionFactory.createLocalMediaStream("stream0");
        if (mediaStream == null) {
            Log.e(TAG, "Failed to create MediaStream for user " + userId);
            runOnUiThread(() -> Toast.makeText(this, "Failed to create media stream for user " + userId, Toast.LENGTH_SHORT).show());
            return;
        }
        mediaStream.addTrack(localAudioTrack);
        Log.d(TAG, "Added local audio track to MediaStream for user " + userId);

        // Uses one public STUN server for address discovery and one TURN relay over TCP; the TURN
        // credentials are chosen by whether this side makes the offer.
        List<PeerConnection.IceServer> iceServers = Arrays.asList(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
                        .setUsername(isOfferer ? "username1" : "username2")
                        .setPassword(isOfferer ? "key1" : "key2")
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // ALL allows host, server-reflexive and relayed candidates.
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // Under Unified Plan, tracks are attached with addTrack and remote tracks arrive through
        // onAddTrack; onAddStream and onRemoveStream below only log.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                // Observer callbacks run on WebRTC's signaling thread, so this map is also written
                // off the main thread.
                Log.d(TAG, "SignalingState for user " + userId + ": " + signalingState);
                signalingStates.put(userId, signalingState);
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                Log.d(TAG, "ICE candidate for user " + userId + ": " + candidate);
                // Each local candidate is sent to this remote user as soon as it is gathered. The
                // far side adds it only if it already holds a connection for this sender.
                sendSignal(createSignalJson("candidate", candidate, userId));
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                Log.d(TAG, "ICE candidates removed for user " + userId + ": " + Arrays.toString(candidates));
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "IceConnectionState for user " + userId + ": " + iceConnectionState);
                // FAILED and DISCONNECTED only produce a message; recovery is left to the periodic
                // connection check.
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED ||
                        iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    Log.w(TAG, "ICE connection failed for user " + userId);
                    runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Connection failed for user " + userId, Toast.LENGTH_SHORT).show());
                } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                    Log.d(TAG, "ICE connection established for user " + userId);
                    // Reaching CONNECTED also marks the user ready, which counts toward the
                    // initiator's ready total.
                    readyUsers.add(userId);
                    runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Connected to user " + userId, Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                Log.d(TAG, "onIceConnectionReceivingChange for user " + userId + ": " + receiving);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                Log.d(TAG, "onConnectionChange for user " + userId + ": " + newState);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "onDataChannel for user " + userId);
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded for user " + userId);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "onAddStream for user " + userId);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(TAG, "onRemoveStream for user " + userId);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange for user " + userId + ": " + iceGatheringState);
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                // Only the first stream is inspected. Its audio track is enabled and plays without
                // further wiring, while a video track is stored and attached to the user's tile on
                // the main thread.
                if (mediaStreams.length > 0) {
                    if (!mediaStreams[0].audioTracks.isEmpty()) {
                        AudioTrack remoteAudioTrack = mediaStreams[0].audioTracks.get(0);
                        remoteAudioTrack.setEnabled(true);
                        Log.d(TAG, "Remote audio track added for user " + userId);
                    }
                    if (!mediaStreams[0].videoTracks.isEmpty()) {
                        VideoTrack remoteVideoTrack = mediaStreams[0].videoTracks.get(0);
                        remoteVideoTrack.setEnabled(true);
                        remoteVideoTracks.put(userId, remoteVideoTrack);
                        runOnUiThread(() -> {
                            SurfaceViewRenderer videoView = videoParticipantsAdapter.getVideoView(userId);
                            if (videoView != null) {
                                // The tile's renderer is released before init so it can be
                                // re-initialized with the remote EGL context even if it was set up
                                // earlier.
                                videoView.release();
                                videoView.init(remoteEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                                    @Override
                                    public void onFirstFrameRendered() {
                                        Log.d(TAG, "First frame rendered for user " + userId);
                                    }

                                    @Override
                                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                        Log.d(TAG, "Frame resolution changed for user " + userId + ": " + videoWidth + "x" + videoHeight);
                                    }
                                });
                                videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                videoView.setEnableHardwareScaler(true);
                                videoView.setZOrderMediaOverlay(true);
                                videoView.setVisibility(View.VISIBLE);
                                // Frames reach the tile once the sink is added; the adapter flags
                                // record that the tile is initialized, bound and showing camera
                                // video.
                                remoteVideoTrack.addSink(videoView);
                                videoParticipantsAdapter.setVideoViewInitialized(userId, true);
                                videoParticipantsAdapter.setVideoTrackBound(userId, true);
                                videoParticipantsAdapter.setCameraState(userId, true);
                                videoParticipantsAdapter.setVideoTrack(userId, remoteVideoTrack);
                                Log.d(TAG, "Bound video track to SurfaceViewRenderer for user " + userId);
                            } else {
                                Log.w(TAG, "SurfaceViewRenderer is null for user " + userId);
                                // With no tile yet, only the camera flag is set; the track stored
                                // in remoteVideoTracks can be bound later by a cameraOn signal.
                                videoParticipantsAdapter.setCameraState(userId, true);
                            }
                        });
                        Log.d(TAG, "Remote video track added for user " + userId);
                    }
                }
            }
        });

        if (peerConnection == null) {
            Log.e(TAG, "Failed to initialize PeerConnection for user " + userId);
            runOnUiThread(() -> Toast.makeText(this, "Failed to initialize connection for user " + userId, Toast.LENGTH_SHORT).show());
            return;
        }

        // Audio and video both use the stream id "stream0", so the remote side sees them in one
        // stream and its onAddTrack finds them in mediaStreams[0].
        peerConnection.addTrack(localAudioTrack, Arrays.asList("stream0"));
        Log.d(TAG, "Added local audio track to PeerConnection for user " + userId);

        // Video joins a new connection only once the camera has produced its first frame.
        if (isCameraOn && localVideoTrack != null && isVideoTrackReady.get()) {
            try {
                peerConnection.addTrack(localVideoTrack, Arrays.asList("stream0"));
                Log.d(TAG, "Added local video track to PeerConnection for user " + userId);
            } catch (Exception e) {
                Log.e(TAG, "Failed to add video track for user " + userId + ": " + e.getMessage());
                runOnUiThread(() -> Toast.makeText(this, "Failed to add video track for user " + userId, Toast.LENGTH_SHORT).show());
            }
        } else {
            Log.d(TAG, "Video track not added for user " + userId + ": isCameraOn=" + isCameraOn + ", localVideoTrack=" + (localVideoTrack != null) + ", isVideoTrackReady=" + isVideoTrackReady.get());
        }

        peerConnections.put(userId, peerConnection);
        // Seeded as STABLE, the state of a connection with no descriptions, so the offer handler
        // needs no rollback for a fresh connection.
        signalingStates.put(userId, PeerConnection.SignalingState.STABLE);
        Log.d(TAG, "PeerConnection initialized for user " + userId);

        if (isOfferer) {
            Log.d(TAG, "Creating and sending offer for user " + userId + " as offerer");
            createAndSendOffer(userId, peerConnection);
        }
    }
    /**
     * Creates an offer, sets it as the local description, and only then sends it, because each
     * step completes asynchronously in its observer. Does nothing for a connection that is already
     * connected and stable, or for a user already in sentOffers.
     */
    private void createAndSendOffer(String userId, PeerConnection peerConnection) {
        if (peerConnection == null) {
            Log.e(TAG, "Cannot create offer, PeerConnection is null for user " + userId);
            runOnUiThread(() -> Toast.makeText(this, "Connection not initialized for user " + userId, Toast.LENGTH_SHORT).show());
            return;
        }
        // Both conditions must hold, so a connected connection in the middle of a renegotiation
        // still gets a new offer.
        if (peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED &&
                peerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
            Log.d(TAG, "Connection with user " + userId + " is already established, skipping offer creation");
            return;
        }
        if (sentOffers.contains(userId)) {
            Log.d(TAG, "Offer already sent to user " + userId + ", skipping");
            return;
        }
        // Empty constraints are passed, so the offer's content follows from the tracks already
        // added to the connection.
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override
                    public void onSetSuccess() {
                        Log.d(TAG, "Set local description for offer to user " + userId);
                        sendSignal(createSignalJson("offer", sdp, userId));
                        // Recorded only after the local description succeeded, so a failed attempt
                        // can be repeated.
                        sentOffers.add(userId);
                        Log.d(TAG, "Sent offer to user " + userId);
                    }
                    @Override
                    public void onSetFailure(String s) {
                        Log.e(TAG, "Failed to set local description for offer to user " + userId + ": " + s);
                        runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to send offer to user " + userId, Toast.LENGTH_SHORT).show());
                    }
                    @Override
                    public void onCreateSuccess(SessionDescription sdp) {}
                    @Override
                    public void onCreateFailure(String s) {}
                }, sdp);
            }
            @Override
            public void onCreateFailure(String s) {
                Log.e(TAG, "Failed to create offer for user " + userId + ": " + s);
                runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to create offer for user " + userId, Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onSetSuccess() {}
            @Override
            public void onSetFailure(String s) {}
        }, new MediaConstraints());
    }

    /**
     * Dispatches one room message of the form {"from", optional "to", "signal": {"type", ...}} on
     * the main thread. Messages from the local user, and those other than acceptCall and ready
     * addressed to someone else, are dropped first, since the room topic delivers every message to
     * everyone. Invitation and readiness
     * types drive the start of the call, offer/answer/candidate types drive a single connection,
     * and endCall and camera types update the roster and tiles. A missing required field throws
     * JSONException, which drops the whole message.
     */
    private void handleSignal(JSONObject signalMessage) {
        try {
            String from = signalMessage.getString("from");
            // The room topic echoes this client's own messages back, so they are discarded here.
            if (from.equals(currentUserId)) {
                Log.d(TAG, "Ignoring signal from self: " + signalMessage.toString());
                return;
            }
            JSONObject signal = signalMessage.getJSONObject("signal");
            String type = signal.getString("type");
            // A message without "to" is a broadcast and is processed by everyone; acceptCall and ready
            // addressed to the initiator also reach the invitees, whose branches connect them to each other.
            String to = signalMessage.optString("to", null);
            if (to != null && !to.equals(currentUserId) && !type.equals("acceptCall") && !type.equals("ready")) {
                Log.d(TAG, "Ignoring signal not addressed to current user: " + signalMessage.toString());
                return;
            }
            String fromId = from;

            Log.d(TAG, "Processing signal from: " + fromId + ", type: " + type + ", payload: " + signalMessage.toString());
            switch (type) {
                case "groupCallInvite":
                    if (!isInitiator) {
                        String receivedRoomId = signal.getString("roomId");
                        String initiatorName = signal.getString("initiatorName");
                        // The invitee adopts the room from the invite, so later sendSignal calls
                        // go to that room.
                        roomId = receivedRoomId;
                        Toast.makeText(this, initiatorName + " invites you to a group call", Toast.LENGTH_LONG).show();
                        sendSignal(createSignalJson("acceptCall", null, from));
                        sendReadySignal();
                    }
                    break;

                // The initiator only reports who accepted. An invitee that hears another invitee
                // accept opens and offers a connection to that user if none exists, which builds
                // the links between invitees.
                case "acceptCall":
                    if (isInitiator) {
                        String userName = participants.stream()
                                .filter(u -> String.valueOf(u.getId()).equals(fromId))
                                .findFirst()
                                .map(User::getUsername)
                                .orElse("User " + fromId);
                        Toast.makeText(this, userName + " accepted the group call", Toast.LENGTH_LONG).show();
                        Log.d(TAG, "User " + userName + " accepted call, readyUsers: " + readyUsers.size() + ", expected: " + (participants.size() - 1));
                    } else {
                        if (!peerConnections.containsKey(fromId)) {
                            Log.d(TAG, "Non-initiator initializing PeerConnection for new user " + fromId);
                            initializePeerConnection(fromId, true);
                            PeerConnection pc = peerConnections.get(fromId);
                            if (pc != null) {
                                createAndSendOffer(fromId, pc);
                            } else {
                                Log.e(TAG, "PeerConnection is null for user " + fromId);
                                runOnUiThread(() -> Toast.makeText(this, "Failed to initialize connection for user " + fromId, Toast.LENGTH_SHORT).show());
                            }
                        }
                    }
                    break;

                case "ready":
                    if (isInitiator) {
                        // The initiator waits for exactly participants.size() - 1 distinct ready
                        // users; with four participants, the third ready user stops the ringtone
                        // and starts the call.
                        readyUsers.add(fromId);
                        String userName = participants.stream()
                                .filter(u -> String.valueOf(u.getId()).equals(fromId))
                                .findFirst()
                                .map(User::getUsername)
                                .orElse("User " + fromId);
                        Log.d(TAG, "User " + userName + " is ready, readyUsers size: " + readyUsers.size() + ", expected: " + (participants.size() - 1));
                        if (readyUsers.size() == participants.size() - 1) {
                            isWaiting = false;
                            // The ringtone is paused and rewound rather than released, leaving its
                            // release to endCall.
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.pause();
                                ringtonePlayer.seekTo(0);
                            }
                            Log.d(TAG, "All participants ready, starting call");
                            checkPermissionsAndStartCall();
                        } else {
                            Log.d(TAG, "Waiting for more ready signals, current: " + readyUsers.size() + ", needed: " + (participants.size() - 1));
                        }
                    } else {
                        // An invitee receiving ready opens and offers a connection to every remote
                        // participant still lacking one.
                        Log.d(TAG, "Non-initiator received ready from " + fromId + ", initializing connections to all participants");
                        // Неинициатор инициализирует соединения со всеми участниками
                        for (User user : participants) {
                            String userId = String.valueOf(user.getId());
                            if (!userId.equals(currentUserId) && !peerConnections.containsKey(userId)) {
                                Log.d(TAG, "Non-initiator initializing PeerConnection for user " + userId);
                                initializePeerConnection(userId, true);
                                PeerConnection pc = peerConnections.get(userId);
                                if (pc != null) {
                                    createAndSendOffer(userId, pc);
                                } else {
                                    Log.e(TAG, "PeerConnection is null for user " + userId);
                                    runOnUiThread(() -> Toast.makeText(this, "Failed to initialize connection for user " + userId, Toast.LENGTH_SHORT).show());
                                }
                            }
                        }
                    }
                    break;

                case "rejectCall":
                    if (isInitiator) {
                        String userName = participants.stream()
                                .filter(u -> String.valueOf(u.getId()).equals(fromId))
                                .findFirst()
                                .map(User::getUsername)
                                .orElse("User " + fromId);
                        Toast.makeText(this, userName + " rejected the group call", Toast.LENGTH_LONG).show();
                        // The rejecting user leaves the roster; once only the initiator remains,
                        // the call is ended, and endCall saves it as rejected since nobody is ready.
                        participants.removeIf(u -> String.valueOf(u.getId()).equals(fromId));
                        participantsAdapter.notifyDataSetChanged();
                        videoParticipantsAdapter.notifyDataSetChanged();
                        if (participants.size() <= 1) {
                            endCall();
                        }
                    }
                    break;

                case "offer":
                    // An offer from the remote connection this side already holds (same ICE
                    // ufrag) is applied to the existing connection, so a renegotiation after a
                    // peer toggles its camera keeps it. An offer from a new remote connection
                    // replaces the old one, which is closed and forgotten, and a fresh answering
                    // connection is built. When both sides offer at once, the side with the
                    // greater id ignores the incoming offer and the other rolls its own back.
                    Log.d(TAG, "Processing signal from: " + fromId + ", type: offer, payload: " + signalMessage.toString());
                    {
                        PeerConnection existingPc = peerConnections.get(fromId);
                        if (existingPc != null && existingPc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                                && currentUserId.compareTo(fromId) > 0) {
                            Log.d(TAG, "Ignoring colliding offer from user " + fromId + ", keeping own offer");
                            return;
                        }
                        SessionDescription existingRemote = existingPc != null ? existingPc.getRemoteDescription() : null;
                        if (existingRemote != null && !String.valueOf(getIceUfrag(existingRemote.description))
                                .equals(String.valueOf(getIceUfrag(signal.getString("sdp"))))) {
                            Log.d(TAG, "Closing existing PeerConnection for user " + fromId + " due to new offer");
                            existingPc.close();
                            existingPc.dispose();
                            peerConnections.remove(fromId);
                            signalingStates.remove(fromId);
                            sentOffers.remove(fromId);
                            videoTrackSenders.remove(fromId);
                        }

                        if (!peerConnections.containsKey(fromId)) {
                            initializePeerConnection(fromId, false);
                        }
                        PeerConnection pc = peerConnections.get(fromId);
                        if (pc == null) {
                            Log.e(TAG, "PeerConnection is null for user " + fromId);
                            runOnUiThread(() -> Toast.makeText(this, "Failed to initialize connection for user " + fromId, Toast.LENGTH_SHORT).show());
                            return;
                        }

                        String sdp = signal.getString("sdp");
                        // When this side's camera is starting but has not yet produced a frame,
                        // the answer is delayed by two seconds. After the wait the offer is
                        // processed either way, on the connection obtained above.
                        if (isCameraOn && !isVideoTrackReady.get()) {
                            Log.w(TAG, "Video track not ready, postponing offer processing for user " + fromId);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (isVideoTrackReady.get()) {
                                    Log.d(TAG, "Video track ready, processing postponed offer for user " + fromId);
                                    processOffer(pc, fromId, sdp);
                                } else {
                                    Log.w(TAG, "Video track still not ready, proceeding with audio-only for user " + fromId);
                                    processOffer(pc, fromId, sdp);
                                }
                            }, 2000);
                            return;
                        }

                        // A non-STABLE record means this connection holds a pending local offer; a
                        // ROLLBACK description discards it before the remote offer is applied.
                        PeerConnection.SignalingState currentState = signalingStates.getOrDefault(fromId, PeerConnection.SignalingState.STABLE);
                        if (currentState != PeerConnection.SignalingState.STABLE) {
                            Log.d(TAG, "Rolling back signaling state for user " + fromId + " from state " + currentState);
                            pc.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    Log.d(TAG, "Rollback successful for user " + fromId);
                                    signalingStates.put(fromId, PeerConnection.SignalingState.STABLE);
                                    processOffer(pc, fromId, sdp);
                                }
                                @Override
                                public void onSetFailure(String error) {
                                    Log.e(TAG, "Rollback failed for user " + fromId + ": " + error);
                                    runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to rollback state for user " + fromId, Toast.LENGTH_SHORT).show());
                                    // If the rollback fails, a fresh answering connection replaces
                                    // the map entry and the offer is applied to it.
                                    Log.w(TAG, "Creating new PeerConnection after rollback failure for user " + fromId);
                                    peerConnections.remove(fromId);
                                    signalingStates.remove(fromId);
                                    sentOffers.remove(fromId);
                                    initializePeerConnection(fromId, false);
                                    PeerConnection newPc = peerConnections.get(fromId);
                                    if (newPc != null) {
                                        processOffer(newPc, fromId, sdp);
                                    } else {
                                        Log.e(TAG, "Failed to create new PeerConnection for user " + fromId);
                                        runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to initialize connection for user " + fromId, Toast.LENGTH_SHORT).show());
                                    }
                                }
                                @Override
                                public void onCreateSuccess(SessionDescription sdp) {}
                                @Override
                                public void onCreateFailure(String s) {}
                            }, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
                        } else {
                            // A STABLE record lets the offer be applied directly.
                            processOffer(pc, fromId, sdp);
                        }
                    }
                    break;

                case "answer":
                    // The answer completes an offer this side made; once applied, the connection
                    // counts as STABLE. If the local camera is streaming, every other stable
                    // connection then gets the video track (once per user, tracked in
                    // videoTrackSenders) and a new offer.
                    PeerConnection peerConnection = peerConnections.get(fromId);
                    if (peerConnection != null) {
                        String sdp = signal.getString("sdp");
                        peerConnection.setRemoteDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Remote answer set for user " + fromId);
                                signalingStates.put(fromId, PeerConnection.SignalingState.STABLE);
                                // Добавляем видеотрек другим участникам при включённой камере
                                if (isCameraOn && localVideoTrack != null && isVideoTrackReady.get()) {
                                    // The connection that just answered is skipped, since its own
                                    // negotiation has just finished.
                                    for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                                        String userId = entry.getKey();
                                        PeerConnection pc = entry.getValue();
                                        if (!userId.equals(fromId) && !userId.equals(currentUserId) && pc != null &&
                                                pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                                            RtpSender existingSender = videoTrackSenders.get(userId);
                                            if (existingSender == null) {
                                                RtpSender rtpSender = pc.addTrack(localVideoTrack, Arrays.asList("stream0"));
                                                videoTrackSenders.put(userId, rtpSender);
                                                Log.d(TAG, "Forced add video track to PC for userId=" + userId + " after answer from " + fromId);
                                            } else {
                                                Log.d(TAG, "Video track already added for userId=" + userId);
                                            }
                                            // Each of these connections gets a new offer whether
                                            // or not the track was just added.
                                            pc.createOffer(new SdpObserver() {
                                                @Override
                                                public void onCreateSuccess(SessionDescription sdp) {
                                                    pc.setLocalDescription(new SdpObserver() {
                                                        @Override
                                                        public void onSetSuccess() {
                                                            sendSignal(createSignalJson("offer", sdp, userId));
                                                            Log.d(TAG, "Forced renegotiated offer sent to userId=" + userId + " after answer from " + fromId);
                                                        }
                                                        @Override
                                                        public void onSetFailure(String error) {
                                                            Log.e(TAG, "Failed to set forced renegotiated offer for userId=" + userId + ": " + error);
                                                        }
                                                        @Override
                                                        public void onCreateSuccess(SessionDescription sdp) {}
                                                        @Override
                                                        public void onCreateFailure(String s) {}
                                                    }, sdp);
                                                }
                                                @Override
                                                public void onCreateFailure(String s) {
                                                    Log.e(TAG, "Failed to create forced renegotiated offer for userId=" + userId + ": " + s);
                                                }
                                                @Override
                                                public void onSetSuccess() {}
                                                @Override
                                                public void onSetFailure(String s) {}
                                            }, new MediaConstraints());
                                        } else {
                                            Log.d(TAG, "Skipped renegotiation for userId=" + userId + ": not STABLE, null, or self");
                                        }
                                    }
                                }
                            }
                            @Override
                            public void onSetFailure(String s) {
                                Log.e(TAG, "Failed to set remote answer for user " + fromId + ": " + s);
                                runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to process answer from user " + fromId, Toast.LENGTH_SHORT).show());
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onCreateFailure(String s) {}
                        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                    }
                    break;

                case "candidate":
                    // The candidate is rebuilt from sdpMid, sdpMLineIndex and the candidate
                    // string. Candidates for a user without a connection are dropped, not
                    // buffered.
                    JSONObject iceCandidateJson = signal.getJSONObject("iceCandidate");
                    String candidate = iceCandidateJson.getString("candidate");
                    String sdpMid = iceCandidateJson.getString("sdpMid");
                    int sdpMLineIndex = iceCandidateJson.getInt("sdpMLineIndex");
                    IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                    PeerConnection pc = peerConnections.get(fromId);
                    if (pc != null) {
                        pc.addIceCandidate(iceCandidate);
                        Log.d(TAG, "ICE candidate added for user " + fromId);
                    }
                    break;

                case "endCall":
                    // The leaving user is removed from the roster and from both adapters at the
                    // same position, and their connection is closed and disposed. When only the
                    // local user is left, this side ends too.
                    String userName = participants.stream()
                            .filter(u -> String.valueOf(u.getId()).equals(fromId))
                            .findFirst()
                            .map(User::getUsername)
                            .orElse("User " + fromId);
                    Toast.makeText(this, userName + " left the group call", Toast.LENGTH_LONG).show();
                    int position = -1;
                    for (int i = 0; i < participants.size(); i++) {
                        if (String.valueOf(participants.get(i).getId()).equals(fromId)) {
                            position = i;
                            break;
                        }
                    }
                    if (position != -1) {
                        participants.remove(position);
                        participantsAdapter.notifyItemRemoved(position);
                        videoParticipantsAdapter.notifyItemRemoved(position);
                    }
                    PeerConnection peerConnectionToRemove = peerConnections.remove(fromId);
                    if (peerConnectionToRemove != null) {
                        peerConnectionToRemove.close();
                        peerConnectionToRemove.dispose();
                    }
                    if (participants.size() <= 1) {
                        endCall();
                    }
                    break;

                case "cameraOn":
                    // Messages already arrive on the main thread, so runOnUiThread runs this block
                    // immediately. The tile renderer is re-initialized and the stored remote track
                    // attached if onAddTrack has delivered one; otherwise binding happens in
                    // onAddTrack.
                    Log.d(TAG, "User " + fromId + " turned on their camera");
                    runOnUiThread(() -> {
                        cameraStates.put(fromId, true);
                        videoParticipantsAdapter.setCameraState(fromId, true);
                        SurfaceViewRenderer videoView = videoParticipantsAdapter.getVideoView(fromId);
                        if (videoView != null) {
                            videoView.release();
                            videoView.init(remoteEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                                @Override
                                public void onFirstFrameRendered() {
                                    Log.d(TAG, "First frame rendered for user " + fromId);
                                }
                                @Override
                                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                    Log.d(TAG, "Frame resolution changed for user " + fromId + ": " + videoWidth + "x" + videoHeight);
                                }
                            });
                            videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                            videoView.setEnableHardwareScaler(true);
                            videoView.setZOrderMediaOverlay(true);
                            videoView.setVisibility(View.VISIBLE);
                            VideoTrack videoTrack = remoteVideoTracks.get(fromId);
                            if (videoTrack != null) {
                                videoTrack.addSink(videoView);
                                videoParticipantsAdapter.setVideoTrackBound(fromId, true);
                                videoParticipantsAdapter.setVideoTrack(fromId, videoTrack);
                                Log.d(TAG, "Bound video track to SurfaceViewRenderer for user " + fromId);
                            } else {
                                Log.w(TAG, "No video track available for user " + fromId + " yet, waiting for onAddTrack");
                            }
                        } else {
                            Log.w(TAG, "No SurfaceViewRenderer available for user " + fromId);
                        }
                        // The message names the sender by username, or as "User <id>" when the
                        // sender is not in the roster.
                        Toast.makeText(this, participants.stream().filter(u -> String.valueOf(u.getId()).equals(fromId)).findFirst().map(User::getUsername).orElse("User " + fromId) + " turned on their camera", Toast.LENGTH_SHORT).show();
                    });
                    break;

                case "cameraOff":
                    Log.d(TAG, "User " + fromId + " turned off their camera");
                    runOnUiThread(() -> {
                        cameraStates.put(fromId, false);
                        videoParticipantsAdapter.setCameraState(fromId, false);
                        // The remote track is removed from the store and disposed, so a later
                        // cameraOn needs a new onAddTrack before video shows again.
                        VideoTrack videoTrack = remoteVideoTracks.remove(fromId);
                        if (videoTrack != null) {
                            videoTrack.dispose();
                        }
                        Toast.makeText(this, participants.stream().filter(u -> String.valueOf(u.getId()).equals(fromId)).findFirst().map(User::getUsername).orElse("User " + fromId) + " turned off their camera", Toast.LENGTH_SHORT).show();
                    });
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing signal message: " + e.getMessage());
        }
    }

    /**
     * Answers a remote offer in three asynchronous steps, each started from the previous step's
     * success callback: apply the offer, create the answer, set it locally. Only then is the
     * answer sent to the offerer and the signaling record set to STABLE. A failure at any step
     * shows a message and leaves the connection as it is.
     */
    private void processOffer(PeerConnection pc, String fromId, String sdp) {
        pc.setRemoteDescription(new SdpObserver() {
            @Override
            public void onSetSuccess() {
                Log.d(TAG, "Set remoteDescription for user " + fromId);
                pc.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        pc.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onSetSuccess() {
                                Log.d(TAG, "Set localDescription (answer) for user " + fromId);
                                sendSignal(createSignalJson("answer", answer, fromId));
                                Log.d(TAG, "Sent answer to user " + fromId);
                                signalingStates.put(fromId, PeerConnection.SignalingState.STABLE);
                            }
                            @Override
                            public void onSetFailure(String s) {
                                Log.e(TAG, "Failed to set local description for user " + fromId + ": " + s);
                                runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to send answer to user " + fromId, Toast.LENGTH_SHORT).show());
                            }
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {}
                            @Override
                            public void onCreateFailure(String s) {}
                        }, answer);
                    }
                    @Override
                    public void onCreateFailure(String s) {
                        Log.e(TAG, "Failed to create answer for user " + fromId + ": " + s);
                        runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to create answer for user " + fromId, Toast.LENGTH_SHORT).show());
                    }
                    @Override
                    public void onSetSuccess() {}
                    @Override
                    public void onSetFailure(String s) {}
                }, new MediaConstraints());
            }
            @Override
            public void onSetFailure(String s) {
                Log.e(TAG, "Failed to set remote description for user " + fromId + ": " + s);
                runOnUiThread(() -> Toast.makeText(GroupCallActivity.this, "Failed to process offer from user " + fromId, Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onCreateSuccess(SessionDescription sdp) {}
            @Override
            public void onCreateFailure(String s) {}
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /**
     * Example: for local user "3", createSignalJson("ready", null, "7") yields
     * {"from":"3","signal":{"type":"ready"},"to":"7"}. An SDP adds only its text under "sdp",
     * since the receiver takes the description type from the signal type. An ICE candidate adds an
     * "iceCandidate" object with candidate, sdpMid and sdpMLineIndex. Any other data, null
     * included, adds nothing, and a null target leaves out "to".
     */
    private JSONObject createSignalJson(String type, Object data, String to) {
        JSONObject root = new JSONObject();
        JSONObject signal = new JSONObject();
        try {
            signal.put("type", type);
            if (data instanceof SessionDescription) {
                SessionDescription sdp = (SessionDescription) data;
                signal.put("sdp", sdp.description);
            } else if (data instanceof IceCandidate) {
                IceCandidate candidate = (IceCandidate) data;
                JSONObject candidateJson = new JSONObject();
                candidateJson.put("candidate", candidate.sdp);
                candidateJson.put("sdpMid", candidate.sdpMid);
                candidateJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
                signal.put("iceCandidate", candidateJson);
            }
            root.put("from", currentUserId);
            root.put("signal", signal);
            if (to != null) {
                root.put("to", to);
            }
        } catch (JSONException e) {
            // On a JSONException the partly filled root is still returned.
            Log.e(TAG, "Error creating signal JSON: " + e.getMessage());
        }
        return root;
    }

    /**
     * Every signal goes to one destination per room, and reaching the right addressee depends on
     * receivers checking the "to" field in handleSignal. Without a room id or a connected client
     * the message is dropped with a notice, not queued.
     */
    private void sendSignal(JSONObject signalMessage) {
        if (roomId == null) {
            Log.e(TAG, "Cannot send signal: roomId is null");
            runOnUiThread(() -> Toast.makeText(this, "Connection error: roomId is missing", Toast.LENGTH_SHORT).show());
            return;
        }
        if (stompClient != null && stompClient.isConnected()) {
            String jsonBody = signalMessage.toString();
            String destination = "/app/groupSignal/" + roomId;
            Log.d(TAG, "Sending signal to " + destination + ": " + jsonBody);
            stompClient.send(destination, jsonBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(TAG, "Signal sent successfully to " + destination + ": " + jsonBody),
                            throwable -> Log.e(TAG, "Error sending signal to " + destination + ": " + throwable.getMessage())
                    );
        } else {
            Log.e(TAG, "STOMP client not connected for roomId: " + roomId);
            runOnUiThread(() -> Toast.makeText(this, "Connection lost", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * An invitee makes sure a connection to the initiator exists, created as answerer, before
     * telling the initiator it is ready; the initiator's ready count then decides when startCall
     * runs. Without the audio track nothing is sent, since no connection could be built.
     */
    private void sendReadySignal() {
        if (localAudioTrack == null) {
            Log.e(TAG, "localAudioTrack is null, cannot send ready signal");
            runOnUiThread(() -> Toast.makeText(this, "Audio not initialized", Toast.LENGTH_SHORT).show());
            return;
        }
        if (!peerConnections.containsKey(String.valueOf(initiatorId))) {
            initializePeerConnection(String.valueOf(initiatorId), false);
            Log.d(TAG, "Initialized PeerConnection for initiator: " + initiatorId + " in sendReadySignal");
        }
        sendSignal(createSignalJson("ready", null, String.valueOf(initiatorId)));
        Log.d(TAG, "Sent ready signal to initiator: " + initiatorId);
    }

    /**
     * Tears the call down once, guarded by isCallEnded. It notifies peers, stops every main-thread
     * loop, unsubscribes, and releases camera, remote video, EGL, connections and audio. The
     * factory is disposed after everything it created, audio routing is restored, the call is
     * saved and the activity finishes. The camera is cleaned up while peerConnections is still
     * filled, so its video senders can be removed from each connection before the connections
     * close.
     */
    private void endCall() {
        if (isCallEnded) return;
        isCallEnded = true;

        // Отправляем сигнал endCall только если stompClient инициализирован и подключен
        if (stompClient != null && stompClient.isConnected()) {
            // One endCall message goes to each other participant, the initiator included.
            for (User user : participants) {
                if (!String.valueOf(user.getId()).equals(currentUserId)) {
                    sendSignal(createSignalJson("endCall", null, String.valueOf(user.getId())));
                }
            }
        }

        // Остановка таймеров
        if (timerHandler != null && timerRunnable != null) {
            // Handlers and runnables are nulled after removal, so these blocks do nothing on a
            // second pass.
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
        if (connectionCheckHandler != null && connectionCheckRunnable != null) {
            connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
            connectionCheckHandler = null;
            connectionCheckRunnable = null;
            Log.d(TAG, "Cleared connection check handler");
        }

        // Отписываемся от WebSocket
        if (roomSubscription != null && !roomSubscription.isDisposed()) {
            roomSubscription.dispose();
            roomSubscription = null;
        }

        // Остановка сбора статистики
        if (statsHandler != null && statsRunnable != null) {
            statsHandler.removeCallbacks(statsRunnable);
            statsHandler = null;
            statsRunnable = null;
        }

        // Освобождение ресурсов камеры и видеотрека
        cleanupCamera();
        // The sender records are dropped after cleanupCamera; the connections that own them are
        // closed just below.
        videoTrackSenders.clear();

        // Remote tracks are disposed before the connections that produced them are closed.
        for (VideoTrack videoTrack : remoteVideoTracks.values()) {
            if (videoTrack != null) {
                videoTrack.dispose();
            }
        }
        remoteVideoTracks.clear();

        if (localEglBase != null) {
            localEglBase.release();
            localEglBase = null;
        }
        if (remoteEglBase != null) {
            remoteEglBase.release();
            remoteEglBase = null;
        }

        // Освобождение PeerConnection
        for (PeerConnection pc : peerConnections.values()) {
            if (pc != null) {
                try {
                    pc.close();
                    pc.dispose();
                } catch (Exception e) {
                    Log.e(TAG, "Error disposing PeerConnection: " + e.getMessage(), e);
                }
            }
        }
        peerConnections.clear();
        signalingStates.clear();

        // Освобождение аудио ресурсов
        if (localAudioTrack != null) {
            try {
                localAudioTrack.setEnabled(false);
                localAudioTrack.dispose();
            } catch (Exception e) {
                Log.e(TAG, "Error disposing AudioTrack: " + e.getMessage(), e);
            }
            localAudioTrack = null;
        }
        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Exception e) {
                Log.e(TAG, "Error disposing AudioSource: " + e.getMessage(), e);
            }
            audioSource = null;
        }
        // The factory goes last among WebRTC objects because the tracks, sources and connections
        // above were created by it.
        if (peerConnectionFactory != null) {
            try {
                peerConnectionFactory.dispose();
            } catch (Exception e) {
                Log.e(TAG, "Error disposing PeerConnectionFactory: " + e.getMessage(), e);
            }
            peerConnectionFactory = null;
        }
        if (ringtonePlayer != null) {
            try {
                // The ringtone is stopped only if it is playing, then released in every case.
                if (ringtonePlayer.isPlaying()) {
                    ringtonePlayer.stop();
                }
                ringtonePlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing ringtonePlayer: " + e.getMessage(), e);
            }
            ringtonePlayer = null;
        }
        if (audioManager != null) {
            try {
                // Restores the audio routing changed in initializeAudioTrack.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception e) {
                Log.e(TAG, "Error resetting AudioManager: " + e.getMessage(), e);
            }
            audioManager = null;
        }

        Log.d(TAG, "Call ended, resources released");
        // Cleared before saveCall, so saveCall's rejected-or-missed rule depends only on
        // readyUsers. With nobody ready, the initiator records "rejected" and an invitee "missed";
        // otherwise "completed" is recorded.
        isCallStarted = false;
        saveCall("completed");
        finish();
    }


    /**
     * Flips between the audio list and the video grid; the mode button's icon shows the mode it
     * would switch to. Entering video mode with the camera running reattaches the local track to
     * the preview when its surface is valid.
     */
    private void toggleMode() {
        isVideoMode = !isVideoMode;
        ImageButton toggleModeButton = findViewById(R.id.toggle_mode_button);
        FrameLayout contentContainer = findViewById(R.id.content_container);
        LinearLayout audioContainer = findViewById(R.id.audio_container);
        RecyclerView videoGrid = findViewById(R.id.video_grid);

        if (isVideoMode) {
            toggleModeButton.setImageResource(R.drawable.ic_microphone); // В видео-режиме показываем кнопку микрофона
            audioContainer.setVisibility(View.GONE);
            videoGrid.setVisibility(View.VISIBLE);

            // Обновление макета VideoGrid для корректного отображения удалённых видео
            videoGrid.requestLayout();
            videoGrid.invalidate();

            // Переподключение локального видео, если камера включена
            if (isCameraOn && localVideoTrack != null) {
                runOnUiThread(() -> {
                    if (localVideoView.getHolder().getSurface().isValid()) {
                        // Removing the sink before adding it again keeps the preview from being
                        // attached twice.
                        localVideoTrack.removeSink(localVideoView);
                        localVideoTrack.addSink(localVideoView);
                        localVideoView.setVisibility(View.VISIBLE);
                        localNoVideoText.setVisibility(View.GONE);
                        localVideoView.requestLayout();
                        localVideoView.invalidate();
                        Log.d(TAG, "toggleMode: Reattached localVideoTrack to localVideoView in video mode, surface valid=" + localVideoView.getHolder().getSurface().isValid());
                    } else {
                        Log.w(TAG, "toggleMode: Surface not valid in video mode");
                        localNoVideoText.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Surface not ready in video mode", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            Log.d(TAG, "toggleMode: Switched to video mode, set icon to ic_microphone, videoGrid width=" + videoGrid.getWidth() + ", height=" + videoGrid.getHeight());
        } else {
            toggleModeButton.setImageResource(R.drawable.ic_camera); // В аудио-режиме показываем кнопку камеры
            audioContainer.setVisibility(View.VISIBLE);
            videoGrid.setVisibility(View.GONE);

            Log.d(TAG, "toggleMode: Switched to audio mode, set icon to ic_camera");
        }
        toggleModeButton.setVisibility(View.VISIBLE);
        toggleModeButton.setBackgroundTintList(null);
        Log.d(TAG, "toggleMode: Completed, isVideoMode=" + isVideoMode + ", button visibility=" + (toggleModeButton.getVisibility() == View.VISIBLE ? "VISIBLE" : "INVISIBLE"));
    }

    /**
     * Turning on: after a permission check (request code 2, whose grant calls this method again),
     * the work moves to the executor. It clears old camera objects, waits up to 2.5 s for the
     * preview surface, opens the front camera or else the first one, and builds the capture
     * pipeline. It then starts a render retry loop, adds video with a fresh offer to every stable
     * connection, and sends cameraOn to each remote participant. Turning off: cleanupCamera
     * releases the senders and pipeline, stable connections renegotiate without video, and
     * cameraOff goes out.
     */
    private void toggleCamera() {
        Log.d(TAG, "toggleCamera: isCameraOn=" + isCameraOn + ", currentUserId=" + currentUserId);
        if (!isCameraOn) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Camera permission not granted, requesting permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
                return;
            }

            // Установка начального состояния до включения камеры
            runOnUiThread(() -> {
                // The preview and button are shown before camera set-up so the surface exists for
                // the wait below.
                localVideoView.setVisibility(View.VISIBLE);
                localNoVideoText.setVisibility(View.VISIBLE);
                toggleCameraButton.setVisibility(View.VISIBLE);
                toggleCameraButton.bringToFront();
                localVideoView.requestLayout();
                localVideoView.invalidate();
                Log.d(TAG, "toggleCamera: Set localVideoView and toggleCameraButton to VISIBLE before camera init");
            });

            executor.execute(() -> {
                Log.d(TAG, "toggleCamera: Starting camera initialization in executor thread");
                try {
                    // Clears any capturer, track or senders left from an earlier start before
                    // building new ones.
                    cleanupCamera();

                    AtomicBoolean isSurfaceValid = new AtomicBoolean(false);
                    // Five checks 500 ms apart, about 2.5 s at most; sleeping is acceptable
                    // because this runs on the executor thread.
                    for (int i = 0; i < 5; i++) {
                        if (localVideoView.getHolder().getSurface().isValid()) {
                            isSurfaceValid.set(true);
                            Log.d(TAG, "toggleCamera: Surface is valid on attempt " + (i + 1));
                            break;
                        }
                        Log.w(TAG, "toggleCamera: Surface not valid on attempt " + (i + 1) + ", retrying in 500ms");
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Interrupted while waiting for surface: " + e.getMessage());
                        }
                    }
                    if (!isSurfaceValid.get()) {
                        Log.e(TAG, "localVideoView surface is not valid after 5 retries");
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Video surface not ready after retries", Toast.LENGTH_LONG).show();
                            localVideoView.setVisibility(View.VISIBLE);
                            localVideoView.clearImage();
                            localNoVideoText.setVisibility(View.VISIBLE);
                            toggleCameraButton.setVisibility(View.VISIBLE);
                            toggleCameraButton.bringToFront();
                        });
                        return;
                    }

                    Camera2Enumerator enumerator = new Camera2Enumerator(this);
                    String[] deviceNames = enumerator.getDeviceNames();
                    if (deviceNames.length == 0) {
                        Log.e(TAG, "No cameras available");
                        runOnUiThread(() -> {
                            Toast.makeText(this, "No camera available", Toast.LENGTH_SHORT).show();
                            localVideoView.setVisibility(View.VISIBLE);
                            localVideoView.clearImage();
                            localNoVideoText.setVisibility(View.VISIBLE);
                            toggleCameraButton.setVisibility(View.VISIBLE);
                            toggleCameraButton.bringToFront();
                        });
                        return;
                    }
                    String cameraName = null;
                    // A front-facing camera is preferred.
                    for (String device : deviceNames) {
                        if (enumerator.isFrontFacing(device)) {
                            cameraName = device;
                            break;
                        }
                    }
                    if (cameraName == null) {
                        cameraName = deviceNames[0]; // Fallback на первую камеру
                    }
                    Log.d(TAG, "Using camera: " + cameraName);

                    // Each failure-type camera event returns the preview to its no-video state and
                    // resets the button; only onFirstFrameAvailable marks the track as ready.
                    videoCapturer = enumerator.createCapturer(cameraName, new CameraVideoCapturer.CameraEventsHandler() {
                        @Override
                        public void onCameraError(String errorDescription) {
                            Log.e(TAG, "Camera error for userId=" + currentUserId + ": " + errorDescription);
                            runOnUiThread(() -> {
                                Toast.makeText(GroupCallActivity.this, "Camera error: " + errorDescription, Toast.LENGTH_SHORT).show();
                                localVideoView.setVisibility(View.VISIBLE);
                                localVideoView.clearImage();
                                localNoVideoText.setVisibility(View.VISIBLE);
                                toggleCameraButton.setText("📷");
                                toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                                toggleCameraButton.setVisibility(View.VISIBLE);
                                toggleCameraButton.bringToFront();
                            });
                        }

                        @Override
                        public void onCameraDisconnected() {
                            Log.e(TAG, "Camera disconnected for userId=" + currentUserId);
                            runOnUiThread(() -> {
                                localVideoView.setVisibility(View.VISIBLE);
                                localVideoView.clearImage();
                                localNoVideoText.setVisibility(View.VISIBLE);
                                toggleCameraButton.setText("📷");
                                toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                                toggleCameraButton.setVisibility(View.VISIBLE);
                                toggleCameraButton.bringToFront();
                            });
                        }

                        @Override
                        public void onCameraFreezed(String errorDescription) {
                            Log.e(TAG, "Camera freezed for userId=" + currentUserId + ": " + errorDescription);
                            runOnUiThread(() -> {
                                localVideoView.setVisibility(View.VISIBLE);
                                localVideoView.clearImage();
                                localNoVideoText.setVisibility(View.VISIBLE);
                                toggleCameraButton.setText("📷");
                                toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                                toggleCameraButton.setVisibility(View.VISIBLE);
                                toggleCameraButton.bringToFront();
                            });
                        }

                        @Override
                        public void onCameraOpening(String cameraName) {
                            Log.d(TAG, "Camera opening: " + cameraName + " for userId=" + currentUserId);
                        }

                        @Override
                        public void onFirstFrameAvailable() {
                            Log.d(TAG, "First frame available from camera for userId=" + currentUserId + ", localVideoTrack state=" + (localVideoTrack != null ? localVideoTrack.state() : "null"));
                            // This flag gates attaching the preview, adding video to new
                            // connections and the answer handler's forced renegotiation.
                            isVideoTrackReady.set(true); // Устанавливаем флаг готовности
                            runOnUiThread(() -> {
                                Log.d(TAG, "onFirstFrameAvailable: Surface valid=" + localVideoView.getHolder().getSurface().isValid());
                                localVideoView.setVisibility(View.VISIBLE);
                                localNoVideoText.setVisibility(View.GONE);
                                localVideoView.requestLayout();
                                localVideoView.invalidate();
                                toggleCameraButton.setVisibility(View.VISIBLE);
                                toggleCameraButton.bringToFront();
                                toggleCameraButton.post(() -> {
                                    // Posted so the layout params are changed after the button has
                                    // been laid out. The end and bottom margins of 4 dp and 2 dp
                                    // are converted with the display density; density 3 gives 12
                                    // px and 6 px.
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toggleCameraButton.getLayoutParams();
                                    params.gravity = Gravity.BOTTOM | Gravity.END;
                                    params.setMargins(0, 0, (int) (4 * getResources().getDisplayMetrics().density), (int) (2 * getResources().getDisplayMetrics().density));
                                    toggleCameraButton.setLayoutParams(params);
                                    Log.d(TAG, "toggleCameraButton position fixed: gravity=bottom|end, margins=4dp");
                                });
                            });
                        }

                        @Override
                        public void onCameraClosed() {
                            Log.d(TAG, "Camera closed for userId=" + currentUserId);
                            runOnUiThread(() -> {
                                localVideoView.setVisibility(View.VISIBLE);
                                localVideoView.clearImage();
                                localNoVideoText.setVisibility(View.VISIBLE);
                                toggleCameraButton.setText("📷");
                                toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                                toggleCameraButton.setVisibility(View.VISIBLE);
                                toggleCameraButton.bringToFront();
                            });
                        }
                    });

                    // The capture thread shares the local EGL context, so camera textures can be
                    // drawn by the local renderer and fed to the encoder.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", localEglBase.getEglBaseContext());
                    if (surfaceTextureHelper == null) {
                        Log.e(TAG, "Failed to create SurfaceTextureHelper");
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Failed to create SurfaceTextureHelper", Toast.LENGTH_SHORT).show();
                            localVideoView.setVisibility(View.VISIBLE);
                            localVideoView.clearImage();
                            localNoVideoText.setVisibility(View.VISIBLE);
                            toggleCameraButton.setVisibility(View.VISIBLE);
                            toggleCameraButton.bringToFront();
                        });
                        return;
                    }
                    // Texture size matches the 1280×720 capture format requested below.
                    surfaceTextureHelper.setTextureSize(1280, 720);
                    Log.d(TAG, "Created SurfaceTextureHelper: isTextureInUse=" + surfaceTextureHelper.isTextureInUse());

                    // isScreencast is false for a camera capturer, so the source is configured for
                    // camera content.
                    videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                    if (videoSource == null) {
                        Log.e(TAG, "Failed to create VideoSource");
                        runOnUiThread(() -> {
                            Toast.makeText(this, "Failed to create VideoSource", Toast.LENGTH_SHORT).show();
                            localVideoView.setVisibility(View.VISIBLE);
                            localVideoView.clearImage();
                            localNoVideoText.setVisibility(View.VISIBLE);
                            toggleCameraButton.setVisibility(View.VISIBLE);
                            toggleCameraButton.bringToFront();
                        });
                        return;
                    }
                    Log.d(TAG, "Created VideoSource: " + (videoSource != null ? "not null" : "null"));

                    // The timestamp gives each new track its own id, so a track made after
                    // toggling off and on does not reuse the previous id.
                    localVideoTrack = peerConnectionFactory.createVideoTrack("video_" + System.currentTimeMillis(), videoSource);
                    localVideoTrack.setEnabled(true);
                    Log.d(TAG, "Created localVideoTrack: " + (localVideoTrack != null ? "not null" : "null"));

                    // Sits between capturer and source. Frames whose buffer is not already I420
                    // are converted before being passed on, and a frame whose conversion yields
                    // null is dropped. Frames that arrive before the source sets a sink are
                    // dropped with a warning.
                    VideoProcessor videoProcessor = new VideoProcessor() {
                        private VideoSink sink = null;

                        @Override
                        public void onFrameCaptured(VideoFrame frame) {
                            Log.d(TAG, "VideoSource: Frame captured, format=" + frame.getBuffer().getClass().getSimpleName());
                            boolean converted = false;
                            if (!(frame.getBuffer() instanceof VideoFrame.I420Buffer)) {
                                VideoFrame.Buffer i420Buffer = frame.getBuffer().toI420();
                                if (i420Buffer == null) {
                                    Log.e(TAG, "Failed to convert frame to I420, original format=" + frame.getBuffer().getClass().getSimpleName());
                                    return;
                                }
                                frame = new VideoFrame(i420Buffer, frame.getRotation(), frame.getTimestampNs());
                                converted = true;
                            }
                            if (sink != null) {
                                sink.onFrame(frame);
                            } else {
                                Log.w(TAG, "VideoProcessor: No sink set for frame");
                            }
                            if (converted) {
                                frame.release();
                            }
                        }

                        @Override
                        public void setSink(VideoSink sink) {
                            this.sink = sink;
                        }

                        @Override
                        public void onCapturerStarted(boolean success) {
                            Log.d(TAG, "VideoProcessor: Capturer started, success=" + success);
                        }

                        @Override
                        public void onCapturerStopped() {
                            Log.d(TAG, "VideoProcessor: Capturer stopped");
                        }
                    };
                    videoSource.setVideoProcessor(videoProcessor);

                    // Принудительное переинициализация и повтор рендеринга
                    final int MAX_RENDER_RETRIES = 5;
                    AtomicBoolean isRenderingInitialized = new AtomicBoolean(false);
                    Handler renderRetryHandler = new Handler(Looper.getMainLooper());
                    Runnable renderRetryRunnable = new Runnable() {
                        int renderAttempt = 1;
                        @Override
                        public void run() {
                            if (isRenderingInitialized.get() || renderAttempt > MAX_RENDER_RETRIES) {
                                if (!isRenderingInitialized.get()) {
                                    Log.e(TAG, "Failed to render video after 5 attempts");
                                    runOnUiThread(() -> {
                                        Toast.makeText(GroupCallActivity.this, "Failed to render video after retries", Toast.LENGTH_LONG).show();
                                        localVideoView.setVisibility(View.VISIBLE);
                                        localVideoView.clearImage();
                                        localNoVideoText.setVisibility(View.VISIBLE);
                                        toggleCameraButton.setVisibility(View.VISIBLE);
                                        toggleCameraButton.bringToFront();
                                    });
                                }
                                return;
                            }
                            Log.d(TAG, "Attempt " + renderAttempt + " to initialize and render localVideoView");
                            runOnUiThread(() -> {
                                try {
                                    localVideoView.release();
                                    localVideoView.init(localEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                                        @Override
                                        public void onFirstFrameRendered() {
                                            Log.d(TAG, "localVideoView: First frame rendered on attempt " + renderAttempt);
                                            isRenderingInitialized.set(true);
                                            runOnUiThread(() -> {
                                                localVideoView.setVisibility(View.VISIBLE);
                                                localNoVideoText.setVisibility(View.GONE);
                                                toggleCameraButton.setVisibility(View.VISIBLE);
                                                toggleCameraButton.bringToFront();
                                            });
                                        }
                                        @Override
                                        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                            Log.d(TAG, "localVideoView: Resolution changed: " + videoWidth + "x" + videoHeight + ", rotation=" + rotation);
                                        }
                                    });
                                    localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                    localVideoView.setEnableHardwareScaler(true);
                                    localVideoView.setMirror(true);
                                    localVideoView.setZOrderMediaOverlay(true);
                                    localVideoView.setVisibility(View.VISIBLE);
                                    localNoVideoText.setVisibility(View.GONE);
                                    toggleCameraButton.setVisibility(View.VISIBLE);
                                    toggleCameraButton.bringToFront();
                                    Log.d(TAG, "Reinitialized localVideoView on attempt " + renderAttempt + ", surface valid=" + localVideoView.getHolder().getSurface().isValid());
                                    if (isVideoTrackReady.get() && localVideoView.getHolder().getSurface().isValid()) {
                                        localVideoTrack.addSink(localVideoView);
                                        // A second sink only logs each frame delivered to the
                                        // preview.
                                        localVideoTrack.addSink(new VideoSink() {
                                            @Override
                                            public void onFrame(VideoFrame frame) {
                                                Log.d(TAG, "localVideoView: Received frame on attempt " + renderAttempt + ", format=" + frame.getBuffer().getClass().getSimpleName());
                                            }
                                        });
                                        Log.d(TAG, "Attached localVideoTrack to localVideoView on attempt " + renderAttempt);
                                    } else {
                                        Log.w(TAG, "Cannot attach localVideoTrack: isVideoTrackReady=" + isVideoTrackReady.get() + ", surface valid=" + localVideoView.getHolder().getSurface().isValid());
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to reinitialize localVideoView on attempt " + renderAttempt + ": " + e.getMessage(), e);
                                }

                                if (!isRenderingInitialized.get()) {
                                    // The counter advances only while no frame has been rendered,
                                    // so the loop re-posts itself at most five times.
                                    renderAttempt++;
                                    renderRetryHandler.postDelayed(this, 1000);
                                }
                            });
                        }
                    };
                    renderRetryHandler.postDelayed(renderRetryRunnable, 1000);

                    // The capturer must be initialized with the helper and the source's observer
                    // before startCapture; frames then flow from capturer to processor to source
                    // to track.
                    videoCapturer.initialize(surfaceTextureHelper, this, videoSource.getCapturerObserver());
                    Log.d(TAG, "Initialized VideoCapturer");
                    videoCapturer.startCapture(1280, 720, 30);
                    Log.d(TAG, "Started video capture: 1280x720@30");

                    // The on-state and the red button are set on the main thread after capture has
                    // started.
                    runOnUiThread(() -> {
                        isCameraOn = true;
                        cameraStates.put(currentUserId, true);
                        toggleCameraButton.setText("🔴");
                        toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0xFFFF4444));
                        localVideoView.setVisibility(View.VISIBLE);
                        localNoVideoText.setVisibility(View.GONE);
                        toggleCameraButton.setVisibility(View.VISIBLE);
                        toggleCameraButton.bringToFront();
                        Log.d(TAG, "UI updated: localVideoView visible, localNoVideoText gone, toggleCameraButton visible");
                    });

                    // Пересогласование всех участников
                    MediaConstraints constraints = new MediaConstraints();
                    // These constraints are passed to the renegotiation offers created below.
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "1280"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "720"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "30"));
                    constraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", "15"));

                    for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                        final String userId = entry.getKey();
                        final PeerConnection pc = entry.getValue();
                        // Only connections in STABLE can start a new offer. Others are skipped and
                        // get video later, for example from the answer handler once their
                        // negotiation finishes.
                        if (pc != null && pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                            RtpSender rtpSender = pc.addTrack(localVideoTrack, Arrays.asList("stream0"));
                            videoTrackSenders.put(userId, rtpSender);
                            Log.d(TAG, "Added video track to PeerConnection for userId=" + userId + ", sender=" + rtpSender.id());
                            pc.createOffer(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sdp) {
                                    pc.setLocalDescription(new SdpObserver() {
                                        @Override
                                        public void onSetSuccess() {
                                            Log.d(TAG, "Renegotiated offer set for userId=" + userId);
                                            sendSignal(createSignalJson("offer", sdp, userId));
                                            Log.d(TAG, "Sent renegotiated offer to userId=" + userId);
                                        }
                                        @Override
                                        public void onSetFailure(String error) {
                                            Log.e(TAG, "Failed to set renegotiated offer for userId=" + userId + ": " + error);
                                        }
                                        @Override
                                        public void onCreateSuccess(SessionDescription sdp) {}
                                        @Override
                                        public void onCreateFailure(String s) {}
                                    }, sdp);
                                }
                                @Override
                                public void onCreateFailure(String s) {
                                    Log.e(TAG, "Failed to create renegotiated offer for userId=" + userId + ": " + s);
                                }
                                @Override
                                public void onSetSuccess() {}
                                @Override
                                public void onSetFailure(String s) {}
                            }, constraints);
                        } else {
                            Log.w(TAG, "PeerConnection for userId=" + userId + " is null or not in STABLE state: " + (pc != null ? pc.signalingState() : "null"));
                        }
                    }

                    // Every remote participant is told, whether or not its connection was
                    // renegotiated.
                    for (User user : participants) {
                        String userId = String.valueOf(user.getId());
                        if (!userId.equals(currentUserId)) {
                            sendSignal(createSignalJson("cameraOn", null, userId));
                            Log.d(TAG, "Sent cameraOn signal to userId=" + userId);
                        }
                    }
                    Log.d(TAG, "Camera turned on, notified other participants for userId=" + currentUserId);
                } catch (Exception e) {
                    Log.e(TAG, "Error enabling camera: " + e.getMessage(), e);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Failed to enable camera: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        localVideoView.setVisibility(View.VISIBLE);
                        localVideoView.clearImage();
                        localNoVideoText.setVisibility(View.VISIBLE);
                        toggleCameraButton.setText("📷");
                        toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                        toggleCameraButton.setVisibility(View.VISIBLE);
                        toggleCameraButton.bringToFront();
                    });
                }
            });
        } else {
            // Выключение камеры
            executor.execute(() -> {
                Log.d(TAG, "toggleCamera: Turning off camera");
                // cleanupCamera removes the video senders first, so the offers below describe
                // audio only; it also resets the same flags set right after.
                cleanupCamera();
                isCameraOn = false;
                isVideoTrackReady.set(false);
                cameraStates.put(currentUserId, false);

                // Queued after cleanupCamera's own UI update, so the preview ends visible with a
                // cleared image rather than gone.
                runOnUiThread(() -> {
                    localVideoView.setVisibility(View.VISIBLE);
                    localVideoView.clearImage();
                    localNoVideoText.setVisibility(View.VISIBLE);
                    toggleCameraButton.setText("📷");
                    toggleCameraButton.setBackgroundTintList(ColorStateList.valueOf(0x80FFFFFF));
                    toggleCameraButton.setVisibility(View.VISIBLE);
                    toggleCameraButton.bringToFront();
                    localVideoView.requestLayout();
                    localVideoView.invalidate();
                    Log.d(TAG, "UI updated: localVideoView visible (black), localNoVideoText visible, toggleCameraButton visible");
                });

                // Пересогласование участников
                MediaConstraints constraints = new MediaConstraints();
                for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                    final String userId = entry.getKey();
                    final PeerConnection pc = entry.getValue();
                    // Only STABLE connections renegotiate here; the others keep their current
                    // description.
                    if (pc != null && pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                        pc.createOffer(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sdp) {
                                pc.setLocalDescription(new SdpObserver() {
                                    @Override
                                    public void onSetSuccess() {
                                        Log.d(TAG, "Renegotiated offer set for userId=" + userId + " after camera off");
                                        sendSignal(createSignalJson("offer", sdp, userId));
                                        Log.d(TAG, "Sent renegotiated offer to userId=" + userId);
                                    }
                                    @Override
                                    public void onSetFailure(String error) {
                                        Log.e(TAG, "Failed to set renegotiated offer for userId=" + userId + ": " + error);
                                    }
                                    @Override
                                    public void onCreateSuccess(SessionDescription sdp) {}
                                    @Override
                                    public void onCreateFailure(String s) {}
                                }, sdp);
                            }
                            @Override
                            public void onCreateFailure(String s) {
                                Log.e(TAG, "Failed to create renegotiated offer for userId=" + userId + ": " + s);
                            }
                            @Override
                            public void onSetSuccess() {}
                            @Override
                            public void onSetFailure(String s) {}
                        }, constraints);
                    }
                }

                // Every remote participant is told the camera is off, whether or not its
                // connection was renegotiated.
                for (User user : participants) {
                    String userId = String.valueOf(user.getId());
                    if (!userId.equals(currentUserId)) {
                        sendSignal(createSignalJson("cameraOff", null, userId));
                        Log.d(TAG, "Sent cameraOff signal to userId=" + userId);
                    }
                }
                Log.d(TAG, "Camera turned off, notified other participants for userId=" + currentUserId);
            });
        }
    }

    /**
     * Returns the index of the participant with this id by linear search, or -1 when the id is
     * absent.
     */
    private int getParticipantPosition(String userId) {
        for (int i = 0; i < participants.size(); i++) {
            if (String.valueOf(participants.get(i).getId()).equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value of the first a=ice-ufrag line of the SDP, or null when there is none.
     */
    private String getIceUfrag(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) {
                return line.substring("a=ice-ufrag:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Releases the local camera pipeline in dependency order: capturer, capture helper, the
     * senders on each connection, the preview sink, the video track and finally its source. It
     * runs on the executor thread or, from endCall, on the main thread. Each step is null-guarded,
     * so a call with nothing allocated only resets the flags.
     */
    private void cleanupCamera() {
        Log.d(TAG, "cleanupCamera: Starting cleanup for userId=" + currentUserId);

        if (videoCapturer != null) {
            try {
                // Capture stops before the capturer is disposed.
                videoCapturer.stopCapture();
                Log.d(TAG, "Video capturer stopped");
                videoCapturer.dispose();
                Log.d(TAG, "Video capturer disposed");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping video capturer: " + e.getMessage());
            }
            videoCapturer = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.stopListening();
            surfaceTextureHelper.dispose();
            Log.d(TAG, "SurfaceTextureHelper disposed");
            surfaceTextureHelper = null;
        }

        if (localVideoTrack != null) {
            for (Map.Entry<String, PeerConnection> entry : peerConnections.entrySet()) {
                String userId = entry.getKey();
                PeerConnection pc = entry.getValue();
                if (pc != null) {
                    RtpSender rtpSender = videoTrackSenders.get(userId);
                    if (rtpSender != null) {
                        // Only senders recorded in videoTrackSenders are removed; a connection
                        // without an entry keeps whatever tracks it has.
                        pc.removeTrack(rtpSender);
                        Log.d(TAG, "Removed video track sender from PeerConnection for userId=" + userId);
                        videoTrackSenders.remove(userId);
                    } else {
                        Log.w(TAG, "No RtpSender found for userId=" + userId);
                    }
                }
            }
            if (localVideoView != null) {
                localVideoTrack.removeSink(localVideoView);
                Log.d(TAG, "Removed video track sink from localVideoView for userId=" + currentUserId);
                runOnUiThread(() -> {
                    localVideoView.clearImage();
                    localVideoView.setVisibility(View.GONE);
                    localNoVideoText.setVisibility(View.VISIBLE);
                    localVideoView.requestLayout();
                    localVideoView.invalidate();
                    Log.d(TAG, "UI updated in cleanupCamera: localVideoView gone, localNoVideoText visible");
                });
            }
            // The track is disposed before the source it draws frames from.
            localVideoTrack.dispose();
            Log.d(TAG, "Local video track disposed");
            localVideoTrack = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            Log.d(TAG, "Video source disposed");
            videoSource = null;
        }
        // Flags are reset even when nothing was allocated, so isCameraOn is false after any
        // cleanup, including the one at the start of turning the camera on.
        isCameraOn = false;
        isVideoTrackReady.set(false);
        cameraStates.put(currentUserId, false);
        Log.d(TAG, "cleanupCamera: Completed cleanup for userId=" + currentUserId);
    }



    /**
     * Posts one record of the call to the server on a new thread, since OkHttp's execute blocks
     * and network access on the main thread is not allowed. hasSavedCall turns true only after a
     * successful response.
     */
    private void saveCall(String status) {
        if (hasSavedCall) {
            Log.d(TAG, "Call already saved, skipping saveCall");
            return;
        }
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject callData = new JSONObject();
        // Without any ready participant before the start, the call counts as rejected (initiator) or missed
        String effectiveFinalStatus;
        if (readyUsers.size() == 0 && !isCallStarted) {
            effectiveFinalStatus = isInitiator ? "rejected" : "missed";
        } else {
            effectiveFinalStatus = status;
        }
        try {
            // Example: on the initiator's device, initiator 3 with participants 3, 5 and 9 gives
            // caller "3", participants ["3","5","9"], direction "outgoing" and callType "group".
            callData.put("caller", String.valueOf(initiatorId));
            JSONArray participantsArray = new JSONArray();
            for (User user : participants) {
                participantsArray.put(String.valueOf(user.getId()));
            }
            callData.put("participants", participantsArray);
            callData.put("direction", isInitiator ? "outgoing" : "incoming");
            callData.put("status", effectiveFinalStatus);
            callData.put("callType", "group");
            // Formatted with the US locale so the digits are ASCII; the 'Z' in the pattern is a
            // literal letter.
            callData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating call JSON: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to save call", Toast.LENGTH_SHORT).show());
            return;
        }
        Log.d(TAG, "Group call JSON: " + callData.toString());
        RequestBody body = RequestBody.create(callData.toString(), JSON);
        Request request = new Request.Builder()
                .url("https://calls.example/api/calls?userId=" + currentUserId)
                .post(body)
                .build();
        new Thread(() -> {
            try (okhttp3.Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Group call saved to server with status: " + effectiveFinalStatus);
                    hasSavedCall = true;
                } else {
                    // On an unsuccessful status the response body is logged, while the user sees
                    // only a short message.
                    Log.e(TAG, "Failed to save call, response code: " + response.code() + ", response body: " + (response.body() != null ? response.body().string() : "null"));
                    runOnUiThread(() -> Toast.makeText(this, "Failed to save call", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving group call: " + e.getMessage());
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
        // Releases the portrait lock taken in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
