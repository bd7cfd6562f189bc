/*
 * Re-applies the home and work bookmarks whenever a subscribed place changes. Any Exception from
 * applyPlaces is printed and swallowed, so it does not escape the callback.
 */
package ru.yandex.yandextraffic.settings;

class PlacesChangeListener implements ru.yandex.places.api.ChangeListener.ChangeCallback {
    final SettingsActivity activity;

    PlacesChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.applyPlaces();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
