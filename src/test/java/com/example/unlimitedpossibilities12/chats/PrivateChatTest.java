/*
 * Walks through one long private chat between ann and bob against a live server. Bob is put online
 * and writes first; a test subscription to the typing topic collects what ann's screen sends. Each
 * step then waits on what the screen and the server show: sending, edit and delete through the
 * long-press menu, a file and an image attachment, and a voice note recorded through the
 * Chats.Microphone shadow and played with ShadowMediaPlayer. Later steps look up earlier messages
 * by their text and by server index, so the steps must run in this order.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ua.naiksoftware.stomp.StompClient;

/** Job 18: the private chat's history, sending text, file, image and voice note, receiving, edit, delete, ticks, typing, partner online. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Chats.Microphone.class)
public class PrivateChatTest {
    @Test
    public void conversation() throws Exception {
        String ann = Chats.unique("ann"), bobName = Chats.unique("bob");
        Chats.user(ann);
        int bob = Chats.user(bobName);
        long chatId = Chats.chat(bobName + "_" + ann, true, false);
        StompClient partner = Chats.stomp();
        partner.send("/app/setOnline", new JSONObject().put("userId", bob).toString()).blockingAwait();
        Chats.say(partner, chatId, bob, "hello ann", "text", null);
        // A copy-on-write list is used because the STOMP callback adds to it on another thread
        // while the wait reads it.
        List<String> typing = new CopyOnWriteArrayList<>();
        partner.topic("/topic/chat/" + chatId + "/typing").subscribe(m -> typing.add(m.getPayload()));

        Activity chat = Chats.privateChat(Chats.login(ann), bobName);
        RecyclerView list = chat.findViewById(R.id.message_list);
        // Opening the chat is expected to show bob online on his message and to mark it read on
        // the server.
        Chats.waitFor("history with the partner online and read", () -> Chats.row(list, R.id.content_text_view, "hello ann") != null
                && Chats.row(list, R.id.content_text_view, "hello ann").findViewById(R.id.status_indicator).isShown()
                && Chats.messages(chatId).getJSONObject(0).getBoolean("read_status"));
        assertEquals(bobName, ((TextView) chat.findViewById(R.id.chat_name_text_view)).getText().toString());

        TextView input = chat.findViewById(R.id.input_message);
        // Enter on an empty input is refused with a toast, the same as tapping send.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Content is missing", ShadowToast.getTextOfLatestToast());
        input.setText("hi bob");
        // Typing into the input should publish a TYPING event that bob's subscription picks up.
        Chats.waitFor("own typing reaches the partner", () -> typing.stream().anyMatch(t -> t.contains("\"TYPING\"")));
        chat.findViewById(R.id.send_icon).performClick();
        Chats.waitFor("sent and delivered", () -> Chats.row(list, R.id.content_text_view, "hi bob") != null
                && Chats.row(list, R.id.content_text_view, "hi bob").findViewById(R.id.delivery_indicator).isShown());
        // Index 1 is ann's message, after bob's greeting at 0.
        long sent = Chats.messages(chatId).getJSONObject(1).getLong("id");
        // Bob reads ann's message by id, which should turn her delivery tick into a read tick.
        partner.send("/app/readMessage/" + chatId, String.valueOf(sent)).blockingAwait();
        Chats.waitFor("read tick", () -> Chats.row(list, R.id.content_text_view, "hi bob").findViewById(R.id.read_indicator).isShown());

        // TYPING is sent again on each poll until the toolbar label shows it.
        Chats.waitFor("the partner typing", () -> {
            partner.send("/app/typing/" + chatId, new JSONObject().put("messageType", "TYPING")
                    .put("sender", new JSONObject().put("id", bob).put("username", bobName)).toString()).blockingAwait();
            return (bobName + " is typing…").equals(Chats.text(chat.findViewById(R.id.toolbar), R.id.tv_typing));
        });
        Chats.say(partner, chatId, bob, "how are you", "text", null);
        Chats.waitFor("the live message", () -> Chats.row(list, R.id.content_text_view, "how are you") != null);

        Chats.row(list, R.id.content_text_view, "hi bob").findViewById(R.id.message_container).performLongClick();
        // The first menu entry is edit; it copies the message back into the input.
        Chats.choose(0);
        assertEquals("hi bob", input.getText().toString());
        input.setText("hi bob!");
        chat.findViewById(R.id.send_icon).performClick();
        Chats.waitFor("edited in place", () -> Chats.row(list, R.id.content_text_view, "hi bob!") != null
                && Chats.row(list, R.id.content_text_view, "hi bob") == null);
        // The edit rewrites the stored message at index 1 rather than adding a new one.
        assertEquals("hi bob!", Chats.messages(chatId).getJSONObject(1).getString("content"));
        Chats.row(list, R.id.content_text_view, "hi bob!").findViewById(R.id.message_container).performLongClick();
        // The second menu entry deletes the message.
        Chats.choose(1);
        // Three messages minus the deleted one leaves 2 on the server: bob's two.
        Chats.waitFor("deleted", () -> Chats.row(list, R.id.content_text_view, "hi bob!") == null && Chats.messages(chatId).length() == 2);

        Chats.attach(chat, "report.pdf", "%PDF-1.4".getBytes());
        chat.findViewById(R.id.send_icon).performClick();
        // A file message shows its name behind a document mark in the link container.
        Chats.waitFor("file", () -> Chats.row(list, R.id.file_link_container, "📄 report.pdf") != null);
        Chats.attach(chat, "photo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        chat.findViewById(R.id.send_icon).performClick();
        Chats.waitFor("image", () -> Chats.rows(list).stream().anyMatch(r -> r.findViewById(R.id.image_preview).isShown()));

        // The microphone permission is granted up front so the mic button records instead of
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Chats.Microphone.sound = Chats.speech("see you");
        chat.findViewById(R.id.mic_icon).performClick();
        // The first tap starts recording and the second stops it and sends the note.
        chat.findViewById(R.id.mic_icon).performClick();
        Chats.waitFor("voice note", () -> Chats.rows(list).stream().anyMatch(r -> r.findViewById(R.id.audio_container).isShown()));
        JSONArray all = Chats.messages(chatId);
        // The newest stored message is the voice note; its file URL is the source the player will
        // open.
        String voiceUrl = all.getJSONObject(all.length() - 1).getString("fileUrl");
        assertEquals("audio", all.getJSONObject(all.length() - 1).getString("messageType"));
        // ShadowMediaPlayer needs media info for a source before it can play it; 3000 ms here
        // gives the "/ 0:03" duration checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = Chats.rows(list).stream().filter(r -> r.findViewById(R.id.audio_container).isShown()).findFirst().get();
        voice.findViewById(R.id.play_pause_button).performClick();
        Chats.waitFor("playing", () -> "/ 0:03".equals(Chats.text(voice, R.id.audio_duration_text_view)));
        partner.disconnect();
    }
}
