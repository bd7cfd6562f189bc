/*
 * Clicks views of one placed TrafficInformerBig widget and checks what TrafficService does with
 * the intent each click sends. setUp starts the TrafficDataServer, sets the location and places
 * the widget through WidgetTestSupport, then discards the refresh the placement queued. click()
 * performs the click, checks that the resulting service intent targets TrafficService with this
 * widget's id, runs the service and idles the main looper. Tests then read the next started
 * activity, the widget's stored preferences and its rendered view, storing home or work points
 * between clicks to switch branches.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
import ru.yandex.yandextraffic.settings.SettingsActivity;
import trafficdata.TrafficDataServer;

/** Each click on a placed widget goes to TrafficService as a PendingIntent and does what is coded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficServiceTest {
    private Application context;
    private WidgetPreferences prefs;
    /**
     * The id the widget was placed under; every click intent must carry it.
     */
    private int id;
    private TrafficDataServer server;

    @Before
    public void setUp() throws Exception {
        server = WidgetTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        prefs = new WidgetPreferences(context);
        // This location is the route start expected in the maps URIs below (lat_from=55.7539,
        // lon_from=37.6208).
        WidgetTestSupport.fix(55.7539, 37.6208);
        id = WidgetTestSupport.placeWidget(TrafficInformerBig.class, 300, 250);
        // Each getNextStartedService call removes one queued intent, so the loop empties the queue
        // and click() later sees only its own click's intent.
        while (shadowOf(context).getNextStartedService() != null) {
            // the placement's own refresh is not needed here
        }
    }

    @After
    public void tearDown() {
        WidgetTestSupport.stopServer(server);
    }

    /** Clicks a view of the widget and runs the service with the intent the click sent. */
    private Intent click(int viewId) {
        // The view comes from the layout the shadow AppWidgetManager holds for the id, so the
        // click goes through the PendingIntent bound by the last widget update.
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(viewId);
        // performClick returns true only when a click listener was set, so this fails if the view
        // has no PendingIntent attached.
        assertTrue(view.performClick());
        // Idling lets the PendingIntent be sent before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(TrafficService.class.getName(), sent.getComponent().getClassName());
        assertEquals(id, sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Robolectric.buildService(TrafficService.class, sent).create().startCommand(0, 1);
        // After this idle, the activities and widget updates the service posted are visible to the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    @Test
    public void semaphoreAndMapOpenTheMapsAppOrTheRouteOfTheChosenDirection() {
        assertEquals("ru.yandex.yandextraffic.intent.showMapsApplication", click(R.id.semaphore_image).getAction());
        Intent maps = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("yandexmaps://?&utm_source=widget&utm_medium=traffic&utm_term=4*3", maps.getDataString());

        // The map click has its own action suffix and is tagged utm_medium=map.
        assertEquals("ru.yandex.yandextraffic.intent.showMapsApplication.from_map", click(R.id.map).getAction());
        assertEquals("yandexmaps://?&utm_source=widget&utm_medium=map&utm_term=4*3",
                shadowOf(context).getNextStartedActivity().getDataString());

        prefs.setHomeLocation(id, new NamedLocation("55.7648", "37.605", "Tverskaya"));
        click(R.id.semaphore_image);
        Intent route = shadowOf(context).getNextStartedActivity();
        // Once a home point is stored, the same click targets the maps package with a route whose
        // lat_to/lon_to are home's, whose lat_from/lon_from are the current location's, and whose
        // medium is home.
        assertEquals("ru.yandex.yandexmaps", route.getPackage());
        assertEquals("yandexmaps://?lat_to=55.7648&lon_to=37.605&lat_from=55.7539&lon_from=37.6208"
                + "&utm_source=widget&utm_medium=home&utm_term=4*3", route.getDataString());
    }

    @Test
    public void routeClicksOpenTheRouteOrAskForTheMissingPoint() {
        assertEquals("ru.yandex.yandextraffic.intent.open_route_home", click(R.id.time_to_home).getAction());
        // No home point is set, so the home-time click opens SettingsActivity with ASK_HOME_POINT
        // for this widget instead of a route.
        Intent ask = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("ru.yandex.yandexmaps.action.ASK_HOME_POINT", ask.getAction());
        assertEquals(id, ask.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        prefs.setWorkLocation(id, new NamedLocation("55.7498", "37.5371", "City"));
        assertEquals("ru.yandex.yandextraffic.intent.open_route_work", click(R.id.work_label).getAction());
        // With a work point stored, the work label opens a route whose destination is that point.
        assertTrue(shadowOf(context).getNextStartedActivity().getDataString()
                .startsWith("yandexmaps://?lat_to=55.7498&lon_to=37.5371&"));

        // no maps app installed: the store page of the maps app instead
        shadowOf(context).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.yandex.yandexmaps"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        // A ResolveInfo is registered only for the store URI; with checkActivities on, the maps
        // route no longer resolves and the click is expected to start the market details page.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        click(R.id.work_label);
        assertEquals(market.getData(), shadowOf(context).getNextStartedActivity().getData());
    }

    @Test
    public void settingsClickOpensTheSettingsOfThisWidget() {
        assertEquals("ru.yandex.yandextraffic.intent.open_settings", click(R.id.settings).getAction());
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // A Service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void directionButtonsSwitchTheShownCommuteBlockAtOnce() {
        prefs.setHomeLocation(id, new NamedLocation("55.7648", "37.605", "Tverskaya"));
        prefs.setWorkLocation(id, new NamedLocation("55.7498", "37.5371", "City"));
        assertEquals("ru.yandex.yandexmaps.action.DIRECTION_WORK", click(R.id.to_work_switcher).getAction());
        // The work switcher stores 222 as the last direction and swaps the blocks at once; the
        // home switcher below stores 422.
        assertEquals(222, prefs.getLastDirection(id));
        // The View is fetched once and checked again after the second click, so both switches must
        // update the same view.
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.to_work_block).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.to_home_block).getVisibility());

        assertEquals("ru.yandex.yandexmaps.action.DIRECTION_HOME", click(R.id.to_home_switcher).getAction());
        assertEquals(422, prefs.getLastDirection(id));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.to_home_block).getVisibility());
    }

    @Test
    public void refreshClickShowsTheSpinnerAndCountsAsAUserRefresh() throws Exception {
        // within 2 km of home and no direction button pressed lately: the way to work is shown
        prefs.setHomeLocation(id, new NamedLocation("55.7648", "37.605", "Tverskaya"));
        // The location (55.7539, 37.6208) is about 1.6 km from home (about 1.2 km north-south and
        // 1.0 km east-west) and work is far off, so the refresh picks the way to work and stores
        // 222, the same value the work switcher stores.
        prefs.setWorkLocation(id, new NamedLocation("55.6", "37.3", "Far"));
        Intent sent = click(R.id.refresh);
        assertEquals(222, prefs.getLastDirection(id));
        assertEquals("ru.yandex.yandextraffic.intent.refresh", sent.getAction());
        assertEquals(TrafficService.RefreshSource.USER, sent.getSerializableExtra("ru.yandex.yandextraffic.intent.refresh_source"));
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        // While the refresh runs, the spinner replaces the refresh button and no activity is
        // opened.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.refresh).getVisibility());
        assertNull(shadowOf(context).getNextStartedActivity());
        // The refresh ends by scheduling exactly one alarm; waiting for it lets the fetch finish
        // inside this test.
        WidgetTestSupport.await(() -> WidgetTestSupport.alarms() == 1);
    }
}
