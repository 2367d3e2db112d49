/*
 * Shows the messages of a private chat in a RecyclerView, one item_message row per message: text,
 * image, file and voice audio, the sender's avatar (or a letter avatar) with the online dot, the
 * time, delivered and read ticks, the translated and transcribed text with a tap back to the
 * original, and text read aloud through the server's TTS while TTS is on. It follows
 * SecretMessageAdapter (bubble layout, Edit/Delete popup, DiffUtil update, status map) and reuses
 * its diff callback and file download. PrivateChatTranslationAndSpellCheckHelper writes
 * translations into visible rows through the public MessageViewHolder setters, finding a row by
 * the activity's list index, so the adapter's own copy keeps the same order. GroupMessageAdapter
 * extends it.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.User;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuAdapter;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuItem;
import com.example.unlimitedpossibilities12.messenger.translate_and_spell_check.PrivateChatTranslationAndSpellCheckHelper;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private static final String TAG = "MessageAdapter";
    final Context context;
    /**
     * The adapter's own copy of the list, replaced only by updateMessages. The Message objects are
     * shared with the activity, so changes to a message are seen here too.
     */
    final List<Message> messages;
    final int currentUserId;
    private final OnMessageActionListener actionListener;
    private final ApiService apiService = ApiClient.getApiService();
    private boolean translationEnabled;
    private boolean transcriptionEnabled;
    private boolean ttsEnabled;
    /**
     * Online state by user id; a missing entry shows as offline, as in SecretMessageAdapter.
     */
    private final Map<Long, Boolean> userStatuses = new HashMap<>();
    /**
     * One player for voice messages (with the URL it holds) and one for TTS, so at most one clip
     * of each kind plays at a time.
     */
    private MediaPlayer mediaPlayer;
    private String playingUrl;
    private MediaPlayer ttsPlayer;
    private File ttsFile;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the Edit and Delete choices from the long-press popup on the user's own messages.
     */
    public interface OnMessageActionListener {
        void onEdit(Message message);
        void onDelete(Message message);
    }

    public MessageAdapter(Context context, List<Message> messages, int currentUserId, OnMessageActionListener actionListener, boolean translationEnabled, boolean transcriptionEnabled) {
        this.context = context;
        this.messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
        this.currentUserId = currentUserId;
        this.actionListener = actionListener;
        this.translationEnabled = translationEnabled;
        this.transcriptionEnabled = transcriptionEnabled;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        if (message != null && message.getSender() != null) {
            holder.bind(message, position);
        } else {
            Log.w(TAG, "Message or sender is null at position: " + position);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Swaps in a copy of the given list through SecretMessageAdapter's diff callback, which must
     * see the old list before it is cleared.
     */
    public void updateMessages(List<Message> newMessages) {
        if (newMessages == null) {
            newMessages = new ArrayList<>();
        }
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SecretMessageAdapter.MessageDiffCallback(messages, newMessages));
        messages.clear();
        messages.addAll(newMessages);
        diffResult.dispatchUpdatesTo(this);
        Log.d(TAG, "Messages updated: size=" + messages.size());
    }

    /**
     * Stores the status and rebinds every row from that sender so the dot follows it.
     */
    public void updateUserStatus(long userId, boolean isOnline) {
        userStatuses.put(userId, isOnline);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getSender() != null && messages.get(i).getSender().getId() == userId) {
                notifyItemChanged(i);
            }
        }
    }

    // The three flags take effect when the rows are bound again; the activity refreshes the list
    // after changing them.
    public void setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
    }

    public void setTranscriptionEnabled(boolean transcriptionEnabled) {
        this.transcriptionEnabled = transcriptionEnabled;
    }

    public void setTTSEnabled(boolean ttsEnabled) {
        this.ttsEnabled = ttsEnabled;
    }

    /**
     * Stops and releases the speech clip that is playing, if any.
     */
    public void stopCurrentTTS() {
        if (ttsPlayer != null) {
            try {
                if (ttsPlayer.isPlaying()) {
                    ttsPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "TTS player in a bad state: " + e.getMessage());
            }
            ttsPlayer.release();
            ttsPlayer = null;
        }
        if (ttsFile != null) {
            ttsFile.delete();
            ttsFile = null;
        }
    }

    /**
     * Sends the text and its language ("auto" for an original) to the server's TTS, which answers
     * with JSON whose "audio" field holds base64 audio, and plays it.
     */
    private void speak(String text, String language) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            json.put("language", language != null ? language : "auto");
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
            apiService.generateTTS(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (!response.isSuccessful() || response.body() == null) {
                            Toast.makeText(context, "TTS error: the server responded " + response.code(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String base64 = new JSONObject(response.body().string()).optString("audio", "");
                        if (base64.startsWith("data:")) {
                            base64 = base64.split(",")[1];
                        }
                        if (base64.isEmpty()) {
                            Toast.makeText(context, "No audio from the server", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        playSpeech(Base64.decode(base64, Base64.DEFAULT));
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        Log.e(TAG, "Error playing TTS: " + e.getMessage());
                        Toast.makeText(context, "Processing error TTS: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "TTS request failed: " + t.getMessage());
                    Toast.makeText(context, "TTS network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "Error preparing TTS request: " + e.getMessage());
        }
    }

    /**
     * Writes the decoded audio to a cache file, because MediaPlayer reads from a path, and plays it
     * in place of any speech still playing. The file is deleted when playback ends or is stopped.
     */
    private void playSpeech(byte[] audio) throws IOException {
        stopCurrentTTS();
        File temp = File.createTempFile("tts_play_", ".m4a", context.getCacheDir());
        ttsFile = temp;
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(audio);
            }
            ttsPlayer = new MediaPlayer();
            ttsPlayer.setDataSource(temp.getAbsolutePath());
            ttsPlayer.setOnPreparedListener(MediaPlayer::start);
            ttsPlayer.setOnCompletionListener(mp -> {
                temp.delete();
                stopCurrentTTS();
            });
            ttsPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopCurrentTTS();
            throw e;
        }
    }

    /**
     * Translates one message on request (the translate icon of a message without a translation, as
     * in the selective mode) into the chat's stored language. The helper fills the row.
     */
    void translate(Message message) {
        long chatId = message.getChat() != null ? message.getChat().getId() : -1;
        String language = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).getString("translation_language_" + chatId, "auto");
        PrivateChatTranslationAndSpellCheckHelper.translateMessage(context, message, language, chatId, this, messages, new ArrayList<>(), () -> { });
    }

    /**
     * Transcribes one voice message on request (a tap on its empty transcript, as in the selective
     * mode). The helper stores the transcript and refreshes the row.
     */
    void transcribe(Message message) {
        long chatId = message.getChat() != null ? message.getChat().getId() : -1;
        PrivateChatTranslationAndSpellCheckHelper.transcribeMessage(context, message, chatId, this, messages, apiService, () -> { });
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "Player in a bad state: " + e.getMessage());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingUrl = null;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        releasePlayer();
    }

    /**
     * True for the first message of a run from one sender, which gets the avatar and the bubble's
     * square corner.
     */
    boolean startsRun(int position) {
        return position == 0 || messages.get(position - 1).getSender() == null || messages.get(position - 1).getSender().getId() != messages.get(position).getSender().getId();
    }

    /**
     * "HH:mm" for today, "Yesterday, HH:mm" and otherwise "dd.MM.yyyy, HH:mm", in the same fixed
     * zone as SecretMessageAdapter; null when the timestamp is missing or does not parse.
     */
    static String formatTimestamp(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            ZoneId kievZone = ZoneId.of("Europe/Kiev");
            ZonedDateTime time = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME).withZoneSameInstant(kievZone);
            LocalDate today = ZonedDateTime.now(kievZone).toLocalDate();
            String hoursMinutes = time.format(DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault()));
            if (time.toLocalDate().isEqual(today)) {
                return hoursMinutes;
            } else if (time.toLocalDate().isEqual(today.minusDays(1))) {
                return "Yesterday, " + hoursMinutes;
            }
            return time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.getDefault()));
        } catch (DateTimeParseException e) {
            Log.w(TAG, "Failed to parse timestamp: " + timestamp);
            return null;
        }
    }

    private static String formatDuration(int millis) {
        return String.format(Locale.getDefault(), "%d:%02d", (millis / 1000) / 60, (millis / 1000) % 60);
    }

    /**
     * True when the file's content type starts with the prefix or its URL ends in one of the
     * extensions.
     */
    private static boolean isFileKind(Message message, String mimePrefix, String... extensions) {
        if (message.getContentType() != null && message.getContentType().startsWith(mimePrefix)) {
            return true;
        }
        String url = message.getFileUrl() != null ? message.getFileUrl().toLowerCase() : "";
        for (String extension : extensions) {
            if (url.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Public because the translation helper casts the holder it finds for a message and fills it
     * through the setters at the end.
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
        View audioContainer;
        ImageView playPauseButton;
        TextView audioDurationTextView;
        SeekBar audioSeekBar;
        TextView audioCurrentTimeTextView;
        ImageView imagePreview;
        View translationContainer;
        TextView translatedContentTextView;
        ImageView translateIcon;
        View ttsContainer;
        ImageView ttsTranslatedIcon;
        View transcriptionContainer;
        TextView transcribedContentTextView;
        ImageView translateIconAudio;
        ImageView ttsIconAudio;
        ImageView ttsTranslatedIconAudio;
        /**
         * The bound message, whether it is a voice row, and the URL its player controls use.
         */
        private Message boundMessage;
        private boolean isAudio;
        private String audioUrl;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);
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
            translationContainer = itemView.findViewById(R.id.translation_container);
            translatedContentTextView = itemView.findViewById(R.id.translated_content_text_view);
            translateIcon = itemView.findViewById(R.id.translate_icon);
            ttsContainer = itemView.findViewById(R.id.tts_container);
            ttsTranslatedIcon = itemView.findViewById(R.id.tts_translated_icon);
            transcriptionContainer = itemView.findViewById(R.id.transcription_container);
            transcribedContentTextView = itemView.findViewById(R.id.transcribed_content_text_view);
            translateIconAudio = itemView.findViewById(R.id.translate_icon_audio);
            ttsIconAudio = itemView.findViewById(R.id.tts_icon_audio);
            ttsTranslatedIconAudio = itemView.findViewById(R.id.tts_translated_icon_audio);

            // Only the user's own messages get Edit and Delete, and only when a listener was given.
            messageContainer.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || actionListener == null || messages.get(position).getSender().getId() != currentUserId) {
                    return false;
                }
                Message message = messages.get(position);
                ListPopupWindow popupWindow = new ListPopupWindow(context);
                popupWindow.setAnchorView(v);
                popupWindow.setModal(true);
                popupWindow.setDropDownGravity(Gravity.END);
                popupWindow.setWidth(520);
                popupWindow.setVerticalOffset(8);
                popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.popup_menu_background));
                List<PopupMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new PopupMenuItem("Edit", null, Color.parseColor("#E2E8F0")));
                menuItems.add(new PopupMenuItem("Delete", null, Color.parseColor("#FF6B6B")));
                popupWindow.setAdapter(new PopupMenuAdapter(context, menuItems));
                popupWindow.setOnItemClickListener((parent, view, which, id) -> {
                    if ("Edit".equals(menuItems.get(which).title)) {
                        actionListener.onEdit(message);
                    } else {
                        actionListener.onDelete(message);
                    }
                    popupWindow.dismiss();
                });
                popupWindow.show();
                return true;
            });
        }

        /**
         * Every view is set again for each message, because holders are recycled: the bubble by
         * sender, the avatar and dot, the body by type, then the time and ticks.
         */
        public void bind(Message message, int position) {
            boundMessage = message;
            User sender = message.getSender();
            boolean isSentByCurrentUser = sender.getId() == currentUserId;
            boolean firstOfRun = startsRun(position);
            layoutBubble(isSentByCurrentUser, firstOfRun);
            bindAvatar(sender, !isSentByCurrentUser && firstOfRun);

            contentTextView.setVisibility(View.GONE);
            fileLinkContainer.setVisibility(View.GONE);
            fileLinkContainer.setOnClickListener(null);
            imagePreview.setVisibility(View.GONE);
            imagePreview.setOnClickListener(null);
            audioContainer.setVisibility(View.GONE);
            translationContainer.setVisibility(View.GONE);
            transcriptionContainer.setVisibility(View.GONE);
            translateIcon.setVisibility(View.GONE);
            ttsContainer.setVisibility(View.GONE);

            // The kind comes from messageType; a file whose type or extension is audio or image is
            // shown as a voice message or a picture. A blank URL or the text "null" is no URL.
            String url = message.getFileUrl();
            boolean hasUrl = url != null && !url.trim().isEmpty() && !url.equalsIgnoreCase("null");
            String type = message.getMessageType() != null ? message.getMessageType() : (hasUrl ? "file" : "text");
            boolean isFile = "file".equalsIgnoreCase(type) && hasUrl;
            isAudio = "audio".equalsIgnoreCase(type) || (isFile && isFileKind(message, "audio/", ".mp3", ".webm", ".m4a", ".ogg", ".wav", ".aac"));
            if (isAudio) {
                bindAudio(message, hasUrl ? url : null);
            } else {
                if (isFile && isFileKind(message, "image/", ".jpg", ".jpeg", ".png", ".gif", ".webp")) {
                    imagePreview.setVisibility(View.VISIBLE);
                    Glide.with(context).load(url).placeholder(R.drawable.ic_placeholder).override(300, 300).centerCrop().into(imagePreview);
                    imagePreview.setOnClickListener(v -> {
                        Intent intent = new Intent(context, FullScreenMessageImageActivity.class);
                        intent.putExtra("message_image_url", url);
                        context.startActivity(intent);
                    });
                } else if (isFile) {
                    // Plain files are fetched by the system DownloadManager into Downloads.
                    fileLinkContainer.setVisibility(View.VISIBLE);
                    fileLinkContainer.setText("📄 " + url.substring(url.lastIndexOf('/') + 1));
                    fileLinkContainer.setOnClickListener(v -> SecretMessageAdapter.downloadFile(context, url));
                }
                bindText(message);
            }

            String formattedTime = formatTimestamp(message.getTimestamp());
            timestampTextView.setText(formattedTime);
            timestampTextView.setVisibility(formattedTime != null ? View.VISIBLE : View.GONE);
            indicatorsContainer.setVisibility(isSentByCurrentUser ? View.VISIBLE : View.GONE);
            deliveryIndicator.setVisibility(message.isDelivered() ? View.VISIBLE : View.GONE);
            readIndicator.setVisibility(message.isRead() ? View.VISIBLE : View.GONE);
        }

        /**
         * Own messages sit at the end with a wide start margin; received ones follow the avatar,
         * or its placeholder inside a run. The first bubble of a run gets a square corner on the
         * sender's side. Widths are SecretMessageAdapter's.
         */
        private void layoutBubble(boolean isSentByCurrentUser, boolean firstOfRun) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            float density = context.getResources().getDisplayMetrics().density;
            int sideMargin = (int) (8 * density);
            int paddingHorizontal = (int) (12 * density);
            int avatarSize = (int) (32 * density);
            int avatarMarginEnd = (int) (9 * density);
            int visualLeftBalanceMargin = (int) (56 * density);
            params.startToStart = ConstraintSet.UNSET;
            params.constrainedWidth = true;
            params.setMarginEnd(sideMargin);
            if (isSentByCurrentUser) {
                params.startToEnd = ConstraintSet.UNSET;
                params.endToEnd = ConstraintSet.PARENT_ID;
                params.setMarginStart(visualLeftBalanceMargin);
                params.matchConstraintMaxWidth = screenWidth - 3 * sideMargin - 2 * paddingHorizontal - visualLeftBalanceMargin;
            } else {
                params.endToEnd = ConstraintSet.UNSET;
                params.startToEnd = firstOfRun ? R.id.avatar_image_view : R.id.avatar_placeholder;
                params.setMarginStart(avatarMarginEnd);
                params.matchConstraintMaxWidth = screenWidth - sideMargin - avatarSize - avatarMarginEnd - visualLeftBalanceMargin - 2 * paddingHorizontal;
            }
            messageContainer.setLayoutParams(params);
            messageContainer.setCardBackgroundColor(ContextCompat.getColor(context, isSentByCurrentUser ? R.color.sent_message_background : R.color.received_message_background));
            ShapeAppearanceModel.Builder shape = ShapeAppearanceModel.builder().setAllCorners(CornerFamily.ROUNDED, 12 * density);
            if (firstOfRun && isSentByCurrentUser) {
                shape.setTopRightCorner(CornerFamily.ROUNDED, 0f);
            } else if (firstOfRun) {
                shape.setTopLeftCorner(CornerFamily.ROUNDED, 0f);
            }
            messageContainer.setShapeAppearanceModel(shape.build());
            avatarPlaceholder.setVisibility(!isSentByCurrentUser && !firstOfRun ? View.VISIBLE : View.GONE);
        }

        /**
         * Only the first received message of a run shows the avatar: the server picture, or the
         * sender's initial, with the online dot; a tap opens the sender's profile.
         */
        private void bindAvatar(User sender, boolean showAvatar) {
            avatarImageView.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
            Boolean isOnline = userStatuses.get((long) sender.getId());
            statusIndicator.setVisibility(showAvatar && isOnline != null && isOnline ? View.VISIBLE : View.GONE);
            avatarImageView.setOnClickListener(null);
            if (!showAvatar) {
                return;
            }
            if (!TextUtils.isEmpty(sender.getAvatar())) {
                Glide.with(context)
                        .load("https://chat-server.example" + sender.getAvatar())
                        .apply(new RequestOptions().circleCrop().placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar))
                        .into(avatarImageView);
            } else {
                Glide.with(context).clear(avatarImageView);
                String initial = TextUtils.isEmpty(sender.getUsername()) ? "?" : sender.getUsername().substring(0, 1).toUpperCase();
                avatarImageView.setImageDrawable(new LetterAvatarDrawable(initial));
            }
            avatarImageView.setOnClickListener(v -> {
                if (sender.getId() != -1 && context instanceof Activity && !((Activity) context).isFinishing()) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("userId", sender.getId());
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, "User profile not available", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * The content shows the translation unless the message is set to show its original, which
         * then has the translation beneath it. The globe icon switches between the two, or asks for
         * a translation when there is none yet. The speaker reads the shown text aloud.
         */
        private void bindText(Message message) {
            String content = message.getContent();
            boolean hasContent = content != null && !content.isEmpty();
            String translated = translationEnabled ? message.getTranslatedContent() : null;
            boolean showTranslation = translated != null && !message.isShowOriginal();
            String shown = showTranslation ? translated : content;
            contentTextView.setText(shown);
            contentTextView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
            translatedContentTextView.setText(translated);
            translationContainer.setVisibility(translated != null && message.isShowOriginal() ? View.VISIBLE : View.GONE);
            ttsTranslatedIcon.setVisibility(ttsEnabled ? View.VISIBLE : View.GONE);
            ttsTranslatedIcon.setOnClickListener(v -> speak(message.getTranslatedContent(), message.getTranslationLanguage()));
            translateIcon.setVisibility(translationEnabled && hasContent ? View.VISIBLE : View.GONE);
            translateIcon.setOnClickListener(v -> {
                if (message.getTranslatedContent() != null) {
                    toggleOriginal(message);
                } else {
                    translate(message);
                }
            });
            ttsContainer.setVisibility(ttsEnabled && hasContent ? View.VISIBLE : View.GONE);
            ttsContainer.setOnClickListener(v -> speak(shown, showTranslation ? message.getTranslationLanguage() : "auto"));
        }

        /**
         * The player, and while transcription is on the transcript (or its translation, which
         * replaces it) with icons to switch back, to read either aloud, or to ask for a transcript.
         */
        private void bindAudio(Message message, String url) {
            audioContainer.setVisibility(View.VISIBLE);
            setupAudioPlayer(url);
            if (!transcriptionEnabled) {
                return;
            }
            transcriptionContainer.setVisibility(View.VISIBLE);
            String transcript = message.getTranscribedContent();
            String translated = translationEnabled ? message.getTranslatedContent() : null;
            if (transcript == null) {
                transcribedContentTextView.setText("Tap to transcribe");
                transcribedContentTextView.setOnClickListener(v -> transcribe(message));
            } else {
                transcribedContentTextView.setText(translated != null && !message.isShowOriginal() ? translated : transcript);
                transcribedContentTextView.setOnClickListener(null);
            }
            translateIconAudio.setVisibility(transcript != null && translated != null ? View.VISIBLE : View.GONE);
            translateIconAudio.setOnClickListener(v -> toggleOriginal(message));
            ttsIconAudio.setVisibility(ttsEnabled && transcript != null ? View.VISIBLE : View.GONE);
            ttsIconAudio.setOnClickListener(v -> speak(transcript, "auto"));
            ttsTranslatedIconAudio.setVisibility(ttsEnabled && translated != null ? View.VISIBLE : View.GONE);
            ttsTranslatedIconAudio.setOnClickListener(v -> speak(translated, message.getTranslationLanguage()));
        }

        private void toggleOriginal(Message message) {
            message.setShowOriginal(!message.isShowOriginal());
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
            }
        }

        /**
         * The play button plays, pauses and resumes the adapter's one player; starting another
         * message releases the clip before. The seek bar follows playback every 100 ms.
         */
        private void setupAudioPlayer(String url) {
            audioUrl = url;
            boolean current = url != null && url.equals(playingUrl) && mediaPlayer != null;
            playPauseButton.setImageResource(current && mediaPlayer.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            playPauseButton.setColorFilter(ContextCompat.getColor(context, R.color.sent_message_accent));
            audioSeekBar.setEnabled(current);
            if (!current) {
                audioSeekBar.setProgress(0);
                audioCurrentTimeTextView.setText("0:00");
                audioDurationTextView.setText("/ 0:00");
            }
            playPauseButton.setOnClickListener(v -> {
                if (url == null) {
                    Toast.makeText(context, "Audio not available", Toast.LENGTH_SHORT).show();
                } else if (url.equals(playingUrl) && mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play);
                    } else {
                        mediaPlayer.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause);
                        trackProgress();
                    }
                } else {
                    startPlayback(url);
                }
            });
            audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && url != null && url.equals(playingUrl) && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress);
                        audioCurrentTimeTextView.setText(formatDuration(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        private void startPlayback(String url) {
            releasePlayer();
            playingUrl = url;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(mp -> {
                    mp.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                    audioSeekBar.setMax(mp.getDuration());
                    audioSeekBar.setEnabled(true);
                    audioDurationTextView.setText("/ " + formatDuration(mp.getDuration()));
                    trackProgress();
                });
                // The finished clip stays prepared, so the next tap plays it again from the start.
                mediaPlayer.setOnCompletionListener(mp -> {
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    audioSeekBar.setProgress(0);
                    audioCurrentTimeTextView.setText("0:00");
                });
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "MediaPlayer error for " + url + ": what=" + what + ", extra=" + extra);
                    Toast.makeText(context, "Error playing audio", Toast.LENGTH_SHORT).show();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                    releasePlayer();
                    return true;
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Log.e(TAG, "Error playing audio " + url + ": " + e.getMessage());
                Toast.makeText(context, "Cannot play audio", Toast.LENGTH_SHORT).show();
                releasePlayer();
            }
        }

        /**
         * Runs while the clip of this row plays; it stops once playback stops or the row shows
         * another message.
         */
        private void trackProgress() {
            String url = audioUrl;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null && url.equals(playingUrl) && url.equals(audioUrl) && mediaPlayer.isPlaying()) {
                        audioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                        audioCurrentTimeTextView.setText(formatDuration(mediaPlayer.getCurrentPosition()));
                        handler.postDelayed(this, 100);
                    }
                }
            });
        }

        /**
         * Sets the row's main text: the content, or for a voice message its transcript line.
         */
        public void setContentText(String text) {
            TextView target = isAudio ? transcribedContentTextView : contentTextView;
            target.setText(text);
            target.setVisibility(View.VISIBLE);
        }

        /**
         * The translation line shows only beneath an original that is on display.
         */
        public void setTranslatedContentText(String text) {
            translatedContentTextView.setText(text);
            translationContainer.setVisibility(boundMessage != null && boundMessage.isShowOriginal() ? View.VISIBLE : View.GONE);
        }

        public void hideTranslatedContentTextView() {
            translationContainer.setVisibility(View.GONE);
        }

        public void setTranslateIconVisibility(int visibility) {
            translateIcon.setVisibility(visibility);
        }
    }
}
