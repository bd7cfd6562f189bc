/*
 * The two place kinds; AddressPlace maps record ids home and work to them.
 */
package ru.yandex.places.api;

public enum PlaceType {
    HOME, WORK
}
