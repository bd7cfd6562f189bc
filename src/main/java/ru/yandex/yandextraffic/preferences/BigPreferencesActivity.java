package ru.yandex.yandextraffic.preferences;

import unnamed.WidgetSize;
import unnamed.WidgetSizeProvider;

/**
 * City picker for big widgets, which open the next step without a widget-type warning.
 */
public class BigPreferencesActivity extends CityPreferencesActivity implements WidgetSizeProvider{
	@Override
	public WidgetSize getSize() {
		return WidgetSize.Big;
	}
}
