package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ua.naiksoftware.stomp.StompClient;

/** The unread count's baseline and the group screen's translation modes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatRulesTest {
    private int bob;
    private long chatId;
    private StompClient partner;
    private Activity main;
    private RecyclerView chats;

    /** ann on the Group Chats tab, filtered to a new group where bob wrote "hello" and "good". */
    private void group() throws Exception {
        String ann = Chats.unique("ann"), group = Chats.unique("grp");
        bob = Chats.user(Chats.unique("bob"));
        Chats.user(ann);
        chatId = Chats.chat(group, false, false);
        partner = Chats.stomp();
        Chats.say(partner, chatId, bob, "hello", "text", null);
        Chats.say(partner, chatId, bob, "good", "text", null);
        main = Chats.login(ann);
        main.findViewById(R.id.nav_chats_layout).performClick();
        ((TextView) main.findViewById(R.id.search_chats_edit_text)).setText(group);
        chats = main.findViewById(R.id.chats_recycler_view);
        Chats.waitFor("the group", () -> "2".equals(unread()));
    }

    private String unread() {
        return Chats.rows(chats).size() == 1 ? Chats.text(Chats.rows(chats).get(0), R.id.unread_count_view) : null;
    }

    @Test
    public void onlyMessagesAfterTheLastVisitAreUnread() throws Exception {
        group();
        Chats.rows(chats).get(0).performClick();
        ActivityController<Activity> screen = Chats.open(main);
        RecyclerView list = screen.get().findViewById(R.id.message_list);
        ((TextView) screen.get().findViewById(R.id.input_message)).setText("me too");
        screen.get().findViewById(R.id.send_icon).performClick();
        Chats.waitFor("history and own message", () -> Chats.rows(list).size() == 3);
        screen.pause();
        Chats.say(partner, chatId, bob, "later", "text", null);
        Chats.waitFor("one unread", () -> "1".equals(unread()));
        assertEquals("later", Chats.text(Chats.rows(chats).get(0), R.id.last_message_text_view));
        partner.disconnect();
    }

    @Test
    public void translationOfNewMessagesAndOnRequest() throws Exception {
        group();
        Chats.rows(chats).get(0).performClick();
        Activity screen = Chats.open(main).get();
        RecyclerView list = screen.findViewById(R.id.message_list);
        Chats.waitFor("history", () -> Chats.rows(list).size() == 2);
        Chats.translation(screen, true, "ru", R.id.translate_new_only);
        Chats.say(partner, chatId, bob, "thanks", "text", null);
        Chats.waitFor("the new message translated", () -> "спасибо".equals(
                Chats.text(Chats.row(list, R.id.content_text_view, "thanks"), R.id.translated_content_text_view)));
        assertNull(Chats.text(Chats.row(list, R.id.content_text_view, "hello"), R.id.translated_content_text_view));

        Chats.translation(screen, true, "ru", R.id.translate_selectively);
        View good = Chats.row(list, R.id.content_text_view, "good");
        good.findViewById(R.id.translate_icon).performClick();
        Chats.waitFor("translated on request", () -> Chats.row(list, R.id.content_text_view, "хорошо") != null
                || Chats.row(list, R.id.translated_content_text_view, "хорошо") != null);
        partner.disconnect();
    }
}
