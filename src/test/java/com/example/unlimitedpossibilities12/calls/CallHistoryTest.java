/*
 * Seeds a new user's call history through the server's REST endpoint, logs in through Calls and
 * checks what the Calls tab shows and does. callsTab waits until the list lays out the expected
 * number of rows. row() and names() turn a row into "type|status|names" for one-line comparisons.
 * Bob's side is an extra STOMP session listening on his call topic, so a redial can be seen
 * arriving. The tests cover order, deletion and redial; redial of a secure call, made secure
 * through a signed answer; and timestamp format together with clearing the list at logout.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.SecureVoiceCallActivity;
import com.example.unlimitedpossibilities12.messenger.VoiceCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;

import ua.naiksoftware.stomp.StompClient;

/** Job 29: the Calls tab lists the history newest first, deletes the selected calls and redials a call. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    @Test
    public void listSelectDeleteRedial() throws Exception {
        // Calls.unique appends System.nanoTime(), so these names don't clash with users registered
        // by other tests.
        String ann = Calls.unique("ann"), bob = Calls.unique("bob"), carl = Calls.unique("carl");
        int annId = Calls.user(ann), bobId = Calls.user(bob), carlId = Calls.user(carl);
        // The history records carry user ids as strings.
        String a = String.valueOf(annId), b = String.valueOf(bobId);
        // Three records go in out of order; the list must show the rejected video call first, then
        // the voice call, then the group call, because the group call has the oldest timestamp.
        record(annId, new JSONObject().put("caller", a).put("receiver", b).put("direction", "outgoing")
                .put("status", "completed").put("callType", "voice").put("timestamp", "2026-03-01T10:00:00.000Z"));
        record(annId, new JSONObject().put("caller", b).put("receiver", a).put("direction", "incoming")
                .put("status", "rejected").put("callType", "video").put("timestamp", "2026-03-02T10:00:00.000Z"));
        // A group record names initiatorId and participants instead of caller and receiver; carl's
        // id goes in as a number.
        record(annId, new JSONObject().put("initiatorId", b).put("participants", new JSONArray().put(b).put(a).put(carlId))
                .put("direction", "incoming").put("status", "completed").put("callType", "group").put("timestamp", "2026-02-01T10:00:00.000Z"));
        StompClient bobSide = Calls.stomp();
        // Bob subscribes before any redial, and Calls.listen pauses so that the server takes the
        // SUBSCRIBE before the ring is sent.
        Queue<JSONObject> bobCalls = Calls.listen(bobSide, "/topic/calls/" + bobId);

        Activity main = callsTab(ann, 3);
        RecyclerView list = main.findViewById(R.id.calls_recycler_view);
        assertEquals("Video Call|Rejected|" + bob, row(list, 0));
        assertEquals("Voice Call|Completed|" + bob, row(list, 1));
        // A group row lists every participant in the record's order, so the names read bob, ann,
        // carl.
        assertEquals("Group Call|Completed|" + bob + "," + ann + "," + carl, row(list, 2));

        // A long press starts selecting; a tap adds a row; the bar's delete removes both on the server.
        View bar = main.findViewById(R.id.action_bar);
        // A long press starts selection with the first row selected.
        list.getChildAt(0).performLongClick();
        // The list is laid out again first, so the third row is bound before it is tapped.
        Calls.laidOut(list).getChildAt(2).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.delete_selected_button).performClick();
        // Calls.laidOut lays the list out afresh each round, so the count reflects the rows after
        // the deletion.
        Host.waitFor("the two calls deleted", () -> Calls.laidOut(list).getChildCount() == 1);
        assertEquals(View.GONE, bar.getVisibility());
        // The server check shows the delete reached the backend, not only the screen: only the
        // voice call remains.
        JSONArray left = Calls.history(annId);
        assertEquals(left.toString(), 1, left.length());
        assertEquals("voice", left.getJSONObject(0).getString("callType"));

        // Redial calls bob again in a new room and opens the voice call screen as the caller.
        list.getChildAt(0).findViewById(R.id.call_redial_button).performClick();
        Host.waitFor("bob rung", () -> !bobCalls.isEmpty());
        JSONObject ring = bobCalls.poll();
        // The caller id and the call type are joined in one string, so a mismatch shows both
        // values.
        assertEquals(annId + " voice", ring.getInt("callerId") + " " + ring.getString("type"));
        // The call screen starts after the ring has gone out, so it is awaited separately.
        Host.waitFor("the call screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceCallActivity.class.getName(), screen.getComponent().getClassName());
        // The screen must join the same room that the ring announced to bob.
        assertEquals(ring.getString("roomId"), screen.getStringExtra("roomId"));
        assertEquals(b, screen.getStringExtra("recipientId"));
        assertTrue(screen.getBooleanExtra("isCaller", false));
        // Bob's session is closed so that it does not go on into later tests.
        bobSide.disconnect();
    }

    /** Redial of a secure call opens the secure call screen, which bob's signed answer makes secure. */
    @Test
    public void redialOfSecureCallIsSecure() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        // Bob's signing key, used below to sign his answer.
        byte[] bobKey = SecureCallTest.signingKey(bobId);
        // The callType voice_secure is what makes the redial open the secure screen.
        record(annId, new JSONObject().put("caller", String.valueOf(annId)).put("receiver", String.valueOf(bobId))
                .put("direction", "outgoing").put("status", "completed").put("callType", "voice_secure").put("timestamp", "2026-03-01T10:00:00.000Z"));
        StompClient bobSide = Calls.stomp();
        Queue<JSONObject> bobCalls = Calls.listen(bobSide, "/topic/calls/" + bobId);
        Activity main = callsTab(ann, 1);
        ((RecyclerView) main.findViewById(R.id.calls_recycler_view)).getChildAt(0).findViewById(R.id.call_redial_button).performClick();
        Host.waitFor("bob rung", () -> !bobCalls.isEmpty());
        String roomId = bobCalls.poll().getString("roomId");
        // Bob subscribes to the room named in the ring so that he can see ann's offer.
        Queue<JSONObject> room = Calls.listen(bobSide, "/topic/room/" + roomId);
        Activity call = TranslatedCallTest.next(main);
        assertTrue(call instanceof SecureVoiceCallActivity);
        TextView status = call.findViewById(R.id.secure_status);
        // The status reads "Ready to call" only after ann's app has fetched bob's key.
        Host.waitFor("bob's key fetched", () -> "Ready to call".equals(status.getText().toString()));
        // Bob acts as the callee: he signals ready, waits for ann's offer, then answers with an
        // SDP signed with his key.
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "ready"));
        Calls.signal(room, String.valueOf(annId), "offer");
        Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "answer").put("sdp", "v=0\r\n")
                .put("signature", SecureCallTest.sign("v=0\r\n", bobKey)));
        Host.waitFor("the call secured", () -> "End-to-end encryption is active".equals(status.getText().toString()));
        bobSide.disconnect();
    }

    /** A time with microseconds is shown to its minute, and logging out takes the history off the screen. */
    @Test
    public void microsecondTimeShownAndHistoryClearedAtLogout() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        // This timestamp has six fractional digits and no zone offset.
        record(annId, new JSONObject().put("caller", String.valueOf(annId)).put("receiver", String.valueOf(bobId))
                .put("direction", "outgoing").put("status", "completed").put("callType", "voice").put("timestamp", "2026-03-01T10:15:30.999999"));
        Activity main = callsTab(ann, 1);
        RecyclerView list = main.findViewById(R.id.calls_recycler_view);
        // The seconds and the fraction are dropped, and the row shows the time to its minute.
        assertEquals("01 Mar 2026, 10:15", text(list.getChildAt(0), R.id.call_timestamp));
        main.findViewById(R.id.logout_button).performClick();
        // After logout the list lays out with no rows.
        assertEquals(0, Calls.laidOut(list).getChildCount());
    }

    /** The user logged in, on the Calls tab once it lists the given number of calls. */
    private static Activity callsTab(String user, int calls) {
        Activity main = Calls.login(user);
        main.findViewById(R.id.nav_calls_layout).performClick();
        RecyclerView list = main.findViewById(R.id.calls_recycler_view);
        // The wait needs the exact count, so it also fails if extra records show up.
        Host.waitFor(calls + " calls", () -> Calls.laidOut(list).getChildCount() == calls);
        return main;
    }

    private static void record(int userId, JSONObject call) throws Exception {
        // Calls.post asserts that the server accepted the record.
        Calls.post("/api/calls?userId=" + userId, call);
    }

    /** Type, status and the names shown in a row of the list. */
    private static String row(RecyclerView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.call_type) + "|" + text(row, R.id.call_status) + "|" + names(row.findViewById(R.id.call_participants_container));
    }

    /**
     * Depth-first walk: a participant_name view gives its text, a group joins its children's
     * non-empty names with commas, and any other view gives "". For example, a container holding
     * the name views bob, ann and carl gives "bob,ann,carl".
     */
    private static String names(View v) {
        if (v.getId() == R.id.participant_name) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder names = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String n = names(g.getChildAt(i));
                if (!n.isEmpty()) {
                    names.append(names.length() > 0 ? "," : "").append(n);
                }
            }
        }
        return names.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
