/*
 * Robolectric tests of the AI chat screen and its limit of five messages an hour. The count is
 * kept in the "chat_prefs" shared preferences as "message_count", and the window start as
 * "last_message_time". Each prompt and each answer becomes one TextView in messageContainer, which
 * lines() reads in order. The first test reaches the chat through the portal link; the second
 * presets the window and starts the activity directly.
 */
package com.example.unlimitedpossibilities12.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.communication_with_ai.ChatWithAIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AiChatTest {

    /** Job 7: a prompt gets the model's answer; five messages an hour go out, the sixth is refused. */
    @Test
    public void promptGetsAnswerAndSixthMessageInAnHourIsRefused() {
        Activity portal = Host.launch();
        WebView web = portal.findViewById(R.id.webview);
        // Calling the client directly stands in for tapping that link on the page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://portal.example/communicating_with_a_primitive_ai_model");
        Activity chat = Host.follow(portal);

        send(chat, "Сколько будет 2+3?");
        // The answer arrives asynchronously, so the test waits until there are two lines: the
        // prompt and the answer.
        Host.waitFor("the answer", () -> lines(chat).size() == 2);
        assertEquals("[Вы: Сколько будет 2+3?, ИИ: Ответ: 5]", lines(chat).toString());

        // i runs from 2 to 5, which is four more messages: five in all, giving 10 lines.
        for (int i = 2; i <= 5; i++) {
            send(chat, "Вопрос " + i);
        }
        Host.waitFor("five answers", () -> lines(chat).size() == 10);
        send(chat, "Шестой");
        // Letting pending work run means a wrongly accepted sixth message would add lines before
        // the count is checked.
        Host.idle();
        assertEquals(10, lines(chat).size());
        assertEquals("Вы достигли лимита в 5 сообщений в час", ShadowToast.getTextOfLatestToast());
    }

    /** The count and window start are kept across restarts; a window older than an hour is reset; blank text costs nothing. */
    @Test
    public void limitIsKeptAcrossRestartsAndResetAfterAnHour() {
        Host.install();
        // Both windows are set relative to this one instant.
        long now = System.currentTimeMillis();

        // 59 minutes is 3,540,000 ms, still inside the hour, so with a count of 5 the next message
        // is refused.
        window(5, now - 59 * 60000L);
        // A fresh activity must read the saved count, which tests that the limit survives a
        // restart.
        Activity chat = Host.start(new Intent(RuntimeEnvironment.getApplication(), ChatWithAIActivity.class));
        send(chat, "Ещё вопрос");
        assertEquals(0, lines(chat).size());
        assertEquals("Вы достигли лимита в 5 сообщений в час", ShadowToast.getTextOfLatestToast());

        // 3,600,001 ms is one hour plus 1 ms, just past the window, so the count is reset.
        window(5, now - 3600001L);
        Activity later = Host.start(new Intent(RuntimeEnvironment.getApplication(), ChatWithAIActivity.class));
        send(later, "   ");
        assertEquals(0, lines(later).size());
        send(later, "Привет");
        Host.waitFor("the answer", () -> lines(later).size() == 2);
        // A count of 1 shows that the blank message was not counted; the default of -1 would
        // reveal a missing key.
        assertEquals(1, prefs().getInt("message_count", -1));
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    private static List<String> lines(Activity chat) {
        LinearLayout container = chat.findViewById(R.id.messageContainer);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            lines.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("chat_prefs", Context.MODE_PRIVATE);
    }

    private static void window(int count, long start) {
        // commit writes synchronously, so the values are in place before the activity starts.
        prefs().edit().putInt("message_count", count).putLong("last_message_time", start).commit();
    }
}
