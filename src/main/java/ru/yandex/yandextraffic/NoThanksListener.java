/*
 * A dialog button handler that closes the dialog and ends the InstallMapsDialog activity; which
 * button was pressed is not checked.
 */
package ru.yandex.yandextraffic;

import android.content.DialogInterface;

/**
 * "No thanks" closes the install dialog.
 */
public class NoThanksListener implements DialogInterface.OnClickListener {
    private final InstallMapsDialog activity;

    public NoThanksListener(InstallMapsDialog activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before finish, so it is not left attached to a finishing
        // activity.
        dialog.dismiss();
        activity.finish();
    }
}
