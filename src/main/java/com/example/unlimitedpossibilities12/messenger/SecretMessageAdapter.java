/*
 * Shows the messages of one chat in a RecyclerView, one row per message, and handles each row's
 * text, images, files and voice audio. onBindViewHolder hands each row to MessageViewHolder.bind,
 * which lays out the bubble by sender and then picks a branch by message type. Files and audio
 * that are not on the device take a chain of steps: ApiService.getFileMetadata, a background
 * download, decryption through SecretPrivateChatActivity, a local save, then notifyItemChanged to
 * bind the row again. All rows share one MediaPlayer with its resume position and prepared flag,
 * plus the userStatuses map that drives the online dots. updateMessages swaps the list through
 * DiffUtil.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.FileMetadata;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuAdapter;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuItem;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps its own list of messages, which only updateMessages replaces. The inner MessageViewHolder
 * reads that list, the context and the current user id straight from the outer instance.
 */
public class SecretMessageAdapter extends RecyclerView.Adapter<SecretMessageAdapter.MessageViewHolder> {
    private static final String TAG = "SecretMessageAdapter";
    private final Context context;
    /**
     * The constructor casts the context, so the adapter can only be built with a
     * SecretPrivateChatActivity. Any other Context throws ClassCastException at construction time.
     * Bind and the download paths call activity methods for local storage and decryption.
     */
    private final SecretPrivateChatActivity activity;
    private final List<Message> messages;
    /**
     * Compared with each sender's id to tell own messages from received ones. This choice drives
     * bubble side, colour, avatar, read indicators, the long-press menu and where text content is
     * taken from.
     */
    private final int currentUserId;
    private final OnMessageActionListener actionListener;
    private final ApiService apiService;
    /**
     * One player for the whole adapter, not one per row, so at most one clip is loaded at a time.
     * It is null while nothing has been created. It is released on detach, after a bind while it is
     * not playing, and when another row starts fresh playback.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Offset in milliseconds at which the shared player resumes or starts. It is shared across
     * rows and is set back to 0 on completion, on a playback error, on a failed data source or
     * when a different clip starts.
     */
    private int currentPosition = 0;
    /**
     * True from the shared player's onPrepared until completion or error. The play button uses it
     * to choose between resuming the existing player and building a new one.
     */
    private boolean isPrepared = false;
    /**
     * Path of the clip last loaded into the shared player, or null if none has been loaded.
     */
    private String currentAudioPath;
    /**
     * Online state keyed by boxed user id. A missing key means the status is unknown, and bind
     * shows that the same as offline. Entries are only ever added or overwritten, never removed.
     */
    private final Map<Long, Boolean> userStatuses = new HashMap<>();

    /**
     * Receives the Edit and Delete choices from the long-press popup. That popup opens only for
     * messages whose sender id equals currentUserId.
     */
    public interface OnMessageActionListener {
        void onEdit(Message message);
        void onDelete(Message message);
    }

    public SecretMessageAdapter(Context context, List<Message> messages, int currentUserId, OnMessageActionListener actionListener, ApiService apiService) {
        this.context = context;
        this.activity = (SecretPrivateChatActivity) context;
        // Copies the list itself but not the Message objects. Later changes to the caller's list
        // do not change the adapter, but changes to a Message are seen by both.
        this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
        this.currentUserId = currentUserId;
        this.actionListener = actionListener;
        this.apiService = apiService;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one view type, so text, image, file and audio rows all inflate the same
        // layout. bind then shows or hides the parts each kind needs.
        View view = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false);
        // Passes the adapter so the holder can reach the shared MediaPlayer fields through an
        // explicit reference.
        return new MessageViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        Log.d(TAG, "Binding message: id=" + message.getId() + ", contentType=" + message.getContentType() + ", messageType=" + message.getMessageType() + ", fileUrl=" + message.getFileUrl());

        // A row whose message or sender is null is only logged. Its holder keeps whatever a
        // previous bind put into its views.
        if (message != null && message.getSender() != null) {
            holder.itemView.setVisibility(View.VISIBLE);

            // A recycled item view already has params and reuses them unchanged. Only when params
            // are missing are new ones built: full width, wrap height, and 4dp above and below
            // (with density 2.75 that is 11px each).
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (params == null) {
                params = new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                );
                float density = context.getResources().getDisplayMetrics().density;
                int margin = (int) (4 * density);
                params.setMargins(0, margin, 0, margin);
            }
            holder.itemView.setLayoutParams(params);

            holder.bind(message, position);

            // Runs after every successful bind. A shared player that is not playing is released;
            // a paused clip resumes from its saved position through a new player. A clip that is
            // playing goes on, whichever row is bound.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "MediaPlayer released for message id=" + message.getId());
            }
        } else {
            Log.w(TAG, "Message or sender is null at position: " + position);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * A null list is treated as empty, which removes every row. Each incoming message is logged
     * before the diff runs.
     */
    public void updateMessages(List<Message> newMessages) {
        if (newMessages == null) {
            newMessages = new ArrayList<>();
        }
        for (Message msg : newMessages) {
            Log.d(TAG, "Message in adapter: id=" + msg.getId() +
                    ", contentType=" + msg.getContentType() +
                    ", messageType=" + msg.getMessageType());
        }
        Log.d(TAG, "Updating messages: oldSize=" + messages.size() + ", newSize=" + newMessages.size());

        // The diff must be computed before the clear below. MessageDiffCallback keeps a reference
        // to this same live list, not a copy, so clearing first would make every old item look
        // removed.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(messages, newMessages));
        messages.clear();
        messages.addAll(newMessages);
        // Notifications go out only after the list has been swapped, so getItemCount and
        // onBindViewHolder already see the new contents when RecyclerView handles the changes.
        diffResult.dispatchUpdatesTo(this);

        Log.d(TAG, "Messages updated with DiffUtil, dispatched changes");
    }

    /**
     * Stores the status first, then calls notifyItemChanged for every row from that sender so bind
     * picks up the new dot. For example, three messages from user 7 give three row refreshes and
     * updatedCount 3. The int sender id is widened to long for the comparison.
     */
    public void updateUserStatus(long userId, boolean isOnline) {
        userStatuses.put(userId, isOnline);
        int updatedCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getSender() != null && messages.get(i).getSender().getId() == userId) {
                notifyItemChanged(i);
                updatedCount++;
            }
        }
        Log.d(TAG, "Updated status for userId=" + userId + ", online=" + isOnline + ", updated items=" + updatedCount);
    }

    /**
     * Takes the file name from the last path segment of the URL, so ".../docs/report.pdf" gives
     * "report.pdf" with type application/pdf. It queues a system DownloadManager request into the
     * public Downloads folder, with a notification that stays after completion. MessageAdapter's
     * file rows use it; this adapter's own files are encrypted and go through the holder instead.
     */
    static void downloadFile(Context context, String fileUrl) {
        try {
            String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            String mimeType = determineMimeType(fileName);
            Log.d(TAG, "Downloading file: url=" + fileUrl + ", name=" + fileName + ", mimeType=" + mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
            request.setTitle(fileName);
            request.setDescription("Downloading file");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType(mimeType);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloadManager.enqueue(request);

            // The completion broadcast is sent for every download on the device. The receiver
            // therefore acts only when the extra id matches this request, and a missing extra
            // falls back to -1.
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == downloadId) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(query);
                        if (cursor.moveToFirst()) {
                            // Only STATUS_SUCCESSFUL counts as completed. Every other status found
                            // in the row is reported as "Download failed".
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            String message = status == DownloadManager.STATUS_SUCCESSFUL ?
                                    "Download completed" : "Download failed";
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                        cursor.close();
                        // The receiver unregisters itself only after handling its own download id.
                        // Broadcasts for other downloads leave it registered.
                        context.unregisterReceiver(this);
                    }
                }
            };
            context.getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            Toast.makeText(context, "Downloading " + fileName, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e(TAG, "Error downloading file: " + e.getMessage(), e);
            Toast.makeText(context, "Error downloading file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by the outer adapter only. MessageViewHolder declares its own determineMimeType, which
     * hides this one inside the holder. Null or empty names give application/octet-stream. For a
     * name with no dot, lastIndexOf returns -1, so the whole name becomes the extension: "README"
     * becomes "readme" and falls to the default.
     */
    static String determineMimeType(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return "application/octet-stream";
        }
        String extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        } catch (Exception e) {
            return "application/octet-stream";
        }
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * When the adapter is removed from its RecyclerView, any clip on the shared player is stopped
     * and released so the native player is not kept alive.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            Log.d(TAG, "MediaPlayer released on detach from RecyclerView");
        }
    }

    /**
     * Returns the online status of a user by their ID.
     * @param userId The ID of the user.
     * @return The user's status (true – online, false – offline, null – status unknown).
     */
    public Boolean getUserOnlineStatus(long userId) {
        return userStatuses.get(userId);
    }

    /**
     * A non-static inner class, so it reads messages, context, activity, currentUserId and
     * userStatuses from the enclosing adapter. The adapter field points to that same adapter and
     * is used for the shared player fields.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        ImageView avatarImageView;
        View avatarPlaceholder;
        MaterialCardView messageContainer;
        TextView contentTextView;
        TextView fileLinkContainer;
        TextView timestampTextView;
        LinearLayout indicatorsContainer;
        ImageView deliveryIndicator;
        ImageView readIndicator;
        View statusIndicator;
        LinearLayout audioContainer;
        ImageView playPauseButton;
        TextView audioDurationTextView;
        SeekBar audioSeekBar;
        TextView audioCurrentTimeTextView;
        ImageView imagePreview;

        private final SecretMessageAdapter adapter;
        /**
         * Handler() binds to the Looper of the thread that creates it. Holders are created in
         * onCreateViewHolder on the main thread, so the seek-bar updates run on the UI thread.
         */
        private final Handler seekBarHandler = new Handler();
        /**
         * Assigned only inside the playback onPrepared callback and reused by the pause, resume
         * and seek handlers to start and stop the 100ms progress loop.
         */
        private Runnable seekBarUpdater;

        public MessageViewHolder(@NonNull View itemView, SecretMessageAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            avatarImageView = itemView.findViewById(R.id.avatar_image_view);
            avatarPlaceholder = itemView.findViewById(R.id.avatar_placeholder);
            messageContainer = itemView.findViewById(R.id.message_container);
            contentTextView = itemView.findViewById(R.id.content_text_view);
            fileLinkContainer = itemView.findViewById(R.id.file_link_container);
            timestampTextView = itemView.findViewById(R.id.timestamp_text_view);
            indicatorsContainer = itemView.findViewById(R.id.indicators_container);
            deliveryIndicator = itemView.findViewById(R.id.delivery_indicator);
            readIndicator = itemView.findViewById(R.id.read_indicator);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
            audioContainer = itemView.findViewById(R.id.audio_container);
            playPauseButton = itemView.findViewById(R.id.play_pause_button);
            audioDurationTextView = itemView.findViewById(R.id.audio_duration_text_view);
            audioSeekBar = itemView.findViewById(R.id.audio_seek_bar);
            audioCurrentTimeTextView = itemView.findViewById(R.id.audio_current_time_text_view);
            imagePreview = itemView.findViewById(R.id.image_preview);

            // The position is read when the press happens, because the holder may now show another
            // item. During layout changes it can be NO_POSITION, and then nothing happens.
            // Returning true consumes the press. Returning false, for received messages, lets
            // default long-press handling continue.
            messageContainer.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    Message message = messages.get(position);
                    // Only messages sent by the current user get Edit and Delete. The sender is
                    // assumed non-null here, unlike the null check in onBindViewHolder.
                    if (message.getSender().getId() == currentUserId) {
                        ListPopupWindow popupWindow = new ListPopupWindow(context);
                        popupWindow.setAnchorView(v);
                        popupWindow.setModal(true);
                        popupWindow.setDropDownGravity(Gravity.END);
                        // Width and vertical offset are raw pixels, not dp, so the popup's size on
                        // screen depends on screen density.
                        popupWindow.setWidth(520);
                        popupWindow.setVerticalOffset(8);
                        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_menu_background));

                        List<PopupMenuItem> menuItems = new ArrayList<>();
                        menuItems.add(new PopupMenuItem("Edit", null, Color.parseColor("#E2E8F0")));
                        menuItems.add(new PopupMenuItem("Delete", null, Color.parseColor("#FF6B6B")));

                        PopupMenuAdapter adapterPopup = new PopupMenuAdapter(context, menuItems);
                        popupWindow.setAdapter(adapterPopup);

                        popupWindow.setOnItemClickListener((parent, view, which, id) -> {
                            // Clicks are routed by comparing the item title, so these strings must
                            // match the titles added to menuItems above.
                            String title = menuItems.get(which).title;
                            if ("Edit".equals(title)) {
                                actionListener.onEdit(message);
                            } else if ("Delete".equals(title)) {
                                actionListener.onDelete(message);
                            }
                            popupWindow.dismiss();
                        });

                        popupWindow.show();
                        return true;
                    }
                }
                return false;
            });
        }

        /**
         * Recycled holders keep their previous state, so every view touched here is set again for
         * each message. The order is: layout by sender, avatar and online dot, a body chosen by
         * messageType, then read indicators and timestamp. The temporary, file-loading and
         * audio-loading branches return early and skip the indicator and timestamp steps.
         */
        public void bind(Message message, int position) {
            User sender = message.getSender();
            boolean isSentByCurrentUser = sender.getId() == currentUserId;
            Log.d(TAG, "Binding message id=" + message.getId() + ", fileUrl=" + message.getFileUrl() + ", delivered=" + message.isDelivered() + ", read=" + message.isRead() + ", senderId=" + sender.getId() + ", messageType=" + message.getMessageType() + ", isTemporary=" + message.isTemporary() + ", contentType=" + message.getContentType());

            // Clears any image and click handler left from an earlier image message before the
            // body branches run.
            imagePreview.setVisibility(View.GONE);
            imagePreview.setOnClickListener(null);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();
            // Pixel sizes come from dp multiplied by density and truncated to int. With density
            // 2.75 these are 22, 33, 88, 24 and 154 px.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            float density = context.getResources().getDisplayMetrics().density;
            int sideMargin = (int) (8 * density);
            int paddingHorizontal = (int) (12 * density);
            int avatarSize = (int) (32 * density);
            int avatarMarginEnd = (int) (9 * density);
            int visualLeftBalanceMargin = (int) (56 * density);

            // Own messages are anchored to the parent's end with a wide left margin that keeps
            // them away from the other side.
            if (isSentByCurrentUser) {
                params.startToStart = (int) ConstraintSet.UNSET;
                params.startToEnd = (int) ConstraintSet.UNSET;
                params.endToEnd = (int) ConstraintSet.PARENT_ID;
                params.rightMargin = sideMargin;
                params.leftMargin = visualLeftBalanceMargin;

                params.constrainedWidth = true;
                // Limits bubble width. On a 1080px screen at density 2.75 this is 1080 - 44 - 66 -
                // 22 - 154 = 794px.
                int maxWidthPx = screenWidth - (2 * sideMargin) - (2 * paddingHorizontal) - sideMargin - visualLeftBalanceMargin;
                params.matchConstraintMaxWidth = maxWidthPx;

                messageContainer.setCardBackgroundColor(ContextCompat.getColor(context, R.color.sent_message_background));

                // The first bubble of a run from one sender gets a square corner on the sender's
                // side. A run breaks at position 0 or when the previous row has another sender,
                // and the previous row's sender is assumed non-null.
                boolean showTail = position == 0 || messages.get(position - 1).getSender().getId() != sender.getId();
                if (showTail) {
                    ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                            .toBuilder()
                            .setTopRightCorner(CornerFamily.ROUNDED, 0f)
                            .setTopLeftCorner(CornerFamily.ROUNDED, 12 * density)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, 12 * density)
                            .setBottomRightCorner(CornerFamily.ROUNDED, 12 * density)
                            .build();
                    messageContainer.setShapeAppearanceModel(shapeAppearanceModel);
                } else {
                    ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED, 12 * density)
                            .build();
                    messageContainer.setShapeAppearanceModel(shapeAppearanceModel);
                }

                avatarImageView.setVisibility(View.GONE);
                avatarPlaceholder.setVisibility(View.GONE);
            } else {
                // Received messages drop the start and end anchors. startToEnd is then set below
                // to either the avatar or its placeholder.
                params.startToStart = (int) ConstraintSet.UNSET;
                params.endToEnd = (int) ConstraintSet.UNSET;

                params.rightMargin = sideMargin;
                params.leftMargin = 0;
                params.setMarginStart(avatarMarginEnd);

                params.constrainedWidth = true;
                // The width limit also subtracts the avatar and its gap. At density 2.75 on a
                // 1080px screen: 1080 - 22 - 88 - 24 - 154 - 66 = 726px.
                int maxWidthPx = screenWidth - sideMargin - avatarSize - avatarMarginEnd - visualLeftBalanceMargin - (2 * paddingHorizontal);
                params.matchConstraintMaxWidth = maxWidthPx;

                boolean showTail = position == 0 || messages.get(position - 1).getSender().getId() != sender.getId();
                if (showTail) {
                    // Only the first received bubble of a run shows the real avatar and anchors to
                    // it. Later bubbles anchor to the placeholder while the avatar is hidden.
                    params.startToEnd = R.id.avatar_image_view;
                    avatarImageView.setVisibility(View.VISIBLE);
                    avatarPlaceholder.setVisibility(View.GONE);
                    ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                            .toBuilder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, 0f)
                            .setTopRightCorner(CornerFamily.ROUNDED, 12 * density)
                            .setBottomLeftCorner(CornerFamily.ROUNDED, 12 * density)
                            .setBottomRightCorner(CornerFamily.ROUNDED, 12 * density)
                            .build();
                    messageContainer.setShapeAppearanceModel(shapeAppearanceModel);
                } else {
                    params.startToEnd = R.id.avatar_placeholder;
                    avatarImageView.setVisibility(View.GONE);
                    avatarPlaceholder.setVisibility(View.VISIBLE);
                    ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED, 12 * density)
                            .build();
                    messageContainer.setShapeAppearanceModel(shapeAppearanceModel);
                }

                messageContainer.setCardBackgroundColor(ContextCompat.getColor(context, R.color.received_message_background));
            }
            messageContainer.setLayoutParams(params);

            // Avatar loading and the online dot are only handled for received rows whose avatar is
            // visible, meaning the first row of a run.
            if (!isSentByCurrentUser && avatarImageView.getVisibility() == View.VISIBLE) {
                String avatarUrl = sender.getAvatar();
                if (!TextUtils.isEmpty(avatarUrl)) {
                    // The stored avatar value is a path joined to a fixed server prefix. Glide
                    // crops it to a circle and shows the default avatar while loading and on
                    // error.
                    Glide.with(context)
                            .load("https://chat-server.example" + avatarUrl)
                            .apply(new RequestOptions()
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_default_avatar)
                                    .error(R.drawable.ic_default_avatar))
                            .into(avatarImageView);
                } else {
                    // With no avatar path, a letter drawable is drawn from the uppercased first
                    // character of the username. A missing username gives "?".
                    String initial = TextUtils.isEmpty(sender.getUsername()) ? "?" : sender.getUsername().substring(0, 1).toUpperCase();
                    LetterAvatarDrawable letterDrawable = new LetterAvatarDrawable(initial);
                    Glide.with(context).clear(avatarImageView);
                    avatarImageView.setImageDrawable(letterDrawable);
                }

                Long senderId = (long) sender.getId(); // Преобразуем int в Long
                Boolean isOnline = userStatuses.get(senderId);
                // A null or false status hides the dot, so only an explicit true from
                // updateUserStatus shows it.
                boolean isVisible = isOnline != null && isOnline;
                statusIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                Log.d(TAG, "Setting status indicator for userId=" + senderId + ", isOnline=" + isOnline + ", visibility=" + (isVisible ? "VISIBLE" : "GONE") + ", messageId=" + message.getId());

                avatarImageView.setOnClickListener(v -> {
                    // A sender id of -1 or a finishing activity shows a toast instead of opening
                    // the profile screen.
                    if (sender.getId() != -1 && context instanceof Activity && !((Activity) context).isFinishing()) {
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        intent.putExtra("userId", sender.getId());
                        context.startActivity(intent);
                        Log.d(TAG, "Avatar clicked: Opening UserProfileActivity for userId=" + sender.getId());
                    } else {
                        Toast.makeText(context, "User profile not available", Toast.LENGTH_SHORT).show();
                        Log.w(TAG, "Avatar click ignored: Invalid senderId=" + sender.getId() + " or activity is finishing");
                    }
                });
            } else {
                avatarImageView.setOnClickListener(null);
            }

            // Every body view starts hidden, and the message-type branches below show only what
            // they need.
            contentTextView.setVisibility(View.GONE);
            fileLinkContainer.setVisibility(View.GONE);
            audioContainer.setVisibility(View.GONE);

            // Temporary messages show their content or an uploading label and hide the read
            // indicators. They format their own timestamp and return before any type-specific
            // handling.
            if (message.isTemporary()) {
                fileLinkContainer.setVisibility(View.VISIBLE);
                fileLinkContainer.setText(message.getContent() != null ? message.getContent() : "📄 Uploading...");
                indicatorsContainer.setVisibility(View.GONE);
                timestampTextView.setVisibility(View.VISIBLE);

                String timestamp = message.getTimestamp();
                if (!TextUtils.isEmpty(timestamp)) {
                    try {
                        // The timestamp must carry a zone or offset for ISO_ZONED_DATE_TIME. The
                        // instant is moved to the fixed zone and compared with the current date in
                        // that same zone, not the device zone. A message from 23:50 in a zone two
                        // hours behind counts as the next day here.
                        ZonedDateTime utcTime = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                        ZoneId kievZone = ZoneId.of("Europe/Kiev");
                        ZonedDateTime kievTime = utcTime.withZoneSameInstant(kievZone);
                        ZonedDateTime now = ZonedDateTime.now(kievZone);

                        String formattedTime;
                        if (isSameDay(kievTime, now)) {
                            formattedTime = kievTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
                        } else if (isYesterday(kievTime, now)) {
                            formattedTime = "Yesterday, " + kievTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
                        } else {
                            formattedTime = kievTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.getDefault()));
                        }
                        timestampTextView.setText(formattedTime);
                        Log.d(TAG, "Temporary message timestamp formatted: " + formattedTime);
                    } catch (DateTimeParseException e) {
                        Log.w(TAG, "Failed to parse timestamp for temp message: " + timestamp, e);
                        timestampTextView.setText("Now");
                    }
                } else {
                    timestampTextView.setText("Now");
                }
                Log.d(TAG, "Binding temporary message id=" + message.getId() + ", content=" + message.getContent());
                return;
            }

            String messageType = message.getMessageType();
            String fileName = "Unknown file";
            String mimeType;

            JSONObject localMetadata = activity.getLocalFileMetadata(message.getId());
            if (localMetadata != null) {
                fileName = message.getFileUrl() != null ?
                        message.getFileUrl().substring(message.getFileUrl().lastIndexOf('/') + 1) :
                        "Unknown file";
                fileName = localMetadata.optString("fileName", fileName);
                mimeType = localMetadata.optString("mimeType", determineMimeType(fileName));
            } else {
                fileName = message.getFileUrl() != null ?
                        message.getFileUrl().substring(message.getFileUrl().lastIndexOf('/') + 1) :
                        "Unknown file";
                mimeType = determineMimeType(fileName);
            }

            if ("text".equalsIgnoreCase(messageType)) {
                String content;
                // Own messages prefer the plaintext the activity stored on the device for this id.
                // Received messages use the content carried in the Message. Either way, an empty
                // result falls back to message.getContent().
                if (isSentByCurrentUser) {
                    content = activity.getLocalMessageContent(message.getId());
                } else {
                    content = message.getContent();
                }
                if (content == null || content.isEmpty()) {
                    content = message.getContent();
                    Log.w(TAG, "Local content missing for own msg id=" + message.getId() + ", using fallback: " + content);
                }
                // Writes the shown text back into the Message held in the adapter's list. Later
                // diffs compare against this value in areContentsTheSame.
                message.setContent(content);
                contentTextView.setText(content != null ? content : "");
                contentTextView.setVisibility(content != null && !content.isEmpty() ? View.VISIBLE : View.GONE);
                Log.d(TAG, "Binding text message id=" + message.getId() + ", content=" + content);
            } else if ("error".equalsIgnoreCase(messageType)) {
                // Error rows show the stored content with a file marker, or "Failed to send" when
                // the content is null.
                fileLinkContainer.setVisibility(View.VISIBLE);
                fileLinkContainer.setText(message.getContent() != null ? "📄 " + message.getContent() : "📄 Failed to send");
                Log.d(TAG, "Binding error message id=" + message.getId() + ", content=" + message.getContent());
            } else if ("file".equalsIgnoreCase(messageType)) {
                Log.d(TAG, "Processing file message id=" + message.getId() + ", fileUrl=" + message.getFileUrl() + ", mimeType=" + mimeType + ", isFileDownloaded=" + message.isFileDownloaded() + ", isBeingProcessed=" + message.isBeingProcessed());

                // Counts as an image if contentType is jpeg, png or gif, or if the URL ends in one
                // of those extensions. A blank URL or the literal text "null" is treated as having
                // no URL.
                boolean isImage = "image/jpeg".equalsIgnoreCase(message.getContentType()) ||
                        "image/png".equalsIgnoreCase(message.getContentType()) ||
                        "image/gif".equalsIgnoreCase(message.getContentType());

                String url = message.getFileUrl();
                if (url != null && !url.trim().isEmpty() && !url.equalsIgnoreCase("null")) {
                    String lowerUrl = url.toLowerCase();
                    if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") ||
                            lowerUrl.endsWith(".png") || lowerUrl.endsWith(".gif")) {
                        isImage = true;
                    }
                }

                if (isImage) {
                    fileLinkContainer.setVisibility(View.GONE);
                    audioContainer.setVisibility(View.GONE);
                    imagePreview.setVisibility(View.VISIBLE);

                    String imageUrl = message.getFileUrl();
                    // Looks up the local copy once, when binding. The click handler below uses
                    // that snapshot, so a file saved later is not seen until the row is bound
                    // again.
                    File localFile = activity.getLocalFile(message.getId(), fileName);

                    // The server copy is encrypted, so only the placeholder is shown until a
                    // local copy exists.
                    Glide.with(context).clear(imagePreview);
                    imagePreview.setImageResource(R.drawable.ic_placeholder);

                    // A tap opens the full-screen viewer. It prefers the local file path, then the
                    // remote URL, and otherwise shows a toast that the image is still loading.
                    imagePreview.setOnClickListener(v -> {
                        if (localFile != null && localFile.exists()) {
                            Intent intent = new Intent(context, FullScreenMessageImageActivity.class);
                            intent.putExtra("local_file_path", localFile.getAbsolutePath());
                            context.startActivity(intent);
                        } else if (imageUrl != null && !imageUrl.trim().isEmpty()) {
                            Intent intent = new Intent(context, FullScreenMessageImageActivity.class);
                            intent.putExtra("message_image_url", imageUrl);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "Изображение ещё загружается...", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // If a local copy exists, a second Glide load into the same view replaces the
                    // placeholder. Image rows then continue into the generic file handling
                    // below, which can also show the file link.
                    if (localFile != null && localFile.exists()) {
                        Glide.with(context)
                                .load(localFile)
                                .override(300, 300)
                                .centerCrop()
                                .into(imagePreview);
                    }
                }

                // While a download is flagged for this message, the row only shows a loading
                // label. It returns early, so the read indicators and timestamp keep their
                // previous values.
                if (message.isBeingProcessed()) {
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 Loading " + fileName + "...");
                    Log.d(TAG, "File message id=" + message.getId() + " is being processed, skipping");
                    return;
                }

                // If the local file exists, each tap both opens it in an external viewer and
                // writes another copy to Downloads.
                File localFile = activity.getLocalFile(message.getId(), fileName);
                if (localFile != null && localFile.exists()) {
                    final File finalLocalFile = localFile;
                    final String finalFileName = fileName;
                    final String finalMimeType = mimeType;
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 " + fileName);
                    fileLinkContainer.setOnClickListener(v -> {
                        android.util.Log.d("SecretMessageAdapter", "Opening local file for messageId=" + message.getId());
                        openDecryptedFile(finalLocalFile, finalMimeType);
                        saveToDownloads(finalLocalFile, finalFileName, finalMimeType);
                    });
                    Log.d(TAG, "Using local file for messageId=" + message.getId() + ": " + fileName);
                } else if (message.getFileUrl() != null && !message.getFileUrl().isEmpty() && !message.isFileDownloaded()) {
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 Loading " + fileName + "...");
                    downloadFileFromServer(message, fileName, mimeType, position);
                } else {
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 File not available: " + fileName);
                    Log.w(TAG, "No local file or fileUrl for messageId=" + message.getId());
                }
            } else if ("audio".equalsIgnoreCase(messageType)) {
                // Fallback: decrypt metadata if not local and receiver
                if (!isSentByCurrentUser && localMetadata == null && message.getEncryptedContent() != null && message.getNonce() != null) {
                    try {
                        String decryptedMetaStr = activity.decryptMessage(message.getEncryptedContent(), message.getNonce(), message.getSender().getId(), message.getPublicKeyId());
                        if (decryptedMetaStr != null) {
                            JSONObject meta = new JSONObject(decryptedMetaStr);
                            fileName = meta.optString("fileName", fileName);
                            mimeType = meta.optString("mimeType", mimeType);
                            activity.saveLocalFileMetadata(message.getId(), fileName, mimeType);
                            Log.d(TAG, "Decrypted real audio metadata for id=" + message.getId() + ": fileName=" + fileName + ", mimeType=" + mimeType);
                        } else {
                            Log.w(TAG, "Failed to decrypt audio metadata for id=" + message.getId());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error decrypting audio metadata for id=" + message.getId() + ": " + e.getMessage());
                    }
                }

                Log.d(TAG, "Processing audio message id=" + message.getId() + ", fileUrl=" + message.getFileUrl() + ", isBeingProcessed=" + message.isBeingProcessed());

                if (message.isBeingProcessed()) {
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 Loading audio...");
                    Log.d(TAG, "Audio message id=" + message.getId() + " is being processed, skipping");
                    return;
                }

                // Own audio uses the local file when present and downloads otherwise. Received
                // audio always goes through downloadAudioFromServer, which checks for a local copy
                // first.
                if (isSentByCurrentUser) {
                    // For own messages, use the local file if present, otherwise download
                    File localFile = activity.getLocalFile(message.getId(), fileName);
                    if (localFile != null && localFile.exists()) {
                        fileLinkContainer.setVisibility(View.GONE);
                        audioContainer.setVisibility(View.VISIBLE);
                        setupAudioPlayer(localFile.getAbsolutePath(), message);
                        Log.d(TAG, "Using local audio for messageId=" + message.getId() + ": " + fileName);
                    } else if (message.getFileUrl() != null && !message.getFileUrl().isEmpty()) {
                        fileLinkContainer.setVisibility(View.VISIBLE);
                        fileLinkContainer.setText("📄 Loading audio...");
                        downloadAudioFromServer(message, fileName, mimeType, position);
                    } else {
                        fileLinkContainer.setVisibility(View.VISIBLE);
                        fileLinkContainer.setText("📄 Audio not available: " + fileName);
                        Log.w(TAG, "No local audio or fileUrl for messageId=" + message.getId());
                    }
                } else {
                    // For received messages, download and decrypt
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 Loading audio...");
                    downloadAudioFromServer(message, fileName, mimeType, position);
                }
            } else {
                Log.w(TAG, "Unknown messageType for messageId=" + message.getId() + ": " + messageType);
                fileLinkContainer.setVisibility(View.VISIBLE);
                fileLinkContainer.setText("📄 Invalid message type");
                Toast.makeText(context, "Unknown message type: " + messageType, Toast.LENGTH_LONG).show();
            }

            // Delivery and read marks show only on own messages and are set independently, so a
            // message can show read without delivered if the flags say so.
            indicatorsContainer.setVisibility(isSentByCurrentUser ? View.VISIBLE : View.GONE);
            if (isSentByCurrentUser) {
                deliveryIndicator.setVisibility(message.isDelivered() ? View.VISIBLE : View.GONE);
                readIndicator.setVisibility(message.isRead() ? View.VISIBLE : View.GONE);
                Log.d(TAG, "Message id=" + message.getId() + ": deliveryIndicator visibility=" + (message.isDelivered() ? "VISIBLE" : "GONE") + ", readIndicator visibility=" + (message.isRead() ? "VISIBLE" : "GONE"));
            }

            String timestamp = message.getTimestamp();
            // The same formatting as for temporary messages: "HH:mm" for today, "Yesterday, HH:mm"
            // for the previous day, otherwise "dd.MM.yyyy, HH:mm".
            if (!TextUtils.isEmpty(timestamp)) {
                try {
                    ZonedDateTime utcTime = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                    ZoneId kievZone = ZoneId.of("Europe/Kiev");
                    ZonedDateTime kievTime = utcTime.withZoneSameInstant(kievZone);
                    ZonedDateTime now = ZonedDateTime.now(kievZone);

                    String formattedTime;
                    if (isSameDay(kievTime, now)) {
                        formattedTime = kievTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
                    } else if (isYesterday(kievTime, now)) {
                        formattedTime = "Yesterday, " + kievTime.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
                    } else {
                        formattedTime = kievTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.getDefault()));
                    }
                    timestampTextView.setText(formattedTime);
                    timestampTextView.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Message at position " + position + ": UTC=" + timestamp + ", Kiev=" + formattedTime);
                } catch (DateTimeParseException e) {
                    Log.w(TAG, "Failed to parse timestamp at position " + position + ": " + timestamp, e);
                    timestampTextView.setVisibility(View.GONE);
                }
            } else {
                timestampTextView.setVisibility(View.GONE);
                Log.w(TAG, "Message at position " + position + ": timestamp is null or empty");
            }
        }

        /**
         * Resets the audio controls, reads the duration with a separate short-lived player, and
         * wires play, pause and seek to the adapter's shared player. audioUrl is a file path here,
         * since every caller passes getAbsolutePath().
         */
        private void setupAudioPlayer(String audioUrl, Message message) {
            playPauseButton.setImageResource(R.drawable.ic_play);
            audioCurrentTimeTextView.setText("0:00");
            audioDurationTextView.setText("/ 0:00");
            audioSeekBar.setProgress(0);
            // The seek bar stays disabled until real playback has been prepared.
            audioSeekBar.setEnabled(false);
            playPauseButton.setColorFilter(ContextCompat.getColor(context, R.color.sent_message_accent));
            audioSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.seekbar_background)));

            // Fetch duration without modifying current mediaPlayer
            MediaPlayer tempPlayer = new MediaPlayer();
            try {
                tempPlayer.setDataSource(audioUrl);
                tempPlayer.setOnPreparedListener(mp -> {
                    int duration = mp.getDuration();
                    // Milliseconds become minutes and zero-padded seconds: 125000ms is 125s, shown
                    // as "/ 2:05".
                    audioDurationTextView.setText("/ " + String.format("%d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
                    // The seek bar's max is in milliseconds, so its progress lines up with
                    // getCurrentPosition and seekTo.
                    audioSeekBar.setMax(duration);
                    mp.release();
                    Log.d(TAG, "Duration fetched for message id=" + message.getId() + ": " + duration + "ms");
                });
                tempPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "Error fetching duration for message id=" + message.getId() + ": what=" + what + ", extra=" + extra);
                    audioDurationTextView.setText("/ 0:00");
                    mp.release();
                    return true;
                });
                tempPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, "Error setting data source for duration of message id=" + message.getId() + ": " + e.getMessage());
                audioDurationTextView.setText("/ 0:00");
                tempPlayer.release();
            }

            playPauseButton.setOnClickListener(v -> {
                // The shared player may have been started from another row. Any playing clip is
                // paused and its position saved, whichever row started it.
                if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                    adapter.currentPosition = adapter.mediaPlayer.getCurrentPosition();
                    adapter.mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    seekBarHandler.removeCallbacks(seekBarUpdater);
                    Log.d(TAG, "Audio paused for message id=" + message.getId() + " at position=" + adapter.currentPosition);
                } else if (adapter.mediaPlayer != null && adapter.isPrepared && !adapter.mediaPlayer.isPlaying() && audioUrl.equals(adapter.currentAudioPath)) {
                    adapter.mediaPlayer.seekTo(adapter.currentPosition);
                    adapter.mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    seekBarHandler.post(seekBarUpdater);
                    Log.d(TAG, "Audio resumed for message id=" + message.getId() + " from position=" + adapter.currentPosition);
                } else {
                    // Allow only one media player at a time
                    if (adapter.mediaPlayer != null) {
                        adapter.mediaPlayer.release();
                        adapter.mediaPlayer = null;
                    }
                    if (!audioUrl.equals(adapter.currentAudioPath)) {
                        adapter.currentPosition = 0;
                    }
                    adapter.currentAudioPath = audioUrl;
                    adapter.mediaPlayer = new MediaPlayer();
                    adapter.isPrepared = false;
                    try {
                        adapter.mediaPlayer.setDataSource(audioUrl);
                        adapter.mediaPlayer.setOnPreparedListener(mp -> {
                            adapter.isPrepared = true;
                            mp.seekTo(adapter.currentPosition);
                            mp.start();
                            playPauseButton.setImageResource(R.drawable.ic_pause);
                            int duration = mp.getDuration();
                            audioSeekBar.setMax(duration);
                            audioSeekBar.setEnabled(true);
                            // Update duration if not set
                            if (audioDurationTextView.getText().toString().equals("/ 0:00")) {
                                audioDurationTextView.setText("/ " + String.format("%d:%02d", (duration / 1000) / 60, (duration / 1000) % 60));
                            }
                            // Polls every 100ms while the shared player is playing. Once playback
                            // stops, it stops scheduling itself until something posts it again.
                            seekBarUpdater = () -> {
                                if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                                    int currentPos = adapter.mediaPlayer.getCurrentPosition();
                                    audioSeekBar.setProgress(currentPos);
                                    audioCurrentTimeTextView.setText(String.format("%d:%02d", (currentPos / 1000) / 60, (currentPos / 1000) % 60));
                                    seekBarHandler.postDelayed(seekBarUpdater, 100);
                                }
                            };
                            seekBarHandler.post(seekBarUpdater);
                            Log.d(TAG, "Audio started for message id=" + message.getId() + ", duration=" + duration + ", starting from=" + adapter.currentPosition);
                        });
                        // On completion the controls are reset and mp.reset() returns the player
                        // to idle. isPrepared is set false, so the next tap takes the fresh-player
                        // branch and releases this one.
                        adapter.mediaPlayer.setOnCompletionListener(mp -> {
                            playPauseButton.setImageResource(R.drawable.ic_play);
                            audioSeekBar.setProgress(0);
                            audioCurrentTimeTextView.setText("0:00");
                            adapter.currentPosition = 0;
                            adapter.isPrepared = false;
                            seekBarHandler.removeCallbacks(seekBarUpdater);
                            mp.reset();
                            Log.d(TAG, "Audio completed for message id=" + message.getId());
                        });
                        // Returning true marks the error as handled, which keeps MediaPlayer from
                        // also calling the completion listener.
                        adapter.mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            Log.e(TAG, "MediaPlayer error for message id=" + message.getId() + ": what=" + what + ", extra=" + extra);
                            Toast.makeText(context, "Error playing audio", Toast.LENGTH_SHORT).show();
                            playPauseButton.setImageResource(R.drawable.ic_play);
                            audioSeekBar.setProgress(0);
                            audioCurrentTimeTextView.setText("0:00");
                            adapter.currentPosition = 0;
                            adapter.isPrepared = false;
                            seekBarHandler.removeCallbacks(seekBarUpdater);
                            mp.reset();
                            return true;
                        });
                        adapter.mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        Log.e(TAG, "Error playing audio for message id=" + message.getId() + ": " + e.getMessage());
                        Toast.makeText(context, "Cannot play audio", Toast.LENGTH_SHORT).show();
                        playPauseButton.setImageResource(R.drawable.ic_play);
                        audioSeekBar.setProgress(0);
                        audioCurrentTimeTextView.setText("0:00");
                        adapter.currentPosition = 0;
                        adapter.isPrepared = false;
                    }
                }
            });

            audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // During a drag, onStartTrackingTouch has already paused playback, so this
                    // isPlaying check usually fails and the seek is applied in
                    // onStopTrackingTouch.
                    if (fromUser && adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                        adapter.mediaPlayer.seekTo(progress);
                        audioCurrentTimeTextView.setText(String.format("%d:%02d", (progress / 1000) / 60, (progress / 1000) % 60));
                        Log.d(TAG, "SeekBar changed by user for message id=" + message.getId() + ", progress=" + progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (adapter.mediaPlayer != null && adapter.mediaPlayer.isPlaying()) {
                        adapter.mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play);
                        seekBarHandler.removeCallbacks(seekBarUpdater);
                        Log.d(TAG, "SeekBar touch started for message id=" + message.getId());
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the thumb seeks and starts the shared player whenever one exists,
                    // whether or not it was playing before the drag.
                    if (adapter.mediaPlayer != null) {
                        adapter.mediaPlayer.seekTo(seekBar.getProgress());
                        adapter.mediaPlayer.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause);
                        seekBarHandler.post(seekBarUpdater);
                        Log.d(TAG, "SeekBar touch stopped for message id=" + message.getId() + ", seekTo=" + seekBar.getProgress());
                    }
                }
            });
        }

        /**
         * Fetches file metadata through Retrofit, then on a worker thread downloads the encrypted
         * bytes, decrypts them through the activity, writes them to the cache directory, saves
         * them through the activity and binds the row again. Once the request is queued, the
         * being-processed flag stays set until the download ends or fails.
         */
        private void downloadFileFromServer(Message message, String fileName, String mimeType, int position) {
            Log.d(TAG, "Checking contentType for messageId=" + message.getId() + ": " + message.getContentType());
            if (message.isBeingProcessed()) {
                Log.d(TAG, "Skipping download for messageId=" + message.getId() + ": already being processed");
                return;
            }

            boolean requestQueued = false;
            message.setBeingProcessed(true);
            try {
                if (message.getFileUrl() != null && !message.getFileUrl().isEmpty()) {
                    File localFile = activity.getLocalFile(message.getId(), fileName);
                    if (localFile != null && localFile.exists()) {
                        Log.d(TAG, "Using existing local file for messageId=" + message.getId() + ": " + localFile.getAbsolutePath());
                        // An existing local file only needs its click handler wired, followed by a
                        // rebind of the row. No network request is made.
                        activity.runOnUiThread(() -> {
                            fileLinkContainer.setVisibility(View.VISIBLE);
                            fileLinkContainer.setText("📄 " + fileName);
                            fileLinkContainer.setOnClickListener(v -> {
                                openDecryptedFile(localFile, mimeType);
                                saveToDownloads(localFile, fileName, mimeType);
                            });
                            notifyItemChanged(position);
                        });
                        message.setFileDownloaded(true);
                        return;
                    }

                    // A downloaded flag with no file behind it is cleared so the download below is
                    // allowed to go ahead.
                    if (message.isFileDownloaded()) {
                        Log.w(TAG, "File marked as downloaded but not found for messageId=" + message.getId() + ", resetting isFileDownloaded");
                        message.setFileDownloaded(false);
                    }

                    Log.d(TAG, "Starting download for messageId=" + message.getId() + ", fileUrl=" + message.getFileUrl() + ", contentType=" + (message.getContentType() != null ? message.getContentType() : "null"));
                    requestQueued = true;
                    apiService.getFileMetadata(message.getId()).enqueue(new Callback<FileMetadata>() {
                        @Override
                        public void onResponse(Call<FileMetadata> call, Response<FileMetadata> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                FileMetadata metadata = response.body();
                                String fileUrl = metadata.getFileUrl();
                                // The URL returned by the metadata call replaces the message's
                                // fileUrl. The name comes from its last segment, and the type
                                // prefers the message's contentType.
                                message.setFileUrl(fileUrl);
                                String fetchedFileName = fileUrl != null ? fileUrl.substring(fileUrl.lastIndexOf('/') + 1) : fileName;
                                String fetchedMimeType = message.getContentType() != null && !message.getContentType().isEmpty() ?
                                        message.getContentType() : determineMimeType(fetchedFileName);
                                Log.d(TAG, "Fetched metadata for messageId=" + message.getId() + ": fileUrl=" + fileUrl + ", fileName=" + fetchedFileName + ", mimeType=" + fetchedMimeType);

                                // The download runs on its own thread because network reads are
                                // not allowed on the main thread. The whole encrypted file is
                                // buffered in memory before decryption.
                                new Thread(() -> {
                                    try {
                                        java.net.URL url = new java.net.URL(fileUrl);
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        try (InputStream inputStream = url.openStream()) {
                                            byte[] data = new byte[8192];
                                            int bytesRead;
                                            while ((bytesRead = inputStream.read(data)) != -1) {
                                                buffer.write(data, 0, bytesRead);
                                            }
                                        }

                                        byte[] encryptedFileBytes = buffer.toByteArray();
                                        // Decryption uses the nonce and key id from the fetched
                                        // metadata and the sender's id. A null result is treated
                                        // as failure, and only IOException is caught around these
                                        // steps.
                                        byte[] decryptedFileBytes = activity.decryptFile(
                                                encryptedFileBytes,
                                                metadata.getNonce(),
                                                message.getSender().getId(),
                                                metadata.getPublicKeyId()
                                        );

                                        if (decryptedFileBytes != null) {
                                            String extension = getFileExtension(fetchedMimeType, fetchedFileName);
                                            // The cache name repeats the id: message 42 with
                                            // extension pdf becomes "file_42_42.pdf". A later
                                            // download for the same id overwrites it.
                                            String uniqueFileName = "file_" + message.getId() + "_" + String.valueOf(message.getId()) + "." + extension;
                                            File decryptedFile = new File(context.getCacheDir(), uniqueFileName);
                                            try (FileOutputStream fos = new FileOutputStream(decryptedFile)) {
                                                fos.write(decryptedFileBytes);
                                            }
                                            activity.saveLocalFileMetadata(message.getId(), fetchedFileName, fetchedMimeType);
                                            activity.saveLocalFileContent(message.getId(), decryptedFileBytes, fetchedFileName);
                                            message.setFileDownloaded(true);
                                            message.setBeingProcessed(false);
                                            Log.d(TAG, "File downloaded and decrypted for messageId=" + message.getId() + ", path=" + decryptedFile.getAbsolutePath() + ", fileName=" + fetchedFileName + ", mimeType=" + fetchedMimeType + ", extension=" + extension);
                                            activity.runOnUiThread(() -> {
                                                int currentPos = findMessagePosition(message);
                                                if (currentPos == RecyclerView.NO_POSITION) {
                                                    return;
                                                }
                                                if (getAdapterPosition() == currentPos) {
                                                    fileLinkContainer.setText("📄 " + fetchedFileName);
                                                    fileLinkContainer.setOnClickListener(v -> {
                                                        openDecryptedFile(decryptedFile, fetchedMimeType);
                                                        saveToDownloads(decryptedFile, fetchedFileName, fetchedMimeType);
                                                    });
                                                }
                                                // Setting isFileDownloaded and then notifying the
                                                // row makes bind run again with the updated message.
                                                notifyItemChanged(currentPos);
                                            });
                                        } else {
                                            activity.runOnUiThread(() -> {
                                                Log.e(TAG, "Failed to decrypt file for messageId=" + message.getId());
                                                fileLinkContainer.setText("📄 Failed to decrypt: " + fetchedFileName);
                                                Toast.makeText(context, "Failed to decrypt file", Toast.LENGTH_LONG).show();
                                            });
                                        }
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error downloading/decrypting file for messageId=" + message.getId() + ": " + e.getMessage());
                                        activity.runOnUiThread(() -> {
                                            fileLinkContainer.setText("📄 Failed to load: " + fetchedFileName);
                                            Toast.makeText(context, "Error downloading file: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                        });
                                    } finally {
                                        message.setBeingProcessed(false);
                                    }
                                }).start();
                            } else {
                                message.setBeingProcessed(false);
                                Log.e(TAG, "Failed to fetch metadata for messageId=" + message.getId() + ": " + (response != null ? response.message() : "Response is null"));
                                activity.runOnUiThread(() -> {
                                    fileLinkContainer.setText("📄 Failed to load file");
                                    Toast.makeText(context, "Failed to fetch file metadata", Toast.LENGTH_LONG).show();
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<FileMetadata> call, Throwable t) {
                            message.setBeingProcessed(false);
                            Log.e(TAG, "Error fetching file metadata for messageId=" + message.getId() + ": " + t.getMessage());
                            activity.runOnUiThread(() -> {
                                fileLinkContainer.setText("📄 Failed to load file");
                                Toast.makeText(context, "Error fetching file metadata: " + t.getMessage(), Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                } else {
                    Log.w(TAG, "Cannot download file: fileUrl is empty for messageId=" + message.getId());
                    activity.runOnUiThread(() -> {
                        fileLinkContainer.setVisibility(View.VISIBLE);
                        fileLinkContainer.setText("📄 File not available: " + fileName);
                    });
                }
            } finally {
                if (!requestQueued) {
                    message.setBeingProcessed(false);
                }
            }
        }

        /**
         * The copied file's extension comes from the type map when it is known, otherwise from the
         * name. "photo.jpeg" with image/jpeg is saved as "photo.jpg".
         */
        private void saveToDownloads(File sourceFile, String fileName, String mimeType) {
            Log.d(TAG, "Saving file to Downloads: sourcePath=" + sourceFile.getAbsolutePath() + ", fileName=" + fileName + ", mimeType=" + mimeType);

            String extension = getFileExtension(mimeType, fileName);
            String baseFileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            String finalFileName = baseFileName + "." + extension;

            try {
                // On API 29 and later the copy is inserted through MediaStore into the Downloads
                // collection by relative path, and no storage permission check is made.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // API 29+
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, finalFileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = context.getContentResolver().openOutputStream(uri);
                             FileInputStream in = new FileInputStream(sourceFile)) {
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                out.write(buffer, 0, bytesRead);
                            }
                            out.flush();
                        }
                        Log.d(TAG, "File saved to Downloads via MediaStore: " + finalFileName);
                        activity.runOnUiThread(() -> Toast.makeText(context, "File saved to Downloads: " + finalFileName, Toast.LENGTH_LONG).show());
                    } else {
                        Log.e(TAG, "Failed to create MediaStore URI for file: " + finalFileName);
                        activity.runOnUiThread(() -> Toast.makeText(context, "Failed to save file to Downloads", Toast.LENGTH_LONG).show());
                    }
                } else {
                    // API < 29
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission not granted");
                        activity.runOnUiThread(() -> Toast.makeText(context, "Storage permission required to save file", Toast.LENGTH_LONG).show());
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        return;
                    }

                    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File destFile = new File(downloadsDir, finalFileName);

                    // Writes straight into the public Downloads folder, replacing any file with
                    // the same name. It then asks the media scanner to index the new file.
                    try (FileInputStream in = new FileInputStream(sourceFile);
                         FileOutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        out.flush();

                        Log.d(TAG, "File saved to Downloads: " + destFile.getAbsolutePath());
                        activity.runOnUiThread(() -> Toast.makeText(context, "File saved to Downloads: " + finalFileName, Toast.LENGTH_LONG).show());
                        android.media.MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, new String[]{mimeType}, null);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error saving file to Downloads: " + e.getMessage());
                activity.runOnUiThread(() -> Toast.makeText(context, "Error saving file: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }

        /**
         * Follows the same chain as downloadFileFromServer, but ends by setting up the audio
         * player instead of a file link. Once the metadata request is queued, the being-processed
         * flag likewise stays set until the download ends or fails.
         */
        private void downloadAudioFromServer(Message message, String fileName, String mimeType, int position) {
            if (message.isBeingProcessed()) {
                Log.d(TAG, "Skipping audio download for messageId=" + message.getId() + ": already being processed");
                return;
            }

            boolean requestQueued = false;
            message.setBeingProcessed(true);
            try {
                File localFile = activity.getLocalFile(message.getId(), fileName);
                // A downloaded flag with no file behind it is cleared first, so the download is
                // not skipped.
                if (message.isFileDownloaded() && (localFile == null || !localFile.exists())) {
                    message.setFileDownloaded(false);
                    Log.w(TAG, "Resetting downloaded flag for audio id=" + message.getId() + " (local missing)");
                }

                // A local copy found here goes straight to the player. setupAudioPlayer is posted
                // through runOnUiThread.
                if (localFile != null && localFile.exists()) {
                    Log.d(TAG, "Using existing local file for messageId=" + message.getId() + ": " + localFile.getAbsolutePath());
                    activity.runOnUiThread(() -> {
                        fileLinkContainer.setVisibility(View.GONE);
                        audioContainer.setVisibility(View.VISIBLE);
                        setupAudioPlayer(localFile.getAbsolutePath(), message);
                    });
                    return;
                }

                if (message.isFileDownloaded()) {
                    Log.d(TAG, "Audio already downloaded for messageId=" + message.getId());
                    return;
                }

                Log.d(TAG, "Starting audio download for messageId=" + message.getId() + ", initial fileUrl=" + message.getFileUrl() + ", contentType=" + (message.getContentType() != null ? message.getContentType() : "null"));
                requestQueued = true;
                apiService.getFileMetadata(message.getId()).enqueue(new Callback<FileMetadata>() {
                    @Override
                    public void onResponse(Call<FileMetadata> call, Response<FileMetadata> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            FileMetadata metadata = response.body();
                            String fileUrl = metadata.getFileUrl();
                            // The audio path does not write the fetched URL back into the message.
                            // It only derives the name and type from it.
                            String fetchedFileName = fileUrl != null ? fileUrl.substring(fileUrl.lastIndexOf('/') + 1) : fileName;
                            String fetchedMimeType = message.getContentType() != null && !message.getContentType().isEmpty() ?
                                    message.getContentType() : determineMimeType(fetchedFileName);
                            Log.d(TAG, "Fetched metadata for audio messageId=" + message.getId() + ": fileUrl=" + fileUrl + ", fileName=" + fetchedFileName + ", mimeType=" + fetchedMimeType);

                            new Thread(() -> {
                                try {
                                    java.net.URL url = new java.net.URL(fileUrl);
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    try (InputStream inputStream = url.openStream()) {
                                        byte[] data = new byte[8192];
                                        int bytesRead;
                                        while ((bytesRead = inputStream.read(data)) != -1) {
                                            buffer.write(data, 0, bytesRead);
                                        }
                                    }

                                    byte[] encryptedFileBytes = buffer.toByteArray();
                                    byte[] decryptedFileBytes = activity.decryptFile(
                                            encryptedFileBytes,
                                            metadata.getNonce(),
                                            message.getSender().getId(),
                                            metadata.getPublicKeyId()
                                    );

                                    if (decryptedFileBytes != null) {
                                        String extension = getFileExtension(fetchedMimeType, fetchedFileName);
                                        String uniqueFileName = "file_" + message.getId() + "_" + String.valueOf(message.getId()) + "." + extension;
                                        File decryptedFile = new File(context.getCacheDir(), uniqueFileName);
                                        try (FileOutputStream fos = new FileOutputStream(decryptedFile)) {
                                            fos.write(decryptedFileBytes);
                                        }
                                        activity.saveLocalFileMetadata(message.getId(), fetchedFileName, fetchedMimeType);
                                        activity.saveLocalFileContent(message.getId(), decryptedFileBytes, fetchedFileName);
                                        message.setFileDownloaded(true);
                                        message.setBeingProcessed(false);
                                        Log.d(TAG, "Audio downloaded and decrypted for messageId=" + message.getId() + ", path=" + decryptedFile.getAbsolutePath() + ", fileName=" + fetchedFileName + ", mimeType=" + fetchedMimeType + ", extension=" + extension);
                                        // After decryption the player is set up on the UI thread
                                        // from the cached file. The row is then bound again.
                                        activity.runOnUiThread(() -> {
                                            fileLinkContainer.setVisibility(View.GONE);
                                            audioContainer.setVisibility(View.VISIBLE);
                                            setupAudioPlayer(decryptedFile.getAbsolutePath(), message);
                                            notifyItemChanged(position);
                                        });
                                    } else {
                                        activity.runOnUiThread(() -> {
                                            Log.e(TAG, "Failed to decrypt audio for messageId=" + message.getId());
                                            fileLinkContainer.setVisibility(View.VISIBLE);
                                            audioContainer.setVisibility(View.GONE);
                                            fileLinkContainer.setText("📄 Failed to decrypt: " + fetchedFileName);
                                            Toast.makeText(context, "Failed to decrypt audio", Toast.LENGTH_LONG).show();
                                        });
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "Error downloading/decrypting audio for messageId=" + message.getId() + ": " + e.getMessage());
                                    activity.runOnUiThread(() -> {
                                        fileLinkContainer.setVisibility(View.VISIBLE);
                                        audioContainer.setVisibility(View.GONE);
                                        fileLinkContainer.setText("📄 Failed to load: " + fetchedFileName);
                                        Toast.makeText(context, "Error downloading audio: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    });
                                } finally {
                                    message.setBeingProcessed(false);
                                }
                            }).start();
                        } else {
                            message.setBeingProcessed(false);
                            Log.e(TAG, "Failed to fetch metadata for audio messageId=" + message.getId() + ": " + (response != null ? response.message() : "Response is null"));
                            activity.runOnUiThread(() -> {
                                fileLinkContainer.setVisibility(View.VISIBLE);
                                audioContainer.setVisibility(View.GONE);
                                fileLinkContainer.setText("📄 Failed to load audio");
                                Toast.makeText(context, "Failed to fetch audio metadata", Toast.LENGTH_LONG).show();
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<FileMetadata> call, Throwable t) {
                        message.setBeingProcessed(false);
                        Log.e(TAG, "Error fetching audio metadata for messageId=" + message.getId() + ": " + t.getMessage());
                        activity.runOnUiThread(() -> {
                            fileLinkContainer.setVisibility(View.VISIBLE);
                            audioContainer.setVisibility(View.GONE);
                            fileLinkContainer.setText("📄 Failed to load audio");
                            Toast.makeText(context, "Error fetching audio metadata: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        });
                    }
                });
            } finally {
                if (!requestQueued) {
                    message.setBeingProcessed(false);
                }
            }
        }

        private void openDecryptedFile(File decryptedFile, String mimeType) {
            try {
                if (!decryptedFile.exists()) {
                    Log.e(TAG, "File does not exist: " + decryptedFile.getAbsolutePath());
                    Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                String detectedMimeType = TextUtils.isEmpty(mimeType) ? determineMimeType(decryptedFile.getName()) : mimeType;
                // The authority must match a FileProvider declared by the app. getUriForFile
                // throws for files outside the provider's configured paths, and the catch below
                // reports that as an open error.
                Uri fileUri = FileProvider.getUriForFile(context, "com.example.unlimitedpossibilities12.fileprovider", decryptedFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, detectedMimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, "Open file"));
                Log.d(TAG, "Opening decrypted file: path=" + decryptedFile.getAbsolutePath() + ", mimeType=" + detectedMimeType);
            } catch (Exception e) {
                Log.e(TAG, "Error opening decrypted file: " + e.getMessage(), e);
                Toast.makeText(context, "Error opening file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The table is rebuilt on every call. mimeType must not be null, because it is lowercased
         * before the lookup.
         */
        private String getFileExtension(String mimeType, String fileName) {
            Map<String, String> mimeToExt = new HashMap<>();
            mimeToExt.put("image/jpeg", "jpg");
            mimeToExt.put("image/jpg", "jpg");
            mimeToExt.put("image/png", "png");
            mimeToExt.put("image/gif", "gif");
            mimeToExt.put("image/bmp", "bmp");
            mimeToExt.put("image/webp", "webp");
            mimeToExt.put("audio/mpeg", "mp3");
            mimeToExt.put("audio/wav", "wav");
            mimeToExt.put("audio/ogg", "ogg");
            mimeToExt.put("audio/aac", "aac");
            mimeToExt.put("video/mp4", "mp4");
            mimeToExt.put("video/mpeg", "mpeg");
            mimeToExt.put("video/webm", "webm");
            mimeToExt.put("video/3gpp", "3gp");
            mimeToExt.put("video/avi", "avi");
            mimeToExt.put("application/pdf", "pdf");
            mimeToExt.put("application/msword", "doc");
            mimeToExt.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
            mimeToExt.put("application/vnd.ms-excel", "xls");
            mimeToExt.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
            mimeToExt.put("application/vnd.ms-powerpoint", "ppt");
            mimeToExt.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
            mimeToExt.put("text/plain", "txt");
            mimeToExt.put("text/csv", "csv");
            mimeToExt.put("application/zip", "zip");
            mimeToExt.put("application/x-7z-compressed", "7z");
            mimeToExt.put("application/x-rar-compressed", "rar");
            mimeToExt.put("application/json", "json");
            mimeToExt.put("text/html", "html");
            mimeToExt.put("image/tiff", "tiff");

            String ext = mimeToExt.get(mimeType.toLowerCase());
            if (ext != null) {
                return ext;
            }

            // An unknown type falls back to the text after the last dot, so "data.tar.gz" gives
            // "gz". A name with no dot gives "bin".
            if (fileName != null && fileName.contains(".")) {
                try {
                    return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                } catch (Exception e) {
                    Log.w(TAG, "Failed to extract extension from fileName=" + fileName + ", defaulting to bin");
                    return "bin";
                }
            }

            return "bin";
        }

        private String determineMimeType(String fileName) {
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
            switch (extension) {
                case "jpg":
                case "jpeg":
                    return "image/jpeg";
                case "png":
                    return "image/png";
                case "mp3":
                    return "audio/mpeg";
                case "pdf":
                    return "application/pdf";
                default:
                    return "*/*";
            }
        }

        /**
         * Compares calendar dates in each value's own zone. bind passes both values in the same
         * fixed zone.
         */
        private boolean isSameDay(ZonedDateTime date1, ZonedDateTime date2) {
            return date1.toLocalDate().isEqual(date2.toLocalDate());
        }

        /**
         * True only when the date is exactly one calendar day before now's date in that zone.
         */
        private boolean isYesterday(ZonedDateTime date, ZonedDateTime now) {
            return date.toLocalDate().isEqual(now.toLocalDate().minusDays(1));
        }

        /**
         * Returns the current index of the message with the same id, or NO_POSITION if it is gone.
         */
        private int findMessagePosition(Message target) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getId() == target.getId()) {
                    return i;
                }
            }
            return RecyclerView.NO_POSITION;
        }
    }

    /**
     * Tells DiffUtil which rows are the same message and which need a rebind. Rows are matched by
     * id, and contents are compared on the fields that bind shows.
     */
    static class MessageDiffCallback extends DiffUtil.Callback {
        private final List<Message> oldList;
        private final List<Message> newList;

        public MessageDiffCallback(List<Message> oldList, List<Message> newList) {
            // The old list is kept by reference, which in updateMessages is the adapter's live
            // list. The new list is copied.
            this.oldList = oldList != null ? oldList : new ArrayList<>();
            this.newList = newList != null ? new ArrayList<>(newList) : new ArrayList<>();
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            Message oldMessage = oldList.get(oldItemPosition);
            Message newMessage = newList.get(newItemPosition);
            // Message ids decide identity, so a message whose id changes is treated as a removal
            // plus an insertion.
            return oldMessage != null && newMessage != null && oldMessage.getId() == newMessage.getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Message oldMessage = oldList.get(oldItemPosition);
            Message newMessage = newList.get(newItemPosition);
            if (oldMessage == null || newMessage == null) {
                return false;
            }
            // Only these fields trigger a rebind. A change to messageType, contentType or the
            // temporary flag alone leaves the row as it is. The sender must not be null on either
            // side.
            return TextUtils.equals(oldMessage.getContent(), newMessage.getContent()) &&
                    oldMessage.isDelivered() == newMessage.isDelivered() &&
                    oldMessage.isRead() == newMessage.isRead() &&
                    TextUtils.equals(oldMessage.getFileUrl(), newMessage.getFileUrl()) &&
                    oldMessage.isFileDownloaded() == newMessage.isFileDownloaded() &&
                    TextUtils.equals(oldMessage.getTimestamp(), newMessage.getTimestamp()) &&
                    oldMessage.getSender().getId() == newMessage.getSender().getId() &&
                    TextUtils.equals(oldMessage.getSender().getUsername(), newMessage.getSender().getUsername()) &&
                    TextUtils.equals(oldMessage.getSender().getAvatar(), newMessage.getSender().getAvatar());
        }
    }
}
