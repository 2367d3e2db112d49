package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.VoiceCallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Queue;

import ua.naiksoftware.stomp.StompClient;

/** Job 24: a voice call from another user's profile: signalling, connection, timer, hang-up and the history record. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    @Test
    public void callConnectTalkHangUp() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        StompClient bobSide = Calls.stomp();
        Queue<JSONObject> bobCalls = Calls.listen(bobSide, "/topic/calls/" + bobId);

        Activity profile = Calls.profile(Calls.login(ann), bob);
        profile.findViewById(R.id.call_button).performClick();

        Host.waitFor("the call reaches bob", () -> !bobCalls.isEmpty());
        JSONObject ring = bobCalls.poll();
        String roomId = ring.getString("roomId");
        assertEquals("voice", ring.getString("type"));
        assertEquals(annId, ring.getInt("callerId"));
        Queue<JSONObject> room = Calls.listen(bobSide, "/topic/room/" + roomId);
        Host.waitFor("the call screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
        VoiceCallActivity call = (VoiceCallActivity) Host.follow(profile);

        // A moment later bob's app accepts and is ready; ann's screen asks for the microphone and offers.
        Thread.sleep(300);
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "acceptCall"));
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "ready"));
        Host.waitFor("the microphone request", () -> shadowOf(call).getLastRequestedPermission() != null);
        Calls.allow(call);
        JSONObject offer = Calls.signal(room, String.valueOf(annId), "offer");
        assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("m=audio"));
        Calls.signal(room, String.valueOf(annId), "candidate");
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "answer")
                .put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob bob-audio\r\n"));
        Host.waitFor("the connection", () -> ShadowLog.getLogsForTag("VoiceCallActivity").stream()
                .anyMatch(l -> l.msg.equals("IceConnectionState: CONNECTED")));

        TextView timer = call.findViewById(R.id.call_timer);
        Calls.waitWhileTimePasses("the timer counts", () -> seconds(timer) >= 2);

        call.findViewById(R.id.end_call_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Calls.signal(room, String.valueOf(annId), "endCall");
        Host.waitFor("the hang-up on bob's call topic", () -> bobCalls.stream().anyMatch(f -> "endCall".equals(f.optString("type"))));
        assertTrue(call.isFinishing());
        Host.waitFor("the history record", () -> Calls.history(annId).length() == 1);
        assertEquals(annId + " " + bobId + " outgoing completed voice " + roomId, Calls.describe(Calls.history(annId).getJSONObject(0)));
        bobSide.disconnect();
    }

    private static int seconds(TextView timer) {
        String[] mmss = timer.getText().toString().split(":");
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }
}
