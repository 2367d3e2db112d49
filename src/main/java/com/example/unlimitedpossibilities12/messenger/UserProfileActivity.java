/*
 * Shows one user's profile, loaded by id from the REST API, and changes the screen depending on
 * whether the viewer is that same user. On their own profile the viewer can edit the avatar and
 * bio, open personal chats and delete the account; on another user's profile they get messaging, a
 * secret chat and voice, video, translated or secure calls. The activity binds to CallService and,
 * while started, listens for local broadcasts about incoming one-to-one and group calls, cancelled
 * calls, notifications and online status. A pending incoming request is kept in incomingCall or
 * incomingGroupCall until the dialog's accept or reject callback, or a matching end-call
 * broadcast, uses it and clears it. Most actions chain asynchronous Retrofit calls whose callbacks
 * either update views or start another activity.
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.Chat;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuAdapter;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileActivity extends AppCompatActivity {

    private static final String TAG = "UserProfileActivity";
    /**
     * The action strings must match the ones the sender broadcasts through LocalBroadcastManager.
     * Otherwise the IntentFilters registered in onStart never match, and the receivers stay
     * silent.
     */
    private static final String ACTION_SHOW_CALL_DIALOG = "com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG";
    private static final String ACTION_NEW_NOTIFICATION = "com.example.unlimitedpossibilities12.NEW_NOTIFICATION";
    private static final String ACTION_END_CALL = "com.example.unlimitedpossibilities12.END_CALL";

    private ImageView avatarImageView;
    private TextView avatarTextView;
    private TextView usernameTextView;
    private TextView bioTitle;
    private TextView bioTextView;
    private EditText bioEditText;
    private ImageView bioEditIcon;
    private Button avatarInputButton;
    private Button updateButton;
    private Button personalChatsButton;
    private LinearLayout currentUserButtons;
    private Button sendMessageButton;
    private Button callButton;
    private Button videoCallButton;
    private Button translateCallButton;
    private ImageView menuButton;
    /**
     * This is only ever released here, in stopCallSoundLocally and onDestroy, and only when
     * non-null. Those local paths run when CallService is not bound and so cannot stop the ringing
     * itself.
     */
    private MediaPlayer mediaPlayer;
    private ApiService apiService;
    /**
     * userId is the profile being shown and currentUserId is the viewer; both come from intent
     * extras and default to -1 when absent. Comparing the two chooses own-profile versus
     * other-profile behaviour everywhere, and a currentUserId of -1 is treated as "not logged in"
     * by the action handlers.
     */
    private int userId;
    private int currentUserId;
    /**
     * Stays null until fetchUser succeeds. The message, call and secret-chat handlers call
     * user.getUsername() directly, so they depend on the profile having loaded first.
     */
    private User user;
    /**
     * Set by the image picker result, read by handleUpdateUser to build the multipart avatar, and
     * reset to null after a successful update so the same image is not sent again.
     */
    private Uri newAvatarUri;
    private CallService callService;
    /**
     * Guards every use of callService. It becomes true only in onServiceConnected, and it decides
     * whether ringing is stopped through the service or locally.
     */
    private boolean isBound = false;
    private boolean isBindRequested = false;
    /**
     * Holds the one-to-one request between showing the dialog and the user's choice. acceptCall
     * and rejectCall read it at click time, and endCallReceiver compares its roomId against
     * cancellations.
     */
    private CallRequest incomingCall;
    private GroupCallRequest incomingGroupCall;
    private boolean userInteracted = false;
    private boolean isUserOnline = false;

    private TextView statusTextView;
    private View statusIndicator;

    /**
     * The binder is cast to CallService.LocalBinder, which works only for an in-process service.
     * The launch intent is handled here rather than in onCreate, so accept and reject can already
     * signal through the bound service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CallService.LocalBinder binder = (CallService.LocalBinder) service;
            callService = binder.getService();
            isBound = true;
            Log.d(TAG, "Connected to CallService");
            // onNewIntent skips handling while unbound and stores the intent with setIntent.
            // Because of that, getIntent() here returns the latest intent, so a call request that
            // arrived before binding is still shown once.
            handleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, accept and reject fall back to stopCallSoundLocally and send no
            // accept or reject signal.
            isBound = false;
            callService = null;
            Log.d(TAG, "Disconnected from CallService");
        }
    };

    private BroadcastReceiver callReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver endCallReceiver;
    private BroadcastReceiver userStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // Portrait is locked here and again in onStart, and onStop sets the orientation back to
        // unspecified. The lock therefore applies only while the activity is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        apiService = ApiClient.getApiService();
        mediaPlayer = null;

        usernameTextView = findViewById(R.id.username_text_view);
        avatarImageView = findViewById(R.id.avatar_image_view);
        avatarTextView = findViewById(R.id.avatar_text_view);
        bioTitle = findViewById(R.id.bio_title);
        bioTextView = findViewById(R.id.bio_text_view);
        bioEditText = findViewById(R.id.bio_edit_text);
        avatarInputButton = findViewById(R.id.avatar_input_button);
        updateButton = findViewById(R.id.update_button);
        personalChatsButton = findViewById(R.id.personal_chats_button);
        currentUserButtons = findViewById(R.id.current_user_buttons);
        sendMessageButton = findViewById(R.id.send_message_button);
        callButton = findViewById(R.id.call_button);
        videoCallButton = findViewById(R.id.video_call_button);
        translateCallButton = findViewById(R.id.translate_call_button);
        menuButton = findViewById(R.id.menu_button);
        bioEditIcon = findViewById(R.id.bio_edit_icon);
        statusTextView = findViewById(R.id.status_text_view);
        statusIndicator = findViewById(R.id.status_indicator);

        // The assistant icon opens a chat dialog fragment. bringToFront moves it to the end of its
        // parent's draw order, so it stays above overlapping siblings.
        ImageView robotIcon = findViewById(R.id.assistant_icon);
        robotIcon.setOnClickListener(v -> {
            AssistantChatDialogFragment assistantChat = new AssistantChatDialogFragment();
            assistantChat.show(getSupportFragmentManager(), "AssistantChatDialog");
        });

        robotIcon.bringToFront();
        // Returning false leaves the event unconsumed, so the click listener above still fires;
        // this listener adds only scale and alpha feedback. On press the icon grows to 1.2× in 80
        // ms, and on release or cancel it returns to 1.0 in 220 ms. Handling ACTION_CANCEL
        // restores the icon when the gesture is taken away, for example by a scrolling parent.
        robotIcon.setOnTouchListener(new View.OnTouchListener() {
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
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .alpha(1.0f)
                                .setDuration(220)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                        break;
                }
                return false;
            }
        });

        // Both ids default to -1 when the extra is missing. A missing currentUserId therefore
        // blocks every action that requires a login.
        currentUserId = getIntent().getIntExtra("currentUserId", -1);
        userId = getIntent().getIntExtra("userId", -1);

        // The profile request starts before bindService. Its response can land before or after the
        // service connects, which is why fetchUser asks for live status only if the service is
        // already bound and connected at that moment.
        fetchUser();

        // Only sets the userInteracted flag when the root content view itself is tapped; child
        // views with their own click listeners take their taps first.
        findViewById(android.R.id.content).setOnClickListener(v -> userInteracted = true);

        avatarInputButton.setOnClickListener(v -> openFilePicker());
        updateButton.setOnClickListener(v -> handleUpdateUser());
        personalChatsButton.setOnClickListener(v -> handlePersonalChats());
        sendMessageButton.setOnClickListener(v -> handleSendMessage());
        callButton.setOnClickListener(v -> handleCall());
        videoCallButton.setOnClickListener(v -> handleVideoCall());
        translateCallButton.setOnClickListener(v -> handleTranslateCall());
        menuButton.setOnClickListener(v -> showSettingsMenu());

        // BIND_AUTO_CREATE creates CallService if it is not running. The connection is released in
        // onDestroy, and only when bindService succeeded.
        Intent serviceIntent = new Intent(this, CallService.class);
        isBindRequested = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // If a broadcast carries both extras, the one-to-one request wins. The finishing and
        // destroyed checks are repeated inside the show methods, which also refuse to show
        // anything once fragment state has been saved.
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

        // A toast appears only when the text contains a marker such as "(chatId: 42)". For "New
        // message (chatId: 42)" the pattern captures "42", chatId becomes 42 and the whole text is
        // shown. Text without the marker is only logged. Since the group matches digits only,
        // parsing can fail only on a number too large for a long, which leaves chatId at -1.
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
                        Toast.makeText(UserProfileActivity.this, notification, Toast.LENGTH_LONG).show();
                    } else {
                        Log.w(TAG, "No valid chatId in notification: " + notification);
                    }
                }
            }
        };

        // This reacts only to one-to-one calls. A cancellation must name the same roomId as the
        // pending incomingCall; other rooms and a null roomId are logged and ignored, and group
        // calls are not checked here.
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
                if (incomingCall == null || !roomId.equals(incomingCall.getRoomId())) {
                    Log.w(TAG, "No matching incoming call for roomId: " + roomId + ", current incomingCall: " + (incomingCall != null ? incomingCall.getRoomId() : "null"));
                    return;
                }

                Log.d(TAG, "Processing endCall for matching roomId: " + roomId);

                IncomingCallDialogFragment dialog = (IncomingCallDialogFragment) getSupportFragmentManager().findFragmentByTag("IncomingCallDialog");
                if (dialog != null && dialog.isAdded()) {
                    try {
                        // dismissAllowingStateLoss does not throw when the fragment manager has
                        // already saved its state, which a plain dismiss would do.
                        dialog.dismissAllowingStateLoss();
                        Log.d(TAG, "Incoming call dialog dismissed for roomId: " + roomId);
                    } catch (Exception e) {
                        Log.e(TAG, "Error dismissing dialog: " + e.getMessage());
                    }
                } else {
                    Log.d(TAG, "No active dialog found for IncomingCallDialog");
                }

                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(UserProfileActivity.this,
                            "The call was cancelled.", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Toast shown for roomId: " + roomId);
                }

                // Clearing the pending call makes a late tap on accept or reject in a lingering
                // dialog a logged no-op.
                incomingCall = null;
                Log.d(TAG, "incomingCall reset for roomId: " + roomId);
            }
        };

        // The userId extra is read as a long, and the int field is widened for the comparison.
        // Only broadcasts about the profile being shown update the view.
        userStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long receivedUserId = intent.getLongExtra("userId", -1);
                boolean online = intent.getBooleanExtra("online", false);
                if (receivedUserId == userId && !isFinishing() && !isDestroyed()) {
                    updateUserStatus(online);
                }
            }
        };
    }

    /**
     * Records the status, sets the label text and shows the green indicator only when online. On
     * the viewer's own profile the label is hidden; otherwise its layout params are replaced with
     * FrameLayout params, top-centred. Those params fit only a FrameLayout parent. fetchUser calls
     * this with the REST value, and userStatusReceiver calls it again with live updates.
     */
    private void updateUserStatus(boolean online) {
        isUserOnline = online;
        statusTextView.setText(online ? "Online" : "Offline");
        statusIndicator.setVisibility(online ? View.VISIBLE : View.GONE);

        if (userId == currentUserId) {
            statusTextView.setVisibility(View.GONE);
        } else {
            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL
            ) {{
                // The anonymous-subclass initializer sets the margin inside the new params object.
                // It converts dp to pixels: at density 2.0 this is 44 × 2 = 88 px, and the cast
                // truncates fractions, so at 1.5 it is 66 px.
                topMargin = (int) (44 * getResources().getDisplayMetrics().density); // 44dp
            }});
            statusTextView.requestLayout();
        }
        Log.d(TAG, "Updated status for userId: " + userId + ", online: " + online + ", isOwnProfile: " + (userId == currentUserId) + ", statusTextView visibility: " + statusTextView.getVisibility());
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(callReceiver, new IntentFilter(ACTION_SHOW_CALL_DIALOG));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(notificationReceiver, new IntentFilter(ACTION_NEW_NOTIFICATION));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(endCallReceiver, new IntentFilter(ACTION_END_CALL));
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(userStatusReceiver, new IntentFilter("com.example.unlimitedpossibilities12.USER_STATUS"));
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
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Loads the profile for userId asynchronously. On success it fills the name, bio and avatar,
     * then sets visibility, status and margins for the own-profile or other-profile case. It runs
     * from onCreate and again after a successful update, so the screen shows the server's state.
     */
    private void fetchUser() {
        Call<User> call = apiService.getUserById(userId);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    user = response.body();
                    usernameTextView.setText(user.getUsername());

                    // Puts the bio back into display mode. The edit fade leaves bioTextView at
                    // alpha 0, so alpha is forced to 1 before showing it.
                    bioTextView.clearAnimation();
                    bioEditText.clearAnimation();
                    bioTextView.setAlpha(1f);
                    bioTextView.setVisibility(View.VISIBLE);
                    bioEditText.setVisibility(View.GONE);

                    // A null bio becomes an empty string in both views. bioEditText also holds the
                    // loaded bio, because handleUpdateUser always sends its text.
                    bioTextView.setText(user.getBio() != null ? user.getBio() : "");
                    bioEditText.setText(user.getBio() != null ? user.getBio() : "");

                    if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
                        // The avatar path from the server is appended to a base address, and the
                        // current time in milliseconds is added as a query parameter. Every load
                        // therefore uses a new URL, and with disk and memory caching turned off, a
                        // newly uploaded avatar appears instead of an old copy.
                        String avatarUrl = "https://messenger.example" + user.getAvatar() + "?t=" + System.currentTimeMillis();
                        Glide.with(UserProfileActivity.this)
                                .load(avatarUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(avatarImageView);
                        // The initial-letter overlay is hidden whenever a real image is loaded.
                        avatarTextView.setVisibility(View.GONE);

                        // The listener captures this load's avatarUrl, so the full-screen view
                        // shows the same timestamped URL.
                        avatarImageView.setOnClickListener(v -> {
                            Intent intent = new Intent(UserProfileActivity.this, FullScreenImageActivity.class);
                            intent.putExtra("imageUrl", avatarUrl);
                            intent.putExtra("username", user.getUsername());
                            startActivity(intent);
                        });
                    } else {
                        Glide.with(UserProfileActivity.this)
                                .load(R.drawable.default_messenger_avatar)
                                .circleCrop()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(avatarImageView);
                        // Shows the first character of the username, upper-cased, over the default
                        // avatar. This requires a non-empty username, since substring(0, 1) throws
                        // on an empty string.
                        avatarTextView.setText(user.getUsername().substring(0, 1).toUpperCase());
                        avatarTextView.setVisibility(View.VISIBLE);

                        // With no avatar, the full-screen screen receives only the username and no
                        // imageUrl extra.
                        avatarImageView.setOnClickListener(v -> {
                            Intent intent = new Intent(UserProfileActivity.this, FullScreenImageActivity.class);
                            intent.putExtra("username", user.getUsername());
                            startActivity(intent);
                        });
                    }

                    // These params are edited and then set back on the views below. The local
                    // statusTextView looks up the same id as the field, so both refer to the same
                    // view.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) findViewById(R.id.avatar_card).getLayoutParams();
                    TextView statusTextView = findViewById(R.id.status_text_view);
                    ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams) findViewById(R.id.username_container).getLayoutParams();

                    // Own profile: editing controls are shown and the online label is hidden.
                    // Buttons for messaging and calling are never made visible on this branch.
                    if (userId == currentUserId) {
                        currentUserButtons.setVisibility(View.VISIBLE);
                        avatarInputButton.setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.VISIBLE);
                        bioEditIcon.setVisibility(View.VISIBLE);
                        // Switching to edit mode fades the text out over 200 ms, and only in the
                        // end action swaps it for the edit field and fades that in. The field's
                        // alpha returns to 1 here after the Done handler faded it to 0.
                        bioEditIcon.setOnClickListener(v -> {
                            bioTextView.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                                bioTextView.setVisibility(View.GONE);
                                bioEditText.setVisibility(View.VISIBLE);
                                bioEditText.animate().alpha(1f).setDuration(200).start();
                            }).start();
                        });
                        // Done copies the edited text into the display view, but only on screen;
                        // the server gets it only when the update button sends bioEditText.
                        // Returning true consumes Done, and any other IME action returns false so
                        // default handling continues.
                        bioEditText.setOnEditorActionListener((v, actionId, event) -> {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                bioEditText.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                                    bioEditText.setVisibility(View.GONE);
                                    bioTextView.setText(bioEditText.getText());
                                    bioTextView.setVisibility(View.VISIBLE);
                                    bioTextView.setAlpha(1f);
                                    bioTextView.animate().alpha(1f).setDuration(200).start();
                                }).start();
                                return true;
                            }
                            return false;
                        });

                        statusTextView.setVisibility(View.GONE);
                        statusIndicator.setVisibility(View.VISIBLE);
                        // Live status is requested only over an already connected STOMP client. If
                        // it is not connected, the indicator stays as set until a status broadcast
                        // arrives.
                        if (isBound && callService != null && callService.getStompClient() != null && callService.getStompClient().isConnected()) {
                            callService.requestUserStatus(currentUserId);
                        }

                        // The own profile has no status label above the avatar, so both top
                        // margins are set to zero.
                        layoutParams.topMargin = 0;
                        containerParams.topMargin = 0;
                        findViewById(R.id.avatar_card).setLayoutParams(layoutParams);
                        findViewById(R.id.username_container).setLayoutParams(containerParams);
                        Log.d(TAG, "Removed status and set avatar margin to 0dp, container margin to 0dp for current user, userId: " + userId);
                    } else {
                        // Other user's profile: message, call and translate-call controls are
                        // shown, with the status label above the avatar.
                        sendMessageButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.call_buttons_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.translate_call_container).setVisibility(View.VISIBLE);
                        menuButton.setVisibility(View.VISIBLE);

                        // The REST value sets the first online state. Any USER_STATUS broadcast
                        // for this userId later overwrites it through userStatusReceiver.
                        updateUserStatus(user.isOnline());
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL
                        ) {{
                            topMargin = (int) (44 * getResources().getDisplayMetrics().density); // 44dp
                        }});

                        // dp values are converted to pixels with the display density. At density
                        // 3.0 the avatar gets 2 × 3 = 6 px and the username container −16 × 3 =
                        // −48 px. The negative margin pulls the container up toward the avatar.
                        layoutParams.topMargin = (int) (2 * getResources().getDisplayMetrics().density);
                        containerParams.topMargin = (int) (-16 * getResources().getDisplayMetrics().density);
                        findViewById(R.id.avatar_card).setLayoutParams(layoutParams);
                        findViewById(R.id.username_container).setLayoutParams(containerParams);

                        Log.d(TAG, "Set initial status from REST API for userId: " + userId + ", online: " + user.isOnline() + ", container topMargin: -4dp");

                        // Asks the service for the shown user's live status, but only when the
                        // STOMP connection is up at the moment the REST response arrives.
                        if (isBound && callService != null && callService.getStompClient() != null && callService.getStompClient().isConnected()) {
                            callService.requestUserStatus(userId);
                        }
                    }
                } else {
                    // Covers both non-2xx responses and an empty body. The views keep their layout
                    // defaults in that case.
                    Toast.makeText(UserProfileActivity.this, "Failed to fetch user data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error fetching user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a modal popup anchored to the menu button. Its items depend on whether this is the
     * viewer's own profile. setWidth is in pixels, so 550 is not scaled for density. Clicks are
     * dispatched by comparing item titles, so the titles added here and those checked in the
     * listener must stay identical.
     */
    private void showSettingsMenu() {
        ListPopupWindow popupWindow = new ListPopupWindow(this);
        popupWindow.setAnchorView(menuButton);
        popupWindow.setModal(true);
        popupWindow.setDropDownGravity(Gravity.END);
        popupWindow.setWidth(550);
        popupWindow.setVerticalOffset(4);

        popupWindow.setBackgroundDrawable(getDrawable(R.drawable.popup_menu_background));

        List<PopupMenuItem> items = new ArrayList<>();

        if (userId == currentUserId) {
            // The own profile offers only account deletion, with no icon.
            items.add(new PopupMenuItem("Delete account", null, Color.parseColor("#E2E8F0")));
        } else {
            items.add(new PopupMenuItem("Open Secret Chat",
                    ContextCompat.getDrawable(this, R.drawable.ic_lock),
                    Color.parseColor("#E2E8F0")));
            items.add(new PopupMenuItem("Secure Call (E2EE)",
                    ContextCompat.getDrawable(this, R.drawable.ic_secure_call),
                    Color.parseColor("#4ADE80")));
        }

        PopupMenuAdapter adapter = new PopupMenuAdapter(this, items);

        popupWindow.setAdapter(adapter);

        // position indexes the same items list given to the adapter. The popup is dismissed after
        // any click, including one whose title matches no branch.
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            String title = items.get(position).title;
            if ("Delete account".equals(title)) {
                showDeleteAccountDialog();
            } else if ("Open Secret Chat".equals(title)) {
                handleSecretChat();
            } else if ("Secure Call (E2EE)".equals(title)) {
                handleSecureCall();
            }
            popupWindow.dismiss();
        });

        popupWindow.show();
    }

    /**
     * The dialog fragment receives handleDeleteAccount as its callback, so deletion starts only
     * when the fragment invokes it.
     */
    private void showDeleteAccountDialog() {
        DeleteAccountDialogFragment dialog = new DeleteAccountDialogFragment(() -> handleDeleteAccount());
        dialog.show(getSupportFragmentManager(), "DeleteAccountDialog");
    }

    /**
     * Deletes the account of currentUserId. The menu offers this only on the viewer's own profile,
     * where it equals userId. On success it reads the body (string() consumes it and can throw
     * IOException), removes the stored login from preferences, and restarts the main activity on
     * top of a cleared back stack.
     */
    private void handleDeleteAccount() {
        apiService.deleteUser(currentUserId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "Delete user response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String responseString = response.body().string();
                        Log.d(TAG, "Delete user response: " + responseString);

                        // The "prefs" file is the same one handleSendMessage and handleSecretChat
                        // write the username into. Removing both keys logs the device out locally.
                        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                        prefs.edit()
                                .remove("userId")
                                .remove("username")
                                .apply();
                        Log.d(TAG, "SharedPreferences cleared");

                        Intent intent = new Intent(UserProfileActivity.this, MessengerMainActivity.class);
                        // CLEAR_TOP finishes activities above an existing MessengerMainActivity
                        // instead of stacking a new one. NEW_TASK lets the intent start a task if
                        // needed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        Log.d(TAG, "Starting MessengerMainActivity");
                        finish();
                        Log.d(TAG, "UserProfileActivity finished");

                        // The toast still appears after finish(), because finishing does not
                        // destroy the activity synchronously.
                        Toast.makeText(UserProfileActivity.this, "Account deleted successfully!", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading response body: " + e.getMessage());
                        Toast.makeText(UserProfileActivity.this, "Error processing response", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "Failed to delete account: HTTP " + response.code());
                    Toast.makeText(UserProfileActivity.this, "Failed to delete account: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error deleting account: " + t.getMessage());
                Toast.makeText(UserProfileActivity.this, "Error deleting account: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 with data replaces the pending avatar. A cancelled
        // pick keeps whatever was chosen before.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            newAvatarUri = data.getData();
            if (newAvatarUri != null) {
                // This is a local preview only; nothing is uploaded until the update button runs
                // handleUpdateUser.
                Glide.with(this)
                        .load(newAvatarUri)
                        .circleCrop()
                        .into(avatarImageView);
            }
        }
    }

    /**
     * Sends the bio text every time and the avatar only when a new one was picked, as a single
     * multipart request for userId. If reading the image fails, the method returns before sending
     * anything, so the bio is not saved either.
     */
    private void handleUpdateUser() {
        RequestBody bio = RequestBody.create(MediaType.parse("text/plain"), bioEditText.getText().toString());
        MultipartBody.Part avatarPart = null;

        if (newAvatarUri != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(newAvatarUri)) {
                // Read until end of stream; available() does not report the full size for every provider
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The file is copied in 8192-byte chunks until read returns -1. For example, a
                // 20000-byte image arrives as 8192, 8192 and 3616 bytes, so the whole image is
                // held in memory before upload.
                byte[] chunk = new byte[8192];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    output.write(chunk, 0, read);
                }
                inputStream.close();
                byte[] buffer = output.toByteArray();
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), buffer);
                // The form field is "avatar" and the filename is always "avatar.jpg", whatever the
                // actual image type.
                avatarPart = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestBody);
            } catch (Exception e) {
                Toast.makeText(this, "Error loading avatar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // avatarPart stays null when no new image was picked in this session.
        Call<User> call = apiService.updateUser(userId, bio, avatarPart);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // On success the bio returns to display mode and the pending image is cleared.
                // RESULT_OK is reported to any caller that started this activity for a result, and
                // the profile is fetched again to show the stored state.
                if (response.isSuccessful()) {
                    bioTextView.clearAnimation();
                    bioEditText.clearAnimation();
                    bioEditText.setVisibility(View.GONE);
                    bioTextView.setVisibility(View.VISIBLE);
                    bioTextView.setAlpha(1f);
                    newAvatarUri = null;
                    Toast.makeText(UserProfileActivity.this, "User updated successfully!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    fetchUser();
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to update user: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error updating user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the viewer's personal chat list. Only currentUserId is passed.
     */
    private void handlePersonalChats() {
        Intent intent = new Intent(this, PersonalChatsActivity.class);
        intent.putExtra("currentUserId", currentUserId);
        startActivity(intent);
    }

    /**
     * Finds or creates the one-to-one chat between the viewer and this user. The steps are: fetch
     * the viewer's name and save it in preferences; look up a chat by the two usernames; if one
     * exists, make sure it is in the viewer's list, adding it on 404; if none exists, create it.
     * Every branch ends either in PrivateChatActivity or in a toast.
     */
    private void handleSendMessage() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Unauthorized user attempted to send a message to userId: " + userId);
            return;
        }

        if (currentUserId == userId) {
            Toast.makeText(this, "You cannot send a message to yourself", Toast.LENGTH_SHORT).show();
            return;
        }

        // The target name is captured once, before any request, so every nested callback uses the
        // name from the moment of the click.
        String targetUserName = user.getUsername();
        apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    User currentUser = response.body();
                    String currentUserName = currentUser.getUsername();
                    getSharedPreferences("prefs", MODE_PRIVATE)
                            .edit()
                            .putString("username", currentUserName)
                            .apply();

                    // The target's name comes first. When "bob" opens "alice", the new chat is
                    // named "alice_bob". Unlike secret chat names, the order is not sorted, so it
                    // depends on who creates the chat.
                    String chatName = targetUserName + "_" + currentUserName;
                    apiService.checkChatByUsers(targetUserName, currentUserName).enqueue(new Callback<Map<String, Object>>() {
                        @Override
                        public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                Map<String, Object> result = response.body();
                                // Any Number type is accepted, because a JSON number inside a
                                // Map<String, Object> may arrive as Double or another subclass. A
                                // missing or non-numeric chatId becomes -1, which leads to
                                // creating a chat.
                                long chatId = result.get("chatId") instanceof Number ? ((Number) result.get("chatId")).longValue() : -1L;
                                if (chatId != -1) {
                                    final long finalChatId = chatId;
                                    apiService.checkChatExists(currentUserId, chatId).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            try {
                                                if (response.isSuccessful() && response.body() != null) {
                                                    String message = response.body().string();
                                                    // The success body has to match this exact sentence.
                                                    // Any other 2xx text is shown as an error, so server
                                                    // wording changes break this path.
                                                    if ("Chat exists in user's private chats".equals(message)) {
                                                        navigateToPrivateChat(finalChatId);
                                                        Toast.makeText(UserProfileActivity.this, "Navigating to chat with " + targetUserName + "!", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(UserProfileActivity.this, "Error checking chat existence: " + message, Toast.LENGTH_SHORT).show();
                                                    }
                                                } else if (response.code() == 404) {
                                                    apiService.addChatToUser(currentUserId, finalChatId).enqueue(new Callback<Void>() {
                                                        @Override
                                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                                            if (response.isSuccessful()) {
                                                                navigateToPrivateChat(finalChatId);
                                                                Toast.makeText(UserProfileActivity.this, "Navigating to chat with " + targetUserName + "!", Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(UserProfileActivity.this, "Failed to add chat to user", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(Call<Void> call, Throwable t) {
                                                            Toast.makeText(UserProfileActivity.this, "Error adding chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    Toast.makeText(UserProfileActivity.this, "Error checking chat existence: HTTP " + response.code(), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (IOException e) {
                                                Toast.makeText(UserProfileActivity.this, "Error reading response: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            Toast.makeText(UserProfileActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // Created only when the lookup returned no usable chatId. The
                                    // activity is opened with the id from the server's response.
                                    Chat newChat = new Chat(chatName, true);
                                    apiService.createChat(newChat).enqueue(new Callback<Chat>() {
                                        @Override
                                        public void onResponse(Call<Chat> call, Response<Chat> response) {
                                            if (response.isSuccessful() && response.body() != null) {
                                                Chat createdChat = response.body();
                                                long newChatId = createdChat.getId();
                                                navigateToPrivateChat(newChatId);
                                                Toast.makeText(UserProfileActivity.this, "Navigating to chat with " + targetUserName + "!", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(UserProfileActivity.this, "Failed to create chat", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Chat> call, Throwable t) {
                                            Toast.makeText(UserProfileActivity.this, "Error creating chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to check chat: " + response.code(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error checking chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to fetch current user", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error fetching current user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the chat id is passed; PrivateChatActivity gets no user ids from here.
     */
    private void navigateToPrivateChat(long chatId) {
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("chatId", chatId);
        startActivity(intent);
    }

    /**
     * Starts a voice call from the viewer to this user. The room id puts the caller first: viewer
     * 7 calling user 12 gives "room-7-12". The server is notified first, and only on success is
     * the caller's name fetched and VoiceCallActivity started in the caller role. Any failure ends
     * in a toast without starting a call screen.
     */
    private void handleCall() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Unauthorized user attempted to call userId: " + userId);
            return;
        }

        String roomId = "room-" + currentUserId + "-" + userId;
        CallRequest callRequest = new CallRequest(currentUserId, userId, roomId, user.getUsername(), "voice");
        Log.d(TAG, "Initiating call with roomId: " + roomId);
        apiService.initiateCall(callRequest).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                String callerName = response.body().getUsername();
                                Log.d(TAG, "Caller: " + callerName + ", Recipient: " + user.getUsername());
                                Intent intent = new Intent(UserProfileActivity.this, VoiceCallActivity.class);
                                // Ids are passed as Strings rather than ints. Every call screen
                                // started from this activity receives them the same way.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(userId));
                                intent.putExtra("roomId", roomId);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", user.getUsername());
                                intent.putExtra("isCaller", true);
                                startActivity(intent);
                                Toast.makeText(UserProfileActivity.this, "Calling " + user.getUsername() + "...", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to fetch caller name", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error fetching caller name: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to initiate call: " + response.code(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to initiate call: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error initiating call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error initiating call: " + t.getMessage());
            }
        });
    }

    /**
     * Same flow as handleCall, except the type is "video" and VideoCallActivity is started. The
     * room id has the same form, so a video and a voice call between the same pair share one room
     * name.
     */
    private void handleVideoCall() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Unauthorized user attempted to video call userId: " + userId);
            return;
        }

        String roomId = "room-" + currentUserId + "-" + userId;
        CallRequest callRequest = new CallRequest(currentUserId, userId, roomId, user.getUsername(), "video");
        Log.d(TAG, "Initiating video call with roomId: " + roomId);
        apiService.initiateCall(callRequest).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                String callerName = response.body().getUsername();
                                Log.d(TAG, "Caller: " + callerName + ", Recipient: " + user.getUsername());
                                Intent intent = new Intent(UserProfileActivity.this, VideoCallActivity.class);
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(userId));
                                intent.putExtra("roomId", roomId);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", user.getUsername());
                                intent.putExtra("isCaller", true);
                                startActivity(intent);
                                Toast.makeText(UserProfileActivity.this, "Video calling " + user.getUsername() + "...", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to fetch caller name", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error fetching caller name: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to initiate video call: " + response.code(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to initiate video call: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error initiating video call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error initiating video call: " + t.getMessage());
            }
        });
    }

    /**
     * Fallback used when CallService is not bound. stop() runs only while playing, and then the
     * player is reset, released and cleared. If an IllegalStateException interrupts this, the
     * field stays non-null and onDestroy tries to release it again.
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
     * Handles launch or new intents flagged to show a call dialog. Both requests are read as
     * Serializable extras, as every sender puts them. An intent with neither flag does nothing.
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
     * Refuses to show the dialog while finishing or destroyed, or after the fragment manager has
     * saved state, where show() would throw. It also skips the dialog if one with the same tag is
     * already added, so repeated broadcasts for one call do not stack dialogs.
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

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fragmentManager.findFragmentByTag("IncomingCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming call dialog already shown for roomId: " + callRequest.getRoomId());
            return;
        }
        // The accept and reject callbacks read the pending call from this field; a call that
        // arrives while a dialog is already shown leaves it to that dialog's call.
        incomingCall = callRequest;

        // A missing caller name falls back to the id, for example "User 5".
        String callerName = callRequest.getCallerName() != null ? callRequest.getCallerName() : "User " + callRequest.getCallerId();

        String notificationText;
        // Only "video" gets the video text. "voice", "translate", "voice_secure" and any other
        // type share the voice-call text.
        switch (callRequest.getType()) {
            case "video":
                notificationText = getString(R.string.incoming_video_call, callerName);
                break;
            case "voice":
            default:
                notificationText = getString(R.string.incoming_voice_call, callerName);
                break;
        }
        Toast.makeText(this, notificationText, Toast.LENGTH_SHORT).show();

        // The accept and reject callbacks are method references that read incomingCall when the
        // button is tapped, not the request passed in here.
        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(callRequest, this::acceptCall, this::rejectCall);
        try {
            dialog.show(fragmentManager, "IncomingCallDialog");
            Log.d(TAG, "IncomingCallDialog shown for roomId: " + callRequest.getRoomId() + ", type: " + callRequest.getType());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingCallDialog: " + e.getMessage());
        }
    }

    /**
     * Stops the ringing and signals acceptance through the service, or stops the sound locally
     * when unbound. It then fetches the caller's and the viewer's user records in turn and opens
     * the call screen that matches the request type. incomingCall is cleared only after the screen
     * starts, so a failed lookup leaves it pending.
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
                                String recipientName = response.body().getUsername();
                                Intent callIntent;
                                // "translate" and "voice_secure" get their own screens, and any
                                // unknown type falls through to the plain voice call screen.
                                switch (acceptedCall.getType()) {
                                    case "video":
                                        callIntent = new Intent(UserProfileActivity.this, VideoCallActivity.class);
                                        break;
                                    case "translate":
                                        callIntent = new Intent(UserProfileActivity.this, VoiceCallWithTranslateActivity.class);
                                        break;
                                    case "voice_secure":
                                        callIntent = new Intent(UserProfileActivity.this, SecureVoiceCallActivity.class);
                                        break;
                                    case "voice":
                                    default:
                                        callIntent = new Intent(UserProfileActivity.this, VoiceCallActivity.class);
                                        break;
                                }
                                callIntent.putExtra("currentUserId", String.valueOf(currentUserId));
                                // In the callee role, recipientId is the caller's id and isCaller
                                // is false, so the call screen knows the viewer is answering.
                                callIntent.putExtra("recipientId", String.valueOf(acceptedCall.getCallerId()));
                                callIntent.putExtra("roomId", acceptedCall.getRoomId());
                                callIntent.putExtra("isCaller", false);
                                callIntent.putExtra("callerName", callerName);
                                callIntent.putExtra("recipientName", acceptedCall.getCallerName());
                                startActivity(callIntent);
                                // Only the "video" type gets the video-accepted text; translate
                                // and secure calls show the voice-accepted text.
                                Toast.makeText(UserProfileActivity.this, "video".equals(acceptedCall.getType()) ? getString(R.string.video_call_accepted) : getString(R.string.voice_call_accepted), Toast.LENGTH_SHORT).show();
                                incomingCall = null;
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to open call: could not load your user info", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Log.e(TAG, "Error fetching recipient info: " + t.getMessage());
                            Toast.makeText(UserProfileActivity.this, "Failed to open call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to open call: could not load caller info", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Error fetching caller info: " + t.getMessage());
                Toast.makeText(UserProfileActivity.this, "Failed to open call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops the ringing and sends a reject signal for the pending room through the service, or
     * stops the sound locally when unbound. Either way it clears the pending call, so no second
     * reject is sent.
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
     * Follows the same guards as the one-to-one dialog but uses its own tag. A group dialog can
     * therefore appear while a one-to-one dialog is open, and endCallReceiver, which looks up only
     * the one-to-one tag, never dismisses it.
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

        IncomingCallDialogFragment existingDialog = (IncomingCallDialogFragment) fragmentManager.findFragmentByTag("IncomingGroupCallDialog");
        if (existingDialog != null && existingDialog.isAdded()) {
            Log.d(TAG, "Incoming group call dialog already shown for roomId: " + groupCallRequest.getRoomId());
            return;
        }

        // A missing initiator name falls back to "User " followed by the initiator id.
        String initiatorName = groupCallRequest.getInitiatorName() != null ? groupCallRequest.getInitiatorName() : "User " + groupCallRequest.getInitiatorId();
        String notificationText = getString(R.string.incoming_group_call, initiatorName);
        Toast.makeText(this, notificationText, Toast.LENGTH_SHORT).show();

        IncomingCallDialogFragment dialog = new IncomingCallDialogFragment(groupCallRequest, this::acceptGroupCall, this::rejectGroupCall);
        try {
            dialog.show(fragmentManager, "IncomingGroupCallDialog");
            Log.d(TAG, "IncomingGroupCallDialog shown for roomId: " + groupCallRequest.getRoomId());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error showing IncomingGroupCallDialog: " + e.getMessage());
        }
    }

    /**
     * Stops the ringing and signals acceptance, then opens the group call screen directly without
     * fetching any names. The initiator id is a String that has to parse as an int, since
     * Integer.parseInt throws on anything else. The recipient ids are copied into an ArrayList
     * because the extra requires one.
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
        intent.putExtra("initiatorId", Integer.parseInt(incomingGroupCall.getInitiatorId()));
        intent.putExtra("initiatorName", incomingGroupCall.getInitiatorName());
        intent.putStringArrayListExtra("selectedUsersIds", new ArrayList<>(incomingGroupCall.getRecipientIds()));
        intent.putExtra("roomId", incomingGroupCall.getRoomId());
        // isInitiator false tells the group call screen that the viewer is joining, not starting,
        // the call.
        intent.putExtra("isInitiator", false);
        startActivity(intent);
        Toast.makeText(this, "Group call accepted", Toast.LENGTH_SHORT).show();
        incomingGroupCall = null;
    }

    /**
     * Mirrors rejectCall for the pending group request and clears it whether or not the service
     * was bound.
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return this intent. If the service is not yet bound,
        // onServiceConnected handles it then instead of here.
        setIntent(intent);
        if (isBound && callService != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases any local player, unbinds the service if it is bound and unregisters the
        // receivers again. onStop usually unregistered them already, and LocalBroadcastManager
        // ignores the repeat.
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
        // Unbinding runs only after a successful bindService, since unbinding a connection that
        // was never bound throws IllegalArgumentException.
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

    /**
     * Same flow as handleCall, except the request type is "translate" and
     * VoiceCallWithTranslateActivity is opened in the caller role. Like handleCall, it does not
     * check whether the viewer is calling themselves.
     */
    private void handleTranslateCall() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Unauthorized user attempted to translate call userId: " + userId);
            return;
        }

        String roomId = "room-" + currentUserId + "-" + userId;
        CallRequest callRequest = new CallRequest(currentUserId, userId, roomId, user.getUsername(), "translate");
        Log.d(TAG, "Initiating translate call with roomId: " + roomId);
        apiService.initiateCall(callRequest).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                String callerName = response.body().getUsername();
                                Log.d(TAG, "Caller: " + callerName + ", Recipient: " + user.getUsername());
                                Intent intent = new Intent(UserProfileActivity.this, VoiceCallWithTranslateActivity.class);
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(userId));
                                intent.putExtra("roomId", roomId);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", user.getUsername());
                                intent.putExtra("isCaller", true);
                                startActivity(intent);
                                Toast.makeText(UserProfileActivity.this, "Calling " + user.getUsername() + " with translation...", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to fetch caller name", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error fetching caller name: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to initiate translate call: " + response.code(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Failed to initiate translate call: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error initiating translate call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error initiating translate call: " + t.getMessage());
            }
        });
    }
    /**
     * Opens the secret chat with this user, creating it if needed. The viewer's name is fetched
     * and stored, and a name that both users derive the same way is built from the two names. The
     * viewer's private chats are searched for a secret chat with that exact name; if none matches,
     * a new one is created.
     */
    private void handleSecretChat() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Unauthorized user attempted to start a secret chat with userId: " + userId);
            return;
        }

        if (currentUserId == userId) {
            Toast.makeText(this, "You cannot start a secret chat with yourself", Toast.LENGTH_SHORT).show();
            return;
        }

        String targetUserName = user.getUsername();
        apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    User currentUser = response.body();
                    String currentUserName = currentUser.getUsername();
                    getSharedPreferences("prefs", MODE_PRIVATE)
                            .edit()
                            .putString("username", currentUserName)
                            .apply();

                    String secretChatName;
                    // Sorting makes the name independent of who starts the chat: "alice" and "bob"
                    // give "alice_bob_secret" from either side. compareTo is case-sensitive, so
                    // upper case sorts first: "Zoe" and "adam" give "Zoe_adam_secret".
                    if (targetUserName.compareTo(currentUserName) < 0) {
                        secretChatName = targetUserName + "_" + currentUserName + "_secret";
                    } else {
                        secretChatName = currentUserName + "_" + targetUserName + "_secret";
                    }

                    apiService.getPrivateChats(currentUserId).enqueue(new Callback<List<Chat>>() {
                        @Override
                        public void onResponse(Call<List<Chat>> call, Response<List<Chat>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                List<Chat> chats = response.body();
                                Log.d(TAG, "Fetched " + chats.size() + " private chats for userId: " + currentUserId);

                                for (Chat chat : chats) {
                                    Log.d(TAG, "Checking chat: id=" + chat.getId() + ", name=" + chat.getName() + ", isSecret=" + chat.getIsSecret());
                                    // getIsSecret returns a Boolean that can be null, so it is
                                    // null-checked before unboxing. Only a chat marked secret
                                    // whose name matches exactly counts; a normal chat with the
                                    // same name does not.
                                    if (chat.getIsSecret() != null && chat.getIsSecret() && chat.getName().equals(secretChatName)) {
                                        navigateToSecretChat(chat.getId());
                                        Toast.makeText(UserProfileActivity.this, "Navigating to existing secret chat with " + targetUserName + " (chatId: " + chat.getId() + ")", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }

                                Log.d(TAG, "No existing secret chat found for " + targetUserName + ", creating new one");
                                createNewSecretChat(secretChatName, targetUserName);
                            } else {
                                Log.e(TAG, "Failed to fetch chats: HTTP " + response.code());
                                Toast.makeText(UserProfileActivity.this, "Failed to fetch chats: " + response.code(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<List<Chat>> call, Throwable t) {
                            Log.e(TAG, "Error fetching chats: " + t.getMessage());
                            Toast.makeText(UserProfileActivity.this, "Error fetching chats: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to fetch current user");
                    Toast.makeText(UserProfileActivity.this, "Failed to fetch current user", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(TAG, "Error fetching current user: " + t.getMessage());
                Toast.makeText(UserProfileActivity.this, "Error fetching current user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Creates the chat flagged as secret, adds it to the viewer's list and then to the partner's
     * list, and opens it only after both adds succeed. If the second add fails, the chat stays in
     * the viewer's list only, and a later handleSecretChat finds it there by name.
     */
    private void createNewSecretChat(String secretChatName, String targetUserName) {

        Chat newChat = new Chat(secretChatName, true);
        newChat.setIsSecret(true);
        apiService.createChat(newChat).enqueue(new Callback<Chat>() {
            @Override
            public void onResponse(Call<Chat> call, Response<Chat> response) {
                if (response.isSuccessful() && response.body() != null) {
                    long chatId = response.body().getId();
                    apiService.addChatToUser(currentUserId, chatId).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                apiService.addChatToUser(userId, chatId).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        if (response.isSuccessful()) {
                                            navigateToSecretChat(chatId);
                                            Toast.makeText(UserProfileActivity.this, "Navigating to secret chat with " + targetUserName + "!", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(UserProfileActivity.this, "Failed to add secret chat to target user", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        Toast.makeText(UserProfileActivity.this, "Error adding secret chat to target user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Failed to add secret chat to current user", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error adding secret chat to current user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to create secret chat", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Chat> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Error creating secret chat: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The secret chat screen gets the chat id along with both user ids, currentUserId as the
     * viewer and userId as the partner.
     */
    private void navigateToSecretChat(long chatId) {
        Intent intent = new Intent(this, SecretPrivateChatActivity.class);
        intent.putExtra("chatId", chatId);
        intent.putExtra("currentUserId", currentUserId);
        intent.putExtra("partnerId", userId);
        startActivity(intent);
    }

    /**
     * Same call-initiation flow with type "voice_secure", opening SecureVoiceCallActivity in the
     * caller role. Unlike the plain call handlers, it refuses self-calls. If the caller-name fetch
     * returns a non-2xx response or an empty body, nothing is shown.
     */
    private void handleSecureCall() {
        if (currentUserId == -1) {
            Toast.makeText(this, "You need to create an account or log in", Toast.LENGTH_SHORT).show();
            return;
        }
        if (currentUserId == userId) {
            Toast.makeText(this, "You cannot call yourself", Toast.LENGTH_SHORT).show();
            return;
        }

        String roomId = "room-" + currentUserId + "-" + userId;

        CallRequest request = new CallRequest(currentUserId, userId, roomId, user.getUsername(), "voice_secure");

        apiService.initiateCall(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    apiService.getUserById(currentUserId).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                String callerName = response.body().getUsername();
                                Intent intent = new Intent(UserProfileActivity.this, SecureVoiceCallActivity.class);
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(userId));
                                intent.putExtra("roomId", roomId);
                                intent.putExtra("isCaller", true);
                                intent.putExtra("callerName", callerName);
                                intent.putExtra("recipientName", user.getUsername());
                                startActivity(intent);
                                Toast.makeText(UserProfileActivity.this, "Secure call to " + user.getUsername() + "...", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            Toast.makeText(UserProfileActivity.this, "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(UserProfileActivity.this, "Failed to initiate secure call", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(UserProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
