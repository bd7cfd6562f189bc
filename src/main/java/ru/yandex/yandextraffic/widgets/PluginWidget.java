/*
 * Base widget provider that keeps WidgetStorage and PluginService in step with the home screen.
 * Deletions, given as an id array or a single-id delete broadcast, remove each id from
 * WidgetStorage; each update logs the ids and asks PluginService to schedule updates before
 * default handling.
 */
package ru.yandex.yandextraffic.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

import ru.yandex.yandextraffic.PluginService;
import ru.yandex.yandextraffic.preferences.WidgetStorage;

public abstract class PluginWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetStorage ws = new WidgetStorage(context);
        for (int widgetId : appWidgetIds) {
            ws.removeWidget(widgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            Bundle extras = intent.getExtras();
            // The delete broadcast carries one id, so it is wrapped in a one-element array to
            // reuse onDeleted.
            onDeleted(context, new int[]{extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)});
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("yandexTraffic", "Widget onUpdate called for " + Arrays.toString(appWidgetIds));
        PluginService.scheduleUpdates(context, true);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
