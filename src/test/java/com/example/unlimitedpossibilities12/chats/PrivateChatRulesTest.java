/*
 * Covers the private chat's translation and transcription modes, the restoring of settings on
 * reopen, and the partner's typing and deletion events. Each test first calls chat(), which
 * creates fresh users and a chat, seeds one message from bob and opens the screen. chat() fills
 * the shared fields that say() and typing() then use, so it must run first in every test. Live
 * partner events go over the STOMP client held in partner, which each test disconnects at the end.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ua.naiksoftware.stomp.StompClient;

/** The private chat's modes and the partner's live events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivateChatRulesTest {
    /**
     * Bob's user id, used as the sender of every seeded message and typing event.
     */
    private int bob;
    private long chatId;
    /**
     * Bob's STOMP connection, opened in chat() and used by say() and typing().
     */
    private StompClient partner;
    /**
     * The open chat's message list; reassigned when the chat is reopened.
     */
    private RecyclerView list;
    /**
     * The logged-in main screen, kept so the chat can be opened again from it.
     */
    private Activity main;
    private String bobName;

    /** ann opens her chat with bob, who has written {@code first} (a voice note of it when {@code voice}). */
    private Activity chat(String first, boolean voice) throws Exception {
        String ann = Chats.unique("ann");
        bobName = Chats.unique("bob");
        Chats.user(ann);
        bob = Chats.user(bobName);
        chatId = Chats.chat(bobName + "_" + ann, true, false);
        partner = Chats.stomp();
        say(first, voice);
        main = Chats.login(ann);
        Activity chat = Chats.privateChat(main, bobName);
        list = chat.findViewById(R.id.message_list);
        // One row is expected: the single message seeded above.
        Chats.waitFor("history", () -> Chats.rows(list).size() == 1);
        return chat;
    }

    /**
     * A voice note goes out with empty text content, the audio type and a recording made from the
     * given words; otherwise the words are sent as plain text.
     */
    private void say(String text, boolean voice) throws Exception {
        Chats.say(partner, chatId, bob, voice ? "" : text, voice ? "audio" : "text", voice ? Chats.voiceNote(text) : null);
    }

    @Test
    public void translationModes() throws Exception {
        Activity chat = chat("hello", false);
        // In new-only mode the message already shown keeps its original, and only later arrivals
        // are translated.
        Chats.translation(chat, true, "ru", R.id.translate_new_only);
        say("thanks", false);
        Chats.waitFor("only the later message translated", () -> Chats.row(list, R.id.content_text_view, "спасибо") != null);
        assertNotNull(Chats.row(list, R.id.content_text_view, "hello"));

        // In selective mode new messages stay untranslated until their translate icon is tapped.
        Chats.translation(chat, true, "ru", R.id.translate_selectively);
        say("good", false);
        Chats.waitFor("untranslated until asked", () -> Chats.row(list, R.id.content_text_view, "good") != null);
        Chats.row(list, R.id.content_text_view, "good").findViewById(R.id.translate_icon).performClick();
        Chats.waitFor("translated on request", () -> Chats.row(list, R.id.content_text_view, "хорошо") != null);

        // Switching translation off brings back the originals of both translated messages.
        Chats.translation(chat, false, "ru", R.id.translate_selectively);
        Chats.waitFor("originals back", () -> Chats.row(list, R.id.content_text_view, "thanks") != null
                && Chats.row(list, R.id.content_text_view, "good") != null);
        partner.disconnect();
    }

    @Test
    public void settingsAndTranslationsComeBackWhenTheChatIsReopened() throws Exception {
        Activity chat = chat("hello", false);
        Chats.translation(chat, true, "ru", R.id.translate_all);
        Chats.waitFor("translated", () -> Chats.row(list, R.id.content_text_view, "привет") != null);
        // Read-aloud is turned on before leaving, so the reopened chat can show it was remembered.
        chat.findViewById(R.id.tts_icon).performClick();
        chat.finish();
        // The chat is reopened from the same main screen, and the list field now points at the new
        // screen's list.
        list = Chats.privateChat(main, bobName).findViewById(R.id.message_list);
        Chats.waitFor("the stored translation, with read-aloud", () -> Chats.row(list, R.id.content_text_view, "привет") != null
                && Chats.row(list, R.id.content_text_view, "привет").findViewById(R.id.tts_container).isShown());
        partner.disconnect();
    }

    @Test
    public void transcriptionOfNewNotesAndOnRequest() throws Exception {
        Activity chat = chat("good morning", true);
        Chats.transcription(chat, true, R.id.transcribe_new_only);
        // With new-only transcription the note that was already there gets a tap prompt instead of
        // a transcript.
        View old = Chats.row(list, R.id.transcribed_content_text_view, "Tap to transcribe");
        assertNotNull(old);
        say("see you", true);
        Chats.waitFor("the new note transcribed", () -> Chats.row(list, R.id.transcribed_content_text_view, "see you") != null);
        // Tapping the prompt asks for the old note's transcript.
        Chats.row(list, R.id.transcribed_content_text_view, "Tap to transcribe").findViewById(R.id.transcribed_content_text_view).performClick();
        Chats.waitFor("the old note transcribed on request", () -> Chats.row(list, R.id.transcribed_content_text_view, "good morning") != null);
        partner.disconnect();
    }

    @Test
    public void partnersTypingAndDeletion() throws Exception {
        Activity chat = chat("hello", false);
        View label = chat.findViewById(R.id.tv_typing);
        // The condition sends TYPING again on each poll until the label shows, rather than relying
        // on a single event.
        Chats.waitFor("typing shown while the partner types", () -> {
            typing("TYPING");
            return label.isShown();
        });
        // The pause and idle let any TYPING events still on their way arrive, so the hide timer
        // starts from the last one.
        Thread.sleep(300);
        Host.idle();
        // Advancing the main looper by 2600 ms passes the 2.5 s hide delay named in the assertion,
        // so the label must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertFalse("hidden 2.5 s after the last TYPING", label.isShown());
        typing("TYPING");
        Chats.waitFor("typing shown", label::isShown);
        typing("STOP_TYPING");
        Chats.waitFor("hidden at STOP_TYPING", () -> !label.isShown());

        // The long press lands on bob's message, which should offer ann no menu.
        Chats.row(list, R.id.content_text_view, "hello").findViewById(R.id.message_container).performLongClick();
        assertNull("no Edit/Delete for the partner's message", shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow());
        // Bob deletes the only message by sending its server id, read from index 0, as a plain
        // string.
        partner.send("/app/deleteMessage/" + chatId, String.valueOf(Chats.messages(chatId).getJSONObject(0).getLong("id"))).blockingAwait();
        Chats.waitFor("the partner's deletion shown", () -> Chats.rows(list).isEmpty());
        partner.disconnect();
    }

    /**
     * Sends a typing event of the given type, with bob's id as sender and a fixed username.
     */
    private void typing(String type) throws Exception {
        partner.send("/app/typing/" + chatId, new JSONObject().put("messageType", type)
                .put("sender", new JSONObject().put("id", bob).put("username", "bob")).toString()).blockingAwait();
    }
}
