package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

/**
 * The call tests' shared steps: users and the other side played through the stub server's REST and STOMP, the way
 * into the messenger, and the device's parts (media files the players open, runtime permissions granted by the user).
 */
final class Calls {
    static final String SERVER = "https://messenger-server.example";
    private static final OkHttpClient HTTP = new OkHttpClient();
    /** Every data source a MediaPlayer of the app opened in this test. */
    static final List<String> played = new CopyOnWriteArrayList<>();

    private Calls() {}

    static String unique(String name) {
        return name + System.nanoTime();
    }

    static String http(String method, String path, RequestBody body) throws Exception {
        try (Response r = HTTP.newCall(new Request.Builder().url(SERVER + path).method(method, body).build()).execute()) {
            assertTrue(method + " " + path + ": " + r.code(), r.isSuccessful());
            return r.body().string();
        }
    }

    static String post(String path, JSONObject json) throws Exception {
        return http("POST", path, RequestBody.create(json.toString(), MediaType.get("application/json")));
    }

    /** A registered user's id (password "pw"). */
    static int user(String name) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", name).addFormDataPart("password", "pw").build();
        return new JSONObject(http("POST", "/api/users/create", form)).getInt("id");
    }

    /**
     * Whether the server has the user online; the app's subscriptions go out before its online status, and the
     * server takes a session's frames in order, so once online the app's topics are subscribed.
     */
    static boolean online(String name) {
        try {
            return new JSONObject(http("GET", "/api/users/by-username/" + name, null)).getBoolean("online");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The user's call history on the server. */
    static JSONArray history(int userId) {
        try {
            return new JSONArray(http("GET", "/api/calls?userId=" + userId, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A history record as "caller receiver direction status callType roomId". */
    static String describe(JSONObject record) {
        return String.join(" ", record.optString("caller"), record.optString("receiver"), record.optString("direction"),
                record.optString("status"), record.optString("callType"), record.optString("roomId"));
    }

    /** The device plays any media file; each opened source is noted in {@link #played}. */
    static void mediaPlays() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(4000, 10);
        });
    }

    /** The device has a front camera. */
    static void frontCamera() {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
    }

    /** From the launcher to the messenger's main screen. */
    static Activity messenger() {
        mediaPlays();
        Activity portal = Host.launch();
        WebView w = portal.findViewById(R.id.webview);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://portal.example/messenger");
        return Host.follow(portal);
    }

    /** The messenger's main screen, logged in through the login dialog, with CallService connected. */
    static Activity login(String name) {
        Activity main = messenger();
        main.findViewById(R.id.login_button).performClick();
        Host.idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("LoginDialog");
        View v = dialog.requireView();
        ((TextView) v.findViewById(R.id.username_edit_text)).setText(name);
        ((TextView) v.findViewById(R.id.password_edit_text)).setText("pw");
        v.findViewById(R.id.login_button).performClick();
        waitWhileTimePasses("login", () -> RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("userId", -1) != -1
                && Host.service(CallService.class) != null && Host.service(CallService.class).getStompClient() != null
                && Host.service(CallService.class).getStompClient().isConnected() && online(name));
        return main;
    }

    /** Host.waitFor while the device's clock moves on (100 ms a round), so delayed work such as a reconnect runs. */
    static void waitWhileTimePasses(String what, BooleanSupplier condition) {
        Host.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Opens the named user's profile from the Users tab, with its call buttons shown. */
    static Activity profile(Activity main, String name) {
        ((TextView) main.findViewById(R.id.search_users_edit_text)).setText(name);
        RecyclerView users = main.findViewById(R.id.users_recycler_view);
        Host.waitFor(name + " in the users list", () -> laidOut(users).getChildCount() == 1);
        users.getChildAt(0).performClick();
        Activity profile = Host.follow(main);
        Host.waitFor(name + "'s profile", () -> profile.findViewById(R.id.call_buttons_container).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** The other side's own STOMP session. */
    static StompClient stomp() {
        StompClient client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, "wss://messenger-server.example/ws/websocket");
        client.connect(null);
        Host.waitFor("the other side's STOMP session", client::isConnected);
        return client;
    }

    /** Collects the JSON frames sent to a destination. */
    static Queue<JSONObject> listen(StompClient client, String destination) {
        Queue<JSONObject> frames = new ConcurrentLinkedQueue<>();
        client.topic(destination).subscribe(m -> frames.add(new JSONObject(m.getPayload())));
        try {
            Thread.sleep(200); // the server takes the SUBSCRIBE before others send to the destination
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return frames;
    }

    /** Waits for the first frame of a room that the given user sent with this signal type. */
    static JSONObject signal(Queue<JSONObject> room, String from, String type) {
        JSONObject[] found = new JSONObject[1];
        Host.waitFor(type + " from " + from, () -> {
            for (JSONObject f : room) {
                JSONObject s = f.optJSONObject("signal");
                if (from.equals(f.optString("from")) && s != null && type.equals(s.optString("type"))) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The other side sends a signal to the room, as the call screens do. */
    static void send(StompClient client, String roomId, int from, JSONObject signal) throws Exception {
        client.send("/app/signal/" + roomId, new JSONObject().put("from", String.valueOf(from)).put("signal", signal).toString())
                .blockingAwait();
    }

    /** The user taps "Allow" in the permission dialog on screen; the framework grants and delivers the answer. */
    static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no permission dialog on screen", dialog);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        Host.idle();
    }

    /** The incoming call dialog on the messenger's main screen, once its view is made, or null. */
    static DialogFragment callDialog(FragmentActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("IncomingCallDialog");
        return dialog != null && dialog.getView() != null ? dialog : null;
    }

    /** Lays a list out at full length, so every row is bound. */
    static RecyclerView laidOut(RecyclerView list) {
        Host.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }
}
