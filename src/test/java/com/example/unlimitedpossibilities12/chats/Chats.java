package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.language.Language;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/** The chat tests' shared steps: the partner's side through the stub server, the way into the messenger, the rows of a list. */
final class Chats {
    private static final String SERVER = "https://messenger-server.example";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Chats() {}

    static String unique(String name) {
        return name + System.nanoTime();
    }

    static String http(String method, String path, RequestBody body) throws Exception {
        try (Response r = HTTP.newCall(new Request.Builder().url(SERVER + path).method(method, body).build()).execute()) {
            assertTrue(method + " " + path + ": " + r.code(), r.isSuccessful());
            return r.body().string();
        }
    }

    static JSONObject post(String path, String json) throws Exception {
        return new JSONObject(http("POST", path, RequestBody.create(json, MediaType.get("application/json"))));
    }

    /** A registered user's id (password "pw"). */
    static int user(String name) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", name).addFormDataPart("password", "pw").build();
        return new JSONObject(http("POST", "/api/users/create", form)).getInt("id");
    }

    static long chat(String name, boolean isPrivate, boolean isSecret) throws Exception {
        return post("/api/chats", new JSONObject().put("name", name).put("isPrivate", isPrivate).put("isSecret", isSecret).toString()).getLong("id");
    }

    static JSONArray messages(long chatId) throws Exception {
        return new JSONArray(http("GET", "/api/chats/" + chatId + "/messages", null));
    }

    /** Speech the stub server can transcribe back to the text (it made it itself). */
    static byte[] speech(String text) throws Exception {
        return Base64.decode(post("/api/tts", new JSONObject().put("text", text).put("language", "en").toString()).getString("audio"), Base64.DEFAULT);
    }

    /** A voice note of the text, uploaded as the partner's app does; returns its URL. */
    static String voiceNote(String text) throws Exception {
        byte[] wav = speech(text);
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "note.wav", RequestBody.create(wav, MediaType.get("audio/wav"))).build();
        return new JSONObject(http("POST", "/api/files/upload", form)).getString("fileUrl");
    }

    /** The partner's own STOMP session. */
    static StompClient stomp() {
        StompClient client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "wss://messenger-server.example/ws/websocket");
        client.connect(null);
        Host.waitFor("partner's STOMP session", client::isConnected);
        return client;
    }

    /** The partner sends a chat message as the app does. */
    static void say(StompClient client, long chatId, int senderId, String content, String type, String fileUrl) throws Exception {
        JSONObject m = new JSONObject().put("content", content).put("messageType", type)
                .put("sender", new JSONObject().put("id", senderId)).put("chat", new JSONObject().put("id", chatId));
        if (fileUrl != null) {
            m.put("fileUrl", fileUrl);
        }
        client.send("/app/sendMessage/chat/" + chatId, m.toString()).blockingAwait();
    }

    /** From the launcher to the messenger's main screen, logged in through the login dialog; CallService connected. */
    static Activity login(String name) {
        Activity portal = Host.launch();
        WebView w = portal.findViewById(R.id.webview);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://portal.example/messenger");
        Activity main = Host.follow(portal);
        main.findViewById(R.id.login_button).performClick();
        Host.idle();
        View v = dialog(main, "LoginDialog");
        ((TextView) v.findViewById(R.id.username_edit_text)).setText(name);
        ((TextView) v.findViewById(R.id.password_edit_text)).setText("pw");
        v.findViewById(R.id.login_button).performClick();
        waitFor("login", () -> RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("userId", -1) != -1
                && Host.service(CallService.class) != null && Host.service(CallService.class).getStompClient() != null
                && Host.service(CallService.class).getStompClient().isConnected());
        return main;
    }

    /** Like Host.follow, keeping the screen's lifecycle for the test (leaving it, coming back). */
    static ActivityController<Activity> open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<Activity> screen = Robolectric.buildActivity(type, intent).setup();
            Host.idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** From the Users tab to the partner's profile, whose "send message" opens the private chat with them. */
    static Activity privateChat(Activity main, String partner) {
        ((TextView) main.findViewById(R.id.search_users_edit_text)).setText(partner);
        RecyclerView users = main.findViewById(R.id.users_recycler_view);
        waitFor("the partner in the users list", () -> rows(users).size() == 1);
        rows(users).get(0).performClick();
        Activity profile = Host.follow(main);
        waitFor("the partner's profile", () -> partner.equals(((TextView) profile.findViewById(R.id.username_text_view)).getText().toString()));
        profile.findViewById(R.id.send_message_button).performClick();
        waitFor("the chat to open", () -> shadowOf(profile).peekNextStartedActivity() != null);
        return Host.follow(profile);
    }

    /** Host.waitFor with the device's clock moving on too (100 ms a round), so the app's delayed work (reconnects, checks) runs. */
    static void waitFor(String what, Check condition) {
        Host.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return condition.holds();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Opens the screen's translation settings (icon translation_icon) and saves them. */
    static void translation(Activity screen, boolean on, String language, int modeButton) {
        screen.findViewById(R.id.translation_icon).performClick();
        View v = dialog(screen, "TranslationSettings");
        ((CheckBox) v.findViewById(R.id.enable_translation1)).setChecked(on);
        Spinner spinner = v.findViewById(R.id.language_spinner1);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Language) spinner.getItemAtPosition(i)).code.equals(language)) {
                spinner.setSelection(i);
            }
        }
        ((RadioButton) v.findViewById(modeButton)).setChecked(true);
        v.findViewById(R.id.save_button1).performClick();
        Host.idle();
    }

    /** Opens the screen's transcription settings (icon transcription_icon) and saves them. */
    static void transcription(Activity screen, boolean on, int modeButton) {
        screen.findViewById(R.id.transcription_icon).performClick();
        View v = dialog(screen, "TranscriptionSettings");
        ((CheckBox) v.findViewById(R.id.enable_transcription)).setChecked(on);
        ((RadioButton) v.findViewById(modeButton)).setChecked(true);
        v.findViewById(R.id.save_button).performClick();
        Host.idle();
    }

    static View dialog(Activity screen, String tag) {
        Host.idle();
        return ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    /** The first row of the list whose view {@code id} shows {@code text}, or null. */
    static View row(RecyclerView list, int id, String text) {
        for (View r : rows(list)) {
            if (text.equals(text(r, id))) {
                return r;
            }
        }
        return null;
    }

    /** Chooses an entry of the list popup the app showed last (a message's Edit / Delete menu). */
    static void choose(int position) {
        Host.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(position);
        Host.idle();
    }

    /** The user picks a file in the system picker, which the private chat opens from the input's attachment icon. */
    static void attach(Activity chat, String name, byte[] data) {
        Robolectric.setupContentProvider(Documents.class, "chats.documents");
        Uri uri = Uri.parse("content://chats.documents/" + name);
        shadowOf(chat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        chat.findViewById(R.id.input_message).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The device's documents provider that the file picker hands out: a document's name and type (its bytes: attach). */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's microphone: when recording stops, the recorder's output file holds {@link #sound}. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static byte[] sound;

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(sound);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the list out at full length and returns its rows. */
    static List<View> rows(RecyclerView list) {
        Host.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text a row shows in view {@code id}; null without the row or when that view or one of its parents is hidden. */
    static String text(View row, int id) {
        TextView t = row == null ? null : row.findViewById(id);
        return t != null && t.isShown() ? t.getText().toString() : null;
    }
}
