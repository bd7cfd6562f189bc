/*
 * Concrete widget service that dispatches intents by action: it opens the maps package or a
 * widget's settings screen, runs a tick task, or gathers widgets for a network refresh. A static
 * flag guarded by updateLock marks a refresh in progress, so overlapping automatic refreshes are
 * dropped, and a time limit lets a stuck flag clear itself. The refresh path checks each widget,
 * hands the ones needing data to WidgetUpdateTask, starts a UUID fetch when none is stored, and
 * re-arms the alarm. When the maps package cannot be launched, InstallMapsDialog is shown instead.
 */
package ru.yandex.yandextraffic;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import ru.yandex.yandextraffic.preferences.BigPreferencesActivity;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.LocationPair;
import ru.yandex.yandextraffic.preferences.NormalPreferencesActivity;
import ru.yandex.yandextraffic.preferences.TinyPreferencesActivity;
import ru.yandex.yandextraffic.tasks.TimeTickTask;
import ru.yandex.yandextraffic.tasks.UuidTask;
import ru.yandex.yandextraffic.tasks.WidgetUpdateTask;
import ru.yandex.yandextraffic.widgets.RouteWidget;
import ru.yandex.yandextraffic.widgets.Widget;
import ru.yandex.yandextraffic.widgets.WidgetIds;
import ru.yandex.yandextraffic.widgets.WidgetSize;
import ru.yandex.yandextraffic.widgets.WidgetUpdateParams;

public class TrafficPluginService extends PluginService {

    /**
     * Within this class, every read and write of updating and updateStartTime goes through this
     * lock in setUpdating and isUpdating.
     */
    public static final Object updateLock = new Object();
    public static boolean updating = false;

    public static Date updateStartTime = null;

    /**
     * Picks what the maps package should show for a tapped widget. A route widget asks for a route
     * between its stored endpoints. Any other widget opens the map at its own city with traffic
     * on, but only when size-matched widgets span more than one city; otherwise the maps main
     * activity is just launched.
     */
    private void showMapsForWidget(int appWidgetId) {
        if (!storage.isRouteWidget(appWidgetId)) {
            List appWidgetIds = getAllWidgetIds(this);
            boolean differentCities = false;
            Integer cityId = null;
            for (Object appWidgetIdToCheck : appWidgetIds) {
                int id = (Integer) appWidgetIdToCheck;
                Integer newCityId = storage.getCityId(id);
                // Null city ids are skipped and never reset cityId, so ids 1, null, 1 count as one
                // city, while 1, null, 2 count as different cities.
                if (cityId != null && newCityId != null && !cityId.equals(newCityId)) {
                    differentCities = true;
                    break;
                }
                if (newCityId != null) {
                    cityId = newCityId;
                }
            }
            if (differentCities) {
                Log.d("yandexTraffic", "Showing city map");
                City cityLocation = City.findById(this, storage.getCityId(appWidgetId));
                try {
                    Intent intent = new Intent();
                    String yandexMapsAction = "ru.yandex.yandexmaps.action.SHOW_POINT_ON_MAP";
                    intent.setAction(yandexMapsAction);
                    intent.putExtra("lat", String.valueOf(cityLocation.getLatitude()));
                    intent.putExtra("lon", String.valueOf(cityLocation.getLongitude()));
                    intent.putExtra("zoom", String.valueOf(cityLocation.getZoom()));
                    intent.putExtra("no-balloon", "1");
                    intent.putExtra("jams", "1");
                    intent.putExtra("setmappos", true);
                    // NEW_TASK is needed because a service has no activity task to start into.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    openInstallDialog();
                }
            } else {
                Log.d("yandexTraffic", "Simple activity launch");
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("ru.yandex.yandexmaps",
                        "ru.yandex.yandexmaps.MapActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    openInstallDialog();
                }
            }
        } else {
            Log.d("yandexTraffic", "Showing route");
            try {
                // The cast depends on storage reporting this id as a route widget, which the
                // branch condition checked.
                RouteWidget widget = (RouteWidget) Widget.create(this, appWidgetId);
                LocationPair route = widget.getRoute();
                Intent intent = new Intent();
                String yandexMapsAction = "ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP";
                intent.setAction(yandexMapsAction);
                intent.putExtra("lat_from", Float.valueOf(route.getFrom().getLatitude()));
                intent.putExtra("lon_from", Float.valueOf(route.getFrom().getLongitude()));
                intent.putExtra("lat_to", Float.valueOf(route.getTo().getLatitude()));
                intent.putExtra("lon_to", Float.valueOf(route.getTo().getLongitude()));
                Log.d("yandexTraffic", intent.getExtras().toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                openInstallDialog();
            }
        }
    }

    /**
     * Setting the flag also stamps updateStartTime, which isUpdating uses to expire it. Clearing
     * the flag leaves the old stamp in place.
     */
    public static void setUpdating(boolean setUpdating) {
        synchronized (updateLock) {
            Log.d("yandexTraffic", "Setting isUpdating to " + setUpdating);
            updating = setUpdating;
            if (setUpdating) {
                updateStartTime = new Date();
            }
        }
    }

    /**
     * Returns true only while the flag is set and was stamped at most 60000 ms ago, and it clears
     * an older flag as a side effect. For example, a flag stamped at t and checked at t+61000 ms
     * returns false.
     */
    public static boolean isUpdating() {
        synchronized (updateLock) {
            if (updating) {
                Calendar current = Calendar.getInstance();
                // an update running for more than a minute is treated as finished
                if (current.getTimeInMillis() - updateStartTime.getTime() > 60000) {
                    updating = false;
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    private void openInstallDialog() {
        Intent intent = new Intent(this,
            InstallMapsDialog.class);
        // CLEAR_TOP with NEW_TASK brings an existing dialog in the task to the top rather than
        // stacking another copy above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            Log.d("yandexTraffic", "Service onStart called with intent " + action + " tostring: " + intent);

            if (action.equals("ru.yandex.yandextraffic.intent.showMapsApplication")) {
                try {
                    Log.d("yandexTraffic",
                        "Show maps application intent recieved");
                    if (extras != null) {
                        // -999 marks a missing widget id, so intents without one do nothing.
                        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -999);
                        if (appWidgetId != -999) {
                            showMapsForWidget(appWidgetId);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("yandexTraffic", "Error showing maps", ex);
                }
            } else if (action.equals("ru.yandex.yandextraffic.intent.showPreferences")) {
                try {
                    Log.d("yandexTraffic",
                        "Show preferences intent recieved");
                    if (extras != null) {
                        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -999);
                        if (appWidgetId != -999) {
                            Intent preferencesIntent = new Intent();
                            WidgetSize size = storage.getWidgetSize(appWidgetId);
                            switch (size) {
                                case Big:
                                    preferencesIntent.setClass(this, BigPreferencesActivity.class);
                                    break;
                                case Tiny:
                                    preferencesIntent.setClass(this, TinyPreferencesActivity.class);
                                    break;
                                case Normal:
                                    preferencesIntent.setClass(this, NormalPreferencesActivity.class);
                                    break;
                            }
                            preferencesIntent.setData(Uri.parse(String.format("yandexTraffic://settings/%d", appWidgetId)));
                            preferencesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(preferencesIntent);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("yandexTraffic", "Error showing preferences", ex);
                }
            } else if (action.equals("ru.yandex.yandextraffic.intent.timeTick")) {
                try {
                    // Ticks ignore the updating flag and cover only size-matched widgets.
                    new TimeTickTask(this, getAllWidgetIds(this)).execute();
                } catch (Exception ex) {
                    Log.e("yandexTraffic", "Error time tick", ex);
                }
            } else {


                final List widgetsToUpdate = new Vector();

                // updateWidgets names one widget from its extra (id 0 if absent) and counts as a
                // forced refresh. updateAllWidgets adds every provider id without the size filter.
                // Any other action leaves the list empty.
                boolean needToBeUpdated = action.equals("ru.yandex.yandextraffic.intent.updateWidgets");
                if (needToBeUpdated) {
                    widgetsToUpdate.add(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                }
                if (action.equals("ru.yandex.yandextraffic.intent.updateAllWidgets")) {
                    WidgetIds widgetIdsObject = PluginService.getWidgetIds(this);
                    widgetsToUpdate.addAll(wrapIds(widgetIdsObject.getTightIds()));
                    widgetsToUpdate.addAll(wrapIds(widgetIdsObject.getWideIds()));
                    widgetsToUpdate.addAll(wrapIds(widgetIdsObject.getBigIds()));
                }

                // otherwise we won't update if already updating
                if (!needToBeUpdated) {
                    if (isUpdating()) {
                        Log.d("yandexTraffic", "Canceling intent because already updating, but simply update widgets");
                        return;
                    }
                }

                try {

                    // The flag is set before the loop, so an automatic refresh arriving meanwhile
                    // is dropped. Here it is cleared only when no task starts; otherwise it stays
                    // set until cleared elsewhere or expired by isUpdating after 60000 ms.
                    setUpdating(true);

                    List<Widget> widgets = new ArrayList<Widget>(widgetsToUpdate.size());

                    for (int appWidgetId : (List<Integer>) widgetsToUpdate) {
                        try {
                            Log.d("yandexTraffic", "Checking for intitalized for " + appWidgetId);
                            // Widgets that storage does not report as initialized are skipped.
                            final boolean isInitialized = storage.isInitialized(appWidgetId);
                            if (isInitialized) {
                                Log.d("yandexTraffic", appWidgetId + " initialized");
                                Widget widget = Widget.create(this, appWidgetId);
                                boolean error = false;
                                try {
                                    // A preUpdate exception does not drop the widget: the error
                                    // flag puts it in the list, as a forced request does. Only
                                    // widgets that preUpdate cleanly and report no need are left
                                    // out.
                                    widget.preUpdate(true, needToBeUpdated);
                                } catch (Exception ex) {
                                    Log.e("yandexTraffic", "Error while preupdating widget " + widget, ex);
                                    error = true;
                                }
                                if (error || widget.needsUpdate() || needToBeUpdated) {
                                    Log.d("yandexTraffic", appWidgetId + " needTobeUpdated");
                                    widgets.add(widget);
                                } else {
                                    Log.d("yandexTraffic", appWidgetId + " NO needTobeUpdated");
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("yandexTraffic", "Error while preupdating widget appWidgetId " + appWidgetId, ex);
                        }
                    }

                    // A UUID fetch starts whenever storage holds none, and the refresh below does
                    // not wait for it.
                    if (storage.getUuid() == null) {
                        Log.d("yandexTraffic", "Starting get UUID task");
                        new UuidTask(this).execute();
                    }

                    if (widgets.size() > 0) {
                        new WidgetUpdateTask(this).execute(new WidgetUpdateParams(widgets, needToBeUpdated));
                    } else {
                        Log.d("yandexTraffic", "No widgets to update");
                        setUpdating(false);
                    }

                    // The alarm is re-armed after every refresh attempt from the periods stored
                    // now, so changed settings take effect.
                    scheduleUpdates(this, false);

                } catch (Exception ex) {
                    // On failure the flag is still cleared and the alarm re-armed, so one failed
                    // refresh does not block later ones. A second failure is only logged.
                    try {
                        setUpdating(false);
                        scheduleUpdates(this, false);
                        Log.e("yandexTraffic", "Error in TrafficPluginService", ex);
                    } catch (Exception exx) {
                        Log.e("yandexTraffic", "Error in TrafficPluginService.onStart", exx);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("yandexTraffic", "Error in TrafficPluginService.onStart", ex);
        }
    }
}
