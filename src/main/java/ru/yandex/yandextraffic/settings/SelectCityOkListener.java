/*
 * Handles the select-city dialog's confirm button. It asks the hosting activity to open city
 * selection through onChooseCity, then dismisses the dialog.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class SelectCityOkListener implements View.OnClickListener {
    final SelectCityDialog fragment;
    final ConfirmDialog dialog;

    SelectCityOkListener(SelectCityDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((SelectCityDialog.SelectCityDialogListener)fragment.getActivity()).onChooseCity();
        dialog.dismiss();
    }
}
