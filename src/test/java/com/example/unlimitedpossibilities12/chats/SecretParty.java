package com.example.unlimitedpossibilities12.chats;

import android.util.Base64;

import com.goterl.lazysodium.SodiumAndroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import ua.naiksoftware.stomp.StompClient;

/**
 * A second user played through the stub server for the secret-chat and notification tests: account and key
 * over REST, messages over STOMP, and their own libsodium key pair made here.
 */
final class SecretParty {
    private static final SodiumAndroid SODIUM = new SodiumAndroid();

    final String name;
    final int id;
    final byte[] publicKey = new byte[32], secretKey = new byte[32];
    /** Everything received on /topic/notifications/{id}. */
    final List<String> notifications = new CopyOnWriteArrayList<>();
    private final StompClient stomp;

    /** Registers the user, makes and uploads their key pair and listens for their notifications. */
    SecretParty(String name) throws Exception {
        this.name = name;
        id = Chats.user(name);
        SODIUM.crypto_box_keypair(publicKey, secretKey);
        Chats.post("/api/public_keys", new JSONObject().put("userId", id).put("publicKey", b64(publicKey)).toString());
        stomp = Chats.stomp();
        stomp.topic("/topic/notifications/" + id).subscribe(m -> notifications.add(m.getPayload()));
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
    }

    static byte[] unb64(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The other user's current public key as the server hands it out. */
    static byte[] keyOf(int userId) throws Exception {
        return unb64(new JSONObject(Chats.http("GET", "/api/public_keys/" + userId, null)).getString("publicKey"));
    }

    /** crypto_box for {@code to}: [ciphertext, nonce], both as the app writes them. */
    String[] box(byte[] plain, byte[] to) {
        byte[] nonce = new byte[24], out = new byte[plain.length + 16];
        SODIUM.randombytes_buf(nonce, nonce.length);
        SODIUM.crypto_box_easy(out, plain, plain.length, nonce, to, secretKey);
        return new String[]{b64(out), b64(nonce)};
    }

    /** Opens a box from {@code from}; null when it does not open. */
    byte[] open(byte[] cipher, String nonce, byte[] from) {
        byte[] out = new byte[cipher.length - 16];
        return SODIUM.crypto_box_open_easy(out, cipher, cipher.length, unb64(nonce), from, secretKey) == 0 ? out : null;
    }

    /** Sends an encrypted message to the chat over STOMP and returns its server id; a file or voice note is uploaded after. */
    long send(long chatId, String type, String plain, byte[] file, String fileName, String mime, byte[] to) throws Exception {
        String[] box = box(plain.getBytes(StandardCharsets.UTF_8), to);
        stomp.send("/app/sendMessage/chat/" + chatId, new JSONObject().put("content", "").put("messageType", type)
                .put("encryptedContent", box[0]).put("nonce", box[1])
                .put("sender", new JSONObject().put("id", id).put("username", name)).toString()).blockingAwait();
        JSONObject sent = null;
        for (int i = 0; i < 200 && sent == null; i++) {
            JSONArray all = Chats.messages(chatId);
            for (int j = 0; j < all.length(); j++) {
                if (box[0].equals(all.getJSONObject(j).optString("encryptedContent"))) sent = all.getJSONObject(j);
            }
            if (sent == null) Thread.sleep(25);
        }
        if (file != null) {
            String[] fileBox = box(file, to);
            Chats.http("POST", "/api/messages/upload_encrypted_file", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, RequestBody.create(unb64(fileBox[0]), MediaType.get(mime)))
                    .addFormDataPart("nonce", fileBox[1]).addFormDataPart("messageId", String.valueOf(sent.getLong("id"))).build());
        }
        return sent.getLong("id");
    }

    void close() {
        stomp.disconnect();
    }
}
