/*
 * Forwards each minute-tick broadcast to the owning service as a timeTick intent, which
 * TrafficPluginService turns into a TimeTickTask over all size-matched widgets.
 */
package ru.yandex.yandextraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class TimeTickReceiver extends BroadcastReceiver {

    final PluginService pluginService;

    TimeTickReceiver(final PluginService pluginService) {
        this.pluginService = pluginService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        // Only ACTION_TIME_TICK is handled, the one action in the filter this receiver is
        // registered with.
        if (action.equals(Intent.ACTION_TIME_TICK)) {
            Log.d("yandexTraffic", "Time tick");
            Intent tickIntent = new Intent("ru.yandex.yandextraffic.intent.timeTick");
            tickIntent.setData(Uri.parse("yandexTraffic" + "://timeTick" + "/"));
            pluginService.handleIntent(tickIntent);
        }

    }
}
