package com.example.unlimitedpossibilities12.chats;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.SecretPrivateChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The rules the secret chat rests on: what it refuses, what it cannot read, encrypt or load, and whom it notifies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics takes tens of seconds over the chat bubbles' shape outlines
@Config(shadows = Chats.Microphone.class)
public class SecretChatRulesTest {

    private static void type(Activity chat, String text) {
        EditText input = chat.findViewById(R.id.input_message);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
    }

    /**
     * An empty message is refused; a message boxed with a key that is not bob's known one reads "Unable to decrypt
     * message"; a sender whose key is not cached yet is fetched by key id while decryption waits on the main thread.
     */
    @Test
    public void refusesEmptyMessagesAndShowsWhatItCannotDecrypt() throws Exception {
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann");
        int annId = Chats.user(ann);
        Activity main = Chats.login(ann);
        byte[] annKey = SecretParty.keyOf(annId);
        long chatId = bob.secretChatWith(ann);
        bob.forgetKeys();
        bob.send(chatId, "text", "after a reset", null, null, null, annKey);
        SecretPrivateChatActivity chat = (SecretPrivateChatActivity) SecretParty.openChat(main, bob.name);
        SecretParty.waitForRows(chat, "Unable to decrypt message");
        type(chat, "   ");
        assertEquals("Content is missing", ShadowToast.getTextOfLatestToast());
        assertNull(SecretParty.last(chatId, annId, "text"));

        SecretParty carl = new SecretParty(Chats.unique("carl"));
        String[] box = carl.box("from carl".getBytes(StandardCharsets.UTF_8), annKey);
        assertEquals("from carl", chat.decryptMessage(box[0], box[1], carl.id, carl.keyId));
        bob.close();
        carl.close();
    }

    /** Ann's message brings bob one notification; his answer brings him none back from ann's screen. */
    @Test
    public void onlyTheRecipientIsNotified() throws Exception {
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann");
        int annId = Chats.user(ann);
        Activity chat = SecretParty.openChat(Chats.login(ann), bob.name);
        long chatId = chat.getIntent().getLongExtra("chatId", -1);
        type(chat, "hello bob");
        Chats.waitFor("bob notified", () -> !bob.notifications.isEmpty());
        bob.send(chatId, "text", "hi ann", null, null, null, SecretParty.keyOf(annId));
        SecretParty.waitForRows(chat, "hello bob", "hi ann");
        long settled = System.currentTimeMillis() + 1500;
        Chats.waitFor("ann's screen settled", () -> System.currentTimeMillis() > settled);
        assertEquals(singletonList("New message from " + ann + ": New secret message (chatId: " + chatId + ")"), bob.notifications);
        bob.close();
    }

    /** Ann's message drawn while it is still being sent shows its text once the server has it. */
    @Test
    public void ownMessageDrawnWhileSendingShowsItsTextOnceSent() throws Exception {
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann");
        Chats.user(ann);
        Activity chat = SecretParty.openChat(Chats.login(ann), bob.name);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        EditText input = chat.findViewById(R.id.input_message);
        input.setText("hello bob");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = chat.findViewById(R.id.message_list);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; list.getAdapter().getItemCount() == 0; ) {
            assertTrue("the message was not added", System.currentTimeMillis() < end);
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        SecretParty.waitForRows(chat, "hello bob");
        bob.close();
    }

    /** A voice note that cannot be encrypted (bob has no key yet) is shown in ann's list, marked. */
    @Test
    public void voiceNoteThatCannotBeEncryptedIsShownMarked() throws Exception {
        String bob = Chats.unique("bob"), ann = Chats.unique("ann");
        Chats.user(bob);
        Chats.user(ann);
        Activity chat = SecretParty.openChat(Chats.login(ann), bob);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Chats.Microphone.sound = new byte[]{1, 2, 3};
        SecretParty.tapRightIcon(chat);
        SecretParty.tapRightIcon(chat);
        SecretParty.waitForRows(chat, "Public key not found");
    }

    /** A voice note whose file is not on the server yet cannot load; its decrypted name and type are kept for the next load. */
    @Test
    public void voiceNoteNotUploadedYetKeepsItsDecryptedNameAndType() throws Exception {
        SecretParty bob = new SecretParty(Chats.unique("bob"));
        String ann = Chats.unique("ann");
        int annId = Chats.user(ann);
        Activity main = Chats.login(ann);
        long chatId = bob.secretChatWith(ann);
        bob.send(chatId, "audio", "{\"fileName\":\"bob.mp3\",\"mimeType\":\"audio/mpeg\"}", null, null, null, SecretParty.keyOf(annId));
        SecretPrivateChatActivity chat = (SecretPrivateChatActivity) SecretParty.openChat(main, bob.name);
        Chats.waitFor("voice note row", () -> SecretParty.rows(chat).size() == 1);
        JSONObject record = chat.getLocalFileMetadata(Chats.messages(chatId).getJSONObject(0).getLong("id"));
        assertEquals("bob.mp3", record.getString("fileName"));
        assertEquals("audio/mpeg", record.getString("mimeType"));
        bob.close();
    }
}
