/*
 * Builds a resume from a form, sends it with the optional vacancy and an AI flag to a resume
 * service, and passes the returned document to DownloadResumeActivity. onCreate binds the views
 * and puts watchers on the two count fields. Each time a count parses as an int, its watcher
 * rebuilds the matching set of repeated education or work blocks. The create button calls
 * createResume, which hides the form, reads the text fields and those blocks into a Resume, and
 * enqueues a Retrofit call. The response bytes and a file name taken from Content-Disposition then
 * travel on as Intent extras, and onResume shows the form again.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.job_search.resume.Education;
import com.example.unlimitedpossibilities12.job_search.resume.Resume;
import com.example.unlimitedpossibilities12.job_search.resume.WorkExperience;
import com.example.unlimitedpossibilities12.restApi.ApiClient;
import com.example.unlimitedpossibilities12.restApi.ResumeApi;
import com.example.unlimitedpossibilities12.restApi.ResumeRequest;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResumeActivity extends AppCompatActivity {

    /**
     * educationCount and workCount hold how many repeated blocks are inflated into educationFields
     * and workFields; the other fields map one-to-one onto Resume setters.
     */
    private EditText fullName, email, phone, city, objective, educationCount, workCount, languages, skills, achievements;
    private LinearLayout educationFields, workFields;
    /**
     * Stays null when the launching Intent has no "vacancy" extra; it is passed unchanged into the
     * request and on to the download screen.
     */
    private Vacancy vacancy;

    /**
     * Starts false and follows the checkbox through its listener; it is read only when the request
     * is built.
     */
    private boolean enableAI;

    CheckBox enableAICheckbox;

    /**
     * Receives the Resume assembled by the latest createResume call.
     */
    private Resume resume;
    private Button createResumeButton;
    /**
     * Holds the whole response document in memory between reading the body and starting the
     * download screen.
     */
    private byte[] documentBytes;

    /**
     * Shown together with waitingCreateResumeText only while a request is running.
     */
    private ProgressBar progressBar;
    private TextView waitingCreateResumeText;
    private TextView textDataCreateResume;

    /**
     * Section headings of the form; they are hidden and shown together with the inputs.
     */
    private TextView textContactData;
    private TextView textObjective;
    private TextView textEducation;
    private TextView textWorkExpeience;
    private TextView textSkillsAndExperience;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume);

        // The extra must be a Vacancy if present, otherwise the cast throws ClassCastException.
        if (getIntent().hasExtra("vacancy")) {
            vacancy = (Vacancy) getIntent().getSerializableExtra("vacancy");
        }

        enableAICheckbox = findViewById(R.id.enableAI);
        // The checked state is copied into a field rather than read from the checkbox at click
        // time.
        enableAICheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            enableAI = isChecked;

        });

        fullName = findViewById(R.id.fullName);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        city = findViewById(R.id.city);
        objective = findViewById(R.id.objective);
        educationCount = findViewById(R.id.educationCount);
        workCount = findViewById(R.id.workCount);
        educationFields = findViewById(R.id.educationFields);
        workFields = findViewById(R.id.workFields);
        languages = findViewById(R.id.languages);
        skills = findViewById(R.id.skills);
        achievements = findViewById(R.id.achievements);
        createResumeButton = findViewById(R.id.createResumeButton);

        textDataCreateResume = findViewById(R.id.textDataCreateResume);
        textContactData = findViewById(R.id.textContactData);
        textObjective = findViewById(R.id.textObjective);
        textEducation = findViewById(R.id.textEducation);
        textWorkExpeience = findViewById(R.id.textWorkExpeience);
        textSkillsAndExperience = findViewById(R.id.textSkillsAndExperience);

        progressBar = findViewById(R.id.progressBarCreateResume);
        waitingCreateResumeText = findViewById(R.id.waitingCreateResumeText);

        // Валидация числовых полей
        educationCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so typing "12" rebuilds the blocks once for "1" and again
                // for "12", and each rebuild throws away anything already typed into the previous
                // blocks.
                if (isNumeric(s.toString())) {
                    generateEducationFields(null);
                } else {
                    // Clearing the field gives "", which fails isNumeric, so the error is shown
                    // and the old blocks stay on screen.
                    educationCount.setError("Введите число");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same rules as the education watcher, applied to the work blocks.
        workCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isNumeric(s.toString())) {
                    generateWorkFields(null);
                } else {
                    workCount.setError("Введите число");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        createResumeButton.setOnClickListener(v -> createResume());
    }

    /**
     * Runs on the main thread up to the enqueue; everything before the network call happens
     * synchronously, and any exception from it is caught at the end.
     */
    private void createResume() {

        // The form is hidden and disabled first, so it cannot be submitted again while the request
        // is in flight; a failure shows it again, and onResume after the download screen.
        hideInputViews();
        progressBar.setVisibility(View.VISIBLE);
        waitingCreateResumeText.setVisibility(View.VISIBLE);

        try {
            Resume resume = new Resume();
            resume.setFullName(fullName.getText().toString());
            resume.setEmail(email.getText().toString());
            resume.setPhone(phone.getText().toString());
            resume.setCity(city.getText().toString());
            resume.setObjective(objective.getText().toString());
            resume.setLanguages(languages.getText().toString());
            resume.setSkills(skills.getText().toString());
            resume.setAchievements(achievements.getText().toString());

            // Проверка на пустое поле перед преобразованием
            String educationCountText = educationCount.getText().toString();
            // An empty field counts as 0, while text such as "abc" throws NumberFormatException,
            // which is handled by the outer catch.
            int educationCount = !educationCountText.isEmpty() ? Integer.parseInt(educationCountText) : 0;

            for (int i = 0; i < educationCount; i++) {
                // The watcher rebuilds educationFields on every numeric edit, so the container's
                // child i is the i-th block the count refers to.
                LinearLayout educationLayout = (LinearLayout) educationFields.getChildAt(i);
                EditText institution = educationLayout.findViewById(R.id.institutionEditText);
                EditText specialization = educationLayout.findViewById(R.id.specializationEditText);
                EditText years = educationLayout.findViewById(R.id.yearsEditText);

                Education education = new Education();
                education.setInstitutionName(institution.getText().toString());
                education.setSpecialization(specialization.getText().toString());
                education.setYears(years.getText().toString());
                resume.getEducationList().add(education);
            }

            // Проверка на пустое поле перед преобразованием
            String workCountText = workCount.getText().toString();
            int workCount = !workCountText.isEmpty() ? Integer.parseInt(workCountText) : 0;

            // Reads work blocks the same way as the education loop above.
            for (int i = 0; i < workCount; i++) {
                LinearLayout workLayout = (LinearLayout) workFields.getChildAt(i);
                EditText companyName = workLayout.findViewById(R.id.companyNameEditText);
                EditText position = workLayout.findViewById(R.id.positionEditText);
                EditText period = workLayout.findViewById(R.id.periodEditText);

                WorkExperience workExperience = new WorkExperience();
                workExperience.setCompanyName(companyName.getText().toString());
                workExperience.setPosition(position.getText().toString());
                workExperience.setPeriod(period.getText().toString());
                resume.getWorkExperienceList().add(workExperience);
            }

            // The local variable shadows the field; this is the only place the field is assigned.
            this.resume = resume;

            // Создание объекта запроса ResumeRequest
            ResumeRequest resumeRequest = new ResumeRequest(resume, vacancy, enableAI);


            // Создание ApiService
            ResumeApi apiService = ApiClient.getClient().create(ResumeApi.class);

            // Создание вызова для получения байтового массива
            Call<ResponseBody> responseBodyCall = apiService.createResume(resumeRequest);

            // Выполнение вызова
            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                // On Android, Retrofit delivers this callback on the main thread, so the views can
                // be changed here directly.
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-2xx status or a missing body goes to the else branch.
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // bytes() reads the entire body into memory and closes it; a read
                            // failure lands in the IOException branch.
                            documentBytes = response.body().bytes(); // Преобразуем ResponseBody в байтовый массив

                            // The name must be taken before leaving, because goToDownloadActivity
                            // only receives it as a parameter.
                            String fileName = getFileNameFromResponse(response);

                            progressBar.setVisibility(View.GONE);
                            waitingCreateResumeText.setVisibility(View.GONE);

                            // goToDownloadActivity reads the documentBytes field, so this call
                            // must come after that field is set above.
                            goToDownloadActivity(fileName);

                        } catch (IOException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            waitingCreateResumeText.setVisibility(View.GONE);
                            Toast.makeText(ResumeActivity.this, "Error reading file", Toast.LENGTH_SHORT).show();
                            showInputViews();
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        waitingCreateResumeText.setVisibility(View.GONE);
                        Toast.makeText(ResumeActivity.this, "Failed to create resume", Toast.LENGTH_SHORT).show();
                        showInputViews();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    // Called for transport failures such as no connection or a timeout; the filled
                    // form comes back so the request can be tried again.
                    progressBar.setVisibility(View.GONE);
                    waitingCreateResumeText.setVisibility(View.GONE);

                    Toast.makeText(ResumeActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    showInputViews();
                }
            });

        } catch (Exception e) {

            // Reached for errors thrown while the request is being built, for example a
            // non-numeric count or a missing view inside a block.
            progressBar.setVisibility(View.GONE);
            waitingCreateResumeText.setVisibility(View.GONE);

            Toast.makeText(this, "Error in method createResume: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("ResumeActivity", "Error in createResume", e);
            showInputViews();
        }
    }

    // Метод для получения имени файла из заголовков ответа
    private String getFileNameFromResponse(Response<ResponseBody> response) {
        // Only the first Content-Disposition value is examined.
        List<String> headerValues = response.headers().values("Content-Disposition");
        // Kept when the header is absent or none of its parts starts with "filename=".
        String fileName = "resume.docx"; // Значение по умолчанию

        if (!headerValues.isEmpty()) {
            String headerValue = headerValues.get(0);
            String[] values = headerValue.split(";");
            for (String value : values) {
                // For attachment; filename="cv.docx" the parts are "attachment" and "
                // filename=\"cv.docx\"", and the second one matches after trimming; a part such as
                // filename*=... does not match.
                if (value.trim().startsWith("filename=")) {
                    // Only the text between the first and second '=' is kept, then quotes are
                    // stripped: "\"cv.docx\"" becomes cv.docx.
                    fileName = value.split("=")[1].trim().replace("\"", "");
                    break;
                }
            }
        }

        return fileName;
    }

    /**
     * The document itself travels inside the Intent as a byte array, together with its name and
     * the vacancy.
     */
    private void goToDownloadActivity(String fileName) {

        Intent intent = new Intent(this, DownloadResumeActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("documentBytes", documentBytes);
        // May be null when this screen was opened without a vacancy.
        intent.putExtra("vacancy", vacancy); // Передаем объект вакансии
        startActivity(intent);
    }


    /**
     * Builds a multi-line summary of the resume, the AI flag and, when present, the vacancy, then
     * writes it to the log and shows it as a long toast.
     */
    private void displayResumeData(Resume resume) {
        StringBuilder resumeInfo = new StringBuilder();
        resumeInfo.append("Подключение ИИ: ").append(enableAI).append("\n");
        resumeInfo.append("Полное имя: ").append(resume.getFullName()).append("\n");
        resumeInfo.append("Email: ").append(resume.getEmail()).append("\n");
        resumeInfo.append("Телефон: ").append(resume.getPhone()).append("\n");
        resumeInfo.append("Город: ").append(resume.getCity()).append("\n");
        resumeInfo.append("Цель: ").append(resume.getObjective()).append("\n");

        resumeInfo.append("Образование: ").append("\n");
        for (Education edu : resume.getEducationList()) {
            resumeInfo.append("Учебное заведение: ").append(edu.getInstitutionName()).append("\n");
            resumeInfo.append("Специальность: ").append(edu.getSpecialization()).append("\n");
            resumeInfo.append("Годы обучения: ").append(edu.getYears()).append("\n");
        }

        resumeInfo.append("Опыт работы: ").append("\n");
        for (WorkExperience work : resume.getWorkExperienceList()) {
            resumeInfo.append("Компания: ").append(work.getCompanyName()).append("\n");
            resumeInfo.append("Должность: ").append(work.getPosition()).append("\n");
            resumeInfo.append("Период: ").append(work.getPeriod()).append("\n");
        }

        resumeInfo.append("Навыки и опыт: ").append("\n");
        resumeInfo.append("Языки: ").append(resume.getLanguages()).append("\n");
        resumeInfo.append("Навыки: ").append(resume.getSkills()).append("\n");
        resumeInfo.append("Достижения: ").append(resume.getAchievements()).append("\n");

        // Vacancy lines are added only when a vacancy came with the Intent.
        if (vacancy != null) {

            resumeInfo.append("ID вакансии: ").append(vacancy.getId()).append("\n");
            resumeInfo.append("Вакансия: ").append(vacancy.getTitle()).append("\n");
            resumeInfo.append("Зарплата: ").append(vacancy.getSalary()).append("\n");
            resumeInfo.append("Город: ").append(vacancy.getCity()).append("\n");
            resumeInfo.append("Компания: ").append(vacancy.getCompanyName()).append("\n");
            resumeInfo.append("Сайт: ").append(vacancy.getSiteName()).append("\n");

            resumeInfo.append("URL: ").append(vacancy.getUrl()).append("\n");
        }

        Log.d("ResumeData", resumeInfo.toString());
        Toast.makeText(this, resumeInfo.toString(), Toast.LENGTH_LONG).show();
    }


    /**
     * Takes a View so it can also serve as an onClick handler; the watcher calls it with null. All
     * existing blocks are removed first, so typed data is lost and exactly count blocks remain,
     * for example 3 blocks for "3".
     */
    public void generateEducationFields(View view) {
        educationFields.removeAllViews();
        String educationCountText = educationCount.getText().toString();
        // An empty count leaves the container empty.
        if (!educationCountText.isEmpty()) {
            int count = Integer.parseInt(educationCountText);
            for (int i = 0; i < count; i++) {
                addEducationField();
            }
        }
    }

    /**
     * Works the same way as generateEducationFields, for workFields and the work_fields layout.
     */
    public void generateWorkFields(View view) {
        workFields.removeAllViews();
        String workCountText = workCount.getText().toString();
        if (!workCountText.isEmpty()) {
            int count = Integer.parseInt(workCountText);
            for (int i = 0; i < count; i++) {
                addWorkField();
            }
        }
    }

    /**
     * Inflating with a null parent means the root layout params of education_fields are not
     * applied, and the block gets the container's default params when added.
     */
    private void addEducationField() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View educationField = inflater.inflate(R.layout.education_fields, null);
        educationFields.addView(educationField);
    }

    private void addWorkField() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View workField = inflater.inflate(R.layout.work_fields, null);
        workFields.addView(workField);
    }

    /**
     * Accepts anything Integer.parseInt accepts: "3" and "-2" pass, while "", "1.5", "abc" and
     * values beyond int range such as "99999999999" fail.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Hides the inputs and headings with GONE, so they take up no space under the progress views,
     * and also disables them.
     */
    private void hideInputViews() {

        // Скрываем все поля ввода
        enableAICheckbox.setVisibility(View.GONE);
        fullName.setVisibility(View.GONE);
        email.setVisibility(View.GONE);
        phone.setVisibility(View.GONE);
        city.setVisibility(View.GONE);
        objective.setVisibility(View.GONE);
        educationCount.setVisibility(View.GONE);
        workCount.setVisibility(View.GONE);
        educationFields.setVisibility(View.GONE);
        workFields.setVisibility(View.GONE);
        languages.setVisibility(View.GONE);
        skills.setVisibility(View.GONE);
        achievements.setVisibility(View.GONE);
        createResumeButton.setVisibility(View.GONE);

        // Отключаем все поля ввода
        enableAICheckbox.setEnabled(false);
        fullName.setEnabled(false);
        email.setEnabled(false);
        phone.setEnabled(false);
        city.setEnabled(false);
        objective.setEnabled(false);
        educationCount.setEnabled(false);
        workCount.setEnabled(false);
        educationFields.setEnabled(false);
        workFields.setEnabled(false);
        languages.setEnabled(false);
        skills.setEnabled(false);
        achievements.setEnabled(false);
        createResumeButton.setEnabled(false);


        textDataCreateResume.setVisibility(View.GONE);
        textContactData.setVisibility(View.GONE);
        textObjective.setVisibility(View.GONE);
        textEducation.setVisibility(View.GONE);
        textWorkExpeience.setVisibility(View.GONE);
        textSkillsAndExperience.setVisibility(View.GONE);

        textDataCreateResume.setEnabled(false);
        textContactData.setEnabled(false);
        textObjective.setEnabled(false);
        textEducation.setEnabled(false);
        textWorkExpeience.setEnabled(false);
        textSkillsAndExperience.setEnabled(false);

    }

    /**
     * Exact reverse of hideInputViews, restoring visibility and enabled state for every view it
     * touched.
     */
    private void showInputViews() {
        enableAICheckbox.setVisibility(View.VISIBLE);
        fullName.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        phone.setVisibility(View.VISIBLE);
        city.setVisibility(View.VISIBLE);
        objective.setVisibility(View.VISIBLE);
        educationCount.setVisibility(View.VISIBLE);
        workCount.setVisibility(View.VISIBLE);
        educationFields.setVisibility(View.VISIBLE);
        workFields.setVisibility(View.VISIBLE);
        languages.setVisibility(View.VISIBLE);
        skills.setVisibility(View.VISIBLE);
        achievements.setVisibility(View.VISIBLE);
        createResumeButton.setVisibility(View.VISIBLE);

        enableAICheckbox.setEnabled(true);
        fullName.setEnabled(true);
        email.setEnabled(true);
        phone.setEnabled(true);
        city.setEnabled(true);
        objective.setEnabled(true);
        educationCount.setEnabled(true);
        workCount.setEnabled(true);
        educationFields.setEnabled(true);
        workFields.setEnabled(true);
        languages.setEnabled(true);
        skills.setEnabled(true);
        achievements.setEnabled(true);
        createResumeButton.setEnabled(true);


        textDataCreateResume.setVisibility(View.VISIBLE);
        textContactData.setVisibility(View.VISIBLE);
        textObjective.setVisibility(View.VISIBLE);
        textEducation.setVisibility(View.VISIBLE);
        textWorkExpeience.setVisibility(View.VISIBLE);
        textSkillsAndExperience.setVisibility(View.VISIBLE);

        textDataCreateResume.setEnabled(true);
        textContactData.setEnabled(true);
        textObjective.setEnabled(true);
        textEducation.setEnabled(true);
        textWorkExpeience.setEnabled(true);
        textSkillsAndExperience.setEnabled(true);
    }

    /**
     * onResume also runs on first launch, so the form is shown then as well as after returning
     * from the download screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (progressBar.getVisibility() != View.VISIBLE) {
            showInputViews();
        }
    }
}
