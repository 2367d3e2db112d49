/*
 * Drives the messenger's assistant dialog against the server that Calls talks to. open() taps the
 * assistant icon and fetches the dialog by its tag, translator() switches the dialog to voice
 * translator mode through its popup menu, and speak() records a clip whose file is overwritten
 * with speech made by the server. The first test checks a chat reply, a German translation and
 * three plays of synthesized audio, counted through Calls.played, which Calls.messenger() clears
 * and then fills. The second test closes the dialog at three stages of pending work, then checks
 * that nothing crashed, the recorder was released and every media player ended.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 22: the AI assistant dialog: a chat answer, the voice translator (record, translate, play) and answers read aloud. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    @Test
    public void chatTranslateVoicePlayAloud() throws Exception {
        // Calls.messenger() also installs the media info provider, so Calls.played starts empty
        // for this test.
        FragmentActivity main = (FragmentActivity) Calls.messenger();
        View v = open(main).requireView();

        ((TextView) v.findViewById(R.id.assistant_input)).setText("What is 2+2?");
        v.findViewById(R.id.assistant_send).performClick();
        ViewGroup messages = v.findViewById(R.id.assistant_messages);
        // The reply arrives asynchronously, so the wait polls the last row; last() yields "" until
        // that row is a TextView, which keeps the wait going.
        Host.waitFor("the answer", () -> last(messages).equals("Answer: 4"));
        // The question must sit in the row just before the answer, so the two belong together.
        assertEquals("What is 2+2?", ((TextView) messages.getChildAt(messages.getChildCount() - 2)).getText().toString());

        translator(v);
        assertEquals("Voice translator", ((TextView) v.findViewById(R.id.assistant_title)).getText().toString());
        Spinner languages = v.findViewById(R.id.language_spinner);
        for (int i = 0; i < languages.getCount(); i++) {
            // Entries carry text before the language name, so the match is by suffix; if several
            // entries match, the last one stays selected.
            if (languages.getItemAtPosition(i).toString().endsWith(" German")) {
                languages.setSelection(i);
            }
        }
        // The main looper's clock moves 100 ms each round, so the spinner's posted selection
        // callback runs and can show its toast naming the code de.
        Calls.waitWhileTimePasses("German chosen", () -> ShadowToast.showedToast("Language selected: de"));

        speak(v);
        TextView translated = v.findViewById(R.id.tv_translated_text);
        // The translation fills in only after the uploaded clip's answer comes back.
        Host.waitFor("the translation", () -> translated.getText().length() > 0);
        // The original line shows the server's transcription of the speech that speak() wrote into
        // the recording.
        assertEquals("good morning friend", ((TextView) v.findViewById(R.id.tv_original_text)).getText().toString());
        assertEquals("gut morgen freund", translated.getText().toString());
        // Synthesized clips open with a data source containing "tts_play_". A count of exactly 1
        // means the translation was spoken once without any tap.
        Host.waitFor("the translation spoken", () -> Calls.played.stream().filter(s -> s.contains("tts_play_")).count() == 1);

        // Each button opens one more clip, so the count goes 1, 2, 3; waiting on exact counts also
        // fails if a tap plays twice.
        v.findViewById(R.id.btn_play_translated).performClick();
        Host.waitFor("the translation read aloud", () -> Calls.played.stream().filter(s -> s.contains("tts_play_")).count() == 2);
        v.findViewById(R.id.btn_play_original).performClick();
        Host.waitFor("the original read aloud", () -> Calls.played.stream().filter(s -> s.contains("tts_play_")).count() == 3);
    }

    /**
     * Closed while a chat reply or a voice upload is on its way, or while it records and plays, the dialog ends
     * its work, and the late answers leave the app running.
     */
    @Test
    public void closingTheDialogEndsItsWork() throws Exception {
        FragmentActivity main = (FragmentActivity) Calls.messenger();
        // Every MediaPlayer the app creates has its shadow collected here, so the end can check
        // that each one reached END.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // First stage: the question is sent and the dialog closed at once, while the reply is
        // still on its way.
        DialogFragment dialog = open(main);
        ((TextView) dialog.requireView().findViewById(R.id.assistant_input)).setText("What is 2+2?");
        dialog.requireView().findViewById(R.id.assistant_send).performClick();
        close(main, dialog);

        // Second stage: a clip is recorded and uploaded, and the dialog is closed before the
        // translation returns.
        dialog = open(main);
        translator(dialog.requireView());
        speak(dialog.requireView());
        close(main, dialog);

        dialog = open(main);
        translator(dialog.requireView());
        speak(dialog.requireView());
        // Third stage: the test waits until a player is STARTED, meaning the translation is being
        // read aloud, before recording again.
        Host.waitFor("the translation spoken", () -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        dialog.requireView().findViewById(R.id.btn_record).performClick();
        // The recorder is read from the dialog's field so that its state can be checked after the
        // dialog is gone.
        MediaRecorder recorder = ReflectionHelpers.getField(dialog, "mediaRecorder");
        TextView timer = dialog.requireView().findViewById(R.id.tv_recording_timer);
        // The timer's text at close must not change afterwards, which shows the timer stopped with
        // the dialog.
        String timeAtClose = timer.getText().toString();
        close(main, dialog);
        // Three seconds of polling let late server answers and posted work arrive after the dialog
        // has closed.
        long end = System.currentTimeMillis() + 3000;
        Host.waitFor("the late answers", () -> System.currentTimeMillis() > end);
        assertEquals(List.of(), Host.crashes);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        // This includes the player that was still reading aloud when the dialog closed.
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
        assertEquals(timeAtClose, timer.getText().toString());
    }

    private static DialogFragment open(FragmentActivity main) {
        main.findViewById(R.id.assistant_icon).performClick();
        // Tapping the icon only queues the dialog's transaction; idling runs it, so the fragment
        // and its view exist by the time it is looked up.
        Host.idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AssistantChatDialog");
    }

    /** The user closes the dialog; nothing else that waits on the main thread runs meanwhile. */
    private static void close(FragmentActivity main, DialogFragment dialog) {
        dialog.dismiss();
        // The removal runs at once, without idling the looper, so queued replies run only after
        // the dialog is gone.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private static void translator(View v) {
        v.findViewById(R.id.btn_more_options).performClick();
        menu("Voice translator");
    }

    /** The user allowed the microphone earlier; they say "good morning friend" while the button records. */
    private static void speak(View v) throws Exception {
        // The permission is granted directly, so no permission dialog comes up when record is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Files already in the cache are noted, so the recording made by this tap can be told
        // apart from any earlier voice_translate file.
        List<String> earlier = Arrays.asList(cache.list());
        v.findViewById(R.id.btn_record).performClick();
        // Indexing [0] throws if the first tap made no new file.
        File recording = cache.listFiles((d, n) -> n.startsWith("voice_translate") && !earlier.contains(n))[0];
        // The server's /api/tts endpoint returns English speech as Base64 in "audio". Writing
        // those bytes over the recording makes the uploaded clip contain that phrase.
        byte[] speech = Base64.decode(new JSONObject(Calls.post("/api/tts", new JSONObject().put("text", "good morning friend")
                .put("language", "en"))).getString("audio"), Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(speech);
        }
        // The second tap stops the recording and sends the file.
        v.findViewById(R.id.btn_record).performClick();
    }

    private static String last(ViewGroup messages) {
        View last = messages.getChildAt(messages.getChildCount() - 1);
        // An empty list gives getChildAt(-1), which is null; null fails instanceof, so the result
        // is "".
        return last instanceof TextView ? ((TextView) last).getText().toString() : "";
    }

    /** Taps the item with this title in the popup menu on screen. */
    private static void menu(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The popup menu has its own window, so each root view known to WindowManagerGlobal is
        // searched for a ListView.
        for (String name : windows.getViewRootNames()) {
            ListView list = list(windows.getRootView(name));
            // The null check in the loop condition skips windows that hold no list.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    // Idling runs the work the click posts before the caller goes on.
                    Host.idle();
                    return;
                }
            }
        }
        // Reached only when no window's list has an item with this title.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
