package ru.yandex.yandextraffic.settings;

import android.view.View;

import ru.yandex.yandextraffic.R;

class BuildLabelClickListener implements View.OnClickListener {
    final SettingsActivity activity;

    BuildLabelClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The build label shows up after the fifth tap
        this.activity.buildLabelTaps++;
        // Taps one to four only count. From the fifth tap on, the label is made visible.
        if (this.activity.buildLabelTaps <= 4) {
            return;
        }
        this.activity.findViewById(R.id.build_label).setVisibility(View.VISIBLE);
    }
}
