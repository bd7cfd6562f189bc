package ru.yandex.yandextraffic.preferences;

import ru.yandex.yandextraffic.widgets.WidgetSize;

/**
 * Implemented by each size's preferences activity to tell the city step which size it sets up.
 */
public interface WidgetSizeProvider {
    WidgetSize getSize();
}
