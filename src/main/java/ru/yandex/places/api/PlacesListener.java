/*
 * Callbacks that PlacesRoot forwards loading, loaded and error notifications to.
 */
package ru.yandex.places.api;

import com.yandex.runtime.Error;

public interface PlacesListener {
    void onLoading(boolean outdated);
    void onLoaded(Places model, Container container);
    void onError(Error error);
}
