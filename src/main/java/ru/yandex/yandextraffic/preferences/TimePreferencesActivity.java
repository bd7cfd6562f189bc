/*
 * Runs the last setup step: it offers update time slots and writes the widget's settings to
 * WidgetStorage. initialize reads the widget id, city, size and optional route pair from the
 * intent. For a non-Big widget with no route whose city uses Map mode, it saves at once with no
 * slot and finishes without showing the list. Otherwise it lists the time slots, which are loaded
 * once into the static TimeSlot.timeSlots, and a tap saves with the chosen slot. Saving clears the
 * stored route when the city, the route flag or the points differ from what was stored, then
 * schedules updates and returns RESULT_OK.
 */
package ru.yandex.yandextraffic.preferences;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.yandex.yandextraffic.PluginService;
import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.widgets.WidgetSize;

public class TimePreferencesActivity extends ListActivity
{
    private int widgetId;
    private Intent resultIntent;
    private WidgetSize pluginType;
    private int cityId;
    private boolean routeEnabled;
    /**
     * Set only when routeEnabled is true, and null otherwise.
     */
    private LocationPair locationPair = null;

    private void initialize()
    {
        setTitle(R.string.timeListName);
        Bundle extras = getIntent().getExtras();
        widgetId = extras.getInt("appWidgetId");
        cityId = extras.getInt("cityId");
        pluginType = WidgetSize.valueOf(extras.getString("pluginType"));
        routeEnabled = extras.getBoolean("routeEnabled", false);
        if (routeEnabled)
        {
            locationPair = extras.getParcelable("locationPair");
        } else
        {
            if (pluginType != WidgetSize.Big && City.findById(this, cityId).getType() == DisplayMode.Map)
            {
                // Must exist before saveWidgetSettings runs, because that method returns it with
                // RESULT_OK.
                resultIntent = new Intent();
                resultIntent.putExtra("appWidgetId", widgetId);
                this.saveWidgetSettings(pluginType, cityId, null, false, null, new WidgetStorage(this));
                // Skips the list setup because saveWidgetSettings has already called finish.
                return;
            }
        }

        // Slots are cached in a static field and loaded only on first use, so later screens reuse
        // the same array.
        if (TimeSlot.timeSlots == null)
        {
            TimeSlot.timeSlots = TimeSlot.loadTimeSlots(this);
        }

        TimeSlot[] times = TimeSlot.timeSlots;

        setListAdapter(
                new ArrayAdapter<TimeSlot>(this, android.R.layout.simple_list_item_1, times));
        resultIntent = new Intent();
        resultIntent.putExtra("appWidgetId", widgetId);
        setResult(RESULT_CANCELED);
    }

    private void saveWidgetSettings(WidgetSize size, int cityId, TimeSlot slot, Boolean routeEnabled, LocationPair pointPair,
                                    WidgetStorage settings)
    {
        //если если до этого был такой же виджет, то проверим на наличие отличий для сброса маршрута
        NamedLocation homeLocation = null;
        NamedLocation workLocation = null;
        boolean clearRoute = false;

        // Only a widget that already exists can have a route to clear; for a new widget clearRoute
        // stays false.
        if (settings.hasWidget(this.widgetId))
        {
            Integer cityOlId = settings.getCityId(this.widgetId);
            boolean routeEnabledOld = settings.isRouteEnabled(this.widgetId);
            if (routeEnabledOld)
            {
                homeLocation = settings.getHomeLocation(this.widgetId);
                workLocation = settings.getWorkLocation(this.widgetId);
            }

            // Example: stored city 2 and new city 5 set clearRoute; stored city 5 and new city 5
            // leave it unchanged here.
            if (cityOlId == null || cityOlId.intValue() != cityId)
            {
                clearRoute = true;
            }

            // Turning the route on or off also clears the stored route.
            if (routeEnabledOld != routeEnabled.booleanValue())
            {
                clearRoute = true;
            }

            // When the route is on both before and now, both points must match the stored ones, or
            // the stored route is cleared.
            if (routeEnabled && routeEnabledOld)
            {
                if (!pointPair.getFrom().equals(homeLocation) ||
                        !pointPair.getTo().equals(workLocation))
                {
                    clearRoute = true;
                }
            }
        }


        settings.setWidgetActive(this.widgetId, true);
        settings.setSize(this.widgetId, size);

        if (clearRoute)
        {
            // Runs before the new city, time and points are written below.
            settings.clearRoute(widgetId);
        }

        settings.setCityId(this.widgetId, cityId);

        // A null slot is stored as null, as happens in the Map-mode shortcut from initialize.
        settings.setTimeId(this.widgetId, (slot == null) ? null : Long.valueOf(slot.getId()));


        /*
         * новые настройки
         */
        settings.setRouteEnabled(widgetId, routeEnabled.booleanValue());
        // With the route off, both stored points are reset to null.
        if (routeEnabled)
        {
            settings.setHomeLocation(widgetId, pointPair.getFrom());
            settings.setWorkLocation(widgetId, pointPair.getTo());
        } else
        {
            settings.setHomeLocation(widgetId, null);
            settings.setWorkLocation(widgetId, null);
        }

        // Updates are rescheduled after every save, whether or not the route was cleared.
        PluginService.scheduleUpdates(this, true);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initialize();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        WidgetStorage settings = new WidgetStorage(this);

        TimeSlot slot = (TimeSlot) getListView().getItemAtPosition(position);

        // A tap completes the setup: saving also sets RESULT_OK and finishes this screen.
        this.saveWidgetSettings(this.pluginType, this.cityId, slot, this.routeEnabled, this.locationPair, settings);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.initialize();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
