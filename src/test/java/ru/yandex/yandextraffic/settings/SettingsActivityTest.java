/*
 * Exercises the widget settings screen against the traffic data server and a widget placed in
 * setUp, recording analytics through a reporter added once to the process-wide hub. Each test
 * opens the screen for that widget id with a chosen action, drives its views, dialogs and activity
 * results, and then checks the stored WidgetPreferences, the shown labels, the started activities
 * and services, and the recorded events. Dialogs are looked up as fragments by tag after idling
 * the main looper. Background work is waited on with WidgetTestSupport.await when a result is
 * expected, or left to run out with settle when it is expected to fail.
 */
package ru.yandex.yandextraffic.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.TextView;

import com.yandex.android.analytics.AnalyticsHub;
import com.yandex.android.analytics.Reporter;
import com.yandex.android.analytics.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.yandex.auth.AccountListActivity;

import ru.yandex.account.session.AccountSession;
import ru.yandex.account.ui.host.CallbackActivity;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.WidgetTestSupport;
import ru.yandex.yandextraffic.SelectCityActivity;
import ru.yandex.yandextraffic.TrafficService;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import trafficdata.TrafficDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsActivityTest {
    /**
     * Action the maps app is asked with for a point; its answer carries lat and lon as string
     * extras.
     */
    private static final String POINT = "ru.yandex.yandexmaps.action.ASK_POINT_TO_SEND";
    /** Events the app reported through the analytics hub, as "name{params}". */
    static final List<String> events = new ArrayList<String>();
    /**
     * The hub keeps its reporters across tests in this process, so the recorder is added only once
     * and events is cleared before each test instead.
     */
    private static boolean reporterAdded;

    private Context context;
    private TrafficDataServer server;
    private WidgetPreferences prefs;
    /**
     * Id of the widget placed in setUp, given to every screen this class opens.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        server = SettingsTestSupport.start();
        context = RuntimeEnvironment.getApplication();
        if (!reporterAdded) {
            AnalyticsHub.getInstance().addReporter(new Recorder());
            reporterAdded = true;
        }
        events.clear();
        id = SettingsTestSupport.placeWidget();
        prefs = new WidgetPreferences(context);
        prefs.setUuid("settings-test");
    }

    @After
    public void tearDown() throws Exception {
        SettingsTestSupport.stop(server);
    }

    private ActivityController<SettingsActivity> open(String action) {
        return SettingsTestSupport.open(id, action);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a fragment committed by the last click is attached; if none is there, the
     * assertion fails naming the tag.
     */
    private static Dialog dialog(Activity activity, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment.getDialog();
    }

    /** Lets background tasks that are expected to fail run out. */
    private static void settle() throws InterruptedException {
        // Fifty rounds of idling and 20 ms sleeps give at least one second of run time, with no
        // condition to wait on because a failing task leaves nothing new to check.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * Matches on a prefix because events with parameters are recorded as the name followed by the
     * map's text.
     */
    private static boolean logged(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the id by the city's displayed name so the test does not hard-code ids; fails with the
     * name if no city matches.
     */
    private static int cityId(Context context, String name) {
        for (City city : City.getCities(context)) {
            if (name.equals(city.getName(context))) {
                return city.getId();
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void headerWithoutCityCancelsAndAsksForOneThenConfirmsTheWidget() throws Exception {
        SettingsActivity activity = open(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).get();
        ShadowActivity shadow = shadowOf(activity);

        // With no city set, the header click sets a cancelled result that still carries the widget
        // id and shows the select city dialog.
        activity.findViewById(R.id.header).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Dialog ask = dialog(activity, "selectCityAlert");
        assertEquals(context.getString(R.string.select_city_alert_message), text(ask, R.id.message));

        // OK opens the city picker with auto-detection off; its answer is stored and shown
        ask.findViewById(R.id.yes).performClick();
        assertFalse(ask.isShowing());
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(SelectCityActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The test expects the picker to be started with request code 121, the same code checked
        // in the auto-detection test.
        assertEquals(121, pick.requestCode);
        assertFalse(prefs.isAutoLocation(id));
        int kazan = cityId(context, "Kazan");
        // The picker's answer carries the city id under its own extra key; once it is received,
        // the id is stored and the label shows the name.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("ru.yandex.yandextraffic.selectcityactivity.city_id", kazan));
        assertEquals(Integer.valueOf(kazan), prefs.getCityId(id));
        assertEquals("Kazan", text(activity, R.id.city_label));

        // With a city now set, the same header click confirms the widget: RESULT_OK with the id,
        // the screen finishing, and a widget.set event.
        activity.findViewById(R.id.header).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertTrue(logged("widget.set"));
    }

    @Test
    public void autodetectSwitchOpensThePickerWhenOffAndDetectsTheCityWhenOn() throws Exception {
        SettingsActivity activity = open(null).get();
        View toggle = activity.findViewById(R.id.autodetect_city_trigger);

        // auto-detection is on by default; off with no city asks for one
        toggle.performClick();
        assertFalse(prefs.isAutoLocation(id));
        // Turning auto detection off while no city is set starts the same picker, with request
        // code 121.
        assertEquals(121, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // on again: the city is detected from the next fix
        toggle.performClick();
        assertTrue(prefs.isAutoLocation(id));
        final TextView label = activity.findViewById(R.id.city_label);
        // Until a fix arrives, the label shows three dots.
        assertEquals("...", label.getText().toString());
        // The fix lies in Kazan; the label and the stored city id change only after detection
        // finishes, hence the await.
        WidgetTestSupport.fix(55.79, 49.11);
        WidgetTestSupport.await(() -> "Kazan".equals(label.getText().toString()));
        assertEquals("Kazan", label.getText().toString());
        assertEquals(Integer.valueOf(cityId(context, "Kazan")), prefs.getCityId(id));
    }

    @Test
    public void forecastSwitchThemeRadiosAndUpdatePeriodAreStored() {
        SettingsActivity activity = open(null).get();
        // The switch is checked against its starting value, so the test holds whatever the default
        // is.
        boolean forecast = prefs.isForecastEnabled(id);
        activity.findViewById(R.id.forecast_trigger).performClick();
        assertEquals(!forecast, prefs.isForecastEnabled(id));

        AppCompatRadioButton white = activity.findViewById(R.id.switch_to_white_theme);
        AppCompatRadioButton black = activity.findViewById(R.id.switch_to_black_theme);
        activity.findViewById(R.id.switch_to_white_theme_block).performClick();
        // Clicking the row block rather than the radio sets the theme, 0 for white and 1 for
        // black, and leaves only the matching radio checked.
        assertEquals(0, prefs.getTheme(id));
        assertTrue(white.isChecked() && !black.isChecked());
        activity.findViewById(R.id.switch_to_black_theme_block).performClick();
        assertEquals(1, prefs.getTheme(id));
        assertTrue(black.isChecked() && !white.isChecked());

        activity.findViewById(R.id.update_time_period_block).performClick();
        AlertDialog periods = (AlertDialog) dialog(activity, "updatePeriodDialog");
        assertEquals(context.getString(R.string.settings_update_period_manually), periods.getListView().getAdapter().getItem(0));
        // Row 0 is the manual option; row 2 is expected to be the ten minute period, stored as 10
        // and shown as 10 followed by the minute word.
        periods.getListView().performItemClick(null, 2, 2);
        assertEquals(10, prefs.getUpdatePeriod(id));
        assertEquals("10 " + context.getString(R.string.timeMinute3), text(activity, R.id.update_time_period));
    }

    @Test
    public void homeAndWorkNeedLoginThenComeFromTheMapsAppAndAreNamed() throws Exception {
        // opened from the widget's home label: signed out, the login dialog shows at once
        SettingsActivity activity = open("ru.yandex.yandexmaps.action.ASK_HOME_POINT").get();
        ShadowActivity shadow = shadowOf(activity);
        // Opened with the ASK_HOME_POINT action while signed out, the login dialog shows without
        // any click.
        Dialog auth = dialog(activity, "authAlert");
        assertEquals(context.getString(R.string.authorization_alert_message), text(auth, R.id.message));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.auth_intro).getVisibility());
        auth.findViewById(R.id.no).performClick();
        // Declining starts nothing, yet the add attempt is still logged with source=widget.
        assertNull(shadow.getNextStartedActivity());
        assertTrue(logged("my-places.add-attempt") && events.toString().contains("source=widget"));

        // signed in, no maps app: its market page
        SettingsTestSupport.signIn("driver", "5001");
        // With checkActivities on, only intents that resolve to a registered activity can be
        // started, so the market and maps entries added below decide what the screen can open.
        shadowOf((Application) context).checkActivities(true);
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market";
        market.activityInfo.name = "Store";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=ru.yandex.yandexmaps")), market);
        // Only the market intent resolves at this point, so the home click opens the maps app's
        // market page.
        activity.findViewById(R.id.places_home).performClick();
        assertEquals("market://details?id=ru.yandex.yandexmaps", shadow.getNextStartedActivity().getDataString());

        // with the maps app: asks it for a point, names it with the geocoder and keeps the name
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "ru.yandex.yandexmaps";
        maps.activityInfo.name = "MapActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(POINT), maps);
        activity.findViewById(R.id.places_home).performClick();
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(POINT, ask.intent.getAction());
        // The home pick uses request code 300 and the work pick below uses 400, so each answer has
        // its own code.
        assertEquals(300, ask.requestCode);
        shadow.receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent(POINT).putExtra("lat", "55.753930").putExtra("lon", "37.620795"));
        // The coordinates are stored as soon as the result arrives, before the geocoder names
        // them.
        assertEquals("55.753930", prefs.getHomeLocation(id).getLatitude());
        final TextView home = activity.findViewById(R.id.home_geo_label);
        WidgetTestSupport.await(() -> "Red Square, Moscow".equals(home.getText().toString()));
        assertEquals("Red Square, Moscow", home.getText().toString());
        assertEquals("Red Square, Moscow", prefs.getHomeLocation(id).getName());
        assertTrue(logged("my-places.add-bookmark"));

        // the geocoder cannot be reached: the point is kept and shown as coordinates
        System.setProperty(SettingsTestSupport.SERVER_PROPERTY, "http://127.0.0.1:1");
        activity.findViewById(R.id.places_work).performClick();
        ask = shadow.getNextStartedActivityForResult();
        assertEquals(400, ask.requestCode);
        shadow.receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent(POINT).putExtra("lat", "55.7498").putExtra("lon", "37.5371"));
        settle();
        // Without a name the label falls back to latitude, comma, longitude, and the point is
        // still stored.
        assertEquals("55.7498, 37.5371", text(activity, R.id.work_geo_label));
        assertEquals("37.5371", prefs.getWorkLocation(id).getLongitude());
    }

    @Test
    public void loginDialogSignsInWithTheAccountScreenAndLogoutClearsPlaces() throws Exception {
        // in landscape on a phone the dialog leaves its picture out
        RuntimeEnvironment.setQualifiers("+land");
        SettingsActivity activity = open(null).get();
        // While signed out, the account block is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.auth_block).getVisibility());
        activity.findViewById(R.id.places_work).performClick();
        Dialog auth = dialog(activity, "authAlert");
        assertEquals(View.GONE, auth.findViewById(R.id.auth_intro).getVisibility());
        auth.findViewById(R.id.yes).performClick();
        assertTrue(logged("login.open-login-view"));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.yandex.intent.ADD_ACCOUNT", login.intent.getAction());
        assertEquals(AccountListActivity.class.getName(), login.intent.getComponent().getClassName());

        // the account screen answers with the chosen account
        SettingsTestSupport.addAccount("driver", "5001");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("authAccount", "driver").putExtra("authtoken", "token"));
        idle();
        assertTrue(AccountSession.isSignedIn());
        assertTrue(logged("login.success"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_block).getVisibility());
        assertEquals("driver", text(activity, R.id.username));
        // A stored home lets the test see that logout clears it.
        prefs.setHomeLocation(id, new ru.yandex.yandextraffic.preferences.NamedLocation("55.7", "37.6", "Home street"));

        activity.findViewById(R.id.logout).performClick();
        Dialog logout = dialog(activity, "logoutAlert");
        // Only the substring river is checked, so the check does not depend on how the message
        // writes the account name.
        assertTrue(text(logout, R.id.message).contains("river"));
        logout.findViewById(R.id.yes).performClick();
        // Confirming clears the stored home, signs out, hides the account block and resets the
        // home label to the no value text, which is compared in upper case so letter case does not
        // matter.
        assertNull(prefs.getHomeLocation(id));
        assertFalse(AccountSession.isSignedIn());
        assertEquals(View.GONE, activity.findViewById(R.id.auth_block).getVisibility());
        assertEquals(context.getString(R.string.settings_place_no_value).toUpperCase(),
                text(activity, R.id.home_geo_label).toUpperCase());
    }

    @Test
    public void closedScreenNoLongerCopiesPlacesAfterSignOut() throws Exception {
        SettingsTestSupport.signIn("driver", "5001");
        ActivityController<SettingsActivity> controller = open(null);
        idle();
        assertEquals("driver", text(controller.get(), R.id.username));
        // The screen is fully destroyed before the sign out happens.
        controller.pause().stop().destroy();

        // signed out elsewhere; then the anonymous places get a home
        new AccountSession(Robolectric.buildActivity(CallbackActivity.class).get()).logOut();
        idle();
        WidgetTestSupport.writeHome(55.73, 37.59, "Lva Tolstogo 16, Moscow", "Lva Tolstogo 16");
        idle();
        // The home written to the anonymous places after sign out must not reach this widget's
        // preferences once the screen is gone.
        assertNull(prefs.getHomeLocation(id));
    }

    @Test
    public void buildLabelOnFifthTapBackReportsAndStopRefreshesTheWidget() {
        ActivityController<SettingsActivity> controller = open(null);
        SettingsActivity activity = controller.get();
        View area = activity.findViewById(R.id.build_label_click_area);
        // Four taps leave the build label hidden; the fifth shows it with the text 1.
        for (int i = 0; i < 4; i++) {
            area.performClick();
        }
        assertTrue(activity.findViewById(R.id.build_label).getVisibility() != View.VISIBLE);
        area.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.build_label).getVisibility());
        assertEquals("1", text(activity, R.id.build_label));

        // Back reports widget.set, with clid=0 among its parameters.
        activity.onBackPressed();
        assertTrue(logged("widget.set"));
        assertTrue(events.toString().contains("clid=0"));

        // Clearing started services first makes the next one taken the refresh sent when the
        // screen stops.
        shadowOf((Application) context).clearStartedServices();
        controller.pause().stop();
        Intent refresh = shadowOf((Application) context).getNextStartedService();
        assertEquals("ru.yandex.yandextraffic.intent.refresh", refresh.getAction());
        assertEquals(id, refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The refresh names this widget's id and SETTINGS as its source.
        assertEquals(TrafficService.RefreshSource.SETTINGS,
                refresh.getSerializableExtra("ru.yandex.yandextraffic.intent.refresh_source"));
    }

    @Test
    public void screenWithoutWidgetIdClosesAtOnce() {
        // Started with no widget id extra, the screen is already finishing by the end of setup.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(context, SettingsActivity.class)).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Reporter that keeps only tracked events, as the name alone or as the name followed by the
     * params map's text; session and user calls do nothing.
     */
    static class Recorder implements Reporter {
        @Override public void onStartSession(Activity activity) { }
        @Override public void onEndSession(Activity activity) { }
        @Override public void trackEvent(String event) { events.add(event); }
        @Override public void trackEvent(String event, Map<String, String> params) { events.add(event + params); }
        @Override public void setUserInfo(UserProfile userInfo) { }
        @Override public void trackUserInfo(UserProfile userInfo) { }
    }
}
