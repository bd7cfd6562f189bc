/*
 * Timeout task posted by ConnectivityWaiter; running it fires the waiter just as a connection
 * would.
 */
package ru.yandex.yandextraffic;

class WaiterTimeoutTask implements Runnable {
    final ConnectivityWaiter owner;

    WaiterTimeoutTask(ConnectivityWaiter waiter) {
        owner = waiter;
    }

    @Override
    public void run() {
        owner.fire();
    }
}
