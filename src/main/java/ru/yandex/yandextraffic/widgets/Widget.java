package ru.yandex.yandextraffic.widgets;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetStorage;
import ru.yandex.yandextraffic.tasks.MapImageTask;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

/**
 * A plugin widget showing its city's traffic level. update() fetches the data into the widget
 * store off the main thread; render() redraws the widget on the home screen from that store.
 */
public class Widget {
    protected final Context context;
    protected final int appWidgetId;
    protected final WidgetStorage storage;
    private boolean needsUpdate = false;
    private boolean mapEnabled = false;

    protected Widget(Context context, int appWidgetId, WidgetStorage storage) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.storage = storage;
    }

    /**
     * A widget whose route is enabled and has both points is a RouteWidget.
     */
    public static Widget create(Context context, int appWidgetId) {
        WidgetStorage storage = new WidgetStorage(context);
        if (storage.isRouteWidget(appWidgetId)) {
            return new RouteWidget(context, appWidgetId, storage);
        }
        return new Widget(context, appWidgetId, storage);
    }

    /**
     * Decides whether this pass fetches new data: always when forced or never fetched, otherwise
     * (checkPeriod) once the widget's update period has passed since the last fetch.
     */
    public void preUpdate(boolean checkPeriod, boolean force) {
        Long lastUpdate = storage.getLastUpdateDate(appWidgetId);
        Long period = storage.getUpdatePeriod(appWidgetId);
        needsUpdate = force || lastUpdate == null || lastUpdate == 0
            || (checkPeriod && period != null && System.currentTimeMillis() - lastUpdate >= period);
        // The renderer's layout decides whether the widget shows a map; it is built here, on the
        // main thread, and update() then fetches the map as the current widget does.
        TrafficWidget trafficWidget = WidgetHelper.get(context, appWidgetId);
        mapEnabled = trafficWidget != null && trafficWidget.isMapEnabled();
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    /**
     * Runs off the main thread. Stores the city's traffic level (-1 for a city without a region)
     * and the time it was read. Returns false when the server gave no answer.
     */
    public boolean update() throws Exception {
        City city = City.findById(context, storage.getCityId(appWidgetId));
        if (city == null) {
            return false;
        }
        int level = -1;
        if (city.getRegionId() != null) {
            String xml = TrafficApi.fetchText(TrafficApi.buildYamobileUrl(context, storage.getUuid(), city.getRegionId(), null), context);
            if (xml == null) {
                return false;
            }
            Element jams = firstElement(xml, "jams");
            if (jams != null) {
                level = Integer.parseInt(jams.getAttribute("level"));
            }
        }
        storage.setLastPoints(appWidgetId, level);
        storage.setLastUpdateDate(appWidgetId, System.currentTimeMillis());
        if (mapEnabled) {
            new MapImageTask(context, appWidgetId, false).renderMap();
        }
        return true;
    }

    /**
     * Redraws the widget from the stored data and pushes it to the home screen.
     */
    public void render() {
        TrafficWidget trafficWidget = WidgetHelper.get(context, appWidgetId);
        if (trafficWidget != null) {
            trafficWidget.scheduleUpdate(context, 0);
        }
    }

    public static Element firstElement(String xml, String tagName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return (Element) document.getElementsByTagName(tagName).item(0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + appWidgetId + ", city=" + storage.getCityId(appWidgetId) + "}";
    }
}
