/*
 * Static helpers for a group chat screen that translate messages, spell-check outgoing text,
 * transcribe audio messages and refresh the small views that show whether each feature is on.
 * Translation and transcription use a queue and an in-flight flag that the caller owns and passes
 * in. The "existing messages" methods fill the queue and then run a caller-supplied runnable. The
 * "next message" gates start the per-message work only when the queue is non-empty and nothing is
 * running, and none of these methods removes queue entries. The per-message methods call the
 * remote API asynchronously and run their continuation on every outcome, so one bad message does
 * not stall the chain. Results are cached in the "chat_prefs" SharedPreferences under keys built
 * from chat id and message id, and the clearing methods remove those same keys.
 */
package com.example.unlimitedpossibilities12.messenger.translate_and_spell_check;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.MessageRequest;
import com.example.unlimitedpossibilities12.api.TranslationUpdateRequest;
import com.example.unlimitedpossibilities12.messenger.GroupChatsActivity;
import com.example.unlimitedpossibilities12.messenger.GroupMessageAdapter;
import com.example.unlimitedpossibilities12.messenger.TranscriptionSettingsFragment;
import com.example.unlimitedpossibilities12.messenger.TranslationSettingsFragment;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no instance state; the only field is the log tag, so every method depends only on its
 * arguments, the shared preferences file and the API client.
 */
public class GroupChatTranslationAndSpellCheckHelper {
    private static final String TAG = "GroupChatTranslation";
    /**
     * Shows a short uppercase language label when translation is on, and only hides the view when
     * it is off, leaving its old text in place. translationLanguage must be non-null when enabled,
     * because equals is called on it.
     */
    public static void updateTranslationIndicator(Context context, TextView translationIndicator, boolean isTranslationEnabled, String translationLanguage) {
        if (translationIndicator == null) {
            Log.w(TAG, "translationIndicator is null, skipping update");
            return;
        }
        if (isTranslationEnabled) {
            String languageCode;
            if (translationLanguage.equals("auto")) {
                languageCode = "AUTO";
            } else {
                // Keeps only the first two characters, so "es-ES" becomes "ES", "pt" stays "PT",
                // and a one-letter code such as "e" is uppercased whole to "E".
                languageCode = translationLanguage.length() >= 2 ? translationLanguage.substring(0, 2).toUpperCase() : translationLanguage.toUpperCase();
            }
            translationIndicator.setText(languageCode);
            translationIndicator.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            translationIndicator.setVisibility(View.VISIBLE);
        } else {
            translationIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Always resets the drawable to the globe icon, so the icon is correct even if the view was
     * showing something else, and tints it primary when enabled or gray when disabled.
     */
    public static void updateTranslationIcon(Context context, ImageView translationIconView, boolean isTranslationEnabled) {
        if (translationIconView == null) {
            Log.w(TAG, "translationIconView is null, skipping update");
            return;
        }
        translationIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_globe));
        translationIconView.setColorFilter(ContextCompat.getColor(context, isTranslationEnabled ? R.color.colorPrimary : android.R.color.darker_gray));
    }

    /**
     * Requires context to be a GroupChatsActivity because of the cast below. When translation is
     * off or the mode is SELECTIVELY it returns before touching the queue and never runs
     * translateNextMessage.
     */
    public static void translateExistingMessages(Context context, List<Message> messages, boolean isTranslationEnabled, String translationLanguage, long chatId, List<Message> translationQueue, GroupMessageAdapter messageAdapter, Runnable translateNextMessage) {
        if (!isTranslationEnabled) {
            Log.d(TAG, "Translation disabled, skipping translation");
            return;
        }
        TranslationSettingsFragment.TranslationMode translationMode = ((GroupChatsActivity) context).getTranslationMode();
        if (translationMode == TranslationSettingsFragment.TranslationMode.SELECTIVELY) {
            Log.d(TAG, "Translation mode is SELECTIVELY, skipping existing messages translation");
            return;
        }
        // The queue is rebuilt from scratch on every call, so entries left from an earlier pass
        // are dropped rather than duplicated.
        translationQueue.clear();
        Log.d(TAG, "Cleared translation queue");
        for (Message message : messages) {
            // Text messages always qualify, even with empty content, because translateMessage
            // checks emptiness later. File messages need non-empty content, and audio messages
            // need a non-empty transcription.
            boolean isTranslatable = "text".equalsIgnoreCase(message.getMessageType()) ||
                    ("file".equalsIgnoreCase(message.getMessageType()) && message.getContent() != null && !message.getContent().isEmpty()) ||
                    ("audio".equalsIgnoreCase(message.getMessageType()) && message.getTranscribedContent() != null && !message.getTranscribedContent().isEmpty());

            if (!isTranslatable) {
                Log.d(TAG, "Skipping non-translatable message id=" + message.getId() + " (type=" + message.getMessageType() + ")");
                continue;
            }
            // In ALL mode this is always true. Otherwise the message must be strictly newer than
            // the stored time at which translation was enabled for this chat.
            if (!isMessageNew(context, message, chatId)) {
                Log.d(TAG, "Skipping message id=" + message.getId() + " (not new)");
                continue;
            }
            // A message already translated into the current language is skipped, but one
            // translated into a different language is queued again and overwritten.
            if (message.getTranslatedContent() != null && translationLanguage.equals(message.getTranslationLanguage())) {
                Log.d(TAG, "Skipping message id=" + message.getId() + " (already translated to " + message.getTranslationLanguage() + ")");
                continue;
            }
            // Copies the transcript into content on the shared message object, so the queued audio
            // message carries its text the same way a text message does.
            if ("audio".equalsIgnoreCase(message.getMessageType())) {
                message.setContent(message.getTranscribedContent());
            }
            translationQueue.add(message);
            Log.d(TAG, "Added message id=" + message.getId() + " to translation queue");
        }
        Log.d(TAG, "Translation queue size: " + translationQueue.size());
        // Runs even when nothing was queued; the gate in translateNextMessage then does nothing
        // for an empty queue.
        translateNextMessage.run();
    }

    /**
     * isTranslating is a value the caller reads at call time; this method neither sets it nor
     * removes the queue head, so both remain the caller's job.
     */
    public static void translateNextMessage(List<Message> translationQueue, boolean isTranslating, Runnable translateMessage) {
        if (translationQueue.isEmpty() || isTranslating) {
            return;
        }
        translateMessage.run();
    }

    /**
     * Resets every message in the list to its original text and deletes both cached keys per
     * message. A request already in flight is not cancelled, and its callback still stores its
     * result afterwards.
     */
    public static void clearTranslations(Context context, List<Message> messages, long chatId, List<Message> translationQueue, GroupMessageAdapter messageAdapter) {
        translationQueue.clear();
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Message message : messages) {
            message.setTranslatedContent(null);
            message.setShowOriginal(true);
            // For chat 7 and message 42 the keys are "translation_7_42" and
            // "translation_7_42_language", the same pair translateMessage writes.
            String key = "translation_" + chatId + "_" + message.getId();
            editor.remove(key);
            editor.remove(key + "_language");
            Log.d(TAG, "Removed translation from SharedPreferences for message id=" + message.getId());
        }
        // Queued removals are written in one asynchronous apply after the loop instead of once per
        // message.
        editor.apply();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Picks the source text by type: the transcript for audio, content for everything else.
     * Missing or blank text shows a toast and runs translateNextMessage immediately, so the chain
     * moves on without a network call.
     */
    public static void translateMessage(Context context, Message message, String translationLanguage, long chatId, GroupMessageAdapter messageAdapter, Runnable translateNextMessage) {
        ApiService apiService = ApiClient.getApiService();
        String textToTranslate;
        if ("audio".equalsIgnoreCase(message.getMessageType())) {
            textToTranslate = message.getTranscribedContent();
            if (textToTranslate == null || textToTranslate.trim().isEmpty()) {
                Log.e(TAG, "No transcribed content available for translation for message id=" + message.getId());
                Toast.makeText(context, "No transcribed content available for translation", Toast.LENGTH_SHORT).show();
                translateNextMessage.run();
                return;
            }
            // Mirrors the transcript into content so the adapter can show the original text of an
            // audio message alongside its translation.
            message.setContent(textToTranslate);
        } else {
            textToTranslate = message.getContent();
            if (textToTranslate == null || textToTranslate.trim().isEmpty()) {
                Log.e(TAG, "No content available for translation for message id=" + message.getId());
                Toast.makeText(context, "No content available for translation", Toast.LENGTH_SHORT).show();
                translateNextMessage.run();
                return;
            }
        }
        Log.d(TAG, "Translating message id=" + message.getId() + " to language=" + translationLanguage + ", text=" + textToTranslate);
        // The target language is sent exactly as given, so "auto" reaches the server unchanged.
        Call<String> call = apiService.translateMessage(new MessageRequest(textToTranslate, translationLanguage));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String translatedContent = response.body();
                    Log.d(TAG, "Translated content: " + translatedContent);
                    // Strips one pair of surrounding double quotes that the body may carry as a
                    // JSON string literal: a body of "Hola" in quotes becomes Hola, while text
                    // without both quotes is kept as is.
                    if (translatedContent.startsWith("\"") && translatedContent.endsWith("\"")) {
                        translatedContent = translatedContent.substring(1, translatedContent.length() - 1);
                    }
                    Log.d(TAG, "Parsed translated content: " + translatedContent);
                    message.setTranslatedContent(translatedContent);
                    message.setTranslationLanguage(translationLanguage);
                    // Text messages keep showing the original with the translation available. File
                    // and audio messages switch to showing the translation.
                    message.setShowOriginal("text".equalsIgnoreCase(message.getMessageType()));
                    // The translation is cached locally before the server save is attempted, so
                    // the local copy does not depend on that save succeeding.
                    SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    String key = "translation_" + chatId + "_" + message.getId();
                    editor.putString(key, translatedContent);
                    editor.putString(key + "_language", translationLanguage);
                    editor.apply();
                    Log.d(TAG, "Saved translation locally for message id=" + message.getId() + ", showOriginal=" + message.isShowOriginal());
                    // The server save is fire-and-forget. Its outcome is only logged, nothing is
                    // retried, and it does not hold up the next message.
                    apiService.saveTranslation(message.getId(), new TranslationUpdateRequest(translatedContent, translationLanguage)).enqueue(new Callback<Void>() {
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
                    ((Activity) context).runOnUiThread(() -> {
                        messageAdapter.notifyDataSetChanged();
                        Log.d(TAG, "UI updated for message id=" + message.getId() + ", showOriginal=" + message.isShowOriginal());
                        translateNextMessage.run();
                    });
                } else {
                    // Unsuccessful responses and network errors below still run
                    // translateNextMessage, leaving this message untranslated but letting the
                    // queue continue.
                    Log.e(TAG, "Translation failed for message id=" + message.getId() + ": code=" + response.code());
                    translateNextMessage.run();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Translation error for message id=" + message.getId() + ": " + t.getMessage());
                translateNextMessage.run();
            }
        });
    }

    /**
     * Decides whether an existing message falls under NEW_ONLY-style translation. Any missing
     * value or unparsable timestamp makes the answer false, so such messages are never
     * auto-translated outside ALL mode.
     */
    public static boolean isMessageNew(Context context, Message message, long chatId) {
        TranslationSettingsFragment.TranslationMode translationMode = ((GroupChatsActivity) context).getTranslationMode();
        if (translationMode == TranslationSettingsFragment.TranslationMode.ALL) {
            Log.d(TAG, "Translation mode is ALL, message id=" + message.getId() + " considered new");
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        // The enabled time is stored per chat under "translation_enabled_timestamp_" plus the chat
        // id. Without it, no message counts as new.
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
        try {
            // Both strings must be ISO zoned date-times with an offset or zone, such as one ending
            // in Z or +01:00. A bare local date-time throws and falls into the catch.
            ZonedDateTime messageTime = ZonedDateTime.parse(messageTimestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            ZonedDateTime enabledTime = ZonedDateTime.parse(enabledTimestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            // The two times are compared as instants, and the comparison is strict: a message one
            // second after the enabled time is new, one at the same instant is not.
            boolean isNew = messageTime.isAfter(enabledTime);
            Log.d(TAG, "Message id=" + message.getId() + ", messageTime=" + messageTimestamp + ", enabledTime=" + enabledTimestamp + ", isNew=" + isNew);
            return isNew;
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Error parsing timestamps for message id=" + message.getId() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses a fixed "SC" label in the primary color. When disabled the view is only hidden.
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

    /**
     * The icon is a text glyph rather than a drawable, so it is tinted with a foreground span. The
     * span runs from 0 to the string length so it covers both characters, including the variation
     * selector.
     */
    public static void updateSpellCheckIcon(Context context, TextView spellCheckIconView, boolean isSpellCheckEnabled) {
        if (spellCheckIconView == null) {
            Log.w(TAG, "spellCheckIconView is null, skipping update");
            return;
        }
        SpannableString spannable = new SpannableString("✍\uFE0F");
        int color = ContextCompat.getColor(context, isSpellCheckEnabled ? R.color.colorPrimary : android.R.color.darker_gray);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spellCheckIconView.setText(spannable);
    }

    /**
     * Always reports back through callback.onResponse and never through onFailure. On any failure
     * the original content is passed back so the caller can send the text unchanged. Null or blank
     * input is answered synchronously with a null Call, which the callback must accept.
     */
    public static void spellCheckMessage(Context context, String content, ApiService apiService, Callback<String> callback) {
        if (content == null || content.trim().isEmpty()) {
            callback.onResponse(null, Response.success(content));
            return;
        }
        // The request language is fixed to "en", whatever language the chat uses.
        MessageRequest request = new MessageRequest(content, "en");
        Call<String> call = apiService.spellCheckMessage(request);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String correctedContent = response.body();
                    // Uses the same quote stripping as translation: a body wrapped in one pair of
                    // double quotes loses just those two characters.
                    if (correctedContent.startsWith("\"") && correctedContent.endsWith("\"")) {
                        correctedContent = correctedContent.substring(1, correctedContent.length() - 1);
                    }
                    Log.d(TAG, "Spell checked content: " + correctedContent);
                    callback.onResponse(call, Response.success(correctedContent));
                } else {
                    Log.e(TAG, "Spell check failed: code=" + response.code());
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to spell check message. Sending original text.", Toast.LENGTH_SHORT).show());
                    callback.onResponse(call, Response.success(content));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Spell check error: " + t.getMessage());
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Failed to spell check message. Sending original text.", Toast.LENGTH_SHORT).show());
                callback.onResponse(call, Response.success(content));
            }
        });
    }

    /**
     * Clears in-memory and cached transcriptions for messages whose type is exactly "audio". It
     * leaves the "delivered_" keys that transcribeMessage also writes, so delivery state survives.
     */
    public static void clearTranscriptions(Context context, List<Message> messages, long chatId, GroupMessageAdapter messageAdapter) {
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
     * Unlike translateExistingMessages, this appends to the queue without clearing it first. It
     * considers only audio messages whose transcription is null, so an empty-string transcription
     * counts as done.
     */
    public static void transcribeExistingMessages(Context context, List<Message> messages, boolean isTranscriptionEnabled, TranscriptionSettingsFragment.TranscriptionMode transcriptionMode, long chatId, List<Message> transcriptionQueue, Runnable transcribeNextMessage) {
        if (!isTranscriptionEnabled || transcriptionMode == TranscriptionSettingsFragment.TranscriptionMode.SELECTIVELY) {
            // A disabled feature or SELECTIVELY mode returns before running transcribeNextMessage.
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
        for (Message message : messages) {
            if ("audio".equals(message.getMessageType()) && message.getTranscribedContent() == null) {
                if (transcriptionMode == TranscriptionSettingsFragment.TranscriptionMode.NEW_ONLY) {
                    // In NEW_ONLY mode a chat with no stored enable time queues nothing, because
                    // the null check fails for every message.
                    String transcriptionTimestamp = prefs.getString("transcription_enabled_timestamp_" + chatId, null);
                    if (transcriptionTimestamp != null && isMessageNewerThanTimestamp(message, transcriptionTimestamp)) {
                        transcriptionQueue.add(message);
                        Log.d(TAG, "Added message id=" + message.getId() + " to transcription queue (NEW_ONLY)");
                    }
                } else {
                    transcriptionQueue.add(message);
                    Log.d(TAG, "Added message id=" + message.getId() + " to transcription queue (ALL)");
                }
            }
        }
        // Runs even when nothing was added; the gate in transcribeNextMessage decides whether work
        // starts.
        transcribeNextMessage.run();
    }

    /**
     * Sends the audio file URL for transcription, stores the result, then optionally translates
     * it. onComplete runs exactly once on every path, including a missing URL, an empty or failed
     * response and a network error, so the caller's queue can advance.
     */
    public static void transcribeMessage(Context context, Message message, long chatId, ApiService apiService, GroupMessageAdapter messageAdapter, boolean isTranslationEnabled, String translationLanguage, TranscriptionSettingsFragment.TranscriptionMode transcriptionMode, Runnable onComplete) {
        if (message.getFileUrl() == null || message.getFileUrl().isEmpty()) {
            Log.e(TAG, "No fileUrl for message id=" + message.getId() + ", fileUrl=" + message.getFileUrl());
            Toast.makeText(context, "No audio file available for transcription", Toast.LENGTH_SHORT).show();
            onComplete.run();
            return;
        }
        // The request body is a one-entry map whose "fileUrl" key holds the message's file URL;
        // the message id goes separately as the path argument.
        Map<String, String> request = new HashMap<>();
        request.put("fileUrl", message.getFileUrl());
        Log.d(TAG, "Sending transcription request for message id=" + message.getId() + ", fileUrl=" + message.getFileUrl());
        apiService.transcribeAudio(message.getId(), request).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d(TAG, "Transcription response for message id=" + message.getId() + ": code=" + response.code() + ", body=" + response.body());
                if (response.isSuccessful() && response.body() != null) {
                    String transcribedContent = response.body();
                    // An empty transcription is treated as a failure: nothing is stored and the
                    // message stays untranscribed.
                    if (!transcribedContent.isEmpty()) {
                        // Delivery and read flags are captured before the transcription is set and
                        // written back afterwards, so the message keeps them across the update.
                        // The delivered flag is also cached under "delivered_" plus chat and
                        // message id.
                        boolean wasDelivered = message.isDelivered();
                        boolean wasRead = message.isRead();
                        message.setTranscribedContent(transcribedContent);
                        message.setDelivered(wasDelivered);
                        message.setRead(wasRead);
                        SharedPreferences prefs = context.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("transcription_" + chatId + "_" + message.getId(), transcribedContent);
                        editor.putBoolean("delivered_" + chatId + "_" + message.getId(), wasDelivered);
                        editor.apply();
                        Log.d(TAG, "Transcription saved for message id=" + message.getId() + ": " + transcribedContent);
                        if (isTranslationEnabled) {
                            // translateMessage copies the transcript into content and runs this
                            // continuation after success or failure alike. The message therefore
                            // ends with showOriginal false even if no translation arrived.
                            translateMessage(context, message, translationLanguage, chatId, messageAdapter, () -> {
                                Log.d(TAG, "Translation completed for transcribed message id=" + message.getId());
                                message.setShowOriginal(false);
                                messageAdapter.notifyDataSetChanged();
                                onComplete.run();
                            });
                        } else {
                            // With translation off, the transcript is shown as the original text.
                            message.setShowOriginal(true);
                            messageAdapter.notifyDataSetChanged();
                            onComplete.run();
                        }
                    } else {
                        Log.w(TAG, "Empty transcription received for message id=" + message.getId());
                        Toast.makeText(context, "Transcription is empty", Toast.LENGTH_SHORT).show();
                        onComplete.run();
                    }
                } else {
                    Log.e(TAG, "Failed to transcribe message id=" + message.getId() + ": code=" + response.code());
                    Toast.makeText(context, "Failed to transcribe audio", Toast.LENGTH_SHORT).show();
                    onComplete.run();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "Error transcribing message id=" + message.getId() + ": " + t.getMessage());
                Toast.makeText(context, "Error transcribing audio: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                onComplete.run();
            }
        });
    }

    /**
     * Starts the next transcription only when the queue has entries, nothing is running and a
     * runnable was supplied. Otherwise it logs which condition blocked it.
     */
    public static void transcribeNextMessage(List<Message> transcriptionQueue, boolean isTranscribing, Runnable transcribeMessage) {
        Log.d(TAG, "transcribeNextMessage called, queue size=" + transcriptionQueue.size() + ", isTranscribing=" + isTranscribing);
        if (!transcriptionQueue.isEmpty() && !isTranscribing && transcribeMessage != null) {
            transcribeMessage.run();
        } else {
            Log.w(TAG, "Skipping transcribeNextMessage: queueEmpty=" + transcriptionQueue.isEmpty() +
                    ", isTranscribing=" + isTranscribing + ", transcribeMessage=" + (transcribeMessage == null ? "null" : "not null"));
        }
    }

    /**
     * Performs the same strict instant comparison as isMessageNew, but with no mode check and no
     * preferences lookup. A null value returns false, and an empty or malformed timestamp throws
     * inside the try and also returns false.
     */
    public static boolean isMessageNewerThanTimestamp(Message message, String timestamp) {
        if (timestamp == null || message.getTimestamp() == null) return false;
        try {
            ZonedDateTime messageTime = ZonedDateTime.parse(message.getTimestamp(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
            ZonedDateTime enableTime = ZonedDateTime.parse(timestamp, DateTimeFormatter.ISO_ZONED_DATE_TIME);
            return messageTime.isAfter(enableTime);
        } catch (DateTimeParseException e) {
            Log.e(TAG, "Error parsing timestamp for message id=" + message.getId() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Only toggles visibility; the indicator's text is left as the layout defines it.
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
     * Resets the drawable each time and tints it with the accent color when enabled or a gray
     * shade when disabled. These colors differ from the ones used for the translation icon.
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
}
