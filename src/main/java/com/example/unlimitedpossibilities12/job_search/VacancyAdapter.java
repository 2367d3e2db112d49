/*
 * Binds a list of Vacancy objects to item_vacancy rows for a RecyclerView, and each row's button
 * opens ResumeActivity with that row's Vacancy attached under the "vacancy" key. The adapter
 * stores the caller's list reference instead of copying it. Changes the caller makes to that list
 * appear only after the adapter is notified.
 */
package com.example.unlimitedpossibilities12.job_search;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;

import java.util.List;

public class VacancyAdapter extends RecyclerView.Adapter<VacancyAdapter.VacancyViewHolder> {
    private List<Vacancy> vacancies;

    public VacancyAdapter(List<Vacancy> vacancies) {
        this.vacancies = vacancies;
    }

    @Override
    public VacancyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot as false leaves attaching the row to RecyclerView itself, while the
        // parent still supplies the layout params declared in item_vacancy.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vacancy, parent, false);
        return new VacancyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VacancyViewHolder holder, int position) {
        Vacancy vacancy = vacancies.get(position);
        // String.valueOf turns the id into text, because an int passed straight to setText would
        // be read as a string resource id.
        holder.id_2.setText(String.valueOf(vacancy.getId())); // Обработка ID вакансии
        holder.title.setText(vacancy.getTitle());
        holder.salary.setText(vacancy.getSalary());
        holder.city.setText(vacancy.getCity());
        holder.companyName.setText(vacancy.getCompanyName());
        holder.siteName.setText(vacancy.getSiteName());

        // Обработка нажатия на кнопку отклика
        holder.resumeButton.setOnClickListener(v -> {
            // A new listener is set on every bind, so a recycled holder launches with the vacancy
            // of the position it was last bound to.
            Intent intent = new Intent(holder.itemView.getContext(), ResumeActivity.class);

            // Передача объекта Vacancy в новое активити
            intent.putExtra("vacancy", vacancy);

            holder.itemView.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return vacancies.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so later binds reuse them without
     * calling findViewById again.
     */
    public static class VacancyViewHolder extends RecyclerView.ViewHolder {
        TextView id_2;
        TextView title;
        TextView salary;
        TextView city;
        TextView companyName;
        TextView siteName;
        Button resumeButton;

        public VacancyViewHolder(View itemView) {
            super(itemView);
            id_2 = itemView.findViewById(R.id.idVacancy);
            title = itemView.findViewById(R.id.title);
            salary = itemView.findViewById(R.id.salary);
            city = itemView.findViewById(R.id.city);
            companyName = itemView.findViewById(R.id.companyName);
            siteName = itemView.findViewById(R.id.siteName);
            resumeButton = itemView.findViewById(R.id.resumeButton);
        }
    }
}
