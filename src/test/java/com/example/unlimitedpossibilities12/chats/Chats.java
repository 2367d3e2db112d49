package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
    static final String SERVER = "https://messenger-server.example";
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

    static long chat(String name, boolean isPrivate) throws Exception {
        return post("/api/chats", new JSONObject().put("name", name).put("isPrivate", isPrivate).toString()).getLong("id");
    }

    static JSONArray messages(long chatId) throws Exception {
        return new JSONArray(http("GET", "/api/chats/" + chatId + "/messages", null));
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
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("LoginDialog");
        View v = dialog.requireView();
        ((TextView) v.findViewById(R.id.username_edit_text)).setText(name);
        ((TextView) v.findViewById(R.id.password_edit_text)).setText("pw");
        v.findViewById(R.id.login_button).performClick();
        waitFor("login", () -> RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("userId", -1) != -1
                && Host.service(CallService.class) != null && Host.service(CallService.class).getStompClient() != null
                && Host.service(CallService.class).getStompClient().isConnected());
        return main;
    }

    /** Host.waitFor with the device's clock moving on too (100 ms a round), so the app's delayed work (reconnects, checks) runs. */
    static void waitFor(String what, BooleanSupplier condition) {
        Host.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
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

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }
}
