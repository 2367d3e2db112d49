/*
 * Checks how an incoming one-to-one call reaches the callee. Each call is posted to the server's
 * call endpoint, with bob played by a bare STOMP client. While ann's main screen is in the
 * foreground the call rings as a dialog. After home() pauses and stops every resumed screen, it
 * rings as a notification whose actions accept or reject. Room topics are subscribed before a call
 * is posted, so ann's signals land in a queue that Calls.signal reads; the reject test also checks
 * the saved history.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.VoiceCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import ua.naiksoftware.stomp.StompClient;

/** Job 23: an incoming call rings as a dialog in the foreground and as a notification in the background. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Three calls from bob, each with its own roomId, so cancels, signals and records from
     * different calls cannot be confused.
     */
    @Test
    public void dialogClosedByCancelThenNotificationAccepted() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        StompClient bobSide = Calls.stomp();
        FragmentActivity main = (FragmentActivity) Calls.login(ann);

        // In the foreground the call rings as a dialog; bob hangs up before ann answers and the dialog closes.
        Calls.post("/api/webrtc/call", call(bobId, annId, "r1-" + bob));
        Host.waitFor("the call dialog", () -> Calls.callDialog(main) != null);
        assertEquals("Incoming Voice Call", text(Calls.callDialog(main), R.id.call_title));
        assertEquals("From " + bob, text(Calls.callDialog(main), R.id.caller_name_text_view));
        // A cancel is an endCall with the room id, sent to ann's own call destination rather than
        // to the room.
        bobSide.send("/app/call/" + annId, new JSONObject().put("type", "endCall").put("roomId", "r1-" + bob).toString()).blockingAwait();
        Host.waitFor("the dialog to close", () -> Calls.callDialog(main) == null);
        assertEquals("The caller cancelled the call.", ShadowToast.getTextOfLatestToast());

        // In the background it rings as a notification, which the caller's cancel takes away too; Accept opens the
        // call screen as the callee, which answers the caller's offer.
        home();
        Calls.post("/api/webrtc/call", call(bobId, annId, "r2-" + bob));
        // The notification is found by its title and polled until it appears or goes.
        Host.waitFor("the notification", () -> ringing() != null);
        bobSide.send("/app/call/" + annId, new JSONObject().put("type", "endCall").put("roomId", "r2-" + bob).toString()).blockingAwait();
        Host.waitFor("the notification to go", () -> ringing() == null);
        String roomId = "r3-" + bob;
        // Subscribing before the third call is posted captures ann's acceptCall, ready and answer.
        Queue<JSONObject> room = Calls.listen(bobSide, "/topic/room/" + roomId);
        Calls.post("/api/webrtc/call", call(bobId, annId, roomId));
        Host.waitFor("the notification", () -> ringing() != null);
        Notification ringing = ringing();
        assertEquals("From " + bob, ringing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Accept", ringing.actions[0].title.toString());
        // Firing Accept records the started activity on the shadow application instead of running
        // it; Host.start then runs the intent.
        ringing.actions[0].actionIntent.send();
        Host.idle();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), screen.getComponent().getClassName());
        // The default is true, so the check passes only when the extra is present and false.
        assertFalse(screen.getBooleanExtra("isCaller", true));
        assertEquals(String.valueOf(bobId), screen.getStringExtra("recipientId"));
        Host.start(screen);
        // ann must send acceptCall and then ready before bob offers; her answer must keep the
        // audio m-line.
        Calls.signal(room, String.valueOf(annId), "acceptCall");
        Calls.signal(room, String.valueOf(annId), "ready");
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n"));
        assertTrue(Calls.signal(room, String.valueOf(annId), "answer").getString("sdp").contains("m=audio"));
        // Accepting also removes the ringing notification.
        assertNull(ringing());
        bobSide.disconnect();
    }

    /** Rejecting in the dialog or in the notification tells the caller and records the call as rejected, with its type. */
    @Test
    public void rejectsAreSignalledAndRecorded() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        StompClient bobSide = Calls.stomp();
        FragmentActivity main = (FragmentActivity) Calls.login(ann);
        // Both rooms are subscribed before any call, so neither rejection can be missed.
        Queue<JSONObject> room1 = Calls.listen(bobSide, "/topic/room/r1-" + bob);
        Queue<JSONObject> room2 = Calls.listen(bobSide, "/topic/room/r2-" + bob);

        // Overriding the type to video changes the dialog's title.
        Calls.post("/api/webrtc/call", call(bobId, annId, "r1-" + bob).put("type", "video"));
        Host.waitFor("the call dialog", () -> Calls.callDialog(main) != null);
        assertEquals("Incoming Video Call", text(Calls.callDialog(main), R.id.call_title));
        Calls.callDialog(main).requireView().findViewById(R.id.reject_button).performClick();
        Calls.signal(room1, String.valueOf(annId), "rejectCall");

        home();
        Calls.post("/api/webrtc/call", call(bobId, annId, "r2-" + bob));
        Host.waitFor("the notification", () -> ringing() != null);
        Notification ringing = ringing();
        assertEquals("Reject", ringing.actions[1].title.toString());
        ringing.actions[1].actionIntent.send();
        Host.idle();
        Calls.signal(room2, String.valueOf(annId), "rejectCall");

        // The records' order is not assumed, so they are compared as a set. With bobId 5 and annId
        // 7, the first would read "5 7 incoming rejected video r1-" followed by bob's name.
        Host.waitFor("both records", () -> Calls.history(annId).length() == 2);
        JSONArray records = Calls.history(annId);
        Set<String> got = new HashSet<>(Arrays.asList(Calls.describe(records.getJSONObject(0)), Calls.describe(records.getJSONObject(1))));
        String rejected = bobId + " " + annId + " incoming rejected ";
        assertEquals(new HashSet<>(Arrays.asList(rejected + "video r1-" + bob, rejected + "voice r2-" + bob)), got);
        bobSide.disconnect();
    }

    static JSONObject call(int from, int to, String roomId) throws Exception {
        // Calls default to voice; the reject test overrides the type.
        return new JSONObject().put("callerId", from).put("recipientId", to).put("roomId", roomId).put("type", "voice");
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    /** The user presses Home: every open screen pauses and stops. */
    static void home() {
        // Pausing comes first so the screens reach PAUSED and the second loop stops them.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity a : screens.getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(a);
        }
        for (Activity a : screens.getActivitiesInStage(Stage.PAUSED)) {
            instrumentation.callActivityOnStop(a);
        }
        Host.idle();
    }

    /** The incoming voice call's notification, or null. */
    static Notification ringing() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a notification titled for a voice call counts; the first one found is returned.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Incoming Voice Call".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
    }
}
