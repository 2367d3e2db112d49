/*
 * Checks live online status in both directions. A second user's STOMP session records every
 * /topic/users/status frame. expect polls those frames until the latest one about this user says
 * online or offline, through login, the app in the background, the app back in front, logout and a
 * second login. In the other direction, that session sends setOnline, and the app's row for that
 * user must show the status dot.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ua.naiksoftware.stomp.StompClient;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    /** Job 11: another user sees this one online on login, offline in the background, online in the foreground,
     *  offline on logout and online again on the next login; this user sees the other's dot change live. */
    @Test
    public void statusIsSentAndShownLive() throws Exception {
        String name = Account.unique("cat");
        int id = Account.createUser(name, "pw", null);
        String danName = Account.unique("dan");
        int dan = Account.createUser(danName, "pw", null);
        // Frames are added on the STOMP client's threads while the test reads them on the main
        // thread, so the list must allow adding during iteration.
        List<String> seenByDan = new CopyOnWriteArrayList<>();
        StompClient dansPhone = Account.device(seenByDan);
        try {
            MessengerMainActivity m = Account.open();
            Account.login(m, name, "pw");
            expect(seenByDan, id, true);

            // Dan has not announced himself yet, so his dot starts hidden.
            assertEquals(View.GONE, Account.row(m, danName).findViewById(R.id.status_indicator).getVisibility());
            // blockingAwait returns once the frame is sent, before the app has necessarily
            // redrawn, hence the wait below.
            dansPhone.send("/app/setOnline", "{\"userId\":" + dan + "}").blockingAwait();
            Account.waitFor("Dan's dot", () -> Account.row(m, danName).findViewById(R.id.status_indicator).getVisibility() == View.VISIBLE);

            // Both the messenger and the portal beneath it are paused and stopped, so no activity
            // of the app stays started.
            Account.messenger.pause().stop();
            Account.portal.pause().stop();
            Host.idle();
            expect(seenByDan, id, false);
            // Only the messenger comes back, as a user reopening the app would see it.
            Account.messenger.restart().resume();
            Host.idle();
            expect(seenByDan, id, true);

            m.findViewById(R.id.logout_button).performClick();
            Host.idle();
            expect(seenByDan, id, false);
            Account.login(m, name, "pw");
            expect(seenByDan, id, true);
        } finally {
            // The other session is closed even when an assertion fails.
            dansPhone.disconnect();
        }
    }

    /** Waits until the last status frame about the user says online or offline. */
    private static void expect(List<String> frames, int userId, boolean online) {
        // Only the last frame about the user counts, so an earlier online frame cannot satisfy a
        // wait for offline.
        Account.waitFor("user " + userId + (online ? " online" : " offline"), () -> {
            String last = null;
            for (String frame : frames) {
                // For user 4 the prefix is {"userId":4, and the comma keeps frames of user 42 from
                // matching.
                if (frame.startsWith("{\"userId\":" + userId + ",")) last = frame;
            }
            // The frame must match exactly; user 42 online is {"userId":42,"online":true}.
            return ("{\"userId\":" + userId + ",\"online\":" + online + "}").equals(last);
        });
    }
}
