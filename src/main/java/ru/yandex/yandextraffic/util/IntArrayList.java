package ru.yandex.yandextraffic.util;

import java.util.AbstractList;

/**
 * Read-only list view of an int array, so widget ids can be searched and added to other lists.
 */
public class IntArrayList extends AbstractList<Integer> {
    private final int[] values;

    public IntArrayList(int[] values) {
        this.values = values;
    }

    @Override
    public Integer get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
