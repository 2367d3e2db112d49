package com.example.unlimitedpossibilities12;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.example.unlimitedpossibilities12.messenger.notife.CallService;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the tests, as the system does for the program: opens the launcher, starts the
 * activities and services the app asks for, and runs the main thread while the app waits for the stub server.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app's threads threw and did not catch since the install; on a device each ends the app. */
    public static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    private Host() {}

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The install-time permissions a device grants; tests grant the runtime ones (camera, microphone) as a user does. */
    public static void install() {
        services.clear();
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.MANAGE_OWN_CALLS,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_NETWORK_STATE);
        // Retrofit hands its callbacks to the main thread only on Android's VM: the host plays that VM while
        // Retrofit picks its platform.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        // The screens bind CallService with BIND_AUTO_CREATE: on a device binding creates it and hands over its binder.
        ServiceController<CallService> callService = Robolectric.buildService(CallService.class).create();
        services.put(CallService.class.getName(), callService);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CallService.class),
                callService.get().onBind(new Intent(app(), CallService.class)));
    }

    /** Starts the program as the launcher does. */
    public static Activity launch() {
        install();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /** Opens the activity that {@code from} asked for last. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is queued on the main thread and delivers the service starts the app asked for. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main thread until the condition holds; replies from the stub server come on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The device's clock moves on while the app waits, so its delayed work (reconnects, heartbeats) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
