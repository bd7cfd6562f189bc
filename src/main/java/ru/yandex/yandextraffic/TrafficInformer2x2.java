/*
 * Widget provider whose two overrides only call TrafficWidgetProvider, so it behaves exactly like
 * its parent; as a separate class it can be registered as a separate widget.
 */
package ru.yandex.yandextraffic;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

public class TrafficInformer2x2 extends TrafficWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }
}
