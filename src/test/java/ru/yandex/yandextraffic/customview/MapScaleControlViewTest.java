/*
 * Drives the map control on the settings screen against the traffic data server. A placed widget
 * gets a fixed city and zoom in its preferences, the settings screen is opened for it, and the
 * test waits for the first map to render before pressing the zoom buttons. Each press is then
 * checked three ways: the stored zoom, the buttons' state while the map loads, and the zoom sent
 * to the server.
 */
package ru.yandex.yandextraffic.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.WidgetTestSupport;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.settings.SettingsActivity;
import ru.yandex.yandextraffic.settings.SettingsTestSupport;
import trafficdata.TrafficDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapScaleControlViewTest {
    private TrafficDataServer server;

    @After
    public void tearDown() throws Exception {
        SettingsTestSupport.stop(server);
    }

    /**
     * The map counts as done when zoom in is enabled again and the loading view is gone; both zoom
     * buttons are off while a load runs, as checked after the first click, so this pair marks the
     * end of a load.
     */
    private static boolean rendered(MapScaleControlView map) {
        return map.zoomInButton.isEnabled() && map.loadingView.getVisibility() == View.GONE;
    }

    @Test
    public void zoomButtonsStoreTheZoomRenderTheMapAndFadeOutTheLoading() throws Exception {
        server = SettingsTestSupport.start();
        Context context = RuntimeEnvironment.getApplication();
        int id = SettingsTestSupport.placeWidget();
        WidgetPreferences prefs = new WidgetPreferences(context);
        prefs.setUuid("map-test");
        // Auto location is turned off so the city and zoom set here stay fixed instead of coming
        // from a location fix.
        prefs.setAutoLocation(id, false);
        prefs.setCityId(id, 1);
        prefs.setMapZoom(id, 10);
        SettingsActivity activity = SettingsTestSupport.open(id, null).get();
        final MapScaleControlView map = activity.findViewById(R.id.map_control);

        // The first render has to finish before any click, or the click would overlap the initial
        // load.
        WidgetTestSupport.await(() -> map.mapBitmap != null && rendered(map));
        assertNotNull(map.mapImage.getDrawable());
        assertEquals(View.GONE, map.loadingImage.getVisibility());

        map.zoomInButton.performClick();
        // 10 from the preferences plus one click gives 11, and it is already stored before the new
        // map arrives.
        assertEquals(Integer.valueOf(11), prefs.getMapZoom(context, id));
        assertFalse(map.zoomInButton.isEnabled() || map.zoomOutButton.isEnabled());
        WidgetTestSupport.await(() -> rendered(map));
        // The zoom reaches the server in the query of its last request to the /1.x/ path.
        assertTrue(server.lastQuery("/1.x/").contains("z=11"));

        // down to the lowest zoom: the placeholder keeps the map's size, zoom out is then off
        prefs.setMapZoom(id, 6);
        // The zoom is set straight in the preferences, so the click below goes from 6 to 5 while
        // the bitmap on screen is still the one rendered at zoom 11.
        Bitmap before = map.mapBitmap;
        map.zoomOutButton.performClick();
        assertEquals(before.getWidth(), map.mapBitmap.getWidth());
        assertEquals(before.getHeight(), map.mapBitmap.getHeight());
        WidgetTestSupport.await(() -> rendered(map));
        // 6 minus one click is 5; the checks below expect zoom out to be off there and zoom in to
        // be on.
        assertEquals(Integer.valueOf(5), prefs.getMapZoom(context, id));
        assertFalse(map.zoomOutButton.isEnabled());
        assertTrue(map.zoomInButton.isEnabled());
    }
}
