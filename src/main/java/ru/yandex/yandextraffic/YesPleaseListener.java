/*
 * Starts a market link for the maps package from the InstallMapsDialog activity. Then, whether or
 * not that start succeeded, it dismisses the dialog and finishes the activity.
 */
package ru.yandex.yandextraffic;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * "Yes please" opens the maps app's market page and closes the install dialog.
 */
public class YesPleaseListener implements DialogInterface.OnClickListener {
    private final InstallMapsDialog activity;

    public YesPleaseListener(InstallMapsDialog activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexmaps")));
        } catch (ActivityNotFoundException ex) {
            // When no app handles market links, a log entry is the only effect; the dialog still
            // closes below.
            Log.e("yandexTraffic", "No market application", ex);
        }
        dialog.dismiss();
        activity.finish();
    }
}
