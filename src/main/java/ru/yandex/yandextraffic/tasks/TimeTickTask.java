/*
 * Redraws a list of widgets in the two steps of an AsyncTask: doInBackground reads the widget
 * store and builds a Widget or RouteWidget for each initialized id, and onPostExecute then renders
 * each one on the main thread.
 */
package ru.yandex.yandextraffic.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandextraffic.preferences.WidgetStorage;
import ru.yandex.yandextraffic.widgets.Widget;

/**
 * Redraws the configured plugin widgets once a minute, so the times they show stay current.
 */
public class TimeTickTask extends AsyncTask<Void, Void, List<Widget>> {
    private final Context context;
    /**
     * Raw list, so each element must be an Integer: doInBackground casts it, and any other element
     * ends the task with a ClassCastException.
     */
    private final List appWidgetIds;

    public TimeTickTask(Context context, List appWidgetIds) {
        this.context = context;
        this.appWidgetIds = appWidgetIds;
    }

    @Override
    protected List<Widget> doInBackground(Void... params) {
        WidgetStorage storage = new WidgetStorage(context);
        List<Widget> widgets = new ArrayList<Widget>();
        for (Object appWidgetId : appWidgetIds) {
            if (storage.isInitialized((Integer) appWidgetId)) {
                widgets.add(Widget.create(context, (Integer) appWidgetId));
            }
        }
        return widgets;
    }

    @Override
    protected void onPostExecute(List<Widget> widgets) {
        for (Widget widget : widgets) {
            widget.render();
        }
    }
}
