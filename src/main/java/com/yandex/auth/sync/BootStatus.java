package com.yandex.auth.sync;

/**
 * Set while this package takes over as account master, until its first sync of the database into
 * the system has run.
 */
public final class BootStatus {
    private static final BootStatus instance = new BootStatus();

    public volatile boolean inProgress;

    private BootStatus() {}

    public static BootStatus getInstance() {
        return instance;
    }
}
