package com.ralvevo.umer0127;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for a test: each service start the app records is delivered as Android
 * would deliver it (an IntentService handles it and goes, another service is created once and
 * kept), bound services are created first, and the main looper is idled in between.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication ();
    private final Map <Class <?>, Service> running = new HashMap <> ();

    /** A new device: receivers that earlier tests' services left in LocalBroadcastManager go. */
    Device () {
        try {
            // The helper keeps one instance in this static field; clearing it makes the next
            // getInstance build an empty one.
            Field instance = LocalBroadcastManager.class.getDeclaredField ("mInstance");

            instance.setAccessible (true);
            instance.set (null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError (e);
        }
    }

    /** The running instance of a kept service, created (and made bindable) on first use. */
    @SuppressWarnings ("unchecked")
    <T extends Service> T service (final Class <T> type) {
        // AudioCacheService is always created before any other kept service. The recursive call
        // ends because it asks for AudioCacheService itself.
        if ((type != AudioCacheService.class) && !running.containsKey (AudioCacheService.class)) {
            service (AudioCacheService.class);
        }

        Service service = running.get (type);

        if (service == null) {
            service = Robolectric.buildService (type).create ().get ();
            running.put (type, service);
            // Later bindService calls for this component are handed this instance's binder.
            shadowOf (app).setComponentNameAndServiceForBindService (
                    new ComponentName (app, type), service.onBind (new Intent ()));
        }

        idle ();
        return (T) service;
    }

    /** Delivers one intent to the service it names. */
    void deliver (final Intent intent) throws Exception {
        Class <? extends Service> type = Class.forName (intent.getComponent ().getClassName ())
                .asSubclass (Service.class);

        if (IntentService.class.isAssignableFrom (type)) {
            // Each intent gets a new instance that is destroyed after handling, as an
            // IntentService whose queue is empty.
            Service service = Robolectric.buildService (type, intent).create ().get ();
            // onHandleIntent is protected. Calling it directly runs the work on the test thread,
            // not on a worker thread.
            Method handle = IntentService.class.getDeclaredMethod ("onHandleIntent", Intent.class);

            handle.setAccessible (true);
            handle.invoke (service, intent);
            service.onDestroy ();

        } else if (intent.getAction () == null) {
            // Robolectric records a bindService as a start: binding only creates the service
            service (type);

        } else {
            // The flags are always 0 and the startId is always 1.
            service (type).onStartCommand (intent, 0, 1);

        }

        idle ();
    }

    /** Delivers every recorded service start, and those that they start, until none is left. */
    void run () throws Exception {
        Intent intent;

        // Idle first, so work already posted to the main looper records its starts before the
        // queue is read.
        idle ();
        // A delivered intent may start further services, so the loop runs until the recorded queue
        // is empty.
        while ((intent = shadowOf (app).getNextStartedService ()) != null) {
            deliver (intent);
        }
    }

    static void idle () {
        shadowOf (Looper.getMainLooper ()).idle ();
    }
}
