/*
 * Tests secure one-to-one calls signed with Ed25519 through libsodium. Bob's key pair is made in
 * the test and its public half is posted to the calls host over OkHttp. In the outgoing case,
 * ann's offer must verify against the signing key she publishes on that host, her chat key on the
 * messenger host must differ from it, and bob's signed answer must set the secure status. In the
 * incoming case, an offer signed with another key must show the attack status, end the call and
 * get no answer.
 */
package com.example.unlimitedpossibilities12.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.example.unlimitedpossibilities12.Host;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.messenger.popupMenu.PopupMenuItem;
import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.Queue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ua.naiksoftware.stomp.StompClient;

@RunWith(RobolectricTestRunner.class)
public class SecureCallTest {
    /**
     * One libsodium instance is shared by all keys and signatures here.
     */
    private static final LazySodiumAndroid SODIUM = new LazySodiumAndroid(new SodiumAndroid());

    /**
     * Job 28: ann's secure call to bob: her offer carries a signature bob checks with the Ed25519 key the calls host
     * hands out (her chat key on the messenger host stays as it was), and his signed answer makes the call secure.
     */
    @Test
    public void secureCallSignsTheOfferAndVerifiesTheAnswer() throws Exception {
        String bobName = "bob" + System.nanoTime();
        int bob = Calls.user(bobName);
        byte[] bobKey = signingKey(bob);
        StompClient bobSide = Calls.stomp();
        Activity main = GroupCallTest.login("ann");
        int ann = GroupCallTest.me();
        // The room name puts the caller first: here ann calls, while in the forged case bob calls,
        // so that room is room-bob-ann.
        String room = "room-" + ann + "-" + bob;
        Queue<JSONObject> signals = Calls.listen(bobSide, "/topic/room/" + room);
        Activity profile = Calls.profile(main, bobName);
        profile.findViewById(R.id.menu_button).performClick();
        ListPopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        Shadow.directlyOn(menu, ListPopupWindow.class, "show"); // the device shows it; Robolectric only notes it
        // The menu item is found by its title rather than a fixed position.
        int item = 0;
        while (!"Secure Call (E2EE)".equals(((PopupMenuItem) menu.getListView().getItemAtPosition(item)).title)) {
            item++;
        }
        menu.performItemClick(item);
        Activity call = TranslatedCallTest.next(profile);
        TextView status = call.findViewById(R.id.secure_status);
        // The status shows "Ready to call" once bob's public key has been fetched.
        Host.waitFor("bob's key fetched", () -> "Ready to call".equals(status.getText().toString()));

        // bob's ready is what prompts ann's offer.
        Calls.send(bobSide, room, bob, new JSONObject().put("type", "ready"));
        JSONObject offer = Calls.signal(signals, String.valueOf(ann), "offer");
        String[] published = new String[1];
        // Publishing is asynchronous, so the host is polled; the one-element array lets the lambda
        // keep the response body.
        Host.waitFor("ann's signing key published", () -> (published[0] = callsHost("GET", "/api/public_keys/" + ann, null)) != null);
        byte[] annKey = unb64(new JSONObject(published[0]).getString("publicKey"));
        assertTrue(verifies(offer.getString("sdp"), offer.getString("signature"), annKey));
        // The messenger host's key must match the one stored in the default prefs and differ from
        // the signing key.
        String chatKey = new JSONObject(Calls.http("GET", "/api/public_keys/" + ann, null)).getString("publicKey");
        assertEquals(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("public_key_" + ann, null), chatKey);
        assertNotEquals(b64(annKey), chatKey);
        // bob signs exactly the SDP string he sends.
        Calls.send(bobSide, room, bob, new JSONObject().put("type", "answer").put("sdp", "v=0\r\n").put("signature", sign("v=0\r\n", bobKey)));
        Host.waitFor("the call secured", () -> "End-to-end encryption is active".equals(status.getText().toString()));

        call.findViewById(R.id.end_call_button).performClick();
        Calls.signal(signals, String.valueOf(ann), "endCall");
        assertTrue(call.isFinishing());
        // The history records the call type as voice_secure.
        Host.waitFor("call saved", () -> Calls.history(ann).toString().contains("voice_secure"));
        bobSide.disconnect();
    }

    /** An offer whose signature is not made with the caller's published key is refused as an attack and ends the call. */
    @Test
    public void forgedOfferIsRefusedAndTheCallEnds() throws Exception {
        int bob = Calls.user("bob" + System.nanoTime());
        signingKey(bob);
        // The forger's public half goes into a throwaway array, so the signature cannot verify
        // against bob's published key.
        byte[] forger = new byte[64];
        SODIUM.cryptoSignKeypair(new byte[32], forger);
        StompClient bobSide = Calls.stomp();
        Activity main = GroupCallTest.login("ann");
        int ann = GroupCallTest.me();
        String room = "room-" + bob + "-" + ann;
        Queue<JSONObject> signals = Calls.listen(bobSide, "/topic/room/" + room);
        // bob places the call, so ann is the callee who must verify his offer.
        Calls.post("/api/webrtc/call", new JSONObject().put("callerId", bob).put("recipientId", ann).put("roomId", room).put("type", "voice_secure"));
        Host.waitFor("the incoming call", () -> Calls.callDialog((FragmentActivity) main) != null);
        Calls.callDialog((FragmentActivity) main).requireView().findViewById(R.id.accept_button).performClick();
        Activity call = TranslatedCallTest.next(main);
        TextView status = call.findViewById(R.id.secure_status);
        Host.waitFor("bob's key fetched", () -> "Ready to call".equals(status.getText().toString()));
        // 800 ms of device time lets the delayed steps run before ann's ready is read.
        GroupCallTest.later(800);
        Calls.signal(signals, String.valueOf(ann), "ready");

        Calls.send(bobSide, room, bob, new JSONObject().put("type", "offer").put("sdp", "v=0\r\n").put("signature", sign("v=0\r\n", forger)));
        Host.waitFor("the attack shown", () -> "ATTACK! UNSAFE".equals(status.getText().toString()));
        // 2000 ms of device time covers the delay before the call ends.
        GroupCallTest.later(2000);
        Calls.signal(signals, String.valueOf(ann), "endCall");
        assertTrue(call.isFinishing());
        // A refused offer must never be answered.
        assertTrue(signals.stream().noneMatch(m -> "answer".equals(m.optJSONObject("signal").optString("type"))));
        bobSide.disconnect();
    }

    /** Makes the user's Ed25519 pair and publishes the public key on the calls host; returns the secret key. */
    static byte[] signingKey(int userId) throws Exception {
        // Ed25519 keys in libsodium are 32 bytes public and 64 bytes secret.
        byte[] publicKey = new byte[32], secretKey = new byte[64];
        SODIUM.cryptoSignKeypair(publicKey, secretKey);
        assertNotNull(callsHost("POST", "/api/public_keys", RequestBody.create(new JSONObject().put("userId", String.valueOf(userId))
                .put("publicKey", b64(publicKey)).toString(), MediaType.get("application/json"))));
        return secretKey;
    }

    /** A request to the calls host; null when it does not succeed. */
    private static String callsHost(String method, String path, RequestBody body) {
        // try-with-resources closes the response; a non-success status gives null, which the
        // polling in the secure-call test takes as not yet, while an IOException fails the test.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://api.calls.example" + path).method(method, body).build()).execute()) {
            return r.isSuccessful() ? r.body().string() : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String sign(String sdp, byte[] secretKey) {
        // A detached 64-byte signature, returned in the same Base64 form that is sent in signals.
        byte[] signature = new byte[64];
        SODIUM.cryptoSignDetached(signature, sdp.getBytes(), sdp.length(), secretKey);
        return b64(signature);
    }

    private static boolean verifies(String sdp, String signature, byte[] publicKey) {
        return SODIUM.cryptoSignVerifyDetached(unb64(signature), sdp.getBytes(), sdp.length(), publicKey);
    }

    private static String b64(byte[] bytes) {
        // URL-safe alphabet with no line wraps and the padding stripped; unb64 decodes with the
        // same flags.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
    }

    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
