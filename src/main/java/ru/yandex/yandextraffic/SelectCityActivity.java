/*
 * Shows the cities from City.getCities in a ListView through a CityListAdapter and wires a text
 * field and a clear button to helper listeners. Each helper receives this activity, and the
 * adapter and both views are package-visible fields the helpers can reach.
 */
package ru.yandex.yandextraffic;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ru.yandex.yandextraffic.preferences.City;

public class SelectCityActivity extends android.support.v7.app.AppCompatActivity {

    CityListAdapter adapter;
    View clearFilterButton;
    TextView cityFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_city);

        ListView cityList = (ListView) findViewById(R.id.city_list);
        adapter = new CityListAdapter(this, City.getCities(this));
        cityList.setAdapter(adapter);
        cityList.setOnItemClickListener(new CityClickListener(this));

        clearFilterButton = findViewById(R.id.clear_city_filter);
        clearFilterButton.setOnClickListener(new ClearClickListener(this));

        cityFilter = (TextView) findViewById(R.id.city_filter);
        cityFilter.addTextChangedListener(new CityFilterTextWatcher(this));

        // Focus starts on the list rather than on the filter field.
        cityList.requestFocus();
    }
}
