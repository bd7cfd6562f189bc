/*
 * Process-wide singleton created at class load; SyncedModel hands it to every model as the
 * container passed to places and listeners.
 */
package ru.yandex.datasync.internal;

import java.util.HashSet;
import java.util.Set;

import ru.yandex.places.api.ChangeListener;
import ru.yandex.places.api.Container;

public final class PlacesCache implements Container<ChangeListener> {
    public static PlacesCache getInstance() {
        return instance;
    }

    /// Private

    private PlacesCache() {
    }

    private final WeakListenerSet<Object> listeners = new WeakListenerSet<>();
    private final Set<ChangeListener> places = new HashSet<>();
    private static final PlacesCache instance = new PlacesCache();
}
