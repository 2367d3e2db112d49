/*
 * Shows one image full screen with pinch zoom, taking the image URL and username from the
 * launching Intent or, after recreation, from saved state. With no URL the default avatar drawable
 * is shown and the username's first letter is overlaid on it; a single tap closes the screen.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.unlimitedpossibilities12.R;
import com.github.chrisbanes.photoview.PhotoView;

public class FullScreenImageActivity extends AppCompatActivity {

    private static final String TAG = "FullScreenImageActivity";
    /**
     * Bundle keys for saved state; their text matches the Intent extra names read in onCreate.
     */
    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_USERNAME = "username";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        PhotoView fullScreenImageView = findViewById(R.id.full_screen_image_view);
        TextView fullScreenAvatarTextView = findViewById(R.id.full_screen_avatar_text_view);

        String imageUrl;
        String username;

        // Проверяем, является ли это восстановлением состояния
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
            username = savedInstanceState.getString(KEY_USERNAME);
            Log.d(TAG, "Restored imageUrl: " + imageUrl + ", username: " + username);
        } else {
            imageUrl = getIntent().getStringExtra("imageUrl");
            username = getIntent().getStringExtra("username");
            Log.d(TAG, "Received imageUrl: " + imageUrl + ", username: " + username);
        }

        // Загружаем изображение или отображаем аватар по умолчанию
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // A non-empty URL is loaded with the default avatar as the error fallback, and the
            // letter overlay is hidden whichever image ends up shown.
            Glide.with(this)
                    .load(imageUrl)
                    .error(R.drawable.default_messenger_avatar)
                    .into(fullScreenImageView);
            fullScreenAvatarTextView.setVisibility(View.GONE);
        } else {
            Glide.with(this)
                    .load(R.drawable.default_messenger_avatar)
                    .into(fullScreenImageView);
            if (username != null && !username.isEmpty()) {
                // Only the first character is taken, so alice shows A; the non-empty check
                // guarantees substring(0, 1) has a character to take.
                fullScreenAvatarTextView.setText(username.substring(0, 1).toUpperCase());
                fullScreenAvatarTextView.setVisibility(View.VISIBLE);
            } else {
                fullScreenAvatarTextView.setVisibility(View.GONE);
                Log.w(TAG, "Username is null or empty, hiding avatar text");
            }
        }

        // Обработчик одиночного нажатия для закрытия
        fullScreenImageView.setOnPhotoTapListener((view, x, y) -> {
            Log.d(TAG, "Photo tapped, finishing activity");
            finish();
        });

        // Обработчик долгого нажатия
        fullScreenImageView.setOnLongClickListener(v -> {
            Log.d(TAG, "Long press on photo");
            // Returning true consumes the long press, so nothing else handles it; it only logs.
            return true;
        });

        // Настраиваем зум
        fullScreenImageView.setMaximumScale(10f);
        // Zoom runs from 1x to 10x with 3x as the middle step; the maximum is set first so the
        // three scales stay ascending after each call.
        fullScreenImageView.setMediumScale(3f);
        fullScreenImageView.setMinimumScale(1f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Сохраняем imageUrl и username
        String imageUrl = getIntent().getStringExtra("imageUrl");
        String username = getIntent().getStringExtra("username");
        outState.putString(KEY_IMAGE_URL, imageUrl);
        outState.putString(KEY_USERNAME, username);
        Log.d(TAG, "Saved imageUrl: " + imageUrl + ", username: " + username);
    }
}
