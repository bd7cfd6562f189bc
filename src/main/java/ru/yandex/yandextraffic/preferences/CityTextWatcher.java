/*
 * Each edit of the search field is passed, trimmed, to the filter of the activity's list adapter.
 * The other two TextWatcher callbacks do nothing.
 */
package ru.yandex.yandextraffic.preferences;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Filterable;

/**
 * Narrows the city list to the names containing the typed text.
 */
public class CityTextWatcher implements TextWatcher {
    private final CityPreferencesActivity activity;

    public CityTextWatcher(CityPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The adapter must implement Filterable or the cast throws. Trimming makes "  Mos " filter the
     * same as "Mos", and blank text filters with "".
     */
    @Override
    public void afterTextChanged(Editable s) {
        ((Filterable) activity.getListAdapter()).getFilter().filter(s.toString().trim());
    }
}
