/*
 * Lists the two ways a city is displayed: as points or as a map.
 */
package ru.yandex.yandextraffic.preferences;

public enum DisplayMode {
    Points,
    Map,
}
