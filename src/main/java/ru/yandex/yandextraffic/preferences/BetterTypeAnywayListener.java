package ru.yandex.yandextraffic.preferences;

import android.content.DialogInterface;

/**
 * "Anyway" on the city warning: goes on to the next step with the chosen city.
 */
public class BetterTypeAnywayListener implements DialogInterface.OnClickListener {
    private final CityPreferencesActivity activity;
    private final City city;

    public BetterTypeAnywayListener(CityPreferencesActivity activity, City city) {
        this.activity = activity;
        this.city = city;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.openNextStep(city);
    }
}
