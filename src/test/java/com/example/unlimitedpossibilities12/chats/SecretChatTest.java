/*
 * One test drives ann's secret chat screen against bob, a partner played by SecretParty through
 * the stub server. Bob first stores an encrypted image and voice note; ann's screen must decrypt
 * and list them, open the image full screen and play the voice note. Ann then sends a text, an
 * image and a voice note, and bob must open each with ann's public key. Media player shadows are
 * collected so playback can be checked while new messages arrive.
 */
package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.FullScreenMessageImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 20: the secret chat, end to end encrypted with libsodium, keys exchanged through the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics takes tens of seconds over the chat bubbles' shape outlines
@Config(shadows = Chats.Microphone.class)
public class SecretChatTest {

    @Test
    public void textFilesAndVoiceNotesTravelEncryptedBothWays() throws Exception {
        // Every media source reports a sixty-second duration, so the voice note is still playing
        // when later messages come in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Each player the app creates is collected; the copy-on-write list lets the waits stream
        // over it while players are still being added.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        byte[] voice = "a recorded voice note".getBytes(StandardCharsets.UTF_8);
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann");
        int annId = Chats.user(ann);
        Activity main = Chats.login(ann);
        byte[] annKey = SecretParty.keyOf(annId);
        long chatId = bob.secretChatWith(ann);
        // For a file the boxed plaintext is its name-and-type JSON; the file bytes are boxed
        // separately and uploaded once the message is stored.
        bob.send(chatId, "file", "{\"fileName\":\"cat.png\",\"mimeType\":\"image/png\"}", SecretParty.PNG, "cat.png", "image/png", annKey);
        bob.send(chatId, "audio", "{\"fileName\":\"bob.mp3\",\"mimeType\":\"audio/mpeg\"}", voice, "bob.mp3", "audio/mpeg", annKey);

        // Ann's screen decrypts what bob sent; his image opens full screen from its decrypted copy.
        Activity chat = SecretParty.openChat(main, bob.name);
        // The image row shows its file line and the voice-note row shows a player, which rows()
        // reports as "audio".
        SecretParty.waitForRows(chat, "📄 cat.png", "audio");
        ((RecyclerView) chat.findViewById(R.id.message_list)).getChildAt(0).findViewById(R.id.image_preview).performClick();
        Activity image = Host.follow(chat);
        assertEquals(FullScreenMessageImageActivity.class, image.getClass());
        // The full-screen image reads a local decrypted copy, so its bytes must equal the original
        // PNG, not the uploaded ciphertext.
        assertArrayEquals(SecretParty.PNG, Files.readAllBytes(new File(image.getIntent().getStringExtra("local_file_path")).toPath()));
        // Bob's voice note plays on while new messages come in.
        ((RecyclerView) chat.findViewById(R.id.message_list)).getChildAt(1).findViewById(R.id.play_pause_button).performClick();
        Chats.waitFor("bob's voice note playing", () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

        // Ann's text, image and voice note reach the server encrypted for bob; his live answer is decrypted on her screen.
        EditText input = chat.findViewById(R.id.input_message);
        input.setText("hello bob");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // last accepts a text message as soon as the server stores it, since only files and voice
        // notes wait for a fileUrl.
        Chats.waitFor("text sent", () -> SecretParty.last(chatId, annId, "text") != null);
        // Bob opens it with ann's public key and his own secret key, so it must have been boxed
        // for him.
        assertEquals("hello bob", bob.read(SecretParty.last(chatId, annId, "text"), annKey));
        bob.send(chatId, "text", "hi ann", null, null, null, annKey);
        SecretParty.waitForRows(chat, "📄 cat.png", "audio", "hello bob", "hi ann");
        // The voice note started earlier must still be playing after two new rows were added.
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

        Chats.attach(chat, "dog.png", SecretParty.PNG);
        // With an attachment pending, the right icon is the send icon.
        SecretParty.tapRightIcon(chat);
        // For a file, last waits until the message has a fileUrl, that is, until the encrypted
        // upload is done.
        Chats.waitFor("image sent", () -> SecretParty.last(chatId, annId, "file") != null);
        JSONObject sent = SecretParty.last(chatId, annId, "file");
        // The message's own ciphertext carries only the name and type; the bytes come from
        // readFile.
        assertEquals("dog.png", new JSONObject(bob.read(sent, annKey)).getString("fileName"));
        assertArrayEquals(SecretParty.PNG, bob.readFile(sent, annKey));

        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Chats.Microphone.sound = voice;
        // The first tap on the microphone starts recording and the second ends it; the recorded
        // bytes must reach bob as voice.
        SecretParty.tapRightIcon(chat);
        SecretParty.tapRightIcon(chat);
        Chats.waitFor("voice note sent", () -> SecretParty.last(chatId, annId, "audio") != null);
        assertArrayEquals(voice, bob.readFile(SecretParty.last(chatId, annId, "audio"), annKey));
        // Disconnects bob's STOMP client.
        bob.close();
    }
}
