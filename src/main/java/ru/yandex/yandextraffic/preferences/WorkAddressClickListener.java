package ru.yandex.yandextraffic.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.preference.Preference;

/**
 * Asks the maps app for the work point; the answer comes back to the activity with request
 * code 400. Without the maps app the install dialog opens.
 */
public class WorkAddressClickListener implements Preference.OnPreferenceClickListener {
    private final RoutePreferencesActivity activity;

    public WorkAddressClickListener(RoutePreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND");
        intent.putExtra("zoom", 14);
        if (activity.workLocation != null) {
            intent.putExtra("lat", Float.valueOf(activity.workLocation.getLatitude()));
            intent.putExtra("lon", Float.valueOf(activity.workLocation.getLongitude()));
        }
        try {
            activity.startActivityForResult(intent, 400);
        } catch (ActivityNotFoundException ex) {
            RoutePreferencesActivity.openInstallMapsDialog(activity);
        }
        return true;
    }
}
