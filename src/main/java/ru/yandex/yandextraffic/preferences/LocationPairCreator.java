package ru.yandex.yandextraffic.preferences;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationPairCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return readLocationPair(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newLocationPairArray(size);
    }

    /**
     * Reads the two strings written by LocationPair.writeToParcel into a two-element array.
     * Location2.parse returns null for a string without two fields.
     */
    public LocationPair readLocationPair(Parcel parcel) {
        String[] strings = new String[2];
        parcel.readStringArray(strings);

        return new LocationPair(Location2.parse(strings[0]), Location2.parse(strings[1]), Direction.ToWork);
    }

    public LocationPair[] newLocationPairArray(int size) {
        return new LocationPair[size];
    }
};
