/*
 * Handles the select-city dialog's cancel button. It reports the cancellation to the hosting
 * activity, which in SettingsActivity finishes the screen, then dismisses the dialog.
 */
package ru.yandex.yandextraffic.settings;

import android.view.View;

class SelectCityCancelListener implements View.OnClickListener {
    final SelectCityDialog fragment;
    final ConfirmDialog dialog;

    SelectCityCancelListener(SelectCityDialog fragment, ConfirmDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        ((SelectCityDialog.SelectCityDialogListener)fragment.getActivity()).onCitySelectCancelled();
        dialog.dismiss();
    }
}
