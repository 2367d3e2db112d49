package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.language.LanguageAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Queue;

import ua.naiksoftware.stomp.StompClient;

@RunWith(RobolectricTestRunner.class)
public class TranslatedCallTest {

    /** Job 27: ann calls bob with translation into German; each sees their own and the other's live transcript, ann hears the translation. */
    @Test
    public void translatedCallShowsBothTranscriptsAndSpeaksTheTranslation() throws Exception {
        String bobName = "bob" + System.nanoTime();
        int bob = Calls.user(bobName);
        StompClient bobSide = Calls.stomp();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int read;

            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                sleep(50); // as a microphone delivers it
                System.arraycopy(read < 32000 ? speech(size) : new byte[size], 0, audio, offset, size);
                read += size;
                return size;
            }
        });
        Activity main = GroupCallTest.login("ann");
        int ann = GroupCallTest.me();
        String room = "room-" + ann + "-" + bob;
        Queue<JSONObject> signals = Calls.listen(bobSide, "/topic/room/" + room);
        Queue<JSONObject> heard = Calls.listen(bobSide, "/topic/friend-transcription/" + room + "/" + bob);
        Activity profile = Calls.profile(main, bobName);
        profile.findViewById(R.id.translate_call_button).performClick();
        Activity call = next(profile);

        call.findViewById(R.id.translation_switch).performClick();
        Spinner languages = call.findViewById(R.id.language_spinner);
        for (int i = 0; i < languages.getCount(); i++) {
            if ("de".equals(((LanguageAdapter) languages.getAdapter()).getLanguageCode(i))) {
                languages.setSelection(i);
            }
        }
        Host.idle();
        call.findViewById(R.id.tts_switch).performClick();
        bobSide.send("/app/register-recipient/" + room, new JSONObject().put("sessionId", "bob-phone").put("recipientId", String.valueOf(ann))
                .toString()).blockingAwait();
        Calls.send(bobSide, room, bob, new JSONObject().put("type", "acceptCall"));
        Calls.send(bobSide, room, bob, new JSONObject().put("type", "ready"));
        Host.waitFor("ann asks for the microphone", () -> shadowOf(call).getLastRequestedPermission() != null);
        Calls.allow(call);
        Calls.signal(signals, String.valueOf(ann), "offer");
        Calls.send(bobSide, room, bob, new JSONObject().put("type", "answer").put("sdp", "v=0\r\n"));

        TextView mine = call.findViewById(R.id.transcription_text_view), friends = call.findViewById(R.id.friend_transcription_text_view);
        Host.waitFor("ann's own transcript", () -> mine.getText().toString().equals("Speech, 1.0 s"));
        Host.waitFor("bob hears ann's transcript", () -> heard.stream().anyMatch(m -> "Speech, 1.0 s".equals(m.optString("transcription"))));
        for (byte[] chunk : new byte[][]{speech(32000), new byte[16000]}) {
            bobSide.send("/app/audio-transcription/" + room, new JSONObject().put("sessionId", "bob-phone")
                    .put("audio", Base64.encodeToString(chunk, Base64.NO_WRAP)).toString()).blockingAwait();
        }
        Host.waitFor("bob's transcript in German", () -> friends.getText().toString().equals("[de] Speech, 1.0 s"));
        Host.waitFor("the translation spoken", () -> Calls.played.stream().anyMatch(p -> p.contains("tts_audio")));
        File speech = new File(Calls.played.stream().filter(p -> p.contains("tts_audio")).findFirst().get());
        assertEquals("RIFF", new String(Files.readAllBytes(speech.toPath()), 0, 4));

        call.findViewById(R.id.end_call_button).performClick();
        GroupCallTest.later(300);
        Calls.signal(signals, String.valueOf(ann), "endCall");
        assertTrue(call.isFinishing());
        Host.waitFor("call saved", () -> Calls.history(ann).toString().contains("voice_with_translate"));
        bobSide.disconnect();
        ShadowAudioRecord.clearSource();
    }

    /** The screen the activity opens once its requests are answered. */
    static Activity next(Activity from) {
        Host.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return Host.follow(from);
    }

    /** A loud 500 Hz square wave as 16 kHz 16-bit mono PCM, {@code bytes} long. */
    static byte[] speech(int bytes) {
        ByteBuffer pcm = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < bytes / 2; i++) {
            pcm.putShort((short) ((i / 16) % 2 == 0 ? 8000 : -8000));
        }
        return pcm.array();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
