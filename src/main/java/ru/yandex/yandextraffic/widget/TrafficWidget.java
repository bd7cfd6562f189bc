/*
 * Fills one home-screen widget's remote views from its stored preferences: the traffic level, the
 * city name, an hourly forecast, travel times home and to work, and a map image. The widget size
 * in dp decides which parts show. update is the entry point. Under a lock, it first passes this
 * object to WidgetHelper.applyLayout, then computes the content size, fills each section and binds
 * click intents. Several section methods also write back to preferences: they clear stale travel
 * times, store the chosen direction and replace an oversized map bitmap. scheduleUpdate posts a
 * delayed task on the main looper that runs update again and pushes the views to the
 * AppWidgetManager.
 */
package ru.yandex.yandextraffic.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.TrafficService;
import ru.yandex.yandextraffic.location.LocationProvider;
import ru.yandex.yandextraffic.preferences.City;
import ru.yandex.yandextraffic.preferences.NamedLocation;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class TrafficWidget {

	/**
	 * Views being filled. Nothing in this class assigns this field, so it must be set before
	 * computeLayout or any section method runs, or those calls fail on null.
	 */
	RemoteViews views;
	int appWidgetId;
	/**
	 * Section switches. The constructor clears them, and they have no setters here. The map,
	 * forecast and commute methods do nothing, or hide their part, while a switch is off.
	 */
	boolean mapEnabled;
	boolean forecastEnabled;
	boolean commuteEnabled;
	/**
	 * Widget size in dp as given to the constructor. The 110, 180 and 300 dp thresholds in the
	 * section methods are compared against these values.
	 */
	int widgetWidth;
	int widgetHeight;
	/**
	 * Content area in pixels, valid only after computeLayout has run.
	 */
	private int contentWidth;
	private int contentHeight;
	/**
	 * Held for a whole update so that two calls cannot interleave their writes to views and to the
	 * stored preferences.
	 */
	private final Object lock = new Object();
	/**
	 * Created on the first scheduleUpdate and then reused, so later calls can cancel the tasks it
	 * still has pending.
	 */
	private Handler handler;
	
	/**
	 * Heights in dp that computeLayout subtracts: the forecast one when the forecast strip is
	 * shown with data, and the other one for every layout except the minimap one.
	 */
	final private int forecastHeightOffset = 68;
	final private int minimapHeightOffset = 70;
	
    public RemoteViews getViews() {
        return views;
    }

    public boolean isMapEnabled() {
        return mapEnabled;
    }

    public boolean isForecastEnabled() {
        return forecastEnabled;
    }

    public boolean isCommuteEnabled() {
        return commuteEnabled;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public int getWidgetHeight() {
        return widgetHeight;
    }

    public int getWidgetWidth() {
        return widgetWidth;
    }
	
	public int getContentWidth() {
		return contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}
	
	/**
	 * Starts with every section disabled and keeps the given sizes in dp. views stays unset until
	 * the layout is applied.
	 */
	public TrafficWidget(int widgetId, int minWidth, int minHeight) {

        appWidgetId = widgetId;
		mapEnabled = false;
		forecastEnabled = false;
		commuteEnabled = false;
		widgetWidth = minWidth;
		widgetHeight = minHeight;
	}
	
    /**
     * Order matters here. The layout is applied first because computeLayout and the section
     * methods read views and the section flags. Click intents are bound last, onto the views just
     * filled. The caller still has to hand getViews to the AppWidgetManager for anything to
     * appear.
     */
    public void update(Context context, WidgetPreferences widgetPreferences) {
        synchronized (lock) {
            WidgetHelper.applyLayout(this, context, widgetPreferences.getTheme(appWidgetId), widgetPreferences.isForecastEnabled(appWidgetId));
            computeLayout(context);
            updateSemaphore(context, widgetPreferences);
            updateCity(context, widgetPreferences);
            updateForecast(context, widgetPreferences);
            updateHomeWork(context, widgetPreferences);
            updateMap(context, widgetPreferences);
            bindClickIntents(context);
        }
    }

    private void updateSemaphore(Context context, WidgetPreferences widgetPreferences) {
        // With no stored level, the semaphore is left exactly as the layout had it.
        Integer lastPoints = widgetPreferences.getLastPoints(appWidgetId);
        if (lastPoints != null) {
            Calendar lastUpdateDate = widgetPreferences.getLastUpdateDate(appWidgetId);
            if (lastUpdateDate != null) {
                Calendar currentDate = Calendar.getInstance();
                // The period is stored in minutes, and 5 minutes of grace are added. With a
                // 15-minute period the limit is 15*60000 + 300000 = 1,200,000 ms, so data older
                // than 20 minutes counts as stale.
                long updatePeriod = widgetPreferences.getUpdatePeriod(appWidgetId) * 60 * 1000;
                long delta = 5*60*1000;
                long expectedDifference = updatePeriod + delta;
                long reallyDifference = currentDate.getTimeInMillis() - lastUpdateDate.getTimeInMillis();
                // Stale data is shown as no value (-2). The stored home and work travel times are
                // cleared in the same step.
                if (reallyDifference > expectedDifference) {
                    lastPoints = -2;
                    widgetPreferences.setLastJamsHomeTime(appWidgetId, null);
                    widgetPreferences.setLastJamsWorkTime(appWidgetId, null);
                }
            }
            views.setViewVisibility(R.id.semaphore_image, View.VISIBLE);
            // -2 means no value and -1 means not available. In the minimap layout, not available
            // hides the semaphore image completely instead of showing an icon.
            if (lastPoints == -2) {
                views.setTextViewText(R.id.traffic_level, "");
                views.setInt(R.id.semaphore_image, "setImageResource", R.drawable.semaphore_no_value);
            } else if (lastPoints == -1) {
                views.setTextViewText(R.id.traffic_level, "");
                views.setInt(R.id.semaphore_image, "setImageResource", R.drawable.semaphore_not_available);
                if (views.getLayoutId() == R.layout.widget_layout_minimap) {
                    views.setViewVisibility(R.id.semaphore_image, View.GONE);
                }
            } else {
                int imgId = R.drawable.semaphore_green, imgIdSmall = R.drawable.semaphore_green_small;
                int colorId = R.color.green_semaphore_text_color;
                // Bands are 0–3 green, 4–6 yellow, and 7 or more red. Only a level of exactly 10
                // switches to its own font size and shows the spacer view.
                if (lastPoints < 4) {
                    imgId = R.drawable.semaphore_green;
                    imgIdSmall = R.drawable.semaphore_green_small;
                    colorId = R.color.green_semaphore_text_color;
                } else if (lastPoints < 7) {
                    imgId = R.drawable.semaphore_yellow;
                    imgIdSmall = R.drawable.semaphore_yellow_small;
                    colorId = R.color.yellow_semaphore_text_color;
                } else {
                    imgId = R.drawable.semaphore_red;
                    imgIdSmall = R.drawable.semaphore_red_small;
                    colorId = R.color.red_semaphore_text_color;
                    if (lastPoints == 10) {
                        views.setTextViewTextSize(R.id.traffic_level, TypedValue.COMPLEX_UNIT_PX,
                                context
                                        .getResources()
                                        .getDimension(R.dimen.traffic_level10_font_size)
                        );
                        views.setViewVisibility(R.id.weird_level_10_margin, View.VISIBLE);
                    }
                }
                views.setTextViewText(R.id.traffic_level, String.valueOf(lastPoints));
                // The small images are used only when both sides are under 110 dp. A widget that
                // is narrow in one direction only keeps the full-size image.
                if (widgetWidth < 110 && widgetHeight < 110) {
                    views.setInt(R.id.semaphore_image, "setImageResource", imgIdSmall);
                } else {
                    views.setInt(R.id.semaphore_image, "setImageResource", imgId);
                }
                views.setTextColor(R.id.traffic_level, context.getResources().getColor(colorId));
            }
        }
    }

    private void updateCity(Context context, WidgetPreferences widgetPreferences) {
        Integer cityId = widgetPreferences.getCityId(appWidgetId);
        // With no stored city id, or an id that City.findById does not resolve, the label is left
        // as the layout had it.
        if (cityId != null) {
            City city = City.findById(context, cityId);
            if (city != null) {
                views.setTextViewText(R.id.city_label, city.getName(context));
                // Below 110 dp of width the city name is hidden, although its text is still set.
                if (widgetWidth < 110) {
                    views.setViewVisibility(R.id.city_label, View.GONE);
                } else {
                    views.setViewVisibility(R.id.city_label, View.VISIBLE);
                }
            }
        }
    }

    private void updateForecast(Context context, WidgetPreferences widgetPreferences) {
        // The strip shows only when the layout supports a forecast and the user enabled it. With
        // no data it is hidden rather than shown empty.
        if (forecastEnabled && widgetPreferences.isForecastEnabled(appWidgetId)) {

            TreeMap<Integer, Integer> pointMap = widgetPreferences.getPointMap(appWidgetId);

            if (pointMap == null || pointMap.isEmpty()) {
                views.setViewVisibility(R.id.forecast, View.GONE);
            } else {
                views.setViewVisibility(R.id.forecast, View.VISIBLE);
                int i = 0;
                int last_hour = 0;
                // Slot views are looked up by name, using suffixes 0, 1, 2 and so on, one per map
                // entry. The layout therefore needs ids for as many slots as there are entries.
                // The TreeMap yields hours in ascending order, so slot 0 gets the earliest hour
                // and last_hour ends at the largest key.
                for (Map.Entry<Integer, Integer> entrySet : pointMap.entrySet()) {
                    last_hour = entrySet.getKey();
                    Integer jamPoint = entrySet.getValue();
                    int hourTextId = context.getResources().getIdentifier(
                            "forecast_hour_text_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    views.setTextViewText(
                            hourTextId,
                            String.valueOf(last_hour) + context.getString(R.string.forecast_hour_postfix)
                    );
                    int jamTextId = context.getResources().getIdentifier(
                            "forecast_jam_text_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    views.setTextViewText(jamTextId, String.valueOf(jamPoint));
                    int jamImageId = context.getResources().getIdentifier(
                            "forecast_jam_image_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    // Same level bands as the semaphore: below 4 green, below 7 yellow, otherwise
                    // red.
                    if (jamPoint < 4) {
                        views.setInt(jamImageId, "setImageResource", R.drawable.forecast_green);
                        views.setTextColor(jamTextId, context.getResources().getColor(R.color.widget_green_text_color));
                    } else if (jamPoint < 7) {
                        views.setInt(jamImageId, "setImageResource", R.drawable.forecast_yellow);
                        views.setTextColor(jamTextId, context.getResources().getColor(R.color.widget_yellow_text_color));
                    } else {
                        views.setInt(jamImageId, "setImageResource", R.drawable.forecast_red);
                        views.setTextColor(jamTextId, context.getResources().getColor(R.color.widget_red_text_color));
                    }
                    i += 1;
                }
                // The number of visible slots depends on width: 5 from 300 dp, 3 from 180 to 299
                // dp, and 2 below 180 dp. Slots 2 to 4 are made visible first, so a widget resized
                // wider shows them again.
                int totalForecastItems = 5;
                views.setViewVisibility(R.id.forecast_4, View.VISIBLE);
                views.setViewVisibility(R.id.forecast_3, View.VISIBLE);
                views.setViewVisibility(R.id.forecast_2, View.VISIBLE);
                if (widgetWidth < 300) {
                    totalForecastItems = 3;
                    views.setViewVisibility(R.id.forecast_4, View.GONE);
                    views.setViewVisibility(R.id.forecast_3, View.GONE);
                }
                if (widgetWidth < 180) {
                    totalForecastItems = 2;
                    views.setViewVisibility(R.id.forecast_2, View.GONE);
                }
                // Fills the remaining visible slots with consecutive hours after the last real
                // one, wrapping 23 to 0, plus a dash and the no-value image. For example, entries
                // for 8 and 9 in a 5-slot widget give placeholder hours 10, 11 and 12. If the map
                // already filled every visible slot, this loop does not run.
                while (i < totalForecastItems) {
                    int hourTextId = context.getResources().getIdentifier(
                            "forecast_hour_text_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    last_hour += 1;
                    if (last_hour == 24) {
                        last_hour = 0;
                    }
                    views.setTextViewText(
                            hourTextId,
                            String.valueOf(last_hour) + context.getString(R.string.forecast_hour_postfix)
                    );
                    int jamTextId = context.getResources().getIdentifier(
                            "forecast_jam_text_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    views.setTextViewText(jamTextId, "-");
                    views.setTextColor(
                            jamTextId,
                            context.getResources().getColor(R.color.widget_secondary_text_color)
                    );
                    int jamImageId = context.getResources().getIdentifier(
                            "forecast_jam_image_" + String.valueOf(i),
                            "id",
                            context.getPackageName()
                    );
                    views.setInt(jamImageId, "setImageResource", R.drawable.forecast_no_value);
                    i += 1;
                }
            }
        } else {
            views.setViewVisibility(R.id.forecast, View.GONE);
        }
    }

    private void updateHomeWork(Context context, WidgetPreferences widgetPreferences) {
        // updateDirections may store a new direction first. The value 222, which it stores when
        // the device is near home, shows the to-work block; any other value shows the to-home
        // block. updateSwitchers runs afterwards, so its proximity-based visibility wins over this
        // choice.
        if (commuteEnabled) {
            updateDirections(context, appWidgetId, widgetPreferences);
            if (widgetPreferences.getLastDirection(appWidgetId) == 222) {
                views.setViewVisibility(R.id.to_home_block, View.GONE);
                views.setViewVisibility(R.id.to_work_block, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.to_home_block, View.VISIBLE);
                views.setViewVisibility(R.id.to_work_block, View.GONE);
            }
            updateSwitchers(context, widgetPreferences);
            String lastJamsHomeTime = widgetPreferences.getLastJamsHomeTime(appWidgetId);
            String homeTimeText;
            // With a stored time, the row starts green and turns red only when the stored level
            // parses to more than 4. A level that fails to parse leaves it green.
            if (lastJamsHomeTime != null) {
                int iconId = context.getResources().getIdentifier("home_icon", "id", context.getPackageName());
                String lastJamsHomeLevel = widgetPreferences.getLastJamsHomeLevel(appWidgetId);
                views.setTextColor(
                        R.id.time_to_home,
                        context.getResources().getColor(R.color.point_close_color)
                );
                views.setInt(iconId, "setImageResource", R.drawable.home_small_green);
                if (lastJamsHomeLevel != null) {
                    try {
                        if (Integer.parseInt(lastJamsHomeLevel) > 4) {
                            views.setTextColor(
                                    R.id.time_to_home,
                                    context.getResources().getColor(R.color.point_far_color)
                            );
                            views.setTextColor(
                                    R.id.time_to_home,
                                    context.getResources().getColor(R.color.point_far_color)
                            );
                            views.setInt(iconId, "setImageResource", R.drawable.home_small_red);
                        }
                    } catch (Exception e) {

                    }
                }
                // Below 300 dp, formatTravelTime uses the short minute suffix.
                if (widgetWidth < 300) {
                    homeTimeText = formatTravelTime(context, lastJamsHomeTime, true);
                } else {
                    homeTimeText = formatTravelTime(context, lastJamsHomeTime, false);
                }
            } else {
                views.setTextColor(R.id.time_to_home, context.getResources().getColor(R.color.no_value_text_color));
                NamedLocation homeLocation = widgetPreferences.getHomeLocation(appWidgetId);
                if (homeLocation == null) {
                    homeTimeText = context.getResources().getString(R.string.settings_place_no_value);
                } else {
                    homeTimeText = context.getResources().getString(R.string.retrieve_time_to_point_error);
                }
            }
            // The label is measured with its value appended. If it does not fit on one row, the
            // text label is swapped for the compact icon.
            String homeLabelText = context.getResources().getString(R.string.home_label) + homeTimeText;
            if (!fitsText(context, homeLabelText)) {
                views.setViewVisibility(R.id.home_label, View.GONE);
                views.setViewVisibility(R.id.home_icon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.home_label, View.VISIBLE);
                views.setViewVisibility(R.id.home_icon, View.GONE);
            }
            views.setTextViewText(R.id.time_to_home, homeTimeText);
            // The work row follows the same rules as the home row, using the work time, level,
            // icon and location.
            String lastJamsWorkTime = widgetPreferences.getLastJamsWorkTime(appWidgetId);
            String workTimeText;
            if (lastJamsWorkTime != null) {
                int iconId = context.getResources().getIdentifier("work_icon", "id", context.getPackageName());
                String lastJamsWorkLevel = widgetPreferences.getLastJamsWorkLevel(appWidgetId);
                views.setTextColor(
                        R.id.time_to_work,
                        context.getResources().getColor(R.color.point_close_color)
                );
                views.setInt(iconId, "setImageResource", R.drawable.work_small_green);
                if (lastJamsWorkLevel != null) {
                    try {
                        if (Integer.parseInt(lastJamsWorkLevel) > 4) {
                            views.setTextColor(
                                    R.id.time_to_work,
                                    context.getResources().getColor(R.color.point_far_color)
                            );
                            views.setInt(iconId, "setImageResource", R.drawable.work_small_red);
                        }
                    } catch (Exception e) {

                    }
                }
                if (widgetWidth < 300) {
                    workTimeText = formatTravelTime(context, lastJamsWorkTime, true);
                } else {
                    workTimeText = formatTravelTime(context, lastJamsWorkTime, false);
                }
            } else {
                views.setTextColor(R.id.time_to_work, context.getResources().getColor(R.color.no_value_text_color));
                NamedLocation workLocation = widgetPreferences.getWorkLocation(appWidgetId);
                if (workLocation == null) {
                    workTimeText = context.getResources().getString(R.string.settings_place_no_value);
                } else {
                    workTimeText = context.getResources().getString(R.string.retrieve_time_to_point_error);
                }
            }
            String workLabelText = context.getResources().getString(R.string.work_label) + workTimeText;
            if (!fitsText(context, workLabelText)) {
                views.setViewVisibility(R.id.work_label, View.GONE);
                views.setViewVisibility(R.id.work_icon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.work_label, View.VISIBLE);
                views.setViewVisibility(R.id.work_icon, View.GONE);
            }
            views.setTextViewText(R.id.time_to_work, workTimeText);
        }
    }

    /**
     * Estimates whether text fits on one row. The available width is widgetWidth minus 156 dp of
     * fixed padding, converted to pixels, and it is compared with the text measured at 16sp. At
     * density 2, a 300 dp widget leaves (300 - 156) * 2 = 288 px. The font size is truncated to
     * whole pixels before measuring.
     */
    boolean fitsText(Context context, String text) {
        Resources r = context.getResources();
        int paddings = 75 + 36 + 45;
        Paint paint;
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                widgetWidth - paddings,
                r.getDisplayMetrics()
        );
        paint = new Paint(Paint.LINEAR_TEXT_FLAG);
        float textSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                16,
                r.getDisplayMetrics()
        );
        paint.setTextSize(textSize);
        return (int)paint.measureText(text) <= (int) px;
    }

    private void updateSwitchers(Context context, WidgetPreferences widgetPreferences) {
        // Both switchers are shown first. They are hidden, and the block is forced, only when
        // there is a last location and both places are set.
        try {
            views.setViewVisibility(R.id.to_home_switcher, View.VISIBLE);
            views.setViewVisibility(R.id.to_work_switcher, View.VISIBLE);
            LocationProvider locationProvider = LocationProvider.getInstance(context);
            Location lastKnownLocation = locationProvider.getLastLocation();
            if (lastKnownLocation != null) {
                NamedLocation homeLocation = widgetPreferences.getHomeLocation(appWidgetId);
                if (homeLocation != null) {
                    // A Location with no provider name serves only to hold coordinates for
                    // distanceTo.
                    Location home = new Location((String)null);
                    home.setLatitude(Double.parseDouble(homeLocation.getLatitude()));
                    home.setLongitude(Double.parseDouble(homeLocation.getLongitude()));
                    NamedLocation workLocation = widgetPreferences.getWorkLocation(appWidgetId);
                    if (workLocation != null) {
                        Location work = new Location((String)null);
                        work.setLatitude(Double.parseDouble(workLocation.getLatitude()));
                        work.setLongitude(Double.parseDouble(workLocation.getLongitude()));
                        float maxDistance = 250;
                        // Work is checked before home. Within 250 m of work the to-home block
                        // shows; within 250 m of home the to-work block shows. If both places are
                        // within 250 m, work wins.
                        if (work.distanceTo(lastKnownLocation) < maxDistance) {
                            views.setViewVisibility(R.id.to_work_switcher, View.GONE);
                            views.setViewVisibility(R.id.to_home_switcher, View.GONE);
                            views.setViewVisibility(R.id.to_home_block, View.VISIBLE);
                            views.setViewVisibility(R.id.to_work_block, View.GONE);
                        } else if (home.distanceTo(lastKnownLocation) < maxDistance) {
                            views.setViewVisibility(R.id.to_work_switcher, View.GONE);
                            views.setViewVisibility(R.id.to_home_switcher, View.GONE);
                            views.setViewVisibility(R.id.to_home_block, View.GONE);
                            views.setViewVisibility(R.id.to_work_block, View.VISIBLE);
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Stores which trip to offer. 222 is stored when the last location is within 2000 m of home.
     * 422 is stored when work is unset, or when both places are set but there is no location fix.
     * When work is set but home is not, the flag stays false and 222 is stored. Any exception,
     * such as unparsable coordinates, leaves the stored direction unchanged.
     */
    private void updateDirections(Context context, int widgetId, WidgetPreferences widgetPreferences) {
        try {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Nothing changes for 10 seconds after the time stored as getDirectionButtonStillHot.
            if (currentTime - widgetPreferences.getDirectionButtonStillHot(widgetId) < 10000) {
                return;
            }
            LocationProvider locationProvider = LocationProvider.getInstance(context);
            Location lastKnownLocation = locationProvider.getLastLocation();
            boolean isFarFromHome = false;
            NamedLocation workLocation = widgetPreferences.getWorkLocation(widgetId);
            if (workLocation != null) {
                NamedLocation homeLocation = widgetPreferences.getHomeLocation(widgetId);
                if (homeLocation != null) {
                    if (lastKnownLocation != null) {
                        Location work = new Location((String) null);
                        work.setLongitude(Double.parseDouble(workLocation.getLongitude()));
                        work.setLatitude(Double.parseDouble(workLocation.getLatitude()));
                        Location home = new Location((String) null);
                        home.setLongitude(Double.parseDouble(homeLocation.getLongitude()));
                        home.setLatitude(Double.parseDouble(homeLocation.getLatitude()));
                        isFarFromHome = !(lastKnownLocation.distanceTo(home) < 2000);
                    } else {
                        isFarFromHome = true;
                    }
                }
            } else {
                isFarFromHome = true;
            }
            if (isFarFromHome) {
                widgetPreferences.setLastDirection(widgetId, 422);
            } else {
                widgetPreferences.setLastDirection(widgetId, 222);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shared by every widget in the process and computed once, from the default display, when
     * first needed. bitmapByteLimit is written after both screen sizes, so a thread that sees it
     * as nonzero also sees the sizes. A 1080x1920 screen gives 1080*1920*4 = 8,294,400 bytes.
     */
    private static volatile int bitmapByteLimit = 0;
    private static volatile int screenWidth = 0;
    private static volatile int screenHeight = 0;
    /**
     * Without a stored bitmap, the progress bar shows in place of the map. A bitmap is always
     * written back, so a scaled one replaces the stored original.
     */
    private void updateMap(Context context, WidgetPreferences widgetPreferences) {
        if (mapEnabled) {
            Bitmap bitmap = widgetPreferences.getBitmap(appWidgetId);
            if (bitmap != null) {
                if (bitmapByteLimit == 0) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;
                    // one screen of 4-byte pixels
                    bitmapByteLimit = screenWidth*screenHeight*4;
                }
                // For example, a 2000x3000 bitmap is 24,000,000 bytes, over the 8,294,400 limit.
                // It is scaled to a height equal to the shorter screen side, 1080, which makes it
                // 720x1080.
                if (bitmap.getByteCount() > bitmapByteLimit) {
                    bitmap = scaleBitmap(bitmap, screenWidth > screenHeight ? screenHeight : screenWidth);
                }
                widgetPreferences.setBitmap(appWidgetId, bitmap);
            }
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.map, bitmap);
                views.setViewVisibility(R.id.map, View.VISIBLE);
                views.setViewVisibility(R.id.map_progress_bar, View.GONE);
            } else {
                views.setViewVisibility(R.id.map, View.GONE);
                views.setViewVisibility(R.id.map_progress_bar, View.VISIBLE);
            }
        }
    }

    /**
     * Each tap target sends an explicit intent to TrafficService with the widget id as an extra.
     * Every PendingIntent uses the widget id as its request code. They stay distinct because each
     * has its own action, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
     */
    private void bindClickIntents(Context context) {
        Intent intent = new Intent("ru.yandex.yandextraffic.intent.showMapsApplication");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.semaphore_image, pInt);

        intent = new Intent("ru.yandex.yandextraffic.intent.showMapsApplication.from_map");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );

        views.setOnClickPendingIntent(R.id.map, pInt);

        intent = new Intent("ru.yandex.yandextraffic.intent.open_route_home");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.home_label, pInt);
        views.setOnClickPendingIntent(R.id.time_to_home, pInt);

        intent = new Intent("ru.yandex.yandextraffic.intent.open_route_work");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.work_label, pInt);
        views.setOnClickPendingIntent(R.id.time_to_work, pInt);

        intent = new Intent("ru.yandex.yandextraffic.intent.open_settings");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.settings, pInt);

        intent = new Intent("ru.yandex.yandextraffic.intent.refresh");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        // Marks the refresh as user-started, so TrafficService can tell it apart from scheduled
        // refreshes.
        intent.putExtra("ru.yandex.yandextraffic.intent.refresh_source", TrafficService.RefreshSource.USER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.refresh, pInt);
        // The progress bar takes the refresh button's place, so tapping it also triggers a
        // refresh.
        views.setOnClickPendingIntent(R.id.progress_bar, pInt);

        // Both direction actions go to TrafficService through setClass, not to whatever app would
        // otherwise handle these action names.
        intent = new Intent("ru.yandex.yandexmaps.action.DIRECTION_HOME");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.to_home_switcher, pInt);

        intent = new Intent("ru.yandex.yandexmaps.action.DIRECTION_WORK");
        intent.setClass(context, TrafficService.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pInt = PendingIntent.getService(
            context,
            appWidgetId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.to_work_switcher, pInt);
    }
    
    /**
     * Reads the value as seconds and drops any fractional part. It then treats that count as a GMT
     * date since the epoch, taking minutes, hours, and day of year minus 1 as days. For example,
     * "5400.7" becomes 5400 s, which is 1 h 30 min. Both parts are nonzero, so the short hour and
     * minute suffixes are used. A string that does not parse gives empty text.
     */
    public static String formatTravelTime(Context context, String lastJamsTime, boolean veryShort) {
        String travelTimeFormatted = "";
        try {
            Calendar calendar = Calendar.getInstance();
            String substring = lastJamsTime;
            int decimalPointIndex = lastJamsTime.indexOf(".");
            if (decimalPointIndex != -1) {
                substring = lastJamsTime.substring(0, decimalPointIndex);
            }
            calendar.setTimeInMillis(Integer.parseInt(substring) * 1000);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            int minutes = calendar.get(Calendar.MINUTE);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int days = calendar.get(Calendar.DAY_OF_YEAR) - 1;
            // Resource names are built from parts, for example timeMinute2 for 3 minutes, or
            // timeMinuteShort when veryShort is set.
            int minuteSuffixId = context.getResources().getIdentifier(String.format("timeMinute%s", (veryShort ? "Short" : pluralForm(minutes))), "string", context.getPackageName());
            // Days take precedence and drop hours and minutes, so 90000 s (25 h) shows only as 1
            // day. With no hours, only minutes show, including 0.
            if (days > 0) {
                int daysSuffixId = context.getResources().getIdentifier(String.format("timeDay%s", pluralForm(days)), "string", context.getPackageName());
                travelTimeFormatted = String.format("%s %s", days, context.getString(daysSuffixId));
            } else if (hours == 0) {
                travelTimeFormatted = String.format("%s %s", minutes, context.getString(minuteSuffixId));
            } else if (minutes == 0) {
                int hoursSuffixId = context.getResources().getIdentifier(String.format("timeHour%s", pluralForm(hours)), "string", context.getPackageName());
                travelTimeFormatted = String.format("%s %s", hours, context.getString(hoursSuffixId));
            } else {
                travelTimeFormatted = String.format(
                    "%s %s %s %s",
                    hours,
                    context.getString(R.string.timeHourVeryShort),
                    minutes,
                    context.getString(R.string.timeMinuteShort)
                );
            }
        } catch (NumberFormatException e) {

        }
        return travelTimeFormatted;
    }
    
    // Plural form suffix used in resource names: 1, 2 or 3
    private static long pluralForm(long n) {
        // Uses the last two digits. 11 to 19 always give 3. Otherwise a last digit of 1 gives 1, 2
        // to 4 give 2, and anything else gives 3. For example, 21 → 1, 12 → 3, 24 → 2, 0 → 3, 111
        // → 3.
        long res = 3;
        if (n != 0) {
            long x = Math.abs(n);
            x = x % 100;
            long y = x % 10;
            if (x <= 10 || x >= 20) {
                if (y > 1 && y < 5) {
                    res = 2;
                } else if (y == 1) {
                    res = 1;
                }
            }
        }
        return res;
    }
    
    /**
     * Keeps the aspect ratio with integer math, truncating the width. width * newHeight is
     * computed before the division, so 2000x3000 scaled to 1080 gives 2000*1080/3000 = 720.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newHeight) {
            int width = bm.getWidth();
            int heigth = bm.getHeight();
            return Bitmap.createScaledBitmap(bm, width * newHeight / heigth, newHeight, true);
    }

	/**
	 * Debounces updates. Each call cancels everything this widget's handler still has pending and
	 * posts one new task after delay ms, so a burst of calls leads to a single update. The task
	 * runs on the main thread.
	 */
	public void scheduleUpdate(Context context, int delay) {
        if (handler == null) {
            handler = new Handler(context.getMainLooper());
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new WidgetUpdateTask(context, appWidgetId), delay);
	}
	
	/**
	 * Looks the widget up again by id when it runs, so it updates whatever instance WidgetHelper
	 * holds at that moment, not necessarily the one that scheduled it.
	 */
	private class WidgetUpdateTask implements Runnable {
		
		private Context context;
		private int widgetId;
		
		WidgetUpdateTask(Context context, int widgetId) {	
			this.context = context;
			this.widgetId = widgetId;
		}

		@Override
		public void run() {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            WidgetPreferences widgetPreferences = new WidgetPreferences(context);
            TrafficWidget trafficWidget = WidgetHelper.get(context, widgetId);
			if (trafficWidget != null) {
				trafficWidget.update(context, widgetPreferences);
				trafficWidget.getViews().setViewVisibility(R.id.refresh, View.VISIBLE);
				trafficWidget.getViews().setViewVisibility(R.id.progress_bar, View.GONE);
				appWidgetManager.updateAppWidget(widgetId, trafficWidget.getViews());
			}
		}
		
	}

	/**
	 * Starts from the dp size and subtracts 70 dp unless the layout is the minimap one. It
	 * subtracts 68 dp more when the forecast strip would show with data; that check repeats
	 * updateForecast's conditions. Both sides are then converted to pixels, with truncation. For
	 * example, 250x180 dp in a non-minimap layout with a forecast, at density 2: height 180 - 70 -
	 * 68 = 42 dp becomes 84 px, and width becomes 500 px.
	 */
	public void computeLayout(Context context) {
		contentWidth = widgetWidth;
		contentHeight = widgetHeight;
        if (views.getLayoutId() != R.layout.widget_layout_minimap) {
            contentHeight -= minimapHeightOffset;
        }
        if (forecastEnabled) {
            WidgetPreferences widgetPreferences = new WidgetPreferences(context);
            if (widgetPreferences.isForecastEnabled(appWidgetId)) {
                TreeMap<Integer, Integer> pointMapLocal = widgetPreferences.getPointMap(appWidgetId);
                if (pointMapLocal != null && !pointMapLocal.isEmpty()) {
                    contentHeight -= forecastHeightOffset;
                }
            }
        }
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 
			contentWidth, 
			r.getDisplayMetrics()
		);
		contentWidth = (int)px;
		px = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 
			contentHeight, 
			r.getDisplayMetrics()
		);
		contentHeight = (int)px;
	}

    /**
     * Sets only the error text in both travel-time fields and leaves colors and visibility as they
     * were. The caller must push the views for the change to appear.
     */
    public void showRetrievalError(Context context) {
        Resources r = context.getResources();
        String errText = r.getString(R.string.retrieve_time_to_point_error);
        views.setTextViewText(R.id.time_to_home, errText);
        views.setTextViewText(R.id.time_to_work, errText);
    }
}
