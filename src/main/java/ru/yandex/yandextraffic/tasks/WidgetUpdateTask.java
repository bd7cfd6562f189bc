package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ru.yandex.yandextraffic.TrafficPluginService;
import ru.yandex.yandextraffic.widgets.Widget;
import ru.yandex.yandextraffic.widgets.WidgetUpdateParams;

/**
 * Fetches the data of the given widgets in the background, then redraws them and ends the
 * service's update pass.
 */
public class WidgetUpdateTask extends AsyncTask<WidgetUpdateParams, Void, WidgetUpdateParams> {
    private final Context context;

    public WidgetUpdateTask(Context context) {
        this.context = context;
    }

    /**
     * A failing widget is logged and the others still update.
     */
    @Override
    protected WidgetUpdateParams doInBackground(WidgetUpdateParams... params) {
        for (Widget widget : params[0].getWidgets()) {
            try {
                if (!widget.update()) {
                    Log.d("yandexTraffic", "No data for " + widget);
                }
            } catch (Exception ex) {
                Log.e("yandexTraffic", "Error while updating widget " + widget, ex);
            }
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(WidgetUpdateParams params) {
        for (Widget widget : params.getWidgets()) {
            widget.render();
        }
        TrafficPluginService.setUpdating(false);
    }
}
