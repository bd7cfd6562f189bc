/*
 * Holds a login token with its login name, expiry time, token string, secret and an optional user
 * id, and passes it between Android components as a Parcelable. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.yandex.auth.login;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AuthToken implements Parcelable {
    public final String login;
    public final Date expiresAt;
    public final String token;
    public final String tokenSecret;
    /**
     * Not set by the public constructor, so it stays null until a caller assigns it.
     */
    public String userId;
    public static final Creator<AuthToken> CREATOR = new AuthTokenCreator();

    /**
     * If this read order drifts from writeToParcel, every later field gets the wrong value.
     */
    AuthToken(Parcel in) {
        this.login = in.readString();
        this.expiresAt = (Date) in.readSerializable();
        this.token = in.readString();
        this.tokenSecret = in.readString();
        this.userId = in.readString();
    }

    public AuthToken(String login, long tokenTtl, String token,
            String tokenSecret) {
        this.login = login;

        // A zero lifetime means the token never expires
        if (tokenTtl == 0L) {
            this.expiresAt = new Date(Long.MAX_VALUE);
        } else {
            // tokenTtl is in seconds: a ttl of 3600 gives now plus 3,600,000 ms, one hour ahead.
            this.expiresAt = new Date(new Date().getTime() + 1000L * tokenTtl);
        }

        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.login);
        dest.writeSerializable(this.expiresAt);
        dest.writeString(this.token);
        dest.writeString(this.tokenSecret);
        dest.writeString(this.userId);
    }
}
