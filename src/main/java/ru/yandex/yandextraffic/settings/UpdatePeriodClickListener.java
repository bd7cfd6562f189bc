/*
 * Each click shows a new UpdatePeriodDialog tagged "updatePeriodDialog". The chosen period comes
 * back through the activity's OnPeriodSelectedListener callback.
 */
package ru.yandex.yandextraffic.settings;

import android.app.DialogFragment;
import android.view.View;

class UpdatePeriodClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    UpdatePeriodClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogFragment newFragment = new UpdatePeriodDialog();
        newFragment.show(this.activity.getFragmentManager(), "updatePeriodDialog");
    }
}
