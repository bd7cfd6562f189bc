/*
 * Handles a tap on the settings header. It returns the widget id to the caller, then either
 * confirms the configuration and finishes, or, when this widget has no city yet, marks the result
 * cancelled and asks for a city.
 */
package ru.yandex.yandextraffic.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

class HeaderClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    HeaderClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        Intent resultValue = new Intent();

        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);

        // With no city the activity stays open with RESULT_CANCELED. SelectCityDialog then either
        // finishes it or opens city selection.
        if (activity.prefs.getCityId(activity.appWidgetId) == null) {
            activity.setResult(Activity.RESULT_CANCELED, resultValue);
            new SelectCityDialog().show(activity.getFragmentManager(), "selectCityAlert");
        } else {
            activity.reportWidgetSettings();
            activity.prefs.setWidgetOnScreen(activity.appWidgetId, true);
            activity.setResult(Activity.RESULT_OK, resultValue);
            activity.finish();
        }
    }
}
