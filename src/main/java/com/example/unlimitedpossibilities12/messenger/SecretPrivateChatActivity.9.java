package com.example.unlimitedpossibilities12.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.PublicKeyResponse;
import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.naiksoftware.stomp.StompClient;

public class SecretPrivateChatActivity extends AppCompatActivity implements SecretMessageAdapter.OnMessageActionListener {

    private ApiService apiService;
    private StompClient stompClient;
    private String username;
    private long chatId;
    private int currentUserId;
    private CallService callService;
    private SecretMessageAdapter messageAdapter;
    private TextView tvTyping;
    private long partnerId = -1L;
    private boolean isBound = false;
    private Runnable typingHideRunnable;
    private String currentTypingName = null;
    private BroadcastReceiver typingReceiver;
    private final Handler typingHandler;

    private void subscribeToPartnerPublicKey() {
        if (!isBound || callService == null || stompClient == null || !stompClient.isConnected()) {
            Log.w("SecretPrivateChatActivity", "Cannot subscribe to partner public key: StompClient not ready or not bound");
            return;
        }

        if (partnerId == -1L) {
            Log.w("SecretPrivateChatActivity", "Partner ID not available, subscription to public key deferred");
            return;
        }

        String destination = "/topic/publicKey/" + partnerId;
        stompClient.topic(destination)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    try {
                        String payload = message.getPayload();
                        JSONObject json = new JSONObject(payload);
                        String publicKeyBase64 = json.getString("publicKey");
                        cachePublicKey(partnerId, publicKeyBase64);
                        Log.d("SecretPrivateChatActivity", "Received updated public key for partnerId=" + partnerId + ": " + publicKeyBase64);
                    } catch (Exception e) {
                        Log.e("SecretPrivateChatActivity", "Error parsing public key update: " + e.getMessage());
                    }
                }, throwable -> Log.e("SecretPrivateChatActivity", "Error subscribing to public key for partnerId=" + partnerId + ": " + throwable.getMessage()));
        Log.d("SecretPrivateChatActivity", "Subscribed to public key updates for partnerId=" + partnerId);
    }

    private CompletableFuture<String> fetchPublicKeyByIdAsync(long publicKeyId) {
        CompletableFuture<String> future = new CompletableFuture<>();

        Log.d("SecretPrivateChatActivity", "Fetching public key by publicKeyId: " + publicKeyId);
        apiService.getPublicKeyById(publicKeyId).enqueue(new Callback<PublicKeyResponse>() {
            @Override
            public void onResponse(Call<PublicKeyResponse> call, Response<PublicKeyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getPublicKey() != null) {
                    String publicKeyBase64 = response.body().getPublicKey();
                    Log.d("SecretPrivateChatActivity", "Successfully fetched public key for publicKeyId: " + publicKeyId + ", publicKeyBase64=" + publicKeyBase64);
                    cachePublicKeyById(publicKeyId, publicKeyBase64);
                    future.complete(publicKeyBase64);
                } else {
                    String error = "Failed to fetch public key for publicKeyId: " + publicKeyId + ", code=" + response.code();
                    Log.e("SecretPrivateChatActivity", error);
                    future.completeExceptionally(new Exception(error));
                }
            }

            @Override
            public void onFailure(Call<PublicKeyResponse> call, Throwable t) {
                String error = "Error fetching public key for publicKeyId: " + publicKeyId + ", error=" + t.getMessage();
                Log.e("SecretPrivateChatActivity", error);
                future.completeExceptionally(t);
            }
        });

        return future;
    }

    private void cachePublicKeyById(long publicKeyId, String publicKeyBase64) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        prefs.edit().putString("public_key_by_id_" + publicKeyId, publicKeyBase64).apply();
        Log.d("SecretPrivateChatActivity", "Cached public key for publicKeyId=" + publicKeyId + ": " + publicKeyBase64);
    }

    private String getCachedPublicKeyById(long publicKeyId) {
        SharedPreferences prefs = getSharedPreferences("public_keys", MODE_PRIVATE);
        String publicKeyBase64 = prefs.getString("public_key_by_id_" + publicKeyId, null);
        if (publicKeyBase64 != null) {
            Log.d("SecretPrivateChatActivity", "Retrieved cached public key for publicKeyId=" + publicKeyId + ": " + publicKeyBase64);
        }
        return publicKeyBase64;
    }

    private void sendTypingEvent(boolean isTyping) {
        if (stompClient != null && stompClient.isConnected()) {
            try {
                JSONObject typingJson = new JSONObject();
                typingJson.put("messageType", isTyping ? "TYPING" : "STOP_TYPING");
                typingJson.put("sender", new JSONObject().put("id", currentUserId).put("username", username));
                typingJson.put("chat", new JSONObject().put("id", chatId));

                String destination = "/app/typing/" + chatId;
                stompClient.send(destination, typingJson.toString())
                        .subscribe(() -> Log.d("SecretPrivateChatActivity", "Typing sent: " + (isTyping ? "TYPING" : "STOP_TYPING")),
                                throwable -> Log.e("SecretPrivateChatActivity", "Failed to send typing", throwable));
            } catch (Exception e) {
                Log.e("SecretPrivateChatActivity", "Error preparing typing JSON", e);
            }
        } else {
            Log.w("SecretPrivateChatActivity", "Cannot send typing: Stomp not connected");
        }
    }

    private void showTypingIndicator(String name) {
        currentTypingName = name;
        if (tvTyping != null) {
            tvTyping.setText(name + " печатает…");
            tvTyping.setVisibility(View.VISIBLE);
            Log.d("SecretPrivateChatActivity", "Showing typing: " + name);
        }
    }

    private void hideTypingIndicator() {
        if (tvTyping != null) {
            tvTyping.setVisibility(View.GONE);
        }
        currentTypingName = null;
        Log.d("SecretPrivateChatActivity", "Hiding typing indicator");
    }

    private void registerTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
        }

        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.example.unlimitedpossibilities12.TYPING_EVENT".equals(action)) {
                    long receivedChatId = intent.getLongExtra("chatId", -1L);
                    Log.d("SecretPrivateChatActivity", "Typing event received for chatId=" + receivedChatId + ", current chatId=" + chatId);

                    if (receivedChatId == chatId) {
                        String type = intent.getStringExtra("type");
                        String who = intent.getStringExtra("username");
                        int senderId = intent.getIntExtra("senderId", -1);

                        // Ignore our own typing events
                        if (senderId == currentUserId) {
                            return;
                        }

                        if ("TYPING".equals(type)) {
                            showTypingIndicator(who != null ? who : "Собеседник");

                            if (typingHideRunnable != null) {
                                typingHandler.removeCallbacks(typingHideRunnable);
                            }
                            typingHideRunnable = () -> hideTypingIndicator();
                            typingHandler.postDelayed(typingHideRunnable, 2500L);
                        } else if ("STOP_TYPING".equals(type)) {
                            hideTypingIndicator();
                        }
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(typingReceiver, new IntentFilter("com.example.unlimitedpossibilities12.TYPING_EVENT"));
        Log.d("SecretPrivateChatActivity", "Typing receiver registered for chatId=" + chatId);
    }

    private void unregisterTypingReceiver() {
        if (typingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(typingReceiver);
            typingReceiver = null;
            Log.d("SecretPrivateChatActivity", "Typing receiver unregistered");
        }
    }

    private void updatePartnerStatusIndicator() {
        View indicator = findViewById(R.id.partner_status_indicator);
        if (indicator == null) return;

        Boolean online = messageAdapter.getUserOnlineStatus(partnerId);
        boolean isOnline = online != null && online;
        indicator.setVisibility(isOnline ? View.VISIBLE : View.GONE);
        Log.d("SecretPrivateChatActivity", "Updated partner status indicator in toolbar: partnerId=" + partnerId + ", online=" + isOnline);
    }
}
