/*
 * Shows a titled list of update periods and reports the chosen number of minutes to the hosting
 * activity. Labels come from an insertion-ordered map built once per fragment instance, so list
 * positions match the order of its values. The hosting activity must implement
 * OnPeriodSelectedListener.
 */
package ru.yandex.yandextraffic.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.util.LinkedHashMap;

import ru.yandex.yandextraffic.R;

public class UpdatePeriodDialog
        extends DialogFragment {

    public interface OnPeriodSelectedListener {
        void onPeriodSelected(int selectedPeriod);
    }

    LinkedHashMap<String, Integer> periodOptions;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        initPeriodOptions();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.settings_update_period_label))
               .setItems(periodOptions.keySet().toArray(new String[periodOptions.size()]),
                  new UpdatePeriodItemListener(this));

        return builder.create();
    }

    private void initPeriodOptions() {
        // The map is created lazily because building it reads the fragment's resources.
        if (periodOptions == null) {
            periodOptions = new UpdatePeriodOptions(this);
        }
    }

}
