/*
 * Holds one account-library configuration as plain fields and serializes itself with Java
 * serialization. toBytes writes the whole object, and equals and hashCode compare those bytes, so
 * two instances are equal only when every field serializes identically. The package-private fields
 * are set by ConfigBuilder in the same package and read through the getters.
 */
package com.yandex.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * The values of one account-library configuration. AmConfig wraps it; ConfigBuilder fills it and
 * carries it through intents and bundles as the bytes of toBytes().
 */
public class ConfigData implements Serializable {
    /**
     * Bytes are readable only by a class with this same value; on a mismatch
     * ConfigBuilder.fromBytes fails the read and returns null.
     */
    private static final long serialVersionUID = 3051L;

    public boolean mIsDebugApp;
    public String mClientId;
    public String mClientSecret;
    public String mXtokenClientId;
    public String mXtokenClientSecret;
    public String mOauthHost;
    public boolean mOauthSecure = true;
    public String mPaymentOauthHost;
    public boolean mPaymentOauthSecure = true;
    public String mYtOauthHost;
    public boolean mYtOauthSecure = true;
    public String mYtClientId;
    public String mYtClientSecret;
    public String mPaymentClientId;
    public String mPaymentClientSecret;
    public String mRegistratorHost;
    /**
     * 2 is the login flag of AccountType.
     */
    public int mAuthMode = 2;
    public String mPackageName;
    public String mDeviceId;
    public String mUuid;
    public String mGeoLocation;
    public boolean mSkipSingleAccount;
    public boolean mShowSelectedAccount;
    public String mSelectedAccount;
    public boolean mHandleLinksSelf;
    public String mCaptchaKey;
    public String mCaptchaAnswer;
    public String mCaptchaImage;
    public int mErrorCode;
    public String mErrorMessage;
    public String mSelectedPassword;
    public String mRetailToken;
    public boolean mSkipAccountList;

    AmTypes.Affinity mAffinity = AmTypes.Affinity.DEFAULT;
    AmTypes.Theme mTheme = AmTypes.Theme.DEFAULT;
    /**
     * One LOGIN service unless a builder replaces the array.
     */
    AmTypes.Service[] mServices = new AmTypes.Service[] { AmTypes.Service.LOGIN };
    boolean mUidRequired;

    public AmTypes.Affinity getAffinity() {
        return mAffinity;
    }

    public AmTypes.Theme getTheme() {
        return mTheme;
    }

    public AmTypes.Service[] getServices() {
        return mServices;
    }

    public boolean isUidRequired() {
        return mUidRequired;
    }

    /**
     * Any IOException becomes an IllegalStateException, so callers need no checked handling.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(out);
            stream.writeObject(this);
            stream.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Each call serializes both objects, so comparing or hashing costs a full write every
        // time.
        return o instanceof ConfigData && Arrays.equals(toBytes(), ((ConfigData) o).toBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }
}
