/*
 * Handles the accept and reject buttons of an incoming-call notification, for both one-to-one and
 * group calls. The broadcast must carry a serialized CallRequest or GroupCallRequest, and if both
 * are present the one-to-one request wins. Accepting picks the call screen, has CallService stop
 * the ringing, opens the screen and cancels the notification. Rejecting only forwards the request
 * to CallService with the same stop-sound action. Any other action does nothing, and the
 * notification is left in place.
 */
package com.example.unlimitedpossibilities12.messenger.notife;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.unlimitedpossibilities12.api.App;
import com.example.unlimitedpossibilities12.api.CallRequest;
import com.example.unlimitedpossibilities12.api.GroupCallRequest;
import com.example.unlimitedpossibilities12.messenger.GroupCallActivity;
import com.example.unlimitedpossibilities12.messenger.SecureVoiceCallActivity;
import com.example.unlimitedpossibilities12.messenger.VideoCallActivity;
import com.example.unlimitedpossibilities12.messenger.VoiceCallActivity;
import com.example.unlimitedpossibilities12.messenger.VoiceCallWithTranslateActivity;

import java.util.ArrayList;

public class CallActionReceiver extends BroadcastReceiver {
    private static final String TAG = "CallActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        CallRequest callRequest = (CallRequest) intent.getSerializableExtra("callRequest");
        GroupCallRequest groupCallRequest = (GroupCallRequest) intent.getSerializableExtra("groupCallRequest");
        if (callRequest == null && groupCallRequest == null) {
            Log.e(TAG, "Both CallRequest and GroupCallRequest are null");
            return;
        }

        // -1 means the sender gave no id, and both branches then skip cancelling the notification.
        int notificationId = intent.getIntExtra("notificationId", -1);
        Intent serviceIntent = new Intent(context, CallService.class);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        App app = (App) context.getApplicationContext();
        int currentUserId = app.getCurrentUserId();

        if ("ACCEPT_CALL".equals(intent.getAction())) {
            Intent callIntent;
            String roomId;

            if (callRequest != null) {
                String callerName = callRequest.getCallerName();
                roomId = callRequest.getRoomId();
                Log.d(TAG, "Accepting 1:1 call from " + callerName + ", type: " + callRequest.getType());
                // A null type would throw a NullPointerException in this switch. Any unknown
                // string falls through to the plain voice call screen.
                switch (callRequest.getType()) {

                    case "video":
                        callIntent = new Intent(context, VideoCallActivity.class);

                        break;
                    case "translate":
                        callIntent = new Intent(context, VoiceCallWithTranslateActivity.class);

                        break;
                    case "voice_secure":
                        callIntent = new Intent(context, SecureVoiceCallActivity.class);

                        break;
                    case "voice":
                    default:
                        callIntent = new Intent(context, VoiceCallActivity.class);

                        break;
                }
                callIntent.putExtra("currentUserId", String.valueOf(currentUserId));
                // The receiving user's peer is the caller, so the caller id is sent as recipientId
                // and the caller name is sent under both name keys.
                callIntent.putExtra("recipientId", String.valueOf(callRequest.getCallerId()));
                callIntent.putExtra("roomId", callRequest.getRoomId());
                callIntent.putExtra("isCaller", false);
                callIntent.putExtra("callerName", callerName);
                callIntent.putExtra("recipientName", callerName);
            } else {
                String initiatorName = groupCallRequest.getInitiatorName();
                roomId = groupCallRequest.getRoomId();
                Log.d(TAG, "Accepting group call from " + initiatorName);
                callIntent = new Intent(context, GroupCallActivity.class);
                // The request holds the initiator id as a string. A value that is not numeric
                // throws NumberFormatException here, before the service or the activity is
                // started.
                callIntent.putExtra("initiatorId", Integer.parseInt(groupCallRequest.getInitiatorId()));
                callIntent.putExtra("initiatorName", groupCallRequest.getInitiatorName());
                // The recipient ids are copied into a new ArrayList because
                // putStringArrayListExtra only accepts an ArrayList.
                callIntent.putStringArrayListExtra("selectedUsersIds", new ArrayList<>(groupCallRequest.getRecipientIds()));
                callIntent.putExtra("roomId", groupCallRequest.getRoomId());
                callIntent.putExtra("isInitiator", false);
            }

            // Accept and reject share this service action and differ only in the "action" extra.
            // Only the reject path also attaches the request object, and only the room id is sent
            // here.
            serviceIntent.setAction("STOP_CALL_SOUND");
            serviceIntent.putExtra("action", "ACCEPT_CALL");
            serviceIntent.putExtra("roomId", roomId);
            context.startService(serviceIntent);

            // A receiver's context is not an Activity, so starting an activity from it needs a new
            // task.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);

            if (notificationId != -1) {
                notificationManager.cancel(notificationId);
                Log.d(TAG, "Notification canceled with ID: " + notificationId);
            }
        } else if ("REJECT_CALL".equals(intent.getAction())) {
            String roomId;
            if (callRequest != null) {
                String callerName = callRequest.getCallerName();
                roomId = callRequest.getRoomId();
                Log.d(TAG, "Rejecting 1:1 call from " + callerName + ", type: " + callRequest.getType());
                serviceIntent.putExtra("callRequest", callRequest);
            } else {
                String initiatorName = groupCallRequest.getInitiatorName();
                roomId = groupCallRequest.getRoomId();
                Log.d(TAG, "Rejecting group call from " + initiatorName);
                serviceIntent.putExtra("groupCallRequest", groupCallRequest);
            }

            serviceIntent.setAction("STOP_CALL_SOUND");
            serviceIntent.putExtra("action", "REJECT_CALL");
            serviceIntent.putExtra("roomId", roomId);
            context.startService(serviceIntent);

            if (notificationId != -1) {
                notificationManager.cancel(notificationId);
                Log.d(TAG, "Notification canceled with ID: " + notificationId);
            }
        }
    }
}
