package ru.yandex.yandextraffic.preferences;

import android.content.DialogInterface;

/**
 * Declines the city warning: the city list stays open for another choice.
 */
public class BetterTypeCancelListener implements DialogInterface.OnClickListener {
    private final CityPreferencesActivity activity;

    public BetterTypeCancelListener(CityPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
