package ru.yandex.yandextraffic.widgets;

import android.content.Context;

import org.w3c.dom.Element;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.Direction;
import ru.yandex.yandextraffic.preferences.LocationPair;
import ru.yandex.yandextraffic.preferences.WidgetStorage;

/**
 * A plugin widget that also shows the travel time from its home point to its work point.
 */
public class RouteWidget extends Widget {

    RouteWidget(Context context, int appWidgetId, WidgetStorage storage) {
        super(context, appWidgetId, storage);
    }

    public LocationPair getRoute() {
        return new LocationPair(storage.getHomeLocation(appWidgetId), storage.getWorkLocation(appWidgetId), Direction.ToWork);
    }

    /**
     * After the level, stores the route's travel time (cleared when the answer has none).
     */
    @Override
    public boolean update() throws Exception {
        boolean result = super.update();
        String xml = TrafficApi.fetchText(TrafficApi.buildRouteUrl(storage.getUuid(), getRoute(), storage.getCityId(appWidgetId)), context);
        if (xml == null) {
            return false;
        }
        Element jamsTime = firstElement(xml, "r:jamsTime");
        storage.setLastJamsWorkTime(appWidgetId, jamsTime == null ? null : jamsTime.getTextContent());
        return result;
    }
}
