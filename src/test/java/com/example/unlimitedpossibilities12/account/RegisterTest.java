/*
 * Drives the create-user dialog against the live server. A password alone is refused with a toast
 * and the dialog stays open. Filled with a unique name, a bio and the picked PNG, the dialog
 * closes on success. The user is then looked up by name, the bio and the avatar bytes are
 * compared, and the test checks the stored encrypted private key and that the locally kept public
 * key reached the server.
 */
package com.example.unlimitedpossibilities12.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /** Job 8: the create-user dialog refuses an empty name; filled in, it registers name, password, bio and avatar,
     *  makes a key pair and uploads its public half. */
    @Test
    public void registersUserWithAvatarAndUploadsPublicKey() throws Exception {
        MessengerMainActivity m = Account.open();
        m.findViewById(R.id.create_user_button).performClick();
        Dialog d = Account.dialog(m, "CreateUserDialog");
        // With only a password filled, the empty name is refused at once, and the dialog stays
        // open for the second attempt.
        Account.type(d, R.id.password_edit_text, "secret");
        d.findViewById(R.id.create_button).performClick();
        assertEquals("Имя пользователя и пароль обязательны", ShadowToast.getTextOfLatestToast());
        assertTrue(Account.shown(m, "CreateUserDialog"));

        String name = Account.unique("ann");
        Account.type(d, R.id.username_edit_text, name);
        Account.type(d, R.id.bio_edit_text, "Likes tea");
        d.findViewById(R.id.select_avatar_button).performClick();
        // The avatar is picked before create, so it is sent together with the name, password and
        // bio.
        Account.pick(m, Account.picture(Account.PNG));
        d.findViewById(R.id.create_button).performClick();
        Account.waitFor("the dialog to close", () -> !Account.shown(m, "CreateUserDialog"));
        assertEquals("User created successfully!", ShadowToast.getTextOfLatestToast());

        // The new id is unknown to the test, so the user is looked up by its unique name.
        JSONObject user = Account.get("/api/users/by-username/" + name);
        assertEquals("Likes tea", user.getString("bio"));
        assertArrayEquals(Account.PNG, Account.bytes(user.getString("avatar")));
        int id = user.getInt("id");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m);
        // The encrypted private key is stored under a name that ends with the new user's id.
        assertTrue(prefs.contains("encrypted_private_key_secret_chat_key_" + id));
        String key = prefs.getString("public_key_" + id, null);
        // key is read once, and the server is polled until its copy matches.
        Account.waitFor("the public key upload", () -> key.equals(Account.publicKey(id)));
    }
}
