package ru.yandex.yandextraffic.settings;

import android.util.Log;

class PlacesLoadListener implements ru.yandex.a.b.h {
    final SettingsActivity activity;

    PlacesLoadListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(ru.yandex.a.b.f places, ru.yandex.a.b.i container) {
        int count = places.a();
        for (int i = 0; i < count; i++) {
            ru.yandex.a.b.d place = places.a(i);
            // Only entries matching HOME or WORK are kept; if several match, the last one wins.
            // Attaching the change listener makes later changes run applyPlaces again.
            if (place.a() == ru.yandex.a.b.e.HOME) {
                activity.homeBookmark = place;
                activity.homeBookmark.a(activity.placesChangeListener);
            } else if (place.a() == ru.yandex.a.b.e.WORK) {
                activity.workBookmark = place;
                activity.workBookmark.a(activity.placesChangeListener);
            }
        }
        // Runs even when nothing matched; the labels then reset to "no value".
        activity.applyPlaces();
    }

    @Override
    public void a(boolean loading) {
        // pass
    }

    @Override
    public void a(com.yandex.runtime.Error error) {
        // Only the error's class name is logged.
        Log.e("yandexTraffic", error.getClass().toString());
    }
}
