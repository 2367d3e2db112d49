/*
 * Runs the messenger's main screen: a bottom navigation switches between a users list, public
 * group chats, call history and a profile fragment, each filled from ApiService through
 * asynchronous Retrofit callbacks. The logged-in user is held in the single int currentUserId. It
 * is read from the "prefs" SharedPreferences at start, written by the login dialog and cleared on
 * logout, and -1 means nobody is logged in, which blocks chats, calls and the profile. A bound
 * CallService and seven local broadcast receivers, registered in onStart and removed in onStop,
 * bring incoming one-to-one and group calls, cancellations, chat updates, presence and profile
 * changes into the screen. An incoming call is kept in incomingCall or incomingGroupCall until the
 * dialog's accept or reject callback uses it up.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.App;
import com.example.unlimitedpossibilities12.api.Call;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Callback;
import retrofit2.Response;

public class MessengerMainActivity extends AppCompatActivity {
    private static final String TAG = "MessengerMainActivity";
    private ApiService apiService;
    private Toolbar toolbar;
    private LinearLayout callsContainer;
    private LinearLayout actionBar;
    private RecyclerView chatsRecyclerView;
    private RecyclerView usersRecyclerView;
    private EditText searchUsersEditText;
    private EditText searchChatsEditText;
    private EditText chatNameEditText;
    private MaterialButton createChatButton;
    private MaterialButton createUserButton;
    private MaterialButton loginButton;
    private MaterialButton logoutButton;
    private LinearLayout navUsersLayout;
    private LinearLayout navChatsLayout;
    private LinearLayout navCallsLayout;
    private LinearLayout navProfileLayout;
    private ImageView navUsersIcon;
    private ImageView navChatsIcon;
    private ImageView navCallsIcon;
    private ImageView navProfileIcon;
    private ShapeableImageView navProfileAvatar;
    private TextView navUsersText;
    private TextView navChatsText;
    private TextView navCallsText;
    private TextView navProfileText;
    private TextView titleTextView;
    private ProfileFragment profileFragment;
    private RecyclerView callsRecyclerView;
    private FloatingActionButton createGroupCallButton;
    private CallsAdapter callsAdapter;
    /**
     * Last user list from the server, replaced as a whole by fetchUsers. updateProfileIcon
     * searches it for the current user's avatar, and every calls refresh passes it to
     * callsAdapter, so call rows are matched against whatever users were loaded last.
     */
    private List<User> usersList = new ArrayList<>();
    /**
     * Holds only public group chats, because fetchChats drops private and secret chats before
     * storing them. fetchLastMessages then fills each entry's preview, timestamp and unread count
     * in place, so the adapter gets the same Chat objects once they are complete.
     */
    private List<Chat> chatsList = new ArrayList<>();
    private LinearLayout usersContainer;
    private LinearLayout chatsContainer;
    private UsersAdapter usersAdapter;
    private ChatsAdapter chatsAdapter;
    /**
     * -1 is the logged-out value checked throughout the activity. The saved value is loaded from
     * SharedPreferences near the end of onCreate, after the adapters have already been built with
     * -1.
     */
    private int currentUserId = -1;
    private boolean userInteracted = false;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver chatUpdatedReceiver;
    private BroadcastReceiver messageReceiver;
    private CallService callService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or unbinding in
     * onDestroy. Every use of callService checks this flag together with a non-null callService,
     * and falls back to local handling otherwise.
     */
    private boolean isBound = false;
    /**
     * The pending one-to-one call, kept from the broadcast or launch intent until accept, reject
     * or a matching END_CALL clears it. The accept and reject callbacks take no argument and read
     * this field, so it must be set before the dialog is shown.
     */
    private CallRequest incomingCall;
    /**
     * Pending group call, set and cleared the same way as incomingCall, except that END_CALL
     * broadcasts never touch it.
     */
    private GroupCallRequest incomingGroupCall;
    /**
     * Local ringtone player, used only on the fallback stop path when CallService is not bound.
     * onCreate starts it as null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set when a group chat is opened, so that onResume reloads the chat list once after returning
     * and picks up new previews and unread counts.
     */
    private boolean shouldRefreshChats = false;
    /**
     * Call history for the current user. fetchCalls sorts it newest first, and single and bulk
     * deletions shrink it in place before it is pushed to callsAdapter.
     */
    private List<Call> callsList = new ArrayList<>();
    private BroadcastReceiver endCallReceiver;
    private BroadcastReceiver profileUpdatedReceiver;

    /**
     * Action strings for the local broadcasts received here. A sender must use exactly these
     * values, because onStart filters on them.
     */
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";
    private static final String ACTION_NEW_NOTIFICATION = "com.example.unlimitedpossibilities12.NEW_NOTIFICATION";
    private static final String ACTION_CHAT_UPDATED = "com.example.unlimitedpossibilities12.CHAT_UPDATED";
    private static final String ACTION_NEW_MESSAGE = "com.example.unlimitedpossibilities12.NEW_MESSAGE";
    private static final String ACTION_END_CALL = "com.example.unlimitedpossibilities12.END_CALL";
    private BroadcastReceiver userStatusReceiver;

    /**
     * Binding is asynchronous, so the launch intent is processed only once the service exists.
     * handleIntent(getIntent()) here covers an activity started with call-dialog extras, and
     * onNewIntent defers to this path while the service is not yet bound.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because onCreate binds to CallService by class in this app, so the
            // binder returned is that service's LocalBinder.
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            handleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // callService is nulled so that later accept, reject, login and logout calls take
            // their local fallback paths instead of calling into a dead service.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_messenger);
        // Portrait is requested here and again in onStart, and released in onStop, so the lock
        // applies only while this screen is started.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        apiService = ApiClient.getApiService();
        mediaPlayer = null;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's built-in title is hidden, and titleTextView carries the heading for each
        // tab instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loginButton = findViewById(R.id.login_button);
        logoutButton = findViewById(R.id.logout_button);
        titleTextView = findViewById(R.id.title_text_view);
        usersContainer = findViewById(R.id.users_container);
        chatsContainer = findViewById(R.id.chats_container);
        usersRecyclerView = findViewById(R.id.users_recycler_view);
        chatsRecyclerView = findViewById(R.id.chats_recycler_view);
        searchUsersEditText = findViewById(R.id.search_users_edit_text);
        searchChatsEditText = findViewById(R.id.search_chats_edit_text);
        chatNameEditText = findViewById(R.id.chat_name_edit_text);
        createChatButton = findViewById(R.id.create_chat_button);
        createUserButton = findViewById(R.id.create_user_button);
        createGroupCallButton = findViewById(R.id.create_group_call_button);

        navUsersLayout = findViewById(R.id.nav_users_layout);
        navChatsLayout = findViewById(R.id.nav_chats_layout);
        navCallsLayout = findViewById(R.id.nav_calls_layout);
        navProfileLayout = findViewById(R.id.nav_profile_layout);
        navUsersIcon = findViewById(R.id.nav_users_icon);
        navChatsIcon = findViewById(R.id.nav_chats_icon);
        navCallsIcon = findViewById(R.id.nav_calls_icon);
        navProfileIcon = findViewById(R.id.nav_profile_icon);
        navProfileAvatar = findViewById(R.id.nav_profile_avatar);
        navUsersText = findViewById(R.id.nav_users_text);
        navChatsText = findViewById(R.id.nav_chats_text);
        navCallsText = findViewById(R.id.nav_calls_text);
        navProfileText = findViewById(R.id.nav_profile_text);

        // Each tab pairs a content switch with highlightTabs. highlightTabs recolours the tabs and
        // sets the final visibility of every container, so it runs after the showX call and has
        // the last word on what is visible.
        navUsersLayout.setOnClickListener(v -> {
            showUsers();
            highlightTabs(0);
        });

        navChatsLayout.setOnClickListener(v -> {
            showChats();
            highlightTabs(1);
        });

        navCallsLayout.setOnClickListener(v -> {
            showCalls();
            highlightTabs(2);
        });

        // The Profile tab is highlighted first. When nobody is logged in, a toast and the login
        // dialog follow instead of the explicit showProfile call.
        navProfileLayout.setOnClickListener(v -> {
            highlightTabs(3);
            if (currentUserId == -1) {
                Toast.makeText(this, "Please log in to view your profile", Toast.LENGTH_SHORT).show();
                showLoginDialog();
            } else {
                showProfile();
            }
        });

        ImageView assistantIcon = findViewById(R.id.assistant_icon);
        assistantIcon.setOnClickListener(v -> {
            // The assistant opens as a dialog fragment over the current tab. bringToFront below
            // keeps the icon above sibling views so it stays tappable.
            AssistantChatDialogFragment dialog = new AssistantChatDialogFragment();
            dialog.show(getSupportFragmentManager(), "AssistantChatDialog");
        });

        assistantIcon.bringToFront();

        // Press feedback only: on press the icon grows by 20% and fades slightly within 80 ms,
        // then eases back over 220 ms on release or cancel.
        assistantIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .alpha(0.9f)
                                .setDuration(80)
                                .setInterpolator(new AccelerateInterpolator())
                                .start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .alpha(1f)
                                .setDuration(220)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires and opens the assistant dialog.
                return false;
            }
        });

        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Tapping a user only shows a toast with the username, and no screen is opened from the
        // users list.
        usersAdapter = new UsersAdapter(
                user -> Toast.makeText(this, "Переход к " + user.getUsername(), Toast.LENGTH_SHORT).show()
        );
        // Opening a group chat requires a login, and the check reads currentUserId at tap time, so
        // it follows later logins. The chat id and name go to GroupChatsActivity as extras, and
        // shouldRefreshChats makes onResume reload previews on return.
        chatsAdapter = new ChatsAdapter(chat -> {
            if (currentUserId == -1) {
                Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Unauthorized user attempted to access group chat: " + chat.getId());
                return;
            }
            Intent intent = new Intent(this, GroupChatsActivity.class);
            intent.putExtra("chatId", chat.getId());
            intent.putExtra("chatName", chat.getName());
            shouldRefreshChats = true;
            startActivity(intent);
        });
        usersRecyclerView.setAdapter(usersAdapter);
        chatsRecyclerView.setAdapter(chatsAdapter);

        callsContainer = findViewById(R.id.calls_container);
        callsRecyclerView = findViewById(R.id.calls_recycler_view);
        callsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        actionBar = findViewById(R.id.action_bar);
        // The adapter is built while currentUserId is still -1, with the username read from prefs;
        // the updateUser call below supplies the saved id. Its listener sends single and bulk
        // deletions back to this activity, and the adapter also receives the action bar view and
        // apiService.
        callsAdapter = new CallsAdapter(currentUserId, getSharedPreferences("prefs", MODE_PRIVATE).getString("username", "Unknown"),
                new CallsAdapter.OnCallActionListener() {
                    @Override
                    public void onDeleteCall(long callId) {
                        deleteCall(callId);
                    }

                    @Override
                    public void onRedialCall(Call call) {
                    }

                    @Override
                    public void onDeleteSelectedCalls(List<Long> callIds) {
                        // Bulk delete is refused for logged-out users before any request is made.
                        if (currentUserId == -1) {
                            Toast.makeText(MessengerMainActivity.this, "You need to log in to delete calls", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Deletions run one after another with blocking execute() calls, so they
                        // go on a plain background thread. A failing id sets hasErrors but does
                        // not stop the remaining ids. Example: ids [4, 7, 9] where 7 returns 404
                        // removes 4 and 9 locally and ends with the partial-error toast.
                        new Thread(() -> {
                            boolean hasErrors = false;
                            for (Long callId : callIds) {
                                try {
                                    Response<Void> response = apiService.deleteCall(callId, currentUserId).execute();
                                    if (response.isSuccessful()) {
                                        runOnUiThread(() -> callsList.removeIf(c -> c.getId() == callId));
                                        Log.d(TAG, "Call deleted: id=" + callId);
                                    } else {
                                        Log.e(TAG, "Failed to delete call: id=" + callId + ", code=" + response.code());
                                        hasErrors = true;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Error deleting call: id=" + callId + ", error=" + e.getMessage());
                                    hasErrors = true;
                                }
                            }
                            // A final copy is needed because the lambda below can capture only
                            // effectively final locals, and hasErrors is reassigned inside the
                            // loop.
                            final boolean finalHasErrors = hasErrors;
                            // Adapter updates and toasts must happen on the main thread, so both
                            // are posted back once every id has been tried.
                            runOnUiThread(() -> {
                                callsAdapter.updateCalls(callsList, usersList);
                                Toast.makeText(MessengerMainActivity.this,
                                        finalHasErrors ? "Error deleting some calls" : "Selected calls deleted",
                                        Toast.LENGTH_SHORT).show();
                            });
                        }).start();
                    }
                }, actionBar, apiService);

// Update CallsAdapter with saved user data
        int savedUserId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("userId", -1);
        String savedUsername = getSharedPreferences("prefs", MODE_PRIVATE).getString("username", "Unknown");
        // Only a real saved id updates the adapter. Without one, the adapter keeps the -1 it was
        // built with.
        if (savedUserId != -1) {
            callsAdapter.updateUser(savedUserId, savedUsername);
            Log.d(TAG, "Updated CallsAdapter with user from SharedPreferences: userId=" + savedUserId + ", username=" + savedUsername);
        }

        callsRecyclerView.setAdapter(callsAdapter);

        createChatButton.setOnClickListener(v -> createChat());
        createUserButton.setOnClickListener(v -> showCreateUserDialog());
        loginButton.setOnClickListener(v -> showLoginDialog());
        logoutButton.setOnClickListener(v -> logoutUser());

        // Filtering runs after every edit, so each keystroke narrows or widens the visible users
        // at once.
        searchUsersEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                filterUsers(s.toString());
            }
        });

        // Same live filtering for chats. fetchLastMessages reapplies whatever term is in this
        // field when it refreshes the list.
        searchChatsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                filterChats(s.toString());
            }
        });

        // Marks that the user has tapped the screen's root content view.
        findViewById(android.R.id.content).setOnClickListener(v -> userInteracted = true);

        // The session is restored before the first fetches and before the login-dependent UI,
        // because updateLoginState and updateProfileIcon both read currentUserId. Chats and users
        // are fetched whether or not anyone is logged in.
        currentUserId = getSharedPreferences("prefs", MODE_PRIVATE).getInt("userId", -1);
        fetchChats();
        fetchUsers();
        updateLoginState();
        updateProfileIcon();
        // The Users tab is the starting screen.
        showUsers();
        highlightTabs(0);

        Intent serviceIntent = new Intent(this, CallService.class);
        // BIND_AUTO_CREATE creates CallService if needed. The connection callback is what delivers
        // a pending call intent through handleIntent.
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        createGroupCallButton.setOnClickListener(v -> {
            if (currentUserId == -1) {
                Toast.makeText(this, "You need to log in to start a group call", Toast.LENGTH_SHORT).show();
                return;
            }
            GroupCallUserSelectionDialogFragment dialog = GroupCallUserSelectionDialogFragment.newInstance(currentUserId);
            // The initiator gets a fresh random UUID as room id. Selected user ids are converted
            // to strings for the string-list extra, and isInitiator true separates this path from
            // acceptGroupCall, which sends false.
            dialog.setOnStartGroupCallListener((selectedUsers, initiatorId, initiatorName) -> {
                Intent intent = new Intent(this, GroupCallActivity.class);
                ArrayList<String> selectedUsersIds = new ArrayList<>();
                for (User user : selectedUsers) {
                    selectedUsersIds.add(String.valueOf(user.getId()));
                }
                intent.putStringArrayListExtra("selectedUsersIds", selectedUsersIds);
                intent.putExtra("initiatorId", initiatorId);
                intent.putExtra("initiatorName", initiatorName);
                intent.putExtra("isInitiator", true);
                intent.putExtra("roomId", UUID.randomUUID().toString());
                startActivity(intent);
            });
            dialog.show(getSupportFragmentManager(), "GroupCallUserSelectionDialog");
        });

// Initialize broadcast receivers
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
                GroupCallRequest groupCallRequest = (GroupCallRequest) intent.getSerializableExtra("groupCallRequest");

                if (callRequest != null && !isFinishing() && !isDestroyed()) {
                    showIncomingCallDialog(callRequest);
                } else if (groupCallRequest != null && !isFinishing() && !isDestroyed()) {
                    incomingGroupCall = groupCallRequest;
                    showIncomingGroupCallDialog(groupCallRequest);
                } else {
                    Log.w(TAG, "Received call broadcast but activity is not in a valid state or no valid request");
                }
            }
        };

        // A notification is shown only if its text contains a chat marker of the form "(chatId:
        // 42)", and only the first match is parsed. Text without the marker, or with a number too
        // large for a long, is logged and dropped.
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String notification = intent.getStringExtra("notification");
                if (notification != null) {
                    Pattern pattern = Pattern.compile("\\(chatId: (\\d+)\\)");
                    Matcher matcher = pattern.matcher(notification);
                    long chatId = -1;
                    if (matcher.find()) {
                        try {
                            chatId = Long.parseLong(matcher.group(1));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error parsing chatId: " + e.getMessage());
                        }
                    }
                    if (chatId != -1) {
                        Toast.makeText(MessengerMainActivity.this, notification, Toast.LENGTH_LONG).show();
                    } else {
                        Log.w(TAG, "No valid chatId in notification: " + notification);
                    }
                }
            }
        };

        // Any valid chat id triggers a full reload of all chats and their previews, not just the
        // named chat. A missing extra defaults to -1 and is ignored.
        chatUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long chatId = intent.getLongExtra("chatId", -1);
                if (chatId != -1) {
                    Log.d(TAG, "Received chat updated broadcast for chatId: " + chatId);
                    fetchChats();
                }
            }
        };

        // A new message anywhere reloads the whole chat list, which recomputes previews and unread
        // counts for every chat.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long chatId = intent.getLongExtra("chatId", -1);
                if (chatId != -1) {
                    Log.d(TAG, "Received new message for chatId: " + chatId);
                    fetchChats();
                }
            }
        };

        // Cancels only the pending one-to-one call whose room id matches the broadcast. A group
        // call, a stale room id or a missing room id is logged and left alone.
        endCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received END_CALL broadcast with intent: " + intent.toString());
                String roomId = intent.getStringExtra("roomId");
                Log.d(TAG, "END_CALL for roomId: " + roomId + ", incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null"));
                if (roomId == null) {
                    Log.e(TAG, "roomId is null in END_CALL broadcast");
                    return;
                }
                if (incomingCall != null && roomId.equals(incomingCall.getRoomId())) {
                    Log.d(TAG, "Processing endCall for matching roomId: " + roomId);
                    // The dialog is looked up by the same tag that showIncomingCallDialog uses.
                    // dismissAllowingStateLoss lets this work even after the activity's state has
                    // been saved.
                    IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) getSupportFragmentManager().findFragmentByTag("IncomingCallDialog");
                    if (dialog != null && dialog.isAdded()) {
                        try {
                            dialog.dismissAllowingStateLoss();
                            Log.d(TAG, "Incoming call dialog dismissed for roomId: " + roomId);
                        } catch (Exception e) {
                            Log.e(TAG, "Error dismissing dialog: " + e.getMessage());
                        }
                    } else {
                        Log.d(TAG, "No active dialog found for IncomingCallDialog");
                    }
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(MessengerMainActivity.this, "The caller cancelled the call.", Toast.LENGTH_LONG).show();
                        Log.d(TAG, "Toast shown for roomId: " + roomId);
                    }
                    // Clearing the field means any later accept or reject callback for this call
                    // logs and returns early.
                    incomingCall = null;
                    Log.d(TAG, "incomingCall reset for roomId: " + roomId);
                } else {
                    Log.w(TAG, "No matching incoming call for roomId: " + roomId + ", current incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null"));
                }
            }
        };
        // Presence changes go straight to the users adapter by id. A missing userId extra defaults
        // to -1 and is ignored, and a missing online flag counts as offline.
        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long userId = intent.getLongExtra("userId", -1);
                boolean online = intent.getBooleanExtra("online", false);
                if (userId != -1) {
                    usersAdapter.updateUserStatus(userId, online);
                    Log.d(TAG, "User status updated: userId=" + userId + ", online=" + online);
                }
            }
        };
        // Only updates for the logged-in user reload the users list and avatar. The immediate
        // updateProfileIcon call uses the current list, and fetchUsers calls it again once the new
        // avatar path has arrived.
        profileUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int updatedUserId = intent.getIntExtra("userId", -1);
                if (updatedUserId == currentUserId) {
                    Log.d(TAG, "Received PROFILE_UPDATED broadcast");
                    fetchUsers(); // Обновляем usersList с новыми данными
                    updateProfileIcon(); // Обновляем иконку профиля
                }
            }
        };
    }


    @Override
    protected void onStart() {
        // Receivers exist only while the activity is started, so broadcasts sent while it is
        // stopped are not received here. The user status and profile update actions are given
        // inline here rather than as constants.
        super.onStart();
        // Ensure portrait orientation when activity starts
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callReceiver, new IntentFilter(ACTION_SHOW_CALL_DIALOG));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationReceiver, new IntentFilter(ACTION_NEW_NOTIFICATION));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(chatUpdatedReceiver, new IntentFilter(ACTION_CHAT_UPDATED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter(ACTION_NEW_MESSAGE));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(endCallReceiver, new IntentFilter(ACTION_END_CALL));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userStatusReceiver, new IntentFilter("com.example.unlimitedpossibilities12.USER_STATUS"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(profileUpdatedReceiver, new IntentFilter("PROFILE_UPDATED"));
        Log.d(TAG, "Receivers registered in onStart, including endCallReceiver for " + ACTION_END_CALL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering mirrors onStart exactly, so every receiver registered there is removed
        // here. Portrait is then released.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(chatUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        if (profileUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(profileUpdatedReceiver);
        }
        Log.d(TAG, "Receivers unregistered in onStop, including endCallReceiver");
        // Reset orientation to allow other activities to handle their own orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Toggles only the users and chats containers. The calls and fragment containers are hidden by
     * highlightTabs, which every caller runs right after.
     */
    private void showUsers() {
        titleTextView.setText("Users");
        usersContainer.setVisibility(View.VISIBLE);
        chatsContainer.setVisibility(View.GONE);
    }

    private void showChats() {
        titleTextView.setText("Group Chats");
        usersContainer.setVisibility(View.GONE);
        chatsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the calls list and its group-call button, then loads the call history, which needs a
     * login.
     */
    private void showCalls() {
        titleTextView.setText("Calls");
        usersContainer.setVisibility(View.GONE);
        chatsContainer.setVisibility(View.GONE);
        callsContainer.setVisibility(View.VISIBLE);
        createGroupCallButton.setVisibility(View.VISIBLE);
        fetchCalls();
    }

    /**
     * Hides every list container and swaps the cached ProfileFragment into fragment_container. A
     * new fragment is created only when the cache is empty; login and logout force that by nulling
     * it, so the new fragment gets the new user id.
     */
    private void showProfile() {
        titleTextView.setVisibility(View.GONE);
        usersContainer.setVisibility(View.GONE);
        chatsContainer.setVisibility(View.GONE);
        callsContainer.setVisibility(View.GONE);
        createGroupCallButton.setVisibility(View.GONE);
        View fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer != null) {
            fragmentContainer.setVisibility(View.VISIBLE);
        }
        if (profileFragment == null) {
            profileFragment = ProfileFragment.newInstance(currentUserId);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, profileFragment)
                .commit();
    }

    /**
     * Tabs are numbered 0 Users, 1 Group Chats, 2 Calls, 3 Profile, and any other index only greys
     * every tab. Each branch sets the visibility of all containers, the profile menu button and
     * the group-call button, so a tab never keeps views from the previous one.
     */
    private void highlightTabs(int selectedTab) {
        resetAllTabs();
        // These two views are looked up on every call and may be absent from the layout, hence the
        // null checks in each branch.
        View fragmentContainer = findViewById(R.id.fragment_container);
        ImageView profileMenuButton = findViewById(R.id.profile_menu_button);

        if (selectedTab == 0) { // Users tab
            navUsersText.setTextColor(0xFFFFD700); // Gold
            navUsersIcon.setColorFilter(0xFFFFD700); // Gold
            titleTextView.setVisibility(View.VISIBLE);
            usersContainer.setVisibility(View.VISIBLE);
            chatsContainer.setVisibility(View.GONE);
            callsContainer.setVisibility(View.GONE);
            if (fragmentContainer != null) {
                fragmentContainer.setVisibility(View.GONE);
            }
            if (profileMenuButton != null) {
                profileMenuButton.setVisibility(View.GONE);
            }
            createGroupCallButton.setVisibility(View.GONE); // Hide button when not in Calls
            titleTextView.setText("Users");
        } else if (selectedTab == 1) { // Group Chats tab
            navChatsText.setTextColor(0xFF00FF00); // Green
            navChatsIcon.setColorFilter(0xFF00FF00); // Green
            titleTextView.setVisibility(View.VISIBLE);
            usersContainer.setVisibility(View.GONE);
            chatsContainer.setVisibility(View.VISIBLE);
            callsContainer.setVisibility(View.GONE);
            if (fragmentContainer != null) {
                fragmentContainer.setVisibility(View.GONE);
            }
            if (profileMenuButton != null) {
                profileMenuButton.setVisibility(View.GONE);
            }
            createGroupCallButton.setVisibility(View.GONE); // Hide button when not in Calls
            titleTextView.setText("Group Chats");
        } else if (selectedTab == 2) { // Calls tab
            navCallsText.setTextColor(0xFFFF0000); // Red
            navCallsIcon.setColorFilter(0xFFFF0000); // Red
            titleTextView.setVisibility(View.VISIBLE);
            usersContainer.setVisibility(View.GONE);
            chatsContainer.setVisibility(View.GONE);
            callsContainer.setVisibility(View.VISIBLE);
            if (fragmentContainer != null) {
                fragmentContainer.setVisibility(View.GONE);
            }
            if (profileMenuButton != null) {
                profileMenuButton.setVisibility(View.GONE);
            }
            createGroupCallButton.setVisibility(View.VISIBLE); // Show button in Calls tab
            titleTextView.setText("Calls");
            // Calls are reloaded on every visit to the tab, so deletions made elsewhere show up.
            fetchCalls();
        } else if (selectedTab == 3) { // Profile tab
            navProfileText.setTextColor(0xFF67E8F9); // Cyan
            navProfileIcon.setColorFilter(0xFF67E8F9); // Cyan
            titleTextView.setVisibility(View.GONE);
            usersContainer.setVisibility(View.GONE);
            chatsContainer.setVisibility(View.GONE);
            callsContainer.setVisibility(View.GONE);
            createGroupCallButton.setVisibility(View.GONE); // Hide button when not in Calls
            if (fragmentContainer != null) {
                fragmentContainer.setVisibility(View.VISIBLE);
            }
            if (profileMenuButton != null) {
                profileMenuButton.setVisibility(View.VISIBLE);
                // The menu belongs to the profile shown in fragment_container.
                profileMenuButton.setOnClickListener(v -> {
                    if (profileFragment != null) {
                        profileFragment.showSettingsMenu(v);
                    }
                });
            }

            // When someone is logged in, showProfile hides the list containers again and attaches
            // the profile fragment.
            if (currentUserId != -1) {
                showProfile();
            }
        }
    }

    /**
     * Greys all four tab labels and icons so that only the branch in highlightTabs recolours the
     * selected one.
     */
    private void resetAllTabs() {
        int inactiveColor = 0xFF94A3B8;
        navUsersText.setTextColor(inactiveColor);
        navUsersIcon.setColorFilter(inactiveColor);
        navChatsText.setTextColor(inactiveColor);
        navChatsIcon.setColorFilter(inactiveColor);
        navCallsText.setTextColor(inactiveColor);
        navCallsIcon.setColorFilter(inactiveColor);
        navProfileText.setTextColor(inactiveColor);
        navProfileIcon.setColorFilter(inactiveColor);
    }

    /**
     * Replaces chatsList with the server's chats minus private and secret ones. It then either
     * shows the empty list at once or hands off to fetchLastMessages, which updates the adapter
     * once all previews are in.
     */
    private void fetchChats() {
        apiService.getChats().enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Chat>> call, Response<List<Chat>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Chats received: " + response.body().size());
                    chatsList.clear();
                    for (Chat chat : response.body()) {
                        if (!chat.isPrivate() && !chat.getIsSecret()) {
                            chatsList.add(chat);
                            Log.d(TAG, "Added group chat: id=" + chat.getId() + ", name=" + chat.getName() +
                                    ", isPrivate=" + chat.isPrivate() + ", isSecret=" + chat.getIsSecret());
                        } else {
                            Log.d(TAG, "Skipped chat: id=" + chat.getId() + ", name=" + chat.getName() +
                                    ", isPrivate=" + chat.isPrivate() + ", isSecret=" + chat.getIsSecret());
                        }
                    }
                    Log.d(TAG, "Total group chats added: " + chatsList.size());
                    runOnUiThread(() -> {
                        // The empty case must update the adapter directly. fetchLastMessages would
                        // start its counter at zero, no callback would ever bring it down to zero,
                        // and the old rows would stay on screen.
                        if (chatsList.isEmpty()) {
                            chatsAdapter.updateChats(chatsList);
                        } else {
                            fetchLastMessages();
                        }
                    });
                } else {
                    // On a failed response chatsList has not been cleared yet, so the previously
                    // shown chats remain.
                    Log.e(TAG, "Failed to fetch chats: code=" + response.code() + ", message=" + response.message());
                    Toast.makeText(MessengerMainActivity.this, "Failed to load chats", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<Chat>> call, Throwable t) {
                Log.e(TAG, "Error fetching chats: " + t.getMessage());
                Toast.makeText(MessengerMainActivity.this, "Error loading chats", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends one messages request per chat in parallel and joins them with an AtomicInteger
     * countdown. Whichever callback, success or failure, brings the counter to zero publishes the
     * list. Example: 3 chats start the counter at 3, and the adapter refreshes only after the
     * third reply, in whatever order the replies arrive.
     */
    private void fetchLastMessages() {
        // chat_prefs holds each chat's last-visit instant under a key such as last_visit_chat_12,
        // read here to work out unread counts.
        SharedPreferences prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
        AtomicInteger pendingRequests = new AtomicInteger(chatsList.size());

        for (Chat chat : chatsList) {
            apiService.getMessagesByChatId(chat.getId()).enqueue(new Callback<List<Message>>() {
                @Override
                public void onResponse(retrofit2.Call<List<Message>> call, Response<List<Message>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        List<Message> messages = response.body();
                        if (!messages.isEmpty()) {
                            // The final element is taken as the latest message, so the preview
                            // relies on the server returning messages oldest first.
                            Message lastMessage = messages.get(messages.size() - 1);
                            chat.setLastMessage(lastMessage.getContent());
                            chat.setTimestamp(lastMessage.getTimestamp());

                            // With no stored visit this is null, which calculateUnreadCount treats
                            // as every message unread.
                            String lastVisit = prefs.getString("last_visit_chat_" + chat.getId(), null);
                            chat.setUnreadCount(calculateUnreadCount(messages, lastVisit));
                        } else {
                            chat.setLastMessage("No messages yet");
                            chat.setTimestamp("");
                            chat.setUnreadCount(0);
                        }
                        Log.d(TAG, "Messages fetched for chat " + chat.getId() + ": unreadCount=" + chat.getUnreadCount());
                    } else {
                        // A failed response still resets the preview and counts as finished, so
                        // one bad chat cannot stall the countdown.
                        Log.e(TAG, "Failed to fetch messages for chat " + chat.getId() + ": code=" + response.code());
                        chat.setLastMessage("No messages yet");
                        chat.setTimestamp("");
                        chat.setUnreadCount(0);
                    }

                    if (pendingRequests.decrementAndGet() == 0) {
                        runOnUiThread(() -> {
                            // The current search term is reapplied to the new list, so a refresh
                            // during a search keeps the filtered view instead of showing every chat.
                            String searchTerm = searchChatsEditText.getText().toString();
                            if (!searchTerm.isEmpty()) {
                                chatsAdapter.updateChats(chatsList);
                                filterChats(searchTerm);
                            } else {
                                chatsAdapter.updateChats(chatsList);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<List<Message>> call, Throwable t) {
                    // Network failures get the same empty preview and also decrement the counter,
                    // because the list is published only when every chat has answered one way or
                    // the other.
                    Log.e(TAG, "Error fetching messages for chat " + chat.getId() + ": " + t.getMessage());
                    chat.setLastMessage("No messages yet");
                    chat.setTimestamp("");
                    chat.setUnreadCount(0);
                    if (pendingRequests.decrementAndGet() == 0) {
                        runOnUiThread(() -> {
                            String searchTerm = searchChatsEditText.getText().toString();
                            if (!searchTerm.isEmpty()) {
                                chatsAdapter.updateChats(chatsList);
                                filterChats(searchTerm);
                            } else {
                                chatsAdapter.updateChats(chatsList);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Counts messages strictly newer than the last visit, both parsed as ISO-8601 instants.
     * Example: a last visit at 10:00Z and messages at 09:50Z, 10:00Z and 10:05Z gives 1, because
     * equal times are not after. Messages with a null or empty timestamp are skipped, no visit
     * means all are unread, and any instant that fails to parse makes the whole count 0.
     */
    private int calculateUnreadCount(List<Message> messages, String lastVisit) {
        if (lastVisit == null) {
            return messages.size();
        }

        try {
            Instant lastVisitTime = Instant.parse(lastVisit);
            int unreadCount = 0;
            for (Message message : messages) {
                if (message.getTimestamp() != null && !message.getTimestamp().isEmpty()) {
                    Instant messageTime = Instant.parse(message.getTimestamp());
                    if (messageTime.isAfter(lastVisitTime)) {
                        unreadCount++;
                    }
                }
            }
            return unreadCount;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing timestamps: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Replaces usersList with the server's list and refreshes the adapter. Because the avatar
     * lookup reads usersList, the profile icon is redrawn afterwards.
     */
    private void fetchUsers() {
        apiService.getUsers().enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(retrofit2.Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "Users received: " + response.body().size());
                    usersList.clear();
                    usersList.addAll(response.body());
                    runOnUiThread(() -> {
                        usersAdapter.updateUsers(usersList);
                        updateProfileIcon(); // Обновляем иконку после получения данных
                    });
                } else {
                    // On failure usersList is left as it was, so the adapter and the avatar lookup
                    // keep the previous data.
                    Log.e(TAG, "Failed to fetch users: " + response.code());
                    Toast.makeText(MessengerMainActivity.this, "Failed to fetch users", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<User>> call, Throwable t) {
                Log.e(TAG, "Error fetching users: " + t.getMessage());
                Toast.makeText(MessengerMainActivity.this, "Error fetching users", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK reloads the users; other results are ignored.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            fetchUsers(); // Перезагружаем пользователей
        }
    }

    /**
     * The name is trimmed, so whitespace-only input is rejected with a toast before any request.
     * The server's returned chat is appended directly to chatsList without the private/secret
     * filter fetchChats applies, and the search filter is not reapplied.
     */
    private void createChat() {
        String chatName = chatNameEditText.getText().toString().trim();
        if (!chatName.isEmpty()) {
            Chat newChat = new Chat(chatName);
            apiService.createChat(newChat).enqueue(new Callback<Chat>() {
                @Override
                public void onResponse(retrofit2.Call<Chat> call, Response<Chat> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        chatsList.add(response.body());
                        runOnUiThread(() -> {
                            chatsAdapter.updateChats(chatsList);
                            chatNameEditText.setText("");
                            Toast.makeText(MessengerMainActivity.this, "Chat created successfully!", Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        Log.e(TAG, "Failed to create chat: " + response.code());
                        Toast.makeText(MessengerMainActivity.this, "Failed to create chat", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<Chat> call, Throwable t) {
                    Log.e(TAG, "Error creating chat: " + t.getMessage());
                    Toast.makeText(MessengerMainActivity.this, "Error creating chat", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(this, "Chat name cannot be empty", Toast.LENGTH_SHORT).show();
        }
    }

    private void filterUsers(String term) {
        usersAdapter.filter(term);
    }

    private void filterChats(String term) {
        chatsAdapter.filter(term);
    }

    /**
     * Gives code holding a reference to this activity the logged-in id, which is -1 when nobody is
     * logged in.
     */
    public int getCurrentUserId() {
        return currentUserId;
    }

    private void showCreateUserDialog() {
        CreateUserDialogFragment dialog = new CreateUserDialogFragment();
        // The new user is appended locally and then the whole list is reloaded. The local append
        // matters only until fetchUsers replaces the list.
        dialog.setOnUserCreatedListener(user -> {
            usersList.add(user);
            fetchUsers(); // Перезагружаем пользователей
            Toast.makeText(this, "User created successfully!", Toast.LENGTH_SHORT).show();
        });
        dialog.show(getSupportFragmentManager(), "CreateUserDialog");
    }

    private void showLoginDialog() {
        LoginDialogFragment dialog = new LoginDialogFragment();
        // The id and username are saved first, then CallsAdapter and the login-dependent views are
        // updated, and the cached profile fragment is dropped so the next Profile visit builds one
        // for this user. Two foreground-service starts carry the UPDATE_USER and LOGIN_USER
        // actions, and an online status goes through the bound service between them when it is
        // bound.
        dialog.setOnLoginListener(user -> {
            currentUserId = user.getId();
            String username = user.getUsername();
            getSharedPreferences("prefs", MODE_PRIVATE).edit()
                    .putInt("userId", currentUserId)
                    .putString("username", username)
                    .apply();
            // CallActionReceiver takes the callee's id from App, so App must learn of the login too.
            ((App) getApplication()).setCurrentUserId(currentUserId);
            callsAdapter.updateUser(currentUserId, username);
            profileFragment = null; // Сбрасываем фрагмент профиля
            updateLoginState();
            updateProfileIcon();
            Intent serviceIntent = new Intent(this, CallService.class);
            serviceIntent.putExtra("action", "UPDATE_USER");
            startForegroundService(serviceIntent);
            Toast.makeText(this, "Login successful!", Toast.LENGTH_SHORT).show();
            if (isBound && callService != null) {
                callService.sendOnlineStatus();
            }
            Intent loginIntent = new Intent(this, CallService.class);
            loginIntent.putExtra("action", "LOGIN_USER");
            startForegroundService(loginIntent);
        });
        dialog.show(getSupportFragmentManager(), "LoginDialog");
    }

    /**
     * Clears the session locally first, including the saved prefs and the cached profile fragment.
     * The offline status reaches CallService only when it is bound.
     */
    private void logoutUser() {
        currentUserId = -1;
        ((App) getApplication()).setCurrentUserId(-1);
        getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .remove("userId")
                .remove("username")
                .apply();
        callsList.clear();
        callsAdapter.updateUser(-1, "Unknown");
        callsAdapter.updateCalls(callsList, usersList);
        profileFragment = null; // Сбрасываем фрагмент профиля
        updateLoginState();
        updateProfileIcon();
        if (isBound && callService != null) {
            callService.sendOfflineStatus();
        }
        Intent serviceIntent = new Intent(this, CallService.class);
        serviceIntent.putExtra("action", "LOGOUT_USER");
        startService(serviceIntent);
        Toast.makeText(this, "Logged out successfully!", Toast.LENGTH_SHORT).show();
    }

    /**
     * The login and logout buttons are mutually exclusive, decided by whether currentUserId holds
     * a real id.
     */
    private void updateLoginState() {
        boolean isLoggedIn = currentUserId != -1;
        loginButton.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        updateProfileIcon();
    }

    /**
     * When logged out, shows the generic icon. When logged in, shows the avatar view, filled from
     * the user's avatar path in usersList or, before users have loaded, from a letter drawable
     * built from the saved username.
     */
    private void updateProfileIcon() {
        if (currentUserId == -1) {
            navProfileIcon.setVisibility(View.VISIBLE);
            navProfileAvatar.setVisibility(View.GONE);
            return;
        }

        navProfileIcon.setVisibility(View.GONE);
        navProfileAvatar.setVisibility(View.VISIBLE);

        User currentUser = usersList.stream()
                .filter(u -> u.getId() == currentUserId)
                .findFirst()
                .orElse(null);

        String username;
        String avatarPath;

        if (currentUser != null) {
            username = currentUser.getUsername();
            avatarPath = currentUser.getAvatar();
        } else {
            // Если usersList не обновлён, используем SharedPreferences
            username = getSharedPreferences("prefs", MODE_PRIVATE).getString("username", "User");
            avatarPath = null;
        }

        if (avatarPath != null && !avatarPath.isEmpty()) {
            // The current time as a query parameter, together with disabled disk and memory
            // caches, makes Glide download the avatar afresh on every call, so a just-changed
            // avatar appears instead of a cached copy. A load error falls back to the letter
            // avatar.
            String avatarUrl = "https://app-server.example" + avatarPath + "?t=" + System.currentTimeMillis();
            Glide.with(this)
                    .load(avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .placeholder(R.drawable.default_messenger_avatar)
                    .error(createAvatarDrawable(username))
                    .into(navProfileAvatar);
        } else {
            navProfileAvatar.setImageDrawable(createAvatarDrawable(username));
        }
    }

    /**
     * Draws a 28 by 28 pixel indigo circle with the first letter of the name in upper case in
     * white; an empty name gives "?". The circle is centred at (14, 14) with radius 14 and fills
     * the bitmap, and a baseline at y 19 with 14 px text roughly centres a capital letter. Sizes
     * are raw pixels, not dp.
     */
    private Drawable createAvatarDrawable(String username) {
        String firstLetter = username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase();
        Bitmap bitmap = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint();
        bgPaint.setColor(0xFF6366F1);
        canvas.drawCircle(14f, 14f, 14f, bgPaint);
        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(14f);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(firstLetter, 14f, 19f, textPaint);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Handles launch or new intents that ask for a call dialog. The one-to-one flag is checked
     * first and the group flag only when it is absent. A flag whose request extra is missing does
     * nothing.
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
     * Three guards come before the toast: a finishing or destroyed activity; a FragmentManager
     * whose state is already saved, where show would throw; and a dialog already shown under the
     * same tag, which keeps repeated broadcasts from stacking dialogs.
     */
    private void showIncomingCallDialog(CallRequest callRequest) {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot show dialog");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            Log.w(TAG, "FragmentManager state is saved, cannot show dialog");
            return;
        }

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fm.findFragmentByTag("IncomingCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming call dialog already shown for roomId: " + callRequest.getRoomId());
            return;
        }
        // The accept and reject callbacks read the pending call from this field; a call that
        // arrives while a dialog is already shown leaves it to that dialog's call.
        incomingCall = callRequest;

        // Without a caller name the id is used instead, e.g. a caller id of 17 shows as "User 17".
        String callerName = callRequest.getCallerName() != null ? callRequest.getCallerName() : "User " + callRequest.getCallerId();
        String notificationMessage;
        // Only "video" gets the video text. "voice" and every other type, including "translate"
        // and "voice_secure", use the voice text.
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

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(
                callRequest,
                this::acceptCall,
                this::rejectCall
        );
        // The state check above can still race a state save, so an IllegalStateException from show
        // is caught and logged rather than crashing the activity.
        try {
            dialog.show(fm, "IncomingCallDialog");
            Log.d(TAG, "IncomingCallDialog shown for roomId: " + callRequest.getRoomId() + ", type: " + callRequest.getType());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingCallDialog: " + e.getMessage());
        }
    }

    /**
     * Follows the same guards as the one-to-one dialog but under its own tag, so one dialog of
     * each kind can be open at the same time.
     */
    private void showIncomingGroupCallDialog(GroupCallRequest groupCallRequest) {
        if (isFinishing() || isDestroyed()) {
            Log.w(TAG, "Activity is finishing or destroyed, cannot show group call dialog");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            Log.w(TAG, "FragmentManager state is saved, cannot show group call dialog");
            return;
        }

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fm.findFragmentByTag("IncomingGroupCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming group call dialog already shown for roomId: " + groupCallRequest.getRoomId());
            return;
        }

        String initiatorName = groupCallRequest.getInitiatorName() != null ? groupCallRequest.getInitiatorName() : "User " + groupCallRequest.getInitiatorId();
        String notificationMessage = getString(R.string.incoming_group_call, initiatorName);
        Toast.makeText(this, notificationMessage, Toast.LENGTH_SHORT).show();

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(
                groupCallRequest,
                this::acceptGroupCall,
                this::rejectGroupCall
        );
        try {
            dialog.show(fm, "IncomingGroupCallDialog");
            Log.d(TAG, "IncomingGroupCallDialog shown for roomId: " + groupCallRequest.getRoomId());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingGroupCallDialog: " + e.getMessage());
        }
    }

    /**
     * Stops the ringing and signals acceptance first, then looks up the caller's username and the
     * current user's username in two chained requests before starting the call screen.
     * incomingCall is cleared only after the activity starts, so a failed lookup leaves it set.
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
        apiService.getUserById(acceptedCall.getCallerId()).enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(retrofit2.Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String callerName = response.body().getUsername();
                    apiService.getUserById(currentUserId).enqueue(new retrofit2.Callback<User>() {
                        @Override
                        public void onResponse(retrofit2.Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                String recipientName = response.body().getUsername();
                                Intent intent;
                                // video, translate and voice_secure each open their own activity;
                                // voice and any unknown type open VoiceCallActivity.
                                switch (acceptedCall.getType()) {
                                    case "video":
                                        intent = new Intent(MessengerMainActivity.this, VideoCallActivity.class);
                                        break;
                                    case "translate":
                                        intent = new Intent(MessengerMainActivity.this, VoiceCallWithTranslateActivity.class);
                                        break;
                                    case "voice_secure":
                                        intent = new Intent(MessengerMainActivity.this, SecureVoiceCallActivity.class);
                                        break;
                                    case "voice":
                                    default:
                                        intent = new Intent(MessengerMainActivity.this, VoiceCallActivity.class);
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
                                Toast.makeText(MessengerMainActivity.this,
                                        "video".equals(acceptedCall.getType()) ? getString(R.string.video_call_accepted) : getString(R.string.voice_call_accepted),
                                        Toast.LENGTH_SHORT).show();
                                if (incomingCall == acceptedCall) {
                                    incomingCall = null;
                                }
                            } else {
                                Toast.makeText(MessengerMainActivity.this, "Could not open the call screen", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<User> call, Throwable t) {
                            Log.e(TAG, "Error fetching recipient info: " + t.getMessage());
                            Toast.makeText(MessengerMainActivity.this, "Could not open the call screen", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(MessengerMainActivity.this, "Could not open the call screen", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<User> call, Throwable t) {
                Log.e(TAG, "Error fetching caller info: " + t.getMessage());
                Toast.makeText(MessengerMainActivity.this, "Could not open the call screen", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rejecting needs no server lookups: the ringing stops, the service is told the room is
     * refused when bound, and the pending call is cleared.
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
     * Unlike acceptCall, this starts the group call screen at once from data already in the
     * request, with no user lookups.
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

        Intent intent = new Intent(this, GroupCallActivity.class);
        // The initiator id is stored as a string in the request and must be numeric for parseInt.
        // The recipient ids are copied into an ArrayList because the string-list extra requires
        // that type.
        intent.putExtra("initiatorId", Integer.parseInt(incomingGroupCall.getInitiatorId()));
        intent.putExtra("initiatorName", incomingGroupCall.getInitiatorName());
        intent.putStringArrayListExtra("selectedUsersIds", new ArrayList<>(incomingGroupCall.getRecipientIds()));
        intent.putExtra("roomId", incomingGroupCall.getRoomId());
        intent.putExtra("isInitiator", false);
        startActivity(intent);
        Toast.makeText(this, "Group call accepted", Toast.LENGTH_SHORT).show();
        incomingGroupCall = null;
    }

    /**
     * Mirrors rejectCall for the pending group call, and sends the same rejectCall signal for the
     * group's room.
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
     * Stops the player if it is playing, then resets and releases it. Setting the field to null
     * makes later calls skip it, since a released player cannot be used again.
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
     * Logged-out users get a toast instead of a request. The result is sorted newest first by
     * comparing b's timestamp with a's, then passed to the adapter together with the current users
     * list.
     */
    private void fetchCalls() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to log in to view calls", Toast.LENGTH_SHORT).show();
            return;
        }
        apiService.getCalls(currentUserId).enqueue(new retrofit2.Callback<List<Call>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Call>> call, Response<List<Call>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callsList.clear();
                    callsList.addAll(response.body());
                    Collections.sort(callsList, (a, b) -> b.getTimestamp().compareTo(a.getTimestamp()));
                    callsAdapter.updateCalls(callsList, usersList);
                    Log.d(TAG, "Calls fetched: " + callsList.size());
                } else {
                    Toast.makeText(MessengerMainActivity.this, "Failed to fetch calls", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to fetch calls: code=" + response.code());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<Call>> call, Throwable t) {
                Toast.makeText(MessengerMainActivity.this, "Error fetching calls", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error fetching calls: " + t.getMessage());
            }
        });
    }

    /**
     * Single deletions go through the asynchronous API. Only a successful response removes the
     * entry with that id from callsList, so a failed delete leaves the row in place.
     */
    private void deleteCall(long callId) {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to log in to delete calls", Toast.LENGTH_SHORT).show();
            return;
        }
        apiService.deleteCall(callId, currentUserId).enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callsList.removeIf(c -> c.getId() == callId);
                    callsAdapter.updateCalls(callsList, usersList);
                    Toast.makeText(MessengerMainActivity.this, "Call deleted successfully", Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "Call deleted: id=" + callId);
                } else {
                    Toast.makeText(MessengerMainActivity.this, "Failed to delete call", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to delete call: code=" + response.code());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                Toast.makeText(MessengerMainActivity.this, "Error deleting call", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error deleting call: " + t.getMessage());
            }
        });
    }

    /**
     * Releases the local player, unbinds the service, and unregisters five of the
     * receivers again; onStop has normally already removed them.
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
        unbindService(connection);
        isBound = false;
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(chatUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        Log.d(TAG, "Receivers unregistered in onDestroy");
    }

    @Override
    public void onBackPressed() {
        // While calls are being multi-selected, Back leaves selection mode instead of closing the
        // activity.
        if (callsAdapter.isSelectionMode()) {
            callsAdapter.exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the newest intent as the activity's intent, so if the service is not
        // bound yet, onServiceConnected later picks it up through getIntent().
        setIntent(intent);
        if (isBound && callService != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        // Chats are reloaded once after returning from a group chat, calls are reloaded whenever
        // the calls container is showing, and the avatar is refreshed on every resume.
        super.onResume();
        if (shouldRefreshChats) {
            fetchChats();
            shouldRefreshChats = false;
        }
        if (callsContainer.getVisibility() == View.VISIBLE) {
            fetchCalls();
        }
        updateProfileIcon(); // Обновляем аватар при возвращении
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
