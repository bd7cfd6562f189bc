/*
 * Configuration screen for Normal widgets: it reuses the city picker and only supplies the Normal
 * size.
 */
package ru.yandex.yandextraffic.preferences;

import ru.yandex.yandextraffic.widgets.WidgetSize;

public class NormalPreferencesActivity extends CityPreferencesActivity implements WidgetSizeProvider{
    @Override
    public WidgetSize getSize() {
        return WidgetSize.Normal;
    }
}
