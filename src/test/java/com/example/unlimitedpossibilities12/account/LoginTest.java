/*
 * Drives the messenger's login dialog against the live server for a user made over REST. The
 * dialog first refuses an empty name and then a wrong password, and after that it logs in. The
 * test then checks the stored user id, waits for the locally kept public key to match the server's
 * copy and for the server to report the user online, and finally checks that logout clears the id
 * and takes the user offline.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /** Job 9: login refuses an empty name and a wrong password; then it logs in on a new device (key pair made,
     *  public key uploaded, CallService connected as the user) and logout ends the session. */
    @Test
    public void logsInWithKeysAndLogsOut() throws Exception {
        String name = Account.unique("bob");
        // The account exists on the server before the app opens, as if it were made on another
        // device, and it has no avatar.
        int id = Account.createUser(name, "secret", null);
        MessengerMainActivity m = Account.open();
        m.findViewById(R.id.login_button).performClick();
        Dialog d = Account.dialog(m, "LoginDialog");
        // Only the password is filled, so the empty-name check fails at once and its toast is
        // already the latest one, with no wait.
        Account.type(d, R.id.password_edit_text, "secret");
        d.findViewById(R.id.login_button).performClick();
        assertEquals("Fields cannot be empty", ShadowToast.getTextOfLatestToast());
        Account.type(d, R.id.username_edit_text, name);
        Account.type(d, R.id.password_edit_text, "wrong");
        d.findViewById(R.id.login_button).performClick();
        // A wrong password needs a server round trip, so the test waits for the second toast; the
        // first was the empty-field one.
        Account.waitFor("the refusal", () -> ShadowToast.shownToastCount() == 2);
        // A refused login leaves the dialog open, so the same dialog d is reused for the retry.
        assertTrue(Account.shown(m, "LoginDialog"));

        Account.type(d, R.id.password_edit_text, "secret");
        d.findViewById(R.id.login_button).performClick();
        Account.waitFor("the dialog to close", () -> !Account.shown(m, "LoginDialog"));
        assertEquals("Login successful!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, m.findViewById(R.id.logout_button).getVisibility());
        SharedPreferences prefs = m.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        assertEquals(id, prefs.getInt("userId", -1));
        String key = PreferenceManager.getDefaultSharedPreferences(m).getString("public_key_" + id, null);
        // key is read once from the default preferences; the wait polls the server until its
        // stored key equals it, since the upload may finish after the dialog closes.
        Account.waitFor("the public key upload", () -> key.equals(Account.publicKey(id)));
        Account.waitFor("the user online", () -> Account.online(id));

        m.findViewById(R.id.logout_button).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.login_button).getVisibility());
        // Logout must remove the userId entry itself; setting it to another value would still fail
        // this check.
        assertFalse(prefs.contains("userId"));
        Account.waitFor("the user offline", () -> !Account.online(id));
    }
}
