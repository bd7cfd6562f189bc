/*
 * Receives widget lifecycle broadcasts and turns them into requests to TrafficService. On update
 * or resize it builds the widget's views for the reported size, pushes them to the widget manager,
 * and then starts the service to either open settings or refresh. A static map of per-widget alarm
 * PendingIntents lets scheduleAlarm, onDeleted and onDisabled cancel them. Being static, that map
 * lasts only as long as the process.
 */
package ru.yandex.yandextraffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

import ru.yandex.yandextraffic.location.LocationProvider;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class TrafficWidgetProvider extends AppWidgetProvider {

    /**
     * Widget id to the refresh alarm intent set by scheduleAlarm; entries are removed when their
     * alarm is cancelled.
     */
    private static HashMap<Integer, PendingIntent> pendingIntents = new HashMap<Integer, PendingIntent>();

    @Override
     public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("yandexTraffic", "onUpdate");
        final int N = appWidgetIds.length;
        // An empty id array or a null context returns before any work.
        if (N < 1) {
            return;
        }
        if (context == null) {
            return;
        }
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            int w = 0, h = 0;
            Log.d("yandexTraffic", "onUpdate: " + appWidgetId);
            // From Jelly Bean on, the host reports the current size in the widget options, read as
            // min width and max height. Older versions fall back to the provider's declared
            // minimum size, and stay 0 by 0 if no info is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                w = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                h = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (appWidgetProviderInfo != null) {
                    w = appWidgetProviderInfo.minWidth;
                    h = appWidgetProviderInfo.minHeight;
                    Log.d("yandexTraffic", "w and h from AppWidgetProviderInfo");
                }
            }

            // The views are built and pushed before either service request below.
            createWidget(context, appWidgetManager, appWidgetId, w, h);
            // Setup is needed only when location is unavailable and no city is stored for this
            // widget; then the service is asked to open settings instead of refreshing.
            if (needsSetup(context, appWidgetId)) {
                Intent settings = new Intent("ru.yandex.yandextraffic.intent.open_settings");
                settings.setClass(context, TrafficService.class);
                settings.putExtra("appWidgetId", appWidgetId);
                settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(settings);
            } else {
                Intent updateIntent = new Intent(context, TrafficService.class);
                updateIntent.putExtra("appWidgetId", appWidgetId);
                // SYSTEM marks this refresh as coming from the system update broadcast.
                updateIntent.putExtra("ru.yandex.yandextraffic.intent.refresh_source", TrafficService.RefreshSource.SYSTEM);
                updateIntent.setAction("ru.yandex.yandextraffic.intent.refresh");
                context.startService(updateIntent);
            }
        }
    }


    @Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.d("yandexTraffic", "onAppWidgetOptionsChanged");
        // Same width and height keys as onUpdate, so a resized widget is measured the same way.
        int w = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // The old widget is read before createWidget replaces it, so the logged event carries both
        // the old and the new size name.
        TrafficWidget from = WidgetHelper.get(context, appWidgetId);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from", WidgetHelper.getSizeName(from));
        TrafficWidget to = createWidget(context, appWidgetManager, appWidgetId, w , h);
        params.put("to", WidgetHelper.getSizeName(to));
        TrafficApplication.logEvent("widget.resize", params);
        Intent updateIntent = new Intent(context, TrafficService.class);
        updateIntent.putExtra("appWidgetId", appWidgetId);
        updateIntent.putExtra("ru.yandex.yandextraffic.intent.refresh_source", TrafficService.RefreshSource.RESIZE);
        updateIntent.setAction("ru.yandex.yandextraffic.intent.refresh");
        context.startService(updateIntent);
    }

	@Override
	public void onDisabled(Context context) {
        // Cancels every alarm still in the map when the last widget is removed.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (PendingIntent pi: pendingIntents.values()) {
            alarm.cancel(pi);
        }
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WidgetPreferences widgetPreferences = new WidgetPreferences(context);
        // For each deleted id: remove the widget from WidgetHelper, mark it as off screen in
        // preferences, and cancel and forget its alarm if it has one.
        for (int id : appWidgetIds) {
            WidgetHelper.delete(id);
            widgetPreferences.setWidgetOnScreen(id, false);
            if (pendingIntents.containsKey(id)) {
                alarm.cancel(pendingIntents.get(id));
                pendingIntents.remove(id);
            }
        }
	}

    private boolean needsSetup(Context context, int appWidgetId) {
        // Both conditions must hold; either an available location or a stored city lets the widget
        // refresh without setup.
        return !LocationProvider.getInstance(context).isLocationAvailable() &&
                    new WidgetPreferences(context).getCityId(appWidgetId) == null;
	}

    private TrafficWidget createWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int w, int h) {
        TrafficWidget widget = WidgetHelper.create(appWidgetId, context, w, h);
        // Pushes the freshly built views, and the widget is returned so callers can read its size
        // name.
        appWidgetManager.updateAppWidget(appWidgetId, widget.getViews());
        Log.d("yandexTraffic", "createWidget, id: " + appWidgetId + " w: "  + w + " h: " + h);
        return widget;
    }

    /**
     * interval only chooses between cancelling (0) and scheduling; nextTime is the delay from now
     * in elapsed-realtime milliseconds, e.g. 60000 fires one minute later. The alarm fires once,
     * so each later alarm needs another call.
     */
    public static void scheduleAlarm(Context context, int id, long interval, long nextTime) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TrafficService.class);
        intent.putExtra("appWidgetId", id);
        intent.setAction("ru.yandex.yandextraffic.intent.refresh_from_alarm");
        if (interval == 0) {
            if (pendingIntents.containsKey(id)) {
                alarm.cancel(pendingIntents.get(id));
                pendingIntents.remove(id);
            }
        } else {
            // The widget id is the request code, so each widget gets its own PendingIntent, and
            // FLAG_CANCEL_CURRENT replaces any earlier one for that id.
            pendingIntents.put(id, PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT));
            // ELAPSED_REALTIME does not wake the device; an alarm that comes due while the device
            // sleeps is delivered when it next wakes.
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + nextTime, pendingIntents.get(id));
            Log.d("yandexTraffic", "setInexact: id " + id + ", delay " + nextTime + ", interval " + interval);
        }
    }
}
