/*
 * Handles a tap on a city row: it reads the tapped City from the list, returns its id to the
 * calling activity as a result extra, and closes the selection screen.
 */
package ru.yandex.yandextraffic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import ru.yandex.yandextraffic.preferences.City;

class CityClickListener implements AdapterView.OnItemClickListener {
    final SelectCityActivity activity;

    CityClickListener(SelectCityActivity selectCityActivity) {
        this.activity = selectCityActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item is cast to City, so the list's adapter must hold City objects at every
        // position.
        City city = (City)adapterView.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.putExtra("ru.yandex.yandextraffic.selectcityactivity.city_id", city.getId());
        // The caller reads the city id extra.
        this.activity.setResult(Activity.RESULT_OK, intent);
        // finish comes after setResult so the result set above is the one delivered when the
        // activity closes.
        this.activity.finish();
    }
}
