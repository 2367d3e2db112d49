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
    private final String bob = Calls.unique("bob"), roomId = "v-" + bob;
    private int annId, bobId;
    private StompClient bobSide;
    private Queue<JSONObject> room;

    @Test
    public void acceptAnswerSeeEachOtherHangUp() throws Exception {
        Activity call = accepted();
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

    /** Bob's offer comes while the camera and microphone dialog is still open: the call connects once ann allows. */
    @Test
    public void offerDuringPermissionDialogConnectsOnceAllowed() throws Exception {
        Activity call = accepted();
        Calls.signal(room, String.valueOf(annId), "ready");
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        Host.waitFor("the offer held back", () -> ShadowLog.getLogsForTag("VideoCallActivity").stream()
                .anyMatch(l -> l.msg.equals("Video track not ready, postponing offer processing")));
        Calls.allow(call);
        Calls.signal(room, String.valueOf(annId), "answer");
        Host.waitFor("connected", () -> ShadowToast.showedToast("Call connected"));
        bobSide.disconnect();
    }

    /** Bob calls ann by video and she accepts in the incoming call dialog: her call screen, asking for camera and microphone. */
    private Activity accepted() throws Exception {
        String ann = Calls.unique("ann");
        annId = Calls.user(ann);
        bobId = Calls.user(bob);
        bobSide = Calls.stomp();
        room = Calls.listen(bobSide, "/topic/room/" + roomId);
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
        return call;
    }
}
