/*
 * Handles clicks on the home and work blocks of the settings screen. Every click first logs an
 * add-attempt event with the source, the place type and the sign-in state. A signed-out user then
 * gets an auth dialog. A signed-in user is sent to an external maps action to pick a point,
 * starting from the stored place if there is one. The result returns under request code 300 for
 * home and 400 for work.
 */
package ru.yandex.yandextraffic.settings;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.HashMap;

import ru.yandex.account.session.AccountSession;
import ru.yandex.yandextraffic.TrafficApplication;
import ru.yandex.yandextraffic.preferences.NamedLocation;

class MyPlacesAddListener implements View.OnClickListener {
    final SettingsActivity activity;

    MyPlacesAddListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("source", this.activity.sourceName);
        // Any other view leaves "type" out of the event.
        if (v == this.activity.workBlock) {
            map.put("type", "work");
        } else if (v == this.activity.homeBlock) {
            map.put("type", "home");
        }
        if (AccountSession.isSignedIn())
            map.put("authorized", "true");
        else
            map.put("authorized", "false");
        TrafficApplication.logEvent("my-places.add-attempt", map);
        // Logging runs before this check, so signed-out attempts are counted too.
        if (!AccountSession.isSignedIn()) {
            DialogFragment newFragment = new SettingsAuthDialog();
            newFragment.show(activity.getFragmentManager(), "authAlert");
        } else if (v == activity.workBlock || v == activity.homeBlock) {
            Intent intent = new Intent("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND");
            // Zoom is passed as an int extra, while lat and lon below are passed as floats.
            intent.putExtra("zoom", 14);
            try {
                if (v == this.activity.homeBlock) {
                    NamedLocation homePlace = this.activity.prefs.getHomeLocation(this.activity.appWidgetId);
                    if (homePlace != null) {
                        // Coordinates are stored as strings. A value that does not parse throws
                        // NumberFormatException, which the catch below does not handle.
                        float h_lat = Float.parseFloat(homePlace.getLatitude());
                        float h_lon = Float.parseFloat(homePlace.getLongitude());
                        intent.putExtra("lat", h_lat);
                        intent.putExtra("lon", h_lon);
                    }
                    this.activity.startActivityForResult(intent, 300);
                } else {
                    NamedLocation workPlace = this.activity.prefs.getWorkLocation(this.activity.appWidgetId);
                    if (workPlace != null) {
                        float w_lat = Float.parseFloat(workPlace.getLatitude());
                        float w_lon = Float.parseFloat(workPlace.getLongitude());
                        intent.putExtra("lat", w_lat);
                        intent.putExtra("lon", w_lon);
                    }
                    this.activity.startActivityForResult(intent, 400);
                }
            } catch (ActivityNotFoundException e) {
                // Yandex.Maps is not installed: open its store page instead
                Intent marketIntent = new Intent("android.intent.action.VIEW");
                marketIntent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
                // The store page is started in a new task.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(marketIntent);
            }
        }
    }
}
