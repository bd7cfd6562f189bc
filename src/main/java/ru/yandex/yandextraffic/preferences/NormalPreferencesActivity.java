package ru.yandex.yandextraffic.preferences;

import unnamed.WidgetSize;
import unnamed.WidgetSizeProvider;

/**
 * City picker for normal widgets. Cities not of type Points show a widget-type warning first.
 */
public class NormalPreferencesActivity extends CityPreferencesActivity implements WidgetSizeProvider{
    @Override
    public WidgetSize getSize() {
        return WidgetSize.Normal;
    }
}
