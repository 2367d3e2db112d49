/*
 * Checks the Group Chats tab on the main screen against a live server. Bob's two messages, seeded
 * over STOMP before ann logs in, give the group row its preview and unread count. The test then
 * covers the empty-name refusal, creating a chat and opening one. The search box holds the unique
 * group name throughout, so only this run's chats are listed.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.GroupChatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ua.naiksoftware.stomp.StompClient;

/** Job 15: the Group Chats tab lists group chats with last message and unread count, filters, creates and opens them. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatsTabTest {
    @Test
    public void listFilterCreateOpen() throws Exception {
        String ann = Chats.unique("ann"), group = Chats.unique("grp");
        int bob = Chats.user(Chats.unique("bob"));
        Chats.user(ann);
        long chatId = Chats.chat(group, false, false);
        StompClient partner = Chats.stomp();
        Chats.say(partner, chatId, bob, "first", "text", null);
        Chats.say(partner, chatId, bob, "hello all", "text", null);

        Activity main = Chats.login(ann);
        main.findViewById(R.id.nav_chats_layout).performClick();
        ((TextView) main.findViewById(R.id.search_chats_edit_text)).setText(group);
        RecyclerView list = main.findViewById(R.id.chats_recycler_view);
        // The preview must be the later of the two messages, so the wait also proves the list has
        // taken the newest one.
        Chats.waitFor("the chat's preview", () -> Chats.rows(list).size() == 1
                && "hello all".equals(Chats.text(Chats.rows(list).get(0), R.id.last_message_text_view)));
        View row = Chats.rows(list).get(0);
        assertEquals(group, Chats.text(row, R.id.chat_name_text_view));
        // Both of bob's messages are unread for ann, hence the count of 2.
        assertEquals("2", Chats.text(row, R.id.unread_count_view));

        // An empty name is refused; a named chat is created on the server and listed.
        main.findViewById(R.id.create_chat_button).performClick();
        // The name field is still empty at this point, so the create button only shows a toast.
        assertEquals("Chat name cannot be empty", ShadowToast.getTextOfLatestToast());
        // Appending to the group name keeps the new chat inside the current search filter, so it
        // can turn up in the filtered list.
        String created = group + "b";
        ((TextView) main.findViewById(R.id.chat_name_edit_text)).setText(created);
        main.findViewById(R.id.create_chat_button).performClick();
        Chats.waitFor("the new chat", () -> Chats.rows(list).stream().anyMatch(r -> created.equals(Chats.text(r, R.id.chat_name_text_view))));

        ((TextView) main.findViewById(R.id.search_chats_edit_text)).setText(group);
        Chats.rows(list).get(0).performClick();
        // Robolectric records the started intent without launching it, which lets the test inspect
        // its target and extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupChatsActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing chatId extra fail the check.
        assertEquals(chatId, open.getLongExtra("chatId", -1));
        partner.disconnect();
    }
}
