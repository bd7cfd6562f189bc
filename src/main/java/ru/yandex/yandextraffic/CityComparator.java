/*
 * Orders City objects by their display name for the given context, using the adapter's collator so
 * sorting follows that adapter's locale and strength settings.
 */
package ru.yandex.yandextraffic;

import android.content.Context;

import java.util.Comparator;

import ru.yandex.yandextraffic.preferences.City;

class CityComparator implements Comparator {
    final CityListAdapter adapter;
    final Context context;

    CityComparator(CityListAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public int compare(Object object, Object object2) {
        // Raw Comparator: both arguments are cast to City, so any other element type throws
        // ClassCastException.
        return compareCities((City)object, (City)object2);
    }

    public int compareCities(City city, City city2) {
        return this.adapter.collator.compare(city.getName(this.context), city2.getName(this.context));
    }
}
