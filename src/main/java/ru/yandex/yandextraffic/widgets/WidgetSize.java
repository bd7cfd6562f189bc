package ru.yandex.yandextraffic.widgets;

/**
 * Size class of a plugin widget; the name is stored per widget and passed between the
 * preference steps as the "pluginType" extra.
 */
public enum WidgetSize {
    Tiny,
    Normal,
    Big
}
