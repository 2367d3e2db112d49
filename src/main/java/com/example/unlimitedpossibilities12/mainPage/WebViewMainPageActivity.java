/*
 * Hosts a WebView that loads the portal site and turns three exact portal links into native
 * screens: job search, AI chat and messenger. Any other link stays inside this WebView and does
 * not open an external browser.
 */
package com.example.unlimitedpossibilities12.mainPage;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.communication_with_ai.ChatWithAIActivity;
import com.example.unlimitedpossibilities12.job_search.MainActivity;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

public class WebViewMainPageActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_main_page);

        webView = findViewById(R.id.webview);
        // Setting a client sends every link tap through shouldOverrideUrlLoading, which is where
        // the portal links get intercepted.
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true); // Включаем JavaScript, если это необходимо

        // Загружаем сайт
        webView.loadUrl("https://portal.example");
    }

    /**
     * The matching uses exact string equality, so a link with a trailing slash, a query string or
     * another scheme is not intercepted and loads in the WebView.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.equals("https://portal.example/convenient_job_search")) {
                Intent intent = new Intent(WebViewMainPageActivity.this, MainActivity.class);
                startActivity(intent);
                // Returning true cancels the WebView navigation, so the portal page stays as it
                // was behind the new activity.
                return true; // Указываем, что мы обработали URL
            }
            if (url.equals("https://portal.example/communicating_with_a_primitive_ai_model")) {
                Intent intent = new Intent(WebViewMainPageActivity.this, ChatWithAIActivity.class);
                startActivity(intent);
                return true; // Указываем, что мы обработали URL
            }
            if (url.equals("https://portal.example/messenger")) {
                Intent intent = new Intent(WebViewMainPageActivity.this, MessengerMainActivity.class);
                startActivity(intent);
                return true; // Указываем, что мы обработали URL
            }
            // Если URL не совпадает, загружаем его в WebView
            view.loadUrl(url);
            return false; // Указываем, что URL не перехвачен
        }
    }
}
