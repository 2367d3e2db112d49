/*
 * Logs a user in from a username/password dialog and prepares their encryption keys. login() sends
 * the trimmed credentials through ApiService; on success, checkAndGenerateKeys creates an X25519
 * key pair when no private key is stored under the user's alias, otherwise reads the
 * stored public key, and uploads the public key. Only after that does the listener receive the
 * user and the dialog close. The private key is sealed with a random secretbox key and kept in
 * default SharedPreferences as three unpadded URL-safe Base64 strings, which
 * getPrivateKeyFromKeystore decodes and opens again. Server calls are asynchronous Retrofit calls
 * whose failures only log or toast.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.LoginRequest;
import com.example.unlimitedpossibilities12.api.PublicKeyRequest;
import com.example.unlimitedpossibilities12.api.User;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.interfaces.SecretBox;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialogFragment extends DialogFragment {

    private static final String TAG = "LoginDialog";
    /**
     * Prefix for the per-user alias: checkAndGenerateKeys appends "_" and the user id, and that
     * alias also keys the three stored private-key entries.
     */
    private static final String KEYSTORE_ALIAS = "secret_chat_key";
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private MaterialButton loginButton;
    private OnLoginListener listener;
    /**
     * One libsodium binding shared by key generation, encryption and decryption.
     */
    private SodiumAndroid sodium = new SodiumAndroid();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);

        usernameEditText = view.findViewById(R.id.username_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        loginButton = view.findViewById(R.id.login_button);

        loginButton.setOnClickListener(v -> login());

        return view;
    }


    /**
     * By onStart the dialog window exists, so its background, animation, size and gravity can be
     * set on it here.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogLoginAnimation);
            // 80% of the screen width: a 1080-pixel screen gives an 864-pixel dialog, and the
            // height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
           window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
            window.setAttributes(layoutParams);
            Log.d(TAG, "Dialog width: " + width + ", Screen width: " +
                    getResources().getDisplayMetrics().widthPixels);
        }
    }

    private void login() {
        // Both fields are trimmed, so whitespace-only input counts as empty and any leading or
        // trailing spaces in the password are not sent.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        if (!username.isEmpty() && !password.isEmpty()) {
            LoginRequest request = new LoginRequest(username, password);
            ApiClient.getApiService().loginUser(request).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        User user = response.body();
                        // Key setup runs synchronously before the listener and dismiss, while
                        // getContext still returns the attached context; its own failures are
                        // caught inside and do not stop the login.
                        checkAndGenerateKeys(user.getId()); // Generate or verify keys
                        if (listener != null) {
                            listener.onLogin(user);
                        }
                        dismiss();
                    } else {
                        // Shows the HTTP status message and leaves the dialog open for another
                        // attempt.
                        if (getContext() != null) {
                            Toast.makeText(getContext(), response.message(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Error logging in", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), "Fields cannot be empty", Toast.LENGTH_SHORT).show();
        }
    }

    public void setOnLoginListener(OnLoginListener listener) {
        this.listener = listener;
    }

    public interface OnLoginListener {
        void onLogin(User user);
    }

    /**
     * Works out the user's public key, creating and storing a new pair or reading the saved one,
     * then uploads it; any exception on the way skips the upload.
     */
    private void checkAndGenerateKeys(long userId) {
        try {
            String privateKeyAlias = KEYSTORE_ALIAS + "_" + userId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String publicKeyAlias = "public_key_" + userId;
            String publicKeyBase64;

            if (!prefs.contains("encrypted_private_key_" + privateKeyAlias)) {
                // Generate new X25519 key pair for user
                byte[] privateKey = new byte[Box.SECRETKEYBYTES];
                byte[] publicKey = new byte[Box.SECRETKEYBYTES];
                // crypto_box_keypair fills both arrays, the public key in the first argument and
                // the private key in the second.
                sodium.crypto_box_keypair(publicKey, privateKey);
                // Encrypt the private key and store it in SharedPreferences
                savePrivateKeyToKeystore(privateKey, privateKeyAlias);
                // Save and log public key in Base64
                publicKeyBase64 = Base64.encodeToString(publicKey, Base64.URL_SAFE | Base64.NO_WRAP)
                        .replace("=", "");
                // URL-safe, unwrapped and with '=' removed: a 32-byte key encodes to 44 characters
                // ending in one '=', and 43 are stored.
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();
                Log.d(TAG, "Generated new key pair for userId: " + userId +
                        ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());
            } else {
                // Retrieve existing public key from SharedPreferences
                publicKeyBase64 = prefs.getString(publicKeyAlias, null);
                // The throw lands in the catch below, so no key is uploaded and the user sees the
                // failure toast.
                if (publicKeyBase64 == null) {
                    Log.e(TAG, "Public key not found in SharedPreferences for userId: " + userId);
                    throw new IllegalStateException("Public key missing for existing private key");
                }
                // Stripping and re-saving keeps the stored value in the same unpadded form that is
                // uploaded.
                publicKeyBase64 = publicKeyBase64.replace("=", ""); // Ensure no padding
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();
                Log.d(TAG, "Retrieved public key for userId: " + userId +
                        ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());
            }

            // Always send public key to server
            sendPublicKeyToServer(userId, publicKeyBase64);
        } catch (Exception e) {
            // Any failure here, including a missing public key, is reported with a toast while the
            // login itself still completes.
            Log.e(TAG, "Error checking/generating keys: " + e.getMessage());
            Toast.makeText(getContext(), "Failed to initialize encryption keys", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Seals the private key with libsodium secretbox and writes three entries to default
     * SharedPreferences, named "encrypted_private_key_", "nonce_" and "secretbox_key_" followed by
     * the alias.
     */
    private void savePrivateKeyToKeystore(byte[] privateKey, String alias) {
        try {
            // Generate a random key and nonce for encryption
            byte[] key = new byte[SecretBox.KEYBYTES];
            // A fresh random 32-byte key and 24-byte nonce are drawn on every save, so repeated
            // saves give different ciphertext.
            sodium.randombytes_buf(key, SecretBox.KEYBYTES);
            byte[] nonce = new byte[SecretBox.NONCEBYTES];
            sodium.randombytes_buf(nonce, SecretBox.NONCEBYTES);

            // Encrypt the private key
            byte[] encryptedPrivateKey = new byte[privateKey.length + SecretBox.MACBYTES];
            // The output needs MACBYTES (16) extra for the authentication tag, so a 32-byte
            // private key becomes 48 bytes; a nonzero result means encryption failed.
            int result = sodium.crypto_secretbox_easy(encryptedPrivateKey, privateKey, privateKey.length, nonce, key);
            if (result != 0) {
                throw new RuntimeException("Failed to encrypt private key");
            }

            // Store encrypted private key, nonce, and key in SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // 48 bytes encode to exactly 64 characters and the 24-byte nonce to 32, so only the
            // 32-byte key actually loses a '=' to the replace.
            String encryptedKeyBase64 = Base64.encodeToString(encryptedPrivateKey, Base64.URL_SAFE | Base64.NO_WRAP)
                    .replace("=", "");
            String nonceBase64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP)
                    .replace("=", "");
            String secretBoxKeyBase64 = Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP)
                    .replace("=", "");

            // All three entries go through one editor and one apply, so they are written together.
            prefs.edit()
                    .putString("encrypted_private_key_" + alias, encryptedKeyBase64)
                    .putString("nonce_" + alias, nonceBase64)
                    .putString("secretbox_key_" + alias, secretBoxKeyBase64)
                    .apply();

            Log.d(TAG, "Private key encrypted and saved to SharedPreferences for alias: " + alias +
                    ", encryptedKeyBase64 length: " + encryptedKeyBase64.length() +
                    ", nonceBase64: " + nonceBase64 + ", length: " + nonceBase64.length() +
                    ", secretBoxKeyBase64 length: " + secretBoxKeyBase64.length());
        } catch (Exception e) {
            Log.e(TAG, "Error saving private key: " + e.getMessage());
            Toast.makeText(getContext(), "Failed to save private key", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the three strings for the alias, decodes them and opens the secretbox; returns null if
     * any entry is missing, decryption fails or any exception is thrown.
     */
    private byte[] getPrivateKeyFromKeystore(String alias) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            String encryptedKeyBase64 = prefs.getString("encrypted_private_key_" + alias, null);
            String nonceBase64 = prefs.getString("nonce_" + alias, null);
            String secretBoxKeyBase64 = prefs.getString("secretbox_key_" + alias, null);

            if (encryptedKeyBase64 != null && nonceBase64 != null && secretBoxKeyBase64 != null) {
                byte[] encryptedPrivateKey = decodeBase64(encryptedKeyBase64);
                byte[] nonce = decodeBase64(nonceBase64);
                byte[] key = decodeBase64(secretBoxKeyBase64);

                // Plaintext length is the ciphertext minus the 16-byte tag: 48 - 16 = 32.
                byte[] decryptedPrivateKey = new byte[encryptedPrivateKey.length - SecretBox.MACBYTES];
                int result = sodium.crypto_secretbox_open_easy(decryptedPrivateKey, encryptedPrivateKey,
                        encryptedPrivateKey.length, nonce, key);
                // A nonzero result means the tag did not verify, for example when the key or nonce
                // does not match the ciphertext.
                if (result != 0) {
                    Log.e(TAG, "Failed to decrypt private key for alias: " + alias);
                    return null;
                }
                Log.d(TAG, "Private key retrieved and decrypted for alias: " + alias);
                return decryptedPrivateKey;
            } else {
                Log.e(TAG, "Encrypted private key, nonce or secretbox key not found for alias: " + alias);
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving private key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the URL-safe alphabet first, matching how values are stored, and falls back to the
     * standard alphabet when the decoder rejects the input.
     */
    private byte[] decodeBase64(String base64Str) {
        try {
            return Base64.decode(base64Str, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Failed to decode Base64 as URL_SAFE, trying DEFAULT: " + e.getMessage());
            return Base64.decode(base64Str, Base64.DEFAULT);
        }
    }

    /**
     * Uploads asynchronously and only logs the outcome; the login flow neither waits for it nor
     * retries.
     */
    private void sendPublicKeyToServer(long userId, String publicKey) {
        ApiService apiService = ApiClient.getApiService();
        PublicKeyRequest request = new PublicKeyRequest(userId, publicKey);
        apiService.uploadPublicKey(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Public key uploaded successfully for userId: " + userId);
                } else {
                    try {
                        // Reading errorBody as a string can throw IOException, which is caught and
                        // logged below.
                        Log.e(TAG, "Failed to upload public key: code=" + response.code() +
                                ", error=" + response.errorBody().string());
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading error body: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Error uploading public key: " + t.getMessage());
            }
        });
    }
}
