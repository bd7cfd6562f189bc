package ru.yandex.yandextraffic.preferences;

import android.content.DialogInterface;

/**
 * Closes the route check failure dialog; the route step stays open.
 */
public class RouteFailedCloseListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
