/*
 * Runs the private chat's tools in one sequence on a chat where bob has sent a text and a voice
 * note. The voice note is transcribed first, so that turning translation on covers both the text
 * and the transcript. Text to speech is checked through ShadowMediaPlayer hooks and the speech
 * file left in the cache directory. Spell check and AI generation are checked through the messages
 * the server stores. speech() and last() are the lookups the waits rely on.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ua.naiksoftware.stomp.StompClient;

/** Job 19: the private chat's tools: transcription, translation, text to speech, spell check, AI message generation, the assistant. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivateChatToolsTest {
    @Test
    public void tools() throws Exception {
        String ann = Chats.unique("ann"), bobName = Chats.unique("bob");
        Chats.user(ann);
        int bob = Chats.user(bobName);
        long chatId = Chats.chat(bobName + "_" + ann, true, false);
        StompClient partner = Chats.stomp();
        Chats.say(partner, chatId, bob, "hello friend", "text", null);
        Chats.say(partner, chatId, bob, "", "audio", Chats.voiceNote("good morning"));
        Activity chat = Chats.privateChat(Chats.login(ann), bobName);
        RecyclerView list = chat.findViewById(R.id.message_list);
        // Two rows: bob's text message and his voice note.
        Chats.waitFor("history", () -> Chats.rows(list).size() == 2);

        Chats.transcription(chat, true, R.id.transcribe_all);
        Chats.waitFor("transcript", () -> Chats.row(list, R.id.transcribed_content_text_view, "good morning") != null);
        // Translation applies to the voice note's transcript as well as to the text message.
        Chats.translation(chat, true, "ru", R.id.translate_all);
        Chats.waitFor("translations", () -> Chats.row(list, R.id.content_text_view, "привет друг") != null
                && Chats.row(list, R.id.transcribed_content_text_view, "хорошо утро") != null);
        // Tapping the translate icon on a translated message brings back the original, with the
        // translation shown beneath it.
        Chats.row(list, R.id.content_text_view, "привет друг").findViewById(R.id.translate_icon).performClick();
        Chats.waitFor("original with translation beneath", () -> "привет друг".equals(
                Chats.text(Chats.row(list, R.id.content_text_view, "hello friend"), R.id.translated_content_text_view)));

        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source gets 1000 ms of media info so any player can start, and each new player's
        // shadow is collected for the check below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The toolbar icon turns on read-aloud; tapping a message's read-aloud area then asks for
        // its speech.
        chat.findViewById(R.id.tts_icon).performClick();
        Chats.row(list, R.id.content_text_view, "hello friend").findViewById(R.id.tts_container).performClick();
        // The wait succeeds only when a started player is reading the speech file from the cache
        // directory.
        Chats.waitFor("the server's speech playing", () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                && speech(chat.getCacheDir()) != null && p.getDataSource().equals(DataSource.toDataSource(speech(chat.getCacheDir()).getPath()))));
        // The stored speech starts with a RIFF header, so the played file is audio data.
        assertEquals("RIFF", new String(Files.readAllBytes(speech(chat.getCacheDir()).toPath()), 0, 4, StandardCharsets.US_ASCII));

        chat.findViewById(R.id.spell_check_icon).performClick();
        ((TextView) chat.findViewById(R.id.input_message)).setText("teh cat");
        chat.findViewById(R.id.send_icon).performClick();
        // With spell check on, "teh cat" is stored as "The cat" and adds a third row.
        Chats.waitFor("corrected text sent and shown", () -> "The cat".equals(last(chatId))
                && Chats.rows(list).size() == 3);

        chat.findViewById(R.id.ai_assist_icon).performClick();
        Dialog ai = ShadowDialog.getLatestDialog();
        ai.findViewById(R.id.generate_button).performClick();
        Chats.waitFor("generated reply", () -> ai.findViewById(R.id.send_button).isShown());
        // The generated reply quotes the last message, which is now the corrected text.
        assertEquals("Thanks for your message \"The cat\"!", ((TextView) ai.findViewById(R.id.generated_message)).getText().toString());
        ai.findViewById(R.id.send_button).performClick();
        Chats.waitFor("generated reply sent", () -> last(chatId).startsWith("Thanks for your message"));

        chat.findViewById(R.id.assistant_icon).performClick();
        // The assistant opens as a fragment found by its tag, not as a separate dialog from
        // ShadowDialog.
        Chats.waitFor("assistant", () -> ((FragmentActivity) chat).getSupportFragmentManager().findFragmentByTag("AssistantChatDialog") != null);
        partner.disconnect();
    }

    /** The speech file the adapter plays. */
    private static File speech(File dir) {
        // listFiles gives null if the directory cannot be listed, so both null and no match come
        // back as null; with several matches the first listed is taken.
        File[] files = dir.listFiles((d, name) -> name.startsWith("tts_play_"));
        return files == null || files.length == 0 ? null : files[0];
    }

    private static String last(long chatId) throws Exception {
        // The last message in server order is the newest; optString gives an empty string when it
        // has no content.
        JSONArray all = Chats.messages(chatId);
        return all.getJSONObject(all.length() - 1).optString("content");
    }
}
