/*
 * Drives TrafficPluginService under Robolectric by starting it with action intents for widget ids,
 * then checks the activities it starts, the views AppWidgetManager holds, the stored preferences
 * and the next alarm. Each test first registers widgets. place binds an id to a provider class.
 * widget also marks the id active and stores its size, city and update period in WidgetStorage.
 * route adds home and work points. setUp resets the service's class-wide updating flag and creates
 * a PluginServer, which tearDown stops; tests whose work ends after start returns poll with
 * PluginServer.waitFor before asserting.
 */
package ru.yandex.yandextraffic;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.TinyPreferencesActivity;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.preferences.WidgetStorage;
import ru.yandex.yandextraffic.widgets.WidgetSize;

import trafficdata.TrafficDataServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficPluginServiceTest {
    private Application app;
    private PluginServer server;
    private WidgetStorage storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PluginServer();
        storage = new WidgetStorage(app);
        // isUpdating and setUpdating are static, so the flag can carry over between tests;
        // clearing it keeps the true value set in updateAllWidgetsIsDroppedWhileAnUpdateRuns from
        // making a later test's updates be dropped.
        TrafficPluginService.setUpdating(false);
    }

    @After
    public void tearDown() {
        // Stops the PluginServer created in setUp after every test, including failing ones.
        server.stop();
    }

    /** A widget set up by the preference steps, bound to the provider of its size. */
    private void widget(int id, Class<?> provider, WidgetSize size, int cityId, Long period) {
        // The provider and the stored size are set independently, so a test can pair them wrongly
        // on purpose, as widget 163 does below.
        place(id, provider);
        storage.setWidgetActive(id, true);
        storage.setSize(id, size);
        storage.setCityId(id, cityId);
        // The period is in milliseconds, for example 900000 is 15 minutes; tests that only open
        // activities pass null.
        storage.setTimeId(id, period);
    }

    /** Binds the id to the provider as a launcher does. */
    private void place(int id, Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        info.initialLayout = provider == TrafficInformerBig.class ? R.layout.widget_layout_map : R.layout.widget_layout_forecast;
        // Registers the provider info first and then binds the id to its component, so
        // AppWidgetManager lookups for the id find this provider.
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
    }

    private void route(int id) {
        storage.setRouteEnabled(id, true);
        // Home is at 55.7/37.6 and work at 55.8/37.5; the route test expects lat_from to be home's
        // 55.7 and lon_to to be work's 37.5.
        storage.setHomeLocation(id, new NamedLocation("55.7", "37.6", null));
        storage.setWorkLocation(id, new NamedLocation("55.8", "37.5", null));
    }

    private void start(String action, int id) {
        Intent intent = new Intent(app, TrafficPluginService.class).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Runs onCreate and then onStartCommand (flags 0, start id 1) on the test thread, so
        // synchronous work is done when start returns; work handed to other threads has to be
        // awaited.
        Robolectric.buildService(TrafficPluginService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextActivity() {
        // Pops the oldest activity intent the shadow application recorded, or null when none was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Peeks without removing, so repeated calls in one test see the same alarm; returns null
        // when no alarm is scheduled, which two tests assert.
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void showMapsWithWidgetsInSeveralCitiesShowsThisWidgetsCity() {
        widget(101, TrafficInformerTight.class, WidgetSize.Tiny, 1, null);
        // The click is for widget 101 in city 1, so the expected latitude and zoom belong to that
        // widget even though widget 102 is set to city 2.
        widget(102, TrafficInformerWide.class, WidgetSize.Normal, 2, null);

        start("ru.yandex.yandextraffic.intent.showMapsApplication", 101);

        Intent intent = nextActivity();
        assertEquals("ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP", intent.getAction());
        // String.valueOf on the float gives the exact text the service is expected to put into the
        // string extra.
        assertEquals(String.valueOf(55.755814f), intent.getStringExtra("lat"));
        assertEquals(String.valueOf(10), intent.getStringExtra("zoom"));
    }

    @Test
    public void showMapsForRouteWidgetBuildsTheRoute() {
        widget(111, TrafficInformerBig.class, WidgetSize.Big, 1, null);
        route(111);

        start("ru.yandex.yandextraffic.intent.showMapsApplication", 111);

        Intent intent = nextActivity();
        // With a route enabled, the click builds a route from home to work instead of showing a
        // point.
        assertEquals("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP", intent.getAction());
        // A delta of 0 requires exact float equality with the stored coordinates.
        assertEquals(55.7f, intent.getFloatExtra("lat_from", 0), 0);
        assertEquals(37.5f, intent.getFloatExtra("lon_to", 0), 0);
    }

    @Test
    public void showMapsWithoutMapsAppOpensInstallDialog() {
        widget(121, TrafficInformerTight.class, WidgetSize.Tiny, 1, null);
        // Makes startActivity fail for intents that no installed activity resolves, so the maps
        // intent cannot start and InstallMapsDialog is expected instead.
        shadowOf(app).checkActivities(true);

        start("ru.yandex.yandextraffic.intent.showMapsApplication", 121);

        assertEquals(InstallMapsDialog.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void showPreferencesOpensTheSizesPreferences() {
        widget(131, TrafficInformerTight.class, WidgetSize.Tiny, 1, null);

        start("ru.yandex.yandextraffic.intent.showPreferences", 131);

        Intent intent = nextActivity();
        // A Tiny widget opens TinyPreferencesActivity, and its id is carried both in the data URI
        // and in the EXTRA_APPWIDGET_ID extra.
        assertEquals(TinyPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("yandexTraffic://settings/131", intent.getDataString());
        assertEquals(131, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void timeTickRedrawsTheConfiguredWidgets() throws Exception {
        widget(181, TrafficInformerWide.class, WidgetSize.Normal, 1, 900000L);
        // Widget 182 is bound but never marked active or given settings, so the time tick must
        // leave it without a view.
        place(182, TrafficInformerWide.class);

        start("ru.yandex.yandextraffic.intent.timeTick", 0);
        // The redraw may finish after start returns, so the test polls for widget 181's view
        // before checking both ids.
        PluginServer.waitFor(() -> shadowOf(AppWidgetManager.getInstance(app)).getViewFor(181) != null);

        assertNotNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(181));
        assertNull(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(182));
    }

    @Test
    public void updateWidgetFetchesLevelRouteTimeAndUuidAndSchedulesUpdates() throws Exception {
        widget(141, TrafficInformerWide.class, WidgetSize.Normal, 1, 900000L);
        route(141);
        final WidgetPreferences prefs = new WidgetPreferences(app);

        start("ru.yandex.yandextraffic.intent.updateWidgets", 141);
        // The level, route time and uuid arrive after start returns, so the test waits until the
        // pass has ended and a uuid is stored.
        PluginServer.waitFor(() -> !TrafficPluginService.isUpdating() && storage.getUuid() != null);

        // City 1 is expected to report TrafficDataServer's current level for region 213.
        assertEquals(Integer.valueOf(TrafficDataServer.currentLevel(213)), prefs.getLastPoints(141));
        assertNotNull(prefs.getLastJamsWorkTime(141));
        assertNotNull(storage.getUuid());
        // The repeat interval equals the widget's 900000 ms period, and the alarm's PendingIntent
        // carries updateAllWidgets.
        assertEquals(900000L, alarm().interval);
        Intent update = shadowOf(alarm().operation).getSavedIntent();
        assertEquals("ru.yandex.yandextraffic.intent.updateAllWidgets", update.getAction());
    }

    @Test
    public void bigWidgetShowsItsMapAndKeepsAReadingInsideItsHourSlot() throws Exception {
        // A period of 3600000 ms is one hour.
        widget(191, TrafficInformerBig.class, WidgetSize.Big, 1, 3600000L);

        start("ru.yandex.yandextraffic.intent.updateWidgets", 191);
        PluginServer.waitFor(() -> !TrafficPluginService.isUpdating());
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(191);
        // After the first update, the map view of the Big layout is visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.map).getVisibility());

        // read 20 minutes ago, inside the hour: the clock's redraw keeps it
        final int reading = TrafficDataServer.currentLevel(213) == 3 ? 4 : 3;
        // The reading is made different from the server's current level (3, or 4 when the current
        // level is 3), so the final assertion can pass only if the stored value is drawn and not a
        // fresh fetch.
        storage.setLastPoints(191, reading);
        storage.setLastUpdateDate(191, System.currentTimeMillis() - 20 * 60 * 1000);
        start("ru.yandex.yandextraffic.intent.timeTick", 0);
        // The test keeps the View taken after the first update and polls its text, relying on the
        // redraw changing that same view.
        final TextView level = view.findViewById(R.id.traffic_level);
        PluginServer.waitFor(() -> level.getText().toString().equals(String.valueOf(reading)));
        assertEquals(String.valueOf(reading), level.getText().toString());
    }

    @Test
    public void updateAllWidgetsIsDroppedWhileAnUpdateRuns() {
        widget(151, TrafficInformerWide.class, WidgetSize.Normal, 1, 900000L);
        // With the flag already set, updateAllWidgets must return without scheduling an alarm or
        // storing a level for widget 151.
        TrafficPluginService.setUpdating(true);

        start("ru.yandex.yandextraffic.intent.updateAllWidgets", 0);

        assertNull(alarm());
        assertNull(new WidgetPreferences(app).getLastPoints(151));
    }

    @Test
    public void scheduleUpdatesRepeatsAtTheShortestPeriodOfMatchingWidgets() {
        widget(161, TrafficInformerTight.class, WidgetSize.Tiny, 1, 900000L);
        widget(162, TrafficInformerWide.class, WidgetSize.Normal, 1, 300000L);
        // stored size differs from its provider: not one of this generation's widgets
        widget(163, TrafficInformerBig.class, WidgetSize.Tiny, 1, 60000L);

        // Widgets 161 (900000 ms) and 162 (300000 ms) count. Widget 163 would give 60000 ms but is
        // skipped, so the minimum is 300000 ms.
        PluginService.scheduleUpdates(app, false);

        assertEquals(300000L, alarm().interval);
        // ELAPSED_REALTIME is the non-wakeup elapsed clock.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm().type);
    }

    @Test
    public void receiversFollowConnectivityAndScreen() throws Exception {
        widget(171, TrafficInformerWide.class, WidgetSize.Normal, 1, 900000L);
        // Only onCreate runs here; creating the service registers exactly one time-tick receiver
        // plus the connectivity and screen handling used below.
        Robolectric.buildService(TrafficPluginService.class).create();
        Intent tick = new Intent(Intent.ACTION_TIME_TICK);
        assertEquals(1, shadowOf(app).getReceiversForIntent(tick).size());

        // a connectivity broadcast without network info is ignored
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarm());

        // A connected Wi-Fi NetworkInfo in EXTRA_NETWORK_INFO is what makes the receiver start an
        // update pass.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the update pass ran and rescheduled the alarm
        assertEquals("ru.yandex.yandextraffic.intent.updateAllWidgets",
            shadowOf(alarm().operation).getSavedIntent().getAction());

        // Waits for that update pass to end before the screen steps.
        PluginServer.waitFor(() -> !TrafficPluginService.isUpdating());

        // Screen off unregisters the time-tick receiver, so the count drops to 0; screen on
        // registers it again, bringing it back to 1.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(app).getReceiversForIntent(tick).size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(tick).size());
    }
}
