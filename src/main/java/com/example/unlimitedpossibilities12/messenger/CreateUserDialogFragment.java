/*
 * Collects a username, password, optional bio and optional avatar image in a dialog, sends them as
 * a multipart request to create an account, and on success prepares encryption keys for the new
 * user id. The create button drives createUser, which reads the form and the avatar URI chosen
 * earlier through the file picker and onActivityResult. The server's reply then triggers
 * generateAndSaveKeys, which makes or reuses a libsodium box key pair, stores it in default
 * SharedPreferences keyed by user id, and uploads the public half. The host's listener hears about
 * the new User only after key setup has started, and then the dialog closes.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.PublicKeyRequest;
import com.example.unlimitedpossibilities12.api.User;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateUserDialogFragment extends DialogFragment {

    private static final String TAG = "CreateUserDialog";
    /**
     * Base of the per-user alias: generateAndSaveKeys appends an underscore and the user id, so
     * user 7 gets secret_chat_key_7, which also suffixes the three preference names written in
     * savePrivateKeyToKeystore.
     */
    private static final String KEYSTORE_ALIAS = "secret_chat_key";
    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private TextInputEditText bioEditText;
    private MaterialButton selectAvatarButton;
    private MaterialButton createButton;
    private MaterialButton cancelButton;
    /**
     * Set only by onActivityResult; stays null when no image was picked, and then createUser sends
     * no avatar part.
     */
    private Uri avatarUri;
    /**
     * Optional; the success path checks it for null before notifying.
     */
    private OnUserCreatedListener listener;
    /**
     * One instance serves key generation, private-key wrapping and unwrapping; its calls fill
     * caller-allocated arrays and return status codes.
     */
    private SodiumAndroid sodium = new SodiumAndroid();

    public interface OnUserCreatedListener {
        void onUserCreated(User user);
    }

    public void setOnUserCreatedListener(OnUserCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_user, null);

        usernameEditText = view.findViewById(R.id.username_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        bioEditText = view.findViewById(R.id.bio_edit_text);
        selectAvatarButton = view.findViewById(R.id.select_avatar_button);
        createButton = view.findViewById(R.id.create_button);
        cancelButton = view.findViewById(R.id.cancel_button);

        // Each button only dispatches; the picker result arrives later in onActivityResult, and
        // cancel closes without contacting the server.
        selectAvatarButton.setOnClickListener(v -> openFilePicker());
        createButton.setOnClickListener(v -> createUser());
        cancelButton.setOnClickListener(v -> dismiss());

        builder.setView(view);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation_create_new_user);
        }
        return dialog;
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1 must match the check in onActivityResult, otherwise the chosen image is
        // ignored.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a null Intent leaves any earlier avatarUri
        // and the button label unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            avatarUri = data.getData();
            selectAvatarButton.setText("Avatar selected");
            selectAvatarButton.setIconResource(R.drawable.check_icon);
        }
    }

    private void createUser() {
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        String bio = bioEditText.getText().toString().trim();

        // Checked after trimming, so a password of only spaces counts as empty and nothing is
        // sent; leading and trailing spaces are also stripped from the password the server
        // receives.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity(), "Имя пользователя и пароль обязательны", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiService apiService = ApiClient.getApiService();
        RequestBody usernameBody = RequestBody.create(MediaType.parse("text/plain"), username);
        RequestBody passwordBody = RequestBody.create(MediaType.parse("text/plain"), password);
        // A blank bio becomes a null part instead of an empty text body.
        RequestBody bioBody = bio.isEmpty() ? null : RequestBody.create(MediaType.parse("text/plain"), bio);

        MultipartBody.Part avatarPart = null;
        if (avatarUri != null) {
            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(avatarUri)) {
                // Read the whole stream; available() does not report the full size for content streams
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                // Each pass appends whatever read returned; a 20000-byte image might arrive as
                // 8192, 8192 and 3616 bytes before read returns -1, giving one 20000-byte array.
                while ((read = inputStream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                byte[] bytes = buffer.toByteArray();
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);
                avatarPart = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestFile);
            } catch (IOException e) {
                Toast.makeText(getActivity(), "Ошибка загрузки аватара: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                // A read failure aborts creation entirely rather than creating the account without
                // an avatar.
                return;
            }
        }

        // enqueue runs the request asynchronously; the outcome is handled only in the callback,
        // and the dialog stays open until a successful reply.
        apiService.createUser(usernameBody, passwordBody, bioBody, avatarPart).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful() && response.body() != null) {
                    User newUser = response.body();
                    // Генерируем и сохраняем ключи
                    generateAndSaveKeys(newUser.getId());
                    // Key setup runs before notifying and dismissing, but its upload is itself
                    // asynchronous, so the listener can run before the public key reaches the
                    // server.
                    if (listener != null) {
                        listener.onUserCreated(newUser);
                    }
                    dismiss();
                } else {
                    // A non-2xx reply or an empty body keeps the dialog open so the user can
                    // retry; only the HTTP code is shown.
                    Log.e(TAG, "Не удалось создать пользователя: " + response.code());
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Не удалось создать пользователя: " + response.code(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Transport failures such as no network land here and also leave the dialog open.
                Log.e(TAG, "Ошибка создания пользователя: " + t.getMessage());
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Ошибка создания пользователя: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs once per successful sign-up with the server-assigned id; any exception during
     * generation, storage or scheduling of the upload is caught below, logged and shown as a
     * toast, so the caller always goes on to notify and dismiss.
     */
    private void generateAndSaveKeys(long userId) {
        try {
            String alias = KEYSTORE_ALIAS + "_" + userId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String publicKeyAlias = "public_key_" + userId;

            String publicKeyBase64;
            // A new pair is made only when no private key is stored under the alias; otherwise the
            // public key already in preferences is reused, and its absence throws.
            if (!prefs.contains("encrypted_private_key_" + alias)) {
                // Generate new key pair if alias doesn't exist
                byte[] privateKey = new byte[32];
                byte[] publicKey = new byte[32];
                // crypto_box_keypair fills both 32-byte arrays, public key first and secret key
                // second, in argument order.
                sodium.crypto_box_keypair(publicKey, privateKey);

                // Encrypt the private key and save it to SharedPreferences
                savePrivateKeyToKeystore(privateKey, alias);
                // Save public key to SharedPreferences and encode for server
                publicKeyBase64 = Base64.encodeToString(publicKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
                // Encoding 32 bytes gives 44 Base64 characters ending in one '='; stripping it
                // leaves the 43-character URL-safe string that is both stored and uploaded.
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();

                Log.d(TAG, "Generated new key pair for userId: " + userId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());
            } else {
                // Retrieve public key from SharedPreferences if alias exists
                String storedPublicKeyBase64 = prefs.getString(publicKeyAlias, null);
                if (storedPublicKeyBase64 == null) {
                    Log.e(TAG, "Public key not found in SharedPreferences for userId: " + userId);
                    // Throwing here lands in the catch below, so no upload happens for this user.
                    throw new IllegalStateException("Public key missing for existing private key");
                }
                // Strip padding if present
                publicKeyBase64 = storedPublicKeyBase64.replace("=", "");
                // Update SharedPreferences to ensure consistency
                prefs.edit().putString(publicKeyAlias, publicKeyBase64).apply();

                Log.d(TAG, "Retrieved public key for userId: " + userId + ", publicKey: " + publicKeyBase64 + ", length: " + publicKeyBase64.length());
            }

            // Send public key to server
            sendPublicKeyToServer(userId, publicKeyBase64);
        } catch (Exception e) {
            Log.e(TAG, "Error generating or sending keys: " + e.getMessage());
            Toast.makeText(getActivity(), "Failed to initialize encryption keys", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps the 32-byte box secret key with a fresh random secretbox key and nonce and stores all
     * three, Base64-encoded, under names suffixed with the alias, the same names
     * getPrivateKeyFromKeystore reads. Failures are caught here, so generateAndSaveKeys still
     * uploads the public key even when this step fails.
     */
    private void savePrivateKeyToKeystore(byte[] privateKey, String alias) {
        try {
            // Generate a symmetric key for encrypting the private key
            byte[] key = new byte[32];
            sodium.randombytes_buf(key, key.length);
            // 24 bytes is the nonce size and 32 the key size that crypto_secretbox_easy expects.
            byte[] nonce = new byte[24];
            sodium.randombytes_buf(nonce, nonce.length);

            // Encrypt the private key
            byte[] encryptedPrivateKey = new byte[privateKey.length + 16];
            // The output holds the plaintext plus secretbox's 16-byte authentication tag, so a
            // 32-byte secret key becomes 48 bytes; a non-zero result means encryption failed and
            // nothing is stored.
            int result = sodium.crypto_secretbox_easy(encryptedPrivateKey, privateKey, privateKey.length, nonce, key);
            if (result != 0) {
                throw new RuntimeException("Failed to encrypt private key");
            }

            // Save encrypted private key, nonce, and the symmetric key to SharedPreferences (not KeyStore)
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // With padding stripped, the 48-byte ciphertext encodes to 64 characters, the 24-byte
            // nonce to 32 and the 32-byte key to 43.
            String encryptedKeyBase64 = Base64.encodeToString(encryptedPrivateKey, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
            String nonceBase64 = Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
            String keyBase64 = Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");

            // All three entries go through one editor and one apply, so they are committed
            // together, in the background.
            prefs.edit()
                    .putString("encrypted_private_key_" + alias, encryptedKeyBase64)
                    .putString("nonce_" + alias, nonceBase64)
                    .putString("secretbox_key_" + alias, keyBase64) // Store the key
                    .apply();

            Log.d(TAG, "Private key encrypted and saved to SharedPreferences for alias: " + alias +
                    ", encryptedKeyBase64 length: " + encryptedKeyBase64.length() +
                    ", nonceBase64 length: " + nonceBase64.length() +
                    ", secretBoxKeyBase64 length: " + keyBase64.length());
        } catch (Exception e) {
            Log.e(TAG, "Error saving private key: " + e.getMessage());
            Toast.makeText(getActivity(), "Failed to save private key", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reverses savePrivateKeyToKeystore for an alias and returns the 32-byte secret key, or null
     * when any of the three entries is missing, the tag check fails or an exception occurs.
     */
    private byte[] getPrivateKeyFromKeystore(String alias) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String encryptedKeyBase64 = prefs.getString("encrypted_private_key_" + alias, null);
            String nonceBase64 = prefs.getString("nonce_" + alias, null);
            String keyBase64 = prefs.getString("secretbox_key_" + alias, null);

            if (encryptedKeyBase64 == null || nonceBase64 == null || keyBase64 == null) {
                Log.e(TAG, "Encrypted private key, nonce or secretbox key not found for alias: " + alias);
                return null;
            }

            byte[] encryptedPrivateKey = decodeBase64(encryptedKeyBase64);
            byte[] nonce = decodeBase64(nonceBase64);
            byte[] key = decodeBase64(keyBase64);

            // The plaintext length is the ciphertext length minus the 16-byte tag, e.g. 48 - 16 =
            // 32; a ciphertext shorter than 16 bytes makes this negative, and that exception is
            // caught below and returns null.
            byte[] decryptedPrivateKey = new byte[encryptedPrivateKey.length - 16];
            int result = sodium.crypto_secretbox_open_easy(decryptedPrivateKey, encryptedPrivateKey, encryptedPrivateKey.length, nonce, key);
            if (result != 0) {
                Log.e(TAG, "Failed to decrypt private key for alias: " + alias);
                return null;
            }

            Log.d(TAG, "Private key retrieved and decrypted for alias: " + alias);
            return decryptedPrivateKey;
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving private key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the URL-safe alphabet used when writing, then retries with the standard alphabet if
     * that throws; a second failure propagates to the caller's catch.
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
     * Uploads the 43-character public key once; the outcome is only logged, with no retry and no
     * effect on the dialog.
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
                        // Reading errorBody() as a string can throw IOException, hence the inner
                        // try.
                        Log.e(TAG, "Failed to upload public key: code=" + response.code() + ", error=" + response.errorBody().string());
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
