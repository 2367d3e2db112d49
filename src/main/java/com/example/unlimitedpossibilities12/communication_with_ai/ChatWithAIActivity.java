/*
 * Runs a chat screen that sends each typed message to a remote endpoint and adds the reply to the
 * screen as a new text bubble. A click goes through sendMessage, which enforces a limit of five
 * messages per hour and adds the user's text to the chat, then hands the text to
 * sendMessageToServer. That method posts JSON through OkHttp, and the network callback switches to
 * the UI thread to add the reply with addMessageToChat. The message count and the window start are
 * kept in fields and written to SharedPreferences after every accepted message, so the limit
 * survives restarts.
 */
package com.example.unlimitedpossibilities12.communication_with_ai;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatWithAIActivity extends AppCompatActivity {

    // Переменные для отображения сообщений чата
    private LinearLayout messageContainer;          // Контейнер для отображения сообщений
    private EditText messageInput;                  // Поле ввода текста сообщения
    private Button sendMessageButton;               // Кнопка отправки сообщения
    private ScrollView chatScrollView;              // Прокручивающийся вид для сообщений

    // Переменные для контроля доступа к чату
    private int messageCount;                   // Счетчик количества отправленных сообщений
    /**
     * Start of the current one-hour window, not the time of the latest send. It is only set when a
     * window expires, so the limit uses a fixed window rather than a sliding one. With nothing
     * stored yet, onCreate starts the window at the current time.
     */
    private long lastMessageTime;               // Время последнего отправленного сообщения
    private static final String PREFS_NAME = "chat_prefs";  // Название файла настроек
    private static final String KEY_MESSAGE_COUNT = "message_count"; // Ключ для сохранения количества сообщений
    private static final String KEY_LAST_MESSAGE_TIME = "last_message_time"; // Ключ для сохранения времени последнего сообщения

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Установка макета активности
        setContentView(R.layout.activity_chat_with_ai);

        // Инициализация компонентов интерфейса
        messageContainer = findViewById(R.id.messageContainer);
        messageInput = findViewById(R.id.messageInput);
        sendMessageButton = findViewById(R.id.sendMessageButton);
        chatScrollView = findViewById(R.id.chatScrollView);

        // Получение SharedPreferences для хранения данных о сообщениях
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Инициализация времени последнего сообщения
        lastMessageTime = prefs.getLong(KEY_LAST_MESSAGE_TIME, System.currentTimeMillis());
        // Инициализация количества сообщений
        messageCount = prefs.getInt(KEY_MESSAGE_COUNT, 0);

        // Настройка обработчика нажатия для кнопки отправки сообщения
        sendMessageButton.setOnClickListener(v -> sendMessage());
    }

    /**
     * Метод для отправки сообщения.
     * Проверяет лимит на количество сообщений в час и, если лимит не превышен, добавляет сообщение в чат
     * и отправляет его на сервер для получения ответа от ИИ.
     */
    private void sendMessage() {
        String messageText = messageInput.getText().toString().trim();
        long currentTime = System.currentTimeMillis();

        // Проверка, прошло ли больше часа с момента последнего сообщения
        if (currentTime - lastMessageTime > 3600000) { // 1 час = 3600000 мс
            // More than 3,600,000 ms have passed since the window began. For example, with a
            // window opened at t=0, a click at t=3,600,001 resets the count to 0 and opens a new
            // window at that click. This runs even for an empty or blocked click, so the first
            // click after the hour unblocks the user.
            messageCount = 0; // Сброс счетчика сообщений
            lastMessageTime = currentTime;  // Обновление времени последнего сообщения
        }

        // Если количество сообщений не превышает лимит
        if (messageCount < 5) {
            // Empty or whitespace-only input is skipped without any message and uses none of the
            // five slots.
            if (!messageText.isEmpty()) {
                addMessageToChat("Вы: " + messageText);  // Добавление сообщения пользователя в чат
                messageInput.setText("");    // Очистка поля ввода
                // The request is asynchronous, so this returns at once and the counter below is
                // raised before any reply arrives. A request that fails still counts.
                sendMessageToServer(messageText); // Отправка сообщения на сервер для получения ответа от ИИ

                messageCount++; // Увеличение счетчика сообщений
                // Both values are saved together on every accepted message, and apply writes them
                // in the background.
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putLong(KEY_LAST_MESSAGE_TIME, lastMessageTime); // Сохранение времени последнего сообщения
                editor.putInt(KEY_MESSAGE_COUNT, messageCount); // Сохранение количества сообщений
                editor.apply();
            }
        } else {
            // Если достигнут лимит сообщений, отображается сообщение.
            Toast.makeText(this, "Вы достигли лимита в 5 сообщений в час", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Метод для отправки сообщения на сервер с помощью OkHttpClient.
     * Создает JSON-объект с текстом сообщения и отправляет его на сервер.
     * @param messageText Сообщение пользователя
     */
    private void sendMessageToServer(String messageText) {
        OkHttpClient client = new OkHttpClient();
        JSONObject json = new JSONObject();
        try {
            json.put("prompt", messageText); // Добавление текста сообщения в JSON-объект
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Создание запроса на сервер
        Request request = new Request.Builder()
                .url("https://service.example/api/communicating_with_a_advanced_ai_model") // URL сервера
                .post(RequestBody.create(MediaType.parse("application/json"), json.toString())) // Отправка данных
                .build();

        // Асинхронный запрос
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only printed, so nothing is added to the chat and the
                // user's message gets no reply line.
                e.printStackTrace(); // Логируем ошибку
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The whole body is read as text and shown as it is, without JSON parsing.
                    // This runs on OkHttp's background callback thread, which is why the view
                    // changes go through runOnUiThread.
                    String aiResponse = response.body().string();

                    runOnUiThread(() -> {
                        // The scroll is posted so that it runs after the new bubble has been laid
                        // out; scrolling immediately would stop short of it.
                        addMessageToChat("ИИ: " + aiResponse); // Добавление ответа ИИ в чат
                        // Прокрутка вниз
                        chatScrollView.post(() -> chatScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                    });
                } else {
                    response.close();
                    runOnUiThread(() -> {
                        // For non-2xx replies this shows the HTTP reason phrase, which can be
                        // empty under HTTP/2.
                        addMessageToChat("Ошибка: " + response.message());
                        // Прокрутка вниз
                        chatScrollView.post(() -> chatScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                    });
                }
            }
        });
    }

    /**
     * Метод для добавления нового сообщения в контейнер чата.
     * Создает новый TextView с текстом сообщения и добавляет его в messageContainer.
     * @param message Текст сообщения
     */
    private void addMessageToChat(String message) {
        TextView messageView = new TextView(this);  // Создание нового элемента TextView для отображения сообщения
        messageView.setText(message);
        messageView.setTextSize(16);
        // setPadding takes pixels, while setTextSize uses sp, so the padding does not grow with
        // the user's font scale.
        messageView.setPadding(16, 16, 16, 16);
        messageView.setBackgroundResource(R.drawable.message_background); // Установка фона для сообщения
        messageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        // Messages exist only in this view tree and nothing saves them, so a recreated activity
        // starts with an empty chat.
        messageContainer.addView(messageView); // Добавление сообщения в контейнер чата
    }

    /**
     * Это метод-заглушка для генерации ответа от ИИ.
     * @param userMessage Сообщение пользователя
     * @return Ответ от ИИ (заглушка)
     */
    private String getAIResponse(String userMessage) {
        return "Это ответ на ваше сообщение: " + userMessage; // Пример ответа от ИИ
    }
}
