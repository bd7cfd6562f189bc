/*
 * Runnable posted by registerGlobalListener; it tells one listener the session state at the moment
 * it runs, not the state when it was posted.
 */
package ru.yandex.account.session;

final class DeferredSessionNotifier implements Runnable {
    final AccountSession.SessionListener listener;

    DeferredSessionNotifier(AccountSession.SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (AccountSession.isSignedIn()) {
            this.listener.onSignedIn(AccountSession.currentAccountName);
        } else {
            this.listener.onSignedOut();
        }
    }
}
