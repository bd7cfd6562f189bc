/*
 * Forwards activity pause and resume to a set of lifecycle listeners; CallbackActivity calls
 * notifyResumed and notifyPaused from its own lifecycle methods.
 */
package ru.yandex.account.ui;

import java.util.HashSet;

public class ListenerGroup {
    private final HashSet<LifecycleListener> listeners = new HashSet<>();

    public interface LifecycleListener {
        void onPause();

        void onResume();
    }

    public void notifyResumed() {
        for (LifecycleListener listener : this.listeners) {
            listener.onResume();
        }
    }

    public void notifyPaused() {
        for (LifecycleListener listener : this.listeners) {
            listener.onPause();
        }
    }
}
