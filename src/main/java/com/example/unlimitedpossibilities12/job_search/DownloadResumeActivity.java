/*
 * Receives the document made by ResumeActivity ("fileName", "documentBytes", "vacancy"). The
 * download button saves it on the device under its name in the app's Downloads folder and then
 * shows the sign-in step. Signing in gives the account that sends the resume: its token, email and
 * names go with the file name and vacancy into a ResumeSendRequest, and ResumeSendActivity opens
 * with it under "resumeSendRequest" and a line naming the account under "message".
 */
package com.example.unlimitedpossibilities12.job_search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.signin.SignIn;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.restApi.ResumeSendRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadResumeActivity extends AppCompatActivity {

    private String fileName;
    private byte[] documentBytes;
    private Vacancy vacancy;

    private TextView signInInstruction;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_resume);

        fileName = getIntent().getStringExtra("fileName");
        documentBytes = getIntent().getByteArrayExtra("documentBytes");
        vacancy = (Vacancy) getIntent().getSerializableExtra("vacancy");

        Button downloadButton = findViewById(R.id.downloadButton);
        signInInstruction = findViewById(R.id.sign_in_instruction);
        signInButton = findViewById(R.id.google_sign_in_button);

        downloadButton.setOnClickListener(v -> saveDocument());
        signInButton.setOnClickListener(v -> signIn());
    }

    // Сохраняет документ на устройстве под его именем
    private void saveDocument() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(documentBytes);
            Toast.makeText(this, "Резюме сохранено: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            signInInstruction.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Не удалось сохранить резюме: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Вход в аккаунт, от имени которого резюме отправится в компанию
    private void signIn() {
        try {
            SignIn.Account account = SignIn.signIn();
            ResumeSendRequest resumeSendRequest = new ResumeSendRequest(fileName, account.getAccessToken(),
                    account.getEmail(), account.getGivenName(), account.getFamilyName(), vacancy);

            Intent intent = new Intent(this, ResumeSendActivity.class);
            intent.putExtra("message", "Вы вошли как " + account.getEmail());
            intent.putExtra("resumeSendRequest", resumeSendRequest);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Ошибка входа: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
