/*
 * Runnable that, when run, asks the application for its startup identifier and holds nothing but
 * that application reference.
 */
package ru.yandex.yandextraffic;

/**
 * Requests the startup identifier.
 */
class ApplicationStartTask implements Runnable {
    final TrafficApplication application;

    ApplicationStartTask(TrafficApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        application.requestStartupIdentifier();
    }
}
