/*
 * Walks the own-profile path against the live server: a user made over REST logs in and opens its
 * own row in the Users tab, and the profile shows the owner's buttons instead of send-message. The
 * test edits the bio, picks the PNG as avatar and saves, then reads both back from the server. It
 * then opens personal chats with the own id and deletes the account through a confirmation dialog.
 * That must remove the user on the server, clear the stored id and return to the messenger's main
 * screen.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;
import com.example.unlimitedpossibilities12.messenger.PersonalChatsActivity;
import com.example.unlimitedpossibilities12.messenger.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {
    /** Job 13: the own profile (from the own row in the Users tab) edits the bio, uploads a new avatar, opens the
     *  personal chats and deletes the account after confirmation. */
    @Test
    public void editsAndDeletesOwnAccount() throws Exception {
        String name = Account.unique("fay");
        int id = Account.createUser(name, "pw", null);
        MessengerMainActivity m = Account.open();
        Account.login(m, name, "pw");
        Account.row(m, name).performClick();
        UserProfileActivity p = (UserProfileActivity) Host.start(Account.started(m, UserProfileActivity.class));
        // The owner's button group turning visible marks the own profile as loaded.
        Account.waitFor("the own profile", () -> p.findViewById(R.id.current_user_buttons).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, p.findViewById(R.id.send_message_button).getVisibility());

        p.findViewById(R.id.bio_edit_icon).performClick();
        TextView bio = p.findViewById(R.id.bio_edit_text);
        Account.waitFor("the bio editor", () -> bio.getVisibility() == View.VISIBLE);
        bio.setText("Sings");
        p.findViewById(R.id.avatar_input_button).performClick();
        // pick answers the image picker that the avatar button just opened, passing a temp file
        // that holds the PNG bytes.
        Account.pick(p, Account.picture(Account.PNG));
        p.findViewById(R.id.update_button).performClick();
        // The profile signals a successful save with RESULT_OK, which the test polls for before it
        // reads the server.
        Account.waitFor("the update", () -> shadowOf(p).getResultCode() == Activity.RESULT_OK);
        assertEquals("Sings", Account.get("/api/users/" + id).getString("bio"));
        // The avatar field is a server path, and the bytes behind it must equal the uploaded PNG
        // byte for byte.
        assertArrayEquals(Account.PNG, Account.bytes(Account.get("/api/users/" + id).getString("avatar")));

        p.findViewById(R.id.personal_chats_button).performClick();
        assertEquals(id, Account.started(p, PersonalChatsActivity.class).getIntExtra("currentUserId", -1));

        // On the own profile, menu item 0 is account deletion, while on another user's profile it
        // opens the secret chat.
        Account.menu(p, 0);
        AlertDialog confirm = (AlertDialog) Account.dialog(p, "DeleteAccountDialog");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // get returns null on an error response, so a user the server no longer has ends the wait.
        Account.waitFor("the account deleted", () -> Account.get("/api/users/" + id) == null);
        Account.waitFor("the main screen", () -> p.isFinishing());
        // After deletion the profile starts the messenger main screen and finishes itself.
        assertEquals(MessengerMainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertFalse(p.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("userId"));
    }
}
