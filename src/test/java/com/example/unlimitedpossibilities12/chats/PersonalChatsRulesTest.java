/*
 * Checks that the Personal chats list reacts live to the partner and clears the unread mark once
 * the chat has been read. Bob's two seeded messages give the single private chat a mark of 2. The
 * test then puts bob online over STOMP and waits for the dot. The list is driven through an
 * ActivityController so it can be paused, stopped and later restarted around the visit to the
 * chat, as happens when navigating away and back.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ua.naiksoftware.stomp.StompClient;

/** Personal chats follow the partner live: the online dot, and the unread mark after the private chat's read receipts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalChatsRulesTest {
    @Test
    public void statusLiveAndUnreadMarkClearedOnReturn() throws Exception {
        String ann = Chats.unique("ann"), bobName = Chats.unique("bob");
        Chats.user(ann);
        int bob = Chats.user(bobName);
        // The true flag gives a private chat rather than a secret one, named from both users.
        long chatId = Chats.chat(bobName + "_" + ann, true, false);
        StompClient partner = Chats.stomp();
        Chats.say(partner, chatId, bob, "one", "text", null);
        Chats.say(partner, chatId, bob, "two", "text", null);

        Activity main = Chats.login(ann);
        main.findViewById(R.id.nav_profile_layout).performClick();
        // Idling after switching to the profile tab lets its views settle before the personal
        // chats button is clicked.
        Host.idle();
        main.findViewById(R.id.personal_chats_button).performClick();
        // A controller, rather than a bare activity, is kept so the list's lifecycle can be
        // stepped by hand below.
        ActivityController<Activity> personal = Chats.open(main);
        RecyclerView list = personal.get().findViewById(R.id.chats_recycler_view);
        Chats.waitFor("two unread", () -> Chats.rows(list).size() == 1 && "2".equals(Chats.text(Chats.rows(list).get(0), R.id.unread_indicator)));
        // Bob has not announced himself online yet, so his dot must start hidden.
        assertFalse(Chats.rows(list).get(0).findViewById(R.id.status_indicator).isShown());
        partner.send("/app/setOnline", new JSONObject().put("userId", bob).toString()).blockingAwait();
        Chats.waitFor("the partner's online dot, live", () -> Chats.rows(list).get(0).findViewById(R.id.status_indicator).isShown());

        Chats.rows(list).get(0).performClick();
        // Stopping the list mirrors leaving it for the chat, so that the later restart and resume
        // play the return trip.
        personal.pause().stop();
        Activity chat = Host.follow(personal.get());
        // Index 1 is bob's second message, so once it reads as read, opening the chat has marked
        // the history.
        Chats.waitFor("read receipts", () -> Chats.messages(chatId).getJSONObject(1).getBoolean("read_status"));
        chat.finish();
        personal.restart().resume();
        // A null text means the row no longer shows an unread mark.
        Chats.waitFor("no unread mark after coming back", () -> Chats.rows(list).size() == 1
                && Chats.text(Chats.rows(list).get(0), R.id.unread_indicator) == null);
        partner.disconnect();
    }
}
