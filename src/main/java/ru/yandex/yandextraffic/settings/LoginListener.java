/*
 * Reacts to account sign-in changes on the settings screen. A successful sign-in logs an event
 * tagged with the screen's source, subscribes the activity's two places listeners and shows the
 * account name. Sign-out unsubscribes only placesListener from the loaded model.
 */
package ru.yandex.yandextraffic.settings;

import java.util.HashMap;

import ru.yandex.account.session.AccountSession;
import ru.yandex.places.api.PlacesRoot;
import ru.yandex.yandextraffic.TrafficApplication;

class LoginListener implements AccountSession.SessionListener {
    final SettingsActivity activity;

    LoginListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSignedIn(String accountName) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("source", this.activity.sourceName);
        TrafficApplication.logEvent("login.success", map);
        // If loading the model throws, the exception is printed and the username below is still
        // shown, even if no listener was added.
        try {
            PlacesRoot.loadModel().addListener(this.activity.placesListener);
            PlacesRoot.loadModel().getModel().addListener(this.activity.placesChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.showUsername(accountName);
    }

    @Override
    public void onSignedOut() {
        try {
            PlacesRoot.loadModel().removeListener(this.activity.placesListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed sign-in changes nothing on this screen.
     */
    @Override
    public void onSignInFailed() {
    }
}
