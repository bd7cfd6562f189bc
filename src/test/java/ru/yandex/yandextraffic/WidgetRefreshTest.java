/*
 * Places widgets through WidgetTestSupport, runs or discards the service intents the placements
 * queue, and then checks rendered views, WidgetPreferences and AlarmManager. runStartedServices
 * runs queued intents through TrafficService until none are left. nextAlarmDelay gives how many
 * milliseconds ahead the next alarm lies on the elapsed-realtime clock. Each test gets a
 * TrafficDataServer from setUp that tearDown stops; tests whose refresh ends later await an alarm
 * count or a stored value before asserting.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.widget.WidgetHelper;
import trafficdata.TrafficDataServer;

/** Refresh paths around the happy one: server down, no location fix, screen on, resize/delete/disable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRefreshTest {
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

    private void runStartedServices() {
        Intent intent;
        // Each intent is removed as it is read and run at once; services that a run itself starts
        // join the queue, so the loop ends only when nothing new was started.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            Robolectric.buildService(TrafficService.class, intent).create().startCommand(0, 1);
        }
    }

    private long nextAlarmDelay() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The result is in milliseconds and assumes the alarm's trigger time is on the
        // elapsed-realtime clock; an alarm must be scheduled.
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void serverDownShowsTheErrorStateAndRetriesWithGrowingDelays() throws Exception {
        // Stopping the server before placing makes every fetch for this widget fail.
        server.stop();
        WidgetTestSupport.fix(55.7539, 37.6208);
        int id = WidgetTestSupport.placeWidget(TrafficInformerBig.class, 300, 250);
        prefs.setHomeLocation(id, new NamedLocation("55.7648", "37.605", "Tverskaya"));
        runStartedServices();
        // The failed refresh still schedules one retry alarm, which is awaited.
        WidgetTestSupport.await(() -> WidgetTestSupport.alarms() == 1);

        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        // In the error state the home time shows the error text, the level is empty, and both the
        // refresh button and the map spinner are visible.
        assertEquals(context.getString(R.string.retrieve_time_to_point_error),
                ((TextView) widget.findViewById(R.id.time_to_home)).getText().toString());
        assertEquals("", ((TextView) widget.findViewById(R.id.traffic_level)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.map_progress_bar).getVisibility());
        // the retry in 15 s (less the time the test clock moved since)
        assertTrue(nextAlarmDelay() > 10000 && nextAlarmDelay() <= 15000);
        // The stored interval is already doubled: this retry waits 15000 ms and 30000 ms is kept
        // for the next failure.
        assertEquals(30000, prefs.getProblemsRequestInterval(id));

        // the alarm fires: the refresh fails again and the next try waits twice as long
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The retry alarm carries refresh_from_alarm; the test runs that saved intent directly, as
        // the alarm would deliver it.
        Intent fromAlarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("ru.yandex.yandextraffic.intent.refresh_from_alarm", fromAlarm.getAction());
        Robolectric.buildService(TrafficService.class, fromAlarm).create().startCommand(0, 1);
        WidgetTestSupport.await(() -> prefs.getProblemsRequestInterval(id) == 60000);
        // On the second failure the wait is the 30000 ms stored earlier and 60000 ms is stored
        // next; the lower bound leaves 5 s for the test clock to move.
        assertTrue(nextAlarmDelay() > 25000 && nextAlarmDelay() <= 30000);
    }

    @Test
    public void withoutAFixTheWidgetAsksForOneAndFetchesTheTimesWhenItComes() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but no location is set yet, so the widget has a provider to wait on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int id = WidgetTestSupport.placeWidget(TrafficInformerBig.class, 300, 250);
        prefs.setCityId(id, 2);
        prefs.setWorkLocation(id, new NamedLocation("59.9417", "30.2694", "Island"));
        runStartedServices();
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        // Without a location the work time shows the error text and nothing is stored.
        assertEquals(context.getString(R.string.retrieve_time_to_point_error),
                ((TextView) widget.findViewById(R.id.time_to_work)).getText().toString());
        assertNull(prefs.getLastJamsWorkTime(id));

        WidgetTestSupport.fix(59.9325, 30.3476);
        // Idling the main looper delivers the new location; the waiting widget then fetches the
        // time to work and schedules its alarm.
        shadowOf(Looper.getMainLooper()).idle();
        WidgetTestSupport.await(() -> prefs.getLastJamsWorkTime(id) != null && WidgetTestSupport.alarms() == 1);
        // The stored time parses as a positive integer, and the stored level equals the server's
        // current level for region 2, the widget's city.
        assertTrue(Integer.parseInt(prefs.getLastJamsWorkTime(id)) > 0);
        assertEquals(String.valueOf(TrafficDataServer.currentLevel(2)), prefs.getLastJamsWorkLevel(id));
    }

    @Test
    public void placingWithoutLocationOrCityOpensTheSettings() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off and no city stored, placing queues open_settings instead of a
        // refresh.
        int id = WidgetTestSupport.placeWidget(TrafficInformer2x2.class, 150, 150);
        Intent open = shadowOf(context).getNextStartedService();
        assertEquals("ru.yandex.yandextraffic.intent.open_settings", open.getAction());
        Robolectric.buildService(TrafficService.class, open).create().startCommand(0, 1);
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals("ru.yandex.yandextraffic.settings.SettingsActivity", settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void screenOnRefreshesOnlyWidgetsOlderThanTheirPeriod() throws Exception {
        WidgetTestSupport.fix(55.7539, 37.6208);
        int stale = WidgetTestSupport.placeWidget(TrafficInformerTight.class, 40, 40);
        int fresh = WidgetTestSupport.placeWidget(TrafficInformer2x2.class, 150, 150);
        // The placement refreshes are discarded without running, so the update dates set below are
        // the only ones.
        while (shadowOf(context).getNextStartedService() != null) {
            // placement refreshes are not run here
        }
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MINUTE, -11);
        // stale was last updated 11 minutes ago and fresh just now; only stale is expected to be
        // past its period.
        prefs.setLastUpdateDate(stale, old);
        prefs.setLastUpdateDate(fresh, Calendar.getInstance());
        // The receiver is registered directly, so the broadcast reaches it without any service
        // running.
        context.registerReceiver(new ScreenOnReceiver(context), new IntentFilter(Intent.ACTION_SCREEN_ON));

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent refresh = shadowOf(context).getNextStartedService();
        assertEquals("ru.yandex.yandextraffic.intent.refresh", refresh.getAction());
        assertEquals(stale, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(TrafficService.RefreshSource.SCREEN_ON, refresh.getSerializableExtra("ru.yandex.yandextraffic.intent.refresh_source"));
        // Exactly one refresh is started, so fresh gets none.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void resizeRebuildsTheLayoutAndDeleteOrDisableCancelTheAlarms() throws Exception {
        int id = WidgetTestSupport.placeWidget(TrafficInformerWide.class, 300, 150);
        // Placed at 300x150, the Wide provider uses the forecast layout.
        assertEquals(R.layout.widget_layout_forecast_black, WidgetHelper.get(context, id).getViews().getLayoutId());
        TrafficInformerWide provider = new TrafficInformerWide();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Bundle bigger = new Bundle();
        bigger.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        bigger.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        // Discards the placement's refresh so that the next started service read below is the
        // resize's.
        while (shadowOf(context).getNextStartedService() != null) {
            // drop the placement's refresh
        }
        // The options change rebuilds the views at once, switching to the map layout, and queues a
        // refresh tagged RESIZE.
        provider.onAppWidgetOptionsChanged(context, manager, id, bigger);
        assertEquals(R.layout.widget_layout_map_black, WidgetHelper.get(context, id).getViews().getLayoutId());
        Intent refresh = shadowOf(context).getNextStartedService();
        assertEquals(TrafficService.RefreshSource.RESIZE, refresh.getSerializableExtra("ru.yandex.yandextraffic.intent.refresh_source"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        TrafficWidgetProvider.scheduleAlarm(context, id, 600000, 600000);
        // Both alarms repeat every 600000 ms. No widget is placed under id + 1, so its alarm shows
        // whether deleting id leaves other alarms alone.
        TrafficWidgetProvider.scheduleAlarm(context, id + 1, 600000, 600000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        prefs.setWidgetOnScreen(id, true);
        // Deleting cancels only this widget's alarm and removes it from WidgetHelper.getAll.
        provider.onDeleted(context, new int[] {id});
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(WidgetHelper.getAll().iterator().hasNext());
        // onDisabled cancels the alarm left for id + 1, yet WidgetHelper.get still returns an
        // object for the deleted id.
        provider.onDisabled(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNotNull(WidgetHelper.get(context, id));
    }
}
