/*
 * Shows a cancellable alert with no title bar, saying the maps package is either missing or unable
 * to build a route, and passes the yes, no and cancel outcomes to listener objects built with this
 * activity.
 */
package ru.yandex.yandextraffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

public class InstallMapsDialog extends Activity {

    /**
     * A NameNotFoundException from the application-info lookup leaves the result false; any
     * successful lookup counts as installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final boolean mapsInstalled = isPackageInstalled(this, "ru.yandex.yandexmaps");
        // The message depends on install state: a missing package gets the not-installed text, and
        // an installed one gets the text saying it does not support routes.
        int messageRes = !mapsInstalled ? R.string.mapsNotInstalled : R.string.mapsNotSupportRoute;
        builder.setCancelable(true)
            .setMessage(messageRes)
            .setPositiveButton(R.string.mapsNotInstalledYesPlease, new YesPleaseListener(InstallMapsDialog.this))
            .setNegativeButton(R.string.mapsNotInstalledNoThanks, new NoThanksListener(InstallMapsDialog.this))
            .setOnCancelListener(new MapsDialogCancelListener(InstallMapsDialog.this))
            .create().show();
    }
}
