/*
 * Launches the app's portal WebView, downloads the HTML of the page it loaded, and passes every
 * href through the WebView's client. Each link the client overrides must open a live screen, and
 * the test records that screen's class. Any other link must start nothing and must be loaded into
 * the WebView. The test expects three specific portal screens and exactly one link that stays.
 */
package com.example.unlimitedpossibilities12.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    /** Job 1: every link of the page the launcher loads is tapped; the three portal links open their screens. */
    @Test
    public void portalLinksOpenTheirScreensOtherLinksStayInWebView() throws Exception {
        Activity portal = Host.launch();
        WebView web = portal.findViewById(R.id.webview);
        assertEquals("https://portal.example", shadowOf(web).getLastLoadedUrl());

        Map<String, String> opened = new LinkedHashMap<>();
        List<String> stayed = new ArrayList<>();
        // Only double-quoted href values are matched, in the order they appear in the page.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
        while (link.find()) {
            String url = link.group(1);
            // true means the app took the link over and started a screen of its own.
            if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
                Activity screen = Host.follow(portal);
                assertFalse(screen.isFinishing());
                opened.put(url, screen.getClass().getName());
            } else {
                // getNextStartedActivity also removes the intent, so null proves no activity was
                // started for this link.
                assertNull(shadowOf(portal).getNextStartedActivity());
                // The client is expected to load a link it does not take over into the same
                // WebView.
                assertEquals(url, shadowOf(web).getLastLoadedUrl());
                stayed.add(url);
            }
        }
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("https://portal.example/convenient_job_search",
                "com.example.unlimitedpossibilities12.job_search.MainActivity");
        expected.put("https://portal.example/communicating_with_a_primitive_ai_model",
                "com.example.unlimitedpossibilities12.communication_with_ai.ChatWithAIActivity");
        expected.put("https://portal.example/messenger",
                "com.example.unlimitedpossibilities12.messenger.MessengerMainActivity");
        // Map equality ignores order, so the links may appear in any order on the page.
        assertEquals(expected, opened);
        assertEquals(1, stayed.size());
    }

    private static String fetch(String url) throws Exception {
        // The whole response is read and decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
