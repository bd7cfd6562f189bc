/*
 * Holds the widget ids bound to the three providers (tight, wide and big) as three arrays, kept
 * and returned as given, so every caller shares the same arrays.
 */
package ru.yandex.yandextraffic.widgets;

/**
 * The widget ids bound to each of the three providers.
 */
public class WidgetIds {
    private final int[] tightIds;
    private final int[] wideIds;
    private final int[] bigIds;

    public WidgetIds(int[] tightIds, int[] wideIds, int[] bigIds) {
        this.tightIds = tightIds;
        this.wideIds = wideIds;
        this.bigIds = bigIds;
    }

    public int[] getTightIds() {
        return tightIds;
    }

    public int[] getWideIds() {
        return wideIds;
    }

    public int[] getBigIds() {
        return bigIds;
    }
}
