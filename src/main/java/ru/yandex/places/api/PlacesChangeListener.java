/*
 * ChangeListener subtype adding no methods; FolderPlace implements it.
 */
package ru.yandex.places.api;

public interface PlacesChangeListener extends ChangeListener {
}
