package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.VideoCallActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Queue;

import ua.naiksoftware.stomp.StompClient;

/** Job 25: a video call accepted in the foreground: camera and microphone, offer and answer with video both ways, hang-up. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
    @Test
    public void acceptAnswerSeeEachOtherHangUp() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob"), roomId = "v-" + bob;
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        StompClient bobSide = Calls.stomp();
        Queue<JSONObject> room = Calls.listen(bobSide, "/topic/room/" + roomId);
        Calls.frontCamera();
        FragmentActivity main = (FragmentActivity) Calls.login(ann);

        Calls.post("/api/webrtc/call", new JSONObject().put("callerId", bobId).put("recipientId", annId).put("roomId", roomId)
                .put("type", "video"));
        Host.waitFor("the call dialog", () -> Calls.callDialog(main) != null);
        Calls.callDialog(main).requireView().findViewById(R.id.accept_button).performClick();
        Calls.signal(room, String.valueOf(annId), "acceptCall");
        Host.waitFor("the video call screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity call = Host.follow(main);
        assertTrue(call instanceof VideoCallActivity);
        Calls.allow(call);
        Calls.signal(room, String.valueOf(annId), "ready");

        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "offer").put("sdp",
                "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob mic\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob cam\r\n"));
        JSONObject answer = Calls.signal(room, String.valueOf(annId), "answer");
        assertTrue(answer.getString("sdp"), answer.getString("sdp").contains("m=video"));
        Host.waitFor("connected", () -> ShadowToast.showedToast("Call connected"));
        assertTrue(ShadowLog.getLogsForTag("VideoCallActivity").stream()
                .anyMatch(l -> l.msg.startsWith("Remote video track enabled and added to remoteVideoView: cam")));

        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "endCall"));
        Calls.waitWhileTimePasses("the screen to close", call::isFinishing);
        assertTrue(ShadowToast.showedToast("User with ID " + bobId + " interrupted the conversation."));
        Host.waitFor("the history record", () -> Calls.history(annId).length() == 1);
        assertEquals(bobId + " " + annId + " incoming completed video " + roomId, Calls.describe(Calls.history(annId).getJSONObject(0)));
        bobSide.disconnect();
    }

}
