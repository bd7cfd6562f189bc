/*
 * Names the two commute directions: toward home and toward work.
 */
package ru.yandex.yandextraffic.preferences;

public enum Direction {
    ToHome,
    ToWork
}
