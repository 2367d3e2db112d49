/*
 * Shows a full-screen, non-cancelable incoming-call prompt for either a one-to-one CallRequest or
 * a GroupCallRequest, depending on which constructor supplied it. onCreateView picks the title and
 * icon from the request and draws a coloured letter placeholder. It then replaces the placeholder
 * with a server avatar: directly for one-to-one calls, or after a background user lookup for group
 * calls. It also pulses the icon and vibrates once. Either button sets isActionTaken, runs its
 * callback and dismisses, and reject also posts a rejected-call record to the server. Any
 * dismissal without a button press still reaches the caller through onReject in onDismiss.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallDialogFragment extends DialogFragment {

    private static final String TAG = "IncomingCallDialog";
    /**
     * Only one of callRequest and groupCallRequest is set, by whichever constructor was used;
     * onCreateView tests callRequest first and otherwise reads groupCallRequest.
     */
    private CallRequest callRequest;
    private GroupCallRequest groupCallRequest;
    private Runnable onAccept, onReject;
    /**
     * Set by either button before dismissing, so onDismiss can tell a button press from any other
     * kind of dismissal.
     */
    private boolean isActionTaken = false;
    /**
     * Guards saveRejectedCall against posting twice; it becomes true only after the server accepts
     * the record, on the worker thread.
     */
    private boolean hasSavedCall = false;

    /**
     * One-to-one call; onAccept and onReject are run as given when the buttons are pressed, so
     * they must be non-null by then.
     */
    public IncomingCallDialogFragment(CallRequest callRequest, Runnable onAccept, Runnable onReject) {
        this.callRequest = callRequest;
        this.onAccept = onAccept;
        this.onReject = onReject;
    }

    /**
     * Used by the framework when it recreates the fragment. Without a request the dialog has
     * nothing to show, and onCreateView closes it.
     */
    public IncomingCallDialogFragment() {
    }

    public IncomingCallDialogFragment(GroupCallRequest groupCallRequest, Runnable onAccept, Runnable onReject) {
        this.groupCallRequest = groupCallRequest;
        this.onAccept = onAccept;
        this.onReject = onReject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key is blocked as well, so the dialog normally ends through one of the two
        // buttons.
        setCancelable(false); // Prevent closing by tapping outside the dialog
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (callRequest == null && groupCallRequest == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_incoming_call, container, false);

        TextView callTitleTextView = view.findViewById(R.id.call_title);
        TextView callerNameTextView = view.findViewById(R.id.caller_name_text_view);
        ImageView callTypeIcon = view.findViewById(R.id.call_type_icon);
        ImageView callIcon = view.findViewById(R.id.call_icon);

        MaterialButton acceptButton = view.findViewById(R.id.accept_button);
        MaterialButton rejectButton = view.findViewById(R.id.reject_button);

        // Determine the title and the caller name
        String callerName;
        String callerAvatar = null; // Avatar path for one-to-one calls

        // A missing type falls back to "voice" and a missing name to "User " plus the caller id,
        // so callerName is never null past this point.
        if (callRequest != null) {
            // One-to-one call
            String callType = callRequest.getType() != null ? callRequest.getType() : "voice";
            callerName = callRequest.getCallerName() != null
                    ? callRequest.getCallerName()
                    : "User " + callRequest.getCallerId();
            callerAvatar = callRequest.getCallerAvatar();

            // Any unrecognised type string lands in default, which renders exactly like "voice".
            switch (callType) {
                case "voice":
                    callTitleTextView.setText("Incoming Voice Call");
                    callTypeIcon.setImageResource(android.R.drawable.stat_sys_phone_call);
                    callTypeIcon.setColorFilter(Color.parseColor("#0288D1"));
                    break;
                case "voice_secure":
                    callTitleTextView.setText("Incoming Secure Call (E2EE)");
                    callTypeIcon.setImageResource(R.drawable.ic_lock);
                    callTypeIcon.setColorFilter(Color.parseColor("#00C853"));
                    break;
                case "translate":
                    callTitleTextView.setText("Incoming Voice Call Translation");
                    callTypeIcon.setImageResource(R.drawable.ic_translate_call);
                    callTypeIcon.setColorFilter(Color.parseColor("#0288D1"));
                    break;
                case "video":
                    callTitleTextView.setText("Incoming Video Call");
                    callTypeIcon.setImageResource(R.drawable.ic_video_call);
                    callTypeIcon.setColorFilter(Color.parseColor("#0288D1"));
                    break;
                default:
                    callTitleTextView.setText("Incoming Voice Call");
                    callTypeIcon.setImageResource(android.R.drawable.stat_sys_phone_call);
                    callTypeIcon.setColorFilter(Color.parseColor("#0288D1"));
            }
        } else {
            // Group call
            callerName = groupCallRequest.getInitiatorName() != null
                    ? groupCallRequest.getInitiatorName()
                    : "User " + groupCallRequest.getInitiatorId();
            // Group calls use one fixed title and icon whatever their media; the name has already
            // fallen back to "User " plus the initiator id when absent.
            callTitleTextView.setText("Incoming Group Call");
            callTypeIcon.setImageResource(R.drawable.ic_group_call);
            callTypeIcon.setColorFilter(Color.parseColor("#0288D1"));
        }

        // The first letter is taken with substring(0, 1), which requires callerName to have at
        // least one character.
        callerNameTextView.setText("From " + callerName);

        // First letter of the name
        String firstLetter = callerName.substring(0, 1).toUpperCase();

        // Placeholder: colored circle with the first letter
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        // The 80x80 bitmap is filled by a circle centred at (40, 40) with radius 40; the letter is
        // drawn at size 40 on baseline y = 56, below the centre, so the glyph body sits roughly in
        // the middle.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The fill colour is derived from the name, so the same caller gets the same colour every
        // time.
        paint.setColor(getRandomColor(callerName));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(40, 40, 40, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(firstLetter, 40, 56, paint);
        Resources resources = requireContext().getResources();
        // This drawable is the final image when no avatar exists, and the placeholder while Glide
        // loads one.
        BitmapDrawable placeholderDrawable = new BitmapDrawable(resources, bitmap);

        // One-to-one requests carry the avatar path directly; the millisecond query parameter
        // changes the URL on each call and both Glide caches are off, so the image is always
        // fetched anew.
        if (callRequest != null && callerAvatar != null && !callerAvatar.isEmpty()) {
            // Avatar for a one-to-one call
            String fullAvatarUrl = "https://messenger-host.example" + callerAvatar + "?t=" + System.currentTimeMillis();
            Glide.with(this)
                    .load(fullAvatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .circleCrop()
                    .placeholder(placeholderDrawable)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(callIcon);
        } else if (groupCallRequest != null) {
            // Initiator avatar for a group call, fetched from the server
            callIcon.setImageDrawable(placeholderDrawable);
            // Group requests carry no avatar, so a worker thread looks up the initiator; execute()
            // blocks and must stay off the main thread. Any failure only logs and leaves the
            // placeholder shown.
            new Thread(() -> {
                try {
                    OkHttpClient client = new OkHttpClient();
                    // The initiator id is parsed as an int before being put in the path; a
                    // non-numeric id throws NumberFormatException, which the catch below handles.
                    Request request = new Request.Builder()
                            .url("https://messenger-host.example/api/users/" + Integer.parseInt(groupCallRequest.getInitiatorId()))
                            .get()
                            .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        // optString returns an empty string when "avatar" is absent, which the
                        // next check treats as no avatar.
                        String groupCallerAvatar = json.optString("avatar");
                        if (!groupCallerAvatar.isEmpty()) {
                            String fullAvatarUrl = "https://messenger-host.example" + groupCallerAvatar + "?t=" + System.currentTimeMillis();
                            // Glide and the ImageView must be driven from the main thread, so the
                            // load is posted back there, unless the dialog was closed meanwhile.
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(() -> {
                                if (!isAdded()) return;
                                Glide.with(this)
                                        .load(fullAvatarUrl)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .circleCrop()
                                        .placeholder(placeholderDrawable)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(callIcon);
                                Log.d(TAG, "Group call initiator avatar loaded: " + groupCallerAvatar);
                            });
                        } else {
                            Log.d(TAG, "No avatar found in response for group call, using placeholder");
                        }
                    } else {
                        response.close();
                        Log.e(TAG, "Failed to fetch initiator avatar: HTTP " + response.code());
                    }
                } catch (IOException | JSONException | NumberFormatException e) {
                    Log.e(TAG, "Error fetching initiator avatar: " + e.getMessage());
                }
            }).start();
        } else {
            // Fallback: first letter of the name
            callIcon.setImageDrawable(placeholderDrawable);
        }

        // Pulse animation
        Animation pulseAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.pulse);
        // The animation is attached to the icon view rather than its drawable, so it keeps running
        // when Glide swaps in the avatar.
        callIcon.startAnimation(pulseAnimation);

        // Vibration
        Vibrator vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 500 ms; devices without a vibrator skip this entirely.
        if (vibrator != null && vibrator.hasVibrator()) {
            // VibrationEffect exists from API 26; older versions use the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        }

        // isActionTaken is set before dismissing because the dismissal triggers onDismiss, which
        // would otherwise run onReject as well.
        acceptButton.setOnClickListener(v -> {
            isActionTaken = true;
            onAccept.run();
            dismissAllowingStateLoss();
        });

        // The record is saved before onReject and the dismissal, while requireContext can still
        // reach the attached fragment's preferences.
        rejectButton.setOnClickListener(v -> {
            isActionTaken = true;
            saveRejectedCall();
            onReject.run();
            dismissAllowingStateLoss();
        });

        // Remove the title and the background dimming
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background lets the layout's own background show without the
            // default dialog frame.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports a dismissal without a button press through onReject; after either button
        // isActionTaken is true, so no callback runs a second time.
        if (!isActionTaken && onReject != null) {
            onReject.run(); // Closed without an action: treat the call as missed
        }
    }

    /**
     * Builds a rejected-call record and posts it on a worker thread; only the preference lookup
     * and JSON building run on the calling thread.
     */
    private void saveRejectedCall() {
        if (hasSavedCall) {
            Log.d(TAG, "Call already saved, skipping saveRejectedCall");
            return;
        }
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // -1 is the default when no user id is stored, and nothing is sent in that case.
        int currentUserId = sharedPreferences.getInt("userId", -1);
        if (currentUserId == -1) {
            Log.e(TAG, "Cannot save rejected call: currentUserId is not set");
            return;
        }

        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        JSONObject callData = new JSONObject();

        try {
            Log.d(TAG, "saveRejectedCall called with callRequest: " + (callRequest != null ? callRequest.toString() : "null") +
                    ", groupCallRequest: " + (groupCallRequest != null ? groupCallRequest.toString() : "null"));

            // The group case is tested first here, while onCreateView tests callRequest first;
            // with only one of them set, both orders agree.
            if (groupCallRequest != null) {
                callData.put("caller", groupCallRequest.getInitiatorId());
                JSONArray participants = new JSONArray();
                // The initiator goes first, followed by every recipient id in list order:
                // initiator "5" with recipients ["7", "9"] gives ["5", "7", "9"].
                participants.put(groupCallRequest.getInitiatorId());
                for (String id : groupCallRequest.getRecipientIds()) {
                    participants.put(id);
                }
                callData.put("participants", participants);
                callData.put("direction", "incoming");
                callData.put("status", "rejected");
                callData.put("callType", "group");
                // Millisecond precision with a literal T separator and trailing Z; Locale.US keeps
                // the digits ASCII whatever the device locale.
                callData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
            } else if (callRequest != null) {
                Log.d(TAG, "Call type: " + callRequest.getType());
                callData.put("caller", callRequest.getCallerId());
                callData.put("receiver", currentUserId);
                callData.put("direction", "incoming");
                callData.put("status", "rejected");
                // A null type is stored as "voice", matching the default the dialog showed.
                callData.put("callType", callRequest.getType() != null ? callRequest.getType() : "voice");
                callData.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date()));
                callData.put("roomId", callRequest.getRoomId());
            } else {
                Log.e(TAG, "No valid call request provided for saving rejected call");
                return;
            }

            // The current user id goes in the query string, and for one-to-one calls also in the
            // receiver field.
            RequestBody body = RequestBody.create(callData.toString(), JSON);
            Request request = new Request.Builder()
                    .url("https://messenger-host.example/api/calls?userId=" + currentUserId)
                    .post(body)
                    .build();

            new Thread(() -> {
                // try-with-resources closes the response and its body on every path, including the
                // error branch.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "Rejected call saved to server with callType: " + callData.getString("callType") + ", JSON: " + callData.toString());
                        // The flag flips only on success, so after a failed post a later call to
                        // saveRejectedCall can try again.
                        hasSavedCall = true;
                    } else {
                        Log.e(TAG, "Failed to save rejected call, response code: " + response.code() + ", response body: " + (response.body() != null ? response.body().string() : "null"));
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Error saving rejected call: " + e.getMessage());
                }
            }).start();

        } catch (JSONException e) {
            // Only a failing put() reaches here; the request is never sent then.
            Log.e(TAG, "Error creating rejected call JSON: " + e.getMessage());
        }
    }

    /**
     * Not random: the colour is a fixed function of the name's hash.
     */
    private int getRandomColor(String name) {
        int[] colors = {
                Color.parseColor("#0288D1"), // Blue
                Color.parseColor("#D81B60"), // Pink
                Color.parseColor("#4CAF50"), // Green
                Color.parseColor("#FBC02D"), // Yellow
                Color.parseColor("#7B1FA2")  // Purple
        };
        // String.hashCode can be negative and Java's % keeps the sign, so abs is applied to the
        // remainder, which is below 5 in size and cannot overflow; a hash of -7 gives -7 % 5 = -2,
        // index 2, the third colour.
        int index = Math.abs(name.hashCode() % colors.length);
        return colors[index];
    }
}
