/*
 * Drives the group call screen end to end under Robolectric, with the other participants played as
 * Member objects, each holding its own STOMP client against the stub server. A test logs ann in
 * with a front camera and picks invitees in the selection dialog through start. Invitees subscribe
 * to their group-call topic first, so the invite lands in their queue. join then subscribes the
 * peer to the room, answers every offer addressed to it, and sends acceptCall and ready. The
 * ReadySurface shadow gives every SurfaceView a holder with a Surface, and later and Host.waitFor
 * advance the main looper and poll until conditions hold.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import ua.naiksoftware.stomp.StompClient;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupCallTest.ReadySurface.class)
public class GroupCallTest {

    /** Job 26: ann picks bob and carl, they accept, each pair connects, camera on and off, grid and list, ann leaves. */
    @Test
    public void groupCallFromPickingUsersToLeaving() throws Exception {
        // Member appends a nanoTime suffix, so each run registers fresh users whose names are
        // unique in the pickers and toasts.
        Member bob = new Member("bob"), carl = new Member("carl");
        // Subscribing before the call starts matters: listen pauses so the server takes the
        // SUBSCRIBE before the invite is sent, and await would otherwise never see it.
        bob.listen("/topic/groupCalls/" + bob.id);
        carl.listen("/topic/groupCalls/" + carl.id);
        Activity main = login("ann");
        // ann's id comes from the prefs that login stored. It is kept as a string because signals
        // carry ids as strings in "to".
        String ann = String.valueOf(me());

        Activity call = start(main, bob, carl);
        // Both invites must carry the same roomId, since one room holds the whole call.
        String room = bob.await("invite", m -> m.has("roomId")).getString("roomId");
        assertEquals(room, carl.await("invite", m -> m.has("roomId")).getString("roomId"));
        join(bob, room, ann);
        join(carl, room, ann);
        Host.waitFor("ann asks for the microphone", () -> shadowOf(call).getLastRequestedPermission() != null);
        // Answer the pending permission request, then let 500 ms of device time pass for the
        // screen's delayed steps.
        Calls.allow(call);
        later(500);
        // One toast per peer, matched by exact text; the offer handler in join lets each pair
        // complete its exchange.
        Host.waitFor("ann connected to bob and carl", () -> ShadowToast.showedToast("Connected to user " + bob.id)
                && ShadowToast.showedToast("Connected to user " + carl.id));

        Button camera = call.findViewById(R.id.toggle_camera_button);
        // Turning the camera on raises another permission request, answered at once; then a
        // cameraOn signal addressed to each peer is expected and the button shows the recording
        // symbol.
        camera.performClick();
        Calls.allow(call);
        bob.await("ann's camera on", m -> signal(m, "cameraOn", bob));
        carl.await("ann's camera on", m -> signal(m, "cameraOn", carl));
        assertEquals("🔴", camera.getText().toString());

        camera.performClick();
        // Only bob's copy of cameraOff is awaited; the button text is polled because it may change
        // on a later looper pass.
        bob.await("ann's camera off", m -> signal(m, "cameraOff", bob));
        Host.waitFor("camera off", () -> "📷".equals(camera.getText().toString()));

        // Grid mode hides the audio list and shows the grid; carl's tile has no video because he
        // never sent cameraOn.
        call.findViewById(R.id.toggle_mode_button).performClick();
        RecyclerView grid = call.findViewById(R.id.video_grid);
        assertEquals(View.GONE, call.findViewById(R.id.audio_container).getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, tile(grid, carl.name).findViewById(R.id.video_view).getVisibility());
        // bob sends ann an offer whose SDP has a video m-line and an msid, then announces
        // cameraOn; his tile's video view is polled until it shows.
        bob.send(room, signal(bob, "offer", ann).put("signal", new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob cam\r\n")));
        bob.send(room, signal(bob, "cameraOn", ann));
        Host.waitFor("bob's video in his tile", () -> tile(grid, bob.name).findViewById(R.id.video_view).getVisibility() == View.VISIBLE);
        // A second toggle returns to the audio list.
        call.findViewById(R.id.toggle_mode_button).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.audio_container).getVisibility());

        // Ending sends endCall to each peer and finishes the activity; 300 ms of device time lets
        // the delayed teardown steps run.
        call.findViewById(R.id.end_call_button).performClick();
        later(300);
        bob.await("ann left", m -> signal(m, "endCall", bob));
        carl.await("ann left", m -> signal(m, "endCall", carl));
        assertTrue(call.isFinishing());
        // The history entry is matched on its JSON text, by a callType of "group".
        Host.waitFor("call saved", () -> Calls.history(Integer.parseInt(ann)).toString().contains("\"callType\":\"group\""));
        // Each Member owns its client, so the test disconnects them itself.
        bob.stomp.disconnect();
        carl.stomp.disconnect();
    }

    /** On a first group call bob's ready comes while ann's microphone dialog is still open: the call starts once she allows. */
    @Test
    public void readyDuringMicrophoneDialogConnectsOnceAllowed() throws Exception {
        Member bob = new Member("bob");
        bob.listen("/topic/groupCalls/" + bob.id);
        Activity main = login("ann");
        String ann = String.valueOf(me());
        Activity call = start(main, bob);
        String room = bob.await("invite", m -> m.has("roomId")).getString("roomId");
        // The test waits for the permission request first, so bob's join arrives while the dialog
        // is still open.
        Host.waitFor("ann asks for the microphone", () -> shadowOf(call).getLastRequestedPermission() != null);
        join(bob, room, ann);
        // The activity's log line proves ready was handled before permission was granted; the test
        // then grants it and expects the connection to follow.
        Host.waitFor("bob's ready", () -> ShadowLog.getLogsForTag("GroupCallActivity").stream()
                .anyMatch(l -> l.msg.equals("All participants ready, starting call")));
        Calls.allow(call);
        Host.waitFor("ann connected to bob", () -> ShadowToast.showedToast("Connected to user " + bob.id));
        bob.stomp.disconnect();
    }

    /** When every invitee rejects, the initiator's call ends and is recorded once, as rejected. */
    @Test
    public void callRejectedByEveryoneEndsAsRejected() throws Exception {
        Member bob = new Member("bob"), carl = new Member("carl");
        // Only bob needs the invite, since the roomId it carries is what both rejections are sent
        // to.
        bob.listen("/topic/groupCalls/" + bob.id);
        Activity main = login("ann");
        int ann = me();
        Activity call = start(main, bob, carl);
        String room = bob.await("invite", m -> m.has("roomId")).getString("roomId");
        // The rejection carries no "to" field, unlike messages built by signal.
        bob.send(room, new JSONObject().put("from", String.valueOf(bob.id)).put("signal", new JSONObject().put("type", "rejectCall")));
        Host.waitFor("bob's rejection", () -> ShadowToast.showedToast(bob.name + " rejected the group call"));
        // After one of two rejections the call stays open and the participant list still holds 2
        // entries.
        assertEquals(2, ((RecyclerView) call.findViewById(R.id.participants_recycler_view)).getAdapter().getItemCount());
        carl.send(room, new JSONObject().put("from", String.valueOf(carl.id)).put("signal", new JSONObject().put("type", "rejectCall")));
        Host.waitFor("the call ends", call::isFinishing);
        Host.waitFor("the call saved", () -> Calls.history(ann).toString().contains("\"rejected\""));
        // The pause before counting catches a second save arriving after the first; exactly one
        // record must exist.
        Thread.sleep(500);
        assertEquals(1, Calls.history(ann).length());
    }

    /** Calls tab, new group call, the given users ticked, Start: the call screen. */
    private static Activity start(Activity main, Member... invitees) {
        // Calls tab, then the create button; Host.idle lets the dialog fragment commit before it
        // is looked up by its tag.
        main.findViewById(R.id.nav_calls_layout).performClick();
        main.findViewById(R.id.create_group_call_button).performClick();
        Host.idle();
        View pick = ((DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("GroupCallUserSelectionDialog")).requireView();
        RecyclerView users = pick.findViewById(R.id.users_recycler_view);
        // Users load asynchronously, so wait for a non-empty adapter, then lay the list out so its
        // child views exist.
        Host.waitFor("users to pick", () -> users.getAdapter().getItemCount() > 0);
        Calls.laidOut(users);
        // Each invitee is matched by a checkbox label equal to the member's suffixed name. Only
        // laid-out children are searched, so a user without a child view would not be ticked.
        for (Member invitee : invitees) {
            for (int i = 0; i < users.getChildCount(); i++) {
                CheckBox box = users.getChildAt(i).findViewById(R.id.user_check_box);
                if (box.getText().toString().equals(invitee.name)) {
                    box.performClick();
                }
            }
        }
        pick.findViewById(R.id.start_call_button).performClick();
        // Returns the activity that the Start button launched.
        return Host.follow(main);
    }

    /** The grid's tile of the named user. */
    private static View tile(RecyclerView grid, String name) {
        // Laying the grid out first makes its tiles exist as children; a missing name throws an
        // AssertionError.
        Calls.laidOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.username_text_view)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile for " + name);
    }

    /** Logged in on a device with a front camera and a ready preview surface. */
    static Activity login(String name) throws Exception {
        // The nanoTime suffix makes ann unique per run; the suffixed name is both registered and
        // used to log in.
        Calls.user(name += System.nanoTime());
        Calls.frontCamera();
        return Calls.login(name);
    }

    /**
     * -1 when no user id has been stored.
     */
    static int me() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("userId", -1);
    }

    /** The device's clock runs on, for the screen's delayed steps. */
    static void later(long ms) {
        // Moves the main looper's clock forward; for example, later(500) runs messages posted with
        // delays up to 500 ms, then Host.idle drains what they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.idle();
    }

    /** The peer joins the room as an invitee does (acceptCall, ready) and answers every offer made to it. */
    static void join(Member peer, String room, String initiator) throws Exception {
        // The first subscription records room messages for await, which later finds endCall; the
        // second answers each offer addressed to this peer with a minimal SDP sent back to its
        // sender.
        peer.listen("/topic/room/" + room);
        peer.stomp.topic("/topic/room/" + room).subscribe(m -> {
            JSONObject s = new JSONObject(m.getPayload());
            if (signal(s, "offer", peer)) {
                peer.send(room, signal(peer, "answer", s.getString("from")).put("signal",
                        new JSONObject().put("type", "answer").put("sdp", "v=0\r\n")));
            }
        });
        // acceptCall then ready, in that order, as an invitee sends them.
        peer.send(room, signal(peer, "acceptCall", initiator));
        peer.send(room, signal(peer, "ready", initiator));
    }

    /**
     * Ids are written as strings, because the matching signal compares "to" with
     * String.valueOf(id).
     */
    static JSONObject signal(Member from, String type, String to) throws Exception {
        return new JSONObject().put("from", String.valueOf(from.id)).put("to", to).put("signal", new JSONObject().put("type", type));
    }

    /** A room message of this type addressed to the member. */
    static boolean signal(JSONObject m, String type, Member to) {
        // optJSONObject and optString make messages lacking "signal" or "to" fail the match
        // instead of throwing.
        JSONObject s = m.optJSONObject("signal");
        return s != null && type.equals(s.optString("type")) && String.valueOf(to.id).equals(m.optString("to"));
    }

    /** Another user of the group call, played through the stub server. */
    static final class Member {
        final String name;
        final int id;
        /**
         * Each member gets its own client. The queue is concurrent because subscription callbacks
         * may add to it while await streams it.
         */
        final StompClient stomp = Calls.stomp();
        final Queue<JSONObject> got = new ConcurrentLinkedQueue<>();

        Member(String name) throws Exception {
            this.name = name + System.nanoTime();
            id = Calls.user(this.name);
        }

        void listen(String topic) throws Exception {
            stomp.topic(topic).subscribe(m -> got.add(new JSONObject(m.getPayload())));
            Thread.sleep(200); // the server takes the SUBSCRIBE before the first message to the topic
        }

        void send(String room, JSONObject signal) {
            stomp.send("/app/groupSignal/" + room, signal.toString()).blockingAwait();
        }

        JSONObject await(String what, Predicate<JSONObject> match) {
            Host.waitFor(name + ": " + what, () -> got.stream().anyMatch(match));
            // Returns the first match in arrival order; messages stay queued, so one message can
            // satisfy several awaits.
            return got.stream().filter(match).findFirst().get();
        }
    }

    /** A surface view whose surface is ready, as on a device once the window shows. */
    @Implements(SurfaceView.class)
    public static class ReadySurface extends ShadowSurfaceView {
        /**
         * One Surface per shadow, returned by every getSurface call on its holder.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
