/*
 * Checks the Users tab against the live server with two users made over REST under one unique
 * prefix: amy with an avatar, and ben without one but online through his own STOMP session.
 * Filtering by the prefix leaves exactly those two. Amy's row hides the initial and the dot, ben's
 * shows both, and tapping ben's row opens his profile with his id and name.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;
import com.example.unlimitedpossibilities12.messenger.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import ua.naiksoftware.stomp.StompClient;

@RunWith(RobolectricTestRunner.class)
public class UsersTabTest {
    /** Job 10: the Users tab lists users with avatar or initial and the online dot, filters by name, and a row opens
     *  that user's profile. */
    @Test
    public void listsFiltersAndOpensProfile() throws Exception {
        // All names share this unique prefix, so filtering by it leaves exactly these two users.
        String group = Account.unique("team");
        Account.createUser(group + "amy", "pw", Account.PNG);
        int ben = Account.createUser(group + "ben", "pw", null);
        // Ben is marked online by his own session, and the test waits for the server to agree
        // before the app opens.
        StompClient bensPhone = Account.device(new ArrayList<>());
        bensPhone.send("/app/setOnline", "{\"userId\":" + ben + "}").blockingAwait();
        Account.waitFor("Ben online", () -> Account.online(ben));
        try {
            MessengerMainActivity m = Account.open();
            RecyclerView list = m.findViewById(R.id.users_recycler_view);
            Account.waitFor("the users list", () -> list.getAdapter().getItemCount() > 0);
            ((TextView) m.findViewById(R.id.search_users_edit_text)).setText(group);
            // The count is read right after setText with no wait, so the filter must apply at
            // once.
            assertEquals(2, list.getAdapter().getItemCount());
            View amy = Account.row(m, group + "amy");
            // Amy has an avatar, so the initial is hidden, and she has no session, so there is no
            // dot.
            assertEquals(View.GONE, amy.findViewById(R.id.avatar_text_view).getVisibility());
            assertEquals(View.GONE, amy.findViewById(R.id.status_indicator).getVisibility());
            View row = Account.row(m, group + "ben");
            // A user without an avatar shows the first letter of the name upper-cased; the prefix
            // starts with team, so ben's initial is T.
            assertEquals("T", ((TextView) row.findViewById(R.id.avatar_text_view)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.status_indicator).getVisibility());

            row.performClick();
            Intent open = Account.started(m, UserProfileActivity.class);
            // The row must pass ben's id, and -1 shows a missing extra.
            assertEquals(ben, open.getIntExtra("userId", -1));
            UserProfileActivity profile = (UserProfileActivity) Host.start(open);
            TextView shownName = profile.findViewById(R.id.username_text_view);
            Account.waitFor("the profile", () -> (group + "ben").equals(shownName.getText().toString()));
        } finally {
            // Ben's session is closed even when an assertion fails.
            bensPhone.disconnect();
        }
    }
}
