/*
 * Runs as a started background service for the traffic widgets. onStartCommand reads an action and
 * a widget id from each intent and then opens the maps application, a route or the settings
 * screen, records a chosen commute direction, or refreshes the widget. A refresh redraws the
 * widget with a progress bar and queues background tasks for city detection, map image, forecast,
 * home and work routes and traffic level, all on AsyncTask.SERIAL_EXECUTOR so they run one after
 * another. Widget ids that need routes but have no location wait in pendingLocationIds until
 * onLocationReceived handles them.
 */
package ru.yandex.yandextraffic;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import ru.yandex.account.session.AccountSession;
import ru.yandex.places.api.ChangeListener;
import ru.yandex.places.api.Place;
import ru.yandex.places.api.PlacesListener;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.places.api.Places;
import ru.yandex.yandextraffic.api.TrafficApi;
import ru.yandex.yandextraffic.location.LocationProvider;
import ru.yandex.yandextraffic.preferences.Direction;
import ru.yandex.yandextraffic.preferences.LocationPair;
import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;
import ru.yandex.yandextraffic.settings.SettingsActivity;
import ru.yandex.yandextraffic.tasks.CityDetectTask;
import ru.yandex.yandextraffic.tasks.ForecastTask;
import ru.yandex.yandextraffic.tasks.LevelUpdateTask;
import ru.yandex.yandextraffic.tasks.MapImageTask;
import ru.yandex.yandextraffic.tasks.PointUpdateTask;
import ru.yandex.yandextraffic.widget.TrafficWidget;
import ru.yandex.yandextraffic.widget.WidgetHelper;

public class TrafficService extends Service implements LocationProvider.LocationCallback {

    /**
     * Created in onCreate and shared by every handler below to read and write per-widget settings.
     */
    WidgetPreferences widgetSettings = null;
    /**
     * Widget ids waiting for a location fix before their routes are requested; nothing removes
     * duplicates, so a widget refreshed twice before a fix is handled twice.
     */
    LinkedList<Integer> pendingLocationIds = new LinkedList<>();
    PlacesListener syncObserver = new PlacesLoadListener(this);
    ChangeListener.ChangeCallback homeChangeListener = new HomeSyncCallback(this);
    ChangeListener.ChangeCallback workChangeListener = new WorkSyncCallback(this);

    /**
     * Synced places used as fallbacks: when a widget has no saved destination, requestHomeRoute or
     * requestWorkRoute copies the point from here into that widget's preferences.
     */
    Place homePoint;
    Place workPoint;

    /**
     * Registered in onCreate and removed in onDestroy, so account events reach this service only
     * while it exists.
     */
    AccountSession.SessionListener authListener = new SyncEventHandler(this);
    Places places;

    /**
     * Why a refresh happened; refresh intents may carry one as a serializable extra, only USER
     * makes the traffic level request explicit, and trackWidgetAppear turns each value into a
     * lowercase label.
     */
    public static enum RefreshSource {
        USER,
        SCREEN_ON, RESIZE, SYSTEM, ALARM_MANAGER, SETTINGS, UNKNOWN, DATASYNC
    };

    @Override
    public void onCreate() {
        Log.i("yandexTraffic", "Start service");
        widgetSettings = new WidgetPreferences(this);
        ScreenOnReceiver.initPreferences(this);
        AccountSession.registerGlobalListener(authListener, true);

    }

    @Override
    public void onDestroy() {
        // Releases the shared TrafficApi and undoes the global listener registration made in
        // onCreate.
        TrafficApi.shutdown();
        AccountSession.removeGlobalListener(authListener);
        Log.i("yandexTraffic", "Destroy service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, extras or a valid widget id are ignored.
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (action != null && extras != null) {
                // A missing id extra yields INVALID_APPWIDGET_ID, which ends handling of this
                // intent.
                int id = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {

                    WidgetHelper.get(this, id);
                    Log.d("yandexTraffic", "TrafficService: " + action + " id: " + id);
                    // The last direction stored for this widget decides what opens: 422, stored by
                    // the DIRECTION_HOME branch, opens the home route if a home location is saved,
                    // and 222 from DIRECTION_WORK does the same for work. For example, 222 with no
                    // saved work location falls through to the plain maps link, tagged map for the
                    // from_map action and traffic otherwise.
                    if (action.equals("ru.yandex.yandextraffic.intent.showMapsApplication")
                            || action.equals("ru.yandex.yandextraffic.intent.showMapsApplication.from_map")) {
                        try {
                            Log.d("yandexTraffic", "Show maps application intent recieved");
                            Intent openIntent;

                            String openRouteAction = null;
                            if (widgetSettings.getHomeLocation(id) != null
                                    && widgetSettings.getLastDirection(id) == 422) {
                                openRouteAction = "ru.yandex.yandextraffic.intent.open_route_home";
                            } else if (widgetSettings.getWorkLocation(id) != null
                                    && widgetSettings.getLastDirection(id) == 222) {
                                openRouteAction = "ru.yandex.yandextraffic.intent.open_route_work";
                            }

                            if (openRouteAction != null) {
                                openIntent = buildRouteIntent(openRouteAction, id);
                                if (openIntent != null) {
                                    openIntent(openIntent);
                                }
                            } else {
                                openIntent(buildMapsIntent(id, action.equals("ru.yandex.yandextraffic.intent.showMapsApplication.from_map")
                                        ? "map" : "traffic"));
                            }
                        } catch (Exception e) {
                            // Any failure, including a failed fallback start inside openIntent, is
                            // only logged.
                            Log.e("yandexTraffic", "Error showing maps", e);
                        }
                    } else if (action.equals("ru.yandex.yandextraffic.intent.open_route_home")
                            || action.equals("ru.yandex.yandextraffic.intent.open_route_work")) {
                        try {
                            Intent openIntent = buildRouteIntent(action, id);
                            if (openIntent != null) {
                                openIntent(openIntent);
                            }
                        } catch (Exception e) {
                            Log.e("yandexTraffic", "Error open route", e);
                        }
                    } else if (action.equals("ru.yandex.yandextraffic.intent.open_settings")) {
                        Intent settingsIntent = new Intent(this, SettingsActivity.class);
                        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                        // A service has no task of its own, so starting an activity from it needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    } else if (action.equals("ru.yandex.yandextraffic.intent.refresh")
                            || action.equals("ru.yandex.yandextraffic.intent.refresh_from_alarm")) {

                        if (AccountSession.isSignedIn()) {
                            PlacesRoot.loadModel().getSyncState().start();
                        }
                        TrafficWidget widget = WidgetHelper.get(this, id);
                        if (widget != null) {
                            // When the refresh_source extra is absent, alarm refreshes count as
                            // ALARM_MANAGER and every other refresh as UNKNOWN.
                            RefreshSource refreshSource = (RefreshSource) extras.getSerializable("ru.yandex.yandextraffic.intent.refresh_source");
                            if (refreshSource == null) {
                                if (action.equals("ru.yandex.yandextraffic.intent.refresh_from_alarm")) {
                                    refreshSource = RefreshSource.ALARM_MANAGER;
                                } else {
                                    refreshSource = RefreshSource.UNKNOWN;
                                }
                            }
                            refreshWidget(widget, refreshSource);
                        }
                    } else if (action.equals("ru.yandex.yandexmaps.action.DIRECTION_HOME")
                            || action.equals("ru.yandex.yandexmaps.action.DIRECTION_WORK")) {
                        // Stores 422 for home or 222 for work plus the press time, then redraws
                        // the widget from settings straight away without queuing any fetch task.
                        if (action.equals("ru.yandex.yandexmaps.action.DIRECTION_HOME")) {
                            widgetSettings.setLastDirection(id, 422);
                        } else {
                            widgetSettings.setLastDirection(id, 222);
                        }
                        long now = Calendar.getInstance().getTimeInMillis();

                        widgetSettings.setDirectionButtonStillHot(id, now);
                        TrafficWidget widget = WidgetHelper.get(this, id);

                        if (widget != null) {
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                            widget.update(this, widgetSettings);
                            appWidgetManager.updateAppWidget(id, widget.getViews());
                        }
                    }

                }
            }
        }
        // если убьют сервис, то не стоит его перезапускать
        return START_NOT_STICKY;
    }

    /**
     * With the screen off, nothing is fetched and only the alarm is rescheduled. With the screen
     * on, the appearance is logged, the widget is redrawn with a progress bar, and the fetch tasks
     * are queued in the order below.
     */
    void refreshWidget(TrafficWidget widget, RefreshSource refreshSource) {
        if (!isScreenInteractive()) {
            // The period is read in minutes and converted to milliseconds for both time arguments;
            // a period of 15 gives 15 * 60 * 1000 = 900000.
            TrafficWidgetProvider.scheduleAlarm(this, widget.getAppWidgetId(), widgetSettings.getUpdatePeriod(widget.getAppWidgetId()) * 60 * 1000, widgetSettings.getUpdatePeriod(widget.getAppWidgetId()) * 60 * 1000);
            return;
        }
        //track appear only if screen is on
        trackWidgetAppear(widget, refreshSource);

        int id = widget.getAppWidgetId();
        widget.update(this, widgetSettings);
        // The progress bar replaces the refresh button and is pushed to the home screen before any
        // task is queued.
        widget.getViews().setViewVisibility(R.id.refresh, View.GONE);
        widget.getViews().setViewVisibility(R.id.progress_bar, View.VISIBLE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetManager.updateAppWidget(id, widget.getViews());


        // City detection uses the last known location; if there is none, the step is skipped and,
        // unlike the routes, is not queued for onLocationReceived.
        if (widgetSettings.isAutoLocation(id)) {
            Location loc = LocationProvider.getInstance(this).getLastLocation();

            if (loc != null) {
                new CityDetectTask(this, id, null, loc).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        if (widget.isMapEnabled()) {
            fetchLocalTraffic(id);
        }
        if (widget.isForecastEnabled()) {
            fetchTrafficSummary(id);
        }
        // Without a current position the widget shows a retrieval error, its id is queued, and a
        // location request is made with this service as the callback that later runs
        // onLocationReceived.
        if (widget.isCommuteEnabled()) {
            Location location = LocationProvider.getInstance(this).getLastLocation();
            if (location != null) {
                requestHomeRoute(id, location, widgetSettings);
                requestWorkRoute(id, location, widgetSettings);
            } else {
                widget.showRetrievalError(this);
                pendingLocationIds.add(id);
                LocationProvider.getInstance(this).requestLocation(this);
            }

        }

        // Runs on every refresh, and counts as explicit only for USER refreshes.
        updateTrafficData(id, refreshSource == RefreshSource.USER);

    }

    /**
     * Logs one widget.appear event: authorized is true only for a non-null, non-empty account
     * name, alongside the size name, the forecast setting and the source label.
     */
    private void trackWidgetAppear(TrafficWidget widget, RefreshSource refreshSource) {
        HashMap<String, String> params = new HashMap<>();
        String accountname = AccountSession.getCurrentAccountName();
        if (accountname != null && !accountname.isEmpty()) {
            params.put("authorized", "true");
        } else {
            params.put("authorized", "false");
        }
        params.put("size", WidgetHelper.getSizeName(widget));
        if (widgetSettings.isForecastEnabled(widget.getAppWidgetId())) {
            params.put("traffic_forecast", "true");
        } else {
            params.put("traffic_forecast", "false");
        }
        String refreshs;
        switch (refreshSource) {
            case USER:
                refreshs = "user";
                break;
            case SCREEN_ON:
                refreshs = "screen_on";
                break;
            case RESIZE:
                refreshs = "resize";
                break;
            case SYSTEM:
                refreshs = "system";
                break;
            case ALARM_MANAGER:
                refreshs = "alarm_manager";
                break;
            case SETTINGS:
                refreshs = "settings";
                break;
            case DATASYNC:
                refreshs = "datasync";
                break;
            default:
                refreshs = "unknown";
                break;
        }
        params.put("refresh_source", refreshs);
        TrafficApplication.logEvent("widget.appear", params);
    }

    private void fetchLocalTraffic(int id) {
        new MapImageTask(this, id, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Queues a route task from the device position to the widget's saved work location. If none is
     * saved but workPoint has a point, that point is written to preferences first, so later
     * refreshes use the saved copy even after workPoint changes. With no destination, no task runs
     * and the last work jams time is cleared.
     */
    private void requestWorkRoute(int id, Location location, WidgetPreferences widgetSettings) {
        NamedLocation origin = new NamedLocation(
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), null);
        NamedLocation destination = widgetSettings.getWorkLocation(id);

        if (destination == null && workPoint != null && workPoint.getPoint() != null) {
            destination = NamedLocation.fromPoint(workPoint.getPoint());
            widgetSettings.setWorkLocation(id, destination);
        }

        if (destination != null) {

            LocationPair locs = new LocationPair(origin, destination, Direction.ToWork);
            new PointUpdateTask(this, id, locs).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } else {
            widgetSettings.setLastJamsWorkTime(id, null);
        }
    }

    /**
     * Same steps as requestWorkRoute for home: homePoint is the fallback, and the last home jams
     * time is cleared when there is no destination.
     */
    private void requestHomeRoute(int id, Location location, WidgetPreferences settings) {

        NamedLocation origin = new NamedLocation(
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), null);
        NamedLocation destination = settings.getHomeLocation(id);

        if (destination == null && homePoint != null && homePoint.getPoint() != null) {
            destination = NamedLocation.fromPoint(homePoint.getPoint());
            settings.setHomeLocation(id, destination);
        }

        if (destination != null) {
            LocationPair locs = new LocationPair(origin, destination, Direction.ToHome);
            new PointUpdateTask(this, id, locs).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            settings.setLastJamsHomeTime(id, null);
        }
    }

    private void updateTrafficData(int appWidgetId, boolean explicitRequest) {
        new LevelUpdateTask(this, appWidgetId, explicitRequest).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void fetchTrafficSummary(int id) {
        new ForecastTask(this, null, id).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * If nothing can handle the intent, the store listing for the maps package opens instead; an
     * exception from that second start reaches the catch blocks in onStartCommand.
     */
    private void openIntent(Intent otherAppIntent) {
        try {
            startActivity(otherAppIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The link carries only tracking values; for campaign map and size name S, the query ends
     * utm_source=widget&utm_medium=map&utm_term=S.
     */
    private Intent buildMapsIntent(int id, String campaign) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        StringBuilder buider = new StringBuilder();
        buider.append("yandexmaps://?");
        buider.append("&utm_source=widget");
        buider.append("&utm_medium=").append(campaign);
        buider.append("&utm_term=").append(WidgetHelper.getSizeName(WidgetHelper.get(this, id)));
        Log.d("metrica", buider.toString());
        intent.setData(Uri.parse(buider.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * With a saved location for the action's direction, returns a view intent limited to the maps
     * package that holds the destination, the last known position as origin when there is one, and
     * medium home or work. Otherwise it returns a SettingsActivity intent asking for that point,
     * so the result is never null.
     */
    private Intent buildRouteIntent(String action, int id) {
        NamedLocation loc;
        if (action.equals("ru.yandex.yandextraffic.intent.open_route_home")) {
            loc = widgetSettings.getHomeLocation(id);
        } else {
            loc = widgetSettings.getWorkLocation(id);
        }
        Intent intent = null;
        if (loc != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("ru.yandex.yandexmaps");
            //yandexmaps://?lat_to=..&lon_to=..&lat_from=..&lon_from=..
            StringBuilder builder = new StringBuilder();
            builder.append("yandexmaps://?lat_to=").append(loc.getLatitude());
            builder.append("&lon_to=").append(loc.getLongitude());

            Location location = LocationProvider.getInstance(this).getLastLocation();
            if (location != null) {
                builder.append("&lat_from=").append(location.getLatitude());
                builder.append("&lon_from=").append(location.getLongitude());
            }
            builder.append("&utm_source=widget");

            if (action.equals("ru.yandex.yandextraffic.intent.open_route_home")) {
                builder.append("&utm_medium=home");
            } else {
                builder.append("&utm_medium=work");
            }
            builder.append("&utm_term=").append(WidgetHelper.getSizeName(WidgetHelper.get(this, id)));
            Log.d("metrica", builder.toString());
            intent.setData(Uri.parse(builder.toString()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(this, SettingsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            if (action.equals("ru.yandex.yandextraffic.intent.open_route_home")) {
                intent.setAction("ru.yandex.yandexmaps.action.ASK_HOME_POINT");
            } else {
                intent.setAction("ru.yandex.yandexmaps.action.ASK_WORK_POINT");
            }
        }
        return intent;
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenInteractive() {
        // From API 20 on, any display state other than STATE_OFF, such as dozing, counts as
        // interactive; older versions use PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            return wm.getDefaultDisplay().getState() != Display.STATE_OFF;

        } else {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm.isScreenOn();
        }

    }

    /**
     * Drains every queued id: for each one it clears both last update times, requests both routes
     * from the new location (work first here, unlike refreshWidget), and refreshes the traffic
     * level as a non-explicit request.
     */
    @Override
    public void onLocationReceived(Location location) {
        while (!pendingLocationIds.isEmpty()) {

            int id = pendingLocationIds.pop();
            widgetSettings.setLastUpdateToWork(id, null);
            widgetSettings.setLastUpdateToHome(id, null);
            requestWorkRoute(id, location, widgetSettings);
            requestHomeRoute(id, location, widgetSettings);
            updateTrafficData(id, false);
        }
    }
}
