/*
 * Walks the widget setup screens as a user would, with a PluginServer answering their network
 * calls. A city list activity for one widget size leads to the route step and then to the update
 * period list, each next screen built from the intent the previous one started for a result. The
 * tests check what ends up in WidgetStorage and which alarm is set, the dialog shown when a route
 * cannot be verified, the warning for a city without routes, and narrowing of the city list by
 * typed text.
 */
package ru.yandex.yandextraffic.preferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.yandex.yandextraffic.PluginServer;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.widgets.WidgetSize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginPreferencesTest {
    private Application app;
    private PluginServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for each test; tearDown stops it so the next test starts with its own.
        server = new PluginServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the activity through its full startup with the widget id under the appWidgetId key, the
     * extra these screens are given.
     */
    private <T extends Activity> T open(Class<T> type, int widgetId) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("appWidgetId", widgetId)).setup().get();
    }

    /**
     * Takes the intent the previous screen started for a result, checks that it targets the
     * expected class, and launches that class from the same intent, so the extras it carries reach
     * the next step.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the list row of the city with this id. */
    private void pickCity(ListActivity activity, int cityId) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by city id rather than by position, so the test does not depend on
            // the list's order.
            if (((City) list.getItemAtPosition(i)).getId() == cityId) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no city " + cityId);
    }

    /**
     * Plays the maps app's part: clicks the preference, checks that it asked with the point
     * action, and returns RESULT_OK with lat and lon as string extras.
     */
    private void answerPoint(RoutePreferencesActivity route, String key, String lat, String lon) {
        route.getPreferenceScreen().findPreference(key).getOnPreferenceClickListener()
            .onPreferenceClick(route.getPreferenceScreen().findPreference(key));
        ShadowActivity.IntentForResult ask = shadowOf(route).getNextStartedActivityForResult();
        assertEquals("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND", ask.intent.getAction());
        shadowOf(route).receiveResult(ask.intent, Activity.RESULT_OK,
            new Intent("ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND").putExtra("lat", lat).putExtra("lon", lon));
    }

    @Test
    public void chainWithCityTwoPointsAndTimeSlotSavesTheWidget() throws Exception {
        BigPreferencesActivity city = open(BigPreferencesActivity.class, 21);
        pickCity(city, 1);

        final RoutePreferencesActivity route = next(city, RoutePreferencesActivity.class);
        route.enableRoutePreference.setChecked(true);
        answerPoint(route, "homeAddress", "55.7648", "37.605");
        answerPoint(route, "workAddress", "55.7498", "37.5371");
        // The work summary is filled in only after the server answers, so the test waits on it;
        // the home summary is read only after this wait.
        PluginServer.waitFor(() -> "Moscow City, Moscow".equals(route.getPreferenceScreen().findPreference("workAddress").getSummary()));
        assertEquals("Tverskaya Street, Moscow", route.getPreferenceScreen().findPreference("homeAddress").getSummary());

        route.findViewById(R.id.placeWidgetButton).performClick();
        // The time step is not started at once after the button press, so the test waits until a
        // started activity shows up.
        PluginServer.waitFor(() -> shadowOf(route).peekNextStartedActivityForResult() != null);
        TimePreferencesActivity time = next(route, TimePreferencesActivity.class);
        // Row 1 of the time list is expected to be the 15 minute period, asserted below in
        // milliseconds: 15 * 60 * 1000 = 900000.
        shadowOf(time.getListView()).performItemClick(1);

        WidgetStorage storage = new WidgetStorage(app);
        assertTrue(storage.isInitialized(21));
        assertEquals(WidgetSize.Big, storage.getWidgetSize(21));
        assertEquals(Integer.valueOf(1), storage.getCityId(21));
        assertEquals(Long.valueOf(15 * 60 * 1000), storage.getUpdatePeriod(21));
        assertTrue(storage.isRouteWidget(21));
        // The name is null because answerPoint sends only lat and lon.
        assertEquals(new NamedLocation("55.7498", "37.5371", null), storage.getWorkLocation(21));
        assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
        assertTrue(time.isFinishing());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent carries the action that updates all widgets.
        assertEquals("ru.yandex.yandextraffic.intent.updateAllWidgets",
            shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void routeTheServerCannotFindKeepsTheRouteStepOpen() throws Exception {
        // Opens the route step directly, with the city and widget type extras that the city step
        // would otherwise pass on.
        Intent intent = new Intent(app, RoutePreferencesActivity.class).putExtra("appWidgetId", 24)
            .putExtra("cityId", 1).putExtra("pluginType", "Big");
        final RoutePreferencesActivity route = Robolectric.buildActivity(RoutePreferencesActivity.class, intent).setup().get();
        route.enableRoutePreference.setChecked(true);
        answerPoint(route, "homeAddress", "55.7648", "37.605");
        // Home and work are the same point, a route the server is expected not to find.
        answerPoint(route, "workAddress", "55.7648", "37.605");

        route.findViewById(R.id.placeWidgetButton).performClick();
        PluginServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.routeVerifyingFailed),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No next step was started, so the user stays on the route screen.
        assertNull(shadowOf(route).getNextStartedActivityForResult());
    }

    @Test
    public void cityWithoutRoutesWarnsSmallWidgetsThenGoesOnAnyway() {
        NormalPreferencesActivity city = open(NormalPreferencesActivity.class, 22);
        // City 8 is expected to have no routes, so picking it shows a warning instead of moving
        // straight on.
        pickCity(city, 8);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.betterWidgetType), shadowOf(dialog).getMessage().toString());
        // The negative button goes on anyway; the looper is idled so that the next start becomes
        // visible.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        next(city, TimePreferencesActivity.class);
    }

    @Test
    public void typingNarrowsTheCityList() {
        TinyPreferencesActivity city = open(TinyPreferencesActivity.class, 23);
        ((android.widget.EditText) city.findViewById(R.id.cityEditText)).setText("kaz");
        // Idling lets any filtering posted to the main looper finish before the list count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, city.getListView().getCount());
        // Only the city with id 7 matches the typed text.
        assertEquals(7, ((City) city.getListView().getItemAtPosition(0)).getId());
    }
}
