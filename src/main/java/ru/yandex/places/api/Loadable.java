/*
 * Holder that a SyncedModel loads, hands a model to through setData, and unloads.
 */
package ru.yandex.places.api;

public interface Loadable<Model> {
    boolean isLoaded();
    boolean isLoading();

    void load();
    void unload();

    void addObserver(ModelObserver obj);

    void setData(Model model);

    interface ModelObserver {
    }
}
