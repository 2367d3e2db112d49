/*
 * Shows the vacancies passed in the "vacancyList" intent extra as a vertical RecyclerView through
 * VacancyAdapter, or shows a short toast when no list was passed.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;

import java.util.List;

public class VacancyListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private VacancyAdapter vacancyAdapter;
    private List<Vacancy> vacancyList; // список вакансий

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacancy_list); // layout с RecyclerView

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Получите список вакансий из Intent
        vacancyList = (List<Vacancy>) getIntent().getSerializableExtra("vacancyList");

        // Проверьте, что список не равен null
        if (vacancyList != null) {
            vacancyAdapter = new VacancyAdapter(vacancyList);
            recyclerView.setAdapter(vacancyAdapter);
        } else {
            // Обработка случая, когда список вакансий не был передан
            Toast.makeText(this, "Нет вакансий для отображения", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {

        // Entries are logged under the tag "MainActivity", not under this class's name.
        Log.d("MainActivity", "onBackPressed called");
        // Calling super keeps the default behaviour, which finishes this activity and returns to
        // the previous screen.
        super.onBackPressed(); // Позволяет вернуть пользователя к предыдущему экрану
    }
}
