/*
 * Receiver owned by a PluginService that turns system broadcasts into work. A newly connected
 * network or a screen-on sends an updateAllWidgets intent straight to the service's handleIntent.
 * Screen-on and screen-off also register and unregister the service's tick receiver, so minute
 * ticks arrive only while the screen is on.
 */
package ru.yandex.yandextraffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

public class StateReceiver extends BroadcastReceiver {

    final PluginService pluginService;

    StateReceiver(final PluginService pluginService) {
        this.pluginService = pluginService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a CONNECTED state starts a refresh; disconnects and missing network info are
            // ignored.
            boolean connected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
            if (connected) {
                Log.d("yandexTraffic", "Connection estabilished");
                Intent updateIntent = new Intent("ru.yandex.yandextraffic.intent.updateAllWidgets");
                // The query part only records why the refresh was asked for, since the service
                // dispatches on the action.
                updateIntent.setData(Uri.parse("yandexTraffic" + "://updateAllWidgets" + "/?connection"));
                pluginService.handleIntent(updateIntent);
            }
        }

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            Log.d("yandexTraffic", "Screen on");
            try {
                Log.d("yandexTraffic", "Enabling tick");
                // Any exception from registering is swallowed so the refresh below is still sent.
                pluginService.registerReceiver(pluginService.timeTickReceiver, pluginService.timeTickFilter);
            } catch (Exception ex) {

            }
            Intent updateIntent = new Intent("ru.yandex.yandextraffic.intent.updateAllWidgets");
            updateIntent.setData(Uri.parse("yandexTraffic" + "://updateAllWidgets" + "/?screen"));
            pluginService.handleIntent(updateIntent);
        }

        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d("yandexTraffic", "Screen off");
            try {
                Log.d("yandexTraffic", "Disabling tick");
                // Unregistering a receiver that is not registered throws, for example on a second
                // screen-off in a row; the catch keeps this silent.
                pluginService.unregisterReceiver(pluginService.timeTickReceiver);
            } catch (Exception ex) {

            }
        }

    }
}
