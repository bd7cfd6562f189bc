/*
 * Clears the activity's city search field when the clear button is tapped; it keeps no state of
 * its own.
 */
package ru.yandex.yandextraffic;

import android.view.View;

class ClearClickListener implements View.OnClickListener {
    final SelectCityActivity activity;

    ClearClickListener(SelectCityActivity selectCityActivity) {
        this.activity = selectCityActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.cityFilter.setText("");
    }
}
