/*
 * Runs GroupCallActivity as the invitee bob against two other members, each with a STOMP session
 * from GroupCallTest.Member. The first test accepts the invitation from a fragment lifecycle
 * callback as soon as the dialog's view exists, and grants the permission dialog. It then follows
 * the mesh signals: bob's ready to ann, his offer to carl, his answer to ann, and his endCall to
 * both. The second test starts the activity with no logged-in user and expects it to finish with a
 * toast.
 */
package com.example.unlimitedpossibilities12.calls;

import static com.example.unlimitedpossibilities12.calls.GroupCallTest.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.GroupCallActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test here runs with GroupCallTest.ReadySurface installed as a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupCallTest.ReadySurface.class)
public class GroupCallInviteeTest {

    /**
     * An invitee connects to the other invitee from the ready signal that one sends the initiator, and the
     * initiator as well as the other invitee hear when the invitee leaves. The invitation's avatar lookup, still
     * under way when the invitee accepts, leaves the app running.
     */
    @Test
    public void inviteeJoinsTheMeshAndEveryoneHearsItLeave() throws Exception {
        GroupCallTest.Member ann = new GroupCallTest.Member("ann"), carl = new GroupCallTest.Member("carl");
        Activity main = GroupCallTest.login("bob");
        // The room name gets System.nanoTime() appended, so it is new for each run.
        String bob = String.valueOf(GroupCallTest.me()), room = "room" + System.nanoTime();
        // The invitation shows ann's avatar, which the dialog is still looking up when bob accepts at once.
        Calls.http("PUT", "/api/users/" + ann.id, new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("avatar",
                "ann.jpg", RequestBody.create(new byte[] {1, 2, 3}, MediaType.get("image/jpeg"))).build());
        ((FragmentActivity) main).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // The callback fires for every fragment view. Only the group call dialog is
                // accepted, at once, while its avatar lookup is still running.
                if ("IncomingGroupCallDialog".equals(f.getTag())) {
                    v.findViewById(R.id.accept_button).performClick();
                }
            }
        }, false);
        // Ann subscribes to the room before inviting, so none of bob's signals are missed.
        ann.listen("/topic/room/" + room);
        // The invitation goes to bob's topic and lists bob and carl as recipients; blockingAwait
        // returns once the frame has been sent.
        ann.stomp.send("/app/groupCall/" + bob, new JSONObject().put("type", "group").put("initiatorId", String.valueOf(ann.id))
                .put("initiatorName", ann.name).put("roomId", room)
                .put("recipientIds", new JSONArray().put(bob).put(String.valueOf(carl.id))).toString()).blockingAwait();
        Host.waitFor("the invitation accepted", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity call = Host.follow(main);
        RecyclerView participants = call.findViewById(R.id.participants_recycler_view);
        // The list shows the initiator and both recipients.
        Host.waitFor("the three participants", () -> participants.getAdapter().getItemCount() == 3);
        GroupCallTest.later(2000);
        // Allows the permission request the call screen made, delivering the granted result.
        Calls.allow(call);
        // Bob's ready goes to ann alone, through the "to" field.
        ann.await("bob ready", m -> String.valueOf(ann.id).equals(m.optString("to")) && bob.equals(m.optString("from"))
                && "ready".equals(m.optJSONObject("signal").optString("type")));

        // Once carl joins, bob is expected to offer to him. Ann sends her own offer, which bob
        // must answer instead of offering.
        GroupCallTest.join(carl, room, String.valueOf(ann.id));
        carl.await("bob's offer", m -> signal(m, "offer", carl));
        ann.send(room, GroupCallTest.signal(ann, "offer", bob).put("signal", new JSONObject().put("type", "offer").put("sdp", "v=0\r\n")));
        ann.await("bob's answer", m -> signal(m, "answer", ann));
        // A toast for each peer confirms both connections.
        Host.waitFor("bob connected to ann and carl", () -> ShadowToast.showedToast("Connected to user " + ann.id)
                && ShadowToast.showedToast("Connected to user " + carl.id));

        call.findViewById(R.id.end_call_button).performClick();
        GroupCallTest.later(300);
        // Every remaining member, not only the initiator, must get bob's endCall.
        ann.await("bob left", m -> signal(m, "endCall", ann));
        carl.await("bob left", m -> signal(m, "endCall", carl));
        assertTrue(call.isFinishing());
        assertEquals(List.of(), Host.crashes);
        ann.stomp.disconnect();
        carl.stomp.disconnect();
    }

    /** An invitee whose device has no logged-in user is asked to log in and leaves, instead of taking the initiator's id. */
    @Test
    public void inviteeWithoutLoginLeaves() {
        Host.install();
        // No user is logged in, so the intent's initiator id is the only id available, and the
        // activity must not take it as its own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupCallActivity.class).putExtra("initiatorId", 7)
                .putExtra("roomId", "room" + System.nanoTime()).putStringArrayListExtra("selectedUsersIds", new ArrayList<>(List.of("8")));
        // setup() runs the activity through create, start and resume, so it has already checked
        // for a login by the time the next line runs.
        ActivityController<GroupCallActivity> call = Robolectric.buildActivity(GroupCallActivity.class, intent).setup();
        assertTrue(call.get().isFinishing());
        assertEquals("Please log in to join the call", ShadowToast.getTextOfLatestToast());
        call.destroy();
    }
}
