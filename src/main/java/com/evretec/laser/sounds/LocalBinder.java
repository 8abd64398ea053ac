package com.evretec.laser.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound from within the app's own process. It holds the service weakly so a
 * client keeping the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
