package com.yandex.auth.external;

/**
 * An external sign-in service: its id (also what the add-account intent carries), the row icon
 * and, for mail services, the logo shown on the login screen (0 for none).
 */
public final class ExternalServiceInfo {
    public final int providerId;
    public final int iconResId;
    public final int logoResId;
    public final int subtype;

    public ExternalServiceInfo(int id, int iconResId) {
        this(id, iconResId, 0);
    }

    public ExternalServiceInfo(int id, int iconResId, int logoResId) {
        this.providerId = id;
        this.iconResId = iconResId;
        this.logoResId = logoResId;
        this.subtype = id;
    }
}
