/*
 * Home or work address that can be read, updated or cleared, and watched for changes.
 */
package ru.yandex.places.api;

import com.yandex.mapkit.geometry.Point;

public interface Place extends ChangeListener {
    PlaceType getType();
    String getShortAddress();
    Point getPoint();
    boolean hasRecord();
    void update(Point point, String address, String shortAddress);
}
