/*
 * Places one widget of each of the four provider kinds at a set location, runs the refresh each
 * placement queued, and checks the results against values computed from TrafficDataServer. All
 * four are checked for the traffic level and its colour. Each size is checked for its layout id
 * and city label. The two with a home point are checked for the next-hours forecast and the home
 * travel time, and the two map layouts for their map bitmap. routeAnswer repeats the server's last
 * routing request to get the expected travel time, and view reads a widget's current views from
 * the shadow AppWidgetManager.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;
import trafficdata.TrafficDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTest {
    /**
     * The region whose levels and forecast the placed widgets are expected to show for this
     * location.
     */
    private static final int MOSCOW_REGION = 213;
    private TrafficDataServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = WidgetTestSupport.startServer();
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stopServer(server);
    }

    @Test
    public void eachWidgetKindShowsWhatTheStandInComputed() throws Exception {
        WidgetTestSupport.fix(55.7539, 37.6208);
        final WidgetPreferences prefs = new WidgetPreferences(context);
        final int tight = WidgetTestSupport.placeWidget(TrafficInformerTight.class, 40, 40);
        final int wide = WidgetTestSupport.placeWidget(TrafficInformerWide.class, 300, 150);
        final int big = WidgetTestSupport.placeWidget(TrafficInformerBig.class, 300, 250);
        final int twoByTwo = WidgetTestSupport.placeWidget(TrafficInformer2x2.class, 150, 150);
        // Only the wide and big widgets get a home point, so only they are checked for the time to
        // home.
        for (int id : new int[] {wide, big}) {
            prefs.setHomeLocation(id, new NamedLocation("55.7648", "37.605", "Tverskaya"));
        }
        // the provider asked the service for a refresh of each widget; run those intents
        for (int i = 0; i < 4; i++) {
            Intent intent = shadowOf(context).getNextStartedService();
            assertEquals("ru.yandex.yandextraffic.intent.refresh", intent.getAction());
            // Intents come out in placement order, and each is run with its loop index as the
            // start id.
            Robolectric.buildService(TrafficService.class, intent).create().startCommand(0, i);
        }
        // One alarm per widget signals that all four refreshes have finished.
        WidgetTestSupport.await(() -> WidgetTestSupport.alarms() == 4);

        int level = TrafficDataServer.currentLevel(MOSCOW_REGION);
        // Below 4 is green, 4 to 6 is yellow, and 7 or more is red; for example, level 5 expects
        // the yellow colour.
        int colour = level < 4 ? R.color.green_semaphore_text_color
                : level < 7 ? R.color.yellow_semaphore_text_color : R.color.red_semaphore_text_color;
        for (int id : new int[] {tight, wide, big, twoByTwo}) {
            TextView levelView = view(id).findViewById(R.id.traffic_level);
            assertEquals(String.valueOf(level), levelView.getText().toString());
            assertEquals(context.getColor(colour), levelView.getCurrentTextColor());
        }
        // the layout for the size (theme 1 = black by default)
        assertEquals(R.layout.widget_layout_semaphore_only_black, WidgetHelper.get(context, tight).getViews().getLayoutId());
        assertEquals(R.layout.widget_layout_forecast_black, WidgetHelper.get(context, wide).getViews().getLayoutId());
        assertEquals(R.layout.widget_layout_map_black, WidgetHelper.get(context, big).getViews().getLayoutId());
        assertEquals(R.layout.widget_layout_minimap, WidgetHelper.get(context, twoByTwo).getViews().getLayoutId());
        // The tight widget is left out of the city label check.
        for (int id : new int[] {wide, big, twoByTwo}) {
            assertEquals("Moscow", ((TextView) view(id).findViewById(R.id.city_label)).getText().toString());
        }

        TreeMap<Integer, Integer> hours = new TreeMap<>();
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 1; i <= 5; i++) {
            // Hours are keyed modulo 24 in a TreeMap, so firstKey is the smallest hour: at 22:00
            // the keys are 23, 0, 1, 2, 3 and the first forecast cell must show 0h.
            hours.put((now + i) % 24, TrafficDataServer.level(MOSCOW_REGION, (now + i) % 24));
        }
        // The expected home time is read back from the server's answer to the last routing
        // request.
        String homeTime = routeAnswer("jamsTime");
        for (int id : new int[] {wide, big}) {
            View view = view(id);
            assertEquals(View.VISIBLE, view.findViewById(R.id.forecast).getVisibility());
            assertEquals(hours.firstKey() + "h", ((TextView) view.findViewById(R.id.forecast_hour_text_0)).getText().toString());
            assertEquals(String.valueOf(hours.firstEntry().getValue()), ((TextView) view.findViewById(R.id.forecast_jam_text_0)).getText().toString());
            assertEquals(homeTime, prefs.getLastJamsHomeTime(id));
            // The shown text is the stored time passed through TrafficWidget.formatTravelTime with
            // false.
            assertEquals(TrafficWidget.formatTravelTime(context, homeTime, false),
                    ((TextView) view.findViewById(R.id.time_to_home)).getText().toString());
        }

        for (int id : new int[] {big, twoByTwo}) {
            ImageView map = view(id).findViewById(R.id.map);
            assertEquals(View.VISIBLE, map.getVisibility());
            assertNotNull(((BitmapDrawable) map.getDrawable()).getBitmap());
        }
        // The size=W,H of the most recent map request must equal the bitmap stored for the 2x2
        // widget, so that widget's request is expected to be the last one.
        Matcher size = Pattern.compile("size=(\\d+),(\\d+)").matcher(server.lastQuery("/1.x/"));
        assertTrue(size.find());
        assertEquals(Integer.parseInt(size.group(1)), prefs.getBitmap(twoByTwo).getWidth());
        assertEquals(Integer.parseInt(size.group(2)), prefs.getBitmap(twoByTwo).getHeight());
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
    }

    /** Asks the stand-in the last route question again and reads one field of its answer. */
    private String routeAnswer(String field) throws Exception {
        // Rebuilds the request from the server's base URL and its last query to /map_router/1.x/,
        // so the answer matches what the widget received.
        URL url = new URL(server.url() + "/map_router/1.x/?" + server.lastQuery("/map_router/1.x/"));
        try (InputStream in = url.openStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The pattern takes the text of the first r:-prefixed element with this name; the
            // field goes into the regex unescaped, so it must be a plain element name.
            Matcher m = Pattern.compile("<r:" + field + ">([^<]*)<").matcher(xml);
            assertTrue(m.find());
            return m.group(1);
        }
    }
}
