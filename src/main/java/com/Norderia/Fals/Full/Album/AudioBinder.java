package com.Norderia.Fals.Full.Album;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference may yield null once the service is gone.
 */
public class AudioBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public AudioBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
