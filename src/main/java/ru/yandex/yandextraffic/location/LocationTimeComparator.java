package ru.yandex.yandextraffic.location;

import android.location.Location;

import java.util.Comparator;

/**
 * Orders locations by fix time, with the newest greatest. A null sorts below any location, so
 * max() prefers a real fix.
 */
final class LocationTimeComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        // Only Location or null may be passed; other types throw ClassCastException.
        return compareTimes((Location) a, (Location) b);
    }

    /** Returns 0 if the times of two locations are equal, -1 if the first
        is older, 1 if the second is older. A null pointer is always older.
     */
    public int compareTimes(Location a, Location b) {
        int result;
        if (a != null && b == null) {
            result = 1; // only A exists
        }
        else if (a == null && b != null) {
            result = -1; // only B exists
        }
        else if (a == null && b == null) {
            result = 0; // neither exists
        }
        else if (a.getTime() < b.getTime()) {
            result = -1; // A exists and is older
        }
        else if (a.getTime() > b.getTime()) {
            result = 1; // B exists and is older
        }
        else {
            result = 0; // both exist and have the same time
        }
        return result;
    }
}
