/*
 * Runs as a long-lived foreground service that keeps one STOMP-over-WebSocket connection open for
 * the logged-in user and turns server pushes into broadcasts, notifications and sounds inside the
 * app. Incoming frames on per-user call, group-call and notification topics, a shared user-status
 * topic and per-chat message and typing topics are parsed on the main thread. They are then sent
 * on as LocalBroadcastManager intents, shown as dialogs or notifications, or used to start
 * activities. Outgoing traffic (heartbeats, online or offline status, call signals, status
 * requests) goes through the same client. Every send or stream failure funnels into
 * cleanupAndReconnect, which tears down all subscriptions and reconnects with capped exponential
 * backoff. Commands arrive through onStartCommand intents, and bound in-process callers can call
 * the public methods through LocalBinder.
 */
package com.example.unlimitedpossibilities12.messenger.notife;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.App;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;
import com.example.unlimitedpossibilities12.messenger.PersonalChatsActivity;
import com.example.unlimitedpossibilities12.messenger.PrivateChatActivity;
import com.example.unlimitedpossibilities12.messenger.SecretPrivateChatActivity;
import com.example.unlimitedpossibilities12.messenger.UserProfileActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;

/**
 * Nearly all state here is touched only on the main thread, because every Rx chain observes on
 * AndroidSchedulers.mainThread() and the Handlers use the main looper; the one exception is the
 * background thread in saveRejectedCall, which only reads its own locals.
 */
public class CallService extends Service {
    private static final String TAG = "CallService";
    private static final String CHANNEL_ID = "CallServiceChannel";
    private static final int NOTIFICATION_ID = 1;
    private StompClient stompClient;
    /**
     * -1 means no user; the heartbeat loop skips sending while it holds this value, and the
     * per-user topic names are built from it when the connection opens.
     */
    private int currentUserId = -1; // default value, updated when a user logs in
    /**
     * Plays the looping ringtone for incoming calls; it is created on demand and released (set
     * back to null) whenever the ringing stops.
     */
    private MediaPlayer callMediaPlayer;
    /**
     * Plays the one-shot message sound; its completion listener releases it and sets it back to
     * null, so each sound normally gets a fresh player.
     */
    private MediaPlayer notificationMediaPlayer;
    private ApiService apiService;
    /**
     * Handed out by onBind so callers in the same process can reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Only one typing subscription exists at a time, unlike message subscriptions; it is kept
     * outside messageSubscriptions and disposed on its own.
     */
    private Disposable typingSubscription;
    /**
     * Chat ids that already have a message subscription; subscribeToChatMessages checks it so the
     * same chat is not subscribed twice.
     */
    private final Set<Long> subscribedChatIds = new HashSet<>();
    /**
     * All topic subscriptions except typing, plus the client's lifecycle subscription;
     * cleanupAndReconnect and onDestroy dispose every entry and then clear the list.
     */
    private final List<Disposable> messageSubscriptions = new ArrayList<>();
    /**
     * Chat ids whose message subscriptions are made again when the next connection opens.
     */
    private final Set<Long> resubscribeChatIds = new HashSet<>();
    /**
     * True from the moment a reconnect is scheduled until its delayed setupWebSocket call has run;
     * while set, further reconnect requests are ignored.
     */
    private boolean isReconnecting = false;
    private boolean isCallSoundPlaying = false;
    /**
     * Set only after an acceptCall signal has been sent successfully, and cleared only when an
     * endCall message arrives, so at most one acceptCall goes out per call.
     */
    private boolean hasSentAcceptCall = false;
    /**
     * Exponent for the reconnect delay; it grows by one after each scheduled attempt until the
     * delay reaches its cap, and returns to 0 when a connection opens.
     */
    private int reconnectAttempt = 0;
    private static final int MAX_RECONNECT_DELAY_MS = 30000;
    private static final String ACTION_NEW_MESSAGE = "com.example.unlimitedpossibilities12.NEW_MESSAGE";
    private static final String ACTION_NEW_NOTIFICATION = "com.example.unlimitedpossibilities12.NEW_NOTIFICATION";
    /**
     * The Handler and the Runnable are created together in startHeartbeat and cleared together in
     * stopHeartbeat; a null handler means no heartbeat loop is running.
     */
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "CallService onCreate");
        apiService = ApiClient.getApiService();
        // Initialize currentUserId from SharedPreferences, if available
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The stored id is read once at creation; the connection, the heartbeat and the online
        // status start only when a user is already saved, otherwise they wait for UPDATE_USER or
        // LOGIN_USER.
        int userIdFromPrefs = prefs.getInt("userId", -1);
        if (userIdFromPrefs != -1) {
            currentUserId = userIdFromPrefs;
            setupWebSocket();
            startHeartbeat();
            sendOnlineStatus();
        }

        // On API 34 and later, starting a foreground service of type phoneCall needs
        // MANAGE_OWN_CALLS; without that permission startForeground would throw, so the service
        // stops itself instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (checkSelfPermission(android.Manifest.permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED) {
                startForeground(NOTIFICATION_ID, createNotification("Call Service Running"), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                Log.d(TAG, "Foreground Service started with phoneCall type");
            } else {
                Log.e(TAG, "MANAGE_OWN_CALLS permission not granted, stopping service");
                // The WebSocket and heartbeat may already have been started above; stopSelf leads
                // to onDestroy, which tears them down.
                stopSelf();
            }
        } else {
            // Before API 34 no foreground service type is passed, so no permission check is done.
            startForeground(NOTIFICATION_ID, createNotification("Call Service Running"));
        }
    }

    // START HEARTBEAT
    private void startHeartbeat() {
        // Guards against a second heartbeat loop: while a handler exists, repeated LOGIN_USER
        // commands or calls from onCreate add nothing.
        if (heartbeatHandler == null) {
            // Using the main looper keeps heartbeat work on the same thread as the Rx callbacks
            // that read and change the connection fields.
            heartbeatHandler = new Handler(Looper.getMainLooper());
            heartbeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // With no user the beat is skipped, but the runnable still reposts itself, so
                    // the loop keeps running until stopHeartbeat removes it.
                    if (currentUserId != -1) {
                        sendHeartbeat();
                    }
                    heartbeatHandler.postDelayed(this, 10000); // repeat every 10 seconds
                }
            };
            // The first beat runs at once; after that each run schedules the next one 10000 ms
            // later.
            heartbeatHandler.post(heartbeatRunnable);
        }
    }

    // STOP HEARTBEAT
    private void stopHeartbeat() {
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            // Clearing both fields lets a later startHeartbeat build a new loop, because its guard
            // only checks for a null handler.
            heartbeatHandler = null;
            heartbeatRunnable = null;
        }
    }

    /**
     * Sends {"userId": currentUserId} to /app/heartbeat; a missing connection, a JSON error or a
     * failed send all end in cleanupAndReconnect, which ignores the call while a reconnect is
     * already pending.
     */
    private void sendHeartbeat() {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("userId", currentUserId);
                // send returns a Completable that does nothing until subscribed; the subscribe
                // call below is what actually sends the frame, on an io thread.
                stompClient.send("/app/heartbeat", payloadJson.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> Log.d(TAG, "Heartbeat sent for userId: " + currentUserId),
                                throwable -> {
                                    Log.e(TAG, "Error sending heartbeat: " + throwable.getMessage());
                                    cleanupAndReconnect();
                                }
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error creating heartbeat JSON: " + e.getMessage());
                cleanupAndReconnect();
            }
        } else {
            Log.w(TAG, "STOMP client not connected, cannot send heartbeat for userId: " + currentUserId);
            // Because the heartbeat repeats every 10 s, this branch also works as a watchdog: with
            // no client a reconnect starts within one heartbeat period, while a connect still in
            // progress is left to its lifecycle events.
            if (stompClient == null) cleanupAndReconnect();
        }
    }

    /**
     * Same payload shape and failure handling as sendHeartbeat, sent to /app/setOnline; it is
     * public so bound callers can use it as well as the foreground and login commands.
     */
    public void sendOnlineStatus() {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("userId", currentUserId);
                stompClient.send("/app/setOnline", payloadJson.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> Log.d(TAG, "Online status sent for userId: " + currentUserId),
                                throwable -> {
                                    Log.e(TAG, "Error sending online status: " + throwable.getMessage());
                                    cleanupAndReconnect();
                                }
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error creating online status JSON: " + e.getMessage());
                cleanupAndReconnect();
            }
        } else {
            Log.w(TAG, "STOMP client not connected, cannot send online status for userId: " + currentUserId);
            if (stompClient == null) cleanupAndReconnect();
        }
    }

    /**
     * Mirrors sendOnlineStatus with /app/setOffline; it is used by the background and logout
     * commands.
     */
    public void sendOfflineStatus() {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("userId", currentUserId);
                stompClient.send("/app/setOffline", payloadJson.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> Log.d(TAG, "Offline status sent for userId: " + currentUserId),
                                throwable -> {
                                    Log.e(TAG, "Error sending offline status: " + throwable.getMessage());
                                    cleanupAndReconnect();
                                }
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error creating offline status JSON: " + e.getMessage());
                cleanupAndReconnect();
            }
        } else {
            Log.w(TAG, "STOMP client not connected, cannot send offline status for userId: " + currentUserId);
            cleanupAndReconnect();
        }
    }

    // Subscription to the online status of all users (/topic/users/status)
    private void subscribeToUserStatus() {
        // One shared topic carries status changes for every user; each frame is turned into a
        // USER_STATUS local broadcast with extras userId (long) and online (boolean).
        String topic = "/topic/users/status";
        Log.d(TAG, "Subscribing to user status topic: " + topic);

        // The Disposable goes into messageSubscriptions so that a reconnect or onDestroy removes
        // it with the rest.
        Disposable subscription = stompClient.topic(topic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    try {
                        JSONObject json = new JSONObject(payload);
                        long uid = json.getLong("userId");
                        boolean onl = json.getBoolean("online");

                        Intent broadcast = new Intent("com.example.unlimitedpossibilities12.USER_STATUS");
                        broadcast.putExtra("userId", uid);
                        broadcast.putExtra("online", onl);
                        LocalBroadcastManager.getInstance(CallService.this)
                                .sendBroadcast(broadcast);

                        Log.d(TAG, "Broadcast sent for userId: " + uid + ", online: " + onl);
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing user status: " + e.getMessage());
                    }
                }, throwable -> {
                    Log.e(TAG, "User status subscription error: " + throwable.getMessage());
                    cleanupAndReconnect();
                });

        messageSubscriptions.add(subscription);
    }


    /**
     * Commands come in two ways: the string extra "action" selects UPDATE_USER, LOGIN_USER,
     * LOGOUT_USER, REJECT_CALL, ACCEPT_CALL and SUBSCRIBE_CHAT, while the Intent action selects
     * STOP_CALL_SOUND and the app foreground or background events; the first matching branch wins,
     * and the extra-based ones are checked first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a START_STICKY service is delivered with a null intent; there is nothing to
        // do then, and the service stays sticky.
        if (intent == null) {
            Log.w(TAG, "Received null intent in onStartCommand");
            return START_STICKY;
        }

        String action = intent.getAction();
        String extraAction = intent.getStringExtra("action");
        Log.d(TAG, "onStartCommand with action: " + action + ", extraAction: " + extraAction);

        if ("UPDATE_USER".equals(extraAction)) {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // The new id is read from SharedPreferences, not from the intent, so the caller must
            // save it before sending UPDATE_USER; -1 or the current id is ignored.
            int newUserId = prefs.getInt("userId", -1);
            if (newUserId != -1 && newUserId != currentUserId) {
                Log.d(TAG, "Updating userId from " + currentUserId + " to " + newUserId);
                currentUserId = newUserId;
                // The reconnect resubscribes the per-user topics, whose names include the id, so
                // they now follow the new user.
                cleanupAndReconnect(); // reconnect with the new userId
            } else {
                Log.w(TAG, "Invalid or unchanged userId for UPDATE_USER: " + newUserId);
            }
        } else if ("LOGIN_USER".equals(extraAction)) {
            // LOGIN: startHeartbeat + send online
            Log.d(TAG, "Processing LOGIN_USER for userId: " + currentUserId);
            // Uses whatever currentUserId already holds; the heartbeat loop starts only if none is
            // running.
            startHeartbeat();
            sendOnlineStatus();
        } else if ("LOGOUT_USER".equals(extraAction)) {
            // LOGOUT: stopHeartbeat + offline
            Log.d(TAG, "Processing LOGOUT_USER for userId: " + currentUserId);
            // The offline status still names the user; clearing the id afterwards makes any
            // heartbeat that is still queued skip sending.
            sendOfflineStatus();
            currentUserId = -1;
            stopHeartbeat();
            // Stopping the service runs onDestroy, which disconnects the socket and releases both
            // media players.
            stopSelf();
        } else if ("REJECT_CALL".equals(extraAction)) {
            String roomId = intent.getStringExtra("roomId");
            // Either request may be missing; saveRejectedCall checks the group request first and
            // writes no record if both are null.
            CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
            GroupCallRequest groupCallRequest = (GroupCallRequest) intent.getSerializableExtra("groupCallRequest");
            if (roomId != null) {
                // The ringtone is stopped before signalling, so the sound ends even if the send
                // fails and triggers a reconnect.
                stopCallSound();
                sendSignal("rejectCall", roomId);
                saveRejectedCall(callRequest, groupCallRequest);
                Log.d(TAG, "Received REJECT_CALL command for roomId: " + roomId);
            } else {
                Log.e(TAG, "roomId is null for REJECT_CALL");
            }
        } else if ("ACCEPT_CALL".equals(extraAction)) {
            String roomId = intent.getStringExtra("roomId");
            if (roomId != null) {
                stopCallSound();
                // A second ACCEPT_CALL for the same call is dropped inside sendSignal through
                // hasSentAcceptCall.
                sendSignal("acceptCall", roomId);
                Log.d(TAG, "Received ACCEPT_CALL command for roomId: " + roomId);
            } else {
                Log.e(TAG, "roomId is null for ACCEPT_CALL");
            }
        } else if ("STOP_CALL_SOUND".equals(action)) {
            stopCallSound();
            Log.d(TAG, "Received STOP_CALL_SOUND command");
        } else if ("SUBSCRIBE_CHAT".equals(extraAction)) {
            long chatId = intent.getLongExtra("chatId", -1);
            if (chatId != -1) {
                // Drop the current typing subscription before switching chats
                if (typingSubscription != null && !typingSubscription.isDisposed()) {
                    typingSubscription.dispose();
                    typingSubscription = null;
                    Log.d(TAG, "\u041e\u0442\u043f\u0438\u0441\u043a\u0430 \u043e\u0442 \u0441\u0442\u0430\u0440\u043e\u0439 typing-\u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u043f\u0435\u0440\u0435\u0434 \u0441\u043c\u0435\u043d\u043e\u0439 \u0447\u0430\u0442\u0430");
                }
                // Message subscriptions for earlier chats are kept; only the typing subscription
                // follows the current chat. Without a client, the message subscription waits for
                // the next connection and the typing one is skipped.
                subscribeToChatMessages(chatId);
                subscribeToTyping(chatId);
                Log.d(TAG, "Received SUBSCRIBE_CHAT command for chatId: " + chatId);
            } else {
                Log.e(TAG, "chatId is invalid for SUBSCRIBE_CHAT");
            }
        } else if ("com.example.unlimitedpossibilities12.APP_FOREGROUND".equals(action)) {
            sendOnlineStatus();
            Log.d(TAG, "App moved to foreground, online status sent");
        } else if ("com.example.unlimitedpossibilities12.APP_BACKGROUND".equals(action)) {
            sendOfflineStatus();
            Log.d(TAG, "App moved to background, offline status sent");
        } else {
            Log.w(TAG, "Unhandled intent action: " + action + ", extraAction: " + extraAction);
        }

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // lands in the null-intent branch above.
        return START_STICKY;
    }

    /**
     * Tears down every subscription and the client, then schedules setupWebSocket after a backoff
     * delay; many failure paths call this, so the isReconnecting guard keeps it to one pending
     * reconnect at a time.
     */
    private void cleanupAndReconnect() {
        // Stops a burst of errors (several subscriptions failing together, or the CLOSED event
        // caused by the disconnect below) from scheduling several reconnects.
        if (isReconnecting) {
            Log.d(TAG, "Reconnect already in progress, skipping");
            return;
        }
        isReconnecting = true;
        try {
            if (stompClient != null) {
                // Subscriptions are disposed before the disconnect, so their error handlers do not
                // fire and call back in here.
                for (Disposable disposable : messageSubscriptions) disposable.dispose();
                messageSubscriptions.clear();
                if (typingSubscription != null && !typingSubscription.isDisposed()) {
                    typingSubscription.dispose();
                    typingSubscription = null;
                    Log.d(TAG, "Typing subscription disposed during cleanup");
                }
                resubscribeChatIds.addAll(subscribedChatIds);
                subscribedChatIds.clear();
                // The client field is set to null, so isConnected checks elsewhere fail fast until
                // setupWebSocket builds a new client.
                stompClient.disconnect();
                stompClient = null;
                Log.d(TAG, "Disconnected old WebSocket for userId: " + currentUserId);
            }
            // Exponential backoff, capped at MAX_RECONNECT_DELAY_MS
            long delay = Math.min(1000 * (1L << reconnectAttempt), MAX_RECONNECT_DELAY_MS);
            Log.d(TAG, "Scheduling reconnect attempt #" + reconnectAttempt + " with delay " + delay + "ms");
            // Worked delay: attempt 0 gives 1000 ms, 1 gives 2000, 4 gives 16000, and 5 would give
            // 32000 but is capped at 30000, so later attempts all wait 30 s until a successful
            // OPENED resets the count.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setupWebSocket();
                // The guard is cleared only after the new connect has been started, so failures
                // reported during the wait do not schedule another attempt.
                isReconnecting = false;
                if (delay < MAX_RECONNECT_DELAY_MS) reconnectAttempt++;
            }, delay);
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup and reconnect: " + e.getMessage());
            // If the teardown itself throws, the guard is reset without scheduling anything, so
            // the next failure can start a new reconnect.
            isReconnecting = false;
        }
    }

    /**
     * Builds the ongoing notification used by startForeground; tapping it opens
     * MessengerMainActivity.
     */
    private Notification createNotification(String content) {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MessengerMainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31 and later; request
        // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Messenger UP12 Call Service")
                .setContentText(content)
                .setSmallIcon(android.R.drawable.presence_online)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Creating a channel that already exists does not create a second one, so this runs before
     * every notification that is built.
     */
    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the channel id given to
        // NotificationCompat is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Call Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns at once if the current client is connected; otherwise it builds a new client,
     * attaches the lifecycle handler and starts an asynchronous connect, and the topic
     * subscriptions are made later, in the OPENED handler.
     */
    private void setupWebSocket() {
        if (stompClient != null && stompClient.isConnected()) {
            Log.d(TAG, "WebSocket already connected for userId: " + currentUserId);
            return;
        }
        Log.d(TAG, "Setting up WebSocket for userId: " + currentUserId);
        // A new client object is made on each setup, so references taken earlier from
        // getStompClient point to the old one.
        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "wss://messenger-server.example/ws/websocket");
        List<StompHeader> headers = new ArrayList<>();
        // These STOMP CONNECT headers offer protocol versions 1.1 and 1.0 and heart-beats of 10000
        // ms in both directions; the next line sets the same 10 s intervals on the client side.
        headers.add(new StompHeader("accept-version", "1.1,1.0"));
        headers.add(new StompHeader("heart-beat", "10000,10000"));
        stompClient.withClientHeartbeat(10000).withServerHeartbeat(10000);

        // The lifecycle handler is attached before connect is called, so it is in place when the
        // OPENED event arrives.
        Disposable lifecycleSubscription = stompClient.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.getType()) {
                        // Topic subscriptions are made only here because stompClient.topic needs
                        // an open session; every successful (re)connect rebuilds all per-user
                        // subscriptions.
                        case OPENED:
                            Log.d(TAG, "STOMP connection opened for user: " + currentUserId);
                            // Subscribe to the statuses of all users
                            subscribeToUserStatus();
                            // A successful open resets the backoff, so the next drop waits 1000 ms
                            // again.
                            reconnectAttempt = 0;
                            subscribeToCalls();
                            subscribeToGroupCalls();
                            subscribeToNotifications();
                            // The online status asked for while the socket was still connecting
                            // (start, login, foreground) goes out now.
                            if (currentUserId != -1 && ((App) getApplication()).isAppInForeground()) {
                                sendOnlineStatus();
                            }
                            for (Long chatId : new HashSet<>(resubscribeChatIds)) {
                                subscribeToChatMessages(chatId);
                            }
                            for (Long chatId : new HashSet<>(resubscribeChatIds)) {
                                subscribeToTyping(chatId);
                            }
                            resubscribeChatIds.clear();
                            break;
                        case ERROR:
                            Log.e(TAG, "STOMP connection error: " + lifecycleEvent.getException().getMessage());
                            // ERROR and CLOSED are both handled by reconnecting unless one is
                            // already pending; the CLOSED event caused by cleanupAndReconnect's
                            // own disconnect is skipped this way.
                            if (!isReconnecting) cleanupAndReconnect();
                            break;
                        case CLOSED:
                            Log.d(TAG, "STOMP connection closed");
                            if (!isReconnecting) cleanupAndReconnect();
                            break;
                    }
                }, throwable -> {
                    Log.e(TAG, "Lifecycle error: " + throwable.getMessage());
                    if (!isReconnecting) cleanupAndReconnect();
                });
        messageSubscriptions.add(lifecycleSubscription);

        // Connecting is asynchronous; isConnected stays false until the OPENED event above.
        stompClient.connect(headers);
        Log.d(TAG, "Initiated WebSocket connection");
    }

    /**
     * Listens on the current user's call topic; "endCall" frames stop any ringing and close call
     * UI, and voice, video, translate and voice_secure frames become a CallRequest that is shown
     * as a dialog or a notification.
     */
    private void subscribeToCalls() {
        String topic = "/topic/calls/" + currentUserId;
        Log.d(TAG, "Subscribing to topic: " + topic);

        Disposable subscription = stompClient.topic(topic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received call notification: " + payload);

                    try {
                        JSONObject json = new JSONObject(payload);
                        // A frame without "type" counts as a voice call, so
                        // {"callerId":7,"roomId":"r1"} rings as "voice".
                        String type = json.optString("type", "voice");

                        // endCall frames need only roomId; the END_CALL broadcast lets any open
                        // call screen for that room close itself.
                        if ("endCall".equals(type)) {
                            String roomId = json.getString("roomId");
                            Log.d(TAG, "Received endCall signal for roomId: " + roomId);

                            // Notify listeners via LocalBroadcastManager
                            Intent endCallIntent = new Intent("com.example.unlimitedpossibilities12.END_CALL");
                            endCallIntent.putExtra("roomId", roomId);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(endCallIntent);
                            Log.d(TAG, "Sent END_CALL broadcast for roomId: " + roomId);

                            stopCallSound();
                            // Resetting this flag lets the next call send its own acceptCall.
                            hasSentAcceptCall = false;

                            // When the app is in the background the call was shown as a
                            // notification; cancelAll removes every notification this app has
                            // posted, not just that call's.
                            if (!isAppInForeground()) {
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancelAll();
                                Log.d(TAG, "Cancelled call notification for roomId: " + roomId);
                            }
                        } else if ("voice".equals(type) || "video".equals(type) || "translate".equals(type) || "voice_secure".equals(type)) {
                            Log.d(TAG, "Call type received: " + type);
                            CallRequest callRequest = new CallRequest();
                            // callerId must be an int and roomId a string; if either is missing
                            // the JSONException is caught below and the call is dropped with a
                            // log.
                            callRequest.setCallerId(json.getInt("callerId"));
                            callRequest.setRoomId(json.getString("roomId"));
                            callRequest.setType(type);
                            handleIncomingCall(callRequest);
                        } else {
                            Log.w(TAG, "Unknown call message type: " + type);
                        }
                    } catch (Exception e) {
                        // Parse errors, and any exception thrown while starting
                        // handleIncomingCall, are only logged; the subscription stays active.
                        Log.e(TAG, "Error parsing call notification: " + e.getMessage());
                    }
                }, throwable -> {
                    // Only an error on the stream itself (not a bad frame) forces a reconnect.
                    Log.e(TAG, "Call subscription error: " + throwable.getMessage());
                    cleanupAndReconnect();
                });
        messageSubscriptions.add(subscription);
        Log.d(TAG, "Added call subscription, messageSubscriptions size: " + messageSubscriptions.size());
    }

    /**
     * Group-call counterpart of subscribeToCalls: only frames of type "group" (also the default
     * when type is absent) are turned into a GroupCallRequest.
     */
    private void subscribeToGroupCalls() {
        String topic = "/topic/groupCalls/" + currentUserId;
        Log.d(TAG, "Subscribing to group calls topic: " + topic);

        Disposable subscription = stompClient.topic(topic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String payload = message.getPayload();
                    Log.d(TAG, "Received group call notification: " + payload);

                    try {
                        JSONObject json = new JSONObject(payload);
                        // Any other type value is logged and ignored.
                        String type = json.optString("type", "group");

                        if ("group".equals(type)) {
                            GroupCallRequest groupCallRequest = new GroupCallRequest();
                            groupCallRequest.setType("group");
                            // initiatorId is read as a string; handleIncomingGroupCall later
                            // parses it as an int, and the initiatorName set here is replaced by
                            // the fetched username once that lookup succeeds.
                            groupCallRequest.setInitiatorId(json.getString("initiatorId"));
                            groupCallRequest.setRoomId(json.getString("roomId"));
                            groupCallRequest.setInitiatorName(json.getString("initiatorName"));

                            // recipientIds is required; each entry is read as a string, so numeric
                            // JSON ids come through as their text form.
                            JSONArray recipientIdsArray = json.getJSONArray("recipientIds");
                            List<String> recipientIds = new ArrayList<>();
                            for (int i = 0; i < recipientIdsArray.length(); i++) {
                                recipientIds.add(recipientIdsArray.getString(i));
                            }
                            groupCallRequest.setRecipientIds(recipientIds);

                            handleIncomingGroupCall(groupCallRequest);
                        } else {
                            Log.w(TAG, "Unknown group call message type: " + type);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing group call notification: " + e.getMessage());
                    }
                }, throwable -> {
                    Log.e(TAG, "Group call subscription error: " + throwable.getMessage());
                    cleanupAndReconnect();
                });
        messageSubscriptions.add(subscription);
        Log.d(TAG, "Added group call subscription, messageSubscriptions size: " + messageSubscriptions.size());
    }

    /**
     * Notification frames are plain text, not JSON; the chat id is taken from a "(chatId: N)"
     * marker, and a notification is shown only when the user is not already looking at that chat.
     */
    private void subscribeToNotifications() {
        String topic = "/topic/notifications/" + currentUserId;
        Log.d(TAG, "Subscribing to notification topic: " + topic);

        Disposable subscription = stompClient.topic(topic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String notification = message.getPayload();
                    Log.d(TAG, "Received notification on topic " + topic + ": " + notification);

                    // Extract chatId from the notification text (format: "... (chatId: 123)")
                    Pattern pattern = Pattern.compile("\\(chatId: (\\d+)\\)");
                    // Example: "New message from Bob (chatId: 42)" matches with group 1 = "42", so
                    // chatId becomes 42; text without the marker leaves chatId at -1.
                    Matcher matcher = pattern.matcher(notification);
                    long chatId = -1;
                    if (matcher.find()) {
                        try {
                            // The regex takes any run of digits, so a number too large for a long
                            // throws here, and chatId stays -1, which skips the frame.
                            chatId = Long.parseLong(matcher.group(1));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error parsing chatId from notification: " + e.getMessage());
                        }
                    }

                    if (chatId != -1) {
                        // Only the case where this exact chat is open suppresses the broadcast and
                        // notification; a different open chat still gets them.
                        if (!isUserInChat(chatId)) {
                            // User is not in this chat: broadcast and show a notification
                            Intent newNotificationIntent = new Intent(ACTION_NEW_NOTIFICATION);
                            newNotificationIntent.putExtra("notification", notification);
                            LocalBroadcastManager.getInstance(CallService.this).sendBroadcast(newNotificationIntent);
                            Log.d(TAG, "Sent ACTION_NEW_NOTIFICATION broadcast for chatId=" + chatId);

                            // The broadcast goes out at once, while the system notification
                            // depends on two network calls inside showMessageNotification.
                            showMessageNotification(notification, chatId);
                        } else {
                            Log.d(TAG, "User is in chatId=" + chatId + ", skipping notification");
                        }
                    } else {
                        Log.w(TAG, "No valid chatId found in notification: " + notification);
                    }
                }, throwable -> {
                    Log.e(TAG, "Notification subscription error: " + throwable.getMessage());
                    cleanupAndReconnect();
                });
        messageSubscriptions.add(subscription);
        Log.d(TAG, "Added notification subscription, messageSubscriptions size: " + messageSubscriptions.size());
    }

    /**
     * Returns true only when the app is in the foreground and the top activity is a
     * PrivateChatActivity or SecretPrivateChatActivity whose launch intent carries the same chatId.
     */
    private boolean isUserInChat(long chatId) {
        // App in background: the user cannot be in a chat
        if (!isAppInForeground()) {
            return false;
        }

        App app = (App) getApplication();
        Activity current = app.getCurrentActivity();

        // Only an open private or secret chat with the same chatId counts
        if (current instanceof PrivateChatActivity || current instanceof SecretPrivateChatActivity) {
            // Reads the chatId from the activity's intent, the same extra that showNotification
            // puts on its intent.
            long currentChatId = current.getIntent().getLongExtra("chatId", -1);
            return (currentChatId == chatId);
        }

        return false;
    }

    /**
     * Asks the server whether the chat is already in the user's private chats; an exact match of
     * the reply text shows the notification directly, and any other result first adds the chat
     * through addChatAndShowNotification.
     */
    private void showMessageNotification(String notification, long chatId) {
        apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseString = response.body().string();
                        // The comparison is exact, so any change in the server's wording (even
                        // whitespace) sends every notification down the add-chat path.
                        if ("Chat exists in user's private chats".equals(responseString)) {
                            showNotification(notification, chatId);
                        } else {
                            addChatAndShowNotification(notification, chatId);
                        }
                    } else {
                        Log.w(TAG, "Chat does not exist for user: " + currentUserId + ", chatId: " + chatId + ", HTTP " + response.code());
                        // An HTTP error is treated like a missing chat, and so is a network
                        // failure below; both try to add the chat.
                        addChatAndShowNotification(notification, chatId);
                    }
                } catch (IOException e) {
                    // If the body cannot be read, neither branch runs, so no notification is shown
                    // for this message.
                    Log.e(TAG, "Error reading check chat response: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error checking chat existence: " + t.getMessage());
                addChatAndShowNotification(notification, chatId);
            }
        });
    }

    /**
     * Adds the chat to the user's list on the server; only on success is the notification shown
     * and a message subscription opened, and on any failure nothing is shown.
     */
    private void addChatAndShowNotification(String notification, long chatId) {
        apiService.addChatToUser(currentUserId, chatId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Chat " + chatId + " added to user " + currentUserId);
                    showNotification(notification, chatId);
                    // Lets new messages in this chat arrive as NEW_MESSAGE broadcasts right away;
                    // subscribedChatIds prevents a second subscription if one already exists.
                    subscribeToChatMessages(chatId);
                } else {
                    Log.e(TAG, "Failed to add chat to user: HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Error adding chat: " + t.getMessage());
            }
        });
    }

    /**
     * Posts one high-priority, auto-cancelling notification per message that opens
     * PrivateChatActivity for chatId, then plays the message sound.
     */
    private void showNotification(String notification, long chatId) {
        createNotificationChannel();
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("chatId", chatId);
        // SINGLE_TOP with CLEAR_TOP brings an existing PrivateChatActivity to the front instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The millisecond clock cast to int gives each notification its own id, so a new message
        // does not replace the previous notification.
        int notificationId = (int) System.currentTimeMillis();
        // Using the same id as the request code keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's chatId.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification builtNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("New Message")
                .setContentText(notification)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builtNotification);
        playNotificationSound();
        Log.d(TAG, "Notification shown for chatId=" + chatId + ": " + notification);
    }

    /**
     * Prepares and plays the raw message sound once; a sound that is still playing is cut off and
     * restarted, and any failure releases the player.
     */
    private void playNotificationSound() {
        try {
            // A player left from an earlier sound is reused; after a completed sound the field is
            // already null, so a new one is made.
            if (notificationMediaPlayer == null) {
                notificationMediaPlayer = new MediaPlayer();
                Log.d(TAG, "Created new notification MediaPlayer");
            } else if (notificationMediaPlayer.isPlaying()) {
                // Moving the player back to the idle state with stop and reset is required before
                // setDataSource can be called again.
                notificationMediaPlayer.stop();
                notificationMediaPlayer.reset();
            }

            // The sound is stored as a raw resource, so it is opened as an AssetFileDescriptor and
            // played from an offset and length inside the APK.
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.zvuk_dlya_soobsen);
            try {
                notificationMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed right after setDataSource, whether or not that call
                // succeeded.
                afd.close();
            }
            // setLooping(false) makes the sound play once and reach completion, which triggers the
            // release below.
            notificationMediaPlayer.setLooping(false);
            notificationMediaPlayer.prepare();
            notificationMediaPlayer.start();
            Log.d(TAG, "Notification sound played");
            // The listener is set after start; completion events are delivered on the looper, so
            // it is in place before the sound can finish.
            notificationMediaPlayer.setOnCompletionListener(mp -> {
                try {
                    mp.reset();
                    mp.release();
                    notificationMediaPlayer = null;
                    Log.d(TAG, "Notification sound completed, MediaPlayer released");
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error releasing notification MediaPlayer on completion: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error playing notification sound: " + e.getMessage());
            // Any failure (resource, state or prepare) releases the player and sets the field to
            // null, so the next sound starts with a fresh one.
            releaseNotificationMediaPlayer();
        }
    }

    /**
     * Stops, resets and releases the message player; the field is cleared even if the player
     * throws, so later calls never touch a released instance.
     */
    private void releaseNotificationMediaPlayer() {
        if (notificationMediaPlayer != null) {
            try {
                if (notificationMediaPlayer.isPlaying()) {
                    notificationMediaPlayer.stop();
                }
                notificationMediaPlayer.reset();
                notificationMediaPlayer.release();
                Log.d(TAG, "Notification MediaPlayer released");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error releasing notification MediaPlayer: " + e.getMessage());
            }
            notificationMediaPlayer = null;
        }
    }

    /**
     * Subscribes to a chat's message topic at most once and forwards each raw payload as a
     * NEW_MESSAGE local broadcast with extras messageJson and chatId.
     */
    private void subscribeToChatMessages(long chatId) {
        // Duplicate requests, for example a SUBSCRIBE_CHAT for a chat already added by
        // addChatAndShowNotification, end here.
        if (subscribedChatIds.contains(chatId)) {
            Log.d(TAG, "Already subscribed to chatId: " + chatId);
            return;
        }

        String topic = "/topic/chat/" + chatId + "/messages";
        Log.d(TAG, "Subscribing to chat topic: " + topic);
        // With no client yet, the chat is kept and subscribed when the next connection opens.
        if (stompClient == null) {
            resubscribeChatIds.add(chatId);
            return;
        }
        Disposable subscription = stompClient.topic(topic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        message -> {
                            String payload = message.getPayload();
                            Log.d(TAG, "Received message on topic " + topic + ": " + payload);

                            // Forward the message to whoever is listening
                            Intent broadcast = new Intent(ACTION_NEW_MESSAGE);
                            // The payload is passed on unparsed; receivers must decode the JSON
                            // themselves.
                            broadcast.putExtra("messageJson", payload);
                            broadcast.putExtra("chatId", chatId);
                            LocalBroadcastManager.getInstance(CallService.this)
                                    .sendBroadcast(broadcast);
                        },
                        throwable -> {
                            Log.e(TAG, "Chat subscription error for chatId " + chatId + ": " + throwable.getMessage());
                            cleanupAndReconnect();
                        }
                );
        // The subscription is stored for teardown, and the id is marked as subscribed only after
        // the subscription exists.
        messageSubscriptions.add(subscription);
        subscribedChatIds.add(chatId); // mark as subscribed
        Log.d(TAG, "Added chat subscription for chatId: " + chatId + ", subscriptions size: " + messageSubscriptions.size());
    }

    /**
     * Opens the single typing subscription for chatId unless one is already active, in which case
     * this call does nothing even for a different chat; callers switching chats must dispose the
     * old one first, as SUBSCRIBE_CHAT does.
     */
    private void subscribeToTyping(long chatId) {
        // The early return ignores chatId, so after a reconnect the first chat processed gets the
        // typing subscription and the others are skipped.
        if (typingSubscription != null && !typingSubscription.isDisposed()) {
            Log.d(TAG, "Already subscribed to typing for chatId: " + chatId);
            return;
        }

        if (stompClient == null) {
            Log.w(TAG, "STOMP client not available, cannot subscribe to typing for chatId: " + chatId);
            return;
        }

        String typingTopic = "/topic/chat/" + chatId + "/typing";
        Log.d(TAG, "Subscribing to typing topic: " + typingTopic);

        // A stream error here is only logged, without reconnecting, and the typing subscription
        // does not come back until another subscribeToTyping call succeeds.
        typingSubscription = stompClient.topic(typingTopic)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        message -> {
                            String payload = message.getPayload();
                            Log.d(TAG, "Received TYPING event: " + payload);
                            try {
                                JSONObject json = new JSONObject(payload);
                                // optString and optJSONObject return defaults instead of throwing,
                                // so a frame missing these fields still produces a TYPING_EVENT.
                                String type = json.optString("messageType");
                                JSONObject sender = json.optJSONObject("sender");
                                // Without a sender object the username falls back to a fixed
                                // literal and senderId to -1.
                                String username = sender != null ? sender.optString("username") : "\u041a\u0442\u043e-\u0442\u043e";
                                int senderId = sender != null ? sender.optInt("id", -1) : -1;

                                // Broadcast so the UI can show the typing indicator
                                Intent broadcast = new Intent("com.example.unlimitedpossibilities12.TYPING_EVENT");
                                broadcast.putExtra("chatId", chatId);
                                broadcast.putExtra("type", type);
                                broadcast.putExtra("username", username);
                                broadcast.putExtra("senderId", senderId);

                                LocalBroadcastManager.getInstance(CallService.this)
                                        .sendBroadcast(broadcast);

                                Log.d(TAG, "Sent TYPING_EVENT broadcast for chatId=" + chatId + ", type=" + type);
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing typing payload: " + e.getMessage(), e);
                            }
                        },
                        throwable -> Log.e(TAG, "Typing subscription error for chatId " + chatId + ": " + throwable.getMessage())
                );

        Log.d(TAG, "Typing subscription added for chatId: " + chatId);
    }

    /**
     * Looks up the caller by id to fill in name and avatar, then rings as an in-app dialog when
     * the app is in the foreground or as a notification when it is not.
     */
    private void handleIncomingCall(CallRequest callRequest) {
        apiService.getUserById(callRequest.getCallerId()).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // An unsuccessful response or an empty body shows nothing and logs nothing, so the
                // call is silently dropped.
                if (response.isSuccessful() && response.body() != null) {
                    callRequest.setCallerName(response.body().getUsername());
                    callRequest.setCallerAvatar(response.body().getAvatar());

                    // Foreground state is checked when the lookup returns, not when the call frame
                    // arrived.
                    if (isAppInForeground()) {
                        showIncomingCallDialog(callRequest);
                    } else {
                        showCallNotification(callRequest);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Failed to fetch caller name: " + t.getMessage());
            }
        });
    }

    /**
     * Same flow as handleIncomingCall for group calls, with the initiator's username replacing the
     * name that came in the frame.
     */
    private void handleIncomingGroupCall(GroupCallRequest groupCallRequest) {
        // parseInt throws NumberFormatException for a non-numeric initiatorId; since this runs
        // inside the group-call subscriber's try, the call is then logged and dropped.
        apiService.getUserById(Integer.parseInt(groupCallRequest.getInitiatorId())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    groupCallRequest.setInitiatorName(response.body().getUsername());
                    if (isAppInForeground()) {
                        showIncomingCallDialog(groupCallRequest);
                    } else {
                        showCallNotification(groupCallRequest);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Failed to fetch initiator name: " + t.getMessage());
            }
        });
    }

    /**
     * Delegates to App, which owns the foreground tracking.
     */
    private boolean isAppInForeground() {
        App app = (App) getApplication();
        boolean isForeground = app.isAppInForeground();
        Log.d(TAG, "Checked isAppInForeground: " + isForeground);
        return isForeground;
    }

    /**
     * Routes a CallRequest or GroupCallRequest to the UI: a live MessengerMainActivity,
     * UserProfileActivity or PersonalChatsActivity gets a SHOW_CALL_DIALOG local broadcast, and
     * any other state starts MessengerMainActivity with showCallDialog or showGroupCallDialog
     * extras; the ringtone starts in every path except an unknown type.
     */
    private void showIncomingCallDialog(Object callRequest) {
        App app = (App) getApplication();
        Activity currentActivity = app.getCurrentActivity();

        Intent callDialogIntent;
        // The request travels under the extra key "callRequest" or "groupCallRequest", and
        // receivers choose the dialog by which key is present.
        if (callRequest instanceof CallRequest) {
            callDialogIntent = new Intent(ACTION_SHOW_CALL_DIALOG);
            callDialogIntent.putExtra("callRequest", (CallRequest) callRequest);
        } else if (callRequest instanceof GroupCallRequest) {
            GroupCallRequest groupCallRequest = (GroupCallRequest) callRequest;
            callDialogIntent = new Intent(ACTION_SHOW_CALL_DIALOG);
            callDialogIntent.putExtra("groupCallRequest", groupCallRequest);
            callDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            Log.e(TAG, "Unknown call request type");
            return;
        }

        // A finishing or destroyed activity cannot show a dialog, so it is treated the same as
        // having no current activity.
        if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
            // Only these three activities are handled through the broadcast route; any other
            // activity, such as an open chat or a call screen, leads to a fresh
            // MessengerMainActivity launch.
            if (currentActivity instanceof MessengerMainActivity ||
                    currentActivity instanceof UserProfileActivity ||
                    currentActivity instanceof PersonalChatsActivity) {
                LocalBroadcastManager.getInstance(currentActivity)
                        .sendBroadcast(callDialogIntent);
                Log.d(TAG, "Sent local broadcast to show call dialog in " + currentActivity.getClass().getSimpleName());
            } else {
                Log.w(TAG, "Current activity is not supported for call dialog: " + currentActivity.getClass().getSimpleName());
                if (callRequest instanceof CallRequest) {
                    callDialogIntent = new Intent(this, MessengerMainActivity.class);
                    callDialogIntent.putExtra("showCallDialog", true);
                    callDialogIntent.putExtra("callRequest", (CallRequest) callRequest);
                    // NEW_TASK is required to start an activity from a Service context; CLEAR_TOP
                    // brings an existing MessengerMainActivity to the top instead of adding
                    // another.
                    callDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(callDialogIntent);
                    Log.d(TAG, "Started MessengerMainActivity for call dialog from unsupported activity");
                } else {
                    GroupCallRequest groupCallRequest = (GroupCallRequest) callRequest;
                    callDialogIntent = new Intent(this, MessengerMainActivity.class);
                    callDialogIntent.putExtra("showGroupCallDialog", true);
                    callDialogIntent.putExtra("groupCallRequest", groupCallRequest);
                    callDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(callDialogIntent);
                    Log.d(TAG, "Started MessengerMainActivity for group call dialog from unsupported activity");
                }
            }
        } else {
            // With no usable activity, the same explicit launch is built for either request type.
            if (callRequest instanceof CallRequest) {
                callDialogIntent = new Intent(this, MessengerMainActivity.class);
                callDialogIntent.putExtra("showCallDialog", true);
                callDialogIntent.putExtra("callRequest", (CallRequest) callRequest);
                callDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                GroupCallRequest groupCallRequest = (GroupCallRequest) callRequest;
                callDialogIntent = new Intent(this, MessengerMainActivity.class);
                callDialogIntent.putExtra("showGroupCallDialog", true);
                callDialogIntent.putExtra("groupCallRequest", groupCallRequest);
                callDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(callDialogIntent);
            // The intent here is always explicit, so getComponent is non-null.
            Log.d(TAG, "No current activity, started MessengerMainActivity for call dialog: " + callDialogIntent.getComponent().getClassName());
        }

        // The ringtone starts only after the UI route has been chosen, and playCallSound skips it
        // if one is already ringing.
        playCallSound();
    }

    /**
     * Posts a call notification with Accept and Reject actions aimed at CallActionReceiver, each
     * carrying the request and the notification id, then vibrates once and starts the looping
     * ringtone.
     */
    private void showCallNotification(Object callRequest) {
        Intent acceptIntent = new Intent(this, CallActionReceiver.class);
        acceptIntent.setAction("ACCEPT_CALL");
        // The same time-based id is placed on both action intents so the receiver can cancel this
        // exact notification.
        int notificationId = (int) System.currentTimeMillis();
        acceptIntent.putExtra("notificationId", notificationId);

        String title;
        String roomId, callerName;
        int smallIcon;

        if (callRequest instanceof CallRequest) {
            CallRequest callReq = (CallRequest) callRequest;
            acceptIntent.putExtra("callRequest", callReq);

            roomId = callReq.getRoomId();
            callerName = callReq.getCallerName();

            // getType() must not be null here, because a switch on a null String throws;
            // subscribeToCalls always sets it, and an unrecognised value falls through to the
            // voice layout.
            switch (callReq.getType()) {
                case "video":
                    title = "Incoming Video Call";
                    smallIcon = R.drawable.ic_video_call;
                    break;
                case "translate":
                    title = "Incoming Voice Call Translation";
                    smallIcon = R.drawable.ic_translate_call;
                    break;
                case "voice_secure":
                    title = "Incoming Secure Call (E2EE)";
                    smallIcon = R.drawable.ic_lock;
                    break;
                // "voice" and every unknown type share the standard call icon and title.
                case "voice":
                default:
                    title = "Incoming Voice Call";
                    smallIcon = android.R.drawable.ic_menu_call;
                    break;
            }

        } else if (callRequest instanceof GroupCallRequest) {
            GroupCallRequest groupCallReq = (GroupCallRequest) callRequest;
            acceptIntent.putExtra("groupCallRequest", groupCallReq);

            roomId = groupCallReq.getRoomId();
            callerName = groupCallReq.getInitiatorName();
            // Group calls have one fixed title and icon; callerName here is the initiator's
            // fetched username.
            title = "Incoming Group Call";
            smallIcon = R.drawable.ic_group_call;
        } else {
            Log.e(TAG, "Unknown call request type");
            return;
        }

        // The reject intent carries the same request objects so the receiver can pass them on, for
        // example to the REJECT_CALL path that records the rejected call.
        Intent rejectIntent = new Intent(this, CallActionReceiver.class);
        rejectIntent.setAction("REJECT_CALL");
        rejectIntent.putExtra("notificationId", notificationId);
        if (callRequest instanceof CallRequest) {
            rejectIntent.putExtra("callRequest", (CallRequest) callRequest);
        } else {
            rejectIntent.putExtra("groupCallRequest", (GroupCallRequest) callRequest);
        }

        // The request codes are derived from the notification id, so each call notification keeps
        // its own accept and reject PendingIntents and their extras.
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(
                this,
                notificationId,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(
                this,
                notificationId + 1,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // There is no content intent, so tapping the body does nothing; only the two actions
        // respond.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("From " + callerName)
                .setSmallIcon(smallIcon)
                .addAction(android.R.drawable.ic_menu_call, "Accept", acceptPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject", rejectPendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A single 500 ms buzz; devices without a vibrator, or with no service, skip it.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect exists only from API 26, so older versions use the deprecated
            // vibrate(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        }
        // The notification is posted after the vibration starts and before the ringtone, so all
        // three happen together.
        notificationManager.notify(notificationId, notification);

        playCallSound();
        String typeLog = (callRequest instanceof CallRequest) ? ((CallRequest) callRequest).getType() : "group";
        Log.d(TAG, "Call notification shown for roomId: " + roomId + ", type: " + typeLog + ", icon: " + smallIcon);
    }


    /**
     * Starts the looping ringtone unless one is already playing; the ringing continues until
     * stopCallSound, which REJECT_CALL, ACCEPT_CALL, STOP_CALL_SOUND and an endCall frame all
     * call.
     */
    public void playCallSound() {
        // Incoming calls from both the dialog path and the notification path call this, so the
        // flag prevents a second overlapping ringtone.
        if (isCallSoundPlaying) {
            Log.d(TAG, "Call sound already playing, skipping");
            return;
        }

        try {
            if (callMediaPlayer == null) {
                callMediaPlayer = new MediaPlayer();
                Log.d(TAG, "Created new call MediaPlayer");
            } else if (callMediaPlayer.isPlaying()) {
                callMediaPlayer.stop();
                callMediaPlayer.reset();
            }

            // Loaded from a raw resource in the same way as the message sound.
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.melodiya_kovboy);
            try {
                callMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            // Looping means the sound never completes by itself; it ends only when the player is
            // released.
            callMediaPlayer.setLooping(true);
            callMediaPlayer.prepare();
            callMediaPlayer.start();
            // The flag is set only after start succeeds; on failure releaseCallMediaPlayer leaves
            // it false.
            isCallSoundPlaying = true;
            Log.d(TAG, "Call sound started");
        } catch (Exception e) {
            Log.e(TAG, "Error playing call sound: " + e.getMessage());
            // Releasing on failure resets both the player and the flag, so the next call starts
            // with a fresh player.
            releaseCallMediaPlayer();
        }
    }

    /**
     * Stopping means releasing the player outright; the next playCallSound creates a new
     * MediaPlayer.
     */
    public void stopCallSound() {
        releaseCallMediaPlayer();
    }

    /**
     * Stops, resets and releases the ringtone player, then clears the field and the playing flag
     * even if the player threw; with no player it changes nothing.
     */
    private void releaseCallMediaPlayer() {
        if (callMediaPlayer != null) {
            try {
                if (callMediaPlayer.isPlaying()) {
                    callMediaPlayer.stop();
                    Log.d(TAG, "Call sound stopped");
                }
                callMediaPlayer.reset();
                callMediaPlayer.release();
                Log.d(TAG, "Call MediaPlayer released");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error releasing call MediaPlayer: " + e.getMessage());
            }
            // Clearing the field and the flag after the try makes sure a player that threw during
            // release is not reused.
            callMediaPlayer = null;
            isCallSoundPlaying = false;
        }
    }

    /**
     * Sends {"from": currentUserId, "signal": {"type": type}} to /app/signal/{roomId}; like the
     * other senders, a missing connection or a failed send starts a reconnect and the signal is
     * not queued or retried.
     */
    public void sendSignal(String type, String roomId) {
        // Example: the first acceptCall for room "r1" is sent and sets the flag, and a second
        // acceptCall before any endCall returns here without sending; other signal types are never
        // blocked.
        if ("acceptCall".equals(type) && hasSentAcceptCall) {
            Log.d(TAG, "acceptCall signal already sent for roomId: " + roomId);
            return;
        }

        if (stompClient != null && stompClient.isConnected()) {
            try {
                // Only the sender id and the signal type are sent; the room is carried by the
                // destination path.
                JSONObject signal = new JSONObject();
                signal.put("from", currentUserId);
                JSONObject signalData = new JSONObject();
                signalData.put("type", type);
                signal.put("signal", signalData);

                String jsonBody = signal.toString();
                Log.d(TAG, "Sending signal: " + jsonBody + " to /app/signal/" + roomId);
                stompClient.send("/app/signal/" + roomId, jsonBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> {
                                    Log.d(TAG, "Signal sent successfully: " + jsonBody);
                                    // The flag is set in the success callback, so an acceptCall
                                    // whose send failed can still be tried again.
                                    if ("acceptCall".equals(type)) {
                                        hasSentAcceptCall = true;
                                    }
                                },
                                throwable -> {
                                    Log.e(TAG, "Error sending signal: " + throwable.getMessage());
                                    cleanupAndReconnect();
                                }
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error creating signal JSON: " + e.getMessage());
                cleanupAndReconnect();
            }
        } else {
            Log.e(TAG, "STOMP client not connected, cannot send signal for type: " + type);
            cleanupAndReconnect();
        }
    }

    /**
     * Asks the server for one user's status; unlike the other senders the id comes from the
     * argument, not from currentUserId, and any reply is handled elsewhere.
     */
    public void requestUserStatus(long userId) {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject payloadJson = new JSONObject();
                payloadJson.put("userId", userId);
                stompClient.send("/app/requestUserStatus", payloadJson.toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> Log.d(TAG, "Requested status for userId: " + userId),
                                throwable -> {
                                    Log.e(TAG, "Error requesting user status: " + throwable.getMessage());
                                    cleanupAndReconnect();
                                }
                        );
            } catch (Exception e) {
                Log.e(TAG, "Error creating requestUserStatus JSON: " + e.getMessage());
                cleanupAndReconnect();
            }
        } else {
            Log.w(TAG, "STOMP client not connected, cannot request status for userId: " + userId);
            cleanupAndReconnect();
        }
    }

    /**
     * Returns the live client, which is null between a teardown and the next setupWebSocket; a new
     * object replaces it on every reconnect.
     */
    public StompClient getStompClient() {
        return stompClient;
    }

    /**
     * Every bind gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives bound callers a direct reference to the service; this works only within the same
     * process.
     */
    public class LocalBinder extends Binder {
        public CallService getService() {
            return CallService.this;
        }
    }

    /**
     * Records a rejected call on the server with a blocking OkHttp POST run on a new thread; the
     * group request takes priority when both are given, and with neither nothing is sent.
     */
    private void saveRejectedCall(CallRequest callRequest, GroupCallRequest groupCallRequest) {
        // A new OkHttpClient is built for every rejected call.
        OkHttpClient client = new OkHttpClient();
        String url = "https://messenger-server.example/api/calls?userId=" + currentUserId;
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        try {
            JSONObject callRecord = new JSONObject();
            Log.d(TAG, "saveRejectedCall called with callRequest: " + (callRequest != null ? callRequest.toString() : "null") +
                    ", groupCallRequest: " + (groupCallRequest != null ? groupCallRequest.toString() : "null"));
            // Group records list the initiator and all recipients as participants and carry no
            // receiver field.
            if (groupCallRequest != null) {
                callRecord.put("initiatorId", groupCallRequest.getInitiatorId());
                JSONArray participantsJson = new JSONArray();
                // The initiator is placed first in participants, before the recipients in their
                // original order.
                participantsJson.put(groupCallRequest.getInitiatorId());
                for (String recipientId : groupCallRequest.getRecipientIds()) {
                    participantsJson.put(recipientId);
                }
                callRecord.put("participants", participantsJson);
                callRecord.put("direction", "incoming");
                callRecord.put("status", "rejected");
                callRecord.put("callType", "group");
                // Locale.US keeps the digits ASCII whatever the device locale is; the 'Z' is a
                // quoted literal, so the formatter adds it as plain text.
                callRecord.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                callRecord.put("roomId", groupCallRequest.getRoomId());
            } else if (callRequest != null) {
                Log.d(TAG, "CallerId value: " + callRequest.getCallerId());
                Log.d(TAG, "CurrentUserId value: " + currentUserId);
                Log.d(TAG, "Call type: " + callRequest.getType());
                // One-to-one records name the remote caller and this user as receiver, with
                // callType taken from the request.
                callRecord.put("caller", callRequest.getCallerId());
                callRecord.put("receiver", currentUserId);
                callRecord.put("direction", "incoming");
                callRecord.put("status", "rejected");
                callRecord.put("callType", callRequest.getType());
                callRecord.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                callRecord.put("roomId", callRequest.getRoomId());
            } else {
                // Reached when the REJECT_CALL intent carried neither request.
                Log.e(TAG, "No valid call request provided for saving rejected call");
                return;
            }

            // The body is serialized once here; the background thread only reads callRecord for
            // its log line.
            RequestBody body = RequestBody.create(callRecord.toString(), JSON);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            // execute() blocks, and network I/O on the main thread is not allowed on Android, so
            // the request runs on its own thread and the result is only logged.
            new Thread(() -> {
                // try-with-resources closes the response, and with it the body read in the error
                // branch.
                try (okhttp3.Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Rejected call saved to server with callType: " + callRecord.getString("callType") + ", JSON: " + callRecord.toString());
                    } else {
                        Log.e(TAG, "Failed to save rejected call, response code: " + response.code() + ", response body: " + (response.body() != null ? response.body().string() : "null"));
                    }
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "Error saving rejected call: " + e.getMessage());
                }
            }).start();
        } catch (JSONException e) {
            Log.e(TAG, "Error creating rejected call JSON: " + e.getMessage());
        }
    }

    /**
     * Final teardown that mirrors cleanupAndReconnect without scheduling a new connection, then
     * releases both media players.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The heartbeat is stopped first, so a beat that runs after the client is cleared cannot
        // start a reconnect.
        stopHeartbeat();
        try {
            // Subscriptions are disposed before the disconnect, so their error handlers do not run
            // during shutdown.
            if (stompClient != null) {
                for (Disposable disposable : messageSubscriptions) disposable.dispose();
                messageSubscriptions.clear();
                subscribedChatIds.clear();
                if (typingSubscription != null && !typingSubscription.isDisposed()) {
                    typingSubscription.dispose();
                    typingSubscription = null;
                    Log.d(TAG, "Typing subscription disposed in onDestroy");
                }
                stompClient.disconnect();
                stompClient = null;
                Log.d(TAG, "Disconnected WebSocket for STOP_SERVICE");
            }
            // Releasing the players here stops any ringing or message sound when the service ends.
            releaseCallMediaPlayer();
            releaseNotificationMediaPlayer();
            Log.d(TAG, "CallService destroyed");
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup and stop: " + e.getMessage());
        }
        stopSelf();
    }
}
