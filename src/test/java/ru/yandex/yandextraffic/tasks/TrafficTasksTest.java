/*
 * Runs UuidTask, LevelUpdateTask and CityDetectTask against the traffic data server started by
 * WidgetTestSupport. Each test checks what the tasks store in WidgetPreferences and what their
 * queries send. Because execute returns before a task finishes, every check first waits with
 * WidgetTestSupport.await for the stored value or for the task's FINISHED status.
 */
package ru.yandex.yandextraffic.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.yandex.yandextraffic.WidgetTestSupport;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import trafficdata.TrafficDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficTasksTest {
    private TrafficDataServer server;
    private Application context;
    private WidgetPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = WidgetTestSupport.startServer();
        prefs = new WidgetPreferences(context);
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stopServer(server);
    }

    @Test
    public void uuidIsIssuedOnceAndSentWithTheLevelRequest() throws Exception {
        new UuidTask(context).execute();
        WidgetTestSupport.await(() -> prefs.getUuid() != null);
        String uuid = prefs.getUuid();
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertTrue(server.lastQuery("/yamobile/get").startsWith("gzip=true&app_platform=android&app_version=10&"));

        // Gives widget 7 the value 2, which the level request must send as geocode=2.
        prefs.setCityId(7, 2);
        new LevelUpdateTask(context, 7, true).execute();
        // A value of -1 means no points have been stored yet for the widget, so the wait ends once
        // the level is saved.
        WidgetTestSupport.await(() -> prefs.getLastPoints(7) != -1);
        assertTrue(server.lastQuery("/yamobile/get").contains("geocode=2&uuid=" + uuid + "&"));
        assertEquals(TrafficDataServer.currentLevel(2), (int) prefs.getLastPoints(7));
        // The uuid is unchanged after the level request, so it was issued only once.
        assertEquals(uuid, prefs.getUuid());
    }

    /**
     * Builds a gps fix and returns the city id stored for the widget, or null when detection
     * stored none. Each case uses its own widget id so that it cannot read another case's result.
     */
    private Integer detect(int widgetId, double latitude, double longitude) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        CityDetectTask task = new CityDetectTask(context, widgetId, null, location);
        task.execute();
        WidgetTestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return prefs.getCityId(widgetId);
    }

    @Test
    public void cityIsTheBoxHoldingTheFixElseTheNearestWithinReach() throws Exception {
        assertEquals(Integer.valueOf(1), detect(1, 55.80, 37.50));   // inside the Moscow box
        assertEquals(Integer.valueOf(1), detect(2, 55.45, 37.60));   // south of the box, near enough
        assertEquals(Integer.valueOf(9), detect(3, 43.60, 39.73));   // a city without region id is found too
        assertNull(detect(4, 48.85, 2.35));                          // far from every city
    }
}
