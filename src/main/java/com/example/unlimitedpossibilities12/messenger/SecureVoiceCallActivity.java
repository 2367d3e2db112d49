/*
 * Runs one end-to-end signed voice call between two users over WebRTC, with a STOMP room topic as
 * the signaling channel. After the bound CallService hands over its connected STOMP client, a
 * worker thread loads or creates this user's Ed25519 signing key pair, publishes the public half,
 * and fetches the partner's public key. The callee then creates its PeerConnection and sends
 * "ready". The caller answers with a signed offer, and the callee verifies it before replying with
 * a signed answer. The mutable fields hold the call state shared by the UI thread, worker threads
 * and STOMP callbacks, and endCall tears all of it down exactly once.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import ua.naiksoftware.stomp.StompClient;

/**
 * One instance serves either side of a call, and the isCaller intent extra decides which branches
 * of the handshake it runs.
 */
public class SecureVoiceCallActivity extends AppCompatActivity {
    private static final String TAG = "SecureVoiceCall";

    /**
     * libsodium wrapper built in the constructor and used for key generation, detached signing and
     * detached verification.
     */
    private LazySodiumAndroid ls;
    private StompClient stompClient;
    private Disposable roomSubscription;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    private AudioManager audioManager;
    private CallService callService;
    /**
     * Set once the service binder arrives. isBindRequested keeps the result of bindService so that
     * onDestroy unbinds only when the bind was actually accepted.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false;
    /**
     * Main-looper handler for the delayed steps: the 800 ms callee start and the 2000 ms hang-up
     * after a failed offer check.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String roomId, callerName, recipientName, recipientId, currentUserId;
    /**
     * isCallEnded makes endCall idempotent, and hasSavedCall keeps the call history to a single
     * record per activity.
     */
    private boolean isCaller, isCallEnded = false, hasSavedCall = false;
    private TextView secureStatusText, callTimer;
    private Button endCallButton;
    private CallWaveformView waveformView;
    private Handler waveformHandler;
    private Runnable waveformRunnable;
    /**
     * Becomes true when the peer sent "endCall", so that the local teardown does not send the
     * signal back.
     */
    private boolean terminationInitiator = false;
    private MediaPlayer ringtonePlayer;
    private long callStartTime; // Время начала звонка
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * readySent lets the callee send "ready" only once. isReadyReceived tells the caller that the
     * callee has answered, so the ringback must not start or restart.
     */
    private boolean readySent = false;
    private boolean isReadyReceived = false;

    /**
     * Ed25519 keys: a 32-byte public key and a 64-byte secret key, as filled by cryptoSignKeypair.
     * The partner key comes from the key server and is the only key used to verify incoming SDP.
     */
    private byte[] mySignPublicKey;
    private byte[] mySignPrivateKey;
    private byte[] partnerSignPublicKey;

    public SecureVoiceCallActivity() {
        // Built in the constructor rather than in onCreate so that signing is available as soon as
        // any callback runs.
        this.ls = new LazySodiumAndroid(new SodiumAndroid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_voice_call);

        secureStatusText = findViewById(R.id.secure_status);
        // The status stays in this pending state until the partner key has been fetched.
        secureStatusText.setText("Encryption verification...");
        secureStatusText.setTextColor(0xFFFFAA00);

        endCallButton = findViewById(R.id.end_call_button);
        TextView title = findViewById(R.id.call_title);
        title.setText("Secure call with " + getIntent().getStringExtra("recipientName"));

        currentUserId = getIntent().getStringExtra("currentUserId");
        recipientId = getIntent().getStringExtra("recipientId");
        roomId = getIntent().getStringExtra("roomId");
        // A missing extra defaults to false, so the activity then acts as the callee.
        isCaller = getIntent().getBooleanExtra("isCaller", false);
        callerName = getIntent().getStringExtra("callerName");
        recipientName = getIntent().getStringExtra("recipientName");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Communication mode with the speaker on is set for the whole call and is reset to normal
        // in endCall.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);

        endCallButton.setOnClickListener(v -> endCall());

        callTimer = findViewById(R.id.call_timer);

        waveformView = findViewById(R.id.waveform_view);
        timerHandler = new Handler(Looper.getMainLooper());
        // The timer counts from activity creation, not from media connection.
        callStartTime = System.currentTimeMillis(); // Запоминаем время старта

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // For 125,000 ms elapsed, 125 s gives minutes 2 and seconds 5, which is shown as
                // "02:05".
                long elapsedMillis = System.currentTimeMillis() - callStartTime;
                int seconds = (int) (elapsedMillis / 1000) % 60;
                int minutes = (int) (elapsedMillis / 1000) / 60;

                if (callTimer != null) {
                    callTimer.setText(String.format("%02d:%02d", minutes, seconds));
                }
                // Reposts itself every second until endCall removes the callback.
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.post(timerRunnable);

        waveformHandler = new Handler(Looper.getMainLooper());
        waveformRunnable = new Runnable() {
            @Override
            public void run() {
                if (waveformView != null) {
                    // The waveform is refreshed on a one-second cycle, independent of real audio
                    // levels in this class.
                    waveformView.updateAmplitude();
                }
                // Continue animating
                waveformHandler.postDelayed(this, 1000);
            }
        };
        waveformHandler.post(waveformRunnable);

        // The player is prepared early so that it can already be playing on the caller's side when
        // the partner key arrives.
        setupRingtone();

        Intent serviceIntent = new Intent(this, CallService.class);
        // BIND_AUTO_CREATE starts the service if needed, and the rest of the setup continues in
        // onServiceConnected.
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // The factory and the local audio track must exist before createPeerConnection, which runs
        // only later when signaling starts.
        initializeWebRTC();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Works only with a service in this process, because the binder is cast to the local
            // binder class.
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            stompClient = callService.getStompClient();

            // Signaling needs an open STOMP session. Without one the call cannot proceed, so the
            // activity closes with a toast.
            if (stompClient != null && stompClient.isConnected()) {
                // Subscribing happens before the key exchange so that no room message sent after
                // the keys are ready is missed.
                subscribeToRoom();
                loadOrGenerateSignKeys();
            } else {
                finishWithError("No connection");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    /**
     * Runs on a worker thread because SharedPreferences reads and libsodium key generation stay
     * off the UI thread. It ends by handing off to fetchPartnerPublicKey on the UI thread.
     */
    private void loadOrGenerateSignKeys() {
        new Thread(() -> {
            try {
                // Keys are stored per user id, so different accounts on one device get separate
                // key pairs.
                String keyName = "secure_sign_" + currentUserId;
                SharedPreferences prefs = getSharedPreferences("secure_call", MODE_PRIVATE);
                String stored = prefs.getString(keyName, null);

                // First use for this user: a fresh key pair is generated, stored and published.
                if (stored == null) {
                    Log.d(TAG, "Генерируем ключи подписи Ed25519");
                    mySignPublicKey = new byte[32];
                    mySignPrivateKey = new byte[64];
                    ls.cryptoSignKeypair(mySignPublicKey, mySignPrivateKey);

                    // URL-safe Base64 without line wraps, with "=" padding removed. A 32-byte
                    // public key becomes 43 characters and the 64-byte secret key becomes 86.
                    String pkB64 = Base64.encodeToString(mySignPublicKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                    String skB64 = Base64.encodeToString(mySignPrivateKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");

                    // Stored as "public|secret". The URL-safe alphabet never produces "|", so the
                    // separator cannot be mistaken for key data.
                    prefs.edit().putString(keyName, pkB64 + "|" + skB64).apply();
                    syncPublicKeyToServer(pkB64);
                } else {
                    // The limit of 2 gives at most two parts, split at the first "|".
                    String[] parts = stored.split("\\|", 2);
                    mySignPublicKey = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP);
                    mySignPrivateKey = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
                    String pkB64 = parts[0].replace("=", "");
                    // The stored public key is republished on every call, so the server copy is
                    // refreshed each time.
                    syncPublicKeyToServer(pkB64);
                }

                // Inside the lambda, "this" is the activity. The partner lookup starts only after
                // this user's keys are in memory, because the signing steps later need them.
                runOnUiThread(this::fetchPartnerPublicKey);

            } catch (Exception e) {
                // Any failure while reading, decoding or generating keys closes the activity with
                // a toast.
                runOnUiThread(() -> finishWithError("Key error"));
            }
        }).start();
    }

    /**
     * Fire-and-forget upload on its own thread. Errors are swallowed, so the call continues
     * whether or not the server accepted the key.
     */
    private void syncPublicKeyToServer(String publicKeyB64) {
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                JSONObject body = new JSONObject();
                body.put("userId", String.valueOf(currentUserId));
                body.put("publicKey", String.valueOf(publicKeyB64));
                String json = body.toString();

                Request request = new Request.Builder()
                        .url("https://api.calls.example/api/public_keys")
                        .post(RequestBody.create(json, MediaType.parse("application/json")))
                        .build();

                // The response is closed at once so that the connection goes back to OkHttp's
                // pool.
                client.newCall(request).execute().close();
            } catch (Exception e) {
                // Ignore
            }
        }).start();
    }

    /**
     * Fetches the partner's public key on a worker thread. On success it marks the call ready on
     * the UI thread, and on the callee side it also starts the handshake.
     */
    private void fetchPartnerPublicKey() {
        new Thread(() -> {
            try {
                // The caller looks up the recipient. The callee looks up the "callerId" extra, and
                // falls back to recipientId when that extra is absent.
                String targetId = isCaller ? recipientId : getIntent().getStringExtra("callerId");
                if (targetId == null) targetId = recipientId;

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.calls.example/api/public_keys/" + targetId)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        // Decoded with the same Base64 flags used for upload. This key is stored
                        // in the field that handleSignal later checks against.
                        partnerSignPublicKey = Base64.decode(json.getString("publicKey"), Base64.URL_SAFE | Base64.NO_WRAP);
                        Log.d(TAG, "Partner public key length: " + partnerSignPublicKey.length);
                        runOnUiThread(() -> {
                            secureStatusText.setText("Ready to call");
                            // The ringback starts here only if the async prepare has finished and
                            // the callee has not yet sent "ready".
                            if (isCaller && ringtonePlayer != null && !isReadyReceived) {
                                ringtonePlayer.start();
                            }
                            // The callee waits 800 ms before creating its PeerConnection and
                            // sending "ready".
                            handler.postDelayed(() -> {
                                if (!isCaller) handleIncomingSecureCall();
                            }, 800);
                        });
                    } else {
                        // A non-2xx reply or an empty body ends the call, because no offer or
                        // answer could be verified without the partner key.
                        finishWithError("Partner key not found");
                    }
                }
            } catch (Exception e) {
                finishWithError("Network error");
            }
        }).start();
    }

    private void subscribeToRoom() {
        // Every message on the room topic is parsed as {"from", "signal"}. Parse errors are only
        // logged, so one bad message does not end the subscription.
        roomSubscription = stompClient.topic("/topic/room/" + roomId)
                .subscribe(message -> {
                    try {
                        JSONObject json = new JSONObject(message.getPayload());
                        // Messages this user sent come back on the same topic, and they are
                        // dropped here.
                        if (json.getString("from").equals(currentUserId)) return;
                        handleSignal(json.getJSONObject("signal"));
                    } catch (Exception e) {
                        Log.e(TAG, "Signal error", e);
                    }
                }, err -> Log.e(TAG, "STOMP error", err));
    }

    private void initializeWebRTC() {
        // Global WebRTC initialization, followed by a factory with default settings. The single
        // local audio track is built from a default audio source.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("audio0", audioSource);
        localAudioTrack.setEnabled(true);
    }

    private void createPeerConnection() {
        // Any earlier connection is closed first, so each call to this method leaves exactly one
        // live PeerConnection.
        if (peerConnection != null) peerConnection.close();

        // A public STUN server plus a TURN relay over TCP. The TURN credentials are picked by
        // role.
        List<PeerConnection.IceServer> iceServers = Arrays.asList(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("turn:203.0.113.10:3478?transport=tcp")
                        .setUsername(isCaller ? "username1" : "username2")
                        .setPassword(isCaller ? "key1" : "key2")
                        .createIceServer()
        );

        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        peerConnection = factory.createPeerConnection(config, new PeerConnection.Observer() {
            @Override public void onIceCandidate(IceCandidate candidate) {
                // Each locally gathered candidate is sent to the peer as soon as it appears, as a
                // "candidate" signal.
                if (candidate != null) sendSignal(createSignal("candidate", candidate));
            }

            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // The ICE state drives the status text: CONNECTED shows the active state and
                // FAILED shows the interruption message. Both are posted to the UI thread because
                // this observer runs on a WebRTC thread.
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    runOnUiThread(() -> {
                        secureStatusText.setText("End-to-end encryption is active");
                        secureStatusText.setTextColor(0xFF00FF00);
                    });
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    runOnUiThread(() -> secureStatusText.setText("The connection was interrupted"));
                }
            }

            @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
            @Override public void onIceConnectionReceivingChange(boolean r) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState g) {}
            @Override public void onIceCandidatesRemoved(IceCandidate[] i) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel dc) {}
            @Override public void onRenegotiationNeeded() {}
            @Override public void onAddTrack(RtpReceiver r, MediaStream[] streams) {}

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                // пустое тело (логика в onIceConnectionChange)
            }

        });

        if (localAudioTrack != null) {
            // The local microphone track is added under stream id "stream" before any offer or
            // answer is created, so it is part of the negotiated SDP.
            peerConnection.addTrack(localAudioTrack, Arrays.asList("stream"));
        }
    }

    // === Создаёт PeerConnection и отправляет ready ===
    private void sendReadySignal() {
        // Performs the same two steps as handleIncomingSecureCall, but without the readySent
        // guard.
        createPeerConnection();
        sendSignal(createSignal("ready", null));
    }

    // === ПОЛУЧАТЕЛЬ: создаёт PeerConnection и отправляет ready (один раз) ===
    private void handleIncomingSecureCall() {
        // The guard keeps "ready" to a single send, so the caller receives at most one request to
        // start an offer from this side.
        if (readySent) return;
        readySent = true;
        // The PeerConnection must exist before "ready" goes out, because the caller's offer and
        // its candidates can arrive right after it.
        createPeerConnection(); // ← СОЗДАЁМ PeerConnection!
        sendSignal(createSignal("ready", null));
    }

    // === ЗВОНЯЩИЙ: получил ready → создаёт offer ===
    private void startSecureCall() {
        // The caller builds its connection only now, after "ready", which is also why candidates
        // are sent only after this point.
        createPeerConnection();

        // The offer is created, set as the local description, then signed and sent. Signing
        // happens only after setLocalDescription succeeds, so the SDP that is sent is the one in
        // use. Failures at any step are ignored silently.
        peerConnection.createOffer(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                peerConnection.setLocalDescription(new SdpObserver() {
                    @Override public void onSetSuccess() {
                        byte[] sig = new byte[64];
                        // Produces a 64-byte detached Ed25519 signature over the offer SDP bytes.
                        // The peer verifies it with the public key it fetched from the server.
                        ls.cryptoSignDetached(sig, offer.description.getBytes(), offer.description.length(), mySignPrivateKey);
                        String sigB64 = Base64.encodeToString(sig, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                        String pkB64 = Base64.encodeToString(mySignPublicKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                        // The signal carries the SDP, the signature, and this side's public key,
                        // all Base64 with padding removed.
                        sendSignal(createSignal("offer", offer.description, sigB64, pkB64));
                    }
                    @Override public void onSetFailure(String e) {}
                    @Override public void onCreateSuccess(SessionDescription d) {}
                    @Override public void onCreateFailure(String s) {}
                }, offer);
            }
            @Override public void onCreateFailure(String err) {}
            @Override public void onSetSuccess() {}
            @Override public void onSetFailure(String s) {}
        }, new MediaConstraints());
    }

    private void handleSignal(JSONObject s) throws JSONException {
        // Dispatches on the signal type and the local role. A caller acts only on ready/answer, a
        // callee only on offer, and either side accepts candidates and endCall.
        String type = s.getString("type");

        if ("ready".equals(type) && isCaller) {
            // Setting this flag stops the ringback from being started later by the key fetch or
            // the prepare listener.
            isReadyReceived = true;
            // The player is paused, not released, so endCall can still stop and release it.
            if (ringtonePlayer != null) ringtonePlayer.pause();
            startSecureCall();
            return;
        }

        if ("offer".equals(type) && !isCaller) {
            String sdp = s.getString("sdp");
            String signature = s.getString("signature");

            // Verification uses the partner key fetched from the server, and the publicKey field
            // in the message is not read. If the key fetch has not finished, pk is null and the
            // offer is rejected.
            byte[] pk = partnerSignPublicKey;
            byte[] sig = Base64.decode(signature, Base64.URL_SAFE | Base64.NO_WRAP);

            // The checks short-circuit: a missing key or a signature that is not 64 bytes fails
            // before libsodium is called.
            boolean valid = pk != null && sig.length == 64
                    && ls.cryptoSignVerifyDetached(sig, sdp.getBytes(), sdp.length(), pk);

            if (!valid) {
                runOnUiThread(() -> {
                    secureStatusText.setText("ATTACK! UNSAFE");
                    secureStatusText.setTextColor(0xFFFF0000);
                    // The callee shows the failure and hangs up after two seconds, which sends
                    // endCall to the peer.
                    handler.postDelayed(this::endCall, 2000);
                });
                return;
            }

            // Chain for a valid offer: set it as the remote description, create an answer, set
            // that locally, then sign and send it. Each step starts only from the previous step's
            // success callback.
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override public void onSetSuccess() {
                    peerConnection.createAnswer(new SdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription answer) {
                            peerConnection.setLocalDescription(new SdpObserver() {
                                @Override public void onSetSuccess() {
                                    byte[] sigOut = new byte[64];
                                    // The answer is signed the same way as the offer, so the
                                    // caller verifies it with this user's published key.
                                    ls.cryptoSignDetached(sigOut, answer.description.getBytes(), answer.description.length(), mySignPrivateKey);
                                    String sigB64 = Base64.encodeToString(sigOut, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                                    String pkB64 = Base64.encodeToString(mySignPublicKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                                    sendSignal(createSignal("answer", answer.description, sigB64, pkB64));
                                    runOnUiThread(() -> {
                                        // The callee marks the call as encrypted once its answer
                                        // is sent, without waiting for ICE.
                                        secureStatusText.setText("End-to-end encryption is active");
                                        secureStatusText.setTextColor(0xFF00FF00);
                                    });
                                }
                                @Override public void onSetFailure(String e) {}
                                @Override public void onCreateSuccess(SessionDescription d) {}
                                @Override public void onCreateFailure(String s) {}
                            }, answer);
                        }
                        @Override public void onCreateFailure(String s) {}
                        @Override public void onSetSuccess() {}
                        @Override public void onSetFailure(String s) {}
                    }, new MediaConstraints());
                }

                @Override public void onSetFailure(String error) {}
                @Override public void onCreateSuccess(SessionDescription d) {}
                @Override public void onCreateFailure(String s) {}
            }, new SessionDescription(SessionDescription.Type.OFFER, sdp));

        }
        else if ("answer".equals(type) && isCaller) {
            // On the caller side, the answer goes through the same signature check as the offer on
            // the callee side.
            String sdp = s.getString("sdp");
            String signature = s.getString("signature");

            byte[] pk = partnerSignPublicKey;
            byte[] sig = Base64.decode(signature, Base64.URL_SAFE | Base64.NO_WRAP);

            boolean valid = pk != null && sig.length == 64
                    && ls.cryptoSignVerifyDetached(sig, sdp.getBytes(), sdp.length(), pk);

            // Unlike the callee, the caller only shows the failure and keeps the call open.
            if (!valid) {
                runOnUiThread(() -> {
                    secureStatusText.setText("ATTACK! Signature is invalid");
                    secureStatusText.setTextColor(0xFFFF0000);
                });
                return;
            }

            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            peerConnection.setRemoteDescription(new SdpObserver() {
                @Override public void onSetSuccess() {
                    // ПРИНУДИТЕЛЬНО ЗАПУСКАЕМ DTLS
                    peerConnection.getStats(statsReport -> {
                        // The stats callback only logs, and the report itself is not read.
                        Log.d(TAG, "DTLS handshake принудительно запущен через getStats()");
                    });

                    runOnUiThread(() -> {
                        // The status turns active as soon as the answer is applied. The ICE
                        // observer sets the same text again when it connects.
                        secureStatusText.setText("End-to-end encryption is active");
                        secureStatusText.setTextColor(0xFF00FF00);
                    });
                }

                @Override
                public void onSetFailure(String error) {
                    Log.e(TAG, "setRemoteDescription(answer) failed: " + error);
                    // A rejected answer leaves the call open and shows an error state.
                    runOnUiThread(() -> secureStatusText.setText("Connection error"));
                }
                @Override public void onCreateSuccess(SessionDescription d) {}
                @Override public void onCreateFailure(String s) {}
            }, answer);

        }
        else if ("candidate".equals(type) && peerConnection != null) {
            // The field names match those written by createSignal for candidates. Candidates that
            // arrive before a PeerConnection exists fail the condition above and are dropped.
            JSONObject ic = s.getJSONObject("iceCandidate");
            IceCandidate candidate = new IceCandidate(
                    ic.getString("sdpMid"),
                    ic.getInt("sdpMLineIndex"),
                    ic.getString("candidate")
            );
            peerConnection.addIceCandidate(candidate);
        }

        // A separate if, not part of the chain, so "endCall" is handled in either role. The flag
        // is set before teardown so that nothing is sent back.
        if ("endCall".equals(type)) {
            terminationInitiator = true;
            runOnUiThread(this::endCall);
        }
    }

    /**
     * Builds the room envelope {"from": userId, "signal": {...}}. An SDP object adds "sdp", an
     * IceCandidate adds an "iceCandidate" object, and null data sends only the type. A JSON error
     * is logged and the partial object is still returned.
     */
    private JSONObject createSignal(String type, Object data) {
        JSONObject json = new JSONObject();
        JSONObject signal = new JSONObject();
        try {
            signal.put("type", type);
            if (data instanceof SessionDescription) {
                signal.put("sdp", ((SessionDescription) data).description);
            } else if (data instanceof IceCandidate) {
                IceCandidate c = (IceCandidate) data;
                JSONObject ic = new JSONObject();
                ic.put("candidate", c.sdp);
                ic.put("sdpMid", c.sdpMid);
                ic.put("sdpMLineIndex", c.sdpMLineIndex);
                signal.put("iceCandidate", ic);
            }
            json.put("from", currentUserId);
            json.put("signal", signal);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        return json;
    }

    /**
     * Used for the signed offer and answer. Each optional field is added only when it is non-null.
     */
    private JSONObject createSignal(String type, String sdp, String signature, String publicKey) {
        JSONObject json = new JSONObject();
        JSONObject signal = new JSONObject();
        try {
            signal.put("type", type);
            if (sdp != null) signal.put("sdp", sdp);
            if (signature != null) signal.put("signature", signature);
            if (publicKey != null) signal.put("publicKey", publicKey);
            json.put("from", currentUserId);
            json.put("signal", signal);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
        return json;
    }

    private void sendSignal(JSONObject json) {
        // With no open STOMP session the signal is dropped without notice. Send errors from the
        // Completable are only logged.
        if (stompClient != null && stompClient.isConnected()) {
            stompClient.send("/app/signal/" + roomId, json.toString())
                    .subscribe(() -> {}, err -> Log.e(TAG, "Send failed", err));
        }
    }

    private void endCall() {
        // The guard makes repeated calls from the button, the peer's endCall, the failed-check
        // timeout and onDestroy harmless.
        if (isCallEnded) return;
        isCallEnded = true;

        // The signal is sent only when this side started the hang-up, because a peer-initiated end
        // has already set terminationInitiator.
        if (!terminationInitiator && stompClient != null && stompClient.isConnected()) {
            sendSignal(createSignal("endCall", null));
        }

        if (ringtonePlayer != null) {
            // stop is called only while playing. release then frees the player, and the null
            // prevents reuse.
            if (ringtonePlayer.isPlaying()) ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        // Removing both runnables stops their one-second loops from reposting.
        timerHandler.removeCallbacks(timerRunnable);
        waveformHandler.removeCallbacks(waveformRunnable);
        // Restores the audio routing that was changed in onCreate.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Media objects are closed before the factory that created them is disposed.
        if (peerConnection != null) { peerConnection.close(); peerConnection = null; }
        if (localAudioTrack != null) localAudioTrack.dispose();
        if (factory != null) factory.dispose();

        // The call history is recorded once, always with status "completed".
        if (!hasSavedCall) {
            saveCallToServer("completed");
            hasSavedCall = true;
        }

        // Finishing leads to onDestroy, where the endCall guard turns the second call into a
        // no-op.
        finish();
    }

    /**
     * Posts one call-history record on a worker thread. Failures are swallowed.
     */
    private void saveCallToServer(String status) {
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject();
                // caller and receiver are swapped by role, so both participants report the same
                // direction of the call. direction reflects the local view.
                json.put("caller", isCaller ? currentUserId : recipientId);
                json.put("receiver", isCaller ? recipientId : currentUserId);
                json.put("direction", isCaller ? "outgoing" : "incoming");
                json.put("status", status);
                json.put("callType", "voice_secure");
                // The current time is formatted with millisecond precision and a literal "Z"
                // suffix.
                json.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                json.put("roomId", roomId);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.calls.example/api/calls?userId=" + currentUserId)
                        .post(RequestBody.create(json.toString(), MediaType.parse("application/json")))
                        .build();

                client.newCall(request).execute().close();
            } catch (Exception e) {}
        }).start();
    }

    private void setupRingtone() {
        ringtonePlayer = new MediaPlayer();
        try {
            // The ringback is streamed from a remote file and loops until it is paused or stopped.
            ringtonePlayer.setDataSource("https://media.calls.example/incoming_dial_tone.mp3");
            ringtonePlayer.setLooping(true);
            // prepareAsync does not block the UI thread. Playback can begin only in the prepared
            // listener or later, once the key fetch finishes.
            ringtonePlayer.prepareAsync();
            // When preparation finishes, the tone plays only for the caller and only if "ready"
            // has not arrived yet.
            ringtonePlayer.setOnPreparedListener(mp -> { if (isCaller && !isReadyReceived) ringtonePlayer.start(); });
        } catch (IOException e) {
            Log.e(TAG, "Ringtone error", e);
        }
    }

    /**
     * Can be called from any thread, because both the toast and finish are moved to the UI thread.
     */
    private void finishWithError(String msg) {
        runOnUiThread(() -> {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that bypass endCall, such as finishWithError or back navigation, so media
        // and audio settings are still released.
        if (!isCallEnded) endCall();
        // The unbind uses the same connection object as the bind. The room subscription is then
        // disposed so that no signals reach the destroyed activity.
        if (isBindRequested) unbindService(connection);
        if (roomSubscription != null) roomSubscription.dispose();
    }

}
