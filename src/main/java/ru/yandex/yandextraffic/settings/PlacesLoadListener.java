/*
 * Receives the loaded places and stores the home and work entries in the activity's bookmark
 * fields. It subscribes the activity's change listener to each of them, then fills the labels
 * through applyPlaces.
 */
package ru.yandex.yandextraffic.settings;

import android.util.Log;

class PlacesLoadListener implements ru.yandex.places.api.PlacesListener {
    final SettingsActivity activity;

    PlacesLoadListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoaded(ru.yandex.places.api.Places places, ru.yandex.places.api.Container container) {
        int count = places.size();
        for (int i = 0; i < count; i++) {
            ru.yandex.places.api.Place place = places.get(i);
            // When several places share a type, the last one wins; places of other types are
            // ignored.
            if (place.getType() == ru.yandex.places.api.PlaceType.HOME) {
                activity.homeBookmark = place;
                activity.homeBookmark.onChange(activity.placesChangeListener);
            } else if (place.getType() == ru.yandex.places.api.PlaceType.WORK) {
                activity.workBookmark = place;
                activity.workBookmark.onChange(activity.placesChangeListener);
            }
        }
        // Also runs when the loop found nothing. Labels whose bookmark field is still null then
        // show the no-value text.
        activity.applyPlaces();
    }

    @Override
    public void onLoading(boolean loading) {
        // pass
    }

    @Override
    public void onError(com.yandex.runtime.Error error) {
        Log.e("yandexTraffic", error.getClass().toString());
    }
}
