/*
 * Holds listeners only through weak references, so registering a listener does not keep it alive;
 * cleared references are pruned during remove and getAlive.
 */
package ru.yandex.datasync.internal;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WeakListenerSet<T> {

    private final Set<WeakReference<T>> refs = new HashSet<WeakReference<T>>();

    public void add(T listener) {
        refs.add(new WeakReference<T>(listener));
    }

    /**
     * Matches by identity and also drops any reference that is already cleared.
     */
    public void remove(T listener) {
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext();) {
            final T l = it.next().get();
            if (l == null || l == listener) {
                it.remove();
            }
        }
    }

    /**
     * Returns a new set of strong references, so the listeners stay reachable while the caller
     * loops over them.
     */
    public Set<T> getAlive() {
        final Set<T> alive = new HashSet<T>();
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext();) {
            final T l = it.next().get();
            if (l == null) {
                it.remove();
            } else {
                alive.add(l);
            }
        }
        return alive;
    }
}
