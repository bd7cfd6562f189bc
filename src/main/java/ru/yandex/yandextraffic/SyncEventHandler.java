/*
 * Follows account sign-in state: on sign-in it attaches the service's sync observer to the places
 * model and starts its sync, on sign-out it detaches the observer, and failed sign-ins are
 * ignored.
 */
package ru.yandex.yandextraffic;

import ru.yandex.account.session.AccountSession;
import ru.yandex.places.api.PlacesRoot;

class SyncEventHandler implements AccountSession.SessionListener {
    final TrafficService service;

    SyncEventHandler(TrafficService serv) {
        this.service = serv;
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignedIn(String accountName) {
        try {
            PlacesRoot.loadModel().addListener(this.service.syncObserver);
            PlacesRoot.loadModel().getSyncState().start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onSignedOut() {
        try {
            PlacesRoot.loadModel().removeListener(this.service.syncObserver);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
