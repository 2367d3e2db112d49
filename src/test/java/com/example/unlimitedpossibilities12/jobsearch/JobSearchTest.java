/*
 * Robolectric tests that walk the job-search flow screen by screen: search results, a vacancy row,
 * the resume form, the received .docx, saving and sign-in, sending, and the status screen.
 * JobSearch helpers bring the app to a given screen. Each test then checks what that screen
 * received through intent extras ("vacancyList", "vacancy", "fileName", "documentBytes",
 * "resumeSendRequest"). Vacancy 1004 and the file name FILE link the tests together.
 */
package com.example.unlimitedpossibilities12.jobsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.job_search.MainActivity;
import com.example.unlimitedpossibilities12.job_search.ResumeActivity;
import com.example.unlimitedpossibilities12.job_search.Vacancy;
import com.example.unlimitedpossibilities12.mainPage.WebViewMainPageActivity;
import com.example.unlimitedpossibilities12.restApi.ResumeSendRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.ByteArrayInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class JobSearchTest {
    /**
     * Spaces in JobSearch.NAME become underscores, so a name "A B" would give
     * "Resume_A_B_1004.docx"; 1004 is the id of the vacancy in row 1.
     */
    private static final String FILE = "Resume_" + JobSearch.NAME.replace(' ', '_') + "_1004.docx";

    /** Job 2: the form's sites, counts, position, city and time frame are posted; the list opens with what matches. */
    @Test
    public void searchPostsFormAndOpensVacancyList() {
        // The result is read from the "vacancyList" extra, not from the rows on screen.
        Activity list = JobSearch.vacancyList();
        // Kyiv, last 7 days, best match first: 1001 (1030 too, but 1 asked) from work.ua, 1004 (1006 too) from rabota.ua;
        // 1022 is 40 days old.
        List<Integer> ids = new ArrayList<>();
        for (Vacancy v : vacancies(list)) {
            ids.add(v.getId());
        }
        // Comparing the list's toString checks the order of the ids and that no other vacancy got
        // through.
        assertEquals("[1001, 1004]", ids.toString());
    }

    /** Job 3: each vacancy is shown; a row's resume button opens the resume form for that row's vacancy. */
    @Test
    public void vacancyRowsShowAndResumeButtonOpensFormForThatVacancy() {
        Activity list = JobSearch.vacancyList();
        // Row 1 is the second vacancy, 1004, in the order the first test asserts.
        View row = JobSearch.row(list, 1);
        assertEquals("Java/Kotlin Android разработчик", text(row, R.id.title));
        assertEquals("Мобайл Студия", text(row, R.id.companyName));
        assertEquals("Java Developer", text(JobSearch.row(list, 0), R.id.title));

        row.findViewById(R.id.resumeButton).performClick();
        // peekNextStartedActivity leaves the intent queued, so Host.follow can still start it
        // afterwards.
        Intent opened = shadowOf(list).peekNextStartedActivity();
        assertEquals(ResumeActivity.class.getName(), opened.getComponent().getClassName());
        Activity resume = Host.follow(list);
        // The vacancy arrives as a Serializable extra, so it is checked by id rather than by
        // identity.
        assertEquals(1004, ((Vacancy) resume.getIntent().getSerializableExtra("vacancy")).getId());
    }

    /** Job 4: the whole form (2 education and 1 work block, AI on) is posted and the document named by the server arrives. */
    @Test
    public void resumeFormIsPostedAndDocumentReceived() throws Exception {
        Activity download = JobSearch.document();
        assertEquals(FILE, download.getIntent().getStringExtra("fileName"));
        assertEquals(1004, ((Vacancy) download.getIntent().getSerializableExtra("vacancy")).getId());
        // The extra holds the raw .docx bytes; documentText unzips them and returns the body text.
        String text = documentText(download.getIntent().getByteArrayExtra("documentBytes"));
        // The tags are stripped without a separator, so a phrase split across several XML runs
        // still matches as one string.
        for (String part : new String[]{JobSearch.NAME, "ivan@example.com", "КПИ, Информатика (2012-2016)",
                "Prometheus, Android (2017)", "Java Developer, Example Labs (2016-2024)", "английский B2", "Java, Kotlin",
                "3 приложения в магазине", "Сопроводительное письмо", "Мобайл Студия"}) {
            // The message includes the whole extracted text, so a failure shows what did arrive.
            assertTrue(part + " missing from: " + text, text.contains(part));
        }
    }

    /** Job 5: the document is saved under its name; signing in gives the account the send screen uses. */
    @Test
    public void documentIsSavedAndSignInGivesSendingAccount() throws Exception {
        Activity download = JobSearch.document();
        download.findViewById(R.id.downloadButton).performClick();
        File saved = new File(download.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE);
        // The saved file must match the received bytes byte for byte.
        assertArrayEquals(download.getIntent().getByteArrayExtra("documentBytes"), Files.readAllBytes(saved.toPath()));
        assertEquals(View.VISIBLE, download.findViewById(R.id.google_sign_in_button).getVisibility());

        download.findViewById(R.id.google_sign_in_button).performClick();
        Activity send = Host.follow(download);
        ResumeSendRequest request = (ResumeSendRequest) send.getIntent().getSerializableExtra("resumeSendRequest");
        assertEquals(FILE, request.getFileName());
        assertEquals("applicant@example.com", request.getEmail());
        assertEquals("stub-access-token-1", request.getAccessToken());
        assertEquals(1004, request.getVacancy().getId());
        // Only the prefix is checked; whatever follows the account name is free.
        assertTrue(text(send.getWindow().getDecorView(), R.id.messageTextView).startsWith("Вы вошли как applicant@example.com"));
    }

    /** Job 6: the resume goes to the vacancy's company; the status screen leads to the portal or back to the search. */
    @Test
    public void resumeIsSentAndStatusLeadsBack() throws Exception {
        Activity send = JobSearch.signedIn();
        send.findViewById(R.id.sendResumeButton).performClick();
        Activity status = JobSearch.next(send);
        assertTrue(text(status.getWindow().getDecorView(), R.id.statusMessageTextView)
                .startsWith("Ваше резюме успешно отправлено в компанию Мобайл Студия!"));
        // The service's list of sent documents is read back with a synchronous OkHttp call.
        String sent = new OkHttpClient().newCall(new Request.Builder()
                .url("https://resume-service.example/convenient_job_search/readyResume/api/sent").build()).execute().body().string();
        // Requiring the "size" key right after the file name pins the JSON entry for this file
        // without fixing its size value. The check depends on that key order.
        assertTrue(sent, sent.contains("\"fileName\":\"" + FILE + "\",\"size\""));

        status.findViewById(R.id.toMainPageActivity).performClick();
        assertEquals(WebViewMainPageActivity.class.getName(), Host.follow(status).getClass().getName());
        status.findViewById(R.id.returnToJobSearch).performClick();
        Intent back = shadowOf(status).peekNextStartedActivity();
        // Only the CLEAR_TOP bit is tested, so any other flags on the intent are allowed.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(MainActivity.class.getName(), Host.follow(status).getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static List<Vacancy> vacancies(Activity list) {
        // The cast is unchecked: a list with other element types would only fail when its elements
        // are read.
        return (List<Vacancy>) list.getIntent().getSerializableExtra("vacancyList");
    }

    static String text(View root, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView gives a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of word/document.xml, tags dropped. */
    private static String documentText(byte[] docx) throws Exception {
        // A .docx file is a zip archive; the entries are scanned in order until the main document
        // part is found.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("word/document.xml")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the current entry, which ends the loop.
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Only tags are removed; XML entities such as &amp; stay encoded in the
                    // result.
                    return new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]+>", "");
                }
            }
        }
        // This is reached when the archive ends without that entry.
        throw new AssertionError("no word/document.xml");
    }
}
