/*
 * Marker type with no members, passed along with loaded models.
 */
package ru.yandex.places.api;

public interface Container<T> {
}
