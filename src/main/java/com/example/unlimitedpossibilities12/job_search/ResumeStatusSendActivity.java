/*
 * Shows a status message handed over by the caller and offers two ways out: one button opens the
 * web main page, the other returns to the job search screen and clears the screens stacked above
 * it.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.mainPage.WebViewMainPageActivity;

public class ResumeStatusSendActivity  extends AppCompatActivity {
    private TextView statusMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_send_status);

        statusMessageTextView = findViewById(R.id.statusMessageTextView);
        // Получаем сообщение о статусе из Intent
        String message = getIntent().getStringExtra("statusMessage");
        // If the "statusMessage" extra is absent, getStringExtra returns null and the text view is
        // left empty.
        statusMessageTextView.setText(message); // Отображаем сообщение

        Button toMainPageActivity = findViewById(R.id.toMainPageActivity);
        toMainPageActivity.setOnClickListener(v -> {
            Intent intent = new Intent(ResumeStatusSendActivity.this,
                    WebViewMainPageActivity.class);
            // No flags are set here, so the main page is pushed on top and pressing back returns
            // to this status screen.
            startActivity(intent);
        });

        Button returnToJobSearch = findViewById(R.id.returnToJobSearch);
        returnToJobSearch.setOnClickListener(v -> {
            Intent intent = new Intent(ResumeStatusSendActivity.this, MainActivity.class);
            // If MainActivity is already in the back stack, CLEAR_TOP finishes every activity
            // above it, this one included, so back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }
}
