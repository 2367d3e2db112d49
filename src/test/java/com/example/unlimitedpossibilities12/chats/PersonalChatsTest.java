/*
 * Exercises the Personal chats screen with one private chat (ann and bob) and one secret chat (ann
 * and carl). Bob is marked online and sends one message before ann logs in, so his row should show
 * a preview, an unread mark of 1 and a status dot, while carl's secret row is empty. The test then
 * filters the list, opens a chat, deletes it through the long-press menu, and checks the server's
 * remaining list.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.PrivateChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ua.naiksoftware.stomp.StompClient;

/** Job 17: Personal chats lists private and secret chats with partner, preview, unread mark and status; filters, opens, deletes. */
@RunWith(RobolectricTestRunner.class)
public class PersonalChatsTest {
    @Test
    public void listFilterOpenDelete() throws Exception {
        String ann = Chats.unique("ann"), bobName = Chats.unique("bob"), carl = Chats.unique("carl");
        int annId = Chats.user(ann), bob = Chats.user(bobName);
        Chats.user(carl);
        long privateChat = Chats.chat(bobName + "_" + ann, true, false);
        // The flags are set the other way round from the private chat, which makes this one
        // secret; it has no messages.
        long secretChat = Chats.chat(ann + "_" + carl + "_secret", false, true);
        StompClient partner = Chats.stomp();
        // Bob goes online before ann logs in, so his status dot can already be showing when the
        // list first loads.
        partner.send("/app/setOnline", new JSONObject().put("userId", bob).toString()).blockingAwait();
        Chats.say(partner, privateChat, bob, "hi ann", "text", null);

        Activity main = Chats.login(ann);
        main.findViewById(R.id.nav_profile_layout).performClick();
        Host.idle();
        main.findViewById(R.id.personal_chats_button).performClick();
        Activity personal = Host.follow(main);
        RecyclerView list = personal.findViewById(R.id.chats_recycler_view);
        // The wait covers the row count, bob's preview and his dot together, since they may arrive
        // separately.
        Chats.waitFor("both chats with previews", () -> Chats.rows(list).size() == 2
                && "hi ann".equals(Chats.text(Chats.row(list, R.id.partner_name_text_view, bobName), R.id.last_message_text_view))
                && Chats.row(list, R.id.partner_name_text_view, bobName).findViewById(R.id.status_indicator).isShown());
        View bobRow = Chats.row(list, R.id.partner_name_text_view, bobName), carlRow = Chats.row(list, R.id.partner_name_text_view, carl);
        // Bob's single message is unread for ann, so the mark is 1.
        assertEquals("1", Chats.text(bobRow, R.id.unread_indicator));
        assertFalse(bobRow.findViewById(R.id.secret_chat_icon).isShown());
        assertEquals("No messages yet", Chats.text(carlRow, R.id.last_message_text_view));
        assertTrue(carlRow.findViewById(R.id.secret_chat_icon).isShown());

        ((SearchView) personal.findViewById(R.id.search_view)).setQuery("BO", false);
        // The upper-case query still leaves one row, bob's (it is the chat deleted below), so the
        // filter ignores case.
        assertEquals(1, Chats.rows(list).size());
        Chats.rows(list).get(0).performClick();
        // Robolectric only records the started activity, so the list stays on screen for the long
        // press that follows.
        assertEquals(PrivateChatActivity.class.getName(), shadowOf(personal).getNextStartedActivity().getComponent().getClassName());

        Chats.rows(list).get(0).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called directly with the first item, since the shadow popup
        // cannot be tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filter is still active, so removing bob's chat leaves the list empty.
        Chats.waitFor("chat removed", () -> Chats.rows(list).isEmpty());
        // The server is asked directly, confirming the deletion reached it and the secret chat
        // with carl was kept.
        JSONArray kept = new JSONArray(Chats.http("GET", "/api/users/" + annId + "/private-chats", null));
        assertEquals(1, kept.length());
        assertEquals(secretChat, kept.getJSONObject(0).getLong("id"));
        partner.disconnect();
    }
}
