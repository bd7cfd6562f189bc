package ru.yandex.yandextraffic.preferences;

import android.content.DialogInterface;

/**
 * Declines the city warning: the city list stays open for another choice.
 */
public class OnlyRoutePointsCancelListener implements DialogInterface.OnClickListener {
    private final CityPreferencesActivity activity;

    public OnlyRoutePointsCancelListener(CityPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
