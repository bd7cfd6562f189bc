/*
 * Lets callers register callbacks that run when an object's data changes.
 */
package ru.yandex.places.api;

public interface ChangeListener {
    interface ChangeCallback {
        void run();
    }

    void onChange(ChangeCallback callback);
}
