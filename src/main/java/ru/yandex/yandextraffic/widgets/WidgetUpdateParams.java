package ru.yandex.yandextraffic.widgets;

import java.util.List;

/**
 * The widgets one WidgetUpdateTask updates, and whether the update was asked for explicitly.
 */
public class WidgetUpdateParams {
    private final List<Widget> widgets;
    private final boolean force;

    public WidgetUpdateParams(List<Widget> widgets, boolean force) {
        this.widgets = widgets;
        this.force = force;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    public boolean isForce() {
        return force;
    }
}
