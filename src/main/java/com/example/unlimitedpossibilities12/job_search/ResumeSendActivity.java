/*
 * Shows the contents of a ResumeSendRequest received through the Intent and, when the button is
 * pressed, posts it as JSON to an upload endpoint with OkHttp. The displayed text is the optional
 * "message" extra followed by the request's fields. When the server replies,
 * ResumeStatusSendActivity is started with a status text in "statusMessage". On success that text
 * is a fixed line naming the vacancy's company; otherwise it is the server's reply.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.restApi.ResumeSendRequest;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ResumeSendActivity extends AppCompatActivity {

    private TextView messageTextView;
    private String resultMessage;
    private ResumeSendRequest resumeSendRequest;
    private String companyNameVacancy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_send);

        messageTextView = findViewById(R.id.messageTextView);

        // Получаем данные, переданные из вышестоящего Activity
        String message = getIntent().getStringExtra("message");
        // Both the request and its vacancy must be present, because the next line dereferences
        // them without a check.
        resumeSendRequest = (ResumeSendRequest) getIntent().getSerializableExtra("resumeSendRequest");

        companyNameVacancy = resumeSendRequest.getVacancy().getCompanyName();

        // Формируем полное сообщение
        String fullMessage = createFullMessage(message);
        messageTextView.setText(fullMessage);

        // Настраиваем кнопку для отправки резюме
        Button sendResumeButton = findViewById(R.id.sendResumeButton);
        sendResumeButton.setOnClickListener(v -> {
            sendResumeToServer(resumeSendRequest);
        });
    }

    /**
     * A null message is left out, the access token is masked, and a null vacancy is shown as
     * "N/A"; every other field is appended through its getter.
     */
    private String createFullMessage(String message) {
        StringBuilder fullMessage = new StringBuilder();
        if (message != null) {
            fullMessage.append(message).append("\n");
        }

        // Добавляем данные объекта resumeSendRequest
        fullMessage.append("File Name: ").append(resumeSendRequest.getFileName()).append("\n")
                .append("Access Token: ").append("********").append("\n")
                .append("Email: ").append(resumeSendRequest.getEmail()).append("\n")
                .append("First Name: ").append(resumeSendRequest.getFirstName()).append("\n")
                .append("Last Name: ").append(resumeSendRequest.getLastName()).append("\n")
                .append("Vacancy: ").append(resumeSendRequest.getVacancy() != null ? resumeSendRequest.getVacancy().toString() : "N/A");

        return fullMessage.toString();
    }

    /**
     * Each press creates a new client and Gson, and Gson serializes the request's fields as the
     * JSON body.
     */
    private void sendResumeToServer(ResumeSendRequest resumeSendRequest) {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();

        // Преобразование объекта ResumeSendRequest в JSON
        String json = gson.toJson(resumeSendRequest);

        // Создание запроса
        Request request = new Request.Builder()
                .url("https://resume-service.example/convenient_job_search/readyResume/api/upload")
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .build();

        // Отправка запроса
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> showToast("Ошибка при отправке резюме"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String successMessage;
                // The company name is read again from the request passed in; the
                // companyNameVacancy field set in onCreate is not used here.
                String companyNameVacancyTemp = resumeSendRequest.getVacancy().getCompanyName();
                if (response.isSuccessful()) {
                    resultMessage = response.body().string();
                    successMessage = "Ваше резюме успешно отправлено в компанию " +
                            companyNameVacancyTemp + "! Удачного отклика и немерянного бабла!";
                } else {
                    resultMessage = response.body().string();
                    successMessage = resultMessage;
                }

                // Переход к следующей activity с уведомлением о статусе отправки резюме
                Intent intent = new Intent(ResumeSendActivity.this, ResumeStatusSendActivity.class);
                intent.putExtra("statusMessage", successMessage);
                startActivity(intent);
            }
        });
    }

    private void showToast(String message) {
        Toast.makeText(ResumeSendActivity.this, message, Toast.LENGTH_SHORT).show();
    }


}
