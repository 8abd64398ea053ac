package com.evretec.laser.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plays the part of Android's service host for tests and the start: it creates the app's services
 * on demand, hands their binders to bindService and delivers the intents that startService queued.
 */
final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    private AppHost() {
    }

    /**
     * Clears what the previous test left (each test gets a new application): the service
     * instances and LocalBroadcastManager's process-wide instance with its receivers.
     */
    static void reset() {
        services.clear();
        bindIntents.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The one instance of a service class, created on first use; its binder answers bindService
     * for intents of that class with the given actions (Robolectric matches bind intents exactly).
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls, String... bindActions) {
        Service service = services.get(cls);
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
            IBinder binder = service.onBind(new Intent(app, cls));
            for (String action : bindActions) {
                Intent bind = new Intent(action, null, app, cls);
                bindIntents.add(new Intent.FilterComparison(bind));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), binder);
            }
        }
        return (T) service;
    }

    /** Registers binders for the services the soundboard binds. */
    static void bindables() {
        service(SoundboardService.class, "com.evretec.laser.sounds.soundboard.action.START");
        service(AudioCacheService.class, (String) null);
    }

    /**
     * Idles the main looper and delivers every started service intent, until nothing is left
     * (bounded). Robolectric lists bind intents among the started ones: those are passed over.
     */
    static void run() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
    }

    /** Hands the app's local broadcasts of the given actions (category DEFAULT) to the receiver. */
    static void listen(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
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
