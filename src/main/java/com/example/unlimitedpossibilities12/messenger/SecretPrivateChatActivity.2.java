/*
 * Sets up and uses per-user key material for end-to-end encrypted chat messages with libsodium's
 * crypto_box. initializeKeys either generates a new key pair or reloads the stored public key,
 * then caches it and uploads it over REST and, after a successful upload, over STOMP. The private
 * key is sealed with crypto_secretbox under a random key, and the ciphertext, nonce and that key
 * are written to default SharedPreferences; getPrivateKeyFromKeystore reverses this.
 * encryptMessage combines the local private key with a recipient public key, which is fetched with
 * retries and falls back to a preferences cache. It yields a JSON string of unpadded Base64
 * ciphertext and nonce. All keys depend on currentUserId, which must be set before these methods
 * run.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.PublicKeyRequest;
import com.example.unlimitedpossibilities12.api.PublicKeyResponse;
import com.goterl.lazysodium.SodiumAndroid;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

/**
 * Acts as the message-action listener for the secret-chat adapter and owns the REST client, STOMP
 * client and sodium binding that the key and encryption methods below share.
 */
public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    /**
     * Used only for the optional WebSocket announcement of the public key; when it is null or not
     * connected, that step is skipped with a warning.
     */
    private StompClient stompClient;
    private ApiService apiService;
    /**
     * Suffix of every key alias and preference key: a value of 7 gives "secret_chat_key_7" and
     * "public_key_7", so it must be assigned before initializeKeys or encryptMessage run.
     */
    private int currentUserId;

    /**
     * Bound to the looper of the thread that constructs the activity; it schedules the 2000 ms
     * delayed retries of public key fetches.
     */
    private Handler handler = new Handler();
    /**
     * Native libsodium binding; the calls used here return 0 on success, and the callers check for
     * that.
     */
    private com.goterl.lazysodium.SodiumAndroid sodium = new com.goterl.lazysodium.SodiumAndroid();


    /**
     * Ensures a key pair exists for currentUserId and republishes the public key on every call.
     * Any exception is logged and shown as a long toast instead of propagating.
     */
    private void initializeKeys() {
        try {
            // The Android key store must be loaded with null before containsAlias can be queried;
            // only the presence of the alias is used, to pick a branch.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String alias = "secret_chat_key_" + currentUserId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String publicKeyAlias = "public_key_" + currentUserId;

            if (!keyStore.containsAlias(alias)) {
                // Generate key pair using lazysodium
                byte[] privateKey = new byte[32];
                byte[] publicKey = new byte[32];
                // Both buffers are 32 bytes, the crypto_box public and secret key sizes, and
                // crypto_box_keypair fills them in place.
                sodium.crypto_box_keypair(publicKey, privateKey);

                // Encrypt the private key and store it
                savePrivateKeyToKeystore(privateKey, alias);

                // Save public key to SharedPreferences
                String publicKeyBase64 = android.util.Base64.encodeToString(publicKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                // The public key is URL_SAFE Base64 with '=' padding stripped: 32 bytes encode to
                // 44 characters with one '=', so the stored string has 43. It goes both to default
                // preferences and to the "public_keys" cache used by fetch fallbacks.
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();
                cachePublicKey(currentUserId, publicKeyBase64);
                Log.d("SecretPrivateChatActivity", "Generated new key pair for userId: " + currentUserId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());

                // The upload happens after local storage, so a failed upload still leaves a usable
                // key pair; its outcome is only logged.
                sendPublicKeyToServer(publicKeyBase64);
            } else {
                // Retrieve public key from SharedPreferences
                String publicKeyBase64 = prefs.getString(publicKeyAlias, null);
                // This branch means the alias exists but no public key string was saved; throwing
                // sends control to the catch below, which reports the failure without uploading
                // anything.
                if (publicKeyBase64 == null) {
                    Log.e("SecretPrivateChatActivity", "Public key not found in SharedPreferences for userId: " + currentUserId);
                    throw new IllegalStateException("Public key missing for existing private key");
                }
                // Stripping padding caches and sends older strings saved with '=' in the same
                // 43-character form as freshly generated ones.
                publicKeyBase64 = publicKeyBase64.replace("=", ""); // Ensure no padding
                cachePublicKey(currentUserId, publicKeyBase64);
                Log.d("SecretPrivateChatActivity", "Retrieved public key for userId: " + currentUserId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());

                // Resend public key
                sendPublicKeyToServer(publicKeyBase64);
            }
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error initializing keys: " + e.getMessage());
            Toast.makeText(this, "Failed to initialize encryption keys", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seals the raw private key with crypto_secretbox under a fresh random 32-byte key and 24-byte
     * nonce. Failures are logged and toasted on the UI thread but not rethrown, so initializeKeys
     * still continues and uploads the public key.
     */
    private void savePrivateKeyToKeystore(byte[] privateKey, String alias) {
        try {
            // Generate a secret key for encrypting the private key
            byte[] secretBoxKey = new byte[32]; // secretbox key size
            sodium.randombytes_buf(secretBoxKey, secretBoxKey.length);

            // Generate a nonce
            byte[] nonce = new byte[24];
            sodium.randombytes_buf(nonce, nonce.length);

            // Encrypt the private key
            byte[] encryptedPrivateKey = new byte[privateKey.length + 16];
            // Secretbox output is the input plus a 16-byte authenticator, so a 32-byte private key
            // becomes 48 bytes, which encode to 64 Base64 characters with no padding.
            int result = sodium.crypto_secretbox_easy(
                    encryptedPrivateKey,
                    privateKey,
                    privateKey.length,
                    nonce,
                    secretBoxKey
            );

            if (result != 0) {
                throw new RuntimeException("Failed to encrypt private key");
            }

            // Save the encrypted private key, nonce and secretbox key to SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String encryptedKeyBase64 = android.util.Base64.encodeToString(encryptedPrivateKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
            String nonceBase64 = android.util.Base64.encodeToString(nonce, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
            String secretBoxKeyBase64 = android.util.Base64.encodeToString(secretBoxKey, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");

            // The three values share one editor and one apply(), under names prefixed with the
            // alias; getPrivateKeyFromKeystore reads the same three names back.
            prefs.edit()
                    .putString("encrypted_private_key_" + alias, encryptedKeyBase64)
                    .putString("nonce_" + alias, nonceBase64)
                    .putString("secretbox_key_" + alias, secretBoxKeyBase64)
                    .apply();

            Log.d("SecretPrivateChatActivity", "Private key encrypted and saved to SharedPreferences for alias: " + alias);
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error saving private key: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to save private key", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Rebuilds the alias from currentUserId, decodes the three stored strings and opens the
     * secretbox. Returns null rather than throwing when a value is missing, decoding fails or
     * authentication fails.
     */
    private byte[] getPrivateKeyFromKeystore() {
        try {
            // Retrieve the encrypted private key, nonce, and secretbox key from SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String alias = "secret_chat_key_" + currentUserId;
            String encryptedKeyBase64 = prefs.getString("encrypted_private_key_" + alias, null);
            String nonceBase64 = prefs.getString("nonce_" + alias, null);
            String secretBoxKeyBase64 = prefs.getString("secretbox_key_" + alias, null);

            // Any one missing value makes decryption impossible, so a partial set is treated like
            // no key at all.
            if (encryptedKeyBase64 == null || nonceBase64 == null || secretBoxKeyBase64 == null) {
                Log.e("SecretPrivateChatActivity", "Encrypted private key, nonce or secretbox key not found for alias: " + alias);
                return null;
            }

            // Decode Base64
            byte[] encryptedPrivateKey = decodeBase64(encryptedKeyBase64);
            byte[] nonce = decodeBase64(nonceBase64);
            byte[] secretBoxKey = decodeBase64(secretBoxKeyBase64);

            // Decrypt the private key
            byte[] decryptedPrivateKey = new byte[encryptedPrivateKey.length - 16];
            // Plaintext length is ciphertext length minus the 16-byte tag: 48 stored bytes give
            // the 32-byte private key back. A stored value shorter than 16 bytes makes the array
            // size negative, and the catch turns that into null.
            int result = sodium.crypto_secretbox_open_easy(
                    decryptedPrivateKey,
                    encryptedPrivateKey,
                    encryptedPrivateKey.length,
                    nonce,
                    secretBoxKey
            );

            // A nonzero result means the tag did not verify against the stored key and nonce.
            if (result != 0) {
                Log.e("SecretPrivateChatActivity", "Failed to decrypt private key for alias: " + alias);
                return null;
            }

            Log.d("SecretPrivateChatActivity", "Private key retrieved and decrypted for alias: " + alias);
            return decryptedPrivateKey;
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error retrieving private key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the URL_SAFE alphabet written by this class first and falls back to the standard
     * alphabet, for example for strings using '+' and '/'. If the fallback also fails, its
     * IllegalArgumentException reaches the caller.
     */
    private byte[] decodeBase64(String base64Str) {
        try {
            return android.util.Base64.decode(base64Str, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.w("SecretPrivateChatActivity", "Failed to decode Base64 as URL_SAFE, trying DEFAULT: " + e.getMessage());
            return android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT);
        }
    }

    /**
     * Uploads over REST first and, only on a 2xx status, announces the same key on this user's
     * STOMP destination. Both steps are asynchronous and only logged, so callers never learn
     * whether publication succeeded.
     */
    private void sendPublicKeyToServer(String publicKey) {
        PublicKeyRequest request = new PublicKeyRequest((long) currentUserId, publicKey); // Convert int to long
        apiService.uploadPublicKey(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d("SecretPrivateChatActivity", "Public key uploaded successfully for userId: " + currentUserId);
                    // Отправляем через WebSocket
                    if (stompClient != null && stompClient.isConnected()) {
                        try {
                            JSONObject json = new JSONObject();
                            // The payload is {"userId": id, "publicKey": key}; with id 7 it goes
                            // to "/app/publicKey/7".
                            json.put("userId", currentUserId);
                            json.put("publicKey", publicKey);
                            String destination = "/app/publicKey/" + currentUserId;
                            // The send Completable is subscribed on the io scheduler and its
                            // result observed on the main thread, where only log lines are
                            // written.
                            stompClient.send(destination, json.toString())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            () -> Log.d("SecretPrivateChatActivity", "Public key sent via WebSocket for userId: " + currentUserId),
                                            throwable -> Log.e("SecretPrivateChatActivity", "Error sending public key via WebSocket: " + throwable.getMessage())
                                    );
                        } catch (Exception e) {
                            Log.e("SecretPrivateChatActivity", "Error preparing public key JSON for WebSocket: " + e.getMessage());
                        }
                    } else {
                        Log.w("SecretPrivateChatActivity", "StompClient not connected, skipping WebSocket public key update");
                    }
                } else {
                    try {
                        // Reading the error body can throw IOException, which the inner catch
                        // handles.
                        Log.e("SecretPrivateChatActivity", "Failed to upload public key: code=" + response.code() + ", error=" + response.errorBody().string());
                    } catch (IOException e) {
                        Log.e("SecretPrivateChatActivity", "Error reading error body: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error uploading public key: " + t.getMessage());
            }
        });
    }

    /**
     * Reads the fallback cache in the separate "public_keys" preferences file, not the default
     * preferences, and returns null when the user id was never cached.
     */
    private String getCachedPublicKey(long userId) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        return prefs.getString("public_key_" + userId, null);
    }

    /**
     * Overwrites any earlier entry; it is written both for the user's own key at startup and for
     * each successfully fetched key.
     */
    private void cachePublicKey(long userId, String publicKey) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        prefs.edit().putString("public_key_" + userId, publicKey).apply();
    }

    /**
     * Entry point for key lookup with a budget of three retries, so up to four requests in total.
     */
    private void fetchPublicKey(long userId, retrofit2.Callback<String> callback) {
        fetchPublicKeyWithRetry(userId, callback, 3); // 3 повтора
    }

    /**
     * Delivers results through the given Callback with a null Call, so callers must read only the
     * Response or Throwable. Successful fetches refresh the cache, and final failures fall back to
     * the cached key before an error is reported.
     */
    private void fetchPublicKeyWithRetry(long userId, retrofit2.Callback<String> callback, int retries) {
        Log.d("SecretPrivateChatActivity", "Fetching public key for userId: " + userId + ", retries left: " + retries);
        apiService.getPublicKey(userId).enqueue(new retrofit2.Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(retrofit2.Call<PublicKeyResponse> call, retrofit2.Response<PublicKeyResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String publicKey = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for userId: " + userId + ": " + publicKey);
                    cachePublicKey(userId, publicKey);
                    callback.onResponse(null, retrofit2.Response.success(publicKey));
                } else if (retries > 0 && response.code() == 404) {
                    Log.w("SecretPrivateChatActivity", "Failed to fetch public key for userId: " + userId + ", code=" + response.code() + ", retrying...");
                    // The retry is posted to handler, so the next request is issued from that
                    // handler's looper with the budget reduced by one.
                    handler.postDelayed(() -> fetchPublicKeyWithRetry(userId, callback, retries - 1), 2000);
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to fetch public key for userId: " + userId + ", code=" + response.code());
                    String cachedKey = getCachedPublicKey(userId);
                    if (cachedKey != null) {
                        Log.d("SecretPrivateChatActivity", "Using cached public key for userId: " + userId + ": " + cachedKey);
                        callback.onResponse(null, retrofit2.Response.success(cachedKey));
                    } else {
                        Log.e("SecretPrivateChatActivity", "No cached public key available for userId: " + userId);
                        // With no cached key, the HTTP status and error body are passed on as an
                        // error Response, not through onFailure.
                        callback.onResponse(null, retrofit2.Response.error(response.code(), response.errorBody()));
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<PublicKeyResponse> call, Throwable t) {
                // Network or conversion failures are retried whatever their cause, with the same
                // 2000 ms delay and retry budget as 404 answers.
                if (retries > 0) {
                    Log.w("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage() + ", retrying...");
                    handler.postDelayed(() -> fetchPublicKeyWithRetry(userId, callback, retries - 1), 2000);
                } else {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage());
                    String cachedKey = getCachedPublicKey(userId);
                    if (cachedKey != null) {
                        Log.d("SecretPrivateChatActivity", "Using cached public key for userId: " + userId + ": " + cachedKey);
                        callback.onResponse(null, retrofit2.Response.success(cachedKey));
                    } else {
                        Log.e("SecretPrivateChatActivity", "No cached public key available for userId: " + userId);
                        // Only this path reaches callback.onFailure, and it carries the last
                        // Throwable.
                        callback.onFailure(null, t);
                    }
                }
            }
        });
    }

    /**
     * Returns a future that completes with a JSON string holding "encryptedContent" and "nonce",
     * or completes exceptionally when a key is missing or invalid or encryption fails. Null or
     * empty content completes normally with null, so callers must check for null before sending.
     */
    private CompletableFuture<String> encryptMessage(String content, long recipientId) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            if (content == null || content.isEmpty()) {
                Log.w("SecretPrivateChatActivity", "Attempting to encrypt empty message");
                future.complete(null);
                return future;
            }
            Log.d("SecretPrivateChatActivity", "Encrypting message: length=" + content.length() + ", recipientId=" + recipientId);

            // Получение приватного ключа
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                Log.e("SecretPrivateChatActivity", "Private key not found for alias: secret_chat_key_" + currentUserId);
                future.completeExceptionally(new Exception("Private key not found"));
                return future;
            }
            Log.d("SecretPrivateChatActivity", "Private key: length=" + privateKey.length);

            // Получение публичного ключа
            fetchPublicKeyAsync(recipientId).whenComplete((publicKeyStr, throwable) -> {
                if (throwable != null) {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + recipientId + ", error=" + throwable.getMessage());
                    future.completeExceptionally(throwable);
                    return;
                }

                // A null key without an exception is also treated as a failure.
                if (publicKeyStr == null) {
                    Log.e("SecretPrivateChatActivity", "Public key is null for userId: " + recipientId);
                    future.completeExceptionally(new Exception("Failed to fetch recipient public key"));
                    return;
                }

                try {
                    Log.d("SecretPrivateChatActivity", "Fetched public key for recipientId=" + recipientId + ", publicKeyBase64=" + publicKeyStr);
                    byte[] publicKey = decodeBase64(publicKeyStr);
                    String publicKeyHex = bytesToHex(publicKey);
                    Log.d("SecretPrivateChatActivity", "Public key bytes: length=" + publicKey.length + ", hex=" + publicKeyHex);

                    if (!isValidBase64(publicKeyStr)) throw new Exception("Invalid public key base64: " + publicKeyStr);
                    // crypto_box needs 32-byte public and secret keys; a 43-character unpadded
                    // string decodes to exactly 32 bytes, and any other length is rejected before
                    // encryption.
                    if (publicKey.length != 32) {
                        throw new Exception("Invalid public key length: " + publicKey.length + ", expected=32");
                    }
                    if (privateKey.length != 32) {
                        throw new Exception("Invalid private key length: " + privateKey.length + ", expected=" + 32);
                    }

                    // Генерация nonce
                    byte[] nonce = new byte[24];
                    // Each message gets a fresh random 24-byte nonce, sent with the ciphertext
                    // because the recipient needs it to open the box. The 24 bytes encode to 32
                    // Base64 characters, so stripping '=' leaves the nonce unchanged.
                    sodium.randombytes_buf(nonce, nonce.length);
                    String nonceBase64 = android.util.Base64.encodeToString(nonce, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                    String nonceHex = bytesToHex(nonce);
                    Log.d("SecretPrivateChatActivity", "Nonce: length=" + nonce.length + ", base64=" + nonceBase64 + ", hex=" + nonceHex);

                    // Шифрование
                    byte[] messageBytes = content.getBytes(StandardCharsets.UTF_8);
                    Log.d("SecretPrivateChatActivity", "Message bytes: length=" + messageBytes.length);
                    // crypto_box_easy adds a 16-byte authenticator: the 2-byte UTF-8 message "hi"
                    // yields 18 bytes, encoded as 24 characters.
                    byte[] encryptedContent = new byte[messageBytes.length + 16];
                    // Takes the recipient's public key and this user's private key, so the
                    // recipient opens the box with their private key and this user's public key.
                    int result = sodium.crypto_box_easy(encryptedContent, messageBytes, messageBytes.length, nonce, publicKey, privateKey);

                    if (result != 0) throw new Exception("Encryption failed, result=" + result);

                    String encryptedContentBase64 = android.util.Base64.encodeToString(encryptedContent, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP).replace("=", "");
                    String encryptedContentHex = bytesToHex(encryptedContent);
                    Log.d("SecretPrivateChatActivity", "Encrypted output: encryptedContentBase64=" + encryptedContentBase64 + ", encryptedContentHex=" + encryptedContentHex + ", nonceBase64=" + nonceBase64 + ", nonceHex=" + nonceHex + ", encryptedBytesLength=" + encryptedContent.length);

                    if (!isValidBase64(encryptedContentBase64) || !isValidBase64(nonceBase64)) {
                        throw new Exception("Invalid base64 output: encryptedContentBase64=" + encryptedContentBase64 + ", nonceBase64=" + nonceBase64);
                    }

                    JSONObject result_json = new JSONObject();
                    result_json.put("encryptedContent", encryptedContentBase64);
                    result_json.put("nonce", nonceBase64);
                    Log.d("SecretPrivateChatActivity", "Encryption successful: resultJson=" + result_json.toString());

                    future.complete(result_json.toString());
                } catch (Exception e) {
                    Log.e("SecretPrivateChatActivity", "Error encrypting message: " + e.getMessage(), e);
                    future.completeExceptionally(e);
                }
            });
        } catch (Exception e) {
            // Catches failures raised before the asynchronous fetch starts; errors inside the
            // callback are handled by its own catch.
            Log.e("SecretPrivateChatActivity", "Error starting encryption: " + e.getMessage());
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Formats each byte as two lowercase hex digits, negative bytes included: {0x0a, (byte)0xff}
     * gives "0aff". It feeds only debug log lines.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Returns true if either the URL_SAFE or the standard alphabet decodes the string, matching
     * the two attempts in decodeBase64, but discards the bytes.
     */
    private boolean isValidBase64(String str) {
        try {
            android.util.Base64.decode(str, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
            return true;
        } catch (IllegalArgumentException e) {
            try {
                android.util.Base64.decode(str, android.util.Base64.DEFAULT);
                return true;
            } catch (IllegalArgumentException e2) {
                return false;
            }
        }
    }

}
