/*
 * Renders a call history list in a RecyclerView, showing each call's other party or, for group
 * calls, every participant with an avatar, plus direction, status, type and time. updateCalls
 * supplies both the calls and the users that are looked up by id to resolve names and avatars, and
 * it also clears any selection. A long press enters a multi-select mode that tracks adapter
 * positions and shows an external action bar, whose delete button reports the selected call ids to
 * the listener. The redial button either toggles selection or starts a new call: group calls open
 * GroupCallActivity directly, while one-to-one calls are first registered through ApiService and
 * open their call screen only after a successful response.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Call;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import retrofit2.Callback;
import retrofit2.Response;

public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.CallViewHolder> {
    /**
     * Replaced by a fresh copy on every updateCalls, so later changes to the caller's list do not
     * reach the adapter.
     */
    private List<Call> calls = new ArrayList<>();
    private List<User> users = new ArrayList<>();
    /**
     * A value of -1 is treated by the redial handler as not logged in and blocks calling.
     */
    private int currentUserId;
    private String currentUsername;
    private final OnCallActionListener listener;
    private boolean isSelectionMode = false;
    /**
     * Holds adapter positions, not call ids; ids are resolved from calls only when the delete
     * button is pressed.
     */
    private final Set<Integer> selectedPositions = new HashSet<>();
    /**
     * An external view whose visibility this adapter drives; it is shown only while selection mode
     * is on and at least one row is selected.
     */
    private View actionBar;
    private ImageView deleteSelectedButton;
    private final ApiService apiService;

    public interface OnCallActionListener {
        void onRedialCall(Call call);
        void onDeleteCall(long callId);
        void onDeleteSelectedCalls(List<Long> callIds);
    }

    /**
     * The action bar must contain a delete_selected_button view; it is looked up once here and its
     * click handler is wired immediately.
     */
    public CallsAdapter(int currentUserId, String currentUsername, OnCallActionListener listener, View actionBar, ApiService apiService) {
        this.currentUserId = currentUserId;
        this.currentUsername = currentUsername;
        this.listener = listener;
        this.actionBar = actionBar;
        this.apiService = apiService;
        this.deleteSelectedButton = actionBar.findViewById(R.id.delete_selected_button);
        setupActionBar();
    }

    private void setupActionBar() {
        deleteSelectedButton.setOnClickListener(v -> {
            List<Long> selectedCallIds = new ArrayList<>();
            for (int position : selectedPositions) {
                // Skips positions beyond the current list, so a stale position cannot throw when
                // calls has shrunk.
                if (position < calls.size()) {
                    selectedCallIds.add(calls.get(position).getId());
                }
            }
            // The listener receives ids only; removing the rows is left to the caller, and
            // selection mode is then closed right away.
            listener.onDeleteSelectedCalls(selectedCallIds);
            exitSelectionMode();
        });
    }

    /**
     * New data invalidates stored positions, so the selection is cleared and selection mode ends
     * before the full rebind.
     */
    public void updateCalls(List<Call> newCalls, List<User> users) {
        this.calls = new ArrayList<>(newCalls);
        this.users = new ArrayList<>(users);
        selectedPositions.clear();
        isSelectionMode = false;
        updateActionBarVisibility();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return isSelectionMode;
    }

    /**
     * A full rebind is needed because every visible row may be showing a checkmark.
     */
    public void exitSelectionMode() {
        isSelectionMode = false;
        selectedPositions.clear();
        updateActionBarVisibility();
        notifyDataSetChanged();
    }

    /**
     * Only affects clicks after this call, since the redial handlers read these fields when they
     * fire, not at bind time.
     */
    public void updateUser(int newUserId, String newUsername) {
        this.currentUserId = newUserId;
        this.currentUsername = newUsername;
    }

    /**
     * Turning off the last selected row hides the bar but leaves isSelectionMode true, so taps
     * keep toggling selection until exitSelectionMode or updateCalls.
     */
    private void updateActionBarVisibility() {
        actionBar.setVisibility(isSelectionMode && !selectedPositions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.call_item, parent, false);
        return new CallViewHolder(view);
    }

    @SuppressLint({"CheckResult", "SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        // Recycled holders still carry the previous call's participant views, which is why the
        // container is emptied before anything is added.
        Call call = calls.get(position);
        boolean isGroup = call.getCallType().equals("group");

        // Reset LinearLayout перед добавлением участников
        holder.participantsContainer.removeAllViews();

        // Group participants are laid out two per row; for example 5 ids give i = 0, 2, 4 and rows
        // of 2, 2 and 1 participants.
        if (isGroup) {
            List<String> participantIds = call.getParticipants();
            int participantsPerRow = 2;
            for (int i = 0; i < participantIds.size(); i += participantsPerRow) {
                LinearLayout row = new LinearLayout(holder.itemView.getContext());
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 0, 0, 4);

                for (int j = i; j < Math.min(i + participantsPerRow, participantIds.size()); j++) {
                    User user = getUserById(Integer.parseInt(participantIds.get(j)));
                    // Only the very first participant (j == 0) gets the selection checkmark, so a
                    // selected group row shows one mark, not one per person.
                    addParticipantView(row, user, j == 0 && isSelectionMode && selectedPositions.contains(position));
                }
                holder.participantsContainer.addView(row);
            }
        } else {
            // For outgoing calls the other party is the receiver, otherwise the caller; ids are
            // stored as strings and must be numeric for Integer.parseInt.
            int otherUserId = Integer.parseInt(call.getDirection().equals("outgoing") ? call.getReceiver() : call.getCaller());
            User user = getUserById(otherUserId);
            addParticipantView(holder.participantsContainer, user, isSelectionMode && selectedPositions.contains(position));
        }

        // Any direction other than "outgoing" is drawn as incoming, with a down arrow and the
        // incoming color.
        holder.directionArrow.setImageResource(call.getDirection().equals("outgoing") ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        holder.directionArrow.setColorFilter(call.getDirection().equals("outgoing")
                ? holder.itemView.getContext().getResources().getColor(R.color.call_outgoing_arrow)
                : holder.itemView.getContext().getResources().getColor(R.color.call_incoming_arrow));
        holder.status.setText(capitalize(call.getStatus()));
        // For example a type of "video" is shown as "Video Call".
        holder.callType.setText(capitalize(call.getCallType()) + " Call");
        holder.timestamp.setText(formatTimestamp(call.getTimestamp()));

        // The position captured here is the one at bind time; in selection mode the button acts as
        // a selection toggle rather than a redial.
        holder.redialButton.setOnClickListener(v -> {
            if (isSelectionMode) {
                toggleSelection(position, holder);
            } else {
                if (currentUserId == -1) {
                    Toast.makeText(holder.itemView.getContext(), "You need to log in to make a call", Toast.LENGTH_SHORT).show();
                    Log.d("CallsAdapter", "Unauthorized user attempted to redial call: id=" + call.getId());
                    return;
                }

                // Works on a copy so the stored call's participant list is not changed, and
                // removes the current user's id as a string to match how ids are stored.
                if (call.getCallType().equals("group")) {
                    List<String> participantIds = new ArrayList<>(call.getParticipants());
                    participantIds.remove(String.valueOf(currentUserId));
                    if (participantIds.isEmpty()) {
                        Toast.makeText(holder.itemView.getContext(), "No participants available for group call", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Each redial uses a new random room id rather than reusing the old call's
                    // room, and this user is marked as the initiator.
                    String roomId = UUID.randomUUID().toString();
                    Intent intent = new Intent(holder.itemView.getContext(), GroupCallActivity.class);
                    intent.putStringArrayListExtra("selectedUsersIds", new ArrayList<>(participantIds));
                    intent.putExtra("initiatorId", currentUserId);
                    intent.putExtra("initiatorName", currentUsername);
                    intent.putExtra("roomId", roomId);
                    intent.putExtra("isInitiator", true);
                    holder.itemView.getContext().startActivity(intent);
                    Toast.makeText(holder.itemView.getContext(), "Starting group call...", Toast.LENGTH_SHORT).show();
                    Log.d("CallsAdapter", "Initiating group call with roomId: " + roomId);
                } else {
                    // Recipient is resolved the same way as for display: the receiver on outgoing
                    // calls, the caller otherwise.
                    int recipientId = Integer.parseInt(call.getDirection().equals("outgoing") ? call.getReceiver() : call.getCaller());
                    User recipient = getUserById(recipientId);
                    String recipientName = recipient != null ? recipient.getUsername() : "Unknown";
                    String roomId = UUID.randomUUID().toString();
                    String originalCallType = call.getCallType();
                    // Maps the two translated variants onto "translate", so "translated" becomes
                    // "translate" and opens VoiceCallWithTranslateActivity; every other type
                    // passes through unchanged.
                    String callType = "voice_with_translate".equals(originalCallType) || "translated".equals(originalCallType) ? "translate" : originalCallType;

                    if ("voice_with_translate".equals(originalCallType) || "translated".equals(originalCallType)) {
                        Log.d("CallsAdapter", "Converted callType from " + originalCallType + " to translate for call id: " + call.getId());
                    }

                    CallRequest requestBody = new CallRequest(currentUserId, recipientId, roomId, recipientName, callType);
                    Log.d("CallsAdapter", "Initiating " + callType + " call with roomId: " + roomId);
                    // The call is registered on the server first and the call screen opens only
                    // from this asynchronous callback, so a failed request never opens an
                    // activity.
                    apiService.initiateCall(requestBody).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(@NonNull retrofit2.Call<Void> call, @NonNull Response<Void> response) {
                            // A non-2xx response shows its HTTP code in a toast instead of
                            // starting the call.
                            if (response.isSuccessful()) {
                                Intent intent;
                                switch (callType) {
                                    case "translate":
                                        intent = new Intent(holder.itemView.getContext(), VoiceCallWithTranslateActivity.class);
                                        Log.d("CallsAdapter", "Starting VoiceCallWithTranslateActivity for roomId: " + roomId);
                                        break;
                                    case "video":
                                        intent = new Intent(holder.itemView.getContext(), VideoCallActivity.class);
                                        Log.d("CallsAdapter", "Starting VideoCallActivity for roomId: " + roomId);
                                        break;
                                    case "voice":
                                        intent = new Intent(holder.itemView.getContext(), VoiceCallActivity.class);
                                        Log.d("CallsAdapter", "Starting VoiceCallActivity for roomId: " + roomId);
                                        break;
                                    case "voice_secure":
                                        intent = new Intent(holder.itemView.getContext(), SecureVoiceCallActivity.class);
                                        Log.d("CallsAdapter", "Starting SecureVoiceCallActivity for roomId: " + roomId);
                                        break;
                                    // Types other than translate, video, voice and voice_secure
                                    // still start a call, falling back to the plain voice screen
                                    // with a warning log.
                                    default:
                                        intent = new Intent(holder.itemView.getContext(), VoiceCallActivity.class);
                                        Log.w("CallsAdapter", "Unknown call type: " + callType + ", defaulting to VoiceCallActivity for roomId: " + roomId);
                                        break;
                                }

                                // Both ids are passed as strings here, while the group path passes
                                // the initiator id as an int.
                                intent.putExtra("currentUserId", String.valueOf(currentUserId));
                                intent.putExtra("recipientId", String.valueOf(recipientId));
                                intent.putExtra("roomId", roomId);
                                intent.putExtra("callerName", currentUsername);
                                intent.putExtra("recipientName", recipientName);
                                intent.putExtra("isCaller", true);

                                holder.itemView.getContext().startActivity(intent);
                                Toast.makeText(holder.itemView.getContext(), "Calling " + recipientName + "...", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(holder.itemView.getContext(), "Failed to initiate " + callType + " call: " + response.code(), Toast.LENGTH_SHORT).show();
                                Log.e("CallsAdapter", "Failed to initiate " + callType + " call: " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(@NonNull retrofit2.Call<Void> call, @NonNull Throwable t) {
                            Toast.makeText(holder.itemView.getContext(), "Error initiating " + callType + " call: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                            Log.e("CallsAdapter", "Error initiating " + callType + " call: " + t.getMessage());
                        }
                    });
                }
            }
        });

        // Only the first long press starts selection mode and selects that row; the full rebind
        // then lets every row show its selection state.
        holder.itemView.setOnLongClickListener(v -> {
            if (!isSelectionMode) {
                isSelectionMode = true;
                toggleSelection(position, holder);
                updateActionBarVisibility();
                notifyDataSetChanged();
                return true;
            }
            // While already selecting, the long press is not consumed, and selection is changed by
            // taps instead.
            return false;
        });

        // Outside selection mode a plain tap on the row does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (isSelectionMode) {
                toggleSelection(position, holder);
            }
        });
    }

    /**
     * Rebinding the single row refreshes its checkmark, and the bar visibility is rechecked
     * because the set may have just become empty or non-empty.
     */
    private void toggleSelection(int position, CallViewHolder holder) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
        updateActionBarVisibility();
    }

    /**
     * Inflates one participant entry and appends it to the container, showing the avatar image
     * when the user has one and a colored initial otherwise.
     */
    private void addParticipantView(LinearLayout container, User user, boolean showCheckmark) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View participantView = inflater.inflate(R.layout.participant_item_call, container, false);

        ImageView avatarImage = participantView.findViewById(R.id.participant_avatar_image);
        TextView avatarText = participantView.findViewById(R.id.participant_avatar_text);
        TextView name = participantView.findViewById(R.id.participant_name);
        ImageView checkmark = participantView.findViewById(R.id.selection_checkmark);

        // getUserById never returns null, so "Unknown" here comes from its placeholder user, whose
        // name is already "Unknown".
        String username = user != null ? user.getUsername() : "Unknown";
        name.setText(username);

        // An avatar counts as present only when it is non-null and non-empty; it is a path
        // appended to a fixed host.
        if (user != null && user.getAvatar() != null && !user.getAvatar().isEmpty()) {
            String avatarUrl = "https://messenger.example" + user.getAvatar();
            Log.d("CallsAdapter", "Loading avatar for user " + username + ": " + avatarUrl);
            avatarImage.setVisibility(View.VISIBLE);
            avatarText.setVisibility(View.GONE);
            Glide.with(container.getContext())
                    .load(avatarUrl)
                    .circleCrop()
                    .placeholder(R.drawable.circle_background)
                    .error(R.drawable.circle_background)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Log.e("CallsAdapter", "Glide load failed for URL: " + avatarUrl + ", error: " + (e != null ? e.getMessage() : "unknown"));
                            avatarImage.setVisibility(View.GONE);
                            avatarText.setVisibility(View.VISIBLE);
                            // If the download fails, the image is swapped for the initial letter
                            // at runtime, which may happen after the row is already on screen.
                            avatarText.setText(username.charAt(0) + "");
                            // Returning false lets Glide still apply the error drawable to the
                            // image view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Log.d("CallsAdapter", "Glide load successful for URL: " + avatarUrl);
                            return false;
                        }
                    })
                    .into(avatarImage);
        } else {
            Log.d("CallsAdapter", "No avatar for user " + username + ", showing initial");
            avatarImage.setVisibility(View.GONE);
            avatarText.setVisibility(View.VISIBLE);
            avatarText.setText(username.charAt(0) + "");
            avatarText.setBackgroundTintList(ColorStateList.valueOf(generateColorForUser(user != null ? user.getId() : 0)));
        }

        checkmark.setVisibility(showCheckmark ? View.VISIBLE : View.GONE);
        container.addView(participantView);
    }

    /**
     * Picks one of four fixed colors by user id, so the same user always gets the same initial
     * background.
     */
    private int generateColorForUser(int userId) {
        int[] colors = {Color.parseColor("#3F51B5"), Color.parseColor("#FF5722"), Color.parseColor("#4CAF50"), Color.parseColor("#E91E63")};
        // Math.abs keeps negative ids in range; for example id 6 gives 6 % 4 = 2, and id -5 gives
        // -1, which becomes index 1.
        return colors[Math.abs(userId % colors.length)];
    }

    /**
     * Linear scan of users; an id with no match yields a placeholder User with that id, the name
     * "Unknown" and no avatar, never null.
     */
    private User getUserById(int id) {
        for (User user : users) {
            if (user.getId() == id) {
                Log.d("CallsAdapter", "Found user: " + user.getUsername() + ", Avatar: " + user.getAvatar());
                return user;
            }
        }
        Log.w("CallsAdapter", "User not found for id: " + id + ", returning Unknown user");
        return new User(id, "Unknown", null);
    }

    /**
     * Upper-cases the first character only, so "missed" becomes "Missed"; null or empty input is
     * returned as it is.
     */
    private String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Produces day, abbreviated month, year and 24-hour time, or "Unknown" when the value is empty
     * or neither input pattern parses.
     */
    @SuppressLint("DefaultLocale")
    private String formatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            Log.e("CallsAdapter", "Timestamp is null or empty");
            return "Unknown";
        }

        Log.d("CallsAdapter", "Parsing timestamp: " + timestamp);
        try {
            // The first attempt expects six fractional-second digits after the seconds field.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US);
            inputFormat.setLenient(true);
            Date date = inputFormat.parse(timestamp.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            if (date == null) {
                Log.e("CallsAdapter", "Failed to parse timestamp: " + timestamp);
                return "Unknown";
            }

            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
            return outputFormat.format(date);
        } catch (Exception e) {
            Log.e("CallsAdapter", "Error parsing timestamp: " + timestamp + ", error: " + e.getMessage());
            // Runs only when the first pattern throws, and retries without fractional seconds.
            try {
                SimpleDateFormat altInputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                altInputFormat.setLenient(true);
                Date date = altInputFormat.parse(timestamp);
                // This path formats month names with the device locale, while the first path
                // always uses US English.
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                return outputFormat.format(date);
            } catch (Exception altE) {
                Log.e("CallsAdapter", "Error parsing alternative timestamp: " + timestamp + ", error: " + altE.getMessage());
                return "Unknown";
            }
        }
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Caches the row's child views once per inflated item, so rebinding a recycled row needs no
     * further lookups.
     */
    static class CallViewHolder extends RecyclerView.ViewHolder {
        LinearLayout participantsContainer;
        ImageView directionArrow;
        ImageView redialButton;
        TextView status;
        TextView callType;
        TextView timestamp;

        CallViewHolder(@NonNull View itemView) {
            super(itemView);
            participantsContainer = itemView.findViewById(R.id.call_participants_container);
            directionArrow = itemView.findViewById(R.id.call_direction_arrow);
            redialButton = itemView.findViewById(R.id.call_redial_button);
            status = itemView.findViewById(R.id.call_status);
            callType = itemView.findViewById(R.id.call_type);
            timestamp = itemView.findViewById(R.id.call_timestamp);
        }
    }
}
