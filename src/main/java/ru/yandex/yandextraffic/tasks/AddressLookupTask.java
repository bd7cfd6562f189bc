package ru.yandex.yandextraffic.tasks;

import android.os.AsyncTask;
import android.util.Log;

import org.w3c.dom.Element;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.RoutePreferencesActivity;
import ru.yandex.yandextraffic.widgets.Widget;

/**
 * Looks up the address of a point on the geocode server (as GeocodeTask does for the settings
 * screen) and shows it as that point's summary. Nothing changes when the lookup fails.
 */
public class AddressLookupTask extends AsyncTask<Void, Void, String> {
    private final RoutePreferencesActivity activity;
    private final NamedLocation point;

    public AddressLookupTask(RoutePreferencesActivity activity, NamedLocation point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String xml = TrafficApi.fetchText(TrafficApi.buildGeocodeUrl(activity.settings.getUuid(), point), activity);
            Element object = xml == null ? null : Widget.firstElement(xml, "object");
            return object == null ? null : object.getAttribute("title");
        } catch (Exception ex) {
            Log.e("yandexTraffic", "Error looking up address", ex);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            activity.updateAddressSummary(point, address);
        }
    }
}
