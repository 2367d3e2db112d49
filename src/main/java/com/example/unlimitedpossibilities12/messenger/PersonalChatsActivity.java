/*
 * Lists the signed-in user's private chats and turns call broadcasts into accept or reject
 * dialogs. onCreate builds an adapter over the shared privateChats list, and fetchPrivateChats
 * reloads that list from the API. It then calls fetchChatPartners and fetchLastMessages; each
 * counts down its outstanding requests and refreshes the adapter once, when the last one finishes.
 * Receivers registered in onStart and removed in onStop bring in call requests, chat
 * notifications, call endings and partner online status. A bound CallService plays the ring and
 * sends accept or reject signals. incomingCall and incomingGroupCall hold the pending call from
 * the moment its dialog is shown until the user answers or an end-call broadcast clears it.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen holding the private chat list and the incoming-call handling; the fields below are shared
 * between lifecycle callbacks, network callbacks and broadcast receivers.
 */
public class PersonalChatsActivity extends AppCompatActivity {

    private static final String TAG = "PersonalChatsActivity";
    /**
     * Local broadcast actions this screen listens for; the user-status action is written inline in
     * onStart.
     */
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";
    private static final String ACTION_NEW_NOTIFICATION = "com.example.unlimitedpossibilities12.NEW_NOTIFICATION";
    private static final String ACTION_END_CALL = "com.example.unlimitedpossibilities12.END_CALL";
    private ApiService apiService;
    private RecyclerView chatsRecyclerView;
    private SearchView searchView;
    private TextView titleTextView;
    private PrivateChatsAdapter chatsAdapter;
    /**
     * Full, unfiltered chat list; filtering always reads from here and passes the adapter a
     * filtered list or a copy, so a search never removes entries from this list.
     */
    private List<Chat> privateChats;
    /**
     * Only the adapter's initial partner map; fetchChatPartners builds a fresh map and hands it
     * over through updateChatPartners instead of filling this one.
     */
    private Map<Long, User> chatPartners;
    /**
     * Stays -1 when the launching intent carries no "currentUserId" extra; every API call below
     * sends it as is.
     */
    private int currentUserId;
    private String currentUserName;
    /**
     * Set by a click on the root content view and never reset; showIncomingCallDialog plays the
     * ring sound only once this is true.
     */
    private boolean userInteracted = false;
    /**
     * True only between onServiceConnected and onServiceDisconnected or unbinding; it is checked
     * together with callService before any service call.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false;
    private MediaPlayer mediaPlayer;
    private CallService callService;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver endCallReceiver;
    /**
     * Pending one-to-one call from the time its dialog is shown until accept, reject or a matching
     * END_CALL clears it.
     */
    private CallRequest incomingCall;
    private GroupCallRequest incomingGroupCall;
    private BroadcastReceiver userStatusReceiver;
    /**
     * Starts true so the first onResume loads again; a successful fetch clears it, and opening a
     * chat or a chat notification sets it again.
     */
    private boolean shouldRefreshChats = true;

    /**
     * Binding is asynchronous, so the launching intent is handled from onServiceConnected; that
     * way a call dialog opened from the intent can use the service for sound and signaling.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            handleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_chats);

        // Portrait is locked here and again in onStart, because onStop releases the lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        apiService = ApiClient.getApiService();
        mediaPlayer = null;

        titleTextView = findViewById(R.id.title_text_view);
        chatsRecyclerView = findViewById(R.id.chats_recycler_view);
        searchView = findViewById(R.id.search_view);

        // Missing extra gives -1 (see the field).
        currentUserId = getIntent().getIntExtra("currentUserId", -1);
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Falls back to "User" when no username is stored; partner-name parsing compares chat
        // names against this value.
        currentUserName = prefs.getString("username", "User");
        Log.d(TAG, "Current user: id=" + currentUserId + ", username=" + currentUserName);

        privateChats = new ArrayList<>();
        chatPartners = new HashMap<>();
        chatsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reports taps through navigateToPrivateChat and long-press menus through
        // showContextMenu, both keyed by chat id.
        chatsAdapter = new PrivateChatsAdapter(
                this,
                privateChats,
                chatPartners,
                currentUserName,
                this::navigateToPrivateChat,
                this::showContextMenu
        );
        chatsRecyclerView.setAdapter(chatsAdapter);

        titleTextView.setText(currentUserName + "'s private chats");
        // Starts loading at once; the load does not depend on the service binding below.
        fetchPrivateChats();

        setupSearchView();

        // Only clicks that reach the root content view count as interaction; children that consume
        // their own clicks do not set the flag.
        findViewById(android.R.id.content).setOnClickListener(v -> userInteracted = true);

        Intent serviceIntent = new Intent(this, CallService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the result arrives
        // later in connection.
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        ImageView assistantIcon = findViewById(R.id.assistant_icon);
        assistantIcon.setOnClickListener(v -> {
            AssistantChatDialogFragment dialog = new AssistantChatDialogFragment();
            dialog.show(getSupportFragmentManager(), "AssistantChatDialog");
        });
        assistantIcon.bringToFront();
        // Scales the icon up while pressed and back down on release or cancel.
        assistantIcon.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate()
                            .scaleX(1.20f).scaleY(1.20f)
                            .alpha(0.9f)
                            .setDuration(80)
                            .setInterpolator(new AccelerateInterpolator())
                            .start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate()
                            .scaleX(1f).scaleY(1f)
                            .alpha(1f)
                            .setDuration(220)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener above still opens
            // the assistant dialog.
            return false;
        });

        setupDarkSearchView();

        // When both extras are present, the one-to-one request wins and the group request is
        // ignored; nothing is shown once the activity is finishing or destroyed.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received broadcast: " + intent.toString());
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                GroupCallRequest groupCallRequest = (GroupCallRequest) intent.getSerializableExtra("groupCallRequest");
                if (callRequest != null && !isFinishing() && !isDestroyed()) {
                    showIncomingCallDialog(callRequest);
                } else if (groupCallRequest != null && !isFinishing() && !isDestroyed()) {
                    incomingGroupCall = groupCallRequest;
                    showIncomingGroupCallDialog(groupCallRequest);
                } else {
                    Log.w(TAG, "Received call broadcast but activity is not in a valid state or no valid request. Extras: " + intent.getExtras());
                }
            }
        };

        // Refreshes the list only for notifications whose text contains "(chatId: N)"; for
        // example, "New message (chatId: 42)" yields 42, while text without that pattern is only
        // logged.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String notification = intent.getStringExtra("notification");
                if (notification != null) {
                    Pattern pattern = Pattern.compile("\\(chatId: (\\d+)\\)");
                    Matcher matcher = pattern.matcher(notification);
                    // -1 marks "no id found", which is also what a parse failure leaves behind.
                    long chatId = -1;
                    if (matcher.find()) {
                        try {
                            // The regex accepts any run of digits, so a number too large for a
                            // long, such as 20 digits, reaches this catch and leaves chatId at -1.
                            chatId = Long.parseLong(matcher.group(1));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error parsing chatId: " + e.getMessage());
                        }
                    }
                    if (chatId != -1) {
                        Toast.makeText(PersonalChatsActivity.this, notification, Toast.LENGTH_LONG).show();
                        shouldRefreshChats = true;
                        fetchPrivateChats();
                    } else {
                        Log.w(TAG, "No valid chatId in notification: " + notification);
                    }
                }
            }
        };

        // Dismisses the matching incoming call dialog when a call ends
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received END_CALL broadcast with intent: " + intent.toString());
                String roomId = intent.getStringExtra("roomId");
                Log.d(TAG, "END_CALL for roomId: " + roomId + ", incomingCall: " +
                        (incomingCall != null ? incomingCall.getRoomId() : "null") +
                        ", incomingGroupCall: " + (incomingGroupCall != null ? incomingGroupCall.getRoomId() : "null"));

                // A broadcast without roomId returns before the toast, so the user is told about a
                // cancelled call only when an id is present.
                if (roomId == null) {
                    Log.e(TAG, "roomId is null in END_CALL broadcast");
                    return;
                }

                FragmentManager fragmentManager = getSupportFragmentManager();

                // The one-to-one call is checked before the group call; the dialog is looked up by
                // the same tag it was shown with.
                if (incomingCall != null && roomId.equals(incomingCall.getRoomId())) {
                    Log.d(TAG, "Processing endCall for matching roomId: " + roomId);
                    IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) fragmentManager.
                            findFragmentByTag("IncomingCallDialog");
                    if (dialog != null && dialog.isAdded()) {
                        try {
                            // dismissAllowingStateLoss avoids an exception when the broadcast
                            // arrives after the fragment state has been saved.
                            dialog.dismissAllowingStateLoss();
                            Log.d(TAG, "Incoming call dialog dismissed for roomId: " + roomId);
                        } catch (Exception e) {
                            Log.e(TAG, "Error dismissing dialog: " + e.getMessage());
                        }
                    } else {
                        Log.d(TAG, "No active dialog found for IncomingCallDialog");
                    }
                    // Cleared even when no dialog was found, so a later accept or reject for this
                    // room becomes a no-op.
                    incomingCall = null;
                    Log.d(TAG, "incomingCall reset for roomId: " + roomId);
                } else if (incomingGroupCall != null && roomId.equals(incomingGroupCall.getRoomId())) {
                    Log.d(TAG, "Processing endCall for group call roomId: " + roomId);
                    IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) fragmentManager.
                            findFragmentByTag("IncomingGroupCallDialog");
                    if (dialog != null && dialog.isAdded()) {
                        try {
                            dialog.dismissAllowingStateLoss();
                            Log.d(TAG, "Incoming group call dialog dismissed for roomId: " + roomId);
                        } catch (Exception e) {
                            Log.e(TAG, "Error dismissing group call dialog: " + e.getMessage());
                        }
                    } else {
                        Log.d(TAG, "No active dialog found for IncomingGroupCallDialog");
                    }
                    incomingGroupCall = null;
                    Log.d(TAG, "incomingGroupCall reset for roomId: " + roomId);
                } else {
                    Log.w(TAG, "No matching call for roomId: " + roomId +
                            ", current incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null") +
                            ", incomingGroupCall: " + (incomingGroupCall != null ? incomingGroupCall.getRoomId() : "null"));
                }

                // The toast is shown for every broadcast that has a roomId, including ones that
                // matched no pending call.
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(PersonalChatsActivity.this, "The call was cancelled.", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Toast shown for roomId: " + roomId);
                }
            }
        };

        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing userId extra reads as -1 and is rejected below; a missing "online"
                // extra reads as offline.
                long userId = intent.getLongExtra("userId", -1);
                boolean isOnline = intent.getBooleanExtra("online", false);
                Log.d(TAG, "Received user status update: userId=" + userId + ", isOnline=" + isOnline + ", intent action=" + intent.getAction());
                if (userId != -1) {
                    Log.d(TAG, "Calling updatePartnerStatus for userId=" + userId + ", chatPartners size=" + chatPartners.size());
                    // Only the adapter is updated here; whether a matching partner exists is left
                    // to it.
                    chatsAdapter.updatePartnerStatus(userId, isOnline);
                } else {
                    Log.w(TAG, "Invalid userId in status update");
                }
            }
        };
    }

    private void setupSearchView() {
        // Filtering runs on every keystroke, so submit returns false and leaves the SearchView's
        // default submit handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterChats(newText);
                return true;
            }
        });
    }

    /**
     * Matches the query as a case-insensitive substring of the chat partner's name, not the raw
     * chat name. For example, query " Bo " becomes "bo", and for user alice, chat "alice_bob"
     * gives partner "bob", which contains it. An empty query matches every chat; chats whose
     * partner name cannot be parsed give "" and match only an empty query.
     */
    public void filterChats(String query) {
        List<Chat> filteredChats = new ArrayList<>();
        String lowercaseQuery = query.trim().toLowerCase();

        for (Chat chat : privateChats) {
            String partnerName = getChatPartnerName(chat.getName()).toLowerCase();
            if (partnerName.contains(lowercaseQuery)) {
                filteredChats.add(chat);
            }
        }

        chatsAdapter.updateChats(filteredChats);
        Log.d(TAG, "Filtered chats: " + filteredChats.size() + " for query: " + query);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps every resume from reloading; it is set again when leaving for a chat, so
        // coming back shows new messages.
        if (shouldRefreshChats) {
            fetchPrivateChats();
        }
    }

    /**
     * Receivers live only between onStart and onStop, so broadcasts sent while the screen is
     * stopped are not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                callReceiver, new IntentFilter(ACTION_SHOW_CALL_DIALOG));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                notificationReceiver, new IntentFilter(ACTION_NEW_NOTIFICATION));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                endCallReceiver, new IntentFilter(ACTION_END_CALL));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                userStatusReceiver, new IntentFilter("com.example.unlimitedpossibilities12.USER_STATUS"));

        Log.d(TAG, "Receivers registered in onStart, including endCallReceiver for " + ACTION_END_CALL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        Log.d(TAG, "Receivers unregistered in onStop, including endCallReceiver");

        // Releases the orientation lock while the screen is not visible; onStart locks it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Replaces the whole chat list with the server's list, then updates partners and last
     * messages. shouldRefreshChats is cleared only on success, so after a failure the next
     * onResume tries again.
     */
    private void fetchPrivateChats() {
        apiService.getPrivateChats(currentUserId).enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Chat> fetchedChats = response.body();
                    Log.d(TAG, "Fetched " + fetchedChats.size() + " private chats");
                    for (Chat chat : fetchedChats) {
                        Log.d(TAG, "Chat: id=" + chat.getId() + ", name=" + chat.getName());
                    }
                    // The list is changed and the adapter updated on the UI thread, and the two
                    // follow-up fetches start only after privateChats holds the new chats, since
                    // both iterate over it.
                    runOnUiThread(() -> {
                        privateChats.clear();
                        privateChats.addAll(fetchedChats);
                        Log.d(TAG, "privateChats updated with " + privateChats.size() + " chats");

                        // Reapplies the current search text so a reload does not undo an active
                        // filter.
                        if (!searchView.getQuery().toString().isEmpty()) {
                            filterChats(searchView.getQuery().toString());
                        } else {
                            // The adapter gets a copy, so later filtering or removal in
                            // privateChats does not change the adapter's list behind its back.
                            chatsAdapter.updateChats(new ArrayList<>(privateChats));
                        }

                        fetchChatPartners();
                        fetchLastMessages();
                        shouldRefreshChats = false;
                    });
                } else {
                    Log.e(TAG, "Failed to fetch private chats: HTTP " + response.code());
                    Toast.makeText(PersonalChatsActivity.this, "Failed to fetch private chats", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Chat>> call, Throwable t) {
                Log.e(TAG, "Error fetching private chats: " + t.getMessage());
                Toast.makeText(PersonalChatsActivity.this, "Error fetching chats: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up each chat's partner by the username parsed from the chat name, storing results
     * keyed by chat id. A counter starts at the chat count; every callback and every skipped chat
     * lowers it, and the one that reaches zero hands the whole map to the adapter. For example, 3
     * chats with one unparseable name go 3→2 when that chat is skipped, then 1 and 0 as the two
     * responses arrive; the second response publishes.
     */
    private void fetchChatPartners() {
        if (privateChats.isEmpty()) {
            Log.d(TAG, "No private chats to fetch partners for");
            return;
        }
        // A fresh map per fetch, so partners of deleted chats do not carry over.
        Map<Long, User> partners = new HashMap<>();
        AtomicInteger pendingRequests = new AtomicInteger(privateChats.size());
        for (Chat chat : privateChats) {
            String partnerName = getChatPartnerName(chat.getName());
            if (partnerName.isEmpty()) {
                Log.w(TAG, "Empty partner name for chat " + chat.getId());
                // Skipped chats still count down; otherwise the counter could never reach zero.
                pendingRequests.decrementAndGet();
                continue;
            }
            apiService.getUserByUsername(partnerName).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        User partner = response.body();
                        // Keyed by chat id, not user id, which is how the adapter looks partners
                        // up per row.
                        partners.put(chat.getId(), response.body());
                        Log.d(TAG, "Fetched partner " + partnerName + " for chat " + chat.getId());

                        // Запрос статуса онлайн, если callService подключен
                        if (isBound && callService != null && callService.getStompClient() != null && callService.getStompClient().isConnected()) {
                            callService.requestUserStatus(partner.getId());
                            Log.d(TAG, "Requested status for userId=" + partner.getId());
                        }
                    } else {
                        Log.e(TAG, "Failed to fetch partner " + partnerName + ": HTTP " + response.code());
                    }
                    // Failed HTTP responses count down too, so a partial map is still published.
                    if (pendingRequests.decrementAndGet() == 0) {
                        Log.d(TAG, "All partners fetched, updating adapter with " + partners.size() + " partners");
                        runOnUiThread(() -> chatsAdapter.updateChatPartners(partners));
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    Log.e(TAG, "Error fetching partner " + partnerName + ": " + t.getMessage());
                    if (pendingRequests.decrementAndGet() == 0) {
                        Log.d(TAG, "All partners fetched (with errors), updating adapter with " + partners.size() + " partners");
                        runOnUiThread(() -> chatsAdapter.updateChatPartners(partners));
                    }
                }
            });
        }
    }

    /**
     * Sets the preview text, timestamp and unread count directly on the Chat objects in
     * privateChats. The adapter's lists hold the same objects (copies of the list, not of the
     * chats), so notifyDataSetChanged or a re-filter shows the new values once the last request
     * finishes.
     */
    private void fetchLastMessages() {
        AtomicInteger pendingRequests = new AtomicInteger(privateChats.size());

        for (Chat chat : privateChats) {
            apiService.getMessagesByChatId(chat.getId()).enqueue(new Callback<List<Message>>() {
                @Override
                public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (!response.body().isEmpty()) {
                            // The last element of the response is used as the newest message.
                            Message lastMessage = response.body().get(response.body().size() - 1);
                            chat.setLastMessage(lastMessage.getContent());
                            chat.setTimestamp(lastMessage.getTimestamp());
                            chat.setUnreadCount(calculateUnreadCount(response.body()));
                        } else {
                            // An empty history gets placeholder text, an empty timestamp and zero
                            // unread messages.
                            chat.setLastMessage("No messages yet");
                            chat.setTimestamp("");
                            chat.setUnreadCount(0);
                        }
                    }
                    // A non-successful response leaves the chat's fields unchanged but still
                    // counts toward completion.
                    if (pendingRequests.decrementAndGet() == 0) {
                        runOnUiThread(() -> {
                            // Runs the filter again rather than only notifying the adapter, so an
                            // active search shows the updated chat objects.
                            if (!searchView.getQuery().toString().isEmpty()) {
                                filterChats(searchView.getQuery().toString());
                            } else {
                                chatsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<List<Message>> call, Throwable t) {
                    Log.e(TAG, "Error fetching messages for chat " + chat.getId() + ": " + t.getMessage());
                    if (pendingRequests.decrementAndGet() == 0) {
                        runOnUiThread(() -> {
                            if (!searchView.getQuery().toString().isEmpty()) {
                                filterChats(searchView.getQuery().toString());
                            } else {
                                chatsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Counts messages that are unread and sent by someone else; messages with no sender are
     * skipped. For example, with currentUserId 7, the messages [unread from 5, read from 5, unread
     * from 7] give 1.
     */
    private int calculateUnreadCount(List<Message> messages) {
        int unreadCount = 0;
        for (Message message : messages) {
            if (!message.isRead() && message.getSender() != null && message.getSender().getId() != currentUserId) {
                unreadCount++;
            }
        }
        return unreadCount;
    }

    /**
     * Splits the chat name on underscores and returns the name that is not the current user.
     * "alice_bob" and "alice_bob_secret" both give "bob" for user alice. When the user matches
     * neither part, the first part is returned. Any other shape, such as a username containing
     * "_", gives "".
     */
    private String getChatPartnerName(String chatName) {
        String[] parts = chatName.split("_");
        if (parts.length == 3 && parts[2].equals("secret")) {
            return parts[0].equals(currentUserName) ? parts[1] : parts[0];
        } else if (parts.length == 2) {
            return parts[0].equals(currentUserName) ? parts[1] : parts[0];
        }
        Log.w(TAG, "No partner name found in chatName: " + chatName);
        return "";
    }

    /**
     * Looks the chat up in the full list, not the filtered one, and opens the secret or regular
     * chat screen depending on its secret flag.
     */
    private void navigateToPrivateChat(long chatId) {
        for (Chat chat : privateChats) {
            if (chat.getId() == chatId) {
                Intent intent;
                if (chat.getIsSecret()) {
                    intent = new Intent(this, SecretPrivateChatActivity.class);
                } else {
                    intent = new Intent(this, PrivateChatActivity.class);
                }
                intent.putExtra("chatId", chatId);
                // Set before leaving so the list reloads when this screen resumes.
                shouldRefreshChats = true;
                startActivity(intent);
                return;
            }
        }
        Log.w(TAG, "Chat with id " + chatId + " not found in privateChats");
        Toast.makeText(this, "Chat not found", Toast.LENGTH_SHORT).show();
    }

    private void showContextMenu(long chatId, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add("Delete chat");
        popup.setOnMenuItemClickListener(item -> {
            // The menu item is matched by its title, so the string here must stay the same as the
            // one added above.
            if ("Delete chat".equals(item.getTitle())) {
                showDeleteChatDialog(chatId);
            }
            return true;
        });
        popup.show();
    }

    private void showDeleteChatDialog(long chatId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Delete Chat")
                .setMessage("Are you sure you want to delete this chat?")
                .setPositiveButton("Delete", (dialog, which) -> deleteChat(chatId))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Removes the chat for this user on the server, and only on success drops it from the local
     * list. It then sends checkAndDeleteChat without waiting for it; that response is only logged.
     */
    private void deleteChat(long chatId) {
        apiService.deleteChatFromUser(currentUserId, chatId).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Removes every local entry with this id, then refreshes the adapter the same
                    // way as after a fetch, keeping any active filter.
                    privateChats.removeIf(chat -> chat.getId() == chatId);
                    if (!searchView.getQuery().toString().isEmpty()) {
                        filterChats(searchView.getQuery().toString());
                    } else {
                        chatsAdapter.updateChats(new ArrayList<>(privateChats));
                    }
                    apiService.checkAndDeleteChat(chatId).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // ResponseBody.string() reads the body, which can only be done
                                // once.
                                Log.d(TAG, "Check and delete chat response: " + (response.body() != null ? response.body().string() : ""));
                            } catch (Exception e) {
                                Log.e(TAG, "Error reading check response: " + e.getMessage());
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG, "Error checking chat: " + t.getMessage());
                        }
                    });
                    // Shown as soon as the removal succeeds, without waiting for the check call.
                    Toast.makeText(PersonalChatsActivity.this, "Chat deleted successfully!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PersonalChatsActivity.this, "Failed to delete chat: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(PersonalChatsActivity.this, "Error deleting chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Acts only on intents flagged with "showCallDialog" or "showGroupCallDialog"; the one-to-one
     * flag wins if both are set, and a flag with no request object does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("showCallDialog", false)) {
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                if (callRequest != null) {
                    showIncomingCallDialog(callRequest);
                }
            } else if (intent.getBooleanExtra("showGroupCallDialog", false)) {
                GroupCallRequest groupCallRequest = (GroupCallRequest) intent.getSerializableExtra("groupCallRequest");
                if (groupCallRequest != null) {
                    incomingGroupCall = groupCallRequest;
                    showIncomingGroupCallDialog(groupCallRequest);
                }
            }
        }
    }

    /**
     * Returns early when the activity is finishing, when the fragment state is already saved
     * (showing the dialog would throw then), or when a dialog with this tag is still added. The
     * tag check stops repeated broadcasts for the same call from stacking dialogs.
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

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fragmentManager.
                findFragmentByTag("IncomingCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming call dialog already shown for roomId: " + callRequest.getRoomId());
            return;
        }
        // The accept and reject callbacks read the pending call from this field; a call that
        // arrives while a dialog is already shown leaves it to that dialog's call.
        incomingCall = callRequest;

        // Falls back to "User <callerId>" when the request has no caller name.
        String callerName = callRequest.getCallerName() != null ? callRequest.getCallerName() : "User " + callRequest.getCallerId();
        String notificationMessage;
        // Only "video" gets the video message; every other type, including types unknown here,
        // uses the voice message.
        switch (callRequest.getType()) {
            case "video":
                notificationMessage = getString(R.string.incoming_video_call, callerName);
                break;
            case "voice":
            default:
                notificationMessage = getString(R.string.incoming_voice_call, callerName);
                break;
        }
        Toast.makeText(this, notificationMessage, Toast.LENGTH_SHORT).show();

        // Sound needs both the bound service and an earlier user click (see userInteracted);
        // otherwise only the toast and dialog appear.
        if (isBound && callService != null && userInteracted) {
            callService.playCallSound();
            Log.d(TAG, "Call sound triggered via CallService for roomId: " + callRequest.getRoomId());
        }

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(
                callRequest,
                this::acceptCall,
                this::rejectCall
        );
        try {
            // endCallReceiver finds the dialog by this tag, so the two strings must match.
            dialog.show(fragmentManager, "IncomingCallDialog");
            Log.d(TAG, "IncomingCallDialog shown for roomId: " + callRequest.getRoomId() +
                    ", type: " + callRequest.getType());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingCallDialog: " + e.getMessage());
        }
    }

    /**
     * Same guards as showIncomingCallDialog, but under its own tag, so a group dialog and a
     * one-to-one dialog can be open at once. No ring sound is started from here.
     */
    private void showIncomingGroupCallDialog(GroupCallRequest groupCallRequest) {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot show group call dialog");
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            Log.w(TAG, "FragmentManager state is saved, cannot show group call dialog");
            return;
        }

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fragmentManager.
                findFragmentByTag("IncomingGroupCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming group call dialog already shown for roomId: " + groupCallRequest.getRoomId());
            return;
        }

        String initiatorName = groupCallRequest.getInitiatorName() != null ?
                groupCallRequest.getInitiatorName() : "User " + groupCallRequest.getInitiatorId();
        String notificationMessage = getString(R.string.incoming_group_call, initiatorName);
        Toast.makeText(this, notificationMessage, Toast.LENGTH_SHORT).show();

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(
                groupCallRequest,
                this::acceptGroupCall,
                this::rejectGroupCall
        );
        try {
            dialog.show(fragmentManager, "IncomingGroupCallDialog");
            Log.d(TAG, "IncomingGroupCallDialog shown for roomId: " + groupCallRequest.getRoomId());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingGroupCallDialog: " + e.getMessage());
        }
    }

    /**
     * Used when the service is not bound. It stops and releases this activity's own MediaPlayer if
     * one exists, and nulls the field so repeated calls do nothing. An IllegalStateException from
     * a player in the wrong state is logged.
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
     * Stops the ring and sends the acceptance signal first. It then looks up the caller and the
     * current user before opening the call screen. The accepted request is kept locally for those
     * callbacks, and incomingCall is cleared after the screen starts if it still holds that
     * request. When either lookup fails, no screen opens, a message is shown and incomingCall
     * stays set.
     */
    private void acceptCall() {
        if (incomingCall == null) {
            Log.e(TAG, "Cannot accept call: incomingCall is null");
            return;
        }
        final CallRequest acceptedCall = incomingCall;

        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("acceptCall", incomingCall.getRoomId());
        } else {
            Log.w(TAG, "CallService not bound, stopping sound locally");
            stopCallSoundLocally();
        }

        apiService.getUserById(incomingCall.getCallerId()).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    User caller = response.body();
                    String callerName = caller.getUsername();

                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                User recipient = response.body();
                                String recipientName = recipient.getUsername();

                                Intent intent;
                                // Picks the call screen from the request type: "video",
                                // "translate" and "voice_secure" each have their own screen, and
                                // anything else falls back to the plain voice call.
                                switch (acceptedCall.getType()) {
                                    case "video":
                                        intent = new Intent(PersonalChatsActivity.this, VideoCallActivity.class);
                                        break;
                                    case "translate":
                                        intent = new Intent(PersonalChatsActivity.this, VoiceCallWithTranslateActivity.class);
                                        break;
                                    case "voice_secure":
                                        intent = new Intent(PersonalChatsActivity.this, SecureVoiceCallActivity.class);
                                        break;
                                    case "voice":
                                    default:
                                        intent = new Intent(PersonalChatsActivity.this, VoiceCallActivity.class);
                                        break;
                                }
                                // Ids are passed as strings, and isCaller false marks this side as
                                // the answering party.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(acceptedCall.getCallerId()));
                                intent.putExtra("roomId", acceptedCall.getRoomId());
                                intent.putExtra("isCaller", false);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", acceptedCall.getCallerName());
                                startActivity(intent);
                                Toast.makeText(PersonalChatsActivity.this,
                                        "video".equals(acceptedCall.getType()) ?
                                                getString(R.string.video_call_accepted) :
                                                getString(R.string.voice_call_accepted),
                                        Toast.LENGTH_SHORT).show();
                                // Cleared only here, on the path where the call screen was
                                // started.
                                if (incomingCall == acceptedCall) {
                                    incomingCall = null;
                                }
                            } else {
                                Log.e(TAG, "Failed to fetch recipient info: HTTP " + response.code());
                                Toast.makeText(PersonalChatsActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e(TAG, "Error fetching recipient info: " + t.getMessage());
                            Toast.makeText(PersonalChatsActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to fetch caller info: HTTP " + response.code());
                    Toast.makeText(PersonalChatsActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Error fetching caller info: " + t.getMessage());
                Toast.makeText(PersonalChatsActivity.this, "Could not open the call", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops the ring and sends the reject signal, or stops local sound when unbound, then clears
     * the pending call so later END_CALL broadcasts for it no longer match.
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
        Toast.makeText(this, getString(R.string.call_rejected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Accepts the pending group call and opens the group call screen with the initiator and
     * recipient list from the request.
     */
    private void acceptGroupCall() {
        if (incomingGroupCall == null) {
            Log.e(TAG, "Cannot accept group call: incomingGroupCall is null");
            return;
        }

        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("acceptCall", incomingGroupCall.getRoomId());
        } else {
            Log.w(TAG, "CallService not bound, stopping sound locally");
            stopCallSoundLocally();
        }

        Intent intent = new Intent(PersonalChatsActivity.this, GroupCallActivity.class);
        // The initiator id is held as a string and passed as an int; a non-numeric id throws
        // NumberFormatException here.
        intent.putExtra("initiatorId", Integer.parseInt(incomingGroupCall.getInitiatorId()));
        intent.putExtra("initiatorName", incomingGroupCall.getInitiatorName());
        // Copied into an ArrayList because putStringArrayListExtra takes that type.
        intent.putStringArrayListExtra("selectedUsersIds", new ArrayList<>(incomingGroupCall.getRecipientIds()));
        intent.putExtra("roomId", incomingGroupCall.getRoomId());
        intent.putExtra("isInitiator", false);
        startActivity(intent);
        Toast.makeText(this, "Group call accepted", Toast.LENGTH_SHORT).show();
        incomingGroupCall = null;
    }

    /**
     * Same flow as rejectCall for the pending group call, but without a toast.
     */
    private void rejectGroupCall() {
        if (incomingGroupCall == null) {
            Log.e(TAG, "Cannot reject group call: incomingGroupCall is null");
            return;
        }

        if (isBound && callService != null) {
            callService.stopCallSound();
            callService.sendSignal("rejectCall", incomingGroupCall.getRoomId());
        } else {
            Log.w(TAG, "CallService not bound, stopping sound locally");
            stopCallSoundLocally();
        }

        incomingGroupCall = null;
        Log.d(TAG, "Group call rejected");
    }

    /**
     * Styles the SearchView by looking up its internal AppCompat child views by id; each lookup is
     * null-checked, so a missing child is simply left unstyled.
     */
    private void setupDarkSearchView() {
        searchView.setBackgroundResource(R.drawable.search_view_background_dark);

        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        EditText searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            searchEditText.setTextColor(android.graphics.Color.parseColor("#E2E8F0"));
            searchEditText.setHintTextColor(android.graphics.Color.parseColor("#94A3B8"));
            searchEditText.setHint("Search chats...");
        }

        ImageView searchIcon = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
        if (searchIcon != null) {
            searchIcon.setColorFilter(android.graphics.Color.parseColor("#94A3B8"));
        }

        ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        if (closeButton != null) {
            closeButton.setColorFilter(android.graphics.Color.parseColor("#94A3B8"));
        }
    }

    /**
     * setIntent makes the new intent the one onServiceConnected reads through getIntent(). When
     * the service is already bound, the intent is handled at once; otherwise it is handled once
     * binding completes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (isBound && callService != null) {
            handleIntent(intent);
        }
    }

    /**
     * Releases any local MediaPlayer, unbinds only if a binding was made so unbindService is not
     * called twice, and unregisters the receivers once more.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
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

        if (isBindRequested) {
            unbindService(connection);
            isBindRequested = false;
            isBound = false;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        Log.d(TAG, "Receivers unregistered in onDestroy");
    }

}
