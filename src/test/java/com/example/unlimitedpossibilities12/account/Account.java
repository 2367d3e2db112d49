package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.mainPage.WebViewMainPageActivity;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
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

/** Steps shared by the account tests: the messenger opened from the portal, its dialogs, and a second user played over REST and STOMP. */
final class Account {
    static final String SERVER = "https://messenger-server.example";
    /** A 1x1 PNG, the picture a user picks as avatar. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private static final OkHttpClient http = new OkHttpClient();
    /** The portal and the messenger screen, opened as Host.launch and Host.follow do but kept, so that a test can
     *  send the app to the background and back. */
    static ActivityController<WebViewMainPageActivity> portal;
    static ActivityController<MessengerMainActivity> messenger;

    private Account() {}

    static String unique(String name) {
        return name + System.nanoTime();
    }

    /** The launcher, then the portal's messenger link, as a user opens the messenger. */
    static MessengerMainActivity open() {
        Host.install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        portal = Robolectric.buildActivity(WebViewMainPageActivity.class, launch).setup();
        Host.idle();
        WebView w = portal.get().findViewById(R.id.webview);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://portal.example/messenger");
        Intent next = shadowOf(portal.get()).getNextStartedActivity();
        messenger = Robolectric.buildActivity(MessengerMainActivity.class, next).setup();
        Host.idle();
        return messenger.get();
    }

    /** Host.waitFor while the device's clock runs on: the app's reconnects and heartbeats are delayed posts. */
    static void waitFor(String what, BooleanSupplier condition) {
        Host.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The dialog the activity shows under this tag. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        Host.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog();
    }

    static boolean shown(FragmentActivity activity, String tag) {
        Host.idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** An image file the user picks in the system's picker. */
    static Uri picture(byte[] bytes) throws Exception {
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** Answers the picker the activity (or its fragment) opened last with the chosen image. */
    static void pick(FragmentActivity activity, Uri image) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        Host.idle();
    }

    /** Logs in through the main screen's login dialog and waits until it has closed. */
    static void login(MessengerMainActivity m, String name, String password) {
        m.findViewById(R.id.login_button).performClick();
        Dialog d = dialog(m, "LoginDialog");
        type(d, R.id.username_edit_text, name);
        type(d, R.id.password_edit_text, password);
        d.findViewById(R.id.login_button).performClick();
        waitFor("login", () -> !shown(m, "LoginDialog"));
    }

    /** Types the name into the Users tab's search and waits for that one row; returns it. */
    static View row(MessengerMainActivity m, String name) {
        RecyclerView list = m.findViewById(R.id.users_recycler_view);
        waitFor("the users list", () -> list.getAdapter().getItemCount() > 0);
        ((TextView) m.findViewById(R.id.search_users_edit_text)).setText(name);
        waitFor("the row of " + name, () -> list.getChildCount() == 1
                && name.equals(((TextView) list.getChildAt(0).findViewById(R.id.username_text_view)).getText().toString()));
        return list.getChildAt(0);
    }

    /** Opens the profile screen's menu and picks the item at this position. */
    static void menu(Activity profile, int item) {
        profile.findViewById(R.id.menu_button).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(item);
        Host.idle();
    }

    /** The activity started last by this one, checked to be of the given type. */
    static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // ---- the server, as another device sees it ----

    /** GET of a JSON object from the server; null when it answers with an error. */
    static JSONObject get(String path) {
        try (Response r = http.newCall(new Request.Builder().url(SERVER + path).build()).execute()) {
            return r.isSuccessful() ? new JSONObject(r.body().string()) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user's current public key on the server, or null. */
    static String publicKey(int userId) {
        JSONObject key = get("/api/public_keys/" + userId);
        return key == null ? null : key.optString("publicKey");
    }

    static boolean online(int userId) {
        return get("/api/users/" + userId).optBoolean("online");
    }

    static byte[] bytes(String path) throws Exception {
        try (Response r = http.newCall(new Request.Builder().url(SERVER + path).build()).execute()) {
            return r.body().bytes();
        }
    }

    /** Another user registered on another device; returns the new user's id. */
    static int createUser(String name, String password, byte[] avatar) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", name).addFormDataPart("password", password);
        if (avatar != null) {
            form.addFormDataPart("avatar", "a.png", RequestBody.create(avatar, MediaType.get("image/png")));
        }
        Request request = new Request.Builder().url(SERVER + "/api/users/create").post(form.build()).build();
        try (Response r = http.newCall(request).execute()) {
            return new JSONObject(r.body().string()).getInt("id");
        }
    }

    /** Another user's device: a STOMP session whose /topic/users/status frames land in the list. */
    static StompClient device(List<String> statusFrames) {
        StompClient client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, SERVER.replace("https", "wss") + "/ws/websocket");
        client.topic("/topic/users/status").subscribe(frame -> statusFrames.add(frame.getPayload()));
        client.connect(null);
        waitFor("the other device's connection", client::isConnected);
        return client;
    }
}
