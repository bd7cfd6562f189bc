/*
 * Checks the dialog activity that offers installing the maps app. The positive button opens the
 * app's store page and finishes the activity; the negative button or a cancel only finishes it.
 * Each case opens a fresh activity and reads the dialog Robolectric recorded last.
 */
package ru.yandex.yandextraffic;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallMapsDialogTest {

    private InstallMapsDialog open() {
        // setup() drives the activity through resume, so the dialog it shows is already recorded
        // by the time this returns.
        return Robolectric.buildActivity(InstallMapsDialog.class).setup().get();
    }

    @Test
    public void yesOpensTheMarketPageAndCloses() {
        InstallMapsDialog activity = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mapsNotInstalled), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ru.yandex.yandexmaps", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noAndCancelJustClose() {
        InstallMapsDialog activity = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        // A second activity for the cancel path; getLatestAlertDialog now returns its dialog.
        activity = open();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
