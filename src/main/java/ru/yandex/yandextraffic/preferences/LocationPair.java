/*
 * Holds a commute's start and end NamedLocation together with its Direction and makes the pair
 * Parcelable. writeToParcel flattens the two endpoints into strings, and the shared CREATOR, a
 * LocationPairCreator, rebuilds them with NamedLocation.parse.
 */
package ru.yandex.yandextraffic.preferences;

import android.os.Parcel;
import android.os.Parcelable;

/*
    Pair<Direction, {NamedLocation, NamedLocation}>
 */
public class LocationPair implements Parcelable {
    private Direction direction;
    private NamedLocation from;
    private NamedLocation to;


    public LocationPair(NamedLocation from, NamedLocation to, Direction direction) {
        this.from      = from;
        this.to        = to;
        this.direction = direction;
    }

    public NamedLocation getFrom() {
        return from;
    }

    public NamedLocation getTo() {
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
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes from then to as one string array in NamedLocation.toString form.
        // LocationPairCreator reads them back in this order.
        parcel.writeStringArray(new String[] {from.toString(), to.toString()});
    }

    /**
     * Android looks up this static field by name to rebuild LocationPair objects from a Parcel.
     */
    public final static Creator<LocationPair> CREATOR = new LocationPairCreator();
}
