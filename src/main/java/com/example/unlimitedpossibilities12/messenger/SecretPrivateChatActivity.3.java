package com.example.unlimitedpossibilities12.messenger;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.Message;
import com.example.unlimitedpossibilities12.api.PublicKeyResponse;
import com.example.unlimitedpossibilities12.api.User;
import com.goterl.lazysodium.SodiumAndroid;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {
    private RecyclerView messageList;
    private SecretMessageAdapter messageAdapter;
    private int currentUserId;
    private long partnerId = -1;
    private String username;
    private List<Message> messages = new ArrayList<>();
    private ApiService apiService;
    private MediaPlayer mediaPlayer;
    private ServiceConnection connection;

    private BroadcastReceiver userStatusReceiver;
    private BroadcastReceiver callReceiver;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver endCallReceiver;
    private Handler handler = new Handler();
    private boolean isBound = false;
    private SodiumAndroid sodium = new SodiumAndroid();


    public String decryptMessage(String encryptedContent, String nonce, long senderId, Long publicKeyId) {
        try {
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                throw new Exception("Private key not found");
            }

            String senderPublicKey = getCachedPublicKey(senderId);
            if (senderPublicKey == null && publicKeyId != null) {
                Log.w("SecretPrivateChatActivity", "Public key not found in cache for senderId=" + senderId + ", attempting to fetch by publicKeyId=" + publicKeyId);
                senderPublicKey = getCachedPublicKeyById(publicKeyId);
                if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        Log.e("SecretPrivateChatActivity", "Failed to fetch public key for publicKeyId=" + publicKeyId);
                        future = fetchPublicKeyAsync(senderId);
                        senderPublicKey = future.get(5, TimeUnit.SECONDS);
                        if (senderPublicKey == null) {
                            throw new Exception("Failed to fetch public key for senderId=" + senderId);
                        }
                    }
                    cachePublicKey(senderId, senderPublicKey);
                    cachePublicKeyById(publicKeyId, senderPublicKey);
                    Log.d("SecretPrivateChatActivity", "Fetched and cached public key for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + senderPublicKey);
                } else {
                    cachePublicKey(senderId, senderPublicKey);
                    Log.d("SecretPrivateChatActivity", "Using cached public key for publicKeyId=" + publicKeyId + ": " + senderPublicKey);
                }
            } else if (senderPublicKey == null) {
                Log.w("SecretPrivateChatActivity", "Public key not found in cache for senderId=" + senderId + ", attempting to fetch");
                CompletableFuture<String> future = fetchPublicKeyAsync(senderId);
                senderPublicKey = future.get(5, TimeUnit.SECONDS);
                if (senderPublicKey == null) {
                    throw new Exception("Failed to fetch public key for senderId=" + senderId);
                }
                cachePublicKey(senderId, senderPublicKey);
                Log.d("SecretPrivateChatActivity", "Fetched and cached public key for senderId=" + senderId + ": " + senderPublicKey);
            }

            byte[] publicKeyBytes = decodeBase64(senderPublicKey);
            if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                throw new Exception("Invalid public key: length=" + (publicKeyBytes != null ? publicKeyBytes.length : 0) + ", expected=32");
            }
            if (privateKey.length != 32) {
                throw new Exception("Invalid private key: length=" + privateKey.length + ", expected=32");
            }
            byte[] ciphertext = decodeBase64(encryptedContent);
            if (ciphertext == null || ciphertext.length < 16) {
                throw new Exception("Invalid ciphertext: " + (ciphertext == null ? "null" : "length=" + ciphertext.length));
            }
            byte[] nonceBytes = decodeBase64(nonce);
            if (nonceBytes == null || nonceBytes.length != 24) {
                throw new Exception("Invalid nonce: length=" + (nonceBytes != null ? nonceBytes.length : 0) + ", expected=24");
            }
            byte[] message = new byte[ciphertext.length - 16];
            int result = sodium.crypto_box_open_easy(message, ciphertext, ciphertext.length, nonceBytes, publicKeyBytes, privateKey);
            if (result != 0) {
                throw new Exception("Decryption failed, result=" + result);
            }
            return new String(message, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error decrypting message for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + e.getMessage());
            return null;
        }
    }

    private CompletableFuture<JSONObject> encryptFile(byte[] fileBytes, long recipientId) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        Log.d("SecretPrivateChatActivity", "Starting file encryption for recipientId=" + recipientId + ", fileSize=" + (fileBytes != null ? fileBytes.length : "null"));

        try {
            if (fileBytes == null || fileBytes.length == 0) {
                Log.e("SecretPrivateChatActivity", "Invalid file bytes: null or empty");
                runOnUiThread(() -> Toast.makeText(this, "Invalid file data", Toast.LENGTH_SHORT).show());
                future.completeExceptionally(new Exception("Invalid file data"));
                return future;
            }

            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null || privateKey.length != 32) {
                Log.e("SecretPrivateChatActivity", "Private key invalid for userId: " + currentUserId);
                runOnUiThread(() -> Toast.makeText(this, "Invalid private key", Toast.LENGTH_SHORT).show());
                future.completeExceptionally(new Exception("Invalid private key"));
                return future;
            }

            CompletableFuture<String> publicKeyFuture = fetchPublicKeyAsync(recipientId);
            publicKeyFuture.whenComplete((resultKey, throwable) -> {
                if (throwable != null || resultKey == null) {
                    Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + recipientId + ", error=" + (throwable != null ? throwable.getMessage() : "null key"));
                    runOnUiThread(() -> Toast.makeText(this, "Public key not found", Toast.LENGTH_SHORT).show());
                    future.completeExceptionally(throwable != null ? throwable : new Exception("Public key not found"));
                    return;
                }

                try {
                    byte[] publicKeyBytes = decodeBase64(resultKey);
                    if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                        Log.e("SecretPrivateChatActivity", "Invalid public key: " + (publicKeyBytes == null ? "null" : "length=" + publicKeyBytes.length));
                        runOnUiThread(() -> Toast.makeText(this, "Invalid public key", Toast.LENGTH_SHORT).show());
                        future.completeExceptionally(new Exception("Invalid public key"));
                        return;
                    }

                    byte[] nonce = new byte[24];
                    sodium.randombytes_buf(nonce, nonce.length);
                    String nonceBase64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");

                    byte[] encryptedFile = new byte[fileBytes.length + 16];
                    int result = sodium.crypto_box_easy(encryptedFile, fileBytes, fileBytes.length, nonce, publicKeyBytes, privateKey);
                    if (result != 0) {
                        Log.e("SecretPrivateChatActivity", "File encryption failed, result=" + result);
                        runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
                        future.completeExceptionally(new Exception("File encryption failed, result=" + result));
                        return;
                    }

                    String encryptedFileBase64 = Base64.encodeToString(encryptedFile, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                    JSONObject result1 = new JSONObject();
                    result1.put("encryptedFile", encryptedFileBase64);
                    result1.put("nonce", nonceBase64);
                    result1.put("publicKey", resultKey);
                    Log.d("SecretPrivateChatActivity", "File encryption successful: nonce=" + nonceBase64 + ", encryptedFileSize=" + encryptedFile.length);
                    future.complete(result1);
                } catch (Exception e) {
                    Log.e("SecretPrivateChatActivity", "Error encrypting file: " + e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
                    future.completeExceptionally(e);
                }
            });
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error starting file encryption: " + e.getMessage(), e);
            runOnUiThread(() -> Toast.makeText(this, "Failed to encrypt file", Toast.LENGTH_SHORT).show());
            future.completeExceptionally(e);
        }

        return future;
    }


    public byte[] decryptFile(byte[] encryptedFile, String nonce, long senderId, Long publicKeyId) {
        try {
            Log.d("SecretPrivateChatActivity", "Starting file decryption: senderId=" + senderId + ", publicKeyId=" + publicKeyId + ", nonce=" + nonce + ", encryptedFileSize=" + (encryptedFile != null ? encryptedFile.length : 0));
            byte[] privateKey = getPrivateKeyFromKeystore();
            if (privateKey == null) {
                throw new Exception("Private key not found for userId=" + currentUserId);
            }
            Log.d("SecretPrivateChatActivity", "Private key retrieved: length=" + privateKey.length);

            String senderPublicKey;
            if (senderId == (long) currentUserId) {
                if (partnerId == -1) {
                    throw new Exception("Partner ID not available for decrypting own file");
                }
                Log.d("SecretPrivateChatActivity", "Decrypting own file, fetching public key for partnerId=" + partnerId);
                senderPublicKey = getCachedPublicKey(partnerId);
                if (senderPublicKey == null && publicKeyId != null) {
                    Log.d("SecretPrivateChatActivity", "Public key not cached for partnerId=" + partnerId + ", fetching by publicKeyId=" + publicKeyId);
                    senderPublicKey = getCachedPublicKeyById(publicKeyId);
                    if (senderPublicKey == null) {
                        CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                        senderPublicKey = future.get(5, TimeUnit.SECONDS);
                        if (senderPublicKey == null) {
                            throw new Exception("Failed to fetch public key for publicKeyId=" + publicKeyId);
                        }
                        cachePublicKey(partnerId, senderPublicKey);
                        cachePublicKeyById(publicKeyId, senderPublicKey);
                    }
                } else if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyAsync(partnerId);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Failed to fetch public key for partnerId=" + partnerId);
                    }
                    cachePublicKey(partnerId, senderPublicKey);
                }
            } else {
                Log.d("SecretPrivateChatActivity", "Decrypting received file, fetching public key for senderId=" + senderId);
                senderPublicKey = getCachedPublicKey(senderId);
                if (senderPublicKey == null && publicKeyId != null) {
                    CompletableFuture<String> future = fetchPublicKeyByIdAsync(publicKeyId);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Failed to fetch public key for publicKeyId=" + publicKeyId);
                    }
                    cachePublicKey(senderId, senderPublicKey);
                    cachePublicKeyById(publicKeyId, senderPublicKey);
                } else if (senderPublicKey == null) {
                    CompletableFuture<String> future = fetchPublicKeyAsync(senderId);
                    senderPublicKey = future.get(5, TimeUnit.SECONDS);
                    if (senderPublicKey == null) {
                        throw new Exception("Public key not found for senderId=" + senderId);
                    }
                    cachePublicKey(senderId, senderPublicKey);
                }

            }

            byte[] publicKeyBytes = decodeBase64(senderPublicKey);
            if (publicKeyBytes == null || publicKeyBytes.length != 32) {
                throw new Exception("Invalid public key: length=" + (publicKeyBytes != null ? publicKeyBytes.length : 0) + ", expected=32");
            }
            Log.d("SecretPrivateChatActivity", "Public key: length=" + publicKeyBytes.length + ", hex=" + bytesToHex(publicKeyBytes));

            if (encryptedFile == null || encryptedFile.length <= 16) {
                throw new Exception("Invalid encrypted file: " + (encryptedFile == null ? "null" : "length=" + encryptedFile.length));
            }
            Log.d("SecretPrivateChatActivity", "Encrypted file: length=" + encryptedFile.length + ", hex=" + bytesToHex(encryptedFile).substring(0, Math.min(64, encryptedFile.length * 2)) + "...");

            byte[] nonceBytes = decodeBase64(nonce);
            if (nonceBytes == null || nonceBytes.length != 24) {
                throw new Exception("Invalid nonce: length=" + (nonceBytes != null ? nonceBytes.length : 0) + ", expected=24");
            }
            Log.d("SecretPrivateChatActivity", "Nonce: length=" + nonceBytes.length + ", hex=" + bytesToHex(nonceBytes));

            byte[] decryptedFile = new byte[encryptedFile.length - 16];
            int result = sodium.crypto_box_open_easy(decryptedFile, encryptedFile, encryptedFile.length, nonceBytes, publicKeyBytes, privateKey);
            if (result != 0) {
                throw new Exception("File decryption failed, result=" + result);
            }
            Log.d("SecretPrivateChatActivity", "File decrypted successfully: length=" + decryptedFile.length);
            return decryptedFile;
        } catch (Exception e) {
            Log.e("SecretPrivateChatActivity", "Error decrypting file for senderId=" + senderId + ", publicKeyId=" + publicKeyId + ": " + e.getMessage(), e);
            return null;
        }
    }

    private CompletableFuture<String> fetchPublicKeyAsync(long userId) {
        CompletableFuture<String> future = new CompletableFuture<>();
        Log.d("SecretPrivateChatActivity", "Fetching public key for userId: " + userId);
        apiService.getPublicKey(userId).enqueue(new Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(Call<PublicKeyResponse> call, Response<PublicKeyResponse> response) {
                Log.d("SecretPrivateChatActivity", "Public key request completed for userId: " + userId + ", responseCode=" + response.code());
                if (response.isSuccessful() && response.body() != null && response.body().getPublicKey() != null) {
                    String publicKey = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for userId: " + userId + ", publicKeyBase64=" + publicKey);
                    future.complete(publicKey);
                } else {
                    String error = "Failed to fetch public key, code=" + (response.errorBody() != null ? response.code() : "unknown");
                    Log.e("SecretPrivateChatActivity", error);
                    future.completeExceptionally(new Exception(error));
                }
            }

            @Override
            public void onFailure(Call<PublicKeyResponse> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error fetching public key for userId: " + userId + ", error=" + t.getMessage());
                future.completeExceptionally(t);
            }
        });
        return future;
    }


    private void validateUserAndFetchData() {
        apiService.getUserByUsername(username).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    currentUserId = response.body().getId();
                    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                    prefs.edit().putInt("userId", currentUserId).putString("username", username).apply();

                    messageAdapter = new SecretMessageAdapter(SecretPrivateChatActivity.this, messages, currentUserId, SecretPrivateChatActivity.this, apiService);
                    messageList.setAdapter(messageAdapter);

                    fetchChatData();
                } else {
                    Log.e("SecretPrivateChatActivity", "Failed to validate user: code=" + response.code());
                    Toast.makeText(SecretPrivateChatActivity.this, "Failed to validate user", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e("SecretPrivateChatActivity", "Error validating user: " + t.getMessage());
                Toast.makeText(SecretPrivateChatActivity.this, "Error validating user: " + t.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(callReceiver, new IntentFilter("com.example.unlimitedpossibilities12.SHOW_CALL_DIALOG"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter("com.example.unlimitedpossibilities12.NEW_MESSAGE"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(endCallReceiver, new IntentFilter("com.example.unlimitedpossibilities12.END_CALL"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userStatusReceiver, new IntentFilter("com.example.unlimitedpossibilities12.USER_STATUS"));
        registerTypingReceiver();
        if (partnerId != -1) {
            requestPartnerStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(callReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(endCallReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userStatusReceiver);
        unregisterTypingReceiver();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            Log.e("SecretPrivateChatActivity", "Error releasing MediaPlayer: " + e.getMessage());
        }

        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        handler.removeCallbacksAndMessages(null);
        unregisterTypingReceiver();
    }
}
