/*
 * Static helpers behind a private chat screen's translation, spell-check and audio transcription
 * features: they repaint the toolbar indicators and icons, decide which messages need work, call
 * the remote API and write the results both into the Message objects and into the "chat_prefs"
 * SharedPreferences file. Translation and transcription run as queues owned by the caller: the
 * fill step clears and refills the caller's list and runs a caller-supplied Runnable, and the
 * per-message call reports back through onComplete, so the caller's Runnables link each step to
 * the next. Stored entries are keyed by chat and message id, for example
 * "translation_<chatId>_<messageId>", and the clear methods remove those same keys. Every path
 * that shows a Toast or touches views casts the Context to Activity, so callers must pass an
 * Activity.
 */
package com.example.unlimitedpossibilities12.messenger.translate_and_spell_check;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.MessageRequest;
import com.example.unlimitedpossibilities12.api.TranslationUpdateRequest;
import com.example.unlimitedpossibilities12.messenger.MessageAdapter;
import com.example.unlimitedpossibilities12.messenger.TranscriptionSettingsFragment;
import com.example.unlimitedpossibilities12.messenger.TranslationSettingsFragment;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no state of its own; queues, busy flags and result lists all come in as arguments and are
 * changed in place.
 */
public class PrivateChatTranslationAndSpellCheckHelper {
    private static final String TAG = "PrivateChatTranslation";

    /**
     * Shows a short language tag when translation is on and hides the view when it is off. For
     * example "es-ES" becomes "ES", "auto" becomes "AUTO" and a one-letter code is only
     * uppercased.
     */
    public static void updateTranslationIndicator(Context context, TextView translationTextView, boolean isTranslationEnabled, String translationLanguage) {
        if (translationTextView == null) {
            Log.w(TAG, "translationTextView is null, skipping update");
            return;
        }
        if (isTranslationEnabled) {
            String languageCode;
            if (translationLanguage.equals("auto")) {
                languageCode = "AUTO";
            } else {
                // Only the first two characters are kept, so "pt-BR" and "pt-PT" both show "PT".
                languageCode = translationLanguage.length() >= 2 ? translationLanguage.substring(0, 2).toUpperCase() : translationLanguage.toUpperCase();
            }
            translationTextView.setText(languageCode);
            translationTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            translationTextView.setVisibility(View.VISIBLE);
        } else {
            translationTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The same globe drawable is used in both states; only the tint tells enabled (primary color)
     * from disabled (dark gray).
     */
    public static void updateTranslationIcon(Context context, ImageView translationIconView, boolean isTranslationEnabled) {
        if (translationIconView != null) {
            translationIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_globe));
            translationIconView.setColorFilter(ContextCompat.getColor(context, isTranslationEnabled ? R.color.colorPrimary : android.R.color.darker_gray));
        }
    }

    /**
     * Rebuilds the translation queue from the current message list and starts it. When translation
     * is off, it clears every stored translation instead of queuing anything.
     */
    public static void translateExistingMessages(Context context, List<Message> messages, boolean isTranslationEnabled, String translationLanguage, boolean translateNewOnly, long chatId,
                                                 List<Message> translationQueue, MessageAdapter messageAdapter, Runnable translateNextMessage) {
        if (!isTranslationEnabled) {
            Log.d(TAG, "Translation disabled, clearing existing translations");
            clearTranslations(context, messages, chatId, translationQueue, messageAdapter);
            return;
        }
        // The queue is emptied first, so messages queued under an earlier language or mode do not
        // survive a settings change.
        translationQueue.clear();
        Log.d(TAG, "Cleared translation queue");
        List<Message> messagesCopy = new ArrayList<>();
        for (Message message : messages) {
            if (!isMessageNew(context, message, translateNewOnly, chatId)) {
                Log.d(TAG, "Skipping message id=" + message.getId() + " (not new)");
                continue;
            }
            // A message is requeued when it has no translation or was translated into another
            // language. For example, text stored as "fr" is queued again after the target changes
            // to "de", while text already in "de" is skipped.
            if (message.getTranslatedContent() == null || !translationLanguage.equals(message.getTranslationLanguage())) {
                translationQueue.add(message);
                Log.d(TAG, "Added message id=" + message.getId() + " to translation queue");
            } else {
                Log.d(TAG, "Skipping message id=" + message.getId() + " (already translated to " + message.getTranslationLanguage() + ")");
            }
        }
        Log.d(TAG, "Translation queue size: " + translationQueue.size());
        // Only the first step is started here; later messages move forward only when each
        // translateMessage call runs its onComplete.
        if (!translationQueue.isEmpty()) {
            translateNextMessage.run();
        } else {
            Log.d(TAG, "Translation queue is empty, no translations needed");
        }
    }

    /**
     * One step of the translation queue, using the caller's busy flag as a value snapshot. It
     * starts the next translation only when the queue has items and nothing is in flight. When the
     * queue is empty, it pushes any collected results to the adapter in one batch.
     */
    public static void translateNextMessage(List<Message> translationQueue, boolean isTranslating, Runnable translateMessage, MessageAdapter messageAdapter, List<Message> messages, Context context, List<Message> translatedMessages) {
        if (!translationQueue.isEmpty() && !isTranslating) {
            translateMessage.run();
        } else if (translationQueue.isEmpty()) {
            Log.d(TAG, "Translation queue is empty, no further translations needed");
            if (!translatedMessages.isEmpty()) {
                ((Activity) context).runOnUiThread(() -> {
                    // A new list object is passed, so the adapter does not share the caller's list
                    // reference.
                    messageAdapter.updateMessages(new ArrayList<>(messages)); // Use DiffUtil
                    Log.d(TAG, "Adapter updated with DiffUtil after translating " + translatedMessages.size() + " messages");
                    translatedMessages.clear();
                });
            }
        } else {
            Log.d(TAG, "Translation in progress, waiting for completion");
        }
    }

    /**
     * Translates one message asynchronously. Audio messages send their transcription and all other
     * types send their content. On success it updates the model, saves the result locally and on
     * the server, refreshes the visible row if one exists, and then calls onComplete. Every
     * outcome, including failure and empty input, ends in exactly one onComplete call, which keeps
     * the queue moving.
     */
    public static void translateMessage(Context context, Message message, String translationLanguage, long chatId, MessageAdapter messageAdapter, List<Message> messages,
                                        List<Message> translatedMessages, Runnable onComplete) {
        final ApiService apiService = ApiClient.getApiService();
        // An audio message that has not been transcribed yet has null text here and is skipped by
        // the check below.
        String textToTranslate = "audio".equalsIgnoreCase(message.getMessageType()) ? message.getTranscribedContent() : message.getContent();
        // Empty input finishes at once, on the caller's thread, without any network call.
        if (textToTranslate == null || textToTranslate.isEmpty()) {
            Log.w(TAG, "No content to translate for message id=" + message.getId() + ", messageType=" + message.getMessageType());
            onComplete.run();
            return;
        }

        Call<String> call = apiService.translateMessage(new MessageRequest(textToTranslate, translationLanguage));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String translatedContent = response.body();
                    Log.d(TAG, "Translated content: " + translatedContent);
                    // The body may arrive as a JSON-quoted string, so one pair of surrounding
                    // quotes is removed. For example, the body "\"Hola\"" becomes Hola.
                    if (translatedContent.startsWith("\"") && translatedContent.endsWith("\"")) {
                        translatedContent = translatedContent.substring(1, translatedContent.length() - 1);
                    }
                    Log.d(TAG, "Parsed translated content: " + translatedContent);

                    // The model is updated before any UI work, so any later bind of this message
                    // shows the new text even if no row is visible now.
                    message.setTranslatedContent(translatedContent);
                    message.setTranslationLanguage(translationLanguage);

                    SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // For chat 7 and message 42 this writes "translation_7_42" and
                    // "translation_7_42_language", which are the same keys clearTranslations
                    // removes.
                    String key = "translation_" + chatId + "_" + message.getId();
                    editor.putString(key, translatedContent);
                    editor.putString(key + "_language", translationLanguage);
                    editor.apply();
                    Log.d(TAG, "Saved translation locally for message id=" + message.getId());

                    // The server save runs on its own; its success or failure is only logged and
                    // has no effect on the UI update or on onComplete.
                    apiService.saveTranslation(message.getId(), new TranslationUpdateRequest(translatedContent, translationLanguage))
                            .enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    if (response.isSuccessful()) {
                                        Log.d(TAG, "Translation saved on server for message id=" + message.getId());
                                    } else {
                                        Log.e(TAG, "Failed to save translation on server: code=" + response.code());
                                    }
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    Log.e(TAG, "Error saving translation on server: " + t.getMessage());
                                }
                            });

                    // A final copy is needed because translatedContent is reassigned above and the
                    // lambda below must capture an effectively final value.
                    String finalTranslatedContent = translatedContent;
                    ((Activity) context).runOnUiThread(() -> {
                        // The position is looked up on the UI thread at update time. If the
                        // message has been removed from the list, it is not counted as translated,
                        // but onComplete still runs.
                        int position = messages.indexOf(message);
                        if (position != -1) {
                            // The message list view may not be available in the current layout
                            RecyclerView recyclerView = ((Activity) context).findViewById(R.id.message_list);
                            // With no list view, the message is still recorded in
                            // translatedMessages, so the batch refresh in translateNextMessage
                            // shows it later.
                            if (recyclerView == null) {
                                Log.e(TAG, "RecyclerView is null for message id=" + message.getId());
                                synchronized (translatedMessages) {
                                    translatedMessages.add(message);
                                }
                                onComplete.run();
                                return;
                            }

                            // A holder exists only for a row that is currently laid out.
                            // Off-screen messages get null here and depend on the later adapter
                            // refresh to show their translation.
                            MessageAdapter.MessageViewHolder holder = (MessageAdapter.MessageViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            if (holder != null) {
                                boolean isAudio = "audio".equalsIgnoreCase(message.getMessageType());
                                // Audio rows have no separate translation view in use: the
                                // translation replaces the transcript shown in the content view,
                                // and showOriginal is forced to false to match.
                                if (isAudio) {
                                    // For audio, show the translation in place of the transcribed text
                                    message.setShowOriginal(false);
                                    holder.setContentText(finalTranslatedContent); // Replace content with the translation
                                    holder.hideTranslatedContentTextView(); // Ensure translatedContentTextView is hidden
                                    Log.d(TAG, "Audio message id=" + message.getId() + ": set translated content to contentTextView, translatedContentTextView hidden");
                                } else {
                                    // For text/file, always store translation and update UI
                                    holder.setTranslatedContentText(finalTranslatedContent);
                                    // Show translation or original based on showOriginal flag
                                    holder.setContentText(message.isShowOriginal() ? message.getContent() : finalTranslatedContent);
                                    Log.d(TAG, "Text/file message id=" + message.getId() + ": set translated content to translatedContentTextView, showOriginal=" + message.isShowOriginal());
                                }
                                // Show viewTranslationIcon for text, and for file with non-empty content
                                holder.setTranslateIconVisibility(("text".equalsIgnoreCase(message.getMessageType()) || ("file".equalsIgnoreCase(message.getMessageType()) && message.getContent() != null && !message.getContent().isEmpty())) ? View.VISIBLE : View.GONE);
                                Log.d(TAG, "Updated translated content for message id=" + message.getId() + " at position=" + position + ", messageType=" + message.getMessageType());
                            } else {
                                Log.w(TAG, "ViewHolder not found for message id=" + message.getId() + " at position=" + position + ", recyclerView child count=" + recyclerView.getChildCount() + ", isComputingLayout=" + recyclerView.isComputingLayout());
                            }
                            // The result list is locked while adding because it is shared with
                            // other callbacks and with the batch refresh.
                            synchronized (translatedMessages) {
                                translatedMessages.add(message);
                            }
                        } else {
                            Log.w(TAG, "Message id=" + message.getId() + " not found in messages list");
                        }
                        onComplete.run();
                    });
                } else {
                    // HTTP errors are not retried; the message keeps its previous translation
                    // state and the queue moves on.
                    Log.e(TAG, "Translation failed for message id=" + message.getId() + ": code=" + response.code());
                    onComplete.run();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Translation error for message id=" + message.getId() + ": " + t.getMessage());
                onComplete.run();
            }
        });
    }

    /**
     * Removes all translations for the given messages and resets them to show the original text.
     * It drops both stored keys per message and commits once with apply. The message's
     * translationLanguage field is left as is, but the null content alone is enough for
     * translateExistingMessages to requeue the message later.
     */
    public static void clearTranslations(Context context, List<Message> messages, long chatId, List<Message> translationQueue, MessageAdapter messageAdapter) {
        translationQueue.clear();
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Message message : messages) {
            message.setTranslatedContent(null);
            message.setShowOriginal(true);
            String key = "translation_" + chatId + "_" + message.getId();
            editor.remove(key);
            editor.remove(key + "_language");
            Log.d(TAG, "Removed translation from SharedPreferences for message id=" + message.getId());
        }
        editor.apply();
        // A full refresh is used because every row may have changed.
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Filters messages for the "new only" translation mode. It compares the message timestamp with
     * the per-chat timestamp stored under "translation_enabled_timestamp_<chatId>". When that
     * stored timestamp is missing, no message counts as new, so nothing gets translated in this
     * mode.
     */
    public static boolean isMessageNew(Context context, Message message, boolean translateNewOnly, long chatId) {
        if (!translateNewOnly) {
            Log.d(TAG, "translateNewOnly is false, message id=" + message.getId() + " considered new");
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        String enabledTimestamp = prefs.getString("translation_enabled_timestamp_" + chatId, null);
        if (enabledTimestamp == null) {
            Log.w(TAG, "No translation enabled timestamp for message id=" + message.getId() + ", skipping translation");
            return false;
        }
        String messageTimestamp = message.getTimestamp();
        if (messageTimestamp == null || messageTimestamp.isEmpty()) {
            Log.w(TAG, "Message id=" + message.getId() + " has no timestamp, skipping translation");
            return false;
        }
        // Both strings must be in ISO zoned form, an offset with an optional bracketed zone id.
        // The comparison is strictly after, so a message stamped at exactly the enable time is not
        // new, and any parse error also counts as not new.
        try {
            ZonedDateTime messageTime = ZonedDateTime.parse(messageTimestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            ZonedDateTime enabledTime = ZonedDateTime.parse(enabledTimestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            boolean isNew = messageTime.isAfter(enabledTime);
            Log.d(TAG, "Message id=" + message.getId() + ", messageTime=" + messageTimestamp + ", enabledTime=" + enabledTimestamp + ", isNew=" + isNew);
            return isNew;
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Error parsing timestamps for message id=" + message.getId() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows a fixed "SC" badge in the primary color while spell check is on and hides it
     * otherwise.
     */
    public static void updateSpellCheckIndicator(Context context, TextView spellCheckIndicator, boolean isSpellCheckEnabled) {
        if (spellCheckIndicator == null) {
            Log.w(TAG, "spellCheckIndicator is null, skipping update");
            return;
        }
        if (isSpellCheckEnabled) {
            spellCheckIndicator.setText("SC");
            spellCheckIndicator.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            spellCheckIndicator.setVisibility(View.VISIBLE);
        } else {
            spellCheckIndicator.setVisibility(View.GONE);
        }
    }

    public static void updateSpellCheckIcon(Context context, TextView spellCheckIconView, boolean isSpellCheckEnabled) {
        if (spellCheckIconView == null) {
            Log.w(TAG, "spellCheckIconView is null, skipping update");
            return;
        }
        // The icon is an emoji in a TextView, so it is tinted with a span over the whole string
        // length, which covers every char of the emoji sequence.
        SpannableString spannable = new SpannableString("✍️");
        int color = ContextCompat.getColor(context, isSpellCheckEnabled ? R.color.colorPrimary : android.R.color.darker_gray);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spellCheckIconView.setText(spannable);
    }

    /**
     * Spell-checks outgoing text and always answers through callback.onResponse with a successful
     * Response, never through onFailure. The Response carries either the corrected text or, on any
     * error, the original text, so the message can always be sent.
     */
    public static void spellCheckMessage(Context context, String content, ApiService apiService, Callback<String> callback) {
        if (content == null || content.trim().isEmpty()) {
            // Blank or null input returns at once on the caller's thread, with a null Call and the
            // input unchanged, so callbacks must not use the call argument.
            callback.onResponse(null, Response.success(content));
            return;
        }

        MessageRequest request = new MessageRequest(content, "en"); // Spell-check is requested in English
        Call<String> call = apiService.spellCheckMessage(request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String correctedContent = response.body();
                    // Strips one pair of JSON quotes, in the same way as the translation response.
                    if (correctedContent.startsWith("\"") && correctedContent.endsWith("\"")) {
                        correctedContent = correctedContent.substring(1, correctedContent.length() - 1);
                    }
                    Log.d(TAG, "Spell checked content: " + correctedContent);
                    callback.onResponse(call, Response.success(correctedContent));
                } else {
                    Log.e(TAG, "Spell check failed: code=" + response.code());
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to spell check message. Sending original text.", Toast.LENGTH_SHORT).show());
                    callback.onResponse(call, Response.success(content)); // Fallback to original content
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Spell check error: " + t.getMessage());
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to spell check message. Sending original text.", Toast.LENGTH_SHORT).show());
                callback.onResponse(call, Response.success(content)); // Fallback to original content
            }
        });
    }

    /**
     * Only toggles visibility; unlike the spell-check badge, the indicator's text is not set here.
     */
    public static void updateTranscriptionIndicator(Context context, TextView transcriptionIndicator, boolean isTranscriptionEnabled) {
        if (transcriptionIndicator == null) {
            Log.w(TAG, "transcriptionIndicator is null, skipping update");
            return;
        }
        transcriptionIndicator.setVisibility(isTranscriptionEnabled ? View.VISIBLE : View.GONE);
        Log.d(TAG, "Transcription indicator updated: visibility=" + (isTranscriptionEnabled ? "VISIBLE" : "GONE"));
    }

    /**
     * The tint is the accent color when enabled and grey when disabled; the drawable is set again
     * on every call.
     */
    public static void updateTranscriptionIcon(Context context, ImageView transcriptionIconView, boolean isTranscriptionEnabled) {
        if (transcriptionIconView == null) {
            Log.w(TAG, "transcriptionIconView is null, skipping update");
            return;
        }
        transcriptionIconView.setImageResource(R.drawable.ic_transcription);
        transcriptionIconView.setColorFilter(ContextCompat.getColor(context, isTranscriptionEnabled ? R.color.tts_accent : R.color.grey_500));
        Log.d(TAG, "Transcription icon updated: enabled=" + isTranscriptionEnabled);
    }

    /**
     * Drops stored transcriptions for audio messages only, matching the type string "audio"
     * exactly, while the other helpers ignore case. Translations derived from those transcriptions
     * are left in place.
     */
    public static void clearTranscriptions(Context context, List<Message> messages, long chatId, MessageAdapter messageAdapter) {
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Message message : messages) {
            if ("audio".equals(message.getMessageType())) {
                message.setTranscribedContent(null);
                editor.remove("transcription_" + chatId + "_" + message.getId());
                Log.d(TAG, "Cleared transcription for message id=" + message.getId());
            }
        }
        editor.apply();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Queues audio messages that have no transcription yet and starts the first step. It does
     * nothing in SELECTIVELY mode or when transcription is off, and unlike translation it does not
     * clear anything when disabled. NEW_ONLY mode needs the stored
     * "transcription_enabled_timestamp_<chatId>"; any other mode queues all untranscribed audio.
     */
    public static void transcribeExistingMessages(Context context, List<Message> messages, boolean isTranscriptionEnabled, TranscriptionSettingsFragment.TranscriptionMode transcriptionMode, long chatId, List<Message> transcriptionQueue, MessageAdapter messageAdapter, Runnable transcribeNextMessage) {
        if (!isTranscriptionEnabled || transcriptionMode == TranscriptionSettingsFragment.TranscriptionMode.SELECTIVELY) {
            Log.d(TAG, "Transcription disabled or in SELECTIVE mode, skipping transcription");
            return;
        }
        transcriptionQueue.clear();
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        for (Message message : messages) {
            if ("audio".equals(message.getMessageType()) && message.getTranscribedContent() == null) {
                boolean isNewOnly = transcriptionMode == TranscriptionSettingsFragment.TranscriptionMode.NEW_ONLY;
                if (isNewOnly) {
                    String transcriptionTimestamp = prefs.getString("transcription_enabled_timestamp_" + chatId, null);
                    // A missing enable timestamp skips the message, so NEW_ONLY transcribes
                    // nothing until that timestamp has been stored.
                    if (transcriptionTimestamp == null || !isMessageNewerThanTimestamp(message, transcriptionTimestamp)) {
                        continue;
                    }
                }
                transcriptionQueue.add(message);
                Log.d(TAG, "Added message id=" + message.getId() + " to transcription queue (" + (isNewOnly ? "NEW_ONLY" : "ALL") + ")");
            }
        }
        Log.d(TAG, "Transcription queue size: " + transcriptionQueue.size());
        if (!transcriptionQueue.isEmpty()) {
            transcribeNextMessage.run();
        }
    }

    /**
     * Uses the same strict after comparison as isMessageNew. An empty message timestamp is not
     * rejected up front; it fails to parse and returns false.
     */
    public static boolean isMessageNewerThanTimestamp(Message message, String timestamp) {
        if (timestamp == null || message.getTimestamp() == null) {
            Log.w(TAG, "Timestamp is null for message id=" + message.getId() + " or transcription enabled timestamp is null");
            return false;
        }
        try {
            ZonedDateTime messageTime = ZonedDateTime.parse(message.getTimestamp(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
            ZonedDateTime enableTime = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            boolean isNewer = messageTime.isAfter(enableTime);
            Log.d(TAG, "Message id=" + message.getId() + " isNewer=" + isNewer);
            return isNewer;
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Error parsing timestamp for message id=" + message.getId() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * One step of the transcription queue. The four branches cover: start the next item, the queue
     * is done, an item is still in flight, or no transcribe Runnable was supplied. Unlike the
     * translation step, nothing is pushed to the adapter when the queue empties, because each
     * message refreshes its own row.
     */
    public static void transcribeNextMessage(List<Message> transcriptionQueue, boolean isTranscribing, Runnable transcribeMessage, MessageAdapter messageAdapter) {
        Log.d(TAG, "transcribeNextMessage called, queue size=" + transcriptionQueue.size() + ", isTranscribing=" + isTranscribing);
        if (!transcriptionQueue.isEmpty() && !isTranscribing && transcribeMessage != null) {
            transcribeMessage.run();
        } else if (transcriptionQueue.isEmpty()) {
            Log.d(TAG, "Transcription queue is empty, no further transcriptions needed");
        } else if (isTranscribing) {
            Log.d(TAG, "Transcription in progress, waiting for completion");
        } else {
            Log.w(TAG, "transcribeMessage is null, skipping transcription");
        }
    }

    /**
     * Transcribes one audio message by sending its fileUrl together with the message id. On
     * success it stores the transcript, refreshes that row and may chain a translation. Every
     * outcome ends with onComplete, and a missing fileUrl finishes at once with a Toast.
     */
    public static void transcribeMessage(final Context context, final Message message, final long chatId, final MessageAdapter messageAdapter, final List<Message> messages, final ApiService apiService, final Runnable onComplete) {
        if (message.getFileUrl() == null || message.getFileUrl().isEmpty()) {
            Log.e(TAG, "No fileUrl for message id=" + message.getId() + ", fileUrl=" + message.getFileUrl());
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "No audio file available for transcription", Toast.LENGTH_SHORT).show());
            onComplete.run();
            return;
        }

        Map<String, String> request = new HashMap<>();
        request.put("fileUrl", message.getFileUrl());
        Log.d(TAG, "Sending transcription request for message id=" + message.getId() + ", fileUrl=" + message.getFileUrl() + ", delivered=" + message.isDelivered() + ", read=" + message.isRead());
        apiService.transcribeAudio(message.getId(), request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d(TAG, "Transcription response for message id=" + message.getId() + ": code=" + response.code() + ", body=" + response.body());
                if (response.isSuccessful() && response.body() != null) {
                    String transcribedContent = response.body();
                    if (!transcribedContent.isEmpty()) {
                        // The delivered and read flags are read before the transcript is set and
                        // written back after it, so they end up as they were before the
                        // transcription was stored.
                        boolean wasDelivered = message.isDelivered(); // Preserve deliveredstatus
                        boolean wasRead = message.isRead();
                        message.setTranscribedContent(transcribedContent);
                        message.setDelivered(wasDelivered); // Keep deliveredstatus
                        message.setRead(wasRead);

                        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("transcription_" + chatId + "_" + message.getId(), transcribedContent);
                        // The delivered flag is also saved under "delivered_<chatId>_<messageId>"
                        // next to the transcript.
                        editor.putBoolean("delivered_" + chatId + "_" + message.getId(), wasDelivered); // Preserve deliveredstatus
                        editor.apply();
                        Log.d(TAG, "Transcription saved for message id=" + message.getId() + ": " + transcribedContent + ", delivered=" + message.isDelivered() + ", read=" + message.isRead());

                        // Notify adapter only for this message
                        int index = messages.indexOf(message);
                        // indexOf finds this same object, so set stores it back at its own index;
                        // only that one row is then notified, on the UI thread.
                        if (index != -1) {
                            messages.set(index, message); // Update the list
                            ((Activity) context).runOnUiThread(() -> {
                                messageAdapter.notifyItemChanged(index); // Update only this item
                                Log.d(TAG, "Notified adapter for message id=" + message.getId());
                            });
                        }

                        // Initiate translation if enabled
                        SharedPreferences prefs2 = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
                        boolean isTranslationEnabled = prefs2.getBoolean("translation_enabled_" + chatId, false);
                        String translationModeStr = prefs2.getString("translation_mode_" + chatId, "ALL");
                        String translationLanguage = prefs2.getString("translation_language_" + chatId, "auto");
                        TranslationSettingsFragment.TranslationMode translationMode;
                        try {
                            translationMode = TranslationSettingsFragment.TranslationMode.valueOf(translationModeStr);
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "Invalid translation mode for message id=" + message.getId() + ": " + translationModeStr + ", defaulting to ALL");
                            translationMode = TranslationSettingsFragment.TranslationMode.ALL;
                        }

                        if (isTranslationEnabled && translationMode != TranslationSettingsFragment.TranslationMode.SELECTIVELY) {
                            Log.d(TAG, "Initiating translation for transcribed message id=" + message.getId() + ", language=" + translationLanguage);
                            // This translation runs outside the translation queue. It gets a
                            // throwaway result list and a completion that only logs, so it never
                            // triggers the batch adapter refresh and shows up only through the
                            // visible-row update inside translateMessage.
                            PrivateChatTranslationAndSpellCheckHelper.translateMessage(context, message, translationLanguage, chatId, messageAdapter, messages, new ArrayList<>(), () -> {
                                Log.d(TAG, "Translation completed for transcribed message id=" + message.getId());
                            });
                        }
                    } else {
                        Log.w(TAG, "Empty transcription received for message id=" + message.getId());
                        ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Transcription is empty", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    Log.e(TAG, "Failed to transcribe message id=" + message.getId() + ": code=" + response.code() + ", message=" + response.message());
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to transcribe audio: " + response.message(), Toast.LENGTH_SHORT).show());
                }
                // onComplete runs as soon as the transcription response is handled, without
                // waiting for the chained translation, which finishes later on its own.
                onComplete.run();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Error transcribing message id=" + message.getId() + ": " + t.getMessage());
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Error transcribing audio: " + t.getMessage(), Toast.LENGTH_SHORT).show());
                onComplete.run();
            }
        });
    }

}
