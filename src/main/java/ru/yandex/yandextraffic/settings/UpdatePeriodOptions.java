/*
 * Holds the period choices in display order, mapping label to minutes. A localized "manually"
 * entry maps to 0, followed by 5, 10, 30 and 60 with a localized minute word appended.
 */
package ru.yandex.yandextraffic.settings;

import java.util.LinkedHashMap;

import ru.yandex.yandextraffic.R;

class UpdatePeriodOptions extends LinkedHashMap<String, Integer> {
    final UpdatePeriodDialog dialog;

    UpdatePeriodOptions(UpdatePeriodDialog dialog) {
        this.dialog = dialog;
        // Resources are read here, so the dialog must already be attached to an activity.
        put(this.dialog.getResources().getString(R.string.settings_update_period_manually), 0);
        put("5 " + this.dialog.getResources().getString(R.string.timeMinute3), 5);
        put("10 " + this.dialog.getResources().getString(R.string.timeMinute3), 10);
        put("30 " + this.dialog.getResources().getString(R.string.timeMinute3), 30);
        put("60 " + this.dialog.getResources().getString(R.string.timeMinute3), 60);
    }
}
