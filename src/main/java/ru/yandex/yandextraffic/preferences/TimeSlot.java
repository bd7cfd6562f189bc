package ru.yandex.yandextraffic.preferences;

import android.content.Context;
import android.content.res.Resources;

import ru.yandex.yandextraffic.R;

/**
 * An update period a widget can be given in the time step. The id is the period in milliseconds.
 */
public class TimeSlot {
    public static TimeSlot[] timeSlots = null;

    private final long id;
    private final String name;

    public TimeSlot(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Pairs the periods in minutes with their names, both from resources.
     */
    public static TimeSlot[] loadTimeSlots(Context context) {
        Resources resources = context.getResources();
        int[] minutes = resources.getIntArray(R.array.timeSlotMinutes);
        String[] names = resources.getStringArray(R.array.timeSlotNames);
        TimeSlot[] slots = new TimeSlot[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            slots[i] = new TimeSlot(minutes[i] * 60 * 1000L, names[i]);
        }
        return slots;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
