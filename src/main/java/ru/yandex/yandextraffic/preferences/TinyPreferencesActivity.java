package ru.yandex.yandextraffic.preferences;

import unnamed.WidgetSize;
import unnamed.WidgetSizeProvider;

/**
 * City picker for tiny widgets. Cities not of type Points show a widget-type warning first.
 */
public class TinyPreferencesActivity extends CityPreferencesActivity implements WidgetSizeProvider{
    @Override
    public WidgetSize getSize() {
        return WidgetSize.Tiny;
    }
}
