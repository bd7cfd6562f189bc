/*
 * Parcelable creator for AuthToken: rebuilds a token through its Parcel constructor and allocates
 * typed arrays.
 */
package com.yandex.auth.login;

import android.os.Parcel;
import android.os.Parcelable;

final class AuthTokenCreator implements Parcelable.Creator<AuthToken> {
    @Override
    public AuthToken createFromParcel(Parcel in) {
        return new AuthToken(in);
    }

    @Override
    public AuthToken[] newArray(int size) {
        return new AuthToken[size];
    }
}
