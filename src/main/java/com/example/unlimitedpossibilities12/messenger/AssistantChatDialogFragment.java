/*
 * A bottom-anchored dialog with two modes that share one layout: a text chat that posts each
 * prompt to a fixed HTTP endpoint, and a voice translator that records the microphone, uploads the
 * clip and shows the recognized and translated text. The options menu switches modes by swapping
 * which containers are visible, and the mode flag decides the menu title and which action it runs.
 * Network work leaves the main thread: the chat uses a plain worker thread with a hop back through
 * runOnUiThread, and the translator and speech calls use Retrofit's enqueue. Speech results come
 * back as base64 audio that playBase64Audio decodes to a cache file and plays through one shared
 * MediaPlayer.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.messenger.language.Language;
import com.example.unlimitedpossibilities12.messenger.language.LanguageAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The view fields are filled once in onViewCreated, and every later method reads them without null
 * checks, so none of them may be called before that point.
 */
public class AssistantChatDialogFragment extends DialogFragment {

    private LinearLayout messagesContainer;
    private LinearLayout translatorContainer;
    private LinearLayout rootLayout;
    private LinearLayout inputContainer;
    private EditText inputEditText;
    private Button sendButton;
    private Button expandButton;
    private ImageButton btnMoreOptions;
    private ScrollView chatContainer;
    private ObjectAnimator dot1Anim, dot2Anim, dot3Anim;
    /**
     * Tracks the last state that toggleFullScreen applied. It starts false while onStart sets a
     * wrap-content height, so the first press of the expand button goes to full screen.
     */
    private boolean isFullScreen = false;

    /**
     * Decides both the options menu title and whether choosing that menu item enters or leaves
     * translator mode.
     */
    private boolean isTranslatorMode = false;
    private ImageButton btnRecord;
    private TextView tvOriginalText, tvTranslatedText, tvRecordingTimer;
    private CardView btnRecordContainer;
    private Spinner languageSpinner;
    private LanguageAdapter languageAdapter;
    /**
     * Null means no indicator is shown. showTypingIndicator and hideTypingIndicator use this as a
     * guard, so at most one indicator sits in the message list.
     */
    private View typingIndicator = null;
    /**
     * The language code from the spinner. It is sent as a parameter of the voice upload and as the
     * language for speaking the translated text. It falls back to "auto" when nothing is selected.
     */
    private String selectedLanguageCode = "auto";
    private MediaRecorder mediaRecorder;
    /**
     * The most recent recording target in the cache directory. It is replaced by each
     * startRecording and checked for size in stopRecordingAndSend.
     */
    private File audioFile;
    /**
     * Set only after MediaRecorder.start succeeds, so toggleRecording never tries to stop a
     * recorder that failed to prepare.
     */
    private boolean isRecording = false;
    /**
     * Holds at most one player. playBase64Audio releases any earlier one before it creates a new
     * one, and the completion and error listeners null it out after they release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so the recording timer's runnable runs on the UI thread and can
     * write to tvRecordingTimer directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    /**
     * The count of whole seconds the timer has ticked since the last startRecording. It only
     * drives the mm:ss label.
     */
    private int recordingSeconds = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because DialogFragment adds the returned view to the dialog
        // itself.
        View view = inflater.inflate(R.layout.dialog_assistant_chat, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.assistant_root_layout);
        messagesContainer = view.findViewById(R.id.assistant_messages);
        inputEditText = view.findViewById(R.id.assistant_input);
        sendButton = view.findViewById(R.id.assistant_send);
        expandButton = view.findViewById(R.id.assistant_expand);
        btnMoreOptions = view.findViewById(R.id.btn_more_options);
        chatContainer = view.findViewById(R.id.chat_container);
        translatorContainer = view.findViewById(R.id.translator_container);
        inputContainer      = view.findViewById(R.id.input_container);
        languageSpinner = view.findViewById(R.id.language_spinner);
        btnRecord = view.findViewById(R.id.btn_record);
        tvOriginalText = view.findViewById(R.id.tv_original_text);
        tvTranslatedText = view.findViewById(R.id.tv_translated_text);
        tvRecordingTimer = view.findViewById(R.id.tv_recording_timer);
        // The overflow button opens a menu that is built fresh on every click, so its title always
        // matches the current mode.
        btnMoreOptions.setOnClickListener(v -> showOptionsMenu());
        ImageButton btnPlayOriginal = view.findViewById(R.id.btn_play_original);
        ImageButton btnPlayTranslated = view.findViewById(R.id.btn_play_translated);
        btnRecordContainer = view.findViewById(R.id.record_button_container);
        // This touch listener only gives press feedback: it shrinks the button to 88% on press and
        // restores it on release or cancel.
        btnRecord.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.88f).scaleY(0.88f).setDuration(80).start();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
            // Returning false leaves the event unconsumed, so the click listener that translator
            // mode attaches still receives the tap.
            return false;
        });
        // The spinner is set up here, while the translator container is still hidden, so a
        // language can already be chosen when translator mode opens.
        setupLanguageSpinner();

        // Приветственное сообщение
        addMessage("Hi! I'm your smart assistant.\nAsk anything ⚡", false);

        // Send flow: show the user's bubble, clear the input, show the typing dots, run sendToGPT
        // on a new thread, then return to the UI thread to swap the dots for the reply.
        sendButton.setOnClickListener(v -> {
            String text = inputEditText.getText().toString().trim();
            // Input that is blank after trimming does nothing, so no empty bubble and no request
            // is produced.
            if (text.isEmpty()) return;

            addMessage(text, true); // пузырь пользователя
            // The input is cleared before the request starts, so the user can type again while
            // waiting for the reply.
            inputEditText.setText("");

            showTypingIndicator();

            // Отправка запроса в отдельном потоке
            new Thread(() -> {
                // sendToGPT blocks on the network and never throws, because every failure becomes
                // a message string, so the UI step below always has text to show.
                String response = sendToGPT(text);

                // После ответа — обновляем UI в главном потоке
                // A dialog closed while waiting has no activity or views left, so the reply is dropped.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    // The indicator is removed before the reply bubble is added, so the reply
                    // lands where the dots were, at the end of the list.
                    hideTypingIndicator(); // убираем анимацию
                    addMessage(response, false);
                });
            }).start();
        });

        // The original text is spoken with "auto" rather than the spinner code, because the
        // recognized speech may be in any language.
        btnPlayOriginal.setOnClickListener(v -> {
            String original = tvOriginalText.getText().toString().trim();
            if (!original.isEmpty()) {
                // Озвучиваем с автоопределением языка
                speakText(original, "auto");
            } else {
                Toast.makeText(requireContext(), "There is no text to listen to", Toast.LENGTH_SHORT).show();
            }
        });

        // The translated text is spoken with selectedLanguageCode, the same code that was passed
        // when the translation was requested.
        btnPlayTranslated.setOnClickListener(v -> {
            String translated = tvTranslatedText.getText().toString().trim();
            if (!translated.isEmpty()) {
                speakText(translated, selectedLanguageCode);
            } else {
                Toast.makeText(requireContext(), "There is no translation available for listening", Toast.LENGTH_SHORT).show();
            }
        });

        // The expand button switches the dialog window between full height and half of the display
        // height.
        expandButton.setOnClickListener(v -> toggleFullScreen());


    }
    /**
     * Inflates assistant_menu on each call and relabels the voice translator item from
     * isTranslatorMode. The click handler toggles the mode and consumes only that item.
     */
    private void showOptionsMenu() {
        PopupMenu popup = new PopupMenu(requireContext(), btnMoreOptions);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.assistant_menu, popup.getMenu());

        // Меняем текст пункта в зависимости от текущего режима
        MenuItem item = popup.getMenu().findItem(R.id.action_voice_translator);
        if (isTranslatorMode) {
            // Only the title changes in translator mode. The icon stays as the menu resource
            // defines it.
            item.setTitle("Return to chat");
        } else {
            item.setTitle("Voice translator");
            item.setIcon(R.drawable.ic_mic_white);
        }

        // Returning true marks the voice translator item as handled. Any other item returns false,
        // which leaves it to the default menu handling.
        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_voice_translator) {
                if (isTranslatorMode) {
                    // Вернуться в чат
                    switchBackToChat();
                } else {
                    // Включить переводчик
                    switchToTranslatorMode();
                }
                return true;
            }
            return false;
        });

        popup.show();
    }
    /**
     * Hides the chat list and input row, shows the translator panel and retitles the dialog. The
     * record button's click listener is attached here, so recording works only after this mode has
     * been entered once.
     */
    private void switchToTranslatorMode() {
        isTranslatorMode = true;

        chatContainer.setVisibility(View.GONE);
        inputContainer.setVisibility(View.GONE);
        translatorContainer.setVisibility(View.VISIBLE);

        // getView() is assumed non-null because this runs from a menu click while the view exists.
        // The title is checked because the layout may lack that id.
        TextView title = getView().findViewById(R.id.assistant_title);
        if (title != null) title.setText("Voice translator");

        // Setting the listener again on each entry replaces the earlier one, so repeated switches
        // do not stack handlers.
        btnRecord.setOnClickListener(v -> toggleRecording());
    }
    /**
     * Restores chat visibility and the title. It does not stop an active recording or its timer,
     * and it keeps the record button's click listener.
     */
    private void switchBackToChat() {
        isTranslatorMode = false;

        chatContainer.setVisibility(View.VISIBLE);
        inputContainer.setVisibility(View.VISIBLE);
        translatorContainer.setVisibility(View.GONE);

        TextView title = getView().findViewById(R.id.assistant_title);
        if (title != null) title.setText("AI Assistant");
    }
    /**
     * Binds the list from getLanguageList to the spinner and mirrors each selection into
     * selectedLanguageCode. The list order matters, because index 0 is "auto".
     */
    private void setupLanguageSpinner() {
        List<Language> languages = getLanguageList();
        languageAdapter = new LanguageAdapter(requireContext(), R.layout.spinner_item_translate, languages);
        languageAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_translate);
        languageSpinner.setAdapter(languageAdapter);
        // Index 0 is always the "Auto" entry that getLanguageList puts first, so the initial
        // selection matches the field's default of "auto".
        languageSpinner.setSelection(0);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The code is looked up by position in the adapter, so the spinner's position and
                // the list order must stay in step.
                selectedLanguageCode = languageAdapter.getLanguageCode(position);
                Toast.makeText(requireContext(), "Language selected: " + selectedLanguageCode, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedLanguageCode = "auto";
            }
        });
    }
    /**
     * One button both starts and stops recording. isRecording decides which, and stopping also
     * sends the clip for translation.
     */
    private void toggleRecording() {
        if (isRecording) {
            stopRecordingAndSend();
        } else {
            startRecording();
        }
    }

    /**
     * Flips isFullScreen and rewrites the dialog window's layout params. The width is always
     * MATCH_PARENT and only the height changes.
     */
    private void toggleFullScreen() {
        isFullScreen = !isFullScreen;

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The params are read, changed and written back with setAttributes, because
                // changing the object alone does not update the window.
                WindowManager.LayoutParams params = window.getAttributes();

                if (isFullScreen) {
                    // Разворачиваем на весь экран
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.MATCH_PARENT;
                    params.gravity = Gravity.BOTTOM; // всё равно прижаты снизу
                    expandButton.setText("Collapse ↓");
                } else {
                    // Сворачиваем до половины экрана
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    // The collapsed height is half the display height in pixels. For example, a
                    // 2400 px tall display gives 1200.
                    params.height = getResources().getDisplayMetrics().heightPixels / 2;
                    params.gravity = Gravity.BOTTOM;
                    expandButton.setText("Expand ↑");
                }

                window.setAttributes(params);
            }
        }
    }
    /**
     * Builds one chat bubble as a TextView. User bubbles get the user background and align to the
     * end, and assistant bubbles align to the start. After adding it, the method scrolls to the
     * bottom.
     */
    private void addMessage(String text, boolean isUser) {
        TextView messageView = new TextView(requireContext());
        messageView.setText(text);
        messageView.setTextColor(getResources().getColor(android.R.color.white));
        messageView.setTextSize(16);
        // setPadding and setMargins take raw pixels, while setTextSize(16) is in scaled pixels, so
        // the padding looks smaller on denser screens.
        messageView.setPadding(32, 24, 32, 24);

        messageView.setBackgroundResource(isUser ?
                R.drawable.assistant_message_user :
                R.drawable.assistant_message_bubble);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 8, 0, 8);
        if (isUser) params.gravity = Gravity.END;
        else params.gravity = Gravity.START;

        messageView.setLayoutParams(params);
        messagesContainer.addView(messageView);

        // Прокрутка вниз
        ScrollView scrollView = (ScrollView) messagesContainer.getParent();
        // The scroll is posted so it runs after the new child has been laid out. Scrolling at once
        // would stop short of the new bubble.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }


    /**
     * A synchronous POST that must run off the main thread. It returns the raw response body on
     * HTTP 200, "Server error: <code>" on other codes, and "Error: <message>" on any exception.
     */
    private String sendToGPT(String prompt) {
        try {
            URL url = new URL("https://assistant.example/api/communicating_with_a_advanced_ai_model");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // The body is a single-field JSON object. For example, a prompt of Hi becomes
            // {"prompt":"Hi"}, and JSONObject escapes quotes and newlines in it.
            String jsonInput = new JSONObject().put("prompt", prompt).toString();
            OutputStream os = conn.getOutputStream();
            // getBytes() with no argument uses the platform default charset, which on Android is
            // UTF-8.
            os.write(jsonInput.getBytes());
            os.flush();
            os.close();

            // getResponseCode sends the request and waits for the status line. A timeout or
            // connection failure lands in the catch below.
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                // readLine drops line terminators, so a multi-line body is joined into one string
                // with no separators.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                return response.toString();
            } else {
                return "Server error: " + responseCode;
            }

        } catch (Exception e) {
            // getMessage() can be null, and then the bubble reads "Error: null".
            return "Error: " + e.getMessage();
        }
    }


    /**
     * Runs on every start of the fragment. It sets full width and wrap-content height, pins the
     * dialog to the bottom and clears the window background, so only the layout's own drawables
     * show. isFullScreen is not reset here.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                );
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Closing the dialog ends what it left running: a recording and its timer, speech still
     * playing and the typing dots' endless animation.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacks(timerRunnable);
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        hideTypingIndicator();
        super.onDestroyView();
    }
    /**
     * Inflates the three-dot indicator at the end of the list, starts its animation and scrolls
     * down. The early return keeps a second send from adding a second indicator while the first is
     * still shown.
     */
    private void showTypingIndicator() {
        if (typingIndicator != null) return; // уже показан

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The parent is passed so the inflation resolves layout attributes, and attachToRoot is
        // false because addView below adds it with explicit params.
        typingIndicator = inflater.inflate(R.layout.item_typing_indicator, messagesContainer, false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.START;
        params.setMargins(0, 8, 0, 8);

        messagesContainer.addView(typingIndicator, params);

        startDotsAnimation();

        // Прокрутка вниз
        ScrollView scrollView = (ScrollView) messagesContainer.getParent();
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Safe to call when nothing is shown. It stops the animators before it removes the view and
     * clears the field, so the next showTypingIndicator can inflate a new one.
     */
    private void hideTypingIndicator() {
        if (typingIndicator != null) {
            stopDotsAnimation();
            messagesContainer.removeView(typingIndicator);
            typingIndicator = null;
        }
    }

    /**
     * Each dot bounces 10 px up and back over 600 ms and repeats forever. Start delays of 0, 150
     * and 300 ms give the wave effect.
     */
    private void startDotsAnimation() {
        if (typingIndicator == null) return;

        View dot1 = typingIndicator.findViewById(R.id.dot1);
        View dot2 = typingIndicator.findViewById(R.id.dot2);
        View dot3 = typingIndicator.findViewById(R.id.dot3);

        // The keyframes 0, -10 and 0 return each dot to rest at the end of every cycle, so RESTART
        // repeats without a jump.
        dot1Anim = ObjectAnimator.ofFloat(dot1, "translationY", 0f, -10f, 0f);
        dot1Anim.setDuration(600);
        dot1Anim.setRepeatCount(ObjectAnimator.INFINITE);
        dot1Anim.setRepeatMode(ObjectAnimator.RESTART);

        dot2Anim = ObjectAnimator.ofFloat(dot2, "translationY", 0f, -10f, 0f);
        dot2Anim.setDuration(600);
        dot2Anim.setStartDelay(150);
        dot2Anim.setRepeatCount(ObjectAnimator.INFINITE);
        dot2Anim.setRepeatMode(ObjectAnimator.RESTART);

        dot3Anim = ObjectAnimator.ofFloat(dot3, "translationY", 0f, -10f, 0f);
        dot3Anim.setDuration(600);
        dot3Anim.setStartDelay(300);
        dot3Anim.setRepeatCount(ObjectAnimator.INFINITE);
        dot3Anim.setRepeatMode(ObjectAnimator.RESTART);

        dot1Anim.start();
        dot2Anim.start();
        dot3Anim.start();
    }

    /**
     * Cancel stops the infinite animators. Without it they would keep running against views that
     * were removed.
     */
    private void stopDotsAnimation() {
        if (dot1Anim != null) dot1Anim.cancel();
        if (dot2Anim != null) dot2Anim.cancel();
        if (dot3Anim != null) dot3Anim.cancel();
    }
    /**
     * Returns "Auto" at index 0, followed by the other languages sorted by display name. The codes
     * here are sent unchanged to the translation and speech requests.
     */
    private List<Language> getLanguageList() {
        List<Language> languages = new ArrayList<>();

        // "Auto" всегда первый
        languages.add(new Language("Auto", "auto", "🌐"));

        // Остальные языки — чтобы можно было сортировать
        List<Language> otherLanguages = new ArrayList<>();

        otherLanguages.add(new Language("Afrikaans", "af", "🇿🇦"));
        otherLanguages.add(new Language("Albanian", "sq", "🇦🇱"));
        otherLanguages.add(new Language("Amharic", "am", "🇪🇹"));
        otherLanguages.add(new Language("Arabic", "ar", "🇸🇦"));
        otherLanguages.add(new Language("Armenian", "hy", "🇦🇲"));
        otherLanguages.add(new Language("Azerbaijani", "az", "🇦🇿"));
        otherLanguages.add(new Language("Basque", "eu", "🇪🇸"));
        otherLanguages.add(new Language("Belarusian", "be", "🇧🇾"));
        otherLanguages.add(new Language("Bengali", "bn", "🇧🇩"));
        otherLanguages.add(new Language("Bosnian", "bs", "🇧🇦"));
        otherLanguages.add(new Language("Bulgarian", "bg", "🇧🇬"));
        otherLanguages.add(new Language("Catalan", "ca", "🇪🇸"));
        otherLanguages.add(new Language("Cebuano", "ceb", "🇵🇭"));
        otherLanguages.add(new Language("Chichewa", "ny", "🇲🇼"));
        otherLanguages.add(new Language("Chinese (Simplified)", "zh", "🇨🇳"));
        otherLanguages.add(new Language("Chinese (Traditional)", "zh-TW", "🇹🇼"));
        otherLanguages.add(new Language("Corsican", "co", "🇫🇷"));
        otherLanguages.add(new Language("Croatian", "hr", "🇭🇷"));
        otherLanguages.add(new Language("Czech", "cs", "🇨🇿"));
        otherLanguages.add(new Language("Danish", "da", "🇩🇰"));
        otherLanguages.add(new Language("Dutch", "nl", "🇳🇱"));
        otherLanguages.add(new Language("English", "en", "🇬🇧"));
        otherLanguages.add(new Language("Esperanto", "eo", "🏳️"));
        otherLanguages.add(new Language("Estonian", "et", "🇪🇪"));
        otherLanguages.add(new Language("Filipino", "tl", "🇵🇭"));
        otherLanguages.add(new Language("Finnish", "fi", "🇫🇮"));
        otherLanguages.add(new Language("French", "fr", "🇫🇷"));
        otherLanguages.add(new Language("Frisian", "fy", "🇳🇱"));
        otherLanguages.add(new Language("Galician", "gl", "🇪🇸"));
        otherLanguages.add(new Language("Georgian", "ka", "🇬🇪"));
        otherLanguages.add(new Language("German", "de", "🇩🇪"));
        otherLanguages.add(new Language("Greek", "el", "🇬🇷"));
        otherLanguages.add(new Language("Gujarati", "gu", "🇮🇳"));
        otherLanguages.add(new Language("Haitian Creole", "ht", "🇭🇹"));
        otherLanguages.add(new Language("Hausa", "ha", "🇳🇬"));
        otherLanguages.add(new Language("Hawaiian", "haw", "🇺🇸"));
        otherLanguages.add(new Language("Hebrew", "he", "🇮🇱"));
        otherLanguages.add(new Language("Hindi", "hi", "🇮🇳"));
        otherLanguages.add(new Language("Hmong", "hmn", "🇨🇳"));
        otherLanguages.add(new Language("Hungarian", "hu", "🇭🇺"));
        otherLanguages.add(new Language("Icelandic", "is", "🇮🇸"));
        otherLanguages.add(new Language("Igbo", "ig", "🇳🇬"));
        otherLanguages.add(new Language("Indonesian", "id", "🇮🇩"));
        otherLanguages.add(new Language("Irish", "ga", "🇮🇪"));
        otherLanguages.add(new Language("Italian", "it", "🇮🇹"));
        otherLanguages.add(new Language("Japanese", "ja", "🇯🇵"));
        otherLanguages.add(new Language("Javanese", "jv", "🇮🇩"));
        otherLanguages.add(new Language("Kannada", "kn", "🇮🇳"));
        otherLanguages.add(new Language("Kazakh", "kk", "🇰🇿"));
        otherLanguages.add(new Language("Khmer", "km", "🇰🇭"));
        otherLanguages.add(new Language("Kinyarwanda", "rw", "🇷🇼"));
        otherLanguages.add(new Language("Korean", "ko", "🇰🇷"));
        otherLanguages.add(new Language("Kurdish", "ku", "🇮🇶"));
        otherLanguages.add(new Language("Kyrgyz", "ky", "🇰🇬"));
        otherLanguages.add(new Language("Lao", "lo", "🇱🇦"));
        otherLanguages.add(new Language("Latin", "la", "🏳️"));
        otherLanguages.add(new Language("Latvian", "lv", "🇱🇻"));
        otherLanguages.add(new Language("Lithuanian", "lt", "🇱🇹"));
        otherLanguages.add(new Language("Luxembourgish", "lb", "🇱🇺"));
        otherLanguages.add(new Language("Macedonian", "mk", "🇲🇰"));
        otherLanguages.add(new Language("Malagasy", "mg", "🇲🇬"));
        otherLanguages.add(new Language("Malay", "ms", "🇲🇾"));
        otherLanguages.add(new Language("Malayalam", "ml", "🇮🇳"));
        otherLanguages.add(new Language("Maltese", "mt", "🇲🇹"));
        otherLanguages.add(new Language("Maori", "mi", "🇳🇿"));
        otherLanguages.add(new Language("Marathi", "mr", "🇮🇳"));
        otherLanguages.add(new Language("Mongolian", "mn", "🇲🇳"));
        otherLanguages.add(new Language("Myanmar (Burmese)", "my", "🇲🇲"));
        otherLanguages.add(new Language("Nepali", "ne", "🇳🇵"));
        otherLanguages.add(new Language("Norwegian", "no", "🇳🇴"));
        otherLanguages.add(new Language("Odia", "or", "🇮🇳"));
        otherLanguages.add(new Language("Pashto", "ps", "🇦🇫"));
        otherLanguages.add(new Language("Persian", "fa", "🇮🇷"));
        otherLanguages.add(new Language("Polish", "pl", "🇵🇱"));
        otherLanguages.add(new Language("Portuguese", "pt", "🇵🇹"));
        otherLanguages.add(new Language("Punjabi", "pa", "🇮🇳"));
        otherLanguages.add(new Language("Romanian", "ro", "🇷🇴"));
        otherLanguages.add(new Language("Russian", "ru", "🇷🇺"));
        otherLanguages.add(new Language("Samoan", "sm", "🇼🇸"));
        otherLanguages.add(new Language("Scots Gaelic", "gd", "🏴󠁧󠁢󠁳󠁣󠁴󠁿"));
        otherLanguages.add(new Language("Serbian", "sr", "🇷🇸"));
        otherLanguages.add(new Language("Sesotho", "st", "🇱🇸"));
        otherLanguages.add(new Language("Shona", "sn", "🇿🇼"));
        otherLanguages.add(new Language("Sindhi", "sd", "🇵🇰"));
        otherLanguages.add(new Language("Sinhala", "si", "🇱🇰"));
        otherLanguages.add(new Language("Slovak", "sk", "🇸🇰"));
        otherLanguages.add(new Language("Slovenian", "sl", "🇸🇮"));
        otherLanguages.add(new Language("Somali", "so", "🇸🇴"));
        otherLanguages.add(new Language("Spanish", "es", "🇪🇸"));
        otherLanguages.add(new Language("Sundanese", "su", "🇮🇩"));
        otherLanguages.add(new Language("Swahili", "sw", "🇹🇿"));
        otherLanguages.add(new Language("Swedish", "sv", "🇸🇪"));
        otherLanguages.add(new Language("Tajik", "tg", "🇹🇯"));
        otherLanguages.add(new Language("Tamil", "ta", "🇮🇳"));
        otherLanguages.add(new Language("Tatar", "tt", "🇷🇺"));
        otherLanguages.add(new Language("Telugu", "te", "🇮🇳"));
        otherLanguages.add(new Language("Thai", "th", "🇹🇭"));
        otherLanguages.add(new Language("Turkish", "tr", "🇹🇷"));
        otherLanguages.add(new Language("Turkmen", "tk", "🇹🇲"));
        otherLanguages.add(new Language("Ukrainian", "uk", "🇺🇦"));
        otherLanguages.add(new Language("Urdu", "ur", "🇵🇰"));
        otherLanguages.add(new Language("Uyghur", "ug", "🇨🇳"));
        otherLanguages.add(new Language("Uzbek", "uz", "🇺🇿"));
        otherLanguages.add(new Language("Vietnamese", "vi", "🇻🇳"));
        otherLanguages.add(new Language("Welsh", "cy", "🏴󠁧󠁢󠁷󠁬󠁳󠁿"));
        otherLanguages.add(new Language("Xhosa", "xh", "🇿🇦"));
        otherLanguages.add(new Language("Yiddish", "yi", "🇮🇱"));
        otherLanguages.add(new Language("Yoruba", "yo", "🇳🇬"));
        otherLanguages.add(new Language("Zulu", "zu", "🇿🇦"));

        // Сортируем языки по названию
        Collections.sort(otherLanguages, new Comparator<Language>() {
            @Override
            public int compare(Language l1, Language l2) {
                // String.compareTo is a case-sensitive comparison by code unit. For example,
                // "Chinese (Simplified)" comes before "Chinese (Traditional)" because 'S' is less
                // than 'T'.
                return l1.name.compareTo(l2.name);
            }
        });

        // Добавляем отсортированные языки после "Auto"
        languages.addAll(otherLanguages);

        return languages;
    }
    /**
     * Checks the microphone permission without requesting it, creates a cache temp file,
     * configures and starts MediaRecorder, switches the button to its red recording look, and
     * starts a one-second timer.
     */
    private void startRecording() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "No microphone permission", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Each recording gets a new uniquely named file in the cache directory, so an earlier
            // clip is never overwritten.
            audioFile = File.createTempFile("voice_translate", ".mp3", requireContext().getCacheDir());

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            // MediaRecorder requires source, format, encoder and output file to be set in this
            // order, and prepare to be called before start. Reordering these makes the recorder
            // throw.
            mediaRecorder.prepare();
            mediaRecorder.start();

            // Recording state and UI change only after start returns, so a failed prepare leaves
            // the button in its idle state.
            isRecording = true;
            btnRecordContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark));
            btnRecord.setImageResource(android.R.drawable.ic_media_pause);

            // Запускаем таймер
            recordingSeconds = 0;
            tvRecordingTimer.setVisibility(View.VISIBLE);

            // The runnable increments the count, updates the label and schedules itself again one
            // second later. The chain lasts until removeCallbacks in stopRecordingAndSend or
            // onDestroyView.
            timerRunnable = () -> {
                recordingSeconds++;
                // Minutes and seconds come from integer division and remainder. For example, 75
                // seconds shows as "01:15".
                tvRecordingTimer.setText(String.format("%02d:%02d", recordingSeconds / 60, recordingSeconds % 60));
                handler.postDelayed(timerRunnable, 1000);
            };
            // The first tick is delayed, so the label first reads 00:01 after one second.
            handler.postDelayed(timerRunnable, 1000);

            Toast.makeText(requireContext(), "Recording has started...", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // Only IOException from createTempFile or prepare is caught here. isRecording stays
            // false in that case.
            e.printStackTrace();
            Toast.makeText(requireContext(), "Recording error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Stops and releases the recorder, resets the button and timer, then uploads the file unless
     * it is missing or under 1000 bytes.
     */
    private void stopRecordingAndSend() {
        if (!isRecording) return;

        try {
            // MediaRecorder.stop throws a RuntimeException if no valid audio was captured, for
            // example after a very quick tap. The catch lets the UI reset still run.
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The UI and timer reset happen whatever the outcome of stop, so the button never stays
        // stuck in its recording look.
        isRecording = false;
        btnRecordContainer.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.green_500));
        btnRecord.setImageResource(R.drawable.ic_mic_white);
        tvRecordingTimer.setVisibility(View.GONE);
        // Removing timerRunnable ends the self-rescheduling chain that startRecording began.
        handler.removeCallbacks(timerRunnable);

        // Если файла нет или запись слишком короткая
        if (audioFile == null || !audioFile.exists() || audioFile.length() < 1000) {
            // Files under 1000 bytes are treated as too short and are not uploaded.
            Toast.makeText(requireContext(), "The recording is too short", Toast.LENGTH_SHORT).show();
            return;
        }

        sendVoiceToTranslator(audioFile);
    }
    /**
     * Uploads the clip as multipart form field "audio" along with selectedLanguageCode, "auto" and
     * true. Then it fills the original and translated text views and plays any returned audio.
     */
    private void sendVoiceToTranslator(File audioFile) {
        Toast.makeText(requireContext(), "Processing...", Toast.LENGTH_SHORT).show();

        String mimeType = "audio/mp3";
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), audioFile);
        // The multipart part carries the temp file's own name as its filename.
        MultipartBody.Part body = MultipartBody.Part.createFormData("audio", audioFile.getName(), requestFile);

        Call<Map<String, Object>> call = ApiClient.getApiService()
                .translateVoice(body, selectedLanguageCode, "auto", true);

        call.enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                if (!isAdded()) {
                    return;
                }
                // An HTTP error or an empty body goes to the else branch and shows the status
                // code. On Android, Retrofit runs these callbacks on the main thread, so views are
                // updated directly here.
                if (response.isSuccessful() && response.body() != null) {
                    Map<String, Object> result = response.body();

                    // These casts assume the server sends these three fields as JSON strings. A
                    // missing field gives null, and the text views then get the fallback text.
                    String original = (String) result.get("original");
                    String translated = (String) result.get("translated");
                    String audioBase64 = (String) result.get("audioBase64");

                    tvOriginalText.setText(original != null ? original : "Not recognized");
                    tvTranslatedText.setText(translated != null ? translated : "Translation not completed");

                    // Returned audio plays automatically. If the field is absent or empty, only
                    // the text is shown.
                    if (audioBase64 != null && !audioBase64.isEmpty()) {
                        playBase64Audio(audioBase64);
                    }
                } else {
                    Toast.makeText(requireContext(), "Server error: " + response.code(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Removes an optional data-URI prefix, decodes the base64, writes the bytes to a temp .m4a
     * file and plays it through the shared MediaPlayer. The file is deleted on completion, on
     * player error and on the too-small and create-failed paths.
     */
    private void playBase64Audio(String base64) {
        Log.d("TTS_DEBUG", "playBase64Audio: base64 length = " + (base64 != null ? base64.length() : "null"));

        if (base64 == null || base64.trim().isEmpty()) {
            Toast.makeText(requireContext(), "No audio from the server", Toast.LENGTH_LONG).show();
            return;
        }

        // A data URI keeps only the part after the first comma. For example,
        // "data:audio/mp4;base64,<payload>" becomes "<payload>".
        if (base64.startsWith("data:")) {
            base64 = base64.split(",")[1];
            Log.d("TTS_DEBUG", "Обрезан data: префикс");
        }

        try {
            // Base64.DEFAULT ignores line breaks in the input and throws IllegalArgumentException
            // on bad padding, which the catch below reports.
            byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
            Log.d("TTS_DEBUG", "Декодировано байт: " + decodedBytes.length);

            if (decodedBytes.length == 0) {
                Toast.makeText(requireContext(), "Audio is blank after decoding", Toast.LENGTH_LONG).show();
                return;
            }

            // Сохраняем во временный файл .m4a
            File temp = File.createTempFile("tts_play_", ".m4a", requireContext().getCacheDir());
            // Decoded bytes go to a file because MediaPlayer.create reads from a Uri, not from a
            // byte array.
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(decodedBytes);
            fos.close();

            Log.d("TTS_DEBUG", "Файл создан: размер = " + temp.length() + " байт, путь = " + temp.getAbsolutePath());

            // Files under 100 bytes are rejected as too small to hold playable audio, and the file
            // is deleted.
            if (temp.length() < 100) {
                Toast.makeText(requireContext(), "The file is too small (" + temp.length() + " байт)", Toast.LENGTH_LONG).show();
                temp.delete();
                return;
            }

            // Releasing the earlier player first stops any speech still playing and frees its
            // native resources before a new player takes the field.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // MediaPlayer.create prepares synchronously and returns null instead of throwing when
            // the file cannot be opened or prepared.
            mediaPlayer = MediaPlayer.create(requireContext(), Uri.fromFile(temp));
            if (mediaPlayer == null) {
                Toast.makeText(requireContext(), "Failed to create player", Toast.LENGTH_LONG).show();
                temp.delete();
                return;
            }

            mediaPlayer.start();

            // On completion the temp file is deleted and the player released. The field is cleared
            // so the next call does not release the player twice.
            mediaPlayer.setOnCompletionListener(mp -> {
                Log.d("TTS_DEBUG", "Воспроизведение завершено");
                temp.delete();
                mp.release();
                mediaPlayer = null;
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("TTS_DEBUG", "Ошибка плеера: what=" + what + ", extra=" + extra);
                Toast.makeText(requireContext(), "Player error: " + what + "/" + extra, Toast.LENGTH_LONG).show();
                temp.delete();
                mp.release();
                mediaPlayer = null;
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            });

        } catch (Exception e) {
            Log.e("TTS_DEBUG", "Ошибка воспроизведения", e);
            Toast.makeText(requireContext(), "Failed to play: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posts the text and language code as JSON to the speech endpoint, reads the "audio" field
     * from the JSON reply and passes it to playBase64Audio on the UI thread. Every failure path
     * ends in a log line and a toast.
     */
    private void speakText(String text, String lang) {
        // Null or blank text returns early with no toast. The play button handlers already catch
        // the empty case.
        if (text == null || text.trim().isEmpty()) return;

        Toast.makeText(requireContext(), "Generating a voice...", Toast.LENGTH_SHORT).show();

        ApiService apiService = ApiClient.getApiService();

        try {
            JSONObject json = new JSONObject();
            json.put("text", text);
            // For example, speaking "Hola" with code "es" sends {"text":"Hola","language":"es"}.
            json.put("language", lang);

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

            Call<ResponseBody> call = apiService.generateTTS(body);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!isAdded()) {
                        return;
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // string() reads and closes the body, so it can be read only once.
                            String jsonResponse = response.body().string();
                            // The log keeps at most the first 200 characters, because the body
                            // holds a long base64 payload.
                            Log.d("TTS_DEBUG", "Ответ сервера TTS (/tts): " + jsonResponse.substring(0, Math.min(200, jsonResponse.length())));

                            JSONObject obj = new JSONObject(jsonResponse);
                            // optString returns "" for a missing "audio" key, which leads to the
                            // no-audio toast below.
                            String base64 = obj.optString("audio", "");

                            if (!base64.isEmpty()) {
                                // Обрезаем префикс, если он есть
                                if (base64.startsWith("data:audio")) {
                                    base64 = base64.split(",")[1];
                                    Log.d("TTS_DEBUG", "Обрезан data: префикс, новая длина base64: " + base64.length());
                                }

                                // A local copy is needed because base64 is reassigned above, so it
                                // cannot be captured by the lambda.
                                final String base64ToPlay = base64; // делаем окончательной переменной

                                requireActivity().runOnUiThread(() -> playBase64Audio(base64ToPlay));
                            } else {
                                requireActivity().runOnUiThread(() ->
                                        Toast.makeText(requireContext(), "No audio in response from /tts", Toast.LENGTH_SHORT).show());
                            }
                        } catch (Exception e) {
                            Log.e("TTS_DEBUG", "Ошибка обработки ответа /tts", e);
                            requireActivity().runOnUiThread(() ->
                                    Toast.makeText(requireContext(), "Processing error TTS: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                        }
                    } else {
                        Log.e("TTS_DEBUG", "Ошибка ответа /tts: code = " + response.code());
                        requireActivity().runOnUiThread(() ->
                                Toast.makeText(requireContext(), "TTS error: the server responded " + response.code(), Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e("TTS_DEBUG", "Ошибка сети при запросе /tts", t);
                    requireActivity().runOnUiThread(() ->
                            Toast.makeText(requireContext(), "TTS network error: " + t.getMessage(), Toast.LENGTH_SHORT).show());
                }
            });
        } catch (Exception e) {
            // Reached when building the request throws, for example a JSONException from put. No
            // call is made in that case.
            Log.e("TTS_DEBUG", "Ошибка подготовки запроса TTS", e);
            Toast.makeText(requireContext(), "TTS preparation error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
