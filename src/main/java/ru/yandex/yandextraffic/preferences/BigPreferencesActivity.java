/*
 * Configuration screen for Big widgets: it reuses the city picker and only supplies the Big size.
 */
package ru.yandex.yandextraffic.preferences;

import ru.yandex.yandextraffic.widgets.WidgetSize;

public class BigPreferencesActivity extends CityPreferencesActivity implements WidgetSizeProvider{
	@Override
	public WidgetSize getSize() {
		return WidgetSize.Big;
	}
}
