package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.PrivateChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import ua.naiksoftware.stomp.StompClient;

/** Job 21: a message for a chat that is not open shows a notification that opens that chat (CallService). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics takes tens of seconds over the chat bubbles' shape outlines
public class NotificationTest {

    /** The partner has the server notify the recipient of a message in the chat, as the partner's chat screen does. */
    private static String notify(int senderId, String sender, int recipientId, long chatId, String notice) throws Exception {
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
        Chats.waitFor("ann online, her topics subscribed", () -> new JSONObject(Chats.http("GET", "/api/users/" + annId, null)).getBoolean("online"));
        StompClient bobs = Chats.stomp();
        Chats.say(bobs, chatId, bobId, "are you there?", "text", null);
        String text = notify(bobId, bob, annId, chatId, "are you there?");
        Chats.waitFor("notification", () -> shown(text) != null);

        Activity chat = Host.start(shadowOf(shown(text).contentIntent).getSavedIntent());
        assertEquals(PrivateChatActivity.class, chat.getClass());
        Chats.waitFor("bob's message in the chat", () -> Chats.row(chat.findViewById(R.id.message_list), R.id.content_text_view, "are you there?") != null);
        bobs.disconnect();
    }

    /** While ann has her secret chat with bob open, a message there brings no notification; carl's in another chat does. */
    @Test
    public void theChatOnScreenIsNotNotified() throws Exception {
        String ann = Chats.unique("ann"), bob = Chats.unique("bob"), carl = Chats.unique("carl");
        int annId = Chats.user(ann), bobId = Chats.user(bob), carlId = Chats.user(carl);
        long carlChat = Chats.chat(carl + "_" + ann, true, false);
        Activity secret = SecretParty.openChat(Chats.login(ann), bob);
        String fromBob = notify(bobId, bob, annId, secret.getIntent().getLongExtra("chatId", -1), "New secret message");
        String fromCarl = notify(carlId, carl, annId, carlChat, "hello");
        Chats.waitFor("carl's notification", () -> shown(fromCarl) != null);
        assertNull(shown(fromBob));
    }
}
