/*
 * Finds the tapped row's period by its position among the option map's values. The listener passes
 * it to the activity cast to OnPeriodSelectedListener and then dismisses the dialog. For example,
 * row 2 gives 10.
 */
package ru.yandex.yandextraffic.settings;

import android.content.DialogInterface;

class UpdatePeriodItemListener implements DialogInterface.OnClickListener {
    final UpdatePeriodDialog dialog;

    UpdatePeriodItemListener(UpdatePeriodDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        int selectedPeriod = (Integer) this.dialog.periodOptions.values().toArray()[which];
        ((UpdatePeriodDialog.OnPeriodSelectedListener) this.dialog.getActivity()).onPeriodSelected(selectedPeriod);
        dialogInterface.dismiss();
    }
}
