package ru.yandex.yandextraffic;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Narrows the city list to the typed text. The clear button shows only while there is text.
 */
class CityFilterTextWatcher implements TextWatcher {
    final SelectCityActivity activity;

    CityFilterTextWatcher(SelectCityActivity selectCityActivity) {
        this.activity = selectCityActivity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.activity.adapter.getFilter().filter(s);
        this.activity.clearFilterButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
