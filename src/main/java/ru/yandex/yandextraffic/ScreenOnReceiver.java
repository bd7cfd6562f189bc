/*
 * When the screen turns on, asks TrafficService to refresh each widget whose update period has
 * passed since its last update. Preferences live in a static field set by the constructor or by
 * initPreferences, so one of them must run before onReceive.
 */
package ru.yandex.yandextraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class ScreenOnReceiver extends BroadcastReceiver {

    /**
     * Shared by all instances; the latest constructor or initPreferences call replaces it.
     */
    private static WidgetPreferences preferences;

    public ScreenOnReceiver(Context context) {
        super();
        preferences = new WidgetPreferences(context);
    }

    public static void initPreferences(Context context) {
        preferences = new WidgetPreferences(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        long currentTimeMillis;
        Calendar lastUpdateDate;
        // Any action other than screen-on is ignored.
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            for (TrafficWidget widget : WidgetHelper.getAll()) {
                lastUpdateDate = preferences.getLastUpdateDate(widget.getAppWidgetId());
                // Widgets with no recorded last update are skipped.
                if (lastUpdateDate != null) {
                    int mins = preferences.getUpdatePeriod(widget.getAppWidgetId());
                    // The period is stored in minutes: 15 becomes 900000 ms.
                    long millis = mins * 60 * 1000;
                    // A period of 0 turns off screen-on refresh; otherwise a refresh is due only
                    // when strictly more than the period has passed, e.g. 16 minutes after the
                    // last update with a 15-minute period.
                    if (millis != 0 && (currentTimeMillis - lastUpdateDate.getTimeInMillis()) > millis) {
                        Intent updateIntent = new Intent(context, TrafficService.class);
                        updateIntent.putExtra("appWidgetId", widget.getAppWidgetId());
                        // Tags the request with SCREEN_ON as its refresh source.
                        updateIntent.putExtra("ru.yandex.yandextraffic.intent.refresh_source", TrafficService.RefreshSource.SCREEN_ON);
                        updateIntent.setAction("ru.yandex.yandextraffic.intent.refresh");
                        context.startService(updateIntent);
                    }
                }
            }
        }
    }
}
