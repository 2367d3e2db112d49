package com.example.unlimitedpossibilities12.jobsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.robolectric.shadows.ShadowToast;

/** A user's steps through job search, from the launcher up to each job's screen. */
final class JobSearch {
    /** Resume names are unique per run: the server names the document after them and is shared. */
    static final String NAME = "Ivan Tester" + System.nanoTime();

    private JobSearch() {}

    /** Launcher, then the portal's job search link. */
    static Activity form() {
        Activity portal = Host.launch();
        WebView web = portal.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://portal.example/convenient_job_search");
        return Host.follow(portal);
    }

    /** Both sites, the given count from work.ua and 1 from rabota.ua, "Java developer" in Kyiv, any language, last 7 days. */
    static void search(Activity form, String maxWork) {
        ((CheckBox) form.findViewById(R.id.checkWorkUa)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkRabotaUa)).setChecked(true);
        type(form, R.id.maxVacanciesWork, maxWork);
        type(form, R.id.maxVacanciesRabota, "1");
        type(form, R.id.inputPosition, "Java developer");
        ((Spinner) form.findViewById(R.id.citySpinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.timeframeSpinner)).setSelection(3);
        form.findViewById(R.id.searchButton).performClick();
    }

    /** Waits for the screen the activity opens after a reply from the server, and opens it. */
    static Activity next(Activity from) {
        try {
            Host.waitFor(from.getClass().getSimpleName() + " to open the next screen",
                    () -> shadowOf(from).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; last toast: " + ShadowToast.getTextOfLatestToast());
        }
        return Host.follow(from);
    }

    static Activity vacancyList() {
        Activity form = form();
        search(form, "1");
        return next(form);
    }

    static View row(Activity list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The resume form for the second vacancy found. */
    static Activity resumeForm() {
        Activity list = vacancyList();
        row(list, 1).findViewById(R.id.resumeButton).performClick();
        return Host.follow(list);
    }

    /** Contacts, two education blocks, one work block, languages, skills, achievements, AI on; then Create. */
    static Activity document() {
        Activity resume = resumeForm();
        type(resume, R.id.fullName, NAME);
        type(resume, R.id.email, "ivan@example.com");
        type(resume, R.id.phone, "+380501234567");
        type(resume, R.id.city, "Киев");
        type(resume, R.id.objective, "Android разработка");
        type(resume, R.id.educationCount, "2");
        type(resume, R.id.workCount, "1");
        int[] education = {R.id.institutionEditText, R.id.specializationEditText, R.id.yearsEditText};
        block(resume, R.id.educationFields, 0, education, "КПИ", "Информатика", "2012-2016");
        block(resume, R.id.educationFields, 1, education, "Prometheus", "Android", "2017");
        block(resume, R.id.workFields, 0, new int[]{R.id.companyNameEditText, R.id.positionEditText, R.id.periodEditText},
                "Example Labs", "Java Developer", "2016-2024");
        type(resume, R.id.languages, "английский B2");
        type(resume, R.id.skills, "Java, Kotlin");
        type(resume, R.id.achievements, "3 приложения в магазине");
        ((CheckBox) resume.findViewById(R.id.enableAI)).setChecked(true);
        resume.findViewById(R.id.createResumeButton).performClick();
        return next(resume);
    }

    /** Saves the document, then signs in; returns the send screen. */
    static Activity signedIn() {
        Activity download = document();
        download.findViewById(R.id.downloadButton).performClick();
        download.findViewById(R.id.google_sign_in_button).performClick();
        return Host.follow(download);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void block(Activity activity, int container, int index, int[] ids, String... texts) {
        View block = ((LinearLayout) activity.findViewById(container)).getChildAt(index);
        for (int i = 0; i < ids.length; i++) {
            ((EditText) block.findViewById(ids[i])).setText(texts[i]);
        }
    }
}
