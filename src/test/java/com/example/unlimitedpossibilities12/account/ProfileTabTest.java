/*
 * Checks the messenger's Profile tab against the live server. A logged-out tap shows a toast and
 * opens the login dialog, which the test fills in place. After login, the tab shows the own name,
 * saves a new bio and a PNG avatar, and reads both back from the server and then from the reloaded
 * screen. Finally, personal chats open with the own id.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;
import com.example.unlimitedpossibilities12.messenger.PersonalChatsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    /** Job 12: the Profile tab asks a logged-out user to log in; logged in, it shows the own profile, saves a new bio
     *  and avatar, and opens the personal chats. */
    @Test
    public void showsAndEditsOwnProfile() throws Exception {
        String name = Account.unique("eve");
        int id = Account.createUser(name, "pw", null);
        MessengerMainActivity m = Account.open();
        m.findViewById(R.id.nav_profile_layout).performClick();
        // The login dialog opened by this tap is found by tag and filled in directly.
        assertEquals("Please log in to view your profile", ShadowToast.getTextOfLatestToast());
        Dialog login = Account.dialog(m, "LoginDialog");
        Account.type(login, R.id.username_edit_text, name);
        Account.type(login, R.id.password_edit_text, "pw");
        login.findViewById(R.id.login_button).performClick();
        Account.waitFor("the login", () -> !Account.shown(m, "LoginDialog"));

        m.findViewById(R.id.nav_profile_layout).performClick();
        Host.idle();
        // The tab's content is whatever fragment sits in fragment_container once the looper has
        // run its transaction.
        View profile = m.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        TextView shownName = profile.findViewById(R.id.username_text_view);
        // The own name appearing marks the profile as loaded from the server.
        Account.waitFor("the own profile", () -> name.equals(shownName.getText().toString()));
        profile.findViewById(R.id.bio_edit_icon).performClick();
        ((TextView) profile.findViewById(R.id.bio_edit_text)).setText("Plays chess");
        profile.findViewById(R.id.avatar_input_button).performClick();
        // The picker was opened from the fragment, but its result is delivered through the host
        // activity m.
        Account.pick(m, Account.picture(Account.PNG));
        profile.findViewById(R.id.update_button).performClick();
        // The save is checked first on the server, where optString gives an empty string until the
        // bio field is present.
        Account.waitFor("the update", () -> "Plays chess".equals(Account.get("/api/users/" + id).optString("bio")));
        JSONObject user = Account.get("/api/users/" + id);
        assertArrayEquals(Account.PNG, Account.bytes(user.getString("avatar")));
        // The fragment's own bio text must show the new value too, once it has reloaded.
        Account.waitFor("the profile reloaded", () -> "Plays chess".equals(((TextView) profile.findViewById(R.id.bio_text_view)).getText().toString()));

        profile.findViewById(R.id.personal_chats_button).performClick();
        // Personal chats must open for the logged-in user's id; -1 shows a missing extra.
        assertEquals(id, Account.started(m, PersonalChatsActivity.class).getIntExtra("currentUserId", -1));
    }
}
