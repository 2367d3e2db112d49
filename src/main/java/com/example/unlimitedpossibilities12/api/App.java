/*
 * Tracks whether any of the app's activities is visible and which one is current, and tells
 * CallService when the app moves between foreground and background. On startup it restores the
 * saved user id from the prefs SharedPreferences file. If an id exists, it starts CallService as a
 * foreground service. A started-activity counter drives the transitions: the first start sends
 * APP_FOREGROUND, and the stop that brings the count back to zero sends APP_BACKGROUND.
 */
package com.example.unlimitedpossibilities12.api;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.example.unlimitedpossibilities12.messenger.notife.CallService;

public class App extends Application {
    private static final String TAG = "App";
    /**
     * Counts activities that have started but not yet stopped. When one activity opens another,
     * the new one starts before the old one stops, so the count goes 1, 2, 1 and no false
     * background event is sent.
     */
    private int activityCount = 0;
    private Activity currentActivity;
    /**
     * -1 means no logged-in user. onCreate checks for this value before starting the service.
     */
    private int currentUserId = -1;
    private String currentUsername;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        currentUserId = prefs.getInt("userId", -1);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
                Log.d(TAG, "Activity created: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 signals the service, so opening a second activity
                // while one is visible sends nothing.
                if (activityCount == 0) {
                    // Приложение перешло в foreground
                    Intent serviceIntent = new Intent(App.this, CallService.class);
                    serviceIntent.setAction("com.example.unlimitedpossibilities12.APP_FOREGROUND");
                    startService(serviceIntent);
                    Log.d(TAG, "Application moved to foreground");
                }
                activityCount++;
                currentActivity = activity;
                Log.d(TAG, "Activity started: " + activity.getClass().getSimpleName() + ", count: " + activityCount);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                Log.d(TAG, "Activity resumed: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "Activity paused: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The decrement comes before the test, so only the stop of the last visible
                // activity sees zero.
                activityCount--;
                if (activityCount == 0) {
                    // Приложение перешло в background
                    Intent serviceIntent = new Intent(App.this, CallService.class);
                    serviceIntent.setAction("com.example.unlimitedpossibilities12.APP_BACKGROUND");
                    startService(serviceIntent);
                    Log.d(TAG, "Application moved to background");
                }
                Log.d(TAG, "Activity stopped: " + activity.getClass().getSimpleName() + ", count: " + activityCount);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // Ничего не делаем
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The reference is cleared only if the destroyed activity is still the current
                // one. If B was created after A, A's later destruction leaves B in place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                Log.d(TAG, "Activity destroyed: " + activity.getClass().getSimpleName());
            }
        });

        // Запускаем CallService при наличии currentUserId
        if (currentUserId != -1) {
            Intent serviceIntent = new Intent(this, CallService.class);
            // This intent carries no action, unlike the transition intents. The platform requires
            // a service started this way to call startForeground shortly afterwards.
            startForegroundService(serviceIntent);
            Log.d(TAG, "Started CallService for userId: " + currentUserId);
        }
    }

    public boolean isAppInForeground() {
        return activityCount > 0;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(int userId) {
        currentUserId = userId;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The field is set first so getCurrentUserId returns the new value at once, while apply
        // writes to storage asynchronously.
        prefs.edit().putInt("userId", userId).apply();
    }

    public String getCurrentUsername() {
        return currentUsername;
    }

    public void setCurrentUsername(String username) {
        // The username is kept only in memory, so it is null after a process restart until set
        // again.
        this.currentUsername = username;
    }
}
