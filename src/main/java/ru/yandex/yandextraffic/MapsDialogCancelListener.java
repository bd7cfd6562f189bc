/*
 * When the dialog is cancelled, for example by the back key, the InstallMapsDialog activity that
 * hosts it is finished.
 */
package ru.yandex.yandextraffic;

import android.content.DialogInterface;

/**
 * Cancelling the install dialog closes it.
 */
public class MapsDialogCancelListener implements DialogInterface.OnCancelListener {
    private final InstallMapsDialog activity;

    public MapsDialogCancelListener(InstallMapsDialog activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
