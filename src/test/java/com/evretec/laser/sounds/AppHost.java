package com.evretec.laser.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android's service host for tests and the start: it creates the app's services
 * on demand, hands their binders to bindService and delivers the intents that startService queued.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();

    private AppHost() {
    }

    /** Clears the instances of the previous test (each test gets a new application). */
    static void reset() {
        services.clear();
    }

    /** The one instance of a service class, created and registered for bindService on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(new Intent(app, cls));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /** Registers binders for the services the soundboard binds. */
    static void bindables() {
        service(SoundboardService.class);
        service(AudioCacheService.class);
    }

    /**
     * Idles the main looper and delivers every started service intent, until nothing is left
     * (bounded). An IntentService handles its intents in order, as its worker thread would.
     */
    static void run() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    static void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) cls);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // Waits until the service's worker thread has handled the intent.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
