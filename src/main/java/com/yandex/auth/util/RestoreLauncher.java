package com.yandex.auth.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.R;

import java.lang.ref.WeakReference;

/**
 * Opens the password restore page in a browser. Until the screen that opened it is shown again,
 * it counts as restoring.
 */
public final class RestoreLauncher {
    private static WeakReference<Activity> restoringFrom;

    private RestoreLauncher() {}

    public static void launch(Activity activity, AmConfig config) {
        int base = config != null && config.getAffinity() == AmTypes.Affinity.TEST
                ? R.string.am_url_passport_test : R.string.am_url_passport;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(base) + "restoration/"));
        try {
            activity.startActivity(intent);
            restoringFrom = new WeakReference<Activity>(activity);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * True once for the screen that opened the restore page, when it is shown again.
     */
    public static boolean isRestoring(Activity activity) {
        Activity from = restoringFrom != null ? restoringFrom.get() : null;
        if (from != null && from == activity) {
            restoringFrom = null;
            return true;
        }
        return false;
    }
}
