package ru.yandex.yandextraffic.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.Preference;

import ru.yandex.yandextraffic.R;

/**
 * Shows the route from the home point to the work point in the maps app. Without both points a
 * hint is shown; without the maps app the install dialog opens.
 */
public class ShowRouteClickListener implements Preference.OnPreferenceClickListener {
    private final RoutePreferencesActivity activity;

    public ShowRouteClickListener(RoutePreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (activity.homeLocation == null || activity.workLocation == null) {
            RoutePreferencesActivity.showToast(activity, R.string.routePointsMissing);
            return true;
        }
        Intent intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
        intent.putExtra("lat_from", Float.valueOf(activity.homeLocation.getLatitude()));
        intent.putExtra("lon_from", Float.valueOf(activity.homeLocation.getLongitude()));
        intent.putExtra("lat_to", Float.valueOf(activity.workLocation.getLatitude()));
        intent.putExtra("lon_to", Float.valueOf(activity.workLocation.getLongitude()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            RoutePreferencesActivity.openInstallMapsDialog(activity);
        }
        return true;
    }
}
