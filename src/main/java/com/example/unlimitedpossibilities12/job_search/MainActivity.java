/*
 * Collects job-search criteria from a form, posts them to a remote search endpoint, and opens
 * VacancyListActivity with the parsed results. onCreate binds the views, fills the three spinners
 * from string-array resources and creates a single-thread executor. The search button calls
 * performSearch, which validates the form, swaps the form for a progress indicator via
 * hideInputViews and runs the HTTP request on the executor. The worker builds a form-encoded body
 * with the getSelected* mappers, parses the JSON array with parseVacancies, then returns to the UI
 * thread to start the next screen, or to show an error toast and the form again through
 * showInputViews. onResume brings the form back too, and onDestroy shuts the executor down.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.utils.SHA1Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // Объявление UI-кнопки и виджетов
    private Button searchButton; // Кнопка для инициирования поиска вакансий
    /**
     * Shown together with progressBar while a request runs; every outcome of performSearch hides
     * both again.
     */
    private TextView searchingText; // Текстовое поле с сообщением о ходе поиска
    private EditText maxVacanciesWork; // Поле ввода для максимального количества вакансий с work.ua
    private EditText maxVacanciesRabota; // Поле ввода для максимального количества вакансий с rabota.ua
    private EditText inputPosition; // Поле ввода для ввода должности
    private CheckBox checkWorkUa; // Чекбокс для выбора поиска на work.ua
    private CheckBox checkRabotaUa; // Чекбокс для выбора поиска на rabota.ua
    private Spinner citySpinner, languageSpinner, timeframeSpinner; // Спиннеры для выбора города, языка и временных рамок публикации
    private WebView webView; // Веб-вью для отображения веб-страниц
    /**
     * Has one worker thread, so searches run one after another. The form is hidden while a search
     * runs, so a second one cannot be started from the button.
     */
    private ExecutorService executorService; // Сервис потоков для выполнения фоновых задач (например, HTTP-запросов)
    private ProgressBar progressBar; // Индикатор загрузки

    // Текстовые метки
    private TextView textSearchTitle;
    /**
     * These labels are hidden, shown, disabled and enabled together with their inputs by
     * hideInputViews and showInputViews.
     */
    private TextView textSelectSite;
    private TextView textMaxVacanciesLabel;
    private TextView textPositionLabel;
    private TextView textCityLabel;
    private TextView textLanguageLabel;
    private TextView textTimeframeLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Вызов родительского метода для обеспечения совместимости с жизненным циклом
        setContentView(R.layout.activity_main); // Установка макета, определенного в XML-файле для этой активности

        // Получение и вывод SHA-1
        String sha1 = SHA1Util.getSHA1(this);
        // Prints whatever SHA1Util.getSHA1 returns for this activity to standard output. Nothing
        // else in this class uses the value.
        System.out.println("SHA-1: " + sha1);

        // Привязка UI-элементов соответствующим TextView
        textSearchTitle = findViewById(R.id.textSearchTitle);
        textSelectSite = findViewById(R.id.textSelectSite);
        textMaxVacanciesLabel = findViewById(R.id.textMaxVacanciesLabel);
        textPositionLabel = findViewById(R.id.textPositionLabel);
        textCityLabel = findViewById(R.id.textCityLabel);
        textLanguageLabel = findViewById(R.id.textLanguageLabel);
        textTimeframeLabel = findViewById(R.id.textTimeframeLabel);

        // Привязка остальных UI-элементов
        checkWorkUa = findViewById(R.id.checkWorkUa);
        checkRabotaUa = findViewById(R.id.checkRabotaUa);
        maxVacanciesWork = findViewById(R.id.maxVacanciesWork);
        maxVacanciesRabota = findViewById(R.id.maxVacanciesRabota);
        inputPosition = findViewById(R.id.inputPosition);
        citySpinner = findViewById(R.id.citySpinner);
        languageSpinner = findViewById(R.id.languageSpinner);
        timeframeSpinner = findViewById(R.id.timeframeSpinner);
        searchButton = findViewById(R.id.searchButton);
        webView = findViewById(R.id.webView);

        // Установка адаптера для Спиннера городов
        ArrayAdapter<CharSequence> cityAdapter = ArrayAdapter.createFromResource(this, R.array.cities_array, android.R.layout.simple_spinner_item); // Создание адаптера из массива ресурсов
        // createFromResource fills the adapter from the string array. getSelectedCity compares the
        // selected item's text with fixed strings, so the entries must match those strings
        // exactly, and the first entry serves as the "no choice" slot.
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Установка макета выпадающего списка
        citySpinner.setAdapter(cityAdapter); // Установка адаптера Спиннеру

        // Установка адаптера для Спиннера языков
        ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(this, R.array.languages_array, android.R.layout.simple_spinner_item); // Создание адаптера из массива ресурсов
        // The same rule applies to languages: getSelectedLanguage matches the exact entry text and
        // ignores position 0.
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Установка макета выпадающего списка
        languageSpinner.setAdapter(languageAdapter); // Установка адаптера Спиннеру

        // Установка адаптера для временных рамок
        ArrayAdapter<CharSequence> timeframeAdapter = ArrayAdapter.createFromResource(this, R.array.timeframes_array, android.R.layout.simple_spinner_item); // Создание адаптера из массива ресурсов
        // The same rule applies to time frames, which getSelectedTimeframe matches by text.
        timeframeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Установка макета выпадающего списка
        timeframeSpinner.setAdapter(timeframeAdapter); // Установка адаптера Спиннеру

        // Настройка WebView для отображения веб-страниц.
        webView.setWebViewClient(new WebViewClient());
        // Because a WebViewClient is set just above, pages that open links load them inside this
        // WebView instead of handing them to another app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // WebView для загрузки веб-страниц
        webView = findViewById(R.id.webView);
        // findViewById returns the view bound earlier, so these settings apply to the same WebView
        // configured above.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // Включение JavaScript для динамических веб-страниц
        // Together with setUseWideViewPort, pages are laid out at their declared viewport width
        // and then zoomed out to fit the screen.
        webSettings.setLoadWithOverviewMode(true); // Включение режима обзора для подгонки контента
        webSettings.setUseWideViewPort(true); // Обеспечение использования широкого видового экрана для подходящего масштабирования
        webSettings.setDomStorageEnabled(true); // Включение локального хранения для веб-страниц
        webSettings.setAllowFileAccess(true); // Разрешение доступа к файлам
        webSettings.setAllowContentAccess(true); // Разрешение доступа к контенту

        // Инициализация загрузчика задач и прогресса
        executorService = Executors.newSingleThreadExecutor(); // Создание пула потоков с одним рабочим потоком для выполнения фоновых задач
        progressBar = (ProgressBar) findViewById(R.id.progressBar); // Привязка индикатора загрузки из макета
        searchingText = (TextView) findViewById(R.id.searchingText); // Привязка текстового поля

        // Установка слушателя клика для кнопки поиска
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(); // Выполнение поиска вакансий при нажатии на кнопку
            }
        });
    }

    // Метод для выполнения поиска вакансий
    private void performSearch() {

        // Проверка, выбран ли хотя бы один сайт для поиска
        if (!checkWorkUa.isChecked() && !checkRabotaUa.isChecked()) {
            Toast.makeText(this, "Вы не выбрали ни одного сайта для поиска.", Toast.LENGTH_SHORT).show(); // Если ни один сайт не выбран, выводим сообщение
            return; // Завершаем метод
        }

        // Проверка, указана ли должность для поиска
        String positionText = inputPosition.getText().toString().trim();
        // Whitespace-only input counts as empty here, but the value sent later is the field's
        // untrimmed text.
        if (positionText.isEmpty()) {
            Toast.makeText(this, "Вы не указали должность для поиска.", Toast.LENGTH_SHORT).show(); // Если должность не указана, выводим сообщение
            return;
        }

        // Отображение индикатора загрузки и текста поиска
        progressBar.setVisibility(View.VISIBLE); // Показ индикатора загрузки
        // The progress bar and the searching text stay visible until one of the three result paths
        // on the worker hides them.
        searchingText.setVisibility(View.VISIBLE); // Показ текста поиска

        // Скрытие остальных UI элементов на время поиска
        hideInputViews();

        // URL сервера для отправки данных
        final String urlString = "https://service.example/api/convenient_job_search/search_result";

        // Асинхронная задача для отправки POST запроса и обработки ответа
        executorService.execute(() -> {
            // Runs on the executor's worker thread, and every UI change below goes back through
            // runOnUiThread.
            try {
                // Создание подключения к серверу
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST"); // Указание метода POST
                connection.setDoOutput(true); // Разрешение отправки данных
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); // Устанавливаем тип контента

                // Подготовка данных для отправки в теле POST запроса
                StringBuilder postData = new StringBuilder();
                // For example, with only checkWorkUa checked, 10 in the first max field, "Java
                // developer", no language, Киев and 7 дней, the body becomes
                // work-ua=true&rabota-ua=false&max-vacancies-work=10&max-vacancies-rabota=&inputPosition=Java+developer&language=&city=kiev&timeframe=7.
                postData.append("work-ua=").append(checkWorkUa.isChecked() ? "true" : "false").append("&");
                postData.append("rabota-ua=").append(checkRabotaUa.isChecked() ? "true" : "false").append("&");
                postData.append("max-vacancies-work=").append(maxVacanciesWork.getText().toString()).append("&");
                postData.append("max-vacancies-rabota=").append(maxVacanciesRabota.getText().toString()).append("&");
                // URLEncoder turns spaces into "+" and non-ASCII letters into UTF-8 percent
                // escapes, so "Java developer" becomes "Java+developer".
                postData.append("inputPosition=").append(java.net.URLEncoder.encode(inputPosition.getText().toString(), "UTF-8")).append("&"); // Добавление значения должности

                // Добавление данных для языка
                String selectedLanguage = getSelectedLanguage();
                // An empty string from a mapper still sends the key with no value, as "language=".
                postData.append("language=").append(java.net.URLEncoder.encode(selectedLanguage, "UTF-8")).append("&");

                // Добавление данных для города
                String selectedCity = getSelectedCity();
                postData.append("city=").append(java.net.URLEncoder.encode(selectedCity, "UTF-8")).append("&");

                // Добавление данных для временных рамок
                String selectedTimeframe = getSelectedTimeframe();
                // The last pair has no trailing "&", so the body has no empty field at its end.
                postData.append("timeframe=").append(java.net.URLEncoder.encode(selectedTimeframe, "UTF-8"));

                // Отправка данных
                try (OutputStream os = connection.getOutputStream()) {
                    // Writing and closing the stream sends the full body before getResponseCode
                    // below waits for the server's status.
                    os.write(postData.toString().getBytes());
                    os.flush();
                }

                // Получение ответа от сервера
                int responseCode = connection.getResponseCode();
                // Only 200 counts as success. Any other status, including other 2xx codes, goes to
                // the error toast with the number, for example "Ошибка: 500".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    // readLine drops line breaks. This is harmless for JSON, where line breaks are
                    // only whitespace between tokens.
                    try {
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                    } finally {
                        in.close();
                    }

                    // Парсинг JSON ответа и создание списка вакансий
                    List<Vacancy> vacancies = parseVacancies(response.toString());

                    // Отправка вакансий в новое Activity через Intent
                    runOnUiThread(() -> {
                        // Inside a lambda, this still refers to the activity, so it works as the
                        // Intent's context.
                        Intent intent = new Intent(this, VacancyListActivity.class);
                        // The list is passed as a Serializable extra. The ArrayList from
                        // parseVacancies is serializable, and each Vacancy must be too for the
                        // extra to be written. The receiving screen has to read it under the key
                        // "vacancyList".
                        intent.putExtra("vacancyList", (Serializable) vacancies); // Передаем список вакансий
                        startActivity(intent);
                        // Only the progress views are hidden here; the form comes back through
                        // showInputViews in onResume when the user returns to this screen.
                        progressBar.setVisibility(View.GONE); // Скрытие индикатора загрузки
                        searchingText.setVisibility(View.GONE); // Скрытие текста поиска
                    });
                } else {
                    // Ошибка при запросе
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Ошибка: " + responseCode, Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE); // Скрытие индикатора загрузки
                        searchingText.setVisibility(View.GONE); // Скрытие текста поиска
                        showInputViews(); // The filled form comes back, so the search can be corrected
                    });
                }
            } catch (Exception e) {
                // Failures in URL creation, connecting, I/O or encoding all end up here.
                // getMessage can be null, which shows as "Ошибка: null".
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE); // Скрытие индикатора загрузки
                    searchingText.setVisibility(View.GONE); // Скрытие текста поиска
                    showInputViews();
                });
            }
        });
    }

    // Метод для получения выбранного языка из Spinner
    private String getSelectedLanguage() {
        String selectedLanguage = "";
        // Position 0 means no choice and yields an empty string. Other positions map by exact item
        // text, so "Украинский" gives "uk", and any label not listed also gives an empty string.
        if (languageSpinner.getSelectedItemPosition() > 0) {
            switch (languageSpinner.getSelectedItem().toString()) {
                case "Русский":
                    selectedLanguage = "ru";
                    break;
                case "Украинский":
                    selectedLanguage = "uk";
                    break;
                case "Английский":
                    selectedLanguage = "en";
                    break;
            }
        }
        return selectedLanguage;
    }

    // Метод для получения выбранного города из Spinner
    private String getSelectedCity() {
        String selectedCity = "";
        // For example, "Днепропетровск" gives "dnipro". Position 0 or a label not listed keeps the
        // empty default.
        if (citySpinner.getSelectedItemPosition() > 0) {
            switch (citySpinner.getSelectedItem().toString()) {
                case "Киев":
                    selectedCity = "kiev";
                    break;
                case "Харьков":
                    selectedCity = "kharkiv";
                    break;
                case "Одесса":
                    selectedCity = "odesa";
                    break;
                case "Днепропетровск":
                    selectedCity = "dnipro";
                    break;
            }
        }
        return selectedCity;
    }

    // Метод для получения выбранного временного интервала из Spinner
    private String getSelectedTimeframe() {
        String selectedTimeframe = "";
        // Each label maps to its number of days as text, so "14 дней" gives "14".
        if (timeframeSpinner.getSelectedItemPosition() > 0) {
            switch (timeframeSpinner.getSelectedItem().toString()) {
                case "1 день":
                    selectedTimeframe = "1";
                    break;
                case "3 дня":
                    selectedTimeframe = "3";
                    break;
                case "7 дней":
                    selectedTimeframe = "7";
                    break;
                case "14 дней":
                    selectedTimeframe = "14";
                    break;
                case "30 дней":
                    selectedTimeframe = "30";
                    break;
            }
        }
        return selectedTimeframe;
    }

    // Метод для парсинга JSON ответа и создания списка вакансий
    private List<Vacancy> parseVacancies(String jsonResponse) {
        // A JSONException is rethrown as an unchecked exception, so a body that is not a JSON
        // array or an item with a missing key ends in the error toast instead of the next screen.
        List<Vacancy> vacancies = new ArrayList<>(); // Создание списка вакансий
        try {
            JSONArray jsonArray = new JSONArray(jsonResponse); // Преобразование строки JSON в массив
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i); // Получаем каждый JSON объект вакансии
                Vacancy vacancy = new Vacancy(); // Создаем новый объект Vacancy
                // Every key is required: a missing "salary", for example, throws and fails the
                // whole search. getInt also accepts a numeric string such as
                // "42".
                vacancy.setId(jsonObject.getInt("id")); // Присваиваем ID вакансии
                vacancy.setTitle(jsonObject.getString("title")); // Присваиваем название вакансии
                vacancy.setCity(jsonObject.getString("city")); // Присваиваем город вакансии
                vacancy.setCompanyName(jsonObject.getString("companyName")); // Присваиваем имя компании
                vacancy.setSalary(jsonObject.getString("salary")); // Присваиваем зарплату
                vacancy.setSiteName(jsonObject.getString("siteName")); // Присваиваем название сайта
                vacancy.setUrl(jsonObject.getString("url")); // Присваиваем ссылку на вакансию
                vacancies.add(vacancy); // Добавляем вакансию в список
            }
        } catch (JSONException e) {
            e.printStackTrace(); // Обработка ошибок парсинга
            throw new IllegalStateException(e);
        }
        return vacancies; // Возвращаем список вакансий
    }

    // Метод для скрытия всех видимых элементов на экране
    private void hideInputViews() {
        // Hides and disables the inputs, the search button and their labels, so the user cannot
        // change the form or start another search while one runs. showInputViews reverses exactly
        // these calls.
        checkWorkUa.setVisibility(View.GONE); // Скрытие чекбокса для work.ua
        checkRabotaUa.setVisibility(View.GONE); // Скрытие чекбокса для rabota.ua
        maxVacanciesWork.setVisibility(View.GONE); // Скрытие поля ввода для максимального количества вакансий в work.ua
        maxVacanciesRabota.setVisibility(View.GONE); // Аналогично для rabota.ua
        inputPosition.setVisibility(View.GONE); // Скрытие поля ввода должности
        citySpinner.setVisibility(View.GONE); // Скрытие спиннера для выбора города
        languageSpinner.setVisibility(View.GONE); // Скрытие спиннера для выбора языка
        timeframeSpinner.setVisibility(View.GONE); // Скрытие спиннера для выбора временной рамки
        searchButton.setVisibility(View.GONE); // Скрытие кнопки поиска
        checkWorkUa.setEnabled(false); // Отключение интерактивности для чекбокса work.ua
        checkRabotaUa.setEnabled(false); // Отключение интерактивности для чекбокса rabota.ua
        maxVacanciesWork.setEnabled(false); // Отключение интерактивности для поля ввода максимального количества вакансий в work.ua
        maxVacanciesRabota.setEnabled(false); // Аналогично для rabota.ua
        inputPosition.setEnabled(false); // Отключение интерактивности для поля ввода должности
        citySpinner.setEnabled(false); // Отключение интерактивности для спиннера выбора города
        languageSpinner.setEnabled(false); // Отключение интерактивности для спиннера выбора языка
        timeframeSpinner.setEnabled(false); // Отключение интерактивности для спиннера выбора временной рамки
        searchButton.setEnabled(false); // Отключение интерактивности для кнопки поиска

        // Скрытие текстовых полей
        textSearchTitle.setVisibility(View.GONE);
        textSelectSite.setVisibility(View.GONE);
        textMaxVacanciesLabel.setVisibility(View.GONE);
        textPositionLabel.setVisibility(View.GONE);
        textCityLabel.setVisibility(View.GONE);
        textLanguageLabel.setVisibility(View.GONE);
        textTimeframeLabel.setVisibility(View.GONE);
        textSearchTitle.setEnabled(false);
        textSelectSite.setEnabled(false);
        textMaxVacanciesLabel.setEnabled(false);
        textPositionLabel.setEnabled(false);
        textCityLabel.setEnabled(false);
        textLanguageLabel.setEnabled(false);
        textTimeframeLabel.setEnabled(false);
    }

    // Метод для отображения всех видимых элементов на экране
    private void showInputViews() {
        // Makes visible and re-enables every view that hideInputViews turned off. Because onResume
        // calls it, it also runs on the first start right after onCreate.
        checkWorkUa.setVisibility(View.VISIBLE); // Отображение чекбокса для work.ua
        checkRabotaUa.setVisibility(View.VISIBLE); // Отображение чекбокса для rabota.ua
        maxVacanciesWork.setVisibility(View.VISIBLE); // Отображение поля ввода для максимального количества вакансий в work.ua
        maxVacanciesRabota.setVisibility(View.VISIBLE); // Аналогично для rabota.ua
        inputPosition.setVisibility(View.VISIBLE); // Отображение поля ввода должности
        citySpinner.setVisibility(View.VISIBLE); // Отображение спиннера выбора города
        languageSpinner.setVisibility(View.VISIBLE); // Отображение спиннера выбора языка
        timeframeSpinner.setVisibility(View.VISIBLE); // Отображение спиннера выбора временной рамки
        searchButton.setVisibility(View.VISIBLE); // Отображение кнопки поиска
        checkWorkUa.setEnabled(true); // Включение интерактивности для чекбокса work.ua
        checkRabotaUa.setEnabled(true); // Включение интерактивности для чекбокса rabota.ua
        maxVacanciesWork.setEnabled(true); // Включение интерактивности для поля ввода максимального количества вакансий в work.ua
        maxVacanciesRabota.setEnabled(true); // Аналогично для rabota.ua
        inputPosition.setEnabled(true); // Включение интерактивности для поля ввода должности
        citySpinner.setEnabled(true); // Включение интерактивности для спиннера выбора города
        languageSpinner.setEnabled(true); // Включение интерактивности для спиннера выбора языка
        timeframeSpinner.setEnabled(true); // Включение интерактивности для спиннера выбора временной рамки
        searchButton.setEnabled(true); // Включение интерактивности для кнопки поиска

        // Отображение текстовых полей
        textSearchTitle.setVisibility(View.VISIBLE);
        textSelectSite.setVisibility(View.VISIBLE);
        textMaxVacanciesLabel.setVisibility(View.VISIBLE);
        textPositionLabel.setVisibility(View.VISIBLE);
        textCityLabel.setVisibility(View.VISIBLE);
        textLanguageLabel.setVisibility(View.VISIBLE);
        textTimeframeLabel.setVisibility(View.VISIBLE);
        textSearchTitle.setEnabled(true);
        textSelectSite.setEnabled(true);
        textMaxVacanciesLabel.setEnabled(true);
        textPositionLabel.setEnabled(true);
        textCityLabel.setEnabled(true);
        textLanguageLabel.setEnabled(true);
        textTimeframeLabel.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs both on first display and on return from VacancyListActivity, and that
        // return is what restores the form after a successful search.
        showInputViews(); // Показ всех UI-элементов
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from being accepted but does not interrupt a search that is
        // already running.
        executorService.shutdown(); // Завершение работы пула потоков
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed(); // Возврат на предыдущий экран
    }
}
