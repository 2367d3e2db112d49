/*
 * Drives the group chat screen end to end against a live server through the shared Chats helpers.
 * Bob's user, a group chat and two of his messages (one text, one voice note) are seeded over a
 * STOMP client before ann logs in, so the history already holds two rows when the screen opens.
 * The test then works through sending, a live incoming message, translation on and off, and
 * transcription, waiting on each visible result. The partner client stays open for the whole test,
 * because the live message is sent through it late on, and it is disconnected at the end.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ua.naiksoftware.stomp.StompClient;

/** Job 16: the group chat screen shows the history, sends and receives, and translates and transcribes through the group helper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatScreenTest {
    @Test
    public void historySendReceiveTranslateTranscribe() throws Exception {
        // Unique names keep runs apart, so searching for the group name later matches this run's
        // chat only.
        String ann = Chats.unique("ann"), bobName = Chats.unique("bob"), group = Chats.unique("grp");
        int bob = Chats.user(bobName);
        Chats.user(ann);
        long chatId = Chats.chat(group, false, false);
        StompClient partner = Chats.stomp();
        Chats.say(partner, chatId, bob, "hello", "text", null);
        Chats.say(partner, chatId, bob, "", "audio", Chats.voiceNote("good morning"));

        Activity main = Chats.login(ann);
        main.findViewById(R.id.nav_chats_layout).performClick();
        ((TextView) main.findViewById(R.id.search_chats_edit_text)).setText(group);
        RecyclerView chats = main.findViewById(R.id.chats_recycler_view);
        // The search box filters by the unique group name, so one row means the list has loaded
        // this chat.
        Chats.waitFor("the group", () -> Chats.rows(chats).size() == 1);
        Chats.rows(chats).get(0).performClick();
        Activity screen = Host.follow(main);
        RecyclerView list = screen.findViewById(R.id.message_list);
        // Two rows are expected: bob's text message and his voice note.
        Chats.waitFor("history", () -> Chats.rows(list).size() == 2);
        assertEquals(bobName, Chats.text(Chats.row(list, R.id.content_text_view, "hello"), R.id.sender_name_text_view));

        TextView input = screen.findViewById(R.id.input_message);
        screen.findViewById(R.id.send_icon).performClick();
        // With the input still empty, tapping send only raises a toast and posts nothing.
        assertEquals("Content is missing", ShadowToast.getTextOfLatestToast());
        input.setText("hi all");
        screen.findViewById(R.id.send_icon).performClick();
        Chats.waitFor("own message", () -> Chats.row(list, R.id.content_text_view, "hi all") != null);
        // Index 2 is the third stored message, after bob's text at 0 and his voice note at 1, so
        // it is ann's own message.
        assertEquals("hi all", Chats.messages(chatId).getJSONObject(2).getString("content"));
        Chats.say(partner, chatId, bob, "good night", "text", null);
        Chats.waitFor("live message", () -> Chats.row(list, R.id.content_text_view, "good night") != null);

        // Translating everything also covers the live message that arrived after the history
        // loaded.
        Chats.translation(screen, true, "ru", R.id.translate_all);
        Chats.waitFor("translation", () -> Chats.row(list, R.id.translated_content_text_view, "хорошо ночь") != null);
        View hello = Chats.row(list, R.id.content_text_view, "hello");
        assertEquals("привет", Chats.text(hello, R.id.translated_content_text_view));

        // Turning translation off clears the translated views, so no row shows the earlier
        // translation any more.
        Chats.translation(screen, false, "ru", R.id.translate_all);
        assertNull(Chats.row(list, R.id.translated_content_text_view, "привет"));
        // The voice note has no text content, so its transcript shows up only in the transcription
        // view.
        Chats.transcription(screen, true, R.id.transcribe_all);
        Chats.waitFor("transcript", () -> Chats.row(list, R.id.transcribed_content_text_view, "good morning") != null);
        partner.disconnect();
    }
}
