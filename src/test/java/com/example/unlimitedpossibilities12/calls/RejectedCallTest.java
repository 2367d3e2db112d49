/*
 * When bob rejects, ann's voice screen and then her video screen must close, and the history must
 * hold exactly two records, each marked rejected. Ann starts each call from bob's profile. Bob
 * learns the room id from the call that reaches his personal calls topic and sends rejectCall into
 * that room through the shared Calls helpers. Each round also expects the rejection toast.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Queue;

import ua.naiksoftware.stomp.StompClient;

/** When the callee rejects, the caller's voice or video screen closes and records the call once, as rejected. */
@RunWith(RobolectricTestRunner.class)
public class RejectedCallTest {
    @Test
    public void callerRecordsTheRejectionOnce() throws Exception {
        String ann = Calls.unique("ann"), bob = Calls.unique("bob");
        int annId = Calls.user(ann), bobId = Calls.user(bob);
        StompClient bobSide = Calls.stomp();
        // bob's calls topic delivers each outgoing call with the roomId that the rejection must be
        // sent to.
        Queue<JSONObject> bobCalls = Calls.listen(bobSide, "/topic/calls/" + bobId);
        Activity profile = Calls.profile(Calls.login(ann), bob);

        for (int button : new int[]{R.id.call_button, R.id.video_call_button}) {
            profile.findViewById(button).performClick();
            Host.waitFor("the call reaches bob", () -> !bobCalls.isEmpty());
            // poll removes the call, so the next round waits for a new one.
            String roomId = bobCalls.poll().getString("roomId");
            Host.waitFor("the call screen", () -> shadowOf(profile).peekNextStartedActivity() != null);
            Activity call = Host.follow(profile);
            Thread.sleep(300); // bob answers a moment later, once ann's screen has joined the room
            Calls.send(bobSide, roomId, bobId, new JSONObject().put("type", "rejectCall"));
            // The rejection must close the screen with a toast naming bob.
            Calls.waitWhileTimePasses("the screen to close", call::isFinishing);
            assertTrue(ShadowToast.showedToast(bob + " rejected the call."));
        }
        // The test waits for at least two records, pauses, then demands exactly two, so a
        // duplicate save arriving late fails it.
        Host.waitFor("the records", () -> Calls.history(annId).length() >= 2);
        Thread.sleep(300);
        JSONArray records = Calls.history(annId);
        assertEquals(records.toString(), 2, records.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(records.toString(), "rejected", records.getJSONObject(i).getString("status"));
        }
        bobSide.disconnect();
    }
}
