/*
 * Keeps a process-wide registry of TrafficWidget objects by app widget id and chooses each
 * widget's RemoteViews layout from its size. get returns a registered widget or, if the id belongs
 * to one of the four informer providers, reads its size from AppWidgetManager and builds it
 * through create, which updates it from WidgetPreferences before registering it. applyLayout maps
 * width, height, theme and the forecast preference to a layout and to the widget's map, forecast
 * and commute flags, and getSizeName turns the chosen layout back into a grid label.
 */
package ru.yandex.yandextraffic.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Collection;
import java.util.HashMap;

import ru.yandex.yandextraffic.R;
import ru.yandex.yandextraffic.TrafficInformer2x2;
import ru.yandex.yandextraffic.TrafficInformerBig;
import ru.yandex.yandextraffic.TrafficInformerTight;
import ru.yandex.yandextraffic.TrafficInformerWide;
import ru.yandex.yandextraffic.preferences.WidgetPreferences;

public class WidgetHelper {
    /**
     * Static and unsynchronized; entries stay until delete removes them or the process ends.
     */
    private static HashMap<Integer, TrafficWidget> widgets = new HashMap<Integer, TrafficWidget>();

    public static TrafficWidget create(int appWidgetId, Context context, int minWidth, int minHeight) {
        TrafficWidget widget = new TrafficWidget(appWidgetId, minWidth, minHeight);
        // The widget is updated before it is put in the map, so get finds it only after update has
        // finished.
        widget.update(context, new WidgetPreferences(context));
        widgets.put(appWidgetId, widget);

        return widget;
    }

    public static Collection<TrafficWidget> getAll() {
        // Returns the map's live values view, which reflects later create and delete calls.
        return widgets.values();
    }

    public static TrafficWidget get(Context context, int appWidgetId) {
        // An unknown id is accepted only if AppWidgetManager lists it under one of the providers
        // in getWidgetIds; otherwise get returns null.
        if (!widgets.containsKey(appWidgetId)) {
            int[] widgetIds = getWidgetIds(context);
            boolean found = false;

            for (int widgetId : widgetIds) {
                if (appWidgetId == widgetId) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return null;
            }

            int width = 0;
            int height = 0;

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // From Jelly Bean on, the size comes from the widget's options, using minimum width
            // and maximum height; older releases use the provider's declared minimum size, and
            // both stay 0 there when no provider info exists, which sends applyLayout down its
            // unknown-size path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            } else {
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (appWidgetInfo != null) {
                    width = appWidgetInfo.minWidth;
                    height = appWidgetInfo.minHeight;
                }
            }

            return create(appWidgetId, context, width, height);
        } else {
            return widgets.get(appWidgetId);
        }
    }

    /**
     * Height below 110, below 210 or larger picks a row; width below 110 or below 180 picks within
     * it. Theme 1 chooses the black variant where one exists; the minimap has only one. Flags are
     * only raised here, except forecastEnabled, which the mid-height map choice lowers, so values
     * already on the widget carry over.
     */
    public static void applyLayout(TrafficWidget widget, Context context, int theme, boolean preferForecast) {
        final int w = widget.getWidgetWidth();
        final int h = widget.getWidgetHeight();
        RemoteViews views;
        // A missing size falls back to the provider's initialLayout and fills in the flags and a
        // nominal size for that layout, e.g. forecast becomes 300 by 110; a layout not listed
        // leaves them as they were.
        if (h < 1 || w < 1) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widget.appWidgetId);
            if (appWidgetInfo != null) {
                views = new RemoteViews(context.getPackageName(), appWidgetInfo.initialLayout);

                switch (appWidgetInfo.initialLayout) {
                    case R.layout.widget_layout_forecast:
                    case R.layout.widget_layout_forecast_black:
                        widget.forecastEnabled = true;
                        widget.commuteEnabled  = true;
                        widget.mapEnabled      = true;
                        widget.widgetWidth     = 300;
                        widget.widgetHeight    = 110;
                        break;

                    case R.layout.widget_layout_map:
                    case R.layout.widget_layout_map_black:
                        widget.mapEnabled      = true;
                        widget.forecastEnabled = true;
                        widget.commuteEnabled  = true;
                        widget.widgetWidth     = 300;
                        widget.widgetHeight    = 210;
                        break;

                    case R.layout.widget_layout_minimap:
                        widget.mapEnabled      = true;
                        widget.widgetWidth     = 110;
                        widget.widgetHeight    = 110;
                        break;

                    case R.layout.widget_layout_semaphore_only:
                    case R.layout.widget_layout_semaphore_only_black:
                        widget.widgetWidth     = 40;
                        widget.widgetHeight    = 40;
                        break;
                }

            } else {
                // Without provider info the minimap layout is used.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_minimap);
                widget.mapEnabled = true;
            }
        } else {
            // Example: w 250, h 90, theme 0 gives the forecast layout with commute on and the
            // forecast and map flags untouched.
            if (h < 110) {
                if (w < 180) {
                    views = theme == 1 ? new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only_black)
                                       : new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only);
                } else {
                    views = theme == 1 ? new RemoteViews(context.getPackageName(), R.layout.widget_layout_forecast_black)
                                       : new RemoteViews(context.getPackageName(), R.layout.widget_layout_forecast);
                    widget.commuteEnabled = true;
                }
            } else if (h < 210) {
                if (w < 110) {
                    views = theme == 1 ? new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only_black)
                                       : new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only);
                } else if (w < 180) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_minimap);
                    widget.mapEnabled = true;
                } else {
                    // Mid height and wide: preferForecast chooses between forecast and map, e.g. w
                    // 250, h 150, theme 1 and preferForecast false give map_black with map on,
                    // forecast off and commute on.
                    if (theme == 1) {
                        if (preferForecast) {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_forecast_black);
                            widget.forecastEnabled = true;
                        } else {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_map_black);
                            widget.mapEnabled      = true;
                            widget.forecastEnabled = false;
                        }
                    } else {
                        if (preferForecast) {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_forecast);
                            widget.forecastEnabled = true;
                        } else {
                            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_map);
                            widget.mapEnabled      = true;
                            widget.forecastEnabled = false;
                        }
                    }
                    widget.commuteEnabled = true;
                }
            } else {
                // Tall widgets: w 300, h 250 gives the map layout with all three flags on.
                if (w < 110) {
                    views = theme == 1 ? new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only_black)
                                       : new RemoteViews(context.getPackageName(), R.layout.widget_layout_semaphore_only);
                } else if (w < 180) {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_minimap);
                    widget.mapEnabled = true;
                } else {
                    views = theme == 1 ? new RemoteViews(context.getPackageName(), R.layout.widget_layout_map_black)
                                       : new RemoteViews(context.getPackageName(), R.layout.widget_layout_map);
                    widget.commuteEnabled  = true;
                    widget.forecastEnabled = true;
                    widget.mapEnabled      = true;
                }
            }
        }

        // The layout is only stored on the widget; nothing is pushed to AppWidgetManager here.
        widget.views = views;
    }

    public static int[] getWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] tightIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrafficInformerTight.class));
        int[] wideIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrafficInformerWide.class));
        int[] bigIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrafficInformerBig.class));
        int[] ids2x2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, TrafficInformer2x2.class));
        // Concatenates the ids in tight, wide, big, 2x2 order; e.g. lengths 1, 2, 0, 3 give
        // offsets 0, 1, 3, 3 and six ids.
        int[] ids = new int[tightIds.length + wideIds.length + bigIds.length + ids2x2.length];
        System.arraycopy(tightIds, 0, ids, 0, tightIds.length);
        System.arraycopy(wideIds, 0, ids, tightIds.length, wideIds.length);
        System.arraycopy(bigIds, 0, ids, tightIds.length + wideIds.length, bigIds.length);
        System.arraycopy(ids2x2, 0, ids, tightIds.length + wideIds.length + bigIds.length, ids2x2.length);
        return ids;
    }

    /**
     * Labels by layout id: semaphore layouts give 1*1, minimap 2*2, forecast layouts 4*2, and
     * anything else, such as the map layouts, 4*3. A null widget also gives 1*1.
     */
    public static String getSizeName(TrafficWidget widget) {
        if (widget != null) {
            if (widget.getViews().getLayoutId() == R.layout.widget_layout_semaphore_only
                    || widget.getViews().getLayoutId() == R.layout.widget_layout_semaphore_only_black) {
                return "1*1";
            }

            if (widget.getViews().getLayoutId() == R.layout.widget_layout_minimap) {
                return "2*2";
            }

            if (widget.getViews().getLayoutId() != R.layout.widget_layout_forecast
                    && widget.getViews().getLayoutId() != R.layout.widget_layout_forecast_black) {
                return "4*3";
            }

            return "4*2";
        }

        return "1*1";
    }

    public static void delete(int appWidgetId) {
        // Only the registry entry is dropped; nothing else is cleared here.
        Log.d("yandexTraffic", "Delete: " + appWidgetId);
        widgets.remove(appWidgetId);
    }
}
