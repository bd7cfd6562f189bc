package ru.yandex.yandextraffic.preferences;

import android.os.Parcel;
import android.os.Parcelable;

/*
    Pair<Direction, {Location2, Location2}>
 */
public class LocationPair implements Parcelable {
    /**
     * Carried in memory and in toString only; writeToParcel does not write it.
     */
    private Direction direction;
    private Location2 from;
    private Location2 to;


    /**
     * Stores the references as given, with no null checks. writeToParcel calls toString on from
     * and to.
     */
    public LocationPair(Location2 from, Location2 to, Direction direction) {
        this.from      = from;
        this.to        = to;
        this.direction = direction;
    }

    public Location2 getFrom() {
        return from;
    }

    public Location2 getTo() {
        return to;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "LocationPair{" +
                "direction=" + direction +
                ", from=" + from +
                ", to=" + to +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes from then to as one string array in Location2.toString form. LocationPairCreator
        // reads them back in this order.
        parcel.writeStringArray(new String[] {from.toString(), to.toString()});
    }

    public final static Creator<LocationPair> CREATOR = new LocationPairCreator();
}
