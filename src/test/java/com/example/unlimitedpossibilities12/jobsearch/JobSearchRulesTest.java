package com.example.unlimitedpossibilities12.jobsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.job_search.DownloadResumeActivity;
import com.example.unlimitedpossibilities12.job_search.ResumeSendActivity;
import com.example.unlimitedpossibilities12.job_search.Vacancy;
import com.example.unlimitedpossibilities12.job_search.VacancyListActivity;
import com.example.unlimitedpossibilities12.restApi.ResumeSendRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobSearchRulesTest {

    /**
     * No site or a blank position is refused before any request; a search the server rejects shows its status and the
     * filled form again, and the corrected search opens the vacancy list.
     */
    @Test
    public void searchRefusesIncompleteFormAndShowsServerError() {
        Activity form = JobSearch.form();
        JobSearch.type(form, R.id.inputPosition, "Java");
        form.findViewById(R.id.searchButton).performClick();
        assertEquals("Вы не выбрали ни одного сайта для поиска.", ShadowToast.getTextOfLatestToast());

        ((CheckBox) form.findViewById(R.id.checkWorkUa)).setChecked(true);
        JobSearch.type(form, R.id.inputPosition, "   ");
        form.findViewById(R.id.searchButton).performClick();
        assertEquals("Вы не указали должность для поиска.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());

        JobSearch.search(form, "60");
        Host.waitFor("the error", () -> "Ошибка: 400".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(form).getNextStartedActivity());
        formBack(form, R.id.progressBar, R.id.searchButton, R.id.inputPosition, "Java developer");

        JobSearch.type(form, R.id.maxVacanciesWork, "1");
        form.findViewById(R.id.searchButton).performClick();
        assertTrue(JobSearch.next(form) instanceof VacancyListActivity);
    }

    /** A resume that cannot be built (a count in words) shows its error and the filled form; corrected, it is created. */
    @Test
    public void failedResumeShowsFilledFormAgain() {
        Activity resume = JobSearch.resumeForm();
        JobSearch.type(resume, R.id.city, "Киев");
        JobSearch.type(resume, R.id.educationCount, "три");
        resume.findViewById(R.id.createResumeButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in method createResume: "));
        formBack(resume, R.id.progressBarCreateResume, R.id.createResumeButton, R.id.city, "Киев");

        JobSearch.type(resume, R.id.educationCount, "0");
        resume.findViewById(R.id.createResumeButton).performClick();
        assertTrue(JobSearch.next(resume) instanceof DownloadResumeActivity);
    }

    /** After a failure the progress bar is gone and the form is back, a field still as the user filled it. */
    private static void formBack(Activity screen, int progress, int button, int field, String filled) {
        assertEquals(View.GONE, screen.findViewById(progress).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        assertEquals(filled, JobSearchTest.text(screen.getWindow().getDecorView(), field));
    }

    /** A send the server refuses (here: a document it never made) shows the server's reply as the status. */
    @Test
    public void refusedSendShowsServerReply() {
        Host.install();
        Vacancy vacancy = new Vacancy();
        vacancy.setCompanyName("Мобайл Студия");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResumeSendActivity.class).putExtra("resumeSendRequest",
                new ResumeSendRequest("none" + System.nanoTime() + ".docx", "token", "a@example.com", "A", "B", vacancy));
        Activity send = Host.start(intent);
        send.findViewById(R.id.sendResumeButton).performClick();
        Activity status = JobSearch.next(send);
        assertEquals("Резюме не найдено: " + ((ResumeSendRequest) intent.getSerializableExtra("resumeSendRequest")).getFileName(),
                JobSearchTest.text(status.getWindow().getDecorView(), R.id.statusMessageTextView));
    }
}
