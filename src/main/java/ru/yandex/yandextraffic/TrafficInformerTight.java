/*
 * Widget provider that adds no behaviour: onUpdate and onAppWidgetOptionsChanged only delegate to
 * TrafficWidgetProvider, while the class itself gives the system another widget registration.
 */
package ru.yandex.yandextraffic;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

public class TrafficInformerTight extends TrafficWidgetProvider {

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
