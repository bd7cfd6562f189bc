package ru.yandex.yandextraffic.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.Preference;

/**
 * Asks the maps app for the home point; the answer comes back to the activity with request
 * code 300. Without the maps app the install dialog opens.
 */
public class HomeAddressClickListener implements Preference.OnPreferenceClickListener {
    private final RoutePreferencesActivity activity;

    public HomeAddressClickListener(RoutePreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND");
        intent.putExtra("zoom", 14);
        if (activity.homeLocation != null) {
            intent.putExtra("lat", Float.valueOf(activity.homeLocation.getLatitude()));
            intent.putExtra("lon", Float.valueOf(activity.homeLocation.getLongitude()));
        }
        try {
            activity.startActivityForResult(intent, 300);
        } catch (ActivityNotFoundException ex) {
            RoutePreferencesActivity.openInstallMapsDialog(activity);
        }
        return true;
    }
}
