package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.PrivateChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Job 21: a message for a chat that is not open shows a notification that opens that chat (CallService). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** The partner says {@code text} in the chat and has the server notify the recipient, as the partner's chat screen does. */
    private static String message(int senderId, String sender, int recipientId, long chatId, String text, String notice) throws Exception {
        Chats.say(Chats.stomp(), chatId, senderId, text, "text", null);
        Chats.http("POST", "/api/messages/notify", RequestBody.create(new JSONObject().put("senderId", senderId)
                .put("recipientId", recipientId).put("content", notice).put("chatId", chatId).toString(), MediaType.get("application/json")));
        return "New message from " + sender + ": " + notice + " (chatId: " + chatId + ")";
    }

    /** The notification showing {@code text}, or null. */
    private static Notification shown(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    @Test
    public void messageForAChatNotOpenShowsANotificationThatOpensIt() throws Exception {
        String ann = Chats.unique("ann"), bob = Chats.unique("bob");
        int annId = Chats.user(ann), bobId = Chats.user(bob);
        long chatId = Chats.chat(bob + "_" + ann, true, false);
        Chats.login(ann);
        String text = message(bobId, bob, annId, chatId, "are you there?", "are you there?");
        Chats.waitFor("notification", () -> shown(text) != null);

        Activity chat = Host.start(shadowOf(shown(text).contentIntent).getSavedIntent());
        assertEquals(PrivateChatActivity.class, chat.getClass());
        Chats.waitFor("bob's message in the chat", () -> {
            for (View row : Chats.rows(chat.findViewById(R.id.message_list))) {
                if ("are you there?".equals(Chats.text(row, R.id.content_text_view))) return true;
            }
            return false;
        });
    }

    /** While ann has her secret chat with bob open, bob's message there brings no notification; carl's in another chat does. */
    @Test
    public void theChatOnScreenIsNotNotified() throws Exception {
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann"), carl = Chats.unique("carl");
        int annId = Chats.user(ann), carlId = Chats.user(carl);
        long carlChat = Chats.chat(carl + "_" + ann, true, false);
        Activity secret = SecretParty.openChat(Chats.login(ann), bob.name);
        long secretChat = secret.getIntent().getLongExtra("chatId", -1);
        bob.send(secretChat, "text", "psst", null, null, null, SecretParty.keyOf(annId));
        String fromBob = message(bob.id, bob.name, annId, secretChat, "", "New secret message");
        String fromCarl = message(carlId, carl, annId, carlChat, "hello", "hello");
        Chats.waitFor("carl's notification", () -> shown(fromCarl) != null);
        assertNull(shown(fromBob));
        bob.close();
    }
}
