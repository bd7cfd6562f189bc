/*
 * Empty abstract subtype of PluginWidget that inherits all its storage cleanup and update
 * scheduling unchanged.
 */
package ru.yandex.yandextraffic.widgets;

public abstract class PointsPluginWidget extends PluginWidget {

}
