/*
 * onClick takes one of three paths from the activity's state: the route switch is off, a point is
 * missing, or a background check runs. The check builds a home-to-work pair and asks the route
 * server through TrafficApi on a worker thread. It then hands true or false to
 * activity.onRouteVerified on the UI thread.
 */
package ru.yandex.yandextraffic.preferences;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import org.w3c.dom.Element;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.widgets.Widget;

/**
 * The route step's button. Without a route the time step opens at once. With a route both points
 * are needed, and the route server must find a route of some length between them (onRouteVerified).
 */
public class PlaceWidgetClickListener implements View.OnClickListener {
    private final RoutePreferencesActivity activity;

    public PlaceWidgetClickListener(RoutePreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!activity.enableRoutePreference.isChecked()) {
            activity.startTimePreferences(false, null);
        } else if (activity.homeLocation == null || activity.workLocation == null) {
            RoutePreferencesActivity.showToast(activity, R.string.routePointsMissing);
        } else {
            // Only the ToWork direction is checked. The uuid is read here on the UI thread and
            // captured for the task together with the pair.
            final LocationPair route = new LocationPair(activity.homeLocation, activity.workLocation, Direction.ToWork);
            final String uuid = activity.settings.getUuid();
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        String xml = TrafficApi.fetchText(TrafficApi.buildRouteUrl(uuid, route, null), activity);
                        // A null response or a reply without an r:length element counts as not
                        // verified.
                        Element length = xml == null ? null : Widget.firstElement(xml, "r:length");
                        // The length must parse as a number above zero. "0" or "0.0" gives false,
                        // and non-numeric text throws NumberFormatException, which the catch turns
                        // into false.
                        return length != null && Double.parseDouble(length.getTextContent()) > 0;
                    } catch (Exception ex) {
                        Log.e("yandexTraffic", "Error verifying route", ex);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean verified) {
                    // This runs on the UI thread. verified is never null here, since every path in
                    // doInBackground returns a boolean.
                    activity.onRouteVerified(verified);
                }
            }.execute();
        }
    }
}
