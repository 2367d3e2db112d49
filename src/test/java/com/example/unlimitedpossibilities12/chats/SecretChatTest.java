package com.example.unlimitedpossibilities12.chats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.MessengerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class SecretChatTest {

    /** From the launcher: logs in as {@code me}, opens {@code partner}'s profile and its "Open Secret Chat". */
    static Activity openSecretChat(String me, String partner) {
        MessengerMainActivity m = (MessengerMainActivity) Chats.login(me);
        ((EditText) m.findViewById(R.id.search_users_edit_text)).setText(partner);
        RecyclerView users = m.findViewById(R.id.users_recycler_view);
        Host.waitFor(partner + " listed", () -> Chats.rows(users).size() == 1);
        users.getChildAt(0).performClick();
        Activity profile = Host.follow(m);
        Host.waitFor("profile", () -> ((TextView) profile.findViewById(R.id.username_text_view)).getText().toString().contains(partner));
        profile.findViewById(R.id.menu_button).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        Host.waitFor("secret chat started", () -> shadowOf(profile).peekNextStartedActivity() != null);
        return Host.follow(profile);
    }

    @Test
    public void secretChat() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String tag = String.valueOf(System.nanoTime());
        SecretParty bob = new SecretParty("bob" + tag);
        Chats.user("ann" + tag);
        Activity s = openSecretChat("ann" + tag, "bob" + tag);
        TextView name = s.findViewById(R.id.chat_name_text_view);
        Host.waitFor("partner shown", () -> name.getText().toString().equals(bob.name));
        EditText input = s.findViewById(R.id.input_message);
        input.setText("hello bob");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Thread.sleep(3000);
        Host.idle();
        System.out.println("MSGS " + Chats.messages(s.getIntent().getLongExtra("chatId", -1)));
        bob.close();
    }
}
