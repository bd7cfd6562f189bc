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
     * NamedLocation.parse returns null for a string without two fields.
     */
    public LocationPair readLocationPair(Parcel parcel) {
        String[] strings = new String[2];
        parcel.readStringArray(strings);

        return new LocationPair(NamedLocation.parse(strings[0]), NamedLocation.parse(strings[1]), Direction.ToWork);
    }

    public LocationPair[] newLocationPairArray(int size) {
        return new LocationPair[size];
    }
};
