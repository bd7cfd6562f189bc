/*
 * Passes the result of the account manager's user-info update back into the session: a success
 * completes sign-in on the owning session, and any error signs the whole session out.
 */
package ru.yandex.account.session;

import com.yandex.auth.YandexAccount;
import com.yandex.auth.YandexAccountUpdateCallback;

class AccountUpdateListener implements YandexAccountUpdateCallback {
    final AccountSession owner;

    AccountUpdateListener(AccountSession owner) {
        this.owner = owner;
    }

    @Override
    public void onUpdateSuccess(YandexAccount account) {
        this.owner.onAccountSignedIn(account);
    }

    @Override
    public void onUpdateError(YandexAccount yandexAccount, int statusCode) {
        AccountSession.signOut();
    }
}
