/*
 * Read-only indexed view of the loaded places.
 */
package ru.yandex.places.api;

public interface Places {
    int size();
    Place get(int pos);
}
