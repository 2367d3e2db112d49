/*
 * Shows an image from a chat message full screen with pinch zoom, from a decrypted local file
 * ("local_file_path") or, without one, from its URL ("message_image_url"). A single tap closes the
 * screen. The download button saves the image to the public Downloads folder: the local file
 * directly, a URL image from Glide's downloaded copy.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.unlimitedpossibilities12.R;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class FullScreenMessageImageActivity extends AppCompatActivity {

    private static final String TAG = "FullScreenMessageImage";

    private String localFilePath;
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_message_image);

        PhotoView imageView = findViewById(R.id.full_message_image_view);
        localFilePath = getIntent().getStringExtra("local_file_path");
        imageUrl = getIntent().getStringExtra("message_image_url");
        Log.d(TAG, "Received local_file_path: " + localFilePath + ", message_image_url: " + imageUrl);

        if (localFilePath != null) {
            Glide.with(this)
                    .load(new File(localFilePath))
                    .error(R.drawable.ic_error)
                    .into(imageView);
        } else {
            Glide.with(this)
                    .load(imageUrl)
                    .error(R.drawable.ic_error)
                    .into(imageView);
        }

        imageView.setOnPhotoTapListener((view, x, y) -> finish());

        findViewById(R.id.download_message_image_button).setOnClickListener(v -> saveImage());
    }

    /**
     * Copies the image off the main thread: the local file as it is, or for a URL the file Glide
     * downloads (from its cache when the image is already shown). The name is the file's or the
     * URL's last path segment.
     */
    private void saveImage() {
        Toast.makeText(this, "Saving image...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File source;
                String fileName;
                if (localFilePath != null) {
                    source = new File(localFilePath);
                    fileName = source.getName();
                } else {
                    source = Glide.with(getApplicationContext()).asFile().load(imageUrl).submit().get();
                    String path = Uri.parse(imageUrl).getLastPathSegment();
                    fileName = path != null ? new File(path).getName() : source.getName();
                }
                String mimeType = URLConnection.guessContentTypeFromName(fileName);
                if (mimeType == null) {
                    mimeType = "image/jpeg";
                }
                saveToDownloads(source, fileName, mimeType);
                runOnUiThread(() -> Toast.makeText(this, "Image saved to Downloads: " + fileName, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                Log.e(TAG, "Error saving image: " + e.getMessage(), e);
                runOnUiThread(() -> Toast.makeText(this, "Error saving image: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * From API 29 the copy goes through MediaStore into the Downloads collection; before that it is
     * written straight into the public Downloads folder.
     */
    private void saveToDownloads(File source, String fileName, String mimeType) throws Exception {
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new Exception("Failed to create a Downloads entry");
            }
            out = getContentResolver().openOutputStream(uri);
        } else {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            out = new FileOutputStream(new File(downloadsDir, fileName));
        }
        try (InputStream in = new FileInputStream(source); OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                o.write(buffer, 0, bytesRead);
            }
        }
    }
}
