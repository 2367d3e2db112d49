/*
 * Covers another user's profile screen against the live server, with two users made over REST, the
 * second with the PNG avatar. A logged-out visit refuses messaging with a toast. After login, two
 * taps on send-message must give the same chat id, so the chat is found rather than made twice.
 * Menu item 0 opens the secret chat, the three call buttons and menu item 1 open call screens for
 * one room, and the avatar opens full screen. The helpers share one pattern: poll the main looper
 * until the profile starts its next activity, then check that activity's class.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.FullScreenImageActivity;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;
import com.example.unlimitedpossibilities12.messenger.PrivateChatActivity;
import com.example.unlimitedpossibilities12.messenger.SecretPrivateChatActivity;
import com.example.unlimitedpossibilities12.messenger.SecureVoiceCallActivity;
import com.example.unlimitedpossibilities12.messenger.UserProfileActivity;
import com.example.unlimitedpossibilities12.messenger.VideoCallActivity;
import com.example.unlimitedpossibilities12.messenger.VoiceCallActivity;
import com.example.unlimitedpossibilities12.messenger.VoiceCallWithTranslateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {
    /** Job 14: another user's profile needs a login to message; logged in, it finds or creates the private chat, opens
     *  the secret chat, starts the four kinds of call and shows the avatar full screen. */
    @Test
    public void messagesCallsAndShowsAvatar() throws Exception {
        String name = Account.unique("gus");
        int me = Account.createUser(name, "pw", null);
        String hersName = Account.unique("hal");
        // Only her account has an avatar, so the full-screen check at the end can match its path.
        int her = Account.createUser(hersName, "pw", Account.PNG);
        MessengerMainActivity m = Account.open();
        UserProfileActivity p = profile(m, hersName);
        p.findViewById(R.id.send_message_button).performClick();
        assertEquals("You need to create an account or log in", ShadowToast.getTextOfLatestToast());

        // After login the profile is opened again from her row, and from here on p refers to that
        // new screen.
        Account.login(m, name, "pw");
        p = profile(m, hersName);
        p.findViewById(R.id.send_message_button).performClick();
        // after waits because the chat screen starts only once the server has answered; -1 stands
        // in if the extra is absent.
        long chat = after(p, PrivateChatActivity.class).getLongExtra("chatId", -1);
        p.findViewById(R.id.send_message_button).performClick();
        // The different default, -2, makes this fail when the second intent lacks chatId, instead
        // of two missing extras matching as -1.
        assertEquals(chat, after(p, PrivateChatActivity.class).getLongExtra("chatId", -2));

        // On another user's profile, menu item 0 opens the secret chat, and partnerId must be her
        // id.
        Account.menu(p, 0);
        assertEquals(her, after(p, SecretPrivateChatActivity.class).getIntExtra("partnerId", -1));

        // Gives every media source a 4000 ms duration and a 10 ms preparation delay, so any
        // MediaPlayer a call screen creates can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 10));
        // Granted up front so the call screens' permission checks pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The room joins the caller's id and then the callee's; for example, users 7 and 9 give
        // room-7-9.
        String room = "room-" + me + "-" + her;
        p.findViewById(R.id.call_button).performClick();
        reach(p, VoiceCallActivity.class, room);
        p.findViewById(R.id.video_call_button).performClick();
        reach(p, VideoCallActivity.class, room);
        p.findViewById(R.id.translate_call_button).performClick();
        reach(p, VoiceCallWithTranslateActivity.class, room);
        // The fourth kind of call, the secure voice call, is reached through menu item 1 rather
        // than a button.
        Account.menu(p, 1);
        reach(p, SecureVoiceCallActivity.class, room);

        p.findViewById(R.id.avatar_image_view).performClick();
        FullScreenImageActivity full = (FullScreenImageActivity) Host.start(Account.started(p, FullScreenImageActivity.class));
        // The server's avatar value is a path, and the intent's URL only has to contain it, so a
        // host prefix in front is allowed.
        assertTrue(full.getIntent().getStringExtra("imageUrl").contains(Account.get("/api/users/" + her).getString("avatar")));
        // With an avatar present, the text fallback stays hidden.
        assertEquals(View.GONE, full.findViewById(R.id.full_screen_avatar_text_view).getVisibility());
    }

    /** The call screen the profile opened comes up in the caller's role; then the user hangs up. */
    private static void reach(UserProfileActivity p, Class<?> type, String room) {
        // after waits for the intent, and Host.start then runs the call screen from it.
        Activity screen = Host.start(after(p, type));
        assertEquals(room, screen.getIntent().getStringExtra("roomId"));
        // The false default makes a missing isCaller extra fail the check.
        assertTrue(screen.getIntent().getBooleanExtra("isCaller", false));
        assertFalse(screen.isFinishing());
        // Hangs up by finishing the screen, then lets the main looper run before the next call is
        // started.
        screen.finish();
        Host.idle();
    }

    /** Her profile, opened from her row in the Users tab and loaded. */
    private static UserProfileActivity profile(MessengerMainActivity m, String name) {
        // row filters the Users tab to her name and waits for exactly one matching row.
        Account.row(m, name).performClick();
        UserProfileActivity p = (UserProfileActivity) Host.start(Account.started(m, UserProfileActivity.class));
        // The send-message button becoming visible is taken as the sign that her profile has
        // loaded.
        Account.waitFor("her profile", () -> p.findViewById(R.id.send_message_button).getVisibility() == View.VISIBLE);
        return p;
    }

    /** The screen the profile opens once the server has answered. */
    private static Intent after(UserProfileActivity p, Class<?> type) {
        // A one-slot array lets the lambda keep the intent it polled, since a lambda cannot assign
        // a local variable.
        Intent[] next = new Intent[1];
        // Each poll takes at most one started intent off the queue, so any earlier unconsumed
        // start would be taken here and fail the class check.
        Account.waitFor(type.getSimpleName(), () -> (next[0] = shadowOf(p).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
