/*
 * The logged-in user's own profile inside the messenger's main screen: the own-profile part of
 * UserProfileActivity. It loads the user by id, shows the name, avatar and bio, lets the user edit
 * the bio and pick a new avatar, and sends both with the update button; a successful update is
 * announced with a local PROFILE_UPDATED broadcast so the main screen reloads its avatar. The
 * personal chats button opens the private chat list. The main screen's profile menu button calls
 * showSettingsMenu, which offers account deletion.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.ApiClient;
import com.example.unlimitedpossibilities12.api.ApiService;
import com.example.unlimitedpossibilities12.api.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private ImageView avatarImageView;
    private TextView avatarTextView;
    private TextView usernameTextView;
    private TextView bioTextView;
    private EditText bioEditText;
    private ApiService apiService;
    /**
     * The logged-in user, whose profile this is; -1 when nobody is logged in.
     */
    private int userId;
    /**
     * Set by the image picker result and sent by handleUpdateUser; cleared after a successful
     * update.
     */
    private Uri newAvatarUri;

    public static ProfileFragment newInstance(int userId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        apiService = ApiClient.getApiService();
        userId = getArguments() != null ? getArguments().getInt("userId", -1) : -1;

        usernameTextView = view.findViewById(R.id.username_text_view);
        avatarImageView = view.findViewById(R.id.avatar_image_view);
        avatarTextView = view.findViewById(R.id.avatar_text_view);
        bioTextView = view.findViewById(R.id.bio_text_view);
        bioEditText = view.findViewById(R.id.bio_edit_text);

        // The edit icon swaps the bio text for the edit field; Done swaps back and shows the edited
        // text, which reaches the server only with the update button.
        view.findViewById(R.id.bio_edit_icon).setOnClickListener(v -> {
            bioTextView.setVisibility(View.GONE);
            bioEditText.setVisibility(View.VISIBLE);
        });
        bioEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                bioTextView.setText(bioEditText.getText());
                bioEditText.setVisibility(View.GONE);
                bioTextView.setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        });

        view.findViewById(R.id.avatar_input_button).setOnClickListener(v -> openFilePicker());
        view.findViewById(R.id.update_button).setOnClickListener(v -> handleUpdateUser());
        view.findViewById(R.id.personal_chats_button).setOnClickListener(v -> handlePersonalChats());

        // Nobody logged in: the main screen asks for a login instead, so nothing is loaded.
        if (userId != -1) {
            fetchUser();
        }
        return view;
    }

    /**
     * Loads the user and fills name, bio and avatar, as UserProfileActivity does for the own
     * profile. It runs again after a successful update.
     */
    private void fetchUser() {
        apiService.getUserById(userId).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful() && response.body() != null) {
                    User user = response.body();
                    usernameTextView.setText(user.getUsername());
                    bioTextView.setVisibility(View.VISIBLE);
                    bioEditText.setVisibility(View.GONE);
                    bioTextView.setText(user.getBio() != null ? user.getBio() : "");
                    bioEditText.setText(user.getBio() != null ? user.getBio() : "");

                    if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
                        // The timestamp and the disabled caches make a newly uploaded avatar
                        // appear instead of an old copy.
                        String avatarUrl = "https://messenger.example" + user.getAvatar() + "?t=" + System.currentTimeMillis();
                        Glide.with(ProfileFragment.this)
                                .load(avatarUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .circleCrop()
                                .into(avatarImageView);
                        avatarTextView.setVisibility(View.GONE);
                        avatarImageView.setOnClickListener(v -> {
                            Intent intent = new Intent(requireContext(), FullScreenImageActivity.class);
                            intent.putExtra("imageUrl", avatarUrl);
                            intent.putExtra("username", user.getUsername());
                            startActivity(intent);
                        });
                    } else {
                        Glide.with(ProfileFragment.this)
                                .load(R.drawable.default_messenger_avatar)
                                .circleCrop()
                                .into(avatarImageView);
                        avatarTextView.setText(user.getUsername().substring(0, 1).toUpperCase());
                        avatarTextView.setVisibility(View.VISIBLE);
                        avatarImageView.setOnClickListener(v -> {
                            Intent intent = new Intent(requireContext(), FullScreenImageActivity.class);
                            intent.putExtra("username", user.getUsername());
                            startActivity(intent);
                        });
                    }
                } else {
                    Toast.makeText(requireContext(), "Failed to fetch user data", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error fetching user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A local preview only; the image is uploaded by the update button.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            newAvatarUri = data.getData();
            if (newAvatarUri != null) {
                Glide.with(this)
                        .load(newAvatarUri)
                        .circleCrop()
                        .into(avatarImageView);
                avatarTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the bio text every time and the avatar only when a new one was picked, in one
     * multipart request, as UserProfileActivity does.
     */
    private void handleUpdateUser() {
        RequestBody bio = RequestBody.create(MediaType.parse("text/plain"), bioEditText.getText().toString());
        MultipartBody.Part avatarPart = null;

        if (newAvatarUri != null) {
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(newAvatarUri)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    output.write(chunk, 0, read);
                }
                inputStream.close();
                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), output.toByteArray());
                avatarPart = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestBody);
            } catch (Exception e) {
                Toast.makeText(requireContext(), "Error loading avatar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        apiService.updateUser(userId, bio, avatarPart).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    newAvatarUri = null;
                    Toast.makeText(requireContext(), "User updated successfully!", Toast.LENGTH_SHORT).show();
                    // MessengerMainActivity reloads its users and the tab's avatar on this.
                    Intent intent = new Intent("PROFILE_UPDATED");
                    intent.putExtra("userId", userId);
                    LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).sendBroadcast(intent);
                    fetchUser();
                } else {
                    Toast.makeText(requireContext(), "Failed to update user: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error updating user: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void handlePersonalChats() {
        Intent intent = new Intent(requireContext(), PersonalChatsActivity.class);
        intent.putExtra("currentUserId", userId);
        startActivity(intent);
    }

    /**
     * The own-profile menu, anchored to the main screen's profile menu button. Like the own
     * profile in UserProfileActivity it offers only account deletion.
     */
    public void showSettingsMenu(View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.getMenu().add("Delete account");
        popup.setOnMenuItemClickListener(item -> {
            if ("Delete account".equals(item.getTitle())) {
                DeleteAccountDialogFragment dialog = new DeleteAccountDialogFragment(() -> handleDeleteAccount());
                dialog.show(getParentFragmentManager(), "DeleteAccountDialog");
            }
            return true;
        });
        popup.show();
    }

    /**
     * Deletes the account, removes the stored login and restarts the main screen on a cleared back
     * stack, as UserProfileActivity does.
     */
    private void handleDeleteAccount() {
        apiService.deleteUser(userId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) {
                    return;
                }
                Log.d(TAG, "Delete user response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        Log.d(TAG, "Delete user response: " + response.body().string());
                        requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                                .remove("userId")
                                .remove("username")
                                .apply();
                        Toast.makeText(requireContext(), "Account deleted successfully!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(requireContext(), MessengerMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (IOException e) {
                        Log.e(TAG, "Error reading response body: " + e.getMessage());
                        Toast.makeText(requireContext(), "Error processing response", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(requireContext(), "Failed to delete account: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (isAdded()) {
                    Toast.makeText(requireContext(), "Error deleting account: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
