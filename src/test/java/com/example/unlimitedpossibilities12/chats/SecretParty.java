package com.example.unlimitedpossibilities12.chats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.goterl.lazysodium.SodiumAndroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ua.naiksoftware.stomp.StompClient;

/**
 * The secret-chat tests' partner, played through the stub server: account and key over REST, messages over STOMP,
 * their own libsodium key pair made here; plus the steps on the app's side that several tests take.
 */
final class SecretParty {
    private static final SodiumAndroid SODIUM = new SodiumAndroid();
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 7, 7, 7};

    final String name;
    final int id;
    final long keyId;
    byte[] publicKey = new byte[32], secretKey = new byte[32];
    /** What the server told this user on /topic/notifications/{id}. */
    final List<String> notifications = new CopyOnWriteArrayList<>();
    private final StompClient stomp = Chats.stomp();

    /** Registers the user, makes and uploads their key pair and listens for their notifications. */
    SecretParty(String name) throws Exception {
        this.name = name;
        id = Chats.user(name);
        SODIUM.crypto_box_keypair(publicKey, secretKey);
        keyId = Chats.post("/api/public_keys", new JSONObject().put("userId", id).put("publicKey", b64(publicKey)).toString()).getLong("id");
        stomp.topic("/topic/notifications/" + id).subscribe(m -> notifications.add(m.getPayload()));
    }

    /** A new key pair that the server has not been told about (a reset phone, say). */
    void forgetKeys() {
        SODIUM.crypto_box_keypair(publicKey = new byte[32], secretKey = new byte[32]);
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
    }

    static byte[] unb64(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** A user's current public key as the server hands it out. */
    static byte[] keyOf(int userId) throws Exception {
        return unb64(new JSONObject(Chats.http("GET", "/api/public_keys/" + userId, null)).getString("publicKey"));
    }

    /** crypto_box for the holder of {@code to}: [ciphertext, nonce], written as the app writes them. */
    String[] box(byte[] plain, byte[] to) {
        byte[] nonce = new byte[24], out = new byte[plain.length + 16];
        SODIUM.randombytes_buf(nonce, nonce.length);
        SODIUM.crypto_box_easy(out, plain, plain.length, nonce, to, secretKey);
        return new String[]{b64(out), b64(nonce)};
    }

    /** Opens a box from the holder of {@code from}; null when it does not open. */
    byte[] open(byte[] cipher, String nonce, byte[] from) {
        byte[] out = new byte[cipher.length - 16];
        return SODIUM.crypto_box_open_easy(out, cipher, cipher.length, unb64(nonce), from, secretKey) == 0 ? out : null;
    }

    /** Creates the secret chat with {@code other} as this user's profile screen does; the server lists it for both. */
    long secretChatWith(String other) throws Exception {
        String chat = other.compareTo(name) < 0 ? other + "_" + name + "_secret" : name + "_" + other + "_secret";
        return Chats.post("/api/chats", new JSONObject().put("name", chat).put("isPrivate", true).put("isSecret", true).toString()).getLong("id");
    }

    /**
     * Sends a message encrypted for {@code to} over STOMP as the app does (for a file or voice note, {@code plain} is its
     * {"fileName","mimeType"} and the encrypted file is uploaded after the message is stored).
     */
    void send(long chatId, String type, String plain, byte[] file, String fileName, String mime, byte[] to) throws Exception {
        String[] box = box(plain.getBytes(StandardCharsets.UTF_8), to);
        stomp.send("/app/sendMessage/chat/" + chatId, new JSONObject().put("content", "").put("messageType", type)
                .put("encryptedContent", box[0]).put("nonce", box[1])
                .put("sender", new JSONObject().put("id", id).put("username", name)).toString()).blockingAwait();
        if (file == null) return;
        JSONObject sent = null;
        for (int round = 0; sent == null; round++) {
            if (round == 500) throw new AssertionError("the server did not store " + name + "'s message");
            Thread.sleep(20);
            JSONArray all = Chats.messages(chatId);
            for (int i = 0; i < all.length(); i++) {
                if (box[0].equals(all.getJSONObject(i).optString("encryptedContent"))) sent = all.getJSONObject(i);
            }
        }
        String[] fileBox = box(file, to);
        Chats.http("POST", "/api/messages/upload_encrypted_file", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(unb64(fileBox[0]), MediaType.get(mime)))
                .addFormDataPart("nonce", fileBox[1]).addFormDataPart("messageId", sent.getString("id")).build());
    }

    /** The newest message of this type from {@code senderId} in the chat (a file or voice note once uploaded), or null. */
    static JSONObject last(long chatId, int senderId, String type) throws Exception {
        JSONArray all = Chats.messages(chatId);
        JSONObject found = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getJSONObject("sender").getInt("id") == senderId && type.equals(m.optString("messageType"))
                    && (type.equals("text") || m.has("fileUrl"))) found = m;
        }
        return found;
    }

    /** The text (or file metadata) of message {@code m}, from the holder of {@code from}. */
    String read(JSONObject m, byte[] from) throws Exception {
        return new String(open(unb64(m.getString("encryptedContent")), m.getString("nonce"), from), StandardCharsets.UTF_8);
    }

    /** Downloads the encrypted file of message {@code m} and opens it. */
    byte[] readFile(JSONObject m, byte[] from) throws Exception {
        JSONObject meta = new JSONObject(Chats.http("GET", "/api/messages/file_metadata/" + m.getLong("id"), null));
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(meta.getString("fileUrl")).build()).execute()) {
            return open(r.body().bytes(), meta.getString("nonce"), from);
        }
    }

    // ---- the app's side ----

    /** From the messenger's main screen: finds {@code partner} in the Users tab, opens the profile and its "Open Secret Chat". */
    static Activity openChat(Activity main, String partner) {
        ((EditText) main.findViewById(R.id.search_users_edit_text)).setText(partner);
        RecyclerView users = main.findViewById(R.id.users_recycler_view);
        Chats.waitFor(partner + " listed", () -> Chats.rows(users).size() == 1);
        users.getChildAt(0).performClick();
        Activity profile = Host.follow(main);
        TextView name = profile.findViewById(R.id.username_text_view);
        Chats.waitFor("profile", () -> name.getText().toString().contains(partner));
        profile.findViewById(R.id.menu_button).performClick();
        Chats.choose(0);
        Chats.waitFor("secret chat started", () -> shadowOf(profile).peekNextStartedActivity() != null);
        Activity chat = Host.follow(profile);
        TextView title = chat.findViewById(R.id.chat_name_text_view);
        Chats.waitFor("partner shown", () -> title.getText().toString().equals(partner));
        return chat;
    }

    /** What each row of the chat shows: its text, its file line, or "audio" for a player. */
    static List<String> rows(Activity chat) {
        List<String> out = new ArrayList<>();
        for (View row : Chats.rows(chat.findViewById(R.id.message_list))) {
            String text = Chats.text(row, R.id.content_text_view), file = Chats.text(row, R.id.file_link_container);
            out.add(text != null ? text : file != null ? file : row.findViewById(R.id.audio_container).getVisibility() == View.VISIBLE ? "audio" : "");
        }
        return out;
    }

    /** Waits until the chat's rows show {@code expected}; a time-out names what they showed. */
    static void waitForRows(Activity chat, String... expected) {
        try {
            Chats.waitFor("rows " + Arrays.asList(expected), () -> rows(chat).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", rows were " + rows(chat));
        }
    }

    /** Taps the right end of the message field: its microphone, or its send icon once there is something to send. */
    static void tapRightIcon(Activity chat) {
        EditText input = chat.findViewById(R.id.input_message);
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, input.getRight() - 1, 1, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getRight() - 1, 1, 0));
    }

    void close() {
        stomp.disconnect();
    }
}
